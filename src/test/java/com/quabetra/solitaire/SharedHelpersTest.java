/*
 * Checks that values written in one part of the app reach another. Switches flipped in Settings
 * change MainActivity's undo button and timer at once. Game results recorded into the cached game
 * list survive a process restart and come back in the Stats popup, formatted as times.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.fragments.GameStats;

import org.junit.Test;

/** Preferences, the gamelist.xml cache and the stats' time format as the app joins them. */
public class SharedHelpersTest extends AppTestBase {

    @Test
    public void settingsScreenWritesWhatMainActivityReads() {
        MainActivity main = startMain();
        tap(main, R.id.navbarSettings);

        settingsRow(main, R.id.text, "Disable Undo Button").findViewById(R.id.account_switch).performClick();
        // The timer row's label is read from the string resource, so the lookup matches whatever
        // wording the app uses.
        settingsRow(main, R.id.text, main.getString(R.string.settings_time)).findViewById(R.id.account_switch).performClick();
        settle();

        assertFalse(main.findViewById(R.id.navbarUndo).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.time).getVisibility());
    }

    @Test
    public void recordedStatsComeBackFromGamelistXmlAfterRestart() throws Exception {
        Utils.setBooleanPreference("prefSyncStatsEnabled", false);
        int type = GameCache.getInstance().getActiveGameType();
        // As Game.endGame records a won game of 75 s and a lost one of an hour.
        com.quabetra.solitaire.data.GameStats recorded = GameListCache.getInstance().findItemById(type).getStats();
        recorded.recordResult(40, 75, 500, 0, true, false);
        recorded.recordResult(90, 3600, -20, 0, false, false);
        settle();

        restartProcess();
        MainActivity main = startMain();
        tap(main, R.id.navbarStats);
        GameStats stats = find(main, GameStats.class);
        assertEquals("2", stat(stats, main.getString(R.string.stat_played)));
        // Total time is 75 s plus 3600 s, which is 3675 s, or 1 h 1 min 15 s, printed 1:01:15. The
        // fastest time, 75 s, prints as 1:15.
        assertEquals("1:01:15", stat(stats, main.getString(R.string.stat_total_time)));
        assertEquals("1:15", stat(stats, main.getString(R.string.stat_fastest)));
    }
}
