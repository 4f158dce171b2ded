/*
 * Keeps a short fan of waste cards backed by a source stack. On push or append, if isComplete
 * reports the fan full, its bottom card goes to source; when a card above the bottom is removed,
 * source's top card is pulled back in at the bottom. Cards form a singly linked list from
 * firstCard through nextCard to lastCard. setSource must be called before these paths run, and
 * disableFan switches off the refill on removal.
 */
package com.quabetra.solitaire.game;

import android.util.Log;

import com.quabetra.solitaire.Utils;

public class WasteFan extends Stack {

    private Stack source;
    
    private boolean fanEnabled = true;

    @Override
    public void removeCard(Card card) {

        if (card.equals(firstCard)) {
            if (firstCard.nextCard == null) {
                firstCard = null;
                lastCard = null;
            }

        } else {
            // Cuts the list just before card, so card and anything after it leave the fan.
            Card newTop = getCardBefore(card);
            if (newTop != null) {
                lastCard = newTop;
                newTop.nextCard = null;
            }

            // Refill: walks back from the new lastCard, giving each card an offset one step
            // smaller than the card after it, starting from countCards(1); positions are left
            // alone while Game.isUndoing. fan ends on the old firstCard, and the p.equals(c) check
            // stops the walk if getCardBefore returns the card itself.
            if (fanEnabled && !source.isEmpty()) {
                Card fan = card;

                int i = countCards(1);
                Card c = lastCard;

                while(c != null) {
                    if (!Game.isUndoing) {
                        c.moveTo(position.x + (shownOffsetX * i), position.y + (shownOffsetY * i));
                    }

                    Card p = getCardBefore(c);
                    if (p != null && p.equals(c))
                        p = null;

                    fan = c;
                    c = p;
                    i--;
                }

                // Refill the fan with the source's top card:
                firstCard = source.lastCard;
                // The card is removed from source before being linked in front of fan, so it ends
                // up in only one list.
                source.removeCard(firstCard);
                firstCard.nextCard = fan;
                firstCard.setStack(this);
            }
        }
    }

    void disableFan() {
        fanEnabled = false;
    }

    void enableFan() {
        fanEnabled = true;
    }

    void moveFanTo(Stack dest) {
        Card c = firstCard;
        while(c != null) {
            // next is read before addCard relinks the card into dest.
            Card n = c.nextCard;
            dest.addCard(c);
            // firstCard advances with each moved card, so the fan never points at a card that
            // already sits in dest; lastCard is cleared once all cards have gone.
            firstCard = n;
            c = n;
        }
        lastCard = null;
    }

    void setSource(Stack source) {
        this.source = source;
    }

    @Override
    public void pushCard(Card card, boolean bringToFront) {
        if (card == null) {
            return;
        }

        // Unlinking comes first; if the old stack is a WasteFan, its removeCard may pull a card in
        // from its own source.
        if (card.stack != null) {
            card.stack.removeCard(card);
        }

        // Clearing nextCard means only this card joins the fan, never a run it headed.
        card.nextCard = null;

        if (isEmpty()) {
            firstCard = card;
            lastCard = card;
            card.moveTo(position.x, position.y);
            card.setStack(this);
        } else{
            // Move cards out of view
            if (isComplete()) {
                Card a = firstCard;
                Card b = firstCard.nextCard;
                source.pushCard(a, false);
                firstCard = b;
                firstCard.moveTo(position.x, position.y);

                int i = 1;

                Card c = firstCard.nextCard;
                while (c != null) {
                    c.moveTo(position.x + (shownOffsetX * i), position.y + (shownOffsetY * i));
                    Card p = c.nextCard;
                    c = p;
                    i ++;
                }
            }

            // The new card's offset is the face-down plus face-up count (countCards(2) and
            // countCards(1), as the log labels them): with two cards left in portrait it lands at
            // position.y + 2 * shownOffsetY, the third slot; landscape uses X instead.
            int countDown = countCards(2);
            int countUp = countCards(1);

            int posX = position.x;
            int posY = position.y;

            Log.d("WasteFan", "numDown=" + countDown + ", numUp=" + countUp);

            if (Utils.isPortrait()) {
                posY += (shownOffsetY * countDown) + (shownOffsetY * countUp);
            } else {
                posX += (shownOffsetX * countDown) + (shownOffsetX * countUp);
            }

            card.moveTo(posX, posY);
            card.setStack(this);

            lastCard.nextCard = card;
            lastCard = card;
        }

        card.bringToFront();
    }

    @Override
    public void appendCard(Card card) {
        if (card == null) {
            return;
        }

        if (card.stack != null) {
            // Unlink it from the source stack:
            card.stack.removeCard(card);
        }

        card.nextCard = null;

        if (isEmpty()) {
            firstCard = card;
            lastCard = card;
            card.setStack(this);
        } else{

            // Shift top card out of fan
            if (isComplete()) {
                Card a = firstCard;
                Card b = firstCard.nextCard;
                source.appendCard(a);
                firstCard = b;
            }

            card.setStack(this);

            lastCard.nextCard = card;
            lastCard = card;

        }
    }
}
