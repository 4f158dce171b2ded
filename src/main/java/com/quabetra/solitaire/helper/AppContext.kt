/*
 * Holds the Application, which must be set before anything reads it.
 */
package com.quabetra.solitaire.helper

import android.app.Application

object AppContext {

    lateinit var app: Application
}
