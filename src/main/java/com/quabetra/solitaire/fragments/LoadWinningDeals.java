/*
 * Shows a fixed-size spinner dialog while deal data downloads. On creation it requests the deal
 * config when the stored fetch time is missing or older than the winning-deal TTL; otherwise it
 * goes straight to the winning deals for the game type in its arguments. Every server reply comes
 * back to onResponse. A config success is chained into the deals request, a deals success
 * broadcasts that deals are loaded, and any error opens a Message targeted at this fragment before
 * the dialog closes. The stored fetch time is the only state kept across openings, and gameType
 * must be read in onCreateView before any reply is handled.
 */
package com.quabetra.solitaire.fragments;

import com.quabetra.solitaire.R;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.server.HttpRequestListener;
import com.quabetra.solitaire.server.RequestDealConfig;
import com.quabetra.solitaire.server.RequestWinningDeals;
import com.quabetra.solitaire.server.ServerBase;

/**
 * Spinner dialog that loads the deal config if needed, then the winning deals for the game type.
 * Both success and failure reach onResponse; onStarted does nothing.
 */
public class LoadWinningDeals extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements Message.MessageButtonListener, HttpRequestListener {
    /**
     * Read from the "gametype" argument in onCreateView and used for both the first deals request
     * and the one chained after a config reply.
     */
    private int gameType;

    /**
     * This is the user's only way out, because onViewCreated blocks back and outside taps. A
     * request already running is not stopped, and its reply is ignored once the fragment is no
     * longer added.
     */
    private void onCloseClicked(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * Any button on the error message, whatever its index or request code, broadcasts a request
     * for a random deal, from the app's context: this dialog closed when the message opened.
     */
    @Override
    public void onButtonClicked(int i, int i2) {
        com.quabetra.solitaire.QuabetraApp.getAppContext().sendBroadcast(new Intent("com.quabetra.solitaire.random_deal"));
    }

    @Override
    public void onStarted(ServerBase serverBase) {
    }

    @Override
    public void onResponse(ServerBase serverBase, int i) {
        // Replies can arrive after the dialog has closed or its activity has gone, and those are
        // ignored so no UI work runs on a detached fragment.
        if (getActivity() != null && isAdded()) {
            if (serverBase.isError()) {
                if (getActivity() != null) {
                    Message newInstance = Message.newInstance(0);
                    Bundle arguments = newInstance.getArguments();
                    if (arguments != null) {
                        // The text goes into the arguments Bundle that Message.newInstance
                        // created, so Message.onCreate reads it back; request code 0 returns as
                        // the first value of onButtonClicked.
                        arguments.putString("message", getString(R.string.deals_download_failed));
                        newInstance.setTargetFragment(this, 0);
                        newInstance.show(getActivity().getSupportFragmentManager(), "message");
                    }
                }
                dismissAllowingStateLoss();
            } else if (serverBase instanceof RequestDealConfig) {
                // Stamped only on a successful config reply, so a failed config fetch is tried
                // again the next time this dialog opens.
                Utils.setLongPref("last-deal-config", System.currentTimeMillis());
                // Refreshing the config is only the first step; the deals request reuses this
                // fragment as listener, so its reply reaches the next branch.
                RunnableHelper.runSafely(new RequestWinningDeals(this.gameType, this));
            } else if ((serverBase instanceof RequestWinningDeals) && getActivity() != null) {
                // Deals are in, so the loaded action is broadcast from the activity before the
                // spinner closes.
                getActivity().sendBroadcast(new Intent("com.quabetra.solitaire.dealsloaded"));
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Throws if the fragment was created without arguments, so the caller must supply
        // "gametype".
        this.gameType = getArguments().getInt("gametype");
        View inflate = layoutInflater.inflate(R.layout.dialog_load_deals, viewGroup);
        ((TextView) inflate.findViewById(R.id.dlg_title)).setTypeface(FontHelper.getBoldTypeface());
        ((TextView) inflate.findViewById(R.id.dlg_message)).setTypeface(FontHelper.getMediumTypeface());
        TextView textView = (TextView) inflate.findViewById(R.id.dlg_cancel);
        textView.setTypeface(FontHelper.getMediumTypeface());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadWinningDeals.this.onCloseClicked(view);
            }
        });
        Animation loadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.spinner);
        // Repeats forever, so the spinner keeps turning until a final reply closes the dialog.
        loadAnimation.setRepeatCount(Animation.INFINITE);
        inflate.findViewById(R.id.spinner).startAnimation(loadAnimation);
        long currentTimeMillis = System.currentTimeMillis();
        // A value of 0 means no config was ever fetched. For example, with a save at 1,000,000 ms
        // and a TTL of 600,000 ms, the sum is 1,600,000, so at 1,700,000 ms the config is fetched
        // again, while at 1,500,000 ms it is still fresh.
        long j = Utils.getLongPref("last-deal-config", 0);
        int winningDealTtlMillis = Preferences.getWinningDealTtlMillis();
        // Fetch the deal config first when it was never loaded or has gone stale
        if (j == 0 || j + winningDealTtlMillis < currentTimeMillis) {
            RunnableHelper.runSafely(new RequestDealConfig(this));
        } else {
            RunnableHelper.runSafely(new RequestWinningDeals(this.gameType, this));
        }
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        // Sizes are in dp, 320 by 280 on phones and 480 by 360 on tablets, converted to pixels for
        // setLayout.
        int dpToPx = Utils.dpToPixels(320.0d);
        int dpToPx2 = Utils.dpToPixels(280.0d);
        if (Utils.isTablet()) {
            dpToPx = Utils.dpToPixels(480.0d);
            dpToPx2 = Utils.dpToPixels(360.0d);
        }
        dialog.getWindow().setLayout(dpToPx, dpToPx2);
        // Colour value 0 is fully transparent, so only the layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(false);
        // Back and outside taps are refused, so the cancel button or a final server reply closes
        // the dialog.
        dialog.setCancelable(false);
    }
}
