/*
 * Rules for a seven-column game where tableau piles build down by same colour, movable runs must
 * be same-suit sequences, single cards go to foundations by suit upward from the ace, and each
 * stock tap deals to the waste. initialDeal lays 1 to 7 face-up cards per column and puts the rest
 * in the stock. The tap handlers touchOnTableau and hasDragRestriction share the rank and colour
 * tests with canMoveCard, canDropCard, canPlayCard and showCardHints, and they use isRunValid for
 * runs. Each move made here pushes an undo state before changing stacks.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.content.Intent;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;
import com.quabetra.solitaire.helper.AnimationCompleteListener;

import java.util.ArrayList;

public class Whitehead extends KlondikeDeal1 {

    public Whitehead() {}

    /**
     * initialDeal waits for this listener instead of the inherited dealCompleteListener.
     */
    final AnimationCompleteListener dealCompleteListener7 = () -> onFlipComplete();

    private void onFlipComplete() {
        Debugging.logDebug(getLogTag(), "mDealComplete.onAnimationComplete()");

        // The deal-preview broadcast goes out only when preview is enabled, on the first deal
        // (restarts == 0) and not on tablets.
        if (isDealPreviewEnabled() && restarts == 0 && !Utils.isTablet()) {
            final Intent i = new Intent("com.quabetra.solitaire.dealpreview");
            sendBroadcastIntent(i);
        }
    }

    /**
     * Tries to move the held card automatically and returns true only when it did. A single card
     * goes first to a foundation: an ace to the first empty one of foundation1 to foundation4, any
     * other card to the first foundation whose top is its suit and one rank lower. Otherwise the
     * card goes to a tableau whose top is the same colour and one rank above it, or, with no such
     * tableau, to the first empty one.
     */
    @Override
    public boolean hasDragRestriction() {

        if (heldCard == null) {
            return false;
        }

        // Foundations only take a single held card:
        //
        if (heldCard.nextCard == null) {

            Stack dest = null;
            if (heldCard.rank == 1) {

                // Try to play an Ace to an empty foundation:
                //
                if (foundation1.isEmpty()) {
                    dest = foundation1;
                }
                else if (foundation2.isEmpty()) {
                    dest = foundation2;
                }
                else if (foundation3.isEmpty()) {
                    dest = foundation3;
                }
                else if (foundation4.isEmpty()) {
                    dest = foundation4;
                }

            }
            else if (heldCard.isSameSuitAs(foundation1.lastCard) && heldCard.isOneRankAbove(foundation1.lastCard)) {
                dest = foundation1;
            }
            else if (heldCard.isSameSuitAs(foundation2.lastCard) && heldCard.isOneRankAbove(foundation2.lastCard)) {
                dest = foundation2;
            }
            else if (heldCard.isSameSuitAs(foundation3.lastCard) && heldCard.isOneRankAbove(foundation3.lastCard)) {
                dest = foundation3;
            }
            else if (heldCard.isSameSuitAs(foundation4.lastCard) && heldCard.isOneRankAbove(foundation4.lastCard)) {
                dest = foundation4;
            }

            if (dest != null) {
                // Preparation:
                //
                pushUndoState();

                // A card leaving a foundation has its waste score taken back before addWasteScore
                // credits the new foundation.
                if (heldCard.stack.equals(foundation1) ||
                        heldCard.stack.equals(foundation2) ||
                        heldCard.stack.equals(foundation3) ||
                        heldCard.stack.equals(foundation4)) {
                    subtractWasteScore();
                }

                addMove();
                addWasteScore();
                moveHeldCardTo(dest);
                return true;
            }
        }

        // Try a neighboring tableau card
        //

        // Prefer the matching tableau with the most face-up cards:
        Stack lastTableau = null;
        // Ties keep the earlier pile. Example: holding the 7 of hearts, with tableaus topped by
        // the 8 of diamonds (3 face-up cards) and the 8 of hearts (5 face-up), the 8 of hearts
        // pile is chosen.
        for (final Stack stack : tableauStacks) {
            if (stack.lastCard != null &&
                heldCard.isSameColor(stack.lastCard) &&
                stack.lastCard.isOneRankAbove(heldCard)) {

                if (lastTableau == null || stack.countCards(1) > lastTableau.countCards(1)) {
                    lastTableau = stack;
                }
            }
        }

        if (lastTableau == null) {
            for (final Stack col : tableauStacks) {
                if (col.isEmpty()) {
                    lastTableau = col;
                    break;
                }
            }
        }

        // Check if we can drop the card:
        //
        if (lastTableau != null && isRunValid(heldCard)) {
            // Only a held same-suit run reaches this move; tableau moves add no waste score,
            // unlike foundation moves.
            pushUndoState();

            if (heldCard.stack.equals(foundation1) ||
                    heldCard.stack.equals(foundation2) ||
                    heldCard.stack.equals(foundation3) ||
                    heldCard.stack.equals(foundation4)) {
                subtractWasteScore();
            }
            addMove();
            moveHeldCardTo(lastTableau);
            return true;
        }

        return false;
    }

    /**
     * Left empty, so no waste pile setting is added to prefs for this game.
     */
    @Override
    protected void addWastePileSetting(final ArrayList<SettingItem> prefs) {
    }

    /**
     * A single card is a valid run. In a longer run each card must share the suit of the card
     * after it and be one rank above it: 9, 8, 7 of spades passes, but 9 of spades then 8 of clubs
     * fails at the first pair. Null is invalid.
     */
    @Override
    protected boolean isRunValid(Card run) {
        if (run == null) {
            return false;
        }
        // Check if the held card sequence is properly built:
        //
        boolean valid = true;
        Card next = run;

        while (next.nextCard != null) {
            if (valid && next.isOneRankAbove(next.nextCard) && next.isSameSuitAs(next.nextCard)) {
                valid = true;
            }
            else {
                valid = false;
                break;
            }
            next = next.nextCard;
        }

        return valid;
    }

    /**
     * Reports whether card has any destination, without moving it. A single card is playable on a
     * pile in wasteStacks (an ace on an empty pile, or same suit one rank above the top). Any
     * empty tableau then makes every card playable; otherwise some tableau topped by the same
     * colour one rank higher is needed. Run validity is not checked here.
     */
    @Override
    boolean canPlayCard(Card card) {

        if (card == null) {
            return false;
        }

        Stack tableau = null;

        // Determine first if the single card can be played on a foundation:
        //
        if (card.nextCard == null) {
            Stack foundation = null;
            if (card.rank == 1) {
                for (final Stack s : wasteStacks) {
                    if (s.isEmpty()) {
                        foundation = s;
                        break;
                    }
                }
            } else {
                for (final Stack s : wasteStacks) {
                    if (card.isSameSuitAs(s.lastCard) &&
                            card.isOneRankAbove(s.lastCard)) {
                        foundation = s;
                        break;
                    }
                }
            }

            if (foundation != null) {
                // Card can be played to foundation:
                //
                return true;
            }
        }

        // Try to match a free tableau:
        //
        for (final Stack stack : tableauStacks) {
            if (stack.isEmpty()) {
                tableau = stack;
                break;
            }
        }

        // See if we can "close" a gap:
        //
        if (tableau == null) {
            // Only whether some pile matches decides the result; which matching pile is kept does
            // not matter.
            for (final Stack stack : tableauStacks) {
                if (stack.lastCard != null &&
                        card.isSameColor(stack.lastCard) &&
                        stack.lastCard.isOneRankAbove(card)) {

                    if (tableau == null || stack.countCards(1) > tableau.countCards(1)) {
                        tableau = stack;
                    }
                }
            }
        }

        return tableau != null;
    }

    @Override
    public int getGameType() {
        return 42;
    }

    @Override
    protected int getTableauStackType() {
        return 17;
    }

    @Override
    protected int getWasteFanStep() {
        return Constants.largePadding + Constants.mediumPadding;
    }

    @Override
    protected int getStockHeight() {
        return 2 * Constants.extraLargePadding + Utils.dpToPixels(16.0);
    }

    @Override
    protected void createStock(final Context context) {
        // Zero offsets stack all stock cards on one point, and autoFlip stays off.
        stock = createStack(context, 0);
        stock.shownOffsetY = 0;
        stock.hiddenOffsetY = 0;
        stock.autoFlip = false;
    }

    @Override
    protected void touchOnStock() {
        // Any held card is released first; with an empty stock the tap does nothing else.
        // Otherwise undo is pushed and the top stock card is raised above the other views before
        // moving to the waste.
        clearHeldCard();

        if (!stock.isEmpty()) {
            pushUndoState();
            Utils.playSound(R.raw.dealnext);
            stock.lastCard.bringToFront();
            moveCardSequence(stock.lastCard, waste, 1, true);
            addMove();
        }
    }

    @Override
    protected void touchOnTableau(Stack stack, Card card) {

        // Empty piles accept any held card or run with no rank check; a card coming off a
        // foundation has its waste score taken back.
        if (stack.isEmpty()) {
            // Drop a held card on the empty tableau pile:
            //
            if (heldCard != null) {
                pushUndoState();
                addMove();
                if (heldCard.stack.equals(foundation1) ||
                        heldCard.stack.equals(foundation2) ||
                        heldCard.stack.equals(foundation3) ||
                        heldCard.stack.equals(foundation4)) {
                    subtractWasteScore();
                }
                moveHeldCardTo(stack);
            }
            else {
                clearHeldCard();
            }
            return;
        }

        if (card != null) {
            // Tapping a card in face state 2 holds the first card after it in face state 1, or
            // null if there is none.
            if (card.faceState == 2) {
                // Skip to the next face up and "hold" the card:
                //
                while (card != null && card.faceState != 1) {
                    card = card.nextCard;
                }
                setHeldCard(card);
                return;
            }
        }

        // With nothing held, the tapped card is held. A held card whose colour matches a pile top
        // one rank higher moves onto that pile; any other tap switches the hold to the tapped
        // card.
        if (heldCard == null) {
            setHeldCard(card);
        }
        else if (heldCard.isSameColor(stack.lastCard) &&
                stack.lastCard.isOneRankAbove(heldCard)) {
            // Can drop the held card on this tableau:
            //
            pushUndoState();
            addMove();
            if (heldCard.stack.equals(foundation1) ||
                    heldCard.stack.equals(foundation2) ||
                    heldCard.stack.equals(foundation3) ||
                    heldCard.stack.equals(foundation4)) {
                subtractWasteScore();
            }
            moveHeldCardTo(stack);
        }
        else {
            setHeldCard(card);
        }
    }

    @Override
    protected String getLogTag() {
        return "Whitehead";
    }

    @Override
    public boolean hasWasteFan() {
        return false;
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");

        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        Utils.playSound(R.raw.cardflip);

        // Columns get 1 to 7 cards, 28 in all, each face up; with animation the delays run from 1
        // to 28.
        int i = 1;
        final boolean animate = Preferences.isDealAnimation();

        // Tableau column 1:
        //
        dealFaceUpCard(tableau1, animate ? i++ : 0);

        // Tableau column 2:
        //
        dealFaceUpCard(tableau2, animate ? i++ : 0);
        dealFaceUpCard(tableau2, animate ? i++ : 0);

        // Tableau column 3:
        //
        int t3 = 0;
        while (t3 < 3) {
            dealFaceUpCard(tableau3, animate ? i++ : 0);
            t3++;
        }

        // Tableau column 4:
        //
        int t4 = 0;
        while (t4 < 4) {
            dealFaceUpCard(tableau4, animate ? i++ : 0);
            t4++;
        }

        // Tableau column 5:
        //
        int t5 = 0;
        while (t5 < 5) {
            dealFaceUpCard(tableau5, animate ? i++ : 0);
            t5++;
        }

        // Tableau column 6:
        //
        int t6 = 0;
        while (t6 < 6) {
            dealFaceUpCard(tableau6, animate ? i++ : 0);
            t6++;
        }

        // Tableau column 7:
        //
        int t7 = 0;
        while (t7 < 7) {
            dealFaceUpCard(tableau7, animate ? i++ : 0);
            t7++;
        }

        // Draw all remaining cards:
        //
        Card card = deck.popTop();
        while (card != null) {
            stock.addCard(card);
            card = deck.popTop();
        }

        subtractDeckPenalty(1);
        broadcastStatusUpdate();

        if (animate) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener7);
        } else {
            dealCompleteListener7.onAnimationComplete();
        }
    }

    /**
     * Does nothing while hints from an earlier call remain. Hints are collected in the order
     * stock, tableaus, waste and capped at three: the stock top always counts when present, each
     * tableau adds at most one card, and the waste counts only if room is left. An empty tableau
     * makes canPlayCard true for any card, so the face-up cards of the first piles are then
     * hinted.
     */
    @Override
    public void showCardHints() {
        Debugging.logDebug(getLogTag(), "showCardHints()");

        if (!cardHints.isEmpty()) {
            Debugging.logWarning(getLogTag(), "Hints already shown.");
            return;
        }

        clearHeldCard();

        // Stock pile:
        //
        if (!stock.isEmpty()) {
            stock.lastCard.highlight();
            cardHints.add(stock.lastCard);
        }

        for (final Stack stack : tableauStacks) {
            final Card topCard = stack.getTopFaceUpCard();
            if (cardHints.size() < 3) {
                // For each pile, the first card of the face-up run is tried first (it needs a
                // valid run and a destination), then the top card against the foundations through
                // tryPlayToFoundation, then the top card for any destination.
                if (canPlayCard(topCard) && isRunValid(topCard)) {
                    topCard.highlight();
                    cardHints.add(topCard);
                } else if (tryPlayToFoundation(stack.lastCard, false, 0)) {
                    stack.lastCard.highlight();
                    cardHints.add(stack.lastCard);
                } else if (canPlayCard(stack.lastCard)) {
                    stack.lastCard.highlight();
                    cardHints.add(stack.lastCard);
                }
            }
        }

        // Waste pile:
        //
        if (cardHints.size() < 3) {
            if (waste != null && canPlayCard(waste.lastCard)) {
                waste.lastCard.highlight();
                cardHints.add(waste.lastCard);
            }
        }
    }

    @Override
    public boolean canMoveCard(Card card) {
        // No interaction while busy:
        //
        if (QuabetraApp.isBusy()) {
            // Nothing may be moved while the app is busy or when the card has no stack. In the
            // waste fan only the last card moves, and anything else moves only when it starts a
            // same-suit run.
            return false;
        }

        if (card == null) {
            return false;
        }

        if (card.stack == null) {
            return false;
        }

        if (wasteFan != null && wasteFan.equals(card.stack) && card.nextCard != null) {
            return false;
        }

        return isRunValid(card);
    }

    @Override
    public boolean canDropCard(Card stackCard, Stack destStack) {
        Debugging.logDebug(getLogTag(), "canDropCard, card=" + stackCard + ", destStack=" + destStack);

        if (stackCard == null)
            return false;

        // Drops back onto the card's own stack or onto the stock are refused, and stock cards may
        // go only to the waste.
        if (stackCard.stack.equals(destStack)) {
            return false;
        }

        if (destStack.equals(stock)) {
            return false;
        } else if (stackCard.stack.equals(stock) && !destStack.equals(waste)) {
            return false;
        }

        Stack dest = null;
        // Foundation check for single cards only; in the condition below && binds tighter than ||,
        // so it means an ace on an empty pile, or a same-suit card one rank above the top.
        if (stackCard.nextCard == null) {

            // See if we can play this card on the destination foundation:
            if (wasteStacks.contains(destStack) &&
                    (stackCard.rank == 1 && destStack.isEmpty() ||
                    stackCard.isSameSuitAs(destStack.lastCard) &&
                    stackCard.isOneRankAbove(destStack.lastCard))) {
                return true;
            }
        }

        // See if we can play the card on one of the tableau pile:
        //
        if (tableauStacks.contains(destStack) && destStack.isEmpty()) {
            // An empty tableau accepts any card or run; a non-empty one needs its top to be the
            // same colour and one rank above the dropped card.
            dest = destStack;
        } else if (tableauStacks.contains(destStack) && destStack.lastCard != null &&
                stackCard.isSameColor(destStack.lastCard) &&
                destStack.lastCard.isOneRankAbove(stackCard)) {
            dest = destStack;
        }

        return dest != null;
    }

}
