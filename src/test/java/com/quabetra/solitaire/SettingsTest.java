/*
 * Tests open Settings from the toolbar and find rows by their label's start and a view id, with
 * each row built by the list's own adapter. flip clicks a row's switch, slide sets a row's SeekBar
 * and settles, and each change is then checked in the stored preferences, the row's new label or
 * the board and toolbar. The deal preview is turned off so that the "popup" tag holds Settings.
 * The settings field points at the dialog opened last and must be read again after Settings is
 * reopened.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.RandomDeal;
import com.quabetra.solitaire.fragments.Settings;
import com.quabetra.solitaire.fragments.SyncStats;
import com.quabetra.solitaire.fragments.WinningDealPref;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The Settings dialog: suits, sync, gameplay and display settings, each seen where the app shows it. */
public class SettingsTest extends AppTestBase {
    private Fragment settings;

    @Before
    public void firstRunSeen() {
        returningPlayer();
        Utils.setBooleanPreference("prefDealPreview", false);
    }

    private void openSettings() {
        activity = startMain();
        tap(activity, R.id.navbarSettings);
        settings = shown(activity, "popup");
        assertTrue(settings instanceof Settings);
    }

    /** The Settings row whose text starts with this label and that holds a view with this id. */
    private View row(String label, int id) {
        // Needing both the label prefix and the view picks the right row whose label changes, e.g.
        // "Hint Delay" still matches "Hint Delay: Off".
        return row(settings.requireView().findViewById(R.id.list), row -> {
            TextView text = row.findViewById(R.id.text);
            return text != null && text.getText().toString().startsWith(label) && row.findViewById(id) != null;
        });
    }

    private void flip(String label) {
        // Clicks the switch itself, not the row, as a user would flip it.
        click(row(label, R.id.account_switch).findViewById(R.id.account_switch));
    }

    private void slide(String label, int value) {
        ((SeekBar) row(label, R.id.seekbar).findViewById(R.id.seekbar)).setProgress(value);
        settle();
    }

