/*
 * Shows a breakdown of the active game's score in a fixed-size popup. onCreateView reads the game
 * from GameCache and fills in the total, the deal score, the undo and restart penalties, and the
 * time and speed bonuses. onViewCreated sizes the window and allows dismissal by an outside tap or
 * back.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.game.Game;

/**
 * Sends no callbacks, so the listener set by the base class is not used here.
 */
public class DealpointsInfo extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_dealpoints, container);

        // Requires an active game in GameCache when the view is created.
        Game g = GameCache.getInstance().getActiveGame();
        TextView totalTV = rootView.findViewById(R.id.total);
        totalTV.setText(Integer.toString(g.getTotalScore()));

        // Deal score is 520 points per deck, e.g. 2 decks give 1040.
        int dealscore = g.getDeckCount() * 520;
        TextView dealTV = rootView.findViewById(R.id.score_deals);
        dealTV.setText(Integer.toString(dealscore));

        TextView undoTV = rootView.findViewById(R.id.score_undo);
        undoTV.setText(Integer.toString(g.getUndoPenalty()));

        TextView restartTV = rootView.findViewById(R.id.score_restart);
        restartTV.setText(Integer.toString(g.getRestartPenalty()));

        TextView timeTV = rootView.findViewById(R.id.score_time);
        timeTV.setText(Integer.toString(g.getTimeBonus()));

        TextView speedTV = rootView.findViewById(R.id.score_speed);
        speedTV.setText(Integer.toString(g.getSpeedBonus()));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog d = getDialog();

        // set the size of the dialog
        int width = Utils.dpToPixels(300);
        int height = Utils.dpToPixels(376);

        // Tablets get 380x462dp; phones and any other device keep 300x376dp.
        if (Utils.isTablet()) {
            width = Utils.dpToPixels(380);
            height = Utils.dpToPixels(462);
        } else if (Utils.isPhone()) {
            // use default values
            width = Utils.dpToPixels(300);
            height = Utils.dpToPixels(376);
        }
        // apply dimensions
        d.getWindow().setLayout(width, height);
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
    }

}
