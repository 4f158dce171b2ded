/*
 * Shows a small, cancelable information dialog with a bold title and message and a close button
 * that dismisses it. It is sized 320 by 240 dp on phones and 400 by 340 dp on tablets, and it
 * opens with the popup animation.
 */
package com.quabetra.solitaire.fragments;

import com.quabetra.solitaire.R;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.helper.FontHelper;

public class WhatsNew extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    private void onCloseClicked(View view) {
        // dismissAllowingStateLoss lets the close go through even after the activity has saved its
        // state.
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_whats_new, container);

        TextView titleTxt = rootView.findViewById(R.id.dlg_title);
        titleTxt.setTypeface(FontHelper.getBoldTypeface());

        TextView headerTextView = rootView.findViewById(R.id.dlg_message);
        headerTextView.setTypeface(FontHelper.getBoldTypeface());

        TextView okButtonTxt = rootView.findViewById(R.id.dlg_close);
        okButtonTxt.setTypeface(FontHelper.getMediumTypeface());

        okButtonTxt.setOnClickListener(this::onCloseClicked);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dlg = getDialog();
        dlg.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;

        int windowWidth = Utils.dpToPixels(320.0);
        int windowHeight = Utils.dpToPixels(240.0);

        if (Utils.isTablet()) {
            windowWidth = Utils.dpToPixels(400.0);
            windowHeight = Utils.dpToPixels(340.0);
        }

        dlg.getWindow().setLayout(windowWidth, windowHeight);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Unlike the tutorial, this dialog closes on an outside tap or back as well as through its
        // button.
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true);

    }
}
