/*
 * Shows a statistics dialog for the active game as a list of title, section, value, spacer and
 * reset rows, which StatsAdapter builds from a GameStats record. onCreateView reads that record,
 * the game type and the ended flag from the active game. When stats sync is enabled it also
 * requests the server stats; a successful reply stamps the sync time, merges the JSON into the
 * record and rebuilds the rows. The reset row asks for confirmation, deletes the server stats when
 * syncing, resets the record and rebuilds the list. The dialog sits at the bottom of the screen
 * and broadcasts popup_closed only if the game had not ended.
 */
package com.quabetra.solitaire.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetra.solitaire.AdapterItem;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.adapters.AbsBaseAdapter;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SyncManager;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.GetSolitaireStats;
import com.quabetra.solitaire.server.ServerBase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GameStats extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    /**
     * Created at the end of onCreateView. The server reply and the reset row both rebuild the rows
     * through its loadItems.
     */
    private StatsAdapter adapter;
    /**
     * Game type of the active game. It keys the "synced-" timestamp preference, the server request
     * and the server-side delete, and stays 0 when no game is active.
     */
    private int gameId;
    /**
     * Mutable record shared by all rows. The sync reply and the reset both change it in place
     * before the list is rebuilt.
     */
    private com.quabetra.solitaire.data.GameStats stats;
    /**
     * Whether the game had ended when the dialog was built; it decides whether onDismiss
     * broadcasts popup_closed.
     */
    private boolean finished;

    private void openLeaderboards(View view) {
        // Shown on top of this dialog, which stays open underneath.
        new LeaderboardsFragment().show(requireActivity().getSupportFragmentManager(), "popup");
    }

    private void closeDialog(View view) {
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_stats, container);

        Game game = GameCache.getInstance().getActiveGame();
        // With no active game, stats, gameId and finished keep their field defaults.
        if(game != null) {
            stats = game.getGameItem().getStats();
            gameId = game.getGameItem().getType();
            finished = game.isEnded();
        }

        // Refresh the local stats from the server and remember when they were synced
        if(Preferences.isSyncStatsEnabled()) {
            RunnableHelper.runSafely(new GetSolitaireStats(gameId, new SimpleHttpListener() {
                @Override
                public void onResponse(ServerBase server, int error) {
                    // Ignores replies that arrive after the fragment has left its activity or
                    // while that activity is finishing, so no preference or list work runs for a
                    // closed dialog.
                    if(getActivity() != null && isAdded() && !getActivity().isFinishing()) {
                        // A failed request leaves the local record and the last sync time
                        // unchanged.
                        if(!server.isError()) {
                            try {
                                GetSolitaireStats req = (GetSolitaireStats) server;
                                if(req.getStats() != null) {
                                    // loadItems creates a new ResetItem that reads this stamp when
                                    // its view is built, so the rebuilt list shows the new sync
                                    // time.
                                    Utils.setLongPref("synced-" + gameId, System.currentTimeMillis());

                                    stats.loadFromJson(req.getStats(), true);
                                    adapter.loadItems();
                                }
                            } catch(Exception ex) {
                                // Errors from the cast, the JSON merge or the rebuild are only
                                // logged, and the user sees no message.
                                Debugging.logException(ex);
                            }
                        }
                    }
                }
            }));
        }

        TextView button = root.findViewById(R.id.btn_leaderboards);
        button.setTypeface(FontHelper.getMediumTypeface());
        button.setOnClickListener(v -> openLeaderboards(v));

        button = root.findViewById(R.id.btn_close);
        button.setTypeface(FontHelper.getMediumTypeface());
        button.setOnClickListener(v -> closeDialog(v));

        TextView label = root.findViewById(R.id.title);
        label.setTypeface(FontHelper.getBoldTypeface());

        ListView listView = (ListView) root.findViewById(R.id.list_view);
        // No dividers and no pressed highlight; the spacing between sections comes from the
        // DividerItem rows instead.
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // The constructor builds every row at once from the stats read above.
        adapter = new StatsAdapter();
        adapter.attachListView(listView);

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // No broadcast for a game that had already ended when the dialog opened; the activity
        // check covers a fragment that has been detached.
        if(getActivity() != null && !finished) {
            Intent intent = new Intent("com.quabetra.solitaire.popup_closed");
            getActivity().sendBroadcast(intent);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.SheetAnimation;

        int width = Utils.dpToPixels(320.0);
        // Height starts from the display height, minus 24 dp for a top inset. A large screen
        // needing both insets loses another 24 dp, so its height is the display height minus 48
        // dp.
        int height = getDisplayHeight();

        // Without the status-bar preference, the dialog takes the full display height on every
        // screen size.
        if(Preferences.isStatusBar()) {
            height -= Utils.dpToPixels(24.0);
        }

        // Large screens always get 480 dp of width; the extra 24 dp cut applies only in landscape
        // with the status bar shown.
        if(Utils.isLargeScreen()) {
            width = Utils.dpToPixels(480.0);
            if(Utils.isLandscape() && Preferences.isStatusBar()) {
                height -= Utils.dpToPixels(24.0);
            }
        }

        // Anchored to the bottom, so any height taken off leaves its gap at the top of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A touch outside does not close the stats, but back still does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
    }

    /**
     * Inflates its row on the first call and caches it. Later calls return that same view and
     * ignore convertView, so each item owns exactly one row view.
     */
    static class TitleItem implements AdapterItem {
        private View view;
        private final String text;

        TitleItem(String text) {
            this.text = text;
        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            if(view == null) {
                // Inflated with a null parent, so the inflater does not apply the row root's XML
                // layout parameters.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_stats_title, null);
                TextView label = view.findViewById(R.id.title);
                label.setTypeface(FontHelper.getMediumTypeface());
                label.setText(this.text);
            }
            return view;
        }
    }

    /**
     * Same one-time inflate and cache as TitleItem, but the section text is bold.
     */
    static class SectionItem implements AdapterItem {
        private View view;
        private final String text;

        SectionItem(String text) {
            this.text = text;
        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            if(view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_stats_section, null);
                TextView label = view.findViewById(R.id.text);
                label.setTypeface(FontHelper.getBoldTypeface());
                label.setText(this.text);
            }
            return view;
        }
    }

    /**
     * Unlike the cached rows, this one recycles convertView. The stat_item id marks views it made,
     * so views from other row kinds are never reused, and the label and value are rebound on every
     * call.
     */
    static class StatItem implements AdapterItem {
        private final String label;
        private final String value;

        public StatItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            // A recycled view is reused only if it carries the stat_item id; anything else,
            // including null, gets a fresh inflate.
            if(convertView == null || convertView.getId() != R.id.stat_item) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_stats_item, null);
                convertView.setId(R.id.stat_item);

                TextView label = convertView.findViewById(R.id.text);
                label.setTypeface(FontHelper.getMediumTypeface());

                label = convertView.findViewById(R.id.amount);
                label.setTypeface(FontHelper.getMediumTypeface());
            }

            ((TextView)convertView.findViewById(R.id.text)).setText(label);
            ((TextView)convertView.findViewById(R.id.amount)).setText(value);

            return convertView;
        }
    }

    /**
     * A blank spacer row, inflated once and cached like the title.
     */
    static class DividerItem implements AdapterItem {
        private View view;

        @Override
        public View createView(View convertView, ViewGroup parent) {
            if(view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_spacer, null);
            }
            return view;
        }
    }

    /**
     * Not static, because it needs the fragment's gameId, stats, adapter and getString.
     */
    class ResetItem implements AdapterItem {
        private View view;

        private void onResetConfirmed(DialogInterface dialog, int which) {
            // Server stats are deleted only while syncing, but the local record is reset in both
            // cases.
            if(Preferences.isSyncStatsEnabled()) {
                SyncManager.getInstance().deleteGameStats(gameId);
            }

            stats.reset(true);

            // Rebuilds every row so the zeroed values appear; this also replaces this ResetItem
            // with a new one.
            adapter.loadItems();

            dialog.cancel();
        }

        private void onResetClicked(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.reset_stats_title);
            builder.setMessage(R.string.reset_stats_msg);
            // Back does not close the confirmation, so the user has to choose Yes or No.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.buttonYes), (dialog, which) -> onResetConfirmed(dialog, which));
            builder.setNegativeButton(getActivity().getString(R.string.buttonNo), (dialog, which) -> {
                dialog.cancel();
            });
            builder.create().show();
        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            if(view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_stats_reset, null);

                // The sync line is filled in only while syncing; otherwise the layout's own
                // content for it stays.
                if(Preferences.isSyncStatsEnabled()) {
                    TextView syncInfo = view.findViewById(R.id.sync_info);
                    long timestamp = Utils.getLongPref("synced-" + gameId, 0L);
                    // 0 is the default for a game that was never synced. Otherwise the date (month
                    // abbreviation, two-digit day, year) and the 12-hour time with seconds and
                    // am/pm replace {date} and {time} in the string.
                    if(timestamp != 0) {
                        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("h:mm:ss aa");
                        Date date = new Date(timestamp);
                        syncInfo.setText(getString(R.string.stat_synced).replace("{date}", sdf1.format(date)).replace("{time}", sdf2.format(date)));
                    } else {
                        syncInfo.setText(R.string.stat_never_synced);
                    }
                    syncInfo.setTypeface(FontHelper.getMediumTypeface());
                }

                TextView button = view.findViewById(R.id.btn_reset);
                button.setTypeface(FontHelper.getMediumTypeface());
                button.setOnClickListener(v -> onResetClicked(v));
            }
            return view;
        }
    }

    /**
     * The constructor fills the rows at once. loadItems always rebuilds the whole list from the
     * active game's title and the stats field, in a fixed order of sections.
     */
    class StatsAdapter extends AbsBaseAdapter {
        public StatsAdapter() {
            super();

            loadItems();
        }

        @Override
        public String getName() {
            return "StatsAdapter";
        }

        public void loadItems() {
            clearItems();

            // Expects an active game; its title heads the list.
            final Game activeGame = GameCache.getInstance().getActiveGame();
            final String title = activeGame.getTitle();

            items.add(new TitleItem(title));

            String section = getString(R.string.stat_games);
            items.add(new SectionItem(section));

            String grade;
            String count;
            String title2;

            grade = getString(R.string.stat_played);
            // %,d groups digits by locale, so 12345 shows as 12,345 in an English locale.
            count = String.format("%,d", stats.gamesPlayed);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_won);
            count = String.format("%,d", stats.gamesWon);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_lost);
            // Losses are not stored but derived: 20 played and 7 won shows 13.
            count = String.format("%,d", stats.gamesPlayed - stats.gamesWon);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_win_pct);
            // Win rate to one decimal place plus a percent sign: 7 wins of 20 gives 35.0%, and
            // zero games played gives 0.0% instead of dividing by zero.
            count = String.format("%.1f", stats.gamesPlayed > 0 ? (float)stats.gamesWon / stats.gamesPlayed * 100.f : 0.f) + "%";
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_wins_no_undo);
            count = String.format("%,d", stats.winsWithoutUndo);
            items.add(new StatItem(grade, count));

            items.add(new DividerItem());

            title2 = getString(R.string.stat_time);
            items.add(new SectionItem(title2));

            grade = getString(R.string.stat_total_time);
            // The five time rows pass their stored durations to Utils.formatDuration.
            count = Utils.formatDuration(stats.totalGameTime);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_avg_game);
            count = Utils.formatDuration(stats.averageGameTime);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_avg_win);
            count = Utils.formatDuration(stats.averageWinTime);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_fastest);
            count = Utils.formatDuration(stats.shortestWinTime);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_slowest);
            count = Utils.formatDuration(stats.longestWinTime);
            items.add(new StatItem(grade, count));

            items.add(new DividerItem());

            title2 = getString(R.string.stat_moves);
            items.add(new SectionItem(title2));

            grade = getString(R.string.stat_fewest_moves);
            count = String.format("%,d", stats.fewestWinMoves);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_most_moves);
            count = String.format("%,d", stats.mostWinMoves);
            items.add(new StatItem(grade, count));

            items.add(new DividerItem());

            items.add(new SectionItem(getString(R.string.stat_streaks)));

            String temp;
            // Singular wording is used only for a streak of exactly 1. A type of 1 means losses
            // and any other value means wins, so a streak of 3 with type 1 shows "3 losses".
            if(stats.currentStreak == 1) {
                temp = getString(R.string.stat_current_streak);
                count = String.format("%,d", stats.currentStreak) + (stats.currentStreakType == 1 ? " loss" : " win");
                items.add(new StatItem(temp, count));
            } else {
                temp = getString(R.string.stat_current_streak);
                count = String.format("%,d", stats.currentStreak) + (stats.currentStreakType == 1 ? " losses" : " wins");
                items.add(new StatItem(temp, count));
            }

            grade = getString(R.string.stat_longest_win);
            count = String.format("%,d", stats.longestWinStreak);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_longest_loss);
            count = String.format("%,d", stats.longestLossStreak);
            items.add(new StatItem(grade, count));

            items.add(new DividerItem());

            items.add(new SectionItem(getString(R.string.stat_dealpoints)));

            grade = getString(R.string.stat_running_dealpoints);
            count = String.format("%,d", stats.currentRunningDealpoints);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_avg_dealpoints);
            count = String.format("%,d", stats.averageGameDealpoints);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_best_dealpoints);
            count = String.format("%,d", stats.bestGameDealpoints);
            items.add(new StatItem(grade, count));

            items.add(new DividerItem());

            title2 = getString(R.string.stat_score);
            items.add(new SectionItem(title2));

            grade = getString(R.string.stat_running_score);
            count = String.format("%,d", stats.currentRunningScore);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_highest_score);
            count = String.format("%,d", stats.highestRunningScore);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_lowest_score);
            count = String.format("%,d", stats.lowestRunningScore);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_avg_score);
            count = String.format("%,d", stats.averageGameScore);
            items.add(new StatItem(grade, count));

            grade = getString(R.string.stat_best_score);
            count = String.format("%,d", stats.bestGameScore);
            items.add(new StatItem(grade, count));

            // The last spacer comes before the reset row, which always ends the list.
            items.add(new DividerItem());

            items.add(new ResetItem());

            // Needed so the attached ListView redraws after a rebuild that happens after the first
            // layout.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Entries that are not AdapterItems fall back to the base adapter. No click listener
            // is attached, because only the reset row's button reacts to taps.
            Object item = getItem(position);
            if(item instanceof AdapterItem) {
                convertView = ((AdapterItem)item).createView(convertView, parent);
            } else {
                convertView = super.getView(position, convertView, parent);
            }
            return convertView;
        }
    }
}
