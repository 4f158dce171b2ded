/*
 * Shows details of a winning deal passed in the fragment arguments: the game name and deal id, the
 * fewest winning moves and the shortest winning time. When the "winning-moves" flag is set, a
 * how-to-win button broadcasts the deal id and closes the dialog. The dialog registers itself with
 * Utils as the current popup in onCreateView. onDismiss clears that and broadcasts that the popup
 * has closed, so the activity hears about every way the dialog can close.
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

public class WinningDeal extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    /**
     * Read from the arguments in onCreateView. onHowToWinClicked can only run when it is non-null,
     * because its listener is attached only in that case.
     */
    private com.quabetra.solitaire.data.WinningDeal winningDeal;

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onHowToWinClicked(View view) {
        // The broadcast carries the deal id under "dealid" for whichever receiver handles this
        // action.
        Intent intent = new Intent("com.quabetra.solitaire.how2win");
        // Sends the same getDealId() value that is shown as {dealid}.
        intent.putExtra("dealid", winningDeal.getDealId());
        getActivity().sendBroadcast(intent);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_winning_deal, container);

        TextView notNowButton = rootView.findViewById(R.id.dlg_title);
        notNowButton.setTypeface(FontHelper.getBoldTypeface());

        TextView reminderButton = rootView.findViewById(R.id.dlg_close);
        reminderButton.setTypeface(FontHelper.getMediumTypeface());
        reminderButton.setOnClickListener(this::onCloseClicked);

        TextView learnHowButton = rootView.findViewById(R.id.how_to_win);
        learnHowButton.setTypeface(FontHelper.getMediumTypeface());

        // These arguments are read without a null check on getArguments(), so the dialog expects
        // to be created with a bundle.
        String gameName = getArguments().getString("game-name");
        winningDeal = getArguments().getParcelable("winning-deal");

        // With no deal, the texts keep their layout contents, and the how-to-win button stays
        // visible but has no listener.
        if (winningDeal != null) {
            // A false or missing "winning-moves" flag hides the how-to-win button entirely.
            if (getArguments().getBoolean("winning-moves")) {
                learnHowButton.setOnClickListener(this::onHowToWinClicked);
            } else {
                learnHowButton.setVisibility(View.GONE);
            }
            // The shortest winning time is in seconds and formatted as m:ss. For example, 125 gives
            // "2:05", 59 gives "0:59" and 3725 gives "62:05", because minutes are not capped.
            int sec = winningDeal.getShortestWinningTime();
            int minutes = sec / 60;
            int seconds = sec - 60 * minutes;
            StringBuilder sb = new StringBuilder();
            if (minutes > 0) {
                sb.append(minutes);
                sb.append(":");
            } else {
                sb.append("0:");
            }
            // Pads the seconds to two digits, so 5 seconds become "05".
            if (seconds < 10) {
                sb.append("0");
            }
            sb.append(seconds);
            TextView dealName = rootView.findViewById(R.id.deal_text);
            dealName.setTypeface(FontHelper.getMediumTypeface());
            String s = getString(R.string.deal_name);
            // The template's {gamename} and {dealid} are replaced in turn. An id of 42 in game
            // "Klondike" fills in those two values.
            s = s.replace("{gamename}", gameName);
            s = s.replace("{dealid}", Integer.toString(winningDeal.getDealId()));
            dealName.setText(s);

            TextView stats = rootView.findViewById(R.id.deal_stats);
            stats.setTypeface(FontHelper.getMediumTypeface());
            s = getString(R.string.deal_won_in);
            // {moves} gets the fewest winning moves and {time} the m:ss string built above.
            s = s.replace("{moves}", Integer.toString(winningDeal.getFewestWinningMoves()));
            s = s.replace("{time}", sb.toString());
            stats.setText(s);
        }

        // Cleared again in onDismiss.
        Utils.setCurrentPopup(this);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setCurrentPopup(null);
        if (getActivity() != null) {
            Intent intent = new Intent("com.quabetra.solitaire.popup_closed");
            getActivity().sendBroadcast(intent);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dlg = getDialog();
        dlg.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;

        // 320 by 240 dp on phones, 480 by 340 dp on tablets.
        int windowWidth = Utils.dpToPixels(320.0);
        int windowHeight = Utils.dpToPixels(240.0);

        if (Utils.isTablet()) {
            windowWidth = Utils.dpToPixels(480.0);
            windowHeight = Utils.dpToPixels(340.0);
        }

        dlg.getWindow().setLayout(windowWidth, windowHeight);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true);

    }
}
