/*
 * Drives each toolbar button of MainActivity on the first Klondike (Draw 1) deal and checks the
 * board, the popups and the stats that follow. firstRunSeen() runs before every test and marks the
 * player as returning with the deal preview turned off. game() reads the active game at each call,
 * so assertions after a redeal or a restart see whatever game is current. Popups are found by
 * their "popup" tag. The tests show a rule about asking: a new deal starts without asking until a
 * move has been made and time has passed, and after that the player is asked first. Leaving a game
 * that is underway counts it as played and lost.
 */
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
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.data.GameStats;
import com.quabetra.solitaire.fragments.GameRules;
import com.quabetra.solitaire.fragments.NewGame;
import com.quabetra.solitaire.fragments.RestartGame;
import com.quabetra.solitaire.fragments.Tutorial;
import com.quabetra.solitaire.game.Game;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The toolbar on a winning deal of Klondike (Draw 1): new game, restart, undo, autoplay, rules, stats and mute. */
public class ToolbarTest extends AppTestBase {
    /**
     * Stack ids passed to findStackById: Klondike's stock, and the fan of turned cards beside it.
     */
    private static final int STOCK = 11, WASTE_FAN = 13;

    @Before
    public void firstRunSeen() {
        returningPlayer();
        Utils.setBooleanPreference("prefDealPreview", false);
    }

    /**
     * Read at each call rather than held, so it follows the active game after a redeal.
     */
    private Game game() {
        return GameCache.getInstance().getActiveGame();
    }

    @Test
    public void newGameRedealsAtOnceUntilADealIsUnderwayThenAsks() {
        activity = startMain();
        int deal = game().getDeck().getDealId();
        tap(activity, R.id.navbarNewGame);
        // No card has moved yet, so the new deal comes without a question.
        assertNull(shown(activity, "popup"));
        backFromAd();
        // Deal ids count up by one with each new deal.
        assertEquals(deal + 1, game().getDeck().getDealId());

        // A stock tap plus some elapsed time puts the deal underway, so the next new-game tap has
        // to ask first.
        tap(game().findStackById(STOCK));
        playAWhile();
        tap(activity, R.id.navbarNewGame);
        Fragment ask = shown(activity, "popup");
        assertTrue(ask instanceof NewGame);
        assertEquals("Leave this game and deal a new one?", text(ask, R.id.dlg_message));
        // Within the app config's minAdInterval no ad comes up: the new deal is dealt at once.
        tap(ask, R.id.dlg_ok);

        assertEquals(deal + 2, game().getDeck().getDealId());
        assertFalse(game().hasStarted());
        assertEquals("Moves: 0", text(activity, R.id.movesText));
        GameStats stats = game().getGameItem().getStats();
        // The abandoned deal counts as played and not won.
        assertEquals(1, stats.gamesPlayed);
        assertEquals(0, stats.gamesWon);
    }

    @Test
    public void streakProtectorAsksBeforeAWinningStreakIsLost() {
        // Streak stats for game item 10 are set before the app starts. The expected message shows
        // that type 2 with a streak of 6 reads as six wins in a row.
        GameStats stats = GameListCache.getInstance().findItemById(10).getStats();
        stats.currentStreak = 6;
        stats.currentStreakType = 2;
        activity = startMain();
        int deal = game().getDeck().getDealId();
        tap(game().findStackById(STOCK));
        playAWhile();
        tap(activity, R.id.navbarNewGame);

        Fragment ask = shown(activity, "popup");
        assertEquals("Streak Protector!", text(ask, R.id.title));
        assertEquals("You have won 6 games in a row. Leaving this game counts as a loss and ends your streak.",
                text(ask, R.id.msg_text));
        // button1 keeps the current game, and its clock must keep running.
        tap(ask, R.id.button1);
        String time = text(activity, R.id.time);
        playAWhile();
        settle();
        assertNotEquals(time, text(activity, R.id.time));

        tap(activity, R.id.navbarNewGame);
        // button2 leaves the game. The loss replaces the winning streak with a streak of 1 of type
        // 1.
        tap(shown(activity, "popup"), R.id.button2);
        backFromAd();

        assertEquals(deal + 1, game().getDeck().getDealId());
        assertEquals(1, stats.currentStreakType);
        assertEquals(1, stats.currentStreak);
    }

