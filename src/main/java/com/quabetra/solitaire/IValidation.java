/*
 * Lets an implementing object report whether it is valid.
 */
package com.quabetra.solitaire;

public interface IValidation {
	boolean isValid();
}
