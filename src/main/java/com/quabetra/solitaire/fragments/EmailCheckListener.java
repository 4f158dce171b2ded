/*
 * Handles the server's answer to an email check sent from either email panel of
 * SafeguardConnected, and picks the next step by which panel is open. On the change panel, an
 * address that already has an account only gets a popup, and any other address goes on to
 * verification. On the resend panel the test is reversed, so only an address with an account goes
 * on. Server errors are passed to the dialog's own error display.
 */
package com.quabetra.solitaire.fragments;

import com.quabetra.solitaire.R;
import android.os.Bundle;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.CheckEmail;
import com.quabetra.solitaire.server.ServerBase;

class EmailCheckListener extends SimpleHttpListener {
    final SafeguardConnected connected;
    final String emailAddress;

    EmailCheckListener(SafeguardConnected safeguardConnected, String address) {
        this.connected = safeguardConnected;
        this.emailAddress = address;
    }

    @Override
    public void onResponse(ServerBase serverBase, int statusCode) {
        // The response can arrive after the fragment is detached, and getActivity() and
        // getString() below need it attached, so nothing is done then.
        if (this.connected.getActivity() != null && this.connected.isAdded()) {
            CheckEmail request = (CheckEmail) serverBase;

            if (serverBase.isError()) {
                connected.showServerError(serverBase, statusCode);
            } else if (SafeguardConnected.getChangePanel(this.connected) != null) {
                if (request.getEmailHasAccount()) {
                    // Popup size is 300×300 dp on phones and 340×340 dp on tablets, converted to
                    // pixels before being passed to the Message.
                    int width = Utils.dpToPixels(300.0d);
                    int height = Utils.dpToPixels(300.0d);

                    if (Utils.isTablet()) {
                        width = Utils.dpToPixels(340.0d);
                        height = Utils.dpToPixels(340.0d);
                    }

                    Bundle args = new Bundle();
                    args.putString("message", connected.getString(R.string.email_has_account));
                    args.putInt("width", width);
                    args.putInt("height", height);

                    Message popup = new Message();
                    popup.setArguments(args);
                    popup.show(connected.getActivity().getSupportFragmentManager(), "popup");
                } else {
                    // Verification of the new address runs only when no account uses it yet.
                    SafeguardConnected.startVerification(connected, emailAddress);
                }
            } else if (SafeguardConnected.getResendPanel(this.connected) != null) {
                // For a resend, the address must already belong to an account before verification
                // is sent again.
                if (request.getEmailHasAccount()) {
                    SafeguardConnected.startVerification(connected, emailAddress);
                } else {
                    // This popup is 300×320 dp on phones but 340×300 dp on tablets, so it is
                    // shorter on tablets.
                    int width = Utils.dpToPixels(300.0d);
                    int height = Utils.dpToPixels(320.0d);

                    if (Utils.isTablet()) {
                        width = Utils.dpToPixels(340.0d);
                        height = Utils.dpToPixels(300.0d);
                    }

                    Bundle args = new Bundle();
                    args.putString("message", connected.getString(R.string.email_no_account));
                    args.putInt("width", width);
                    args.putInt("height", height);

                    Message popup = new Message();
                    popup.setArguments(args);
                    popup.show(connected.getActivity().getSupportFragmentManager(), "popup");
                }
            }
        }
    }
}
