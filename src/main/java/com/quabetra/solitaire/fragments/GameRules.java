/*
 * Reuses HtmlInfo's document dialog and turns on its tutorial button. Tapping the button closes
 * the dialog and, 100 ms later, broadcasts a show_tutorial intent through the activity captured
 * before the close. On dismissal it clears the current popup and, while still attached, broadcasts
 * popup_closed.
 */
package com.quabetra.solitaire.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

public class GameRules extends HtmlInfo {
    private void showTutorial(View view) {
        dismissAllowingStateLoss();

        // Captured before the delay, because once the dialog is dismissed getActivity() may no
        // longer return the activity when the runnable runs.
        final Activity activity = getActivity();
        QuabetraApp.postDelayed(() -> {
            Intent intent = new Intent("com.quabetra.solitaire.show_tutorial");
            activity.sendBroadcast(intent);
        }, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        View btn = root.findViewById(R.id.btn_tutorial);
        // The button is set up only if the inflated layout has a TextView with this id; otherwise
        // the view comes back as HtmlInfo built it.
        if(btn instanceof TextView) {
            TextView label = (TextView) btn;
            label.setText(R.string.tutorial_button);
            label.setVisibility(View.VISIBLE);
            label.setOnClickListener(v -> showTutorial(v));
        }

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setCurrentPopup(null);

        if(getActivity() != null) {
            Intent intent = new Intent("com.quabetra.solitaire.popup_closed");
            getActivity().sendBroadcast(intent);
        }

        super.onDismiss(dialog);
    }
}
