/*
 * Sets up small layouts of Golf, Provisional, Pyramid, Accordion and Aces Up with restore, then
 * makes player taps and drags and checks where the cards end up. The cards() helper lists a stack
 * with its top card last: 9H tapped onto a waste topped by TC reads "TC 9H".
 */
package com.quabetra.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabetra.solitaire.R;

import org.junit.Test;

/** Golf, Pyramid, Accordion and Aces Up: the games that pair or discard cards. */
public class PairingBoardTest extends BoardTestBase {

    @Test
    public void golfPlaysOneRankEitherWayWithoutTurningTheCornerAndProvisionalParksACard() {
        Golf g = (Golf) start(GameFactory.GOLF);
        deal("");
        // Stack 8 is the waste with TC on top, and stack 7 is the stock ending in 2S. column1 and
        // column2 are stacks 0 and 1, as the asserts below show.
        restore("0:5C 9H", "1:KD", "2:AS", "7:3D* 2S*", "8:TC");
        // 9H is one rank below TC, so it goes to the waste.
        tap(g.column1.lastCard);
        assertEquals("TC 9H", cards(g.waste));
        // KD is four ranks from the 9H now on the waste, so it stays.
        tap(g.column2.lastCard);
        assertEquals("KD", cards(g.column2));
        // A stock tap needs no rank match: 2S goes onto 9H, face up.
        tap(g.stock);
        assertEquals("2S", name(g.waste.lastCard));
        assertEquals(Card.SHOWN, g.waste.lastCard.faceState);
        tap(activity, R.id.navbarUndo);
        assertEquals("TC 9H", cards(g.waste));

        restore("0:8H", "1:AS", "8:KD");
        // Ace and king do not join round the corner, so with KD on the waste, AS must stay in
        // column2.
        tap(g.column2.lastCard);
        assertEquals("AS", cards(g.column2));
        // The win below relies on restore emptying every stack it does not name, which leaves 8H
        // as the only card to play.
        restore("0:8H", "8:9C");
        assertFalse(game.isGameWon(true));
        tap(g.column1.lastCard);
        assertTrue(game.isGameWon(true));
        assertTrue(game.isEnded());

        Provisional p = (Provisional) start(GameFactory.PROVISIONAL);
        deal("");
        restore("0:AH", "1:KD", "9:2C");
        drag(p.column1.lastCard, p.waste);
        assertEquals("2C AH", cards(p.waste));
        // The reserve takes KD although KD is no neighbour of the AH on the waste.
        drag(p.column2.lastCard, p.reserve);
        assertEquals("KD", cards(p.reserve));
    }

    @Test
    public void pyramidRemovesUncoveredPairsOfThirteenAndKingsAlone() {
        Pyramid p = (Pyramid) start(GameFactory.PYRAMID);
        deal("");
        // Stack 15 lies under 21 and 22 here, so 5S stays covered until both are gone. 5S and the
        // waste's 8H add up to 13.
        restore("15:5S", "21:6C", "22:7D", "23:KH", p.waste.stackId + ":8H");
        tap(p.tableauStacks.get(15).lastCard);
        // This first try must fail, because 5S is still covered.
        tap(p.waste);
        assertEquals("5S", cards(p.tableauStacks.get(15)));
        // 6C and 7D make 13 (6 + 7), so tapping one and then the other sends both to the
        // foundation.
        tap(p.tableauStacks.get(21).lastCard);
        tap(p.tableauStacks.get(22).lastCard);
        // A king counts 13 alone and goes with one tap.
        tap(p.tableauStacks.get(23).lastCard);
        assertEquals("6C 7D KH", cards(p.foundation));
        // With 21 and 22 empty, 5S pairs with 8H. The foundation keeps the cards in the order they
        // were removed.
        tap(p.tableauStacks.get(15).lastCard);
        tap(p.waste);
        assertEquals("6C 7D KH 5S 8H", cards(p.foundation));
    }

    @Test
    public void accordionSqueezesPilesOneOrThreeBackAndAcesUpDiscardsTheLowerOfASuit() {
        Accordian a = (Accordian) start(GameFactory.ACCORDIAN);
        deal("");
        restore("0:3D", "1:5D", "2:2C", "3:3C", "4:9H");
        Stack p0 = a.tableauStacks.get(0), p1 = a.tableauStacks.get(1), p3 = a.tableauStacks.get(3), p4 = a.tableauStacks.get(4);
        // Tapping p4 and then p1 tries to put 9H three piles back onto 5D. They share neither suit
        // nor rank, so p4 keeps 9H.
        tap(p4);
        tap(p1);
        assertEquals("9H", cards(p4));
        // 3C goes onto 3D, three piles back, because the two match in rank. The piles after p3
        // close up, so 9H now sits in p3.
        tap(p3);
        tap(p0);
        assertEquals("3D 3C", cards(p0));
        assertEquals("9H", cards(p3));

        // The four runs hold 13 + 13 + 13 + 12 cards, so with KD all 52 cards are out, and the
        // game is won only once they stand in one pile.
        restore("0:" + run('S', 1, 13) + " " + run('H', 1, 13) + " " + run('C', 1, 13) + " " + run('D', 1, 12), "1:KD");
        assertFalse(game.isGameWon(true));
        tap(a.tableauStacks.get(1));
        tap(a.tableauStacks.get(0));
        assertEquals(52, a.tableauStacks.get(0).countCards(3));
        assertTrue(game.isGameWon(true));

        AcesUp u = (AcesUp) start(GameFactory.ACES_UP);
        deal("");
        restore("0:JD", "1:3D", "2:AS", "3:KS");
        tap(u.acePile1);
        assertEquals("JD", cards(u.acePile1));
        tap(u.acePile2);
        assertEquals("3D", cards(u.holdPile));
        // KS is discarded too, so the ace counts above the king.
        tap(u.acePile4);
        assertEquals("3D KS", cards(u.holdPile));
        tap(u.acePile3);
        assertEquals("AS", cards(u.acePile3));
    }
}
