/*
 * Animation listener set on the change panel's slide-in; when the animation ends it forces the
 * soft keyboard open for the panel's email field, which setupEmailInput has already focused.
 * getActivity() is not checked, so the fragment must still be attached then.
 */
package com.quabetra.solitaire.fragments;

import android.content.Context;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.quabetra.solitaire.helper.SimpleAnimationListener;

class KeyboardShowAfterChangeListener extends SimpleAnimationListener {
    final SafeguardConnected connected;

    KeyboardShowAfterChangeListener(SafeguardConnected safeguardConnected) {
        this.connected = safeguardConnected;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        ((InputMethodManager) this.connected.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
