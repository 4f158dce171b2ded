/*
 * Shows a stats-upload dialog whose single action button first starts a PostSolitaireStats
 * request, then acts as a cancel or close button. While the request runs, a spinner rotates. The
 * response callback then swaps in a success text or the server's error. The flags syncStarted and
 * syncFinished are shared between the click listener and that callback: the first decides which
 * branch a tap takes, and the second stops the callback from touching views once the user has
 * closed the dialog. While shown, the dialog is registered with Utils as the current popup.
 * Dismissal clears that and broadcasts a popup-closed intent.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.PostSolitaireStats;
import com.quabetra.solitaire.server.ServerBase;

import com.quabetra.solitaire.R;

public class SyncStats extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    private View rootView;
    /**
     * Set on the first tap and never reset, so every later tap takes the dismiss branch.
     */
    private boolean syncStarted = false;
    /**
     * Set only when the user taps during or after the request. The response callback checks it and
     * returns early, so a late reply leaves the closing dialog's views untouched.
     */
    private boolean syncFinished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_sync, container);
        boolean soundsOn = Preferences.isSoundEnabled();

        TextView titleTxt = rootView.findViewById(R.id.title);
        titleTxt.setTypeface(FontHelper.getBoldTypeface());

        TextView msgTxt = rootView.findViewById(R.id.msg_text);
        msgTxt.setTypeface(FontHelper.getMediumTypeface());

        TextView btn = rootView.findViewById(R.id.action_button);
        btn.setSoundEffectsEnabled(soundsOn);
        btn.setTypeface(FontHelper.getMediumTypeface());
        btn.setOnClickListener(view -> {
            if (!syncStarted) {
                syncStarted = true;
                titleTxt.setText(R.string.sync_running_title);
                msgTxt.setText(R.string.sync_running_msg);
                btn.setText(R.string.btn_cancel);
                Animation animRotate1 = AnimationUtils.loadAnimation(getActivity(), R.anim.spinner);
                // An infinite repeat keeps the spinner turning until the callback clears its
                // image.
                animRotate1.setRepeatCount(Animation.INFINITE);
                final ImageView spinner = rootView.findViewById(R.id.spinner);
                spinner.setVisibility(View.VISIBLE);
                spinner.startAnimation(animRotate1);
                // The listener receives both the server object and the numeric error code. Success
                // is judged by server.isError(), not by the code.
                RunnableHelper.runSafely(new PostSolitaireStats(new SimpleHttpListener() {
                    @Override
                    public void onResponse(ServerBase server, int errCode) {
                        // The user already tapped cancel, so the dialog is going away and its
                        // views are not updated.
                        if (syncFinished) {
                            return;
                        }
                        // Clearing the bitmap hides the spinner's graphic. The rotation animation
                        // itself is not stopped.
                        spinner.setImageBitmap(null);
                        if (!server.isError()) {
                            titleTxt.setText(R.string.sync_done_title);
                            String s = getString(R.string.sync_done_msg);
                            s = s.replace("{playername}", Utils.getUserName());
                            msgTxt.setText(s);
                            btn.setText(R.string.sync_done_button);
                        } else {
                            String errMsg = server.getErrorMessage();
                            // With no server message, one is built from the code: 500 gives "500:
                            // Internal server error", while 404 gives just "404: ".
                            if (TextUtils.isEmpty(errMsg)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(errCode);
                                sb.append(": ");
                                if (errCode == 500) {
                                    sb.append("Internal server error");
                                }
                                errMsg = sb.toString();
                            }
                            titleTxt.setText("Error");
                            msgTxt.setText(errMsg);
                            btn.setText(R.string.sync_error_button);
                        }
                    }
                }));
            } else {
                // Covers both a cancel during the request and the done or error button afterwards,
                // since syncStarted stays true. Both paths dismiss.
                if (!syncFinished) {
                    syncFinished = true;
                }
                // dismissAllowingStateLoss lets the dismissal go through even if the activity has
                // already saved its state.
                dismissAllowingStateLoss();
            }
        });
        // Cleared again in onDismiss.
        Utils.setCurrentPopup(this);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setCurrentPopup(null);
        if (getActivity() != null) {
            // Tells the activity that this popup has closed.
            Intent intent = new Intent("com.quabetra.solitaire.popup_closed");
            getActivity().sendBroadcast(intent);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dlg = getDialog();
        // 320 by 360 dp on phones, 480 by 460 dp on tablets.
        int windowWidth = Utils.dpToPixels(320.0);
        int windowHeight = Utils.dpToPixels(360.0);
        if (Utils.isTablet()) {
            windowWidth = Utils.dpToPixels(480.0);
            windowHeight = Utils.dpToPixels(460.0);
        }
        dlg.getWindow().setLayout(windowWidth, windowHeight);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Outside taps and back are both disabled, so the action button is the only way out here.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(false);
    }

}
