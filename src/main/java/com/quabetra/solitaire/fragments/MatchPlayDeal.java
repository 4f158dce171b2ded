/*
 * Shows a dialog describing one match, looked up in MatchCache by the "matchId" argument. It gives
 * the deal number and a line that reads as finished or as still running with the time left, naming
 * the dealer and the game. While open it is registered as the current popup; on dismissal it
 * clears that and broadcasts that a popup closed. Close, back and outside taps all dismiss it.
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
import com.quabetra.solitaire.data.MatchCache;
import com.quabetra.solitaire.data.MatchDetails;
import com.quabetra.solitaire.helper.FontHelper;

public class MatchPlayDeal extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    private void onCloseClicked(View view) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        String str;
        View inflate = layoutInflater.inflate(R.layout.dialog_match_deal, viewGroup);
        ((TextView) inflate.findViewById(R.id.dlg_title)).setTypeface(FontHelper.getBoldTypeface());
        TextView textView = (TextView) inflate.findViewById(R.id.dlg_close);
        textView.setTypeface(FontHelper.getMediumTypeface());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MatchPlayDeal.this.onCloseClicked(view);
            }
        });
        // Throws if no arguments were set. When the id is not in the cache, the deal and match
        // texts keep whatever the layout holds.
        String string = getArguments().getString("matchId");
        MatchDetails findByKey = MatchCache.getInstance().findByKey(string);
        if (findByKey != null) {
            // The game-name placeholder is blanked, leaving only the deal id; for example, with
            // deal 42 the {dealid} slot becomes "42".
            String replace = getString(R.string.deal_name).replace("{gamename}", "");
            TextView textView2 = (TextView) inflate.findViewById(R.id.deal_text);
            textView2.setTypeface(FontHelper.getMediumTypeface());
            textView2.setText(replace.replace("{dealid}", Integer.toString(findByKey.dealId)));
            // An expired match uses the finished text without a time, while a running one also
            // fills {time-remaining} from the match.
            if (findByKey.isExpired()) {
                str = getString(R.string.match_over).replace("{username}", findByKey.dealerUserName);
            } else {
                str = getString(R.string.match_running).replace("{username}", findByKey.dealerUserName).replace("{time-remaining}", findByKey.getTimeRemainingShort());
            }
            // {game} is filled last, in both branches, with the decoded match name.
            String replace2 = str.replace("{game}", findByKey.getDecodedName());
            TextView textView3 = (TextView) inflate.findViewById(R.id.match_text);
            textView3.setTypeface(FontHelper.getMediumTypeface());
            textView3.setText(replace2);
        }
        // Registered here and cleared in onDismiss, so the current-popup slot points at this
        // dialog while it is shown.
        Utils.setCurrentPopup(this);
        return inflate;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs for every way of closing, including back and outside taps, so the slot is cleared
        // and receivers hear of the close each time.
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
        // Sizes are 320 by 240 dp on phones and 480 by 340 dp on tablets.
        int dpToPx = Utils.dpToPixels(320.0d);
        int dpToPx2 = Utils.dpToPixels(240.0d);
        if (Utils.isTablet()) {
            dpToPx = Utils.dpToPixels(480.0d);
            dpToPx2 = Utils.dpToPixels(340.0d);
        }
        dialog.getWindow().setLayout(dpToPx, dpToPx2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }
}
