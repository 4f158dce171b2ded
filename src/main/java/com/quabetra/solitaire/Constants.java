package com.quabetra.solitaire;

/**
 * Contains various commonly used constants.
 */
public class Constants {
    /**
     * Computed once at class load from dp, so they reflect the density at that moment.
     */
    public static int smallPadding   = Utils.dpToPx(4.0);
    public static int tinyPadding    = Utils.dpToPx(2.0);
    public static int defaultOffset  = 0;
    public static int mediumPadding  = Utils.dpToPx(8.0);
    public static int largePadding   = Utils.dpToPx(40.0);
    public static int extraLargePadding = Utils.dpToPx(60.0);
}
