/*
 * Holds one pile of cards as a singly linked chain from firstCard to lastCard through each card's
 * nextCard, together with its screen origin, placeholder view and fan offsets. Every adding method
 * first detaches the card from its old stack and then links it here; they differ in whether and
 * when the card's view moves: at once, after a posted delay, or not at all. A card's position is
 * the origin plus one offset per card before it, hidden offsets for faceState 2 and shown offsets
 * for faceState 1. toXml and loadCardFromXml write and rebuild the chain in the same order.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.Preferences;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Stack {

    /**
     * Read only when a Stack is constructed, so later changes affect only stacks created
     * afterwards.
     */
    public static int defaultShownOffsetY;
    public static int defaultHiddenOffsetY;

    public int stackId;
    /**
     * Card count at which isComplete reports true; 0 means the stack never completes.
     */
    public int targetCount = 0;

    public Point position;
    public Placeholder placeholder;
    public Card firstCard;
    public Card lastCard;
    public boolean autoFlip = true;
    public boolean fanned = true;
    public int hiddenOffsetX = 0;
    public int shownOffsetX = 0;
    public int hiddenOffsetY = defaultHiddenOffsetY;
    public int shownOffsetY = defaultShownOffsetY;
    public boolean isFoundation;
    public boolean isStock;

    /**
     * Moves card to the stack origin, not to a fanned slot; a card not face up flips left if it
     * lies right of the origin, otherwise right. parent is the card uncovered in the source stack
     * and is flipped right as well.
     */
    private void moveCardToTop(Card card, Card parent) {
        if (card.faceState != 1) {
            if (position.x < card.getX()) {
                card.flipLeft(1);
            } else {
                card.flipRight(1);
            }
        }
        card.moveTo(position.x, position.y);
        card.bringToFront();
        if (parent != null) {
            parent.flipRight(1);
        }
    }

    /**
     * Uses the current contents, so it must be taken before the card is linked in.
     */
    private int getCardLayer(Card card) {
        Point globalPos = getNextCardPosition();
        return card.layerFor(globalPos.x, globalPos.y);
    }

    /**
     * With 3 face-down and 2 face-up cards, hiddenOffsetY 10 and shownOffsetY 30, the next card
     * goes 3*10 + 2*30 = 90 below the origin.
     */
    private Point getNextCardPosition() {
        int downCards = countCards(2);
        int upCards = countCards(1);
        int globalX = position.x + downCards * hiddenOffsetX + upCards * shownOffsetX;
        int globalY = position.y + downCards * hiddenOffsetY + upCards * shownOffsetY;
        return new Point(globalX, globalY);
    }

    static WasteFan createWasteFan(Context context) {
        WasteFan fan = new WasteFan();
        Placeholder ph = new Placeholder(context, 0);
        ph.setStack(fan);
        fan.placeholder = ph;
        fan.stackId = 0;
        fan.position = new Point(0, 0);
        fan.isStock = true;
        return fan;
    }

    /**
     * Placeholder mode 16 flags a foundation and mode 0 a stock; any other mode sets neither flag.
     */
    static Stack createStack(Context context, int placeholderMode) {
        Stack stack = new Stack();
        Placeholder ph = new Placeholder(context, placeholderMode);
        ph.setStack(stack);
        stack.placeholder = ph;
        stack.stackId = 0;
        stack.position = new Point(0, 0);
        if (placeholderMode == 16) stack.isFoundation = true;
        if (placeholderMode == 0) stack.isStock = true;
        return stack;
    }

    private void moveCardTo(Card card, int layer, boolean moveToFront) {
        card.slideTo(position.x, position.y, layer);
        if (moveToFront) card.bringToFront();
    }

    /**
     * Cuts the chain just before card, so card and any cards after it leave this stack, and the
     * card beneath becomes lastCard and is made visible. Removing firstCard empties the stack. The
     * removed card keeps its nextCard, which every adding method resets.
     */
    public void removeCard(Card card) {
        if (card.equals(firstCard)) {
            firstCard = null;
            lastCard = null;
        } else {
            Card before = getCardBefore(card);
            if (before != null) {
                lastCard = before;
                before.setVisibility(View.VISIBLE);
                before.nextCard = null;
            }
        }
    }

    /**
     * Moves the placeholder and every card to a new origin, stepping each next card by the shown
     * or hidden offset of the card placed before it. fromGameLoad chooses placeAt and animateTo;
     * otherwise views are set directly.
     */
    public void setPosition(int startX, int startY, boolean fromGameLoad) {
        int posX = startX;
        int posY = startY;

        position.x = posX;
        position.y = posY;

        if (placeholder != null) {
            if (fromGameLoad) {
                placeholder.placeAt(posX, posY);
            } else {
                placeholder.setX(posX);
                placeholder.setY(posY);
            }
        }

        if (!isEmpty()) {
            Card currentCard = firstCard;
            do {
                if (fromGameLoad) {
                    currentCard.animateTo(posX, posY);
                } else {
                    currentCard.moveTo(posX, posY);
                }
                Card nextCard = currentCard.nextCard;
                if (nextCard != null) {
                    // The offset to the next card depends on the face of the card just placed
                    if (currentCard.faceState == 1) {
                        posX += shownOffsetX;
                        posY += shownOffsetY;
                    } else {
                        posX += hiddenOffsetX;
                        posY += hiddenOffsetY;
                    }
                }
                currentCard = nextCard;
            } while (currentCard != null);
        }
    }

    /**
     * Emits cards from firstCard onward, the order loadCardFromXml appends them back in.
     */
    public String toXml() {
        StringBuilder builder = new StringBuilder();
        builder.append("<stack");
        builder.append(" id=\"" + stackId + "\"");
        builder.append(">");

        Card card = firstCard;
        if (card != null) {
            while (card != null) {
                builder.append(card.toXml());
                card = card.nextCard;
            }
        }

        builder.append("</stack>");
        return builder.toString();
    }

    public void refreshPlaceholder(Context context) {
        if (placeholder != null) {
            int preferredCardSet = Preferences.getCardSet();
            placeholder.loadBitmap(context, preferredCardSet);
        }
    }

    public void addCard(Card card) {
        pushCard(card, false);
    }

    /**
     * Places the view at once at the next fanned slot, computed from the cards already here before
     * the card is linked; null is ignored.
     */
    void pushCard(Card card, boolean moveToTop) {
        if (card == null) return;

        if (card.stack != null) card.stack.removeCard(card);

        card.nextCard = null;

        if (isEmpty()) {
            firstCard = card;
            lastCard = card;
            card.moveTo(position.x, position.y);
            card.setStack(this);
        } else {
            int downCount = countCards(2);
            int upCount = countCards(1);
            int posX = position.x;
            int posY = position.y;
            int globalX = posX + downCount * hiddenOffsetX + upCount * shownOffsetX;
            int globalY = posY + downCount * hiddenOffsetY + upCount * shownOffsetY;

            card.moveTo(globalX, globalY);
            card.setStack(this);

            lastCard.nextCard = card;
            lastCard = card;
        }

        if (moveToTop) {
            card.bringToFront();
        }
    }

    /**
     * Only a face value of 1 is applied; any other leaves the card's face as the deck holds it. A
     * card the deck can't supply is logged and skipped.
     */
    public void loadCardFromXml(Attributes atts, Deck deck) {
        int suit = GameItem.parseInt(atts, "suit");
        int rank = GameItem.parseInt(atts, "rank");
        int faceStatus = GameItem.parseInt(atts, "face");

        Card card = deck.takeCard(suit, rank);
        if (card != null) {
            card.bringToFront();
            if (faceStatus == 1) card.setFaceState(1);
            addCard(card);
        } else {
            Debugging.logError("Stack", "addCard(), card==null, suit="+suit+", rank="+rank);
        }
    }

    /**
     * Relinks card as lastCard without moving or raising its view.
     */
    public void appendCard(Card card) {
        if (card == null) return;
        if (card.stack != null) card.stack.removeCard(card);

        card.nextCard = null;
        card.setStack(this);

        if (isEmpty()) {
            firstCard = card;
            lastCard = card;
        } else {
            lastCard.nextCard = card;
            lastCard = card;
        }
    }

    /**
     * Links the card now but slides its view only after delay, with target slot and layer captured
     * beforehand, so calls in a row each aim at their own slot. With delay 0 or less only the
     * links change. When moveToTop is false the view is raised immediately; otherwise it is raised
     * inside the delayed slide.
     */
    void moveCardWithDelay(final Card card, int delay, final boolean moveToTop) {
        if (card == null) return;

        final int layer = getCardLayer(card);
        if (card.stack != null) {
            card.stack.removeCard(card);
        }

        card.nextCard = null;

        if (isEmpty()) {
            firstCard = card;
            lastCard = card;

            if (delay > 0) {
                final Stack stack = this;
                QuabetraApp.postDelayed(() -> stack.moveCardTo(card, layer, moveToTop), delay);
            }
            card.setStack(this);
        } else {
            Point globalPos = getNextCardPosition();
            final int globalX = globalPos.x;
            final int globalY = globalPos.y;
            if (delay > 0) {
                QuabetraApp.postDelayed(() -> {
                    card.slideTo(globalX, globalY, layer);
                    if (moveToTop) card.bringToFront();
                }, delay);
            }
            card.setStack(this);

            lastCard.nextCard = card;
            lastCard = card;
        }

        if (!moveToTop) {
            card.bringToFront();
        }
    }

    /**
     * Returns 0 for null.
     */
    public int getStackLayer(Card card) {
        if (card == null) return 0;

        return card.layerFor(position.x, position.y);
    }

    public void setPlaceholderMode(int mode) {
        placeholder.setRank(mode);
    }

    public boolean isPlaceholderHit(int x, int y) {
        if (placeholder != null) {
            return placeholder.containsPoint(x, y);
        }
        return false;
    }

    /**
     * Relinks card now and moves it to the origin after delay. parent is read after removal, so it
     * is the card left on top of the old stack, or null if that stack is empty or the card had
     * none.
     */
    public void placeCardDelayed(final Card card, int delay) {
        if (card == null) return;

        Card parent = null;
        if (card.stack != null) {
            card.stack.removeCard(card);
            parent = card.stack.lastCard;
        }
        card.nextCard = null;
        card.setStack(this);

        if (isEmpty()) {
            firstCard = card;
            lastCard = card;
        } else {
            lastCard.nextCard = card;
            lastCard = card;
        }
        final Stack stack = this;
        final Card parent1 = parent;
        QuabetraApp.postDelayed(() -> stack.moveCardToTop(card, parent1), delay);
    }

    /**
     * During undo the face is set directly, so no flip animation plays.
     */
    public void doAutoFlip() {
        Log.d("Stack", "doAutoFlip()");

        if (lastCard == null) return;
        if (!autoFlip) return;
        if (isEmpty()) return;

        if (lastCard.faceState == 2) {
            if (Game.isUndoing) {
                lastCard.faceState = 1;
            } else {
                lastCard.flipRight(1);
            }
        }
    }

    /**
     * Searches from lastCard back to firstCard, so with duplicates the match nearest the end of
     * the chain is returned.
     */
    public Card findCard(int rank, int suit) {
        Card card = null;
        if (firstCard == null) return null;

        ArrayList<Card> cards = new ArrayList<>();
        Card c = firstCard;
        while (c != null) {
            cards.add(0, c);
            c = c.nextCard;
        }

        for (Card cardTemp : cards) {
            if (cardTemp.is(rank, suit)) {
                card = cardTemp;
                break;
            }
        }
        return card;
    }

    /**
     * Returns the first face-up card from firstCard on, or null if none is face up or if firstCard
     * is face up with rank 13.
     */
    public Card getTopFaceUpCard() {
        if (firstCard == null) return null;

        if (firstCard.faceState == 1 &&
                firstCard.rank == 13) {
          return null;
        }

        Card card = firstCard;
        while (card != null) {
            if (card.faceState == 1) break;
            card = card.nextCard;
        }
        return card;
    }

    public int countCards(int face) {
        Card card = firstCard;
        int count = 0;
        while (card != null) {
            // 3 counts every card regardless of its face
            if (face == 3 || card.faceState == face) count++;
            card = card.nextCard;
        }
        return count;
    }

    /**
     * Returns null for an empty or one-card stack, the card itself when it is firstCard, and
     * lastCard when card is not in the chain.
     */
    public Card getCardBefore(Card card) {
        if (firstCard == null) return null;
        if (firstCard.nextCard == null) return null;

        if (firstCard.equals(card)) return card;

        Card current = firstCard;
        do {
            Card next = current.nextCard;
            if (next == null || next.equals(card)) {
                return current;
            }

            current = current.nextCard;
        } while (current != null);
        return null;
    }

    /**
     * Keeps the last touched face-up card, so where fanned cards overlap the one later in the
     * chain wins; face-down cards are never hit.
     */
    public Card findCardAt(int x, int y) {
        Card current = firstCard;
        Card result = null;
        while (current != null) {
            if (current.faceState == 1 && current.isTouched(x, y)) {
                result = current;
            }
            current = current.nextCard;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Stack:" + this.stackId;
    }

    /**
     * A card overlapping any card in the pile or the placeholder counts, so a drop can land
     * anywhere on the fanned pile.
     */
    public boolean acceptsCard(Card card) {
        if (firstCard != null) {
            Card currentCard = firstCard;
            do {
                if (currentCard.overlaps(card)) return true;
                currentCard = currentCard.nextCard;
            } while (currentCard != null);
        }
        return placeholder.overlapsCard(card);
    }

    public boolean isEmpty() {
        return firstCard == null;
    }

    /**
     * Cards of every face count, and the total must equal targetCount exactly.
     */
    public boolean isComplete() {
        if (targetCount == 0) return false;

        return countCards(3) == targetCount;
    }
}
