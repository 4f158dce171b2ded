/*
 * Gives board tests a fixed starting point. start() opens MainActivity on one game type. deal()
 * builds a winning-deal record from a list of card names and lays that deal out. restore() writes
 * a saved game with the given stack contents and loads it through the restore path. drag() and
 * tap() then play moves by touches. Calls must come in order: start() sets the game field that
 * every other helper reads. Tests usually call deal("") before restore(), so that the game is laid
 * out and dealt before a position is loaded. name(), cards() and run() write cards as rank then
 * suit, as in "TH", so assertions can compare plain strings.
 */
package com.quabetra.solitaire.game;

import static org.junit.Assert.assertEquals;

import com.quabetra.solitaire.AppTestBase;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.WinningDeal;

/** Starts the app on one game with a known deal and plays it by touches on the GameBoard. */
public abstract class BoardTestBase extends AppTestBase {
    /**
     * Set by start() and read by deal(), restore() and the subclasses.
     */
    protected Game game;

    /** Starts MainActivity on this game type, as a returning player whose game is dealt at once. */
    protected Game start(int type) {
        Utils.setBooleanPreference("welcome-shown", true);
        // Set to 0 so that start() does not deal from the winning deals; deal() then sets the
        // cards itself.
        Utils.saveIntPreference("prefWinningDealPercentage", 0);
        activity = startMain(type);
        game = GameCache.getInstance().getActiveGame();
        assertEquals(type, game.getGameType());
        return game;
    }

    /**
     * Redeals the active game as MainActivity does: the named cards ("AS TH KD"...) come off the
     * deck first, then the rest of each 52-card pack in suit and rank order.
     */
    protected void deal(String first) {
        // An empty or blank string gives no names, so the whole deck comes out in suit and rank
        // order.
        String[] names = first.trim().isEmpty() ? new String[0] : first.trim().split("\\s+");
        int size = 52 * game.getDeckCount();
        byte[] order = new byte[size];
        int n = 0;
        for (String name : names) order[n++] = code(name);
        // A card is added in pack p only if it appears fewer than p times so far. With two packs
        // and "AS" named once, AS is skipped in pack 1 (used 1, not below 1) and added in pack 2
        // (used 1, below 2), so each card ends up exactly deckCount times.
        for (int pack = 1; pack <= game.getDeckCount(); pack++)
            for (int suit = 1; suit <= 4; suit++)
                for (int rank = 1; rank <= 13; rank++) {
                    int used = 0;
                    for (int i = 0; i < n; i++) if (order[i] == code(rank, suit)) used++;
                    if (used < pack) order[n++] = code(rank, suit);
                }
        // Cards go into bytes 6 to 109 last-first, so order[0], the first card off the deck, lands
        // at record[6 + size - 1]. With 52 cards, record[6] holds order[51] and record[57] holds
        // order[0]. Unused slots get a space.
        byte[] record = new byte[138];
        for (int i = 0; i < 104; i++) record[6 + i] = i < size ? order[size - 1 - i] : (byte) ' ';
        // The game is laid out before the new deck is set on it.
        game.layoutGame();
        game.setDeck(activity, WinningDeal.fromBytes(record));
        settle();
    }

    private static byte code(String name) {
        // The rank letter is first and the suit letter last, so "TH" gives rank 10 and suit 4. A
        // letter outside these strings gives 0.
        int rank = "A23456789TJQK".indexOf(name.charAt(0)) + 1;
        return code(rank, "SCDH".indexOf(name.charAt(name.length() - 1)) + 1);
    }

    // The signature byte Deck.loadCards reads back as this rank and suit.
    private static byte code(int rank, int suit) {
        // Each rank spans four codes, and the array puts suits 1 to 4 (S, C, D, H) at offsets 1,
        // 0, 3 and 2. For example, AS gives 'A' + 0 + 1 = 'B', and 2H gives 'A' + 4 + 2 = 'G'.
        return (byte) ('A' + (rank - 1) * 4 + new int[] {0, 1, 0, 3, 2}[suit]);
    }

    /** The card's name, "7H", or "--" for none. */
    protected static String name(Card card) {
        // Rank and suit are 1-based, so they index these strings minus one.
        return card == null ? "--" : "A23456789TJQK".charAt(card.rank - 1) + "" + "SCDH".charAt(card.suit - 1);
    }

    /** The stack's cards bottom to top, "5C 4D". */
    protected static String cards(Stack stack) {
        StringBuilder sb = new StringBuilder();
        // Follows the chain of nextCard links from firstCard, putting one space between names.
        for (Card c = stack.firstCard; c != null; c = c.nextCard) sb.append(sb.length() > 0 ? " " : "").append(name(c));
        return sb.toString();
    }

    /** Drags the card (with the cards on it) onto the stack's top card or empty place. */
    protected void drag(Card card, Stack to) {
        // The card is grabbed at its middle, 2 pixels below its top edge. It is dropped where the
        // next card on the target would sit (top card's y plus the shown offset), or on the
        // placeholder when the stack is empty. touch() gets the start point and the distance to
        // move.
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + 2;
        float tx = to.lastCard != null ? to.lastCard.getX() : to.placeholder.getX();
        float ty = to.lastCard != null ? to.lastCard.getY() + Stack.defaultShownOffsetY : to.placeholder.getY();
        touch(x, y, tx + card.getWidth() / 2f - x, ty + 2 - y);
    }

    /**
     * Restores a position through the saved-game path MainActivity takes: each argument is
     * "stackId:cards" bottom to top, a '*' after a name for a face-down card; other stacks are empty.
     */
    protected void restore(String... stacks) {
        // Only the header before the first "<stack" is kept, so the serialized state has to
        // contain a stack element. Every stack is then written again, and a stack that no argument
        // names stays empty.
        String state = game.serializeState(true);
        StringBuilder xml = new StringBuilder(state.substring(0, state.indexOf("<stack")));
        for (Stack stack : game.stacks) {
            xml.append("<stack id=\"").append(stack.stackId).append("\">");
            // The colon in the test makes "1:" match stack 1 but not stack 10.
            for (String spec : stacks)
                if (spec.startsWith(stack.stackId + ":"))
                    for (String n : spec.substring(spec.indexOf(':') + 1).trim().split("\\s+"))
                        xml.append("<card suit=\"").append("SCDH".indexOf(n.charAt(1)) + 1)
                                .append("\" rank=\"").append("A23456789TJQK".indexOf(n.charAt(0)) + 1)
                                .append("\" face=\"").append(n.endsWith("*") ? 2 : 1).append("\"/>");
            xml.append("</stack>");
        }
        // The XML is saved under the game type's key. The board is then laid out again, and
        // hasSavedState() is called before restoreGame() reads the saved state back.
        Utils.setPrefString("savedgame-" + game.getGameType(), xml.append("</game>").toString());
        game.layoutGame();
        game.hasSavedState();
        game.restoreGame(activity);
        settle();
    }

    /** The names of one suit's cards from rank to rank, up or down: "AH 2H 3H". */
    protected static String run(char suit, int from, int to) {
        StringBuilder sb = new StringBuilder();
        // Steps up when from <= to and down otherwise, and stops on to. For example, run('S', 13,
        // 11) gives "KS QS JS", and from == to gives a single card.
        for (int r = from; ; r += from <= to ? 1 : -1) {
            sb.append("A23456789TJQK".charAt(r - 1)).append(suit).append(' ');
            if (r == to) break;
        }
        return sb.toString().trim();
    }
}
