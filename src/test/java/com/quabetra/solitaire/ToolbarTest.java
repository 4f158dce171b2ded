package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.data.GameStats;
import com.quabetra.solitaire.fragments.GameRules;
import com.quabetra.solitaire.fragments.NewGame;
import com.quabetra.solitaire.fragments.RestartGame;
import com.quabetra.solitaire.fragments.Tutorial;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.game.Placeholder;
import com.quabetra.solitaire.game.Stack;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The toolbar on a winning deal of Klondike (Draw 1): new game, restart, undo, autoplay, rules, stats and mute. */
public class ToolbarTest extends AppTestBase {
    private static final int STOCK = 11, WASTE_FAN = 13;
    private MainActivity activity;

    @Before
    public void firstRunSeen() {
        Utils.setBooleanPreference("welcome-shown", true);
        Utils.setBooleanPreference("whatsnew-shown-60", true);
        Utils.setBooleanPreference("whatsnew-shown-6022", true);
        Utils.setBooleanPreference("prefDealPreview", false);
    }

    private Game game() {
        return GameCache.getInstance().getActiveGame();
    }

    private static int count(Stack stack) {
        int n = 0;
        for (com.quabetra.solitaire.game.Card c = stack.firstCard; c != null; c = c.nextCard) n++;
        return n;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the board on the placeholder of this pile. */
    private void tapPile(int stackId) {
        ViewGroup board = activity.findViewById(R.id.gameboard);
        for (int i = 0; i < board.getChildCount(); i++) {
            View v = board.getChildAt(i);
            if (v instanceof Placeholder && ((Placeholder) v).getStack().stackId == stackId) {
                float x = v.getX() + v.getWidth() / 2f, y = v.getY() + v.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                settle();
                return;
            }
        }
        throw new AssertionError("no pile " + stackId);
    }

    /** Games shorter than a second count nowhere, so the player spends one on the deal. */
    private static void playAWhile() {
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The user leaves the interstitial a new deal may bring up and is back on the board. */
    private void backFromAd() {
        mainController.pause().resume();
        settle();
    }

    @Test
    public void newGameRedealsAtOnceUntilADealIsUnderwayThenAsks() {
        activity = startMain();
        int deal = game().getDeck().getRedeals();
        tap(activity, R.id.navbarNewGame);
        assertNull(shown(activity, "popup"));
        backFromAd();
        assertEquals(deal + 1, game().getDeck().getRedeals());

        tapPile(STOCK);
        playAWhile();
        tap(activity, R.id.navbarNewGame);
        Fragment ask = shown(activity, "popup");
        assertTrue(ask instanceof NewGame);
        assertEquals("Leave this game and deal a new one?", ((TextView) ask.requireView().findViewById(R.id.dlg_message)).getText().toString());
        tap(ask, R.id.dlg_ok);
        backFromAd();

        assertEquals(deal + 2, game().getDeck().getRedeals());
        assertFalse(game().hasStarted());
        assertEquals("Moves: 0", text(R.id.movesText));
        GameStats stats = game().getGameItem().getStats();
        assertEquals(1, stats.gamesPlayed);
        assertEquals(0, stats.gamesWon);
    }

    @Test
    public void streakProtectorAsksBeforeAWinningStreakIsLost() {
        GameStats stats = GameListCache.getInstance().findItemById(10).getStats();
        stats.currentStreak = 6;
        stats.currentStreakType = 2;
        activity = startMain();
        int deal = game().getDeck().getRedeals();
        tapPile(STOCK);
        playAWhile();
        tap(activity, R.id.navbarNewGame);

        Fragment ask = shown(activity, "popup");
        assertEquals("Streak Protector!", ((TextView) ask.requireView().findViewById(R.id.title)).getText().toString());
        assertEquals("You have won 6 games in a row. Leaving this game counts as a loss and ends your streak.",
                ((TextView) ask.requireView().findViewById(R.id.msg_text)).getText().toString());
        tap(ask, R.id.button1);
        String time = text(R.id.time);
        playAWhile();
        settle();
        assertNotEquals(time, text(R.id.time));

        tap(activity, R.id.navbarNewGame);
        tap(shown(activity, "popup"), R.id.button2);
        backFromAd();

        assertEquals(deal + 1, game().getDeck().getRedeals());
        assertEquals(1, stats.currentStreakType);
        assertEquals(1, stats.currentStreak);
    }

    @Test
    public void restartDealsTheSameCardsAgain() {
        activity = startMain();
        int deal = game().getDeck().getRedeals();
        tapPile(STOCK);
        assertEquals(1, count(game().findStackById(WASTE_FAN)));
        tap(activity, R.id.navbarRestart);
        Fragment ask = shown(activity, "popup");
        assertTrue(ask instanceof RestartGame);
        tap(ask, R.id.button_confirm);

        assertEquals(deal, game().getDeck().getRedeals());
        assertEquals(0, count(game().findStackById(WASTE_FAN)));
        assertEquals(24, count(game().findStackById(STOCK)));
        assertEquals("Moves: 0", text(R.id.movesText));
    }

    @Test
    public void undoTakesBackTheLastMove() {
        activity = startMain();
        tapPile(STOCK);
        tapPile(STOCK);
        assertEquals(2, count(game().findStackById(WASTE_FAN)));
        tap(activity, R.id.navbarUndo);

        assertEquals(1, count(game().findStackById(WASTE_FAN)));
        assertEquals(23, count(game().findStackById(STOCK)));
        assertEquals("Moves: 1", text(R.id.movesText));
    }

    @Test
    public void autoplayPlaysTheWinningDealHome() {
        activity = startMain();
        tap(activity, R.id.navbarAutoplay);

        int home = 0;
        for (int foundation = 0; foundation < 4; foundation++)
            home += count(game().findStackById(foundation));
        assertTrue(home > 0);
        assertTrue(game().getMoves() >= home);
        assertEquals("Moves: " + game().getMoves(), text(R.id.movesText));
    }

    @Test
    public void rulesShowTheGamesRulesAndOfferTheTutorial() {
        activity = startMain();
        tap(activity, R.id.navbarRules);
        Fragment rules = shown(activity, "popup");
        assertTrue(rules instanceof GameRules);
        assertEquals("Rules", ((TextView) rules.requireView().findViewById(R.id.title)).getText().toString());
        String page = shadowOf((WebView) rules.requireView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Klondike"));
        tap(rules, R.id.btn_tutorial);
        assertNull(shown(activity, GameRules.class));
        assertNotNull(shown(activity, Tutorial.class));
    }

    @Test
    public void statsShowTheLostGameUntilReset() {
        activity = startMain();
        tapPile(STOCK);
        playAWhile();
        tap(activity, R.id.navbarNewGame);
        tap(shown(activity, "popup"), R.id.dlg_ok);
        backFromAd();

        tap(activity, R.id.navbarStats);
        Fragment stats = shown(activity, "popup");
        assertEquals("1", statValue(stats, "Games Played"));
        assertEquals("1", statValue(stats, "Games Lost"));
        row(stats, R.id.btn_reset).findViewById(R.id.btn_reset).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset Statistics", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("0", statValue(stats, "Games Played"));
        assertEquals("0", statValue(stats, "Games Lost"));
    }

    private static View row(Fragment stats, int id) {
        ListView list = stats.requireView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(id) != null) return row;
        }
        throw new AssertionError("no row with " + id);
    }

    private static String statValue(Fragment stats, String label) {
        ListView list = stats.requireView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.text), amount = row.findViewById(R.id.amount);
            if (amount != null && label.equals(text.getText().toString())) return amount.getText().toString();
        }
        throw new AssertionError("no stat " + label);
    }

    @Test
    public void muteSwitchesTheSoundOffAndOn() {
        activity = startMain();
        ImageView mute = activity.findViewById(R.id.mute);
        tap(activity, R.id.mute);
        assertFalse(com.quabetra.solitaire.data.Preferences.isSoundEnabled());
        assertEquals(R.drawable.ic_sound_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        tap(activity, R.id.mute);
        assertTrue(com.quabetra.solitaire.data.Preferences.isSoundEnabled());
        assertEquals(R.drawable.ic_sound_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }
}
