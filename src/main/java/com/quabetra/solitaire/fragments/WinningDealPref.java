/*
 * Lets the user choose, with a 0 to 100 seekbar, what percentage of deals should be winning deals.
 * Every seekbar change saves the value at once and relabels it as all, none or a percentage. A
 * drop to 0 also clears the active game type's winning-deals cache. When the dialog is dismissed
 * and the percentage is above 0, winning deals are requested for the active game type if its cache
 * has none. The percentage is then stored under a second setting key.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.WinningDealsCache;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.server.RequestWinningDeals;

import com.quabetra.solitaire.R;

public class WinningDealPref extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    /**
     * Kept as a field because the seekbar listener looks up the value label through it.
     */
    private View rootView;

    private void onCloseClicked(View view) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_winning_pref, container);

        TextView titleTxt = rootView.findViewById(R.id.title);
        titleTxt.setTypeface(FontHelper.getBoldTypeface());

        TextView descTxt = rootView.findViewById(R.id.msg_text);
        descTxt.setTypeface(FontHelper.getMediumTypeface());

        TextView percentTxt = rootView.findViewById(R.id.percent_label);
        percentTxt.setTypeface(FontHelper.getMediumTypeface());

        TextView percentageTxt = rootView.findViewById(R.id.percent_value);
        percentageTxt.setTypeface(FontHelper.getMediumTypeface());

        // The label has three forms: 100 shows the all-deals text, 0 the no-deals text, and
        // anything else, such as 40, shows "40% " followed by the suffix string.
        int percentage = Preferences.getWinningDealPercentage();
        if (percentage == 100) {
            ((TextView) rootView.findViewById(R.id.percent_value)).setText(getString(R.string.all_winning_deals));
        } else if (percentage == 0) {
            ((TextView) rootView.findViewById(R.id.percent_value)).setText(getString(R.string.no_winning_deals));
        } else {
            ((TextView) rootView.findViewById(R.id.percent_value)).setText(percentage + "% " + getString(R.string.winning_deals_suffix));
        }

        SeekBar seekBar = rootView.findViewById(R.id.percent_seekbar);
        // The initial progress is set before the listener is attached, so loading the stored value
        // does not save it again or clear any cache.
        seekBar.setProgress(Preferences.getWinningDealPercentage());
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved on every change, including each step of a drag, so the stored value
                // follows the thumb.
                Utils.saveIntPreference("prefWinningDealPercentage", progress);
                if (progress == 100) {
                    ((TextView) rootView.findViewById(R.id.percent_value)).setText(getString(R.string.all_winning_deals));
                } else  if (progress == 0) {
                    // At 0 the active game type's cached winning deals are cleared. Moving back
                    // above 0 does not refill them here; that waits for onDismiss.
                    GameCache gameCache = GameCache.getInstance();
                    int gameType = gameCache.getActiveGameType();
                    WinningDealsCache.getInstance(gameType).clear();

                    ((TextView) rootView.findViewById(R.id.percent_value)).setText(getString(R.string.no_winning_deals));
                } else {
                    ((TextView) rootView.findViewById(R.id.percent_value)).setText(progress + "% " + getString(R.string.winning_deals_suffix));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        View closeBtn = rootView.findViewById(R.id.dlg_close);
        closeBtn.setOnClickListener(this::onCloseClicked);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        int percentage = Preferences.getWinningDealPercentage();
        // A request is sent only when winning deals are wanted and the active game type's cache
        // has none. A cache cleared by dragging to 0 and back is therefore refilled here.
        if (percentage > 0) {
            GameCache gameCache = GameCache.getInstance();
            int gameType = gameCache.getActiveGameType();

            WinningDealsCache winningDealsCache = WinningDealsCache.getInstance(gameType);
            if (!winningDealsCache.hasDeals()) {
                // A null listener makes this a fire-and-forget request run through
                // RunnableHelper.runSafely.
                RequestWinningDeals requestWinningDeals = new RequestWinningDeals(gameType, null);
                RunnableHelper.runSafely(requestWinningDeals);
            }
        }
        // Stored on every dismissal, whether or not a request was started, using the value saved
        // by the seekbar.
        Preferences.saveIntSetting("prefAllWinningDeals", percentage);
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dlg = getDialog();
        dlg.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;

        // 320 by 340 dp on phones, 480 by 460 dp on tablets.
        int windowWidth = Utils.dpToPixels(320.0);
        int windowHeight = Utils.dpToPixels(340.0);

        if (Utils.isTablet()) {
            windowWidth = Utils.dpToPixels(480.0);
            windowHeight = Utils.dpToPixels(460.0);
        }

        dlg.getWindow().setLayout(windowWidth, windowHeight);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Back or an outside tap closes the dialog too, and those paths still go through onDismiss
        // and its cache check.
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true);

    }
}
