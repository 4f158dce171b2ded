/*
 * Shows a popup describing the deal about to be played: for a WinningDeal passed in the arguments
 * it gives the game and deal name plus the fewest winning moves and best time, otherwise a generic
 * random deal text. Confirm dismisses and then calls onDealConfirmed on the listener chosen by the
 * base class, the checkbox forwards every change to onShowFlagSet, and close only dismisses. While
 * created it registers itself via Utils.setCurrentPopup; onDismiss clears that and broadcasts a
 * popup_closed intent. onViewCreated sizes the window using winningDeal, so it relies on
 * onCreateView having set that field first.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.WinningDeal;
import com.quabetra.solitaire.helper.FontHelper;

public class DealPreview extends BaseDialogFragment<DealPreview.DealPreviewListener> {

    /**
     * Read from the winning-deal argument in onCreateView; null means a random deal, which changes
     * both the text and the dialog height.
     */
    private WinningDeal winningDeal;

    /**
     * Implemented by the target fragment or host activity, whichever BaseDialogFragment.onAttach
     * picked as the listener.
     */
    public interface DealPreviewListener {
        void onDealConfirmed();
        void onShowFlagSet(boolean isChecked);
    }

    private void onCloseClicked(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * Dismisses first and then notifies; with no listener attached, confirming only closes the
     * popup.
     */
    private void onConfirmClicked(View view) {
        dismissAllowingStateLoss();
        if (listener != null) {
            ((DealPreviewListener) listener).onDealConfirmed();
        }
    }

    private void onShowFlagChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            ((DealPreviewListener) listener).onShowFlagSet(isChecked);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_deal_preview, container);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Debugging.logDebug("DealPreview", "onClick Root View");
            }
        });

        TextView titleTV = (TextView) rootView.findViewById(R.id.title);
        titleTV.setTypeface(FontHelper.getBoldTypeface());

        TextView closeView = (TextView) rootView.findViewById(R.id.close);
        closeView.setTypeface(FontHelper.getMediumTypeface());
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked(view);
            }
        });

        TextView confirmView = (TextView) rootView.findViewById(R.id.confirm);
        confirmView.setTypeface(FontHelper.getMediumTypeface());
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirmClicked(view);
            }
        });

        CheckBox showWinsView = (CheckBox) rootView.findViewById(R.id.cbShowWinningDeals);
        showWinsView.setTypeface(FontHelper.getMediumTypeface());
        showWinsView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onShowFlagChanged(buttonView, isChecked);
            }
        });

        // This default survives only when there are no arguments, and then winningDeal is null so
        // the title showing it is hidden.
        String gameName = "Klondike Deal 1";
        if (getArguments() != null) {
            winningDeal = getArguments().getParcelable("winning-deal");
            gameName = getArguments().getString("game-name");
        } else {
            winningDeal = null;
        }

        if (winningDeal != null) {
            // The shortest winning time is in seconds and shown as m:ss, e.g. 125 gives "2:05" and
            // 45 gives "0:45". Minutes are not capped, so 3700 gives "61:40".
            int seconds = winningDeal.getShortestWinningTime();
            int minutes = seconds / 60;
            seconds = seconds - minutes * 60;

            StringBuilder timeString = new StringBuilder();
            // The else branch is needed because zero minutes would otherwise print nothing before
            // the colon.
            if (minutes > 0) {
                timeString.append(minutes).append(":");
            } else {
                timeString.append("0:");
            }
            if (seconds < 10) {
                timeString.append("0");
            }
            timeString.append(seconds);

            TextView titleView = (TextView) rootView.findViewById(R.id.tvTitle);
            titleView.setTypeface(FontHelper.getMediumTypeface());
            // {dealid} is filled from getDealId() and {moves} from getFewestWinningMoves().
            titleView.setText(getString(R.string.deal_name)
                    .replace("{gamename}", gameName)
                    .replace("{dealid}", Integer.toString(winningDeal.getDealId())));

            TextView detailView = (TextView) rootView.findViewById(R.id.tvText);
            detailView.setTypeface(FontHelper.getMediumTypeface());
            detailView.setText(getString(R.string.deal_best_win)
                    .replace("{moves}", Integer.toString(winningDeal.getFewestWinningMoves()))
                    .replace("{time}",timeString.toString()));

        } else {
            TextView detailView = (TextView) rootView.findViewById(R.id.tvText);
            detailView.setTypeface(FontHelper.getMediumTypeface());
            detailView.setText(R.string.random_deal_text);

            rootView.findViewById(R.id.tvTitle).setVisibility(View.GONE);
        }

        // Registered here and cleared in onDismiss, so the app can find the popup that is
        // currently open.
        Utils.setCurrentPopup(this);
        return rootView;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setCurrentPopup(null);

        // With no activity there is nothing to send the broadcast through, so it is skipped.
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent("com.quabetra.solitaire.popup_closed"));
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();

        int animation = R.style.PopupAnimation;
        // The window animation is set here, before the window is shown.
        dialog.getWindow().getAttributes().windowAnimations = animation;


        // Phones use 320x340dp and tablets 480x480dp; without a deal the height drops to 300dp, or
        // 400dp on tablets.
        int width = Utils.dpToPixels(320);
        int height = Utils.dpToPixels(340);
        if (Utils.isTablet()) {
            width = Utils.dpToPixels(480);
            height = Utils.dpToPixels(480);
        }

        if (winningDeal == null) {
            height = Utils.isTablet() ? Utils.dpToPixels(400) : Utils.dpToPixels(300);
        }

        dialog.getWindow().setLayout(width, height);
        // A transparent window background lets the layout's own background show without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Both an outside tap and back dismiss the popup, which runs onDismiss.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

}
