/*
 * Animation listener that runs once the username panel has finished sliding in: it puts the caret
 * at the end of the username field, moves focus there and raises the soft keyboard. Waiting for
 * onAnimationEnd means the field is on screen before it takes focus.
 */
package com.quabetra.solitaire.activity;

import com.quabetra.solitaire.R;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quabetra.solitaire.helper.SimpleAnimationListener;

class NameFieldFocusListener extends SimpleAnimationListener {
    final CreateMatchActivity activity;

    NameFieldFocusListener(CreateMatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        final EditText usernameField = (EditText) activity.findViewById(R.id.username_edit);
        final int textLength = usernameField.getText().length();
        usernameField.setSelection(textLength, textLength);
        usernameField.requestFocus(130);
        ((InputMethodManager) this.activity.getSystemService("input_method")).toggleSoftInput(2, 0);
    }
}