    @Test
    public void suitSelectionMustHoldTheGamesNumberOfSuits() {
        Utils.saveIntPreference("activeGameType", 32);  // Spiderling (2 Suits) was played last
        openSettings();
        // row() throws when there is no match, so this asserts that the row for the last-played
        // game is listed.
        row("Spiderling (2 Suits)", R.id.text);
        View suits = row("Suits in play", R.id.suit1ImageInactive);

        suits.findViewById(R.id.suit2ImageInactive).performClick();
        // With the wrong number of suits Done leaves Settings open and shows an alert instead.
        tap(settings, R.id.btnDone);
        assertSame(settings, shown(activity, "popup"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please select only 2 suits.", shadowOf(alert).getMessage().toString());
        alert.dismiss();

        // Three more taps still leave a count other than two: the alert shows again and nothing
        // new is stored; the lookup's "1,4" default lets that check pass also when no selection
        // was ever stored.
        for (int id : new int[] {R.id.suit1ImageInactive, R.id.suit2ImageInactive, R.id.suit4ImageInactive})
            suits.findViewById(id).performClick();
        tap(settings, R.id.btnDone);
        assertSame(settings, shown(activity, "popup"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("1,4", Utils.getPreferenceString("prefSelectedSuits32", "1,4"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        suits.findViewById(R.id.suit1ImageInactive).performClick();
        suits.findViewById(R.id.suit2ImageInactive).performClick();
        // Exactly suits 1 and 2 now: Done closes Settings, saves "1,2" and shows a message under
        // the "message" tag.
        tap(settings, R.id.btnDone);
        assertNull(shown(activity, "popup"));
        assertEquals("Your suit selection will take effect when you start a new game", text(shown(activity, "message"), R.id.msg_text));
        assertEquals("1,2", Utils.getPreferenceString("prefSelectedSuits32", null));
    }

    @Test
    public void syncSwitchAsksEachWay() {
        openSettings();
        // Kept so that the switch's checked state can be read after the dialog's answer.
        View account = row("Sync Statistics", R.id.account_switch);
        String player = Utils.getUserName();
        assertEquals(player, text(row("Player Name", R.id.name), R.id.name));

        flip("Sync Statistics");
        Fragment ask = shown(activity, "message");
        assertEquals("Stop Syncing?", text(ask, R.id.title));
        // Declining keeps sync on and the switch checked.
        tap(ask, R.id.button2);
        assertTrue(Preferences.isSyncStatsEnabled());
        assertTrue(((android.widget.Checkable) account.findViewById(R.id.account_switch)).isChecked());

        flip("Sync Statistics");
        tap(shown(activity, "message"), R.id.button1);
        assertFalse(Preferences.isSyncStatsEnabled());
        // With sync off the name row shows a prompt instead of the name.
        assertEquals("Turn on sync to choose a name", text(row("Player Name", R.id.name), R.id.name));
        tap(settings, R.id.btnDone);

        tap(activity, R.id.navbarSettings);
        // Reopened, Settings is a new fragment, so the field is read again before flip uses it.
        settings = shown(activity, "popup");
        flip("Sync Statistics");
        ask = shown(activity, "message");
        assertEquals("Sync Statistics?", text(ask, R.id.title));
        tap(ask, R.id.button1);
        assertTrue(Preferences.isSyncStatsEnabled());
        tap(settings, R.id.btnDone);
        // Turning sync on and closing Settings brings up SyncStats.
        assertTrue(shown(activity, "popup") instanceof SyncStats);
    }

    @Test
    public void gameplaySettingsIncludeTheShareOfWinningDeals() {
        openSettings();
        click(row("All deals are winning deals", R.id.text));
        Fragment pref = shown(activity, "winningdeals");
        assertTrue(pref instanceof WinningDealPref);
        ((SeekBar) pref.requireView().findViewById(R.id.percent_seekbar)).setProgress(40);
        // The dialog's label follows the bar at once, before it is closed.
        assertEquals("40% winning deals", text(pref, R.id.percent_value));
        tap(pref, R.id.dlg_close);

        assertEquals(40, Preferences.getWinningDealPercentage());
        // The Settings row's label now holds the new share, so the row is found by it.
        click(row("40% winning deals", R.id.text));
        pref = shown(activity, "winningdeals");
        ((SeekBar) pref.requireView().findViewById(R.id.percent_seekbar)).setProgress(0);
        tap(pref, R.id.dlg_close);
        row("All deals are random", R.id.text);
        slide("Hint Delay", 0);
        row("Hint Delay: Off", R.id.seekbar);
        flip("Streak Protector");
        flip("Autoplay to Win");
        assertFalse(Preferences.isStreakProtector());
        assertTrue(Preferences.isAutoplayToWin());
        tap(settings, R.id.btnDone);

        // With no share of winning deals the next new game deals a RandomDeal.
        tap(activity, R.id.navbarNewGame);
        backFromAd();
        assertTrue(GameCache.getInstance().getActiveGame().getDeck() instanceof RandomDeal);
    }

    @Test
    public void aRowTheListReusesServesItsNewSetting() {
        Utils.saveIntPreference("prefCardSpeed", 50);
        openSettings();
        ListView list = settings.requireView().findViewById(R.id.list);
        // Building Hint Delay into the Card Speed row's view, as the list does when it recycles
        // rows, must rebind its SeekBar: moving it writes prefHintDelay and leaves prefCardSpeed
        // at 50.
        View speed = list.getAdapter().getView(position(list, "Card Speed"), null, list);
        View hint = list.getAdapter().getView(position(list, "Hint Delay"), speed, list);
        ((SeekBar) hint.findViewById(R.id.seekbar)).setProgress(0);
        assertEquals(0, Utils.getIntPreference("prefHintDelay", -1));
        assertEquals(50, Utils.getIntPreference("prefCardSpeed", -1));

        View background = list.getAdapter().getView(position(list, "Background"), null, list);
        // A reused Background row must likewise open the winning-deals dialog when clicked.
        click(list.getAdapter().getView(position(list, "All deals are winning deals"), background, list));
        assertTrue(shown(activity, "winningdeals") instanceof WinningDealPref);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCornerRadiusSettingRoundsTheCardsAnew() {
        activity = startMain();
        // Without rounding the pixel at (1, 1) is opaque (255); a 30 radius cuts it out to fully
        // transparent (0), with no dialog opened.
        assertEquals(255, cornerAlpha());
        Preferences.saveIntSetting("prefCardCornerRadius", 30);
        settle();
        assertEquals(0, cornerAlpha());
    }

    /** The alpha of the stock's top card, as drawn, one pixel in from its top left corner. */
    private static int cornerAlpha() {
        return Color.alpha(drawn(GameCache.getInstance().getActiveGame().findStackById(11).lastCard).getPixel(1, 1));
    }

    private static int position(ListView list, String label) {
        // Builds each row afresh, without a view to reuse, and returns the first whose text starts
        // with the label.
        for (int i = 0; ; i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
            if (text != null && text.getText().toString().startsWith(label)) return i;
        }
    }

    @Test
    public void displaySettingsChangeTheToolbarAndLongPressHidesIt() {
        openSettings();
        flip("Swap Undo and Rules");
        flip("Show Icon Labels");
        flip("Long Press Hides Toolbar");
        tap(settings, R.id.btnDone);

        // Swapping shows the second Undo button and hides the first; labels off hides the New Game
        // label.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navbarUndo2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.navbarUndo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.navbarNewGameLabel).getVisibility());

        View toolbar = activity.findViewById(R.id.topbartoolbar);
        assertTrue(toolbar.getHeight() > 0);
        longPressBoard();
        assertEquals(0, toolbar.getHeight());
        // The lookups use opposite defaults, so each check passes only if the hidden state was
        // stored.
        assertTrue(Utils.getBooleanPreference("prefToolbarHidden", false));
        longPressBoard();
        assertTrue(toolbar.getHeight() > 0);
        assertFalse(Utils.getBooleanPreference("prefToolbarHidden", true));
    }

    /** A long press on the board's bottom edge, away from the piles. */
    private void longPressBoard() {
        View board = activity.findViewById(R.id.gameboard);
        // Two pixels above the board's bottom edge at its centre, away from the piles.
        float x = board.getWidth() / 2f, y = board.getHeight() - 2;
        long down = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Looper time past the long-press timeout lets the long press fire before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        board.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
