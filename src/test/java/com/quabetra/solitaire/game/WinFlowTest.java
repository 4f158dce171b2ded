/*
 * Walks a won game through the app's screens under Robolectric. startWonGame forces the win by
 * moving every card onto the waste stacks and starting the clock. The tests then advance the main
 * looper so that You Won, the win animation and Winning Stats appear in turn, and press their
 * buttons. New Game leads through the house ad activity to a new deal, and Replay keeps the deal
 * id. After a second win, New Game shows the rating prompt instead of the ad, and its answers
 * start a store intent or an email chooser.
 */
package com.quabetra.solitaire.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quabetra.solitaire.AppTestBase;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.activity.HouseAdActivity;
import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.fragments.WinningStats;
import com.quabetra.solitaire.fragments.YouWon;

import org.junit.Test;

import java.time.Duration;

/** A won game: You Won, the win animation, Winning Stats with New Game and Replay; the rating prompt after a second win. */
public class WinFlowTest extends AppTestBase {

    @Test
    public void youWonThenTheWinAnimationThenStatsWhoseNewGameDealsAgainAfterTheHouseAd() throws Exception {
        MainActivity main = startWonGame(1000);
        Game won = GameCache.getInstance().getActiveGame();
        assertTrue(won.isEnded());
        assertNotNull(shown(main, YouWon.class));
        // After 3 s of looper time, You Won has closed by itself and the win animation is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shown(main, YouWon.class));
        assertTrue(QuabetraApp.getGameBoard().isAnimating());
        settle();
        assertFalse(QuabetraApp.getGameBoard().isAnimating());
        WinningStats stats = shown(main, WinningStats.class);
        // The 1000 ms played in startWonGame is what lets this win count.
        assertEquals("1", text(stats, R.id.human_wins));

        tap(stats, R.id.newGameButton);
        assertNull(shown(main, WinningStats.class));
        // New Game closes the stats and starts the house ad activity before any new deal is made.
        assertEquals(HouseAdActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Stopping and restarting the activity plays the trip to the ad and back. Only then is the
        // new deal made, with a different deal id.
        mainController.pause().stop();
        mainController.restart().resume();
        settle();
        Game game = GameCache.getInstance().getActiveGame();
        assertFalse(game.isEnded());
        assertNotEquals(won.getDeck().getDealId(), game.getDeck().getDealId());
    }

    @Test
    public void tappingYouWonSkipsToStatsWhoseReplayDealsTheSameDealAgain() throws Exception {
        MainActivity main = startWonGame(0);
        Game game = GameCache.getInstance().getActiveGame();
        int deal = game.getDeck().getDealId();
        // Clicking You Won's view skips the animation and opens the stats at once.
        click(shown(main, YouWon.class).requireView());
        assertNull(shown(main, YouWon.class));
        tap(shown(main, WinningStats.class), R.id.replayButton);
        assertNull(shown(main, WinningStats.class));
        // The same Game object is checked here, so Replay resets it in place: not ended, not won,
        // same deal id.
        assertFalse(game.isEnded());
        assertEquals(deal, game.getDeck().getDealId());
        assertFalse(game.isGameWon(true));
    }

    @Test
    public void secondWinAsksForARatingAtTheNextNewGameAndRateNowOpensTheStore() throws Exception {
        Message prompt = winAgainAndStartANewGame();
        // Accepting the rating prompt leads to a second Message, whose first button opens the
        // store page and records prefRatedApp.
        tap(prompt, R.id.button1);
        tap(shown(mainController.get(), Message.class), R.id.button1);
        Intent store = shadowOf(mainController.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.quabetra.solitaire", store.getDataString());
        assertTrue(Utils.getBooleanPreference("prefRatedApp", false));
    }

    @Test
    public void ratingPromptsMaybeLaterAsksForFeedbackByEmail() throws Exception {
        Message prompt = winAgainAndStartANewGame();
        // button2 also leads to a second Message, whose first button asks for feedback by email.
        tap(prompt, R.id.button2);
        tap(shown(mainController.get(), Message.class), R.id.button1);
        Intent chooser = shadowOf(mainController.get()).getNextStartedActivity();
        // The started activity is a chooser, and the email intent travels as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:feedback@mail.example", email.getDataString());
    }

    /** A second win, then New Game from the winning stats: the rating prompt shows (and no ad). */
    private Message winAgainAndStartANewGame() throws Exception {
        // One earlier win makes the coming win the second.
        Utils.saveIntPreference("prefTotalWins", 1);
        MainActivity main = startWonGame(0);
        click(shown(main, YouWon.class).requireView());
        tap(shown(main, WinningStats.class), R.id.newGameButton);
        // No activity starts, because the rating prompt takes the place of the house ad.
        assertNull(shadowOf(main).getNextStartedActivity());
        Message prompt = shown(main, Message.class);
        assertEquals(main.getString(R.string.rategame_msg), text(prompt, R.id.msg_text));
        return prompt;
    }

    /**
     * Starts the app past its first-run popups, moves every card of the deal to the foundations and
     * starts the clock; the game is won after playMillis of the wall clock (the stats count games of 1 s or more).
     */
    private MainActivity startWonGame(long playMillis) throws InterruptedException {
        returningPlayer();
        MainActivity main = startMain();
        Game game = GameCache.getInstance().getActiveGame();
        // n deals the cards round the waste stacks in turn. With four waste stacks, the sixth card
        // (n = 5) goes to the second one, since 5 % 4 = 1.
        int n = 0;
        for (Stack stack : game.stacks) {
            // Waste stacks are skipped so that placed cards are not moved again. The while loop
            // ends only because appendCard takes the card off its old stack.
            while (!game.wasteStacks.contains(stack) && !stack.isEmpty())
                game.wasteStacks.get(n++ % game.wasteStacks.size()).appendCard(stack.lastCard);
        }
        main.sendBroadcast(new Intent("com.quabetra.solitaire.start_game"));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(playMillis);
        // Another 600 ms of looper time lets the win be detected and You Won appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return main;
    }
}
