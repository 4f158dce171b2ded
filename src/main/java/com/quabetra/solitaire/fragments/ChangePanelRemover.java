/*
 * Animation listener run at the end of the change panel's slide-out: it detaches that panel from
 * the given container and clears the dialog's changePanel field.
 */
package com.quabetra.solitaire.fragments;

import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.quabetra.solitaire.helper.SimpleAnimationListener;

class ChangePanelRemover extends SimpleAnimationListener {
    final SafeguardConnected connected;
    final FrameLayout layout;

    ChangePanelRemover(SafeguardConnected safeguardConnected, FrameLayout frameLayout) {
        this.connected = safeguardConnected;
        this.layout = frameLayout;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.layout.removeView(SafeguardConnected.getChangePanel(this.connected));
        // With the field null, the next close click in SafeguardConnected dismisses the dialog
        // instead of sliding a panel away.
        SafeguardConnected.setChangePanel(this.connected, null);
    }
}
