/*
 * Each test starts MainActivity through the base class's helpers, optionally sets preferences
 * first, then taps a view and checks the fragment shown under the "popup" tag, the active game's
 * deck or the board's drawing. The deck is always read fresh from GameCache, because a new deal or
 * a restart replaces the active game. All but the first test turn the deal preview off, so that
 * the popup a tap opens is the only one.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.activity.MatchBoardsActivity;
import com.quabetra.solitaire.data.MatchDetails;
import com.quabetra.solitaire.fragments.MatchPlayDeal;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.fragments.CanAutoplayToWin;
import com.quabetra.solitaire.fragments.DealPreview;
import com.quabetra.solitaire.fragments.RandomDeal;
import com.quabetra.solitaire.fragments.WinningDeal;
import com.quabetra.solitaire.game.Card;
import com.quabetra.solitaire.game.Deck;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** What the deal is (deal info and the deal preview) and the hints the board gives on it. */
public class DealTest extends AppTestBase {

    @Before
    public void firstRunSeen() {
        returningPlayer();
    }

    /**
     * Read on each call rather than kept, so after a new deal or a restart it gives the new deck.
     */
    private static Deck deck() {
        return GameCache.getInstance().getActiveGame().getDeck();
    }

    @Test
    public void dealPreviewNamesTheWinningDealAndNewDealDealsAnother() {
        activity = startMain();
        // prefDealPreview is left at its default here, so the preview is already up when the
        // activity settles.
        Fragment preview = shown(activity, "popup");
        assertTrue(preview instanceof DealPreview);
        int deal = deck().getDealId();
        assertEquals("Klondike (Draw 1) Deal #" + deal, text(preview, R.id.tvTitle));
        assertTrue(text(preview, R.id.tvText).startsWith("Best win: 76 moves in "));

        // The default of true passed to the lookup makes the assertion fail unless the checkbox
        // really stored false.
        tap(preview, R.id.cbShowWinningDeals);
        assertFalse(Utils.getBooleanPreference("prefDealPreview", true));
        tap(preview, R.id.confirm);
        // Confirming deals a new game, which may bring an interstitial; pausing and resuming
        // returns to the board.
        backFromAd();

        // The next deal follows in order (deal 5 would become 6), and with the preview now off no
        // popup opens on it.
        assertEquals(deal + 1, deck().getDealId());
        assertNull(shown(activity, "popup"));
    }

    @Test
    public void dealInfoOnAWinningDeal() {
        Utils.setBooleanPreference("prefDealPreview", false);
        activity = startMain();
        tap(activity, R.id.gameTitleText);

        Fragment info = shown(activity, "popup");
        assertTrue(info instanceof WinningDeal);
        assertEquals("Klondike (Draw 1) Deal #" + deck().getDealId(), text(info, R.id.deal_text));
        assertTrue(text(info, R.id.deal_stats).startsWith("Won in 76 moves, "));
        assertEquals(View.VISIBLE, info.requireView().findViewById(R.id.how_to_win).getVisibility());
    }

    @Test
    public void dealInfoOnARandomDeal() {
        Utils.setBooleanPreference("prefDealPreview", false);
        // With no share of winning deals the started deal is a random one, so the title tap opens
        // RandomDeal instead of WinningDeal.
        Utils.saveIntPreference("prefWinningDealPercentage", 0);
        activity = startMain();
        tap(activity, R.id.gameTitleText);

        Fragment info = shown(activity, "popup");
        assertTrue(info instanceof RandomDeal);
        assertEquals("This is a random deal. It may not be winnable.", text(info, R.id.text));
    }

