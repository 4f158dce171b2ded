/*
 * Declares no methods, so implementing it adds a type and no behavior.
 */
package com.quabetra.solitaire.data;

public interface ParsedContentListener {
}
