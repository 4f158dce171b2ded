/*
 * Shows an HTML asset in a bottom-anchored dialog. onCreateView inflates the layout, sets the
 * optional title and fonts, reads the asset named by the "filename" argument, adds a viewport meta
 * tag and the shared stylesheet, and loads the result into a WebView. onViewCreated then sizes and
 * places the window. The popup registered in onCreateView is cleared in onDismiss.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.FontHelper;

import com.quabetra.solitaire.R;

import java.io.InputStream;

public class HtmlInfo extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    private static String css;

    private void dismissDialog(View clickedView) {
        this.dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootV;
        try {
            // On failure the user gets a toast, the dialog dismisses itself, and an empty View is
            // returned so the framework still receives a non-null view.
            rootV = inflater.inflate(R.layout.dialog_html_info, container);
        } catch (Exception e) {
            Debugging.logException(e);
            Toast.makeText(this.getContext(), R.string.screen_failed, Toast.LENGTH_LONG).show();
            this.dismissAllowingStateLoss();
            return new View(this.getContext());
        }

        // Any failure below is only logged; the inflated view is still returned and registered, so
        // the dialog may show partly filled.
        try {
            final String title = this.getArguments().getString("title");
            if (!Utils.isNullOrEmpty(title)) {
                TextView titleTextView = rootV.findViewById(R.id.title);
                titleTextView.setTypeface(FontHelper.getBoldTypeface());
                titleTextView.setText(title);
            }

            ((TextView)rootV.findViewById(R.id.btn_ok)).setTypeface(FontHelper.getMediumTypeface());
            ((TextView)rootV.findViewById(R.id.html_footer)).setTypeface(FontHelper.getMediumTypeface());

            rootV.findViewById(R.id.btn_ok).setOnClickListener(v -> dismissDialog(v));

            final String filename = this.getArguments().getString("filename");
            AssetManager assetManager = QuabetraApp.getAppContext().getAssets();
            // The filename is a path relative to the assets root.
            String content = Utils.readStreamAsString(assetManager.open(filename));

            // the css is cached. Since we are going to load the html every time,
            // we dont want to read the css from file every time as well
            if(Utils.isNullOrEmpty(css)) {
                // Example: a screen width of 340 gives 276 and 400 gives 320; tablets override
                // this with 480 and the iPad stylesheet.
                int widthKey = Utils.getScreenWidth() < 360 ? 276 : 320;

                InputStream cssIS = assetManager.open("html/rules/quabetra.css");
                if (Utils.isTablet()) {
                    cssIS = assetManager.open("html/rules/quabetra-ipad.css");
                    widthKey = 480;
                }

                HtmlInfo.css = Utils.readStreamAsString(cssIS).replace("@WIDTH", Integer.toString(widthKey));
            }

            // make content mobile
            // and apply css
            content = content
                    .replace("<head>", "<head>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">")
                    .replace("{css-style}", css);

            WebView wv = rootV.findViewById(R.id.webview);
            // The assets root as base URL lets relative links and images in the HTML resolve
            // against the assets.
            wv.loadDataWithBaseURL("file:///android_asset/",
                    content, "text/html", "UTF-8", "");

            // A transparent WebView lets the dialog layout show through.
            wv.setBackgroundColor(0x00000000);
        } catch (Exception e) {
            Debugging.logException(e);
        }

        // Marks this dialog as the current popup until onDismiss resets it to null.
        Utils.setCurrentPopup(this);
        return rootV;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setCurrentPopup(null);
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = this.getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.SheetAnimation;
        // Phones get 320dp wide and the display height, less 24dp with a status bar; large-screen
        // tablets with a status bar lose 48dp in all.
        int width = Utils.dpToPixels(320.0D);
        int height = this.getDisplayHeight();
        if (Preferences.isStatusBar()) {
            height -= Utils.dpToPixels(24.0D);
        }

        if (Utils.isTablet()) {
            width = Utils.dpToPixels(480.0D);
            if (Utils.isLargeScreen() && Preferences.isStatusBar()) {
                height -= Utils.dpToPixels(24.0D);
            }
        }

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(width, height);
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }
}
