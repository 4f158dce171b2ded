/*
 * Receives the SetUsername reply for the player-name dialog. On error it shows a Message with the
 * server's text, or with the status code when the server gave none. On success it hides the
 * keyboard, passes the saved name to the dialog's listener and closes the dialog.
 */
package com.quabetra.solitaire.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.server.HttpRequestListener;
import com.quabetra.solitaire.server.ServerBase;

/**
 * Handles the SetUsername result. Success and failure both arrive in onResponse. On failure the name
 * dialog stays open so the user can try again.
 */
class UsernameSaveListener implements HttpRequestListener {
    final PlayerName playerName;
    final EditText editText;
    /**
     * The name as it was sent, which is what the listener receives on success, whatever the field
     * holds by then.
     */
    final String username;

    UsernameSaveListener(PlayerName playerName, EditText editText, String str) {
        this.playerName = playerName;
        this.editText = editText;
        this.username = str;
    }

    @Override
    public void onStarted(ServerBase serverBase) {
    }

    @Override
    public void onResponse(ServerBase serverBase, int i) {
        String errorMessage;
        if (serverBase.isError()) {
            errorMessage = serverBase.getErrorMessage();
            if (TextUtils.isEmpty(errorMessage)) {
                // Builds fallback text; for example, status 404 gives "404: " and status 500 gives
                // "500: Internal server error".
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(i);
                stringBuilder.append(": ");
                if (i == 500) {
                    stringBuilder.append("Internal server error");
                }
                errorMessage = stringBuilder.toString();
            }
            // Height in pixels, 200 dp on phones or 240 dp on tablets, passed as Message's
            // "height" override.
            int dpToPx = Utils.dpToPixels(200.0d);
            if (Utils.isTablet()) {
                dpToPx = Utils.dpToPixels(240.0d);
            }
            Bundle bundle = new Bundle();
            bundle.putString("message", errorMessage);
            bundle.putInt("height", dpToPx);
            // Built without newInstance, so its request code is 0, and no target is set here.
            Message message = new Message();
            message.setArguments(bundle);
            message.show(this.playerName.getActivity().getSupportFragmentManager(), "popup");
            return;
        }
        ((InputMethodManager) this.playerName.getActivity().getSystemService("input_method")).hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
        try {
            // Listener failures are caught and logged so the dialog still closes.
            if (this.playerName.listener != null) {
                ((PlayerName.PlayerNameChangedListener) this.playerName.listener).onPlayerNameChanged(this.username);
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
        this.playerName.dismissAllowingStateLoss();
    }
}