    @Test
    public void restartDealsTheSameCardsAgain() {
        activity = startMain();
        int deal = game().getDeck().getDealId();
        tap(game().findStackById(STOCK));
        // One tap on the stock turns one card onto the fan.
        assertEquals(1, game().findStackById(WASTE_FAN).countCards(3));
        tap(activity, R.id.navbarRestart);
        Fragment ask = shown(activity, "popup");
        assertTrue(ask instanceof RestartGame);
        tap(ask, R.id.button_confirm);

        assertEquals(deal, game().getDeck().getDealId());
        assertEquals(0, game().findStackById(WASTE_FAN).countCards(3));
        // Restarting puts all 24 undealt cards back in the stock, and the deal id stays the same.
        assertEquals(24, game().findStackById(STOCK).countCards(3));
        assertEquals("Moves: 0", text(activity, R.id.movesText));
    }

    @Test
    public void undoTakesBackTheLastMove() {
        activity = startMain();
        tap(game().findStackById(STOCK));
        tap(game().findStackById(STOCK));
        // Two stock taps make two moves. Undo takes back only the second one, returning one card
        // to the stock (23 left) and leaving the move count at 1.
        assertEquals(2, game().findStackById(WASTE_FAN).countCards(3));
        tap(activity, R.id.navbarUndo);

        assertEquals(1, game().findStackById(WASTE_FAN).countCards(3));
        assertEquals(23, game().findStackById(STOCK).countCards(3));
        assertEquals("Moves: 1", text(activity, R.id.movesText));
    }

    @Test
    public void autoplayPlaysTheWinningDealHome() {
        activity = startMain();
        tap(activity, R.id.navbarAutoplay);

        // Foundations are stacks 0 to 3. Autoplay has to move at least one card home, and each
        // card home needs a move of its own.
        int home = 0;
        for (int foundation = 0; foundation < 4; foundation++)
            home += game().findStackById(foundation).countCards(3);
        assertTrue(home > 0);
        assertTrue(game().getMoves() >= home);
        assertEquals("Moves: " + game().getMoves(), text(activity, R.id.movesText));
    }

    @Test
    public void rulesShowTheGamesRulesAndOfferTheTutorial() {
        activity = startMain();
        tap(activity, R.id.navbarRules);
        Fragment rules = shown(activity, "popup");
        assertTrue(rules instanceof GameRules);
        assertEquals("Rules", text(rules, R.id.title));
        // The rules page is passed to the WebView through loadDataWithBaseURL, and the shadow
        // reads back what was loaded.
        String page = shadowOf((WebView) rules.requireView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Klondike"));
        tap(rules, R.id.btn_tutorial);
        // Asking for the tutorial closes the rules dialog and opens the Tutorial in its place.
        assertNull(shown(activity, GameRules.class));
        assertNotNull(shown(activity, Tutorial.class));
    }

    @Test
    public void statsShowTheLostGameUntilReset() {
        activity = startMain();
        tap(game().findStackById(STOCK));
        playAWhile();
        tap(activity, R.id.navbarNewGame);
        tap(shown(activity, "popup"), R.id.dlg_ok);
        backFromAd();

        tap(activity, R.id.navbarStats);
        Fragment stats = shown(activity, "popup");
        // The abandoned first deal is the only game so far, so it shows as both played and lost.
        assertEquals("1", stat(stats, "Games Played"));
        assertEquals("1", stat(stats, "Games Lost"));
        row(stats.requireView().findViewById(R.id.list_view), R.id.btn_reset, null).findViewById(R.id.btn_reset).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset Statistics", shadowOf(ask).getTitle().toString());
        // Confirming the reset dialog sets both counts to zero in the Stats dialog that is already
        // open.
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("0", stat(stats, "Games Played"));
        assertEquals("0", stat(stats, "Games Lost"));
    }

    @Test
    public void muteSwitchesTheSoundOffAndOn() {
        activity = startMain();
        ImageView mute = activity.findViewById(R.id.mute);
        tap(activity, R.id.mute);
        assertFalse(com.quabetra.solitaire.data.Preferences.isSoundEnabled());
        // The shadow of the drawable shows which resource it was made from, which tells the
        // sound-off icon from the sound-on icon.
        assertEquals(R.drawable.ic_sound_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        tap(activity, R.id.mute);
        assertTrue(com.quabetra.solitaire.data.Preferences.isSoundEnabled());
        assertEquals(R.drawable.ic_sound_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }
}
