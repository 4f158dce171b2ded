/*
 * Shows the end-of-game dialog with the finished game's time, moves, deal points and score beside
 * best values, plus wins, win percentage and current streak. onCreateView reads stats from the
 * active game in GameCache, replaces game-wide bests with nonzero per-deck records, fills the
 * views, and schedules staggered reveals of bonus rows for each result that ties or beats its
 * best. The two buttons send a broadcast limited to the app's own package and then dismiss the
 * dialog, while the info views open further popups. The dialog registers itself as the current
 * popup in Utils when created and clears that on dismiss, and a saved-state flag keeps the win
 * sound from replaying when the dialog is recreated.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.SunRayBackground;

public class WinningStats  extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    /**
     * Kept as a field because the reveal methods run later through postDelayed and must look up
     * their rows after onCreateView has returned.
     */
    private View rootView;

    private void startNewGame(View view) {
        // The new game is requested by broadcast rather than a direct call, and setPackage
        // restricts delivery to receivers in this app's package; the action string must match the
        // receiver's filter exactly.
        Intent newGameIntent = new Intent("com.quabetra.solitaire.start_new_game");
        newGameIntent.setPackage(QuabetraApp.getAppContext().getPackageName());
        requireActivity().sendBroadcast(newGameIntent);
        // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws if the
        // click arrives after the activity has saved its state.
        dismissAllowingStateLoss();
    }

    private void replayGame(View view) {
        QuabetraApp.logAnalyticsEvent("winDialogReplayGame", null);
        Intent newGameIntent = new Intent("com.quabetra.solitaire.replay_game");
        newGameIntent.setPackage(QuabetraApp.getAppContext().getPackageName());
        requireActivity().sendBroadcast(newGameIntent);
        dismissAllowingStateLoss();
    }

    private void showDealpointsInfo(View view) {
        // Both info popups use the same "popup" tag with the activity's fragment manager, and
        // getActivity is assumed non-null while the dialog is clickable.
        new DealpointsInfo().show(getActivity().getSupportFragmentManager(), "popup");
    }

    private void showGameStats(View view) {
        new GameStats().show(getActivity().getSupportFragmentManager(), "popup");
    }

    private void revealTimeBonus() {
        // Each reveal method turns a row that is hidden in the layout visible and then animates
        // it; all four depend on rootView having been set by onCreateView.
        View view = rootView.findViewById(R.id.layoutTimeBonus);
        view.setVisibility(View.VISIBLE);
        Utils.animateSelection(view);
    }

    private void revealMovesBonus() {
        View view = rootView.findViewById(R.id.layoutMovesBonus);
        view.setVisibility(View.VISIBLE);
        Utils.animateSelection(view);
    }

    private void revealPointsBonus() {
        View view = rootView.findViewById(R.id.layoutPointsBonus);
        view.setVisibility(View.VISIBLE);
        Utils.animateSelection(view);
    }

    private void revealStreakBonus() {
        View view = rootView.findViewById(R.id.layoutStreakBonus);
        view.setVisibility(View.VISIBLE);
        Utils.animateSelection(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            FragmentActivity activity = getActivity();
            Utils.updateSystemUi(activity, false);

            rootView = inflater.inflate(R.layout.win_animation, container);
            rootView.setBackground(SunRayBackground.INSTANCE.getDrawable());

            rootView.setOnClickListener(v -> {
                // Swallow taps on the background
            });

            Game game = GameCache.getInstance().getActiveGame();
            com.quabetra.solitaire.data.GameStats gameStats = game.getGameItem().getStats();
            int bestTime = gameStats.shortestWinTime;
            int bestMoves = gameStats.fewestWinMoves;
            int mostDealpoints = gameStats.bestGameDealpoints;
            int bestScore = gameStats.bestGameScore;
            boolean statsEnabled = true;

            // A per-deck record overrides the game-wide value only when nonzero, since zero means
            // that deck has no record yet; for example a deck shortest time of 95 replaces a
            // game-wide 80, while a deck value of 0 leaves 80 in place.
            if (game.getDeck() != null) {
                if (game.getDeck().getShortestWinningTime() != 0) {
                    bestTime = game.getDeck().getShortestWinningTime();
                }
                if (game.getDeck().getFewestWinningMoves() != 0) {
                    bestMoves = game.getDeck().getFewestWinningMoves();
                }
                if (game.getDeck().getHighestWinningAltScore() != 0) {
                    mostDealpoints = game.getDeck().getHighestWinningAltScore();
                }
                if (game.getDeck().getHighestWinningScore() != 0) {
                    bestScore = game.getDeck().getHighestWinningScore();
                }
                // Without a deck statsEnabled stays true, so best values are shown; with a deck
                // they are shown only once that deck has been won.
                statsEnabled = game.getDeck().isWon();
            }

            TextView newGameButton = rootView.findViewById(R.id.newGameButton);
            newGameButton.setTypeface(FontHelper.getMediumTypeface());
            newGameButton.setOnClickListener(this::startNewGame);

            TextView replayButton = rootView.findViewById(R.id.replayButton);
            replayButton.setTypeface(FontHelper.getMediumTypeface());
            replayButton.setOnClickListener(this::replayGame);

            TextView txtTitle = rootView.findViewById(R.id.title);
            txtTitle.setTypeface(FontHelper.getBoldTypeface());

            TextView txtDeckName = rootView.findViewById(R.id.deckName);
            txtDeckName.setTypeface(FontHelper.getBoldTypeface());

            // The deck id is shown only for a won deck; otherwise the heading falls back to the
            // all-decks label.
            if (statsEnabled && game.getDeck() != null) {
                txtDeckName.setText(getString(R.string.stats_deck_name, game.getDeck().getDealId()));
            } else {
                txtDeckName.setText(R.string.all_decks);
            }

            TextView txtStatsTitle = rootView.findViewById(R.id.stats);
            txtStatsTitle.setTypeface(FontHelper.getBoldTypeface());

            TextView txtStatsSubtitle = rootView.findViewById(R.id.finalStatsTitle);
            txtStatsSubtitle.setTypeface(FontHelper.getBoldTypeface());

            TextView txtLastStats = rootView.findViewById(R.id.lastGameTitle);
            txtLastStats.setTypeface(FontHelper.getBoldTypeface());

            TextView txtTimeLabel = rootView.findViewById(R.id.label_time);
            txtTimeLabel.setTypeface(FontHelper.getMediumTypeface());

            TextView txtTime = rootView.findViewById(R.id.txtTime);
            txtTime.setTypeface(FontHelper.getMediumTypeface());
            // The "last" values always come from the game-wide stats object, whereas the best
            // values may come from the deck.
            txtTime.setText(Utils.formatDuration(gameStats.lastTime));

            TextView txtTimeBest = rootView.findViewById(R.id.txtTimeBest);
            txtTimeBest.setTypeface(FontHelper.getMediumTypeface());

            if (statsEnabled) {
                txtTimeBest.setText(Utils.formatDuration(bestTime));
            } else {
                txtTimeBest.setText("-");
            }

            TextView txtMovesLabel = rootView.findViewById(R.id.label_moves);
            txtMovesLabel.setTypeface(FontHelper.getMediumTypeface());

            TextView txtMoves = rootView.findViewById(R.id.txtMoves);
            txtMoves.setTypeface(FontHelper.getMediumTypeface());
            txtMoves.setText(Integer.toString(gameStats.lastMoves));

            TextView txtMovesBest = rootView.findViewById(R.id.txtMovesBest);
            txtMovesBest.setTypeface(FontHelper.getMediumTypeface());
            if (statsEnabled) {
                txtMovesBest.setText(Integer.toString(bestMoves));
            } else {
                txtMovesBest.setText("-");
            }

            TextView txtPointsLabel = rootView.findViewById(R.id.label_points);
            txtPointsLabel.setTypeface(FontHelper.getMediumTypeface());

            TextView txtPoints = rootView.findViewById(R.id.txtPoints);
            txtPoints.setTypeface(FontHelper.getMediumTypeface());
            // "%,d" inserts locale grouping separators, so 12345 is shown as "12,345" in an
            // English locale.
            txtPoints.setText(String.format("%,d", gameStats.lastDealpoints));

            TextView txtPointsBest = rootView.findViewById(R.id.txtPointsBest);
            txtPointsBest.setTypeface(FontHelper.getMediumTypeface());
            if (statsEnabled) {
                txtPointsBest.setText(String.format("%,d", mostDealpoints));
            } else {
                txtPointsBest.setText("-");
            }

            TextView txtScoreLabel = rootView.findViewById(R.id.label_score);
            txtScoreLabel.setTypeface(FontHelper.getMediumTypeface());

            TextView txtScore = rootView.findViewById(R.id.txtScore);
            txtScore.setTypeface(FontHelper.getMediumTypeface());
            txtScore.setText(String.format("%,d", gameStats.lastScore));

            TextView txtScoreBest = rootView.findViewById(R.id.txtScoreBest);
            txtScoreBest.setTypeface(FontHelper.getMediumTypeface());
            if (statsEnabled) {
                txtScoreBest.setText(String.format("%,d", bestScore));
            } else {
                txtScoreBest.setText("-");
            }

            TextView txtAllStats = rootView.findViewById(R.id.deckStats);
            txtAllStats.setTypeface(FontHelper.getBoldTypeface());

            TextView txtWinsLabel = rootView.findViewById(R.id.label_wins);
            txtWinsLabel.setTypeface(FontHelper.getMediumTypeface());

            TextView txtWins = rootView.findViewById(R.id.human_wins);
            txtWins.setTypeface(FontHelper.getMediumTypeface());
            txtWins.setText(String.format("%,d", gameStats.gamesWon));

            TextView txtWinpercentageLabel = rootView.findViewById(R.id.label_winpct);
            txtWinpercentageLabel.setTypeface(FontHelper.getMediumTypeface());

            TextView txtWinpercentage = rootView.findViewById(R.id.human_winpercentage);
            txtWinpercentage.setTypeface(FontHelper.getMediumTypeface());
            // The cast to float comes before the division so 3 wins out of 4 played gives 75.0%
            // instead of integer division yielding 0; with zero games played the float division
            // gives NaN or Infinity rather than throwing.
            txtWinpercentage.setText(String.format("%.1f", (float)gameStats.gamesWon/gameStats.gamesPlayed*100.0f)+"%");

            TextView txtStreakLabel = rootView.findViewById(R.id.label_streak);
            txtStreakLabel.setTypeface(FontHelper.getMediumTypeface());

            TextView txtStreak = rootView.findViewById(R.id.human_streak);
            txtStreak.setTypeface(FontHelper.getMediumTypeface());
            txtStreak.setText(String.format("%,d", gameStats.currentStreak));

            View infoPoints = rootView.findViewById(R.id.infoPoints);
            infoPoints.setOnClickListener(this::showDealpointsInfo);

            // "#" is replaced by the stats icon span
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append("#");
            String title = game.getTitle();

            // The image span covers only index 0 to 1, the "#" placeholder, so the text appended
            // afterwards stays plain.
            ssb.setSpan(new ImageSpan(getContext(), R.drawable.ic_stats_tiny), 0, 1, 0);
            ssb.append(" Tap for complete ");
            ssb.append(title);
            ssb.append(" stats.");

            TextView infoStats = rootView.findViewById(R.id.infoStats);
            infoStats.setTypeface(FontHelper.getMediumTypeface());
            infoStats.setText(ssb);
            infoStats.setOnClickListener(this::showGameStats);

            // Reveals are staggered in 500 ms steps counted only over rows that qualify; if only
            // time and points qualify, time shows at 500 ms and points at 1000 ms.
            int delay = 500;

            // Time and moves are better when lower, so they use <=, while deal points and score
            // are better when higher and use >=; in both cases a tie also earns the bonus row.
            if (gameStats.lastTime <= bestTime) {
                QuabetraApp.postDelayed(this::revealTimeBonus, delay);
                delay += 500;
            }

            if (gameStats.lastMoves <= bestMoves) {
                QuabetraApp.postDelayed(this::revealMovesBonus, delay);
                delay += 500;
            }

            if (gameStats.lastDealpoints >= mostDealpoints) {
                QuabetraApp.postDelayed(this::revealPointsBonus, delay);
                delay += 500;
            }

            if (gameStats.lastScore >= bestScore) {
                // The layoutStreakBonus row is tied to the score comparison, and as the last
                // reveal it needs no further delay increment.
                QuabetraApp.postDelayed(this::revealStreakBonus, delay);
            }

            boolean soundEnabled = Preferences.isSoundEnabled();

            // The sound plays on first creation, or when a restored bundle lacks the flag that
            // onSaveInstanceState writes.
            if (savedInstanceState == null || !savedInstanceState.getBoolean("sound-played")) {
                if (soundEnabled) {
                    Utils.playSound(R.raw.achievement);
                }
            }
        } catch (Throwable t) {
            // Any failure while building the view is logged and swallowed, so the method still
            // registers the popup and returns whatever rootView holds.
            Debugging.logException(t);
        }

        Utils.setCurrentPopup(this);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared before the superclass handles the dismiss so Utils no longer points at this
        // dialog.
        Utils.setCurrentPopup(null);
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks the sound as already played so a recreated dialog, for example after rotation,
        // stays silent.
        outState.putBoolean("sound-played", true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        // Full-screen window with a transparent background, and neither outside touches nor back
        // can cancel it, so only the two buttons close the dialog.
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopUpDialog;
        int h = getDisplayWidth();
        int w = getDisplayHeight();
        dialog.getWindow().setLayout(h, w);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }
}
