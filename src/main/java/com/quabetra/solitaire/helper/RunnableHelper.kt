/*
 * Runs each Runnable on a shared background coroutine scope and returns at once, logging any
 * Throwable it throws instead of letting it escape.
 */
package com.quabetra.solitaire.helper

import com.quabetra.solitaire.Debugging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object RunnableHelper {

    private val scope = CoroutineScope(Dispatchers.Default)

    @JvmStatic
    fun runSafely(runnable: Runnable) {
        scope.launch {
            try {
                runnable.run()
            } catch (t: Throwable) {
                Debugging.logException(t)
            }
        }
    }
}
