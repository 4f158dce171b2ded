/*
 * Checks games whose redeals are limited or whose foundations follow rules of their own. Redeals
 * are judged through tableau() snapshots: an allowed tap must change the snapshot, and a refused
 * tap must leave it equal. A card count of 52 shows that no card was lost.
 */
package com.quabetra.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.quabetra.solitaire.R;

import org.junit.Test;

/** Games with rules of their own: redeal limits, base-rank foundations, any-suit foundations. */
public class SpecialRulesBoardTest extends BoardTestBase {

    /**
     * Each stack is prefixed by a bar so that stack borders count: columns "AS" and "" give
     * "|AS|", while "" and "AS" give "||AS".
     */
    private String tableau() {
        StringBuilder sb = new StringBuilder();
        for (Stack s : game.tableauStacks) sb.append('|').append(cards(s));
        return sb.toString();
    }

    @Test
    public void laBelleLucieRedealsTwiceOnlyAndUndoGivesTheFansBack() {
        LaBelleLucie l = (LaBelleLucie) start(GameFactory.LA_BELLE_LUCIE);
        deal("");
        String dealt = tableau();
        // The first redeal must change the fans, and undo must put back exactly the dealt layout.
        tap(l.stock);
        String first = tableau();
        assertNotEquals(dealt, first);
        tap(activity, R.id.navbarUndo);
        assertEquals(dealt, tableau());
        tap(l.stock);
        tap(l.stock);
        String second = tableau();
        // After two redeals, a third tap changes nothing.
        tap(l.stock);
        assertEquals(second, tableau());
        int cards = 0;
        for (Stack s : game.tableauStacks) cards += s.countCards(3);
        assertEquals(52, cards);
    }

    @Test
    public void russianRevolverGathersTheColumnsSixTimesOnly() {
        RussianRevolver r = (RussianRevolver) start(GameFactory.RUSSIAN_REVOLVER);
        deal("");
        // Each of six taps on the redeal pile must change the layout, and the seventh must not.
        for (int i = 0; i < 6; i++) {
            String before = tableau();
            tap(r.redealPile);
            assertNotEquals(before, tableau());
        }
        String last = tableau();
        tap(r.redealPile);
        assertEquals(last, tableau());
        assertEquals(52, r.countCards());
    }

    @Test
    public void russianRevolverGathersASingleCardLeft() {
        RussianRevolver r = (RussianRevolver) start(GameFactory.RUSSIAN_REVOLVER);
        deal("");
        // Columns 0 to 3 hold 13 + 13 + 13 + 12 cards, and stack 7 holds a lone KH. After the
        // redeal, tableau1 holds just KH, so that single card is gathered too.
        restore("0:" + run('S', 1, 13), "1:" + run('C', 1, 13), "2:" + run('D', 1, 13), "3:" + run('H', 1, 12), "7:KH");
        tap(r.redealPile);
        assertEquals("KH", cards(r.tableau1));
    }

    @Test
    public void demonBuildsFromTheBaseRankAndRefillsColumnsFromTheReserve() {
        Demon d = (Demon) start(GameFactory.DEMON);
        // The listed cards are dealt in order: 5H to foundation1, then 5C, 6H, 9D and 8S as the
        // single cards of tableau1 to tableau4, then thirteen cards to the reserve with QH on top.
        // That leaves 52 − 18 = 34 cards in the stock.
        deal("5H 5C 6H 9D 8S AC 2C 3C 4C 6C 7C 8C 9C TC JC QC KC QH");
        assertEquals("5H", cards(d.foundation1));
        // 5C matches the base rank set by 5H, so it starts a foundation. The emptied column is
        // refilled at once from the reserve's top card, QH.
        tap(d.tableau1.lastCard);
        assertEquals("5C", cards(d.foundation2));
        assertEquals("QH", cards(d.tableau1));
        // 6H is not one rank below 9D, so the drag is refused.
        drag(d.tableau2.lastCard, d.tableau3);
        assertEquals("9D", cards(d.tableau3));
        // 8S is one rank below 9D, so it builds.
        drag(d.tableau4.lastCard, d.tableau3);
        assertEquals("9D 8S", cards(d.tableau3));
        // One stock tap turns three cards, leaving 34 − 3 = 31, split between wasteFan and waste.
        tap(d.stock);
        assertEquals(31, d.stock.countCards(3));
        assertEquals(3, d.wasteFan.countCards(3) + d.waste.countCards(3));
    }

    @Test
    public void honeybeesAndLadyOfTheManorBuildFoundationsInAnySuit() {
        start(GameFactory.HONEYBEES);
        deal("");
        restore("0:KH", "10:AC", "11:3S");
        tap(game.tableauStacks.get(0).lastCard);
        assertEquals("KH AC", cards(game.wasteStacks.get(0)));
        drag(game.tableauStacks.get(1).lastCard, game.wasteStacks.get(0));
        assertEquals("3S", cards(game.tableauStacks.get(1)));

        LadyOfTheManor m = (LadyOfTheManor) start(GameFactory.LADY_OF_THE_MANOR);
        deal("");
        restore("0:AD", "8:9D", "12:2D", "13:3D 4D");
        tap(m.column2.lastCard);
        assertEquals("3D 4D", cards(m.column2));
        // AD goes up from column1, and the foundation then reads AD 2D, a diamond run from the
        // ace.
        tap(m.column1.lastCard);
        assertEquals("AD 2D", cards(m.foundation1));
    }
}
