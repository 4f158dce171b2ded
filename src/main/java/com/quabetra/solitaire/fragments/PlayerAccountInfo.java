/*
 * Shows account information as a bundled HTML page in a WebView, picking the wide-screen page for
 * tablets or large screens. A failure to inflate the layout is logged and reported with a toast,
 * and an empty view is returned while the dialog closes itself. While open it is the current
 * popup; dismissal clears that and broadcasts that a popup closed.
 */
package com.quabetra.solitaire.fragments;

import com.quabetra.solitaire.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.io.InputStream;

public class PlayerAccountInfo extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    private void onCloseClicked(View view) {
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate;
        try {
            inflate = layoutInflater.inflate(R.layout.dialog_account_info, viewGroup);
        } catch (Exception e) {
            Debugging.logException(e);
            Toast.makeText(getContext(), R.string.screen_failed, 1).show();
            dismissAllowingStateLoss();
            // An empty View lets onCreateView return normally while the dialog is already being
            // dismissed.
            return new View(getContext());
        }
        try {
            InputStream open;
            if (Utils.isTablet() || Utils.isLargeScreen()) {
                open = QuabetraApp.getAppContext().getAssets().open("html/info/info_account_ipad.html");
            } else {
                open = QuabetraApp.getAppContext().getAssets().open("html/info/info_account.html");
            }
            String readText = Utils.readStreamAsString(open);
            WebView webView = (WebView) inflate.findViewById(R.id.account_webview);
            // The page comes from the string read out of the asset, loaded as UTF-8 HTML with an
            // empty base URL and history URL.
            webView.loadDataWithBaseURL("", readText, "text/html", "UTF-8", "");
            // Fully transparent, so the dialog background shows through the page.
            webView.setBackgroundColor(Color.parseColor("#00000000"));
            // Attached only after the page has loaded. If opening or reading the asset throws, the
            // close button has no handler, and back or an outside tap closes the dialog.
            inflate.findViewById(R.id.dlg_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayerAccountInfo.this.onCloseClicked(view);
                }
            });
        } catch (Exception e2) {
            Debugging.logException(e2);
        }
        Utils.setCurrentPopup(this);
        return inflate;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Utils.setCurrentPopup(null);
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent("com.quabetra.solitaire.popup_closed"));
        }
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        // A fixed 320 by 600 dp on every device, with no tablet size as in the other dialogs.
        dialog.getWindow().setLayout(Utils.dpToPixels(320.0d), Utils.dpToPixels(600.0d));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }
}
