/*
 * Runs a seven-column game on top of AbsSpider. layoutGame builds seven tableau columns, one stack
 * registered in foundationStacks that receives the undealt cards, and one stock stack, and
 * initialDeal then fills them. Taps go through onStackChanged and automatic moves through
 * hasDragRestriction, and canDropCard checks drops. All three accept only a King onto an empty
 * column, or a card onto another column whose top card is the same suit and one rank higher. Every
 * accepted move pushes an undo state before moving the card and counts a move afterwards.
 * onFoundationEmptied sends cards from that extra stack to the columns face up, one per column.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.content.Intent;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.AnimationCompleteListener;
import com.quabetra.solitaire.view.GameBoard;

public class Scorpion extends AbsSpider {
    /**
     * The seven columns, in the order they are added to tableauStacks and dealt in initialDeal;
     * the first four start with three placeCard cards below their face-up cards.
     */
    protected Stack tableau1;
    protected Stack tableau2;
    protected Stack tableau3;
    protected Stack tableau4;
    protected Stack tableau5;
    protected Stack tableau6;
    protected Stack tableau7;
    /**
     * Compared in hasDragRestriction so that a card held from this stack skips the automatic move.
     */
    protected Stack wastePile;

    @Override
    public int getGameType() {
        return 16;
    }

    @Override
    protected String getLogTag() {
        return "Scorpion";
    }

    @Override
    public int getColumnCount() {
        return 7;
    }

    @Override
    protected void resetStackFlags() {
        super.resetStackFlags();
        // Resets tableau1's shown offset to the default, then gives the first four columns a
        // hidden offset equal to it, so their three covered cards fan out as far as face-up cards
        // do.
        tableau1.shownOffsetY = Stack.defaultShownOffsetY;
        tableau1.hiddenOffsetY = tableau1.shownOffsetY;
        tableau2.hiddenOffsetY = tableau1.shownOffsetY;
        tableau3.hiddenOffsetY = tableau1.shownOffsetY;
        tableau4.hiddenOffsetY = tableau1.shownOffsetY;
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context context = gameBoard.getContext();
        gameBoard.removeAllViews();

        // The lists are cleared and nextStackId is reset so that a repeated layout starts stack
        // ids from zero and does not keep stacks from the previous board.
        tableauStacks.clear();
        stockStacks.clear();
        foundationStacks.clear();
        stacks.clear();
        nextStackId = 0;
        tapToPlay = isTapToPlay();

        tableau1 = createStack(context, 13);
        // Only the first four columns get a hidden offset equal to the shown offset, matching
        // resetStackFlags.
        tableau1.hiddenOffsetY = tableau1.shownOffsetY;
        tableau2 = createStack(context, 13);
        tableau2.hiddenOffsetY = tableau2.shownOffsetY;
        tableau3 = createStack(context, 13);
        tableau3.hiddenOffsetY = tableau3.shownOffsetY;
        tableau4 = createStack(context, 13);
        tableau4.hiddenOffsetY = tableau4.shownOffsetY;
        tableau5 = createStack(context, 13);
        tableau6 = createStack(context, 13);
        tableau7 = createStack(context, 13);

        tableauStacks.add(tableau1);
        tableauStacks.add(tableau2);
        tableauStacks.add(tableau3);
        tableauStacks.add(tableau4);
        tableauStacks.add(tableau5);
        tableauStacks.add(tableau6);
        tableauStacks.add(tableau7);

        // With zero offsets and autoFlip off, the cards in this stack pile exactly on top of each
        // other and stay as dealt. Adding it to foundationStacks is what lets findOpenFoundation
        // and findLastOpenFoundation reach it.
        Stack wastePile = createStack(context, 0);
        wastePile.shownOffsetY = 0;
        wastePile.hiddenOffsetY = 0;
        wastePile.autoFlip = false;
        foundationStacks.add(wastePile);

        Stack stock = createStack(context, 15);
        stock.shownOffsetY = 0;
        stock.hiddenOffsetY = 0;
        stock.autoFlip = false;
        stockStacks.add(stock);

        // posX and posY are read after applyLayout, because that call is what assigns the stack
        // positions.
        applyLayout(false);

        posX = wastePile.position.x;
        posY = wastePile.position.y;
    }

    /**
     * Returns true once it has dealt with the held card and false when no column fits. A King goes
     * to the first empty column. Any other card goes to the first column other than its own whose
     * top card is one rank higher in the same suit; for example, a held 7 of hearts moves onto an
     * 8 of hearts.
     */
    @Override
    public boolean hasDragRestriction() {
        if (heldCard == null) {
            return false;
        }

        if (heldCard.stack.equals(wastePile)) {
            return false;
        }
        // A King returns true even when no column is empty, and in that case no card moves.
        if (heldCard.rank == 13) {
            for (Stack stack : tableauStacks) {
                if (stack.isEmpty()) {
                    pushUndoState();
                    moveHeldCardTo(stack);
                    addMove();
                    // completeRunListener is registered to run once the move animation ends.
                    QuabetraApp.addAnimationCompleteListener(completeRunListener);
                    break;
                }
            }
            return true;
        } else {
            for (Stack stack : tableauStacks) {
                if (heldCard.stack.equals(stack)) {
                    continue;
                }
                if (stack.lastCard != null && stack.lastCard.isOneRankAbove(heldCard) && stack.lastCard.isSameSuitAs(heldCard)) {
                    pushUndoState();
                    moveHeldCardTo(stack);
                    addMove();
                    // Only the same-suit move adds waste score; the King branch above does not.
                    addWasteScore();
                    QuabetraApp.addAnimationCompleteListener(completeRunListener);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing unless findLastOpenFoundation returns a stack. The held card is cleared and an
     * undo state is pushed before any card moves, so a single undo reverses the whole spread.
     */
    @Override
    protected void onFoundationEmptied() {
        Stack stack = findLastOpenFoundation();
        if (stack == null) {
            return;
        }

        clearHeldCard();
        pushUndoState();
        Utils.playSound(R.raw.card_place1);

        // Delays run 10, 20, … 70 across the seven columns, so the cards land one after another.
        int delay = 10;
        for (Stack tableauStack : tableauStacks) {
            // lastCard is read afresh for each column. The loop stops early once it is null, so a
            // short stack fills only the leftmost columns.
            Card card = stack.lastCard;
            if (card == null) {
                break;
            }
            // Face state 1 is the state onStackChanged requires before a card can be picked up.
            card.setFaceState(1);
            tableauStack.moveCardWithDelay(card, delay, false);
            delay += 10;
        }

        addMove();
    }

    @Override
    protected void onStackChanged(Stack stack, Card card) {
        // 1. clicked on an empty tableau stack, move King to the empty spot, if any
        // 2. clicked on tableau stack, move a single card to any other tableau stack, if it fits
        // 3. pick up a card by default
        if (stack.isEmpty()) {
            // An empty column accepts only a held King; a tap there with anything else just drops
            // the selection.
            if (heldCard != null && heldCard.rank == 13) {
                pushUndoState();
                moveHeldCardTo(stack);
                addMove();
            } else {
                clearHeldCard();
            }
        } else {
            // The held card must come from a different column and sit one rank below the tapped
            // column's top card, in the same suit.
            if (heldCard != null && !heldCard.stack.equals(stack) && stack.lastCard.isOneRankAbove(heldCard) && stack.lastCard.isSameSuitAs(heldCard)) {
                pushUndoState();
                moveHeldCardTo(stack);
                addMove();
                addWasteScore();
            } else if (card != null && card.faceState == 1) {
                setHeldCard(card);
            } else {
                clearHeldCard();
            }
        }

        // The listener is registered after every tap, including taps that only select or clear a
        // card.
        QuabetraApp.addAnimationCompleteListener(completeRunListener);
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");

        // Without a deck the deal is skipped; nothing is placed and no completion listener is
        // registered.
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        boolean animate = Preferences.isDealAnimation();
        // With animation each card gets the next delay step (1, 2, 3 …), so the 49 tableau cards
        // land in deal order. Without animation every delay is 0.
        int delay = 1;

        Utils.playSound(R.raw.card_place2);

        Card card;
        // Columns 1–4 each get three cards through placeCard and then four through dealFaceUpCard.
        // Columns 5–7 get seven face-up cards each, which makes 12 + 16 + 21 = 49 cards in the
        // tableau.
        for (int i = 0; i < 3; i++) {
            card = deck.popTop();
            if (animate) {
                placeCard(card, tableau1, delay++);
            } else {
                placeCard(card, tableau1, 0);
            }
        }

        for (int i = 0; i < 4; i++) {
            if (animate) {
                dealFaceUpCard(tableau1, delay++);
            } else {
                dealFaceUpCard(tableau1, 0);
            }
        }

        for (int i = 0; i < 3; i++) {
            card = deck.popTop();
            if (animate) {
                placeCard(card, tableau2, delay++);
            } else {
                placeCard(card, tableau2, 0);
            }
        }

        for (int i = 0; i < 4; i++) {
            if (animate) {
                dealFaceUpCard(tableau2, delay++);
            } else {
                dealFaceUpCard(tableau2, 0);
            }
        }

        for (int i = 0; i < 3; i++) {
            card = deck.popTop();
            if (animate) {
                placeCard(card, tableau3, delay++);
            } else {
                placeCard(card, tableau3, 0);
            }
        }

        for (int i = 0; i < 4; i++) {
            if (animate) {
                dealFaceUpCard(tableau3, delay++);
            } else {
                dealFaceUpCard(tableau3, 0);
            }
        }

        for (int i = 0; i < 3; i++) {
            card = deck.popTop();
            if (animate) {
                placeCard(card, tableau4, delay++);
            } else {
                placeCard(card, tableau4, 0);
            }
        }

        for (int i = 0; i < 4; i++) {
            if (animate) {
                dealFaceUpCard(tableau4, delay++);
            } else {
                dealFaceUpCard(tableau4, 0);
            }
        }

        for (int i = 0; i < 7; i++) {
            if (animate) {
                dealFaceUpCard(tableau5, delay++);
            } else {
                dealFaceUpCard(tableau5, 0);
            }
        }

        for (int i = 0; i < 7; i++) {
            if (animate) {
                dealFaceUpCard(tableau6, delay++);
            } else {
                dealFaceUpCard(tableau6, 0);
            }
        }

        for (int i = 0; i < 7; i++) {
            if (animate) {
                dealFaceUpCard(tableau7, delay++);
            } else {
                dealFaceUpCard(tableau7, 0);
            }
        }

        // deal the remaining cards
        for (card = deck.popTop(); card != null; card = deck.popTop()) {
            // The leftover cards are added directly with addCard, with no delay or animation.
            Stack stack = findOpenFoundation();
            stack.addCard(card);
        }

        // The deck penalty is applied once per deal, before the status broadcast, so listeners see
        // the updated score.
        subtractDeckPenalty(1);
        broadcastStatusUpdate();


        // Without deal animation the completion handler runs at once, unless a saved game is
        // being restored.
        if (animate) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener5);
        } else {
            if (!Utils.isRestoringGame()) {
                dealCompleteListener5.onAnimationComplete();
            }
        }
    }

    /**
     * Broadcasts the deal-preview intent only when the preview is enabled and restarts is 0.
     */
    private void onFlipComplete() {
        Debugging.logDebug(getLogTag(), "mDealComplete.onAnimationComplete()");

        if (isDealPreviewEnabled() && restarts == 0) {
            Intent intent = new Intent("com.quabetra.solitaire.dealpreview");
            sendBroadcastIntent(intent);
        }
    }

    /**
     * Completion handler for initialDeal. It is either registered for the end of the deal
     * animation or called directly.
     */
    AnimationCompleteListener dealCompleteListener5 = () -> onFlipComplete();

    /**
     * Uses the same rules as the tap and auto-move paths. Dropping into the card's own stack, or
     * onto any non-tableau stack, is refused. For example, a 5 of spades may drop on a 6 of spades
     * but not on a 6 of clubs, and a King only on an empty column.
     */
    @Override
    public boolean canDropCard(Card card, Stack destinationStack) {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destinationStack);

        // don't allow card to be located in the same stack
        if (card.stack.equals(destinationStack)) {
            return false;
        }

        Stack canSlideOnto = null;

        if (card.rank == 13) {
            if (tableauStacks.contains(destinationStack) && destinationStack.isEmpty()) {
                canSlideOnto = destinationStack;
            }
        } else {
            if (tableauStacks.contains(destinationStack)) {
                if (destinationStack.lastCard != null && card.isSameSuitAs(destinationStack.lastCard) && destinationStack.lastCard.isOneRankAbove(card)) {
                    canSlideOnto = destinationStack;
                }
            }
        }

        return canSlideOnto != null;
    }
}
