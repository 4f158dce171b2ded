/*
 * Asks the user to confirm starting a new game. OK calls onNewGameConfirmed on the listener, if
 * there is one, and closes; Cancel, back or an outside tap just close. On every path, onDismiss
 * clears the current-popup slot set in onCreateView and broadcasts that a popup closed.
 */
package com.quabetra.solitaire.fragments;

import com.quabetra.solitaire.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.helper.FontHelper;

public class NewGame extends BaseDialogFragment<NewGame.NewGameListener> {

    public interface NewGameListener {
        void onNewGameConfirmed();
    }

    private void onCancelClicked(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * Confirmation reaches the listener before dismissal starts; without a listener, OK behaves
     * like Cancel.
     */
    private void onOkClicked(View view) {
        if (this.listener != null) {
            ((NewGameListener) this.listener).onNewGameConfirmed();
        }
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.dialog_new_game, viewGroup);
        ((TextView) inflate.findViewById(R.id.dlg_title)).setTypeface(FontHelper.getBoldTypeface());
        ((TextView) inflate.findViewById(R.id.dlg_message)).setTypeface(FontHelper.getBoldTypeface());
        TextView textView = (TextView) inflate.findViewById(R.id.dlg_cancel);
        textView.setTypeface(FontHelper.getMediumTypeface());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewGame.this.onCancelClicked(view);
            }
        });
        textView = (TextView) inflate.findViewById(R.id.dlg_ok);
        textView.setTypeface(FontHelper.getMediumTypeface());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewGame.this.onOkClicked(view);
            }
        });
        // Paired with the clearing in onDismiss.
        Utils.setCurrentPopup(this);
        return inflate;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Also runs after OK, so a receiver of popup_closed hears of it after onNewGameConfirmed
        // has returned.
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
        // Sizes are 320 by 200 dp on phones and 480 by 300 dp on tablets.
        int dpToPx = Utils.dpToPixels(320.0d);
        int dpToPx2 = Utils.dpToPixels(200.0d);
        if (Utils.isTablet()) {
            dpToPx = Utils.dpToPixels(480.0d);
            dpToPx2 = Utils.dpToPixels(300.0d);
        }
        dialog.getWindow().setLayout(dpToPx, dpToPx2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }
}
