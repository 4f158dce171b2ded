/*
 * Holds shared pixel sizes, each converted from density-independent units by Utils.dpToPixels
 * once, when the class loads; defaultOffset stays zero.
 */
package com.quabetra.solitaire;

/**
 * Contains various commonly used constants.
 */
public class Constants {
    public static int smallPadding   = Utils.dpToPixels(4.0);
    public static int tinyPadding    = Utils.dpToPixels(2.0);
    public static int defaultOffset  = 0;
    public static int mediumPadding  = Utils.dpToPixels(8.0);
    public static int largePadding   = Utils.dpToPixels(40.0);
    public static int extraLargePadding = Utils.dpToPixels(60.0);
}
