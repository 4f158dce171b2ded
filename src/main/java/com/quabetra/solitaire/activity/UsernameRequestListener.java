/*
 * Handles the server reply to the SetUsername request started from the username panel of
 * CreateMatchActivity. It always dismisses the spinner dialog first. On error it shows the
 * server's message and leaves the username panel in place. On success it refreshes the intro hint,
 * stores the name, hides the keyboard shortly afterwards and slides the username-created panel in
 * over the input panel.
 */
package com.quabetra.solitaire.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.helper.AnimationUtils;
import com.quabetra.solitaire.server.HttpRequestListener;
import com.quabetra.solitaire.server.ServerBase;

import com.quabetra.solitaire.R;

class UsernameRequestListener implements HttpRequestListener {
    final CreateMatchActivity activity;
    final Message waitDialog;
    final String username;
    /**
     * The username panel passed in from onSubmitClick, which slides out on success.
     */
    final View inputView;

    UsernameRequestListener(CreateMatchActivity activity, Message messageFragment,
                            String username, View usernamePanel) {
        this.activity = activity;
        this.waitDialog = messageFragment;
        this.username = username;
        this.inputView = usernamePanel;
    }

    private void hideKeyboard() {
        if (activity.getCurrentFocus() != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Empty: both the failure and the success outcome arrive in onResponse.
     */
    @Override
    public void onStarted(ServerBase serverBase) {
    }

    @Override
    public void onResponse(ServerBase getTokenRequest, int resultCode) {
        this.waitDialog.dismiss();

        // The error path changes no panel, so the user can correct the name and submit again.
        if (getTokenRequest.isError()) {
            Bundle messageBundle = new Bundle();
            messageBundle.putString("message", getTokenRequest.getErrorMessage());

            if (Utils.isLargeTablet()) {
                messageBundle.putInt("height", Utils.dpToPixels(240.0D));
            } else {
                messageBundle.putInt("height", Utils.dpToPixels(200.0D));
            }

            Message usernameMessage = new Message();
            usernameMessage.setArguments(messageBundle);
            usernameMessage.show(this.activity.getSupportFragmentManager(), "message");
        } else {
            ((EditText) this.activity.findViewById(R.id.intro_edit)).setHint(
                    this.activity.getString(R.string.match_intro).replace("{username}", Utils.getUserName()));

            // The listener is captured so that the delayed lambda can hide the keyboard 100 ms
            // later.
            UsernameRequestListener listener = this;
            QuabetraApp.postDelayed(() -> listener.hideKeyboard(), 100);
            Utils.setUserName(this.username);
            AnimationUtils.slideInFromRight(this.activity.findViewById(R.id.username_created_panel), null, 300);
            AnimationUtils.slideOutToLeft(this.inputView, null, 300);
            ((android.widget.TextView) this.activity.findViewById(R.id.title)).setText(this.activity.getString(R.string.username_created_title));
        }
    }
}
