/*
 * Confirmation popup for restarting a game, with cancel and confirm buttons. Confirm calls the
 * listener held by BaseDialogFragment through RestartGameListener and then dismisses; cancel, a
 * touch outside and back only dismiss. Like the other popups, it registers itself with Utils as
 * the current popup when its view is created. On dismissal it clears that entry and broadcasts a
 * popup-closed intent.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.helper.FontHelper;

public class RestartGame extends BaseDialogFragment<RestartGame.RestartGameListener> {

    /**
     * Callback for the host; onRestartConfirmed runs only when the confirm button is pressed,
     * never on cancel or outside dismissal.
     */
    public interface RestartGameListener {

        void onRestartConfirmed();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_restart, container);

        TextView heading = (TextView) rootView.findViewById(R.id.title);
        heading.setTypeface(FontHelper.getBoldTypeface());

        TextView heading2 = (TextView) rootView.findViewById(R.id.title2);
        heading2.setTypeface(FontHelper.getBoldTypeface());

        TextView cancel = (TextView) rootView.findViewById(R.id.button_cancel);
        cancel.setTypeface(FontHelper.getMediumTypeface());
        cancel.setOnClickListener(this::onCancelClicked);

        TextView confirm = (TextView) rootView.findViewById(R.id.button_confirm);
        confirm.setTypeface(FontHelper.getMediumTypeface());
        confirm.setOnClickListener(this::onConfirmClicked);

        Utils.setCurrentPopup(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;

        // The window is 320×200 dp on phones and 480×300 dp on tablets.
        int width = Utils.dpToPixels(320);
        int height = Utils.dpToPixels(200);
        if (Utils.isTablet()) {
            width = Utils.dpToPixels(480);
            height = Utils.dpToPixels(300);
        }

        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A touch outside counts as cancel and never reaches onConfirmClicked.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs for every way of dismissing, so the popup entry is cleared even when the
        // restart was confirmed.
        Utils.setCurrentPopup(null);
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent("com.quabetra.solitaire.popup_closed"));
        }
        super.onDismiss(dialog);
    }

    private void onCancelClicked(View view) {
        dismissAllowingStateLoss();
    }

    private void onConfirmClicked(View view) {
        // With no listener set, confirm acts like cancel. The callback runs before dismissal,
        // while the dialog is still attached.
        if (listener != null) {
            ((RestartGameListener) listener).onRestartConfirmed();
        }

        dismissAllowingStateLoss();
    }

}
