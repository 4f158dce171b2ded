/*
 * When dismissed, the dialog clears the popup that Utils tracks and broadcasts a popup-closed
 * intent, then the base dismiss handling runs.
 */
package com.quabetra.solitaire.fragments

import android.content.DialogInterface
import android.content.Intent
import com.quabetra.solitaire.Utils

class CanAutoplayToWin : Message() {

    override fun onDismiss(dialog: DialogInterface) {
        Utils.setCurrentPopup(null)
        activity?.sendBroadcast(Intent("com.quabetra.solitaire.popup_closed"))
        super.onDismiss(dialog)
    }
}
