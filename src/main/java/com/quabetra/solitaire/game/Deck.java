/*
 * Holds a solitaire deal as an ordered list of card views and a byte signature that encodes it.
 * loadCards, called directly or through loadFromBase64, decodes the signature into cards and adds
 * each one to the game board. toSignature encodes the current list. popTop and takeCard only lower
 * top, so indices 0..top hold the undealt cards and dealt cards stay in the list above top.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.data.Preferences;

import java.util.ArrayList;
import java.util.Collections;

public abstract class Deck {
    /**
     * Room for 104 one-byte card codes, which is two 52-card decks.
     */
    protected byte[] signature = new byte[104];
    protected ArrayList cards = new ArrayList<Card>();
    /**
     * Index of the highest undealt card, or -1 when nothing is left to deal.
     */
    protected int top = -1;

    protected int deckCount = 1;

    /**
     * Suits that loadCards assigns to code remainders 0 to 3; these defaults invert the fixed
     * mapping in toSignature for suits 1 to 4.
     */
    private int typeZero = 2;
    private int typeOne = 1;
    private int typeTwo = 4;
    private int typeThree = 3;

    // Each card is stored as 'A' + (rank - 1) * 4 + suit index; unused slots are spaces.
    public byte[] toSignature() {
        byte[] sig = new byte[104];
        for (int i = 0; i < 104; i++) {
            byte b;
            if (i < cards.size()) {
                Card card = (Card) cards.get(i);
                int ty;
                switch (card.suit) {
                    case 1:
                        ty = 1;
                        break;
                    case 2:
                        ty = 0;
                        break;
                    case 3:
                        ty = 3;
                        break;
                    case 4:
                        ty = 2;
                        break;
                    default:
                        ty = 5;
                }
                // Example: rank 13 of suit 3 gives 65 + 48 + 3 = 116.
                b = (byte) (65 + (card.rank - 1) * 4 + ty);
            } else {
                b = ' ';
            }
            sig[i] = b;
        }
        return sig;
    }

    /**
     * Searches downward from top for a matching suit and rank, skipping dealt cards.
     */
    public Card takeCard(int type, int ord) {
        if (top < 0) return null;
        int p = top;
        boolean found = false;
        Card ca = null;
        while (p >= 0 && !found) {
            ca = (Card) cards.get(p);
            if (ca.rank == ord && ca.suit == type) {
                found = true;
            } else {
                p--;
            }
        }
        if (!found) return null;
        // Moving the card to the end and lowering top keeps the undealt range 0..top contiguous.
        cards.remove(p);
        cards.add(ca);
        top--;
        return ca;
    }

    public Card popTop() {
        if (top < 0) return null;
        // The card stays in the list, so cardCount, isEmpty and getCard still count it.
        Card card = (Card) cards.get(top);
        top--;
        return card;
    }

    public Card getCard(int pos) {
        if (pos < 0 || pos >= cards.size()) return null;
        return (Card) cards.get(pos);
    }

    public boolean isEmpty() {
        return cards.isEmpty();
    }

    /**
     * Returns 0 here; subclasses may override these statistics.
     */
    public int getDealId() {
        return 0;
    }

    public int getFewestWinningMoves() {
        return 0;
    }

    public int getShortestWinningTime() {
        return 0;
    }

    public int getHighestWinningAltScore() {
        return 0;
    }

    public int getHighestWinningScore() {
        return 0;
    }

    public abstract String getVariantName();

    public int cardCount() {
        return cards.size();
    }

    public abstract boolean isWon();

    public String signatureText() {
        // Converts the stored signature, not the current card order.
        return new String(signature);
    }

    /**
     * Ordered by remainder 1, 2, 3, then 0, so the defaults give [1, 4, 3, 2].
     */
    public int[] getPileTypes() {
        int[] pt = new int[4];
        pt[0] = typeOne;
        pt[1] = typeTwo;
        pt[2] = typeThree;
        pt[3] = typeZero;
        return pt;
    }

    protected abstract String getTag();

    public void loadCards(Context context) {
        cards.clear();
        if (signature == null) {
            if (Debugging.enabled) Log.e(getTag(), "signature is null!");
            return;
        }
        int cardSet = Preferences.getCardSet();
        int id = 0;
        for (int b : signature) {
            // A space pads the unused slots, so it ends the deal.
            if (b == 32) break;
            b -= 65;
            // Example: byte 116 gives b = 51, so the rank is 51 / 4 + 1 = 13 and remainder 3
            // selects typeThree.
            int ord = (b / 4) + 1;
            int type;

            switch (b % 4) {
                case 0:
                    type = typeZero;
                    break;
                case 1:
                    type = typeOne;
                    break;
                case 2:
                    type = typeTwo;
                    break;
                case 3:
                    type = typeThree;
                    break;
                default:
                    type = b % 4;
            }
            Card c = new Card(context, ord, type, cardSet);
            c.setID(++id);
            QuabetraApp.getGameBoard().addView(c);
            cards.add(c);
        }
        // Every loaded card starts undealt, and an empty signature leaves top at -1.
        top = cards.size() - 1;
    }

    public void loadFromBase64(Context context, String base64Data) {
        // The decoded bytes must replace the signature before loadCards reads them.
        signature = Base64.decode(base64Data, 0);
        loadCards(context);
    }

    public void setPileTypes(int zero, int one, int two, int three) {
        // Takes effect only on later loadCards calls.
        typeZero = zero;
        typeOne = one;
        typeTwo = two;
        typeThree = three;
    }

    public void shuffleCards() {
        // Shuffles dealt cards too and leaves top unchanged.
        Collections.shuffle(cards);
    }

    public void turnAllCards() {
        for (Object a : cards) {
            ((Card) a).invalidate();
        }
    }

    public void refreshAllCards(Context context) {
        // The card set is read once and passed to every card.
        int cardSet = Preferences.getCardSet();
        for (Object a : cards) {
            ((Card) a).refresh(context, cardSet);
        }
    }

}
