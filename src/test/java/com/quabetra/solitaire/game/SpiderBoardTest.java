/*
 * Drives four-suit Spider and Scorpion through stock deals, drags and undo on restored layouts.
 * Columns are read by index from tableauStacks and other stacks by id. Stack 14 acts as the stock
 * and stack 22 as a pile that receives a completed run, as the asserts show.
 */
package com.quabetra.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabetra.solitaire.R;

import org.junit.Test;

/** Spider and Scorpion played on the board. */
public class SpiderBoardTest extends BoardTestBase {

    @Test
    public void stockDealsOneCardToEachColumnAndUndoTakesThemBack() {
        start(GameFactory.SPIDER_4_SUIT);
        deal("");
        // The counts are taken before the stock tap so that each column can be checked for exactly
        // one more card.
        int[] before = new int[10];
        for (int i = 0; i < 10; i++) before[i] = game.tableauStacks.get(i).countCards(3);
        tap(game.findStackById(14));
        for (int i = 0; i < 10; i++) {
            assertEquals(before[i] + 1, game.tableauStacks.get(i).countCards(3));
            assertEquals(Card.SHOWN, game.tableauStacks.get(i).lastCard.faceState);
        }
        tap(activity, R.id.navbarUndo);
        for (int i = 0; i < 10; i++) assertEquals(before[i], game.tableauStacks.get(i).countCards(3));
    }

    @Test
    public void onlyOneSuitRunsMoveAndTheLastCompletedRunWins() {
        start(GameFactory.SPIDER_4_SUIT);
        deal("");
        // Dragging 9S takes 8D along, and a run of two suits is refused even onto TC, so t2 is
        // unchanged.
        restore("2:9S 8D", "3:TC");
        Stack t2 = game.tableauStacks.get(2), t3 = game.tableauStacks.get(3);
        drag(t2.firstCard, t3);
        assertEquals("9S 8D", cards(t2));

        // The columns and stacks 15 to 21 hold 12 + 1 + 7 × 13 = 104 cards: hearts from the king
        // down to 2, the AH, and seven full runs of one suit.
        restore("0:" + run('H', 13, 2), "1:AH", "15:" + run('H', 13, 1), "16:" + run('S', 13, 1), "17:" + run('S', 13, 1),
                "18:" + run('C', 13, 1), "19:" + run('C', 13, 1), "20:" + run('D', 13, 1), "21:" + run('D', 13, 1));
        assertFalse(game.isGameWon(true));
        // AH completes the heart run, which leaves the column for stack 22 at once. With all eight
        // runs out, the game is won and ended.
        drag(game.tableauStacks.get(1).lastCard, game.tableauStacks.get(0));
        assertEquals(13, game.findStackById(22).countCards(3));
        assertTrue(game.isGameWon(true));
        assertTrue(game.isEnded());
    }

    @Test
    public void scorpionTakesTheCardsAboveAlongAndOnlyAKingFillsAColumn() {
        start(GameFactory.SCORPION);
        deal("");
        restore("0:8H 3C 9D", "1:9H", "2:QS");
        Stack t0 = game.tableauStacks.get(0), t1 = game.tableauStacks.get(1), t2 = game.tableauStacks.get(2);
        // Dragging 8H onto the 9H of its own suit takes 3C and 9D along, though they are not in
        // sequence.
        drag(t0.firstCard, t1);
        assertEquals("9H 8H 3C 9D", cards(t1));
        // Column 0 is now empty and QS is not a king, so QS stays put.
        drag(t2.lastCard, t0);
        assertEquals("QS", cards(t2));
    }
}
