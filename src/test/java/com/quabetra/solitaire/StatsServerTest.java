/*
 * Checks that statistics make a round trip through the server, with each test driving MainActivity
 * through its real screens. Each test wins a game with win(), which posts it. Then it clears the
 * active game's local stats with reset(true), so any count the Stats dialog later shows must have
 * come back from the server. played() opens the Stats dialog, reads Games Played and closes it
 * again, so it can be called more than once in a test. switchSync() flips the Settings sync
 * switch, confirms it and leaves Settings, and the server's side of the change is then checked
 * through played().
 */
package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.SyncManager;
import com.quabetra.solitaire.fragments.GameStats;
import com.quabetra.solitaire.fragments.LeaderboardsFragment;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.fragments.Settings;
import com.quabetra.solitaire.fragments.SyncStats;
import com.quabetra.solitaire.game.Game;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Stats kept on the server: a won game posted, the stats and leaderboards read back, reset, sync off and on. */
public class StatsServerTest extends AppTestBase {

    @Test
    public void wonGameIsPostedAndComesBackInStatsAndLeaderboards() {
        MainActivity main = startMain();
        win();
        // No pending sync items means the won game was posted at once rather than queued.
        assertFalse(SyncManager.getInstance().hasPendingItems());
        // Stats as on another device of the account: none here.
        GameCache.getInstance().getActiveGame().getGameItem().getStats().reset(true);

        tap(main, R.id.navbarStats);
        GameStats stats = find(main, GameStats.class);
        // Local stats were just reset, so a count of "1" can only come from the server's reply.
        assertEquals("1", stat(stats, main.getString(R.string.stat_played)));
        tap(stats, R.id.btn_leaderboards);
        LeaderboardsFragment boards = find(main, LeaderboardsFragment.class);
        ListView list = boards.requireView().findViewById(R.id.listView);
        // Clicks the second board (position 1, id 1), using the view the adapter builds for that
        // position.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        settle();
        ViewGroup shown = boards.requireView().findViewById(R.id.dialog_container);
        // The board just opened is the last child of dialog_container, and the scores list is its
        // first child.
        ListView scores = (ListView) ((ViewGroup) shown.getChildAt(shown.getChildCount() - 1)).getChildAt(0);  // the board's SwipeRefreshLayout
        // The player's own name must appear in one of the board's score rows.
        row(scores, R.id.name, Utils.getUserName());
    }

    @Test
    public void resetDeletesTheGamesStatsOnTheServer() {
        MainActivity main = startMain();
        win();
        tap(main, R.id.navbarStats);
        Fragment stats = find(main, GameStats.class);
        // The reset button sits inside a row of the stats list, so the row holding it is found
        // first and then the button is clicked.
        row(stats.requireView().findViewById(R.id.list_view), R.id.btn_reset, null).findViewById(R.id.btn_reset).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        tap(stats, R.id.btn_close);

        // played() makes a fresh request, so "0" shows the reset also removed the game's stats on
        // the server.
        assertEquals("0", played(main));
    }

    @Test
    public void turningSyncOffRemovesAllStatsFromTheServer() {
        MainActivity main = startMain();
        win();
        switchSync(main);
        assertFalse(com.quabetra.solitaire.data.Preferences.isSyncStatsEnabled());

        // Sync is switched back on only in the preference, so that the Stats dialog asks the
        // server again. The local reset then makes "0" mean the server's stats were deleted when
        // sync was turned off.
        Utils.setBooleanPreference("prefSyncStatsEnabled", true);
        GameCache.getInstance().getActiveGame().getGameItem().getStats().reset(true);
        assertEquals("0", played(main));
    }

    @Test
    public void turningSyncOnUploadsTheStats() {
        // Sync starts off, so switchSync() turns it on and the upload offer comes up.
        Utils.setBooleanPreference("prefSyncStatsEnabled", false);
        MainActivity main = startMain(18);  // PostSolitaireStats sends the Spider games' stats
        win();
        switchSync(main);
        SyncStats upload = find(main, SyncStats.class);
        tap(upload, R.id.action_button);
        // The upload's confirmation message names the signed-in user.
        assertTrue(text(upload.requireView(), R.id.msg_text).contains(Utils.getUserName()));

        GameCache.getInstance().getActiveGame().getGameItem().getStats().reset(true);
        // After the local reset, "1" proves the won game reached the server through the upload.
        assertEquals("1", played(main));
    }

    /** A game won after a second of play (the game's clock reads the wall clock), ended as the app ends it. */
    private static void win() {
        // The game is started, played for a while so its clock reads above zero, and then ended as
        // won. settle() lets the resulting post finish before the caller checks anything.
        Game game = GameCache.getInstance().getActiveGame();
        game.startGame();
        playAWhile();
        game.endGame(true);
        settle();
    }

    /** Flips the Settings' sync switch, confirms, and closes Settings. */
    private static void switchSync(MainActivity main) {
        tap(main, R.id.navbarSettings);
        Settings settings = find(main, Settings.class);
        click(settingsRow(main, R.id.text, "Sync Statistics").findViewById(R.id.account_switch));
        // The Message asks to confirm the change; button1 accepts it.
        tap(find(main, Message.class), R.id.button1);
        tap(settings, R.id.btnDone);
    }

    /** Games played as the Stats dialog shows them, after its request; the dialog is closed again. */
    private static String played(MainActivity main) {
        // The dialog is closed before returning, so the next tap on the navbar opens it again with
        // a new request.
        tap(main, R.id.navbarStats);
        GameStats stats = find(main, GameStats.class);
        String shown = stat(stats, main.getString(R.string.stat_played));
        tap(stats, R.id.btn_close);
        return shown;
    }
}
