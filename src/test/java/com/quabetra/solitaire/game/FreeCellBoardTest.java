/*
 * Plays FreeCell-family positions by touch to check their move rules. Each test lays out a
 * position with deal("") and restore(), drags cards, and checks which moves went through. In
 * FreeCell and Baker's Game the columns are stacks 8 to 15 and the cells are 4 to 7. In Eight Off
 * the first columns are 12 and 13, in Beleaguered Castle they start at 4, and the foundations are
 * stacks 0 to 3. The last test switches between four game types in one run, calling start() again
 * for each.
 */
package com.quabetra.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Utils;

import org.junit.Test;

/** FreeCell and its relatives (Baker's Game, Eight Off, Beleaguered Castle, Bouquet) played on the board. */
public class FreeCellBoardTest extends BoardTestBase {

    @Test
    public void freeCellsHoldOneCardAndRunsMoveAsFarAsTheEmptyCellsAllow() {
        AbsFreeCell f = (AbsFreeCell) start(GameFactory.FREE_CELL);
        deal("");
        // One empty cell and no empty column: runs of two move, a run of four does not.
        restore("4:KD", "5:KS", "6:KH", "8:9H 8S 7D 6C", "9:TC", "10:8C", "11:2D", "12:3D", "13:4D", "14:5D", "15:6D");
        // The run of four would need more cells than one, so it stays where it is.
        drag(f.tableau1.firstCard, f.tableau2);
        assertEquals("9H 8S 7D 6C", cards(f.tableau1));
        // The 7D 6C tail is two cards, which one empty cell allows, and it goes onto 8C.
        drag(f.tableau1.firstCard.nextCard.nextCard, f.tableau3);
        assertEquals("8C 7D 6C", cards(f.tableau3));
        // freeCell1 already holds KD, so 2D stays on its column.
        drag(f.tableau4.lastCard, f.freeCell1);
        assertEquals("2D", cards(f.tableau4));
        drag(f.tableau4.lastCard, f.freeCell4);
        assertEquals("2D", cards(f.freeCell4));

        // The first undo takes back the free-cell move and the second takes back the two-card run.
        tap(activity, R.id.navbarUndo);
        tap(activity, R.id.navbarUndo);
        assertEquals("9H 8S 7D 6C", cards(f.tableau1));
        assertEquals("", cards(f.freeCell4));
    }

    @Test
    public void lastKingHomeWinsFreeCell() {
        AbsFreeCell f = (AbsFreeCell) start(GameFactory.FREE_CELL);
        deal("");
        // Every foundation is full except spades, and KS waits in free cell 2 (stack 5).
        restore("0:" + run('H', 1, 13), "1:" + run('C', 1, 13), "2:" + run('D', 1, 13), "3:" + run('S', 1, 12), "5:KS");
        assertFalse(game.isGameWon(true));
        // A tap on the cell sends KS home. That completes the foundations and ends the game as
        // won.
        tap(f.freeCell2);
        assertEquals(13, f.foundation4.countCards(3));
        assertTrue(game.isGameWon(true));
        assertTrue(game.isEnded());
    }

    @Test
    public void columnRulesOfBakersGameEightOffBeleagueredCastleAndBouquet() {
        AbsFreeCell b = (AbsFreeCell) start(GameFactory.BAKERS_GAME);
        deal("");
        restore("8:6H", "9:7C", "10:7H", "11:2D", "12:3D", "13:4D", "14:5D", "15:6D");
        // Baker's Game builds down in suit, so 6H goes onto 7H but not onto 7C.
        drag(b.tableau1.lastCard, b.tableau2);
        assertEquals("7C", cards(b.tableau2));
        drag(b.tableau1.lastCard, b.tableau3);
        assertEquals("7H 6H", cards(b.tableau3));

        AbsFreeCell e = (AbsFreeCell) start(GameFactory.EIGHT_OFF);
        deal("");
        restore("12:QS", "13:KS");
        // An empty Eight Off column takes KS but not QS.
        drag(e.tableau1.lastCard, e.tableau3);
        assertEquals("", cards(e.tableau3));
        drag(e.tableau2.lastCard, e.tableau3);
        assertEquals("KS", cards(e.tableau3));

        AbsFreeCell c = (AbsFreeCell) start(GameFactory.BELEAGUERED_CASTLE);
        deal("");
        restore("4:8D 6H", "5:7C");
        // Beleaguered Castle builds down regardless of suit, so 6H goes onto 7C. 8D is not one
        // rank below 6H, so it stays.
        drag(c.tableau1.lastCard, c.tableau2);
        assertEquals("7C 6H", cards(c.tableau2));
        drag(c.tableau1.lastCard, c.tableau2);
        assertEquals("8D", cards(c.tableau1));

        start(GameFactory.BOUQUET);
        deal("");
        restore("4:AH");
        // In Bouquet a tableau card may be dragged onto the first waste stack.
        drag(game.tableauStacks.get(0).lastCard, game.wasteStacks.get(0));
        assertEquals("AH", cards(game.wasteStacks.get(0)));
        Stack cell = ((AbsFreeCell) game).freeCells.get(0);
        // The first free cell, plus the large padding, has to fit within the screen width.
        assertTrue(cell.position.x + Constants.largePadding <= Utils.getScreenWidth());
    }
}
