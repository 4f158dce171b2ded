/*
 * Checks where the first deal comes from. When the server answers, the deal comes from the
 * downloaded list of winning deals. When it does not, the app shows a Message and falls back to a
 * random deal. howToWin() opens the deal's WinningDeal dialog and starts How to Win at triple
 * speed. It then lets the app settle for up to a minute of wall-clock time until the game is won,
 * and finally checks that the progress bar has reached its end. The same path is run on Klondike
 * and on game type 13, whose cards are all dealt as one suit.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.RandomDeal;
import com.quabetra.solitaire.data.WinningDeal;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.game.Deck;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.stub.ServerStandIn;

import org.junit.Test;

/** Winning deals: downloaded at the first start and dealt; How to Win from the deal record; a random deal when the server is unavailable. */
public class WinningDealsServerTest extends AppTestBase {

    @Test
    public void firstGameIsDealtFromTheDownloadedWinningDeals() {
        startMain();
        Deck deck = GameCache.getInstance().getActiveGame().getDeck();
        assertTrue(deck instanceof WinningDeal);
        // Klondike's deals on the stand-in are numbered 110001 to 110200.
        assertEquals(110, deck.getDealId() / 1000);
        // Dealing the first downloaded deal moves the saved index under this key from 0 to 1.
        assertEquals(1, Utils.getIntPreference("winningdeal-index-10", 0));
    }

    @Test
    public void howToWinPlaysTheDealsRecordedMovesToAWin() {
        howToWin(startMain());
    }

    /** Lady of the Manor deals every card as one suit: How to Win maps the record's suits by the game's deal pattern. */
    @Test
    public void howToWinMapsTheRecordsSuitsByTheDealPattern() {
        Utils.setBooleanPreference("welcome-shown", true);
        // welcome-shown is set so the welcome screen does not cover game 13 at start.
        howToWin(startMain(13));
    }

    private void howToWin(MainActivity main) {
        tap(main, R.id.gameTitleText);
        tap(find(main, com.quabetra.solitaire.fragments.WinningDeal.class), R.id.how_to_win);
        tap(main, R.id.how2win_3x);
        long end = System.currentTimeMillis() + 60000;
        Game game = GameCache.getInstance().getActiveGame();
        while (!game.isGameWon(true) && System.currentTimeMillis() < end) settle();  // isGameWon(true) is the win check
        android.widget.SeekBar progress = main.findViewById(R.id.how2win_progress_bar);
        assertTrue(game.isGameWon(true));
        assertTrue(progress.getMax() > 0);
        // When the replay finishes, the progress bar stands at its maximum.
        assertEquals(progress.getMax(), progress.getProgress());
    }

    @Test
    public void randomDealWhenTheServerIsUnavailable() {
        // With the server stopped, the Message about it has to be dismissed before the game is
        // dealt.
        ServerStandIn.stop();
        MainActivity main = startMain();
        tap(find(main, Message.class), R.id.button1);
        assertTrue(GameCache.getInstance().getActiveGame().getDeck() instanceof RandomDeal);
    }
}