    @Test
    public void dealInfoOnAMatchDeal() {
        Utils.setBooleanPreference("prefDealPreview", false);
        Utils.setBooleanPreference("prefMatchPlayEnabled", true);
        activity = startMain();
        // Created from the active game's deck signature, before the match screen is opened.
        MatchDetails match = createMatch();

        tap(activity, R.id.titlebarMatch);
        // Robolectric records the started intent but does not launch it, so startNext builds
        // MatchBoardsActivity from it.
        MatchBoardsActivity boards = startNext(MatchBoardsActivity.class, activity);
        settle();
        ListView matches = boards.findViewById(R.id.my_matches);
        // Builds row 0 of the list with its adapter and clicks that row's play button, which plays
        // the match on the main activity's board.
        click(matches.getAdapter().getView(0, null, matches).findViewById(R.id.match_start_play));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gamemodeDealInfo).getVisibility());
        tap(activity, R.id.gameTitleText);

        Fragment info = shown(activity, "popup");
        assertTrue(info instanceof MatchPlayDeal);
        assertEquals(" Deal #" + match.dealId, text(info, R.id.deal_text));
        // The message argument puts the actual text into the failure report.
        assertTrue(text(info, R.id.match_text), text(info, R.id.match_text).contains(match.dealerUserName));
    }

    @Test
    public void aSavedGameThatFailsItsCheckGivesAFreshDeal() {
        Utils.setBooleanPreference("prefDealPreview", false);
        activity = startMain();
        int deal = deck().getDealId();
        // Tapping the stock's top card (stack 11) makes a move, so the game has started when the
        // activity is destroyed.
        tap(GameCache.getInstance().getActiveGame().findStackById(11).lastCard);
        mainController.pause().stop().destroy();
        String saved = Utils.getPreferenceString("savedgame-10", null);
        int card = saved.indexOf("<card");
        // Cuts out the first card tag from "<card" through its next '>'; for "a<card r='1'>b" that
        // leaves "ab", so the saved game no longer passes its check.
        Utils.setPrefString("savedgame-10", saved.substring(0, card) + saved.substring(saved.indexOf('>', card) + 1));
        activity = startMain();

        // The broken save is dropped and the next deal is dealt unstarted, with no moves.
        assertEquals(deal + 1, deck().getDealId());
        assertFalse(GameCache.getInstance().getActiveGame().hasStarted());
        assertEquals("Moves: 0", text(activity, R.id.movesText));
        assertEquals("Score: -52", text(activity, R.id.scoreText));
    }

    @Test
    public void autoplayToWinIsOfferedOnceTheCardsCanAllGoHome() {
        Utils.setBooleanPreference("prefDealPreview", false);
        Utils.setBooleanPreference("prefAutoplayToWin", true);
        activity = startMain(8);  // FreeCell: every card is face up
        assertNull(shown(activity, "popup"));
        // The null check above shows the prompt comes only after this move.
        tap(ace());

        Fragment prompt = shown(activity, "popup");
        assertTrue(prompt instanceof CanAutoplayToWin);
        assertEquals("Autoplay", text(prompt, R.id.title));
        assertEquals("This game can now be finished automatically. Tap Autoplay to play the remaining cards.", text(prompt, R.id.msg_text));
        tap(prompt, R.id.button1);
        tap(activity, R.id.navbarAutoplay);
        // The toolbar's Autoplay plays the remaining cards until the game ends.
        assertTrue(GameCache.getInstance().getActiveGame().isEnded());
    }

    /**
     * drawn() needs native graphics to render real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hintsLightTheStockAndTheAutoplayButton() {
        Utils.setBooleanPreference("prefDealPreview", false);
        activity = startMain();
        View pulse = activity.findViewById(R.id.moveenhancements_hintOverlayImg2);
        assertEquals(View.VISIBLE, pulse.getVisibility());
        Card stockTop = GameCache.getInstance().getActiveGame().findStackById(11).lastCard;
        int plain = centre(stockTop);
        // Eleven seconds of looper time let the hint light the stock, which changes its centre
        // pixel.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotEquals(plain, centre(stockTop));

        tap(activity, R.id.navbarAutoplay);
        // Using Autoplay takes the hint pulse away.
        assertEquals(View.GONE, pulse.getVisibility());
    }

    private static int centre(View card) {
        // The ARGB colour at the card's middle, e.g. (50, 70) on a 100 by 140 card.
        return drawn(card).getPixel(card.getWidth() / 2, card.getHeight() / 2);
    }

    /** A face-up ace at the foot of its column. */
    private Card ace() {
        ViewGroup board = activity.findViewById(R.id.gameboard);
        // A rank-1 card with no nextCard has nothing on top of it, so a tap can move it.
        for (int i = 0; i < board.getChildCount(); i++)
            if (board.getChildAt(i) instanceof Card && ((Card) board.getChildAt(i)).rank == 1 && ((Card) board.getChildAt(i)).nextCard == null)
                return (Card) board.getChildAt(i);
        throw new AssertionError("no ace free");
    }
}
