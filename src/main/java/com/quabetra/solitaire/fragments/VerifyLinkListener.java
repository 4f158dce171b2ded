package com.quabetra.solitaire.fragments;

import android.os.Bundle;

import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.LinkEmail;
import com.quabetra.solitaire.server.ServerBase;
import com.quabetra.solitaire.server.VerifyLink;

/**
 * Handles both VerifyLink and LinkEmail responses for SafeguardStep2 and decides by the runtime
 * type of the request.
 */
class VerifyLinkListener extends SimpleHttpListener {

    /* Constructor Params */
    final SafeguardStep2 fragment;

    //---------CONSTRUCTOR----------

    VerifyLinkListener(SafeguardStep2 fragment) {
        /* Constructor Inits */
        this.fragment = fragment;
    }

    //----------onResponse()--------------
    // Implementation of SimpleHttpListener class.
    // Forwards any server error to fragment.showServerError().
    // For the LinkEmail request, shows an informing message to the user.
    // For the VerifyLink request, stores the verified email.
    @Override
    public void onResponse(ServerBase server, int statusCode) {
        // Late responses for a detached fragment are dropped so that getString and the fragment
        // manager are never used on it.
        if ((fragment.getActivity() == null) || !fragment.isAdded())
            return;
        if (server.isError()) {
            fragment.showServerError(server, statusCode);
            return;
        }
        //.......................
        // The verification was successful. Stores the verified email
        if (server instanceof VerifyLink) {
            Utils.setBooleanPreference("connect-safeguard", false);

            // The pending email is copied into the player email before it is cleared. Reversing
            // these two lines would store null.
            Preferences.setPlayerEmail(Preferences.getPendingEmail());
            Preferences.setPendingEmail(null);
            Preferences.setEmailVerified(true);
        }
        //.......................
        // The link email request was successful. Shows a success message
        else if (server instanceof LinkEmail) {
            // Id 101 makes SafeguardStep2 close itself once the success message is acknowledged.
            Message message = Message.newInstance(101);
            Bundle args = message.getArguments();
            if (args != null) {
                // The success popup is 320dp on tablets and 240dp on phones.
                if (Utils.isTablet())
                    args.putInt("height", Utils.dpToPixels(320));
                else
                    args.putInt("height", Utils.dpToPixels(240));

                args.putString("title", "Success");
                args.putString("message", fragment.getString(R.string.popup_linkemail));

                // Opens the dialog
                message.setTargetFragment(fragment, 0);
                message.show(fragment.getActivity().getSupportFragmentManager(), "popup");
            }
        }
    } //
}
