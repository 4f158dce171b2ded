/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.quabetra.solitaire.data;

public abstract class DataModel {
}
