/*
 * Plays Klondike, Whitehead and Yukon positions by taps and drags, and checks the moves each rule
 * set allows and refuses. DEAL fixes the cards, so each column's top card is known. The later
 * tests use restore() to reach nearly won or specific positions. Undo is checked by tapping the
 * navbar button and comparing stacks, face states included. In these games the first tableau
 * columns are stacks 4 and up and the foundations are stacks 0 to 3. The first test uses the app's
 * own first deal rather than DEAL and counts the Card views on the GameBoard.
 */
package com.quabetra.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.view.GameBoard;

import org.junit.Test;

/** Klondike and its relatives (Whitehead, Yukon) played on the board. */
public class KlondikeBoardTest extends BoardTestBase {

    // Tableau tops: AH, 8S, 7H, 7C, 2H, 3H, 4H.
    private static final String DEAL = "AH 2C 8S 3C 4C 7H 5C 6C 9C 7C TC JC QC KC 2H 3S 4S 5S 6S 7S 3H 8C 9S TS JS QS KS 4H";

    @Test
    public void firstStartDealsKlondikeOntoTheBoard() {
        activity = startMain();
        game = GameCache.getInstance().getActiveGame();
        GameBoard board = QuabetraApp.getGameBoard();
        int cards = 0;
        // Only Card children of the board are counted, and all 52 cards have to be there.
        for (int i = 0; i < board.getChildCount(); i++) if (board.getChildAt(i) instanceof Card) cards++;
        assertEquals(52, cards);
        for (int i = 0; i < 7; i++) {
            Stack tableau = game.tableauStacks.get(i);
            // Column i holds i + 1 cards with its top card face-up, and the other 24 cards stay in
            // the stock.
            assertEquals(i + 1, tableau.countCards(3));
            assertEquals(Card.SHOWN, tableau.lastCard.faceState);
        }
        assertEquals(24, ((KlondikeDeal1) game).stock.countCards(3));
    }

    @Test
    public void tapAndDragPlayLegalMovesOnlyAndUndoReturnsThePosition() {
        KlondikeDeal1 k = (KlondikeDeal1) start(GameFactory.KLONDIKE);
        deal(DEAL);
        tap(k.tableau1.lastCard);
        assertEquals("AH", cards(k.foundation1));
        // 7C and 8S are both black, so the drag is refused and 7C stays on its column.
        drag(k.tableau4.lastCard, k.tableau2);
        assertEquals("7C", name(k.tableau4.lastCard));
        drag(k.tableau3.lastCard, k.tableau2);
        // substring(3) skips the face-down card under 8S, leaving 7H built on 8S.
        assertEquals("8S 7H", cards(k.tableau2).substring(3));
        // Moving 7H away turns the card under it face-up.
        assertEquals(Card.SHOWN, k.tableau3.lastCard.faceState);

        // The two undos take back the 7H move, which also turns its column's card face-down again,
        // and then the AH move.
        tap(activity, R.id.navbarUndo);
        tap(activity, R.id.navbarUndo);
        assertEquals("AH", cards(k.tableau1));
        assertEquals("", cards(k.foundation1));
        assertEquals("3C 4C 7H", cards(k.tableau3));
        assertEquals(Card.HIDDEN, k.tableau3.firstCard.faceState);
    }

    @Test
    public void stockTurnsOneCardAndTheWasteGoesBackWhenItIsEmpty() {
        KlondikeDeal1 k = (KlondikeDeal1) start(GameFactory.KLONDIKE);
        deal(DEAL);
        // Each tap turns one card. After 24 taps every card is in the waste or its fan, and the
        // 25th tap turns them all back into the stock.
        for (int i = 1; i <= 24; i++) {
            tap(k.stock);
            assertEquals(24 - i, k.stock.countCards(3));
        }
        assertEquals(24, k.waste.countCards(3) + k.wasteFan.countCards(3));
        tap(k.stock);
        assertEquals(24, k.stock.countCards(3));
        assertTrue(k.waste.isEmpty() && k.wasteFan.isEmpty());
    }

    @Test
    public void lastCardToTheFoundationsWinsAndShowsTheWinningStats() {
        KlondikeDeal1 k = (KlondikeDeal1) start(GameFactory.KLONDIKE);
        deal(DEAL);
        // Stack 4 is the first column here, and tapping its KS plays the last card home.
        restore("0:" + run('H', 1, 13), "1:" + run('C', 1, 13), "2:" + run('D', 1, 13), "3:" + run('S', 1, 12), "4:KS");
        assertFalse(game.isGameWon(true));
        tap(k.tableau1.lastCard);
        assertEquals(13, k.foundation4.countCards(3));
        assertTrue(game.isGameWon(true));
        assertTrue(game.isEnded());
        // The winning-stats popup comes up only after settle().
        settle();
        assertNotNull(shown(activity, "winning-stats"));
    }

    @Test
    public void whiteheadBuildsInOneColourAndYukonMovesAnyFaceUpGroup() {
        Whitehead w = (Whitehead) start(GameFactory.WHITEHEAD);
        deal(DEAL);
        restore("4:7C", "5:6H", "6:6S", "7:2D");
        // Whitehead builds in one colour, so 6H is refused on 7C and 6S goes onto it.
        drag(w.tableau2.lastCard, w.tableau1);
        assertEquals("6H", cards(w.tableau2));
        drag(w.tableau3.lastCard, w.tableau1);
        assertEquals("7C 6S", cards(w.tableau1));

        start(GameFactory.YUKON);
        deal("");
        restore("4:8S", "5:9H* 7D 3C", "6:QC");
        Stack t1 = game.tableauStacks.get(0), t2 = game.tableauStacks.get(1), t3 = game.tableauStacks.get(2);
        // 7D is moved with the 3C lying on it although the two are not in sequence, and the
        // face-down 9H under them turns face-up.
        drag(t2.firstCard.nextCard, t1);
        assertEquals("8S 7D 3C", cards(t1));
        assertEquals(Card.SHOWN, t2.lastCard.faceState);
        // QC cannot go onto the empty fourth column, so it stays put.
        drag(t3.lastCard, game.tableauStacks.get(3));
        assertEquals("QC", cards(t3));
    }
}
