/*
 * Plays a two-deck patience with eight foundation stacks (held in wasteStacks), five tableau
 * stacks, a stock and a face-up waste pile. layoutGame builds and registers the stacks.
 * initialDeal then seeds one card on each foundation, puts 12 cards on the stock and the rest on
 * the waste pile, and chains dealCompleteListener and flipCompleteListener to flip cards and send
 * the preview broadcast. A card goes onto a foundation only when it is a top card, of opposite
 * color and one rank above that foundation's top card; tryPlaceCard, dropOnFoundation,
 * hasDragRestriction and canDropCard each apply this test. Taps and drops both end in
 * onStackTapped, which either selects a card or moves the held one, depending on the kind of stack
 * hit.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.content.Intent;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.AnimationCompleteListener;
import com.quabetra.solitaire.view.GameBoard;

public class Fanny extends Game {

    /**
     * Holds every card left after the deal, all face up. Only its top card can be selected, and
     * that card may be dropped on any tableau stack with no rank check.
     */
    protected Stack wastePile;
    /**
     * Receives 12 cards in the deal. autoFlipTableau flips its top card, which can then be played
     * to a foundation just like a tableau top.
     */
    protected Stack stock;
    /**
     * All eight are added to wasteStacks in this order, so a card that fits several foundations
     * goes to the lowest-numbered one. Cards on them can never be moved again (see canMoveCard).
     */
    protected Stack foundation1, foundation2, foundation3, foundation4, foundation5, foundation6, foundation7, foundation8;
    /**
     * These start empty and are filled only from the waste pile; all five must be empty for
     * isGameWon.
     */
    protected Stack tableau1, tableau2, tableau3, tableau4, tableau5;

    /**
     * onDealComplete registers this listener, so it runs after the flips started by
     * autoFlipTableau.
     */
    final AnimationCompleteListener flipCompleteListener = this::onFlipComplete;
    private void onFlipComplete() {
        Debugging.logDebug(getLogTag(), "mFlipComplete.onAnimationComplete()");
        // The preview broadcast goes out only for the first deal of a game (no restarts), only
        // when enabled, and not while a saved game is restored.
        if (isDealPreviewEnabled() && (restarts == 0) && !Utils.isRestoringGame()) {
            sendBroadcastIntent(new Intent("com.quabetra.solitaire.dealpreview"));
        }
    }

    /**
     * Runs after the deal animations end, or is called directly from initialDeal when animation is
     * off and no saved game is being restored.
     */
    final AnimationCompleteListener dealCompleteListener = this::onDealComplete;
    private void onDealComplete() {
        Debugging.logDebug(getLogTag(), "mDealComplete.onAnimationComplete()");
        // The flips are started before the flip listener is added.
        autoFlipTableau();
        QuabetraApp.addAnimationCompleteListener(flipCompleteListener);
    }

    @Override
    void autoFlipTableau() {
        super.autoFlipTableau();
        // With deal animation, the stock's top card is flipped through doAutoFlip; otherwise its
        // face state is set directly. The stock is expected to hold a card here, since the deal
        // gives it 12.
        if (Preferences.isDealAnimation()) {
            stock.doAutoFlip();
        }
        else {
            stock.lastCard.setFaceState(1);
        }
    }

    /**
     * Returns true when the single held card was sent straight to a foundation, so the drag counts
     * as done. For a card lifted from foundations 1 to 4, the waste score is taken off before it
     * is added again.
     */
    @Override
    public boolean hasDragRestriction() {
        if (heldCard == null)
            return false;
        if (heldCard.nextCard != null)
            return false; // only top card

        Stack targetStack = null;

        // Uses the first foundation, in wasteStacks order, whose top card this card is of opposite
        // color to and one rank above.
        for (Stack stack : wasteStacks) {
            if (heldCard.isOppositeColorOf(stack.lastCard) && heldCard.isOneRankAbove(stack.lastCard)) {
                targetStack = stack;
                break;
            }
        }

        if (targetStack != null) {
            // The undo state is saved before the score, move count or card changes.
            pushUndoState();
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) ||
                    heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                subtractWasteScore();
            }
            addMove();
            addWasteScore();
            moveHeldCardTo(targetStack);
            return true;
        }

        return false;
    }

    @Override
    public void dropCard(Card card, Stack destStack) {
        Debugging.logError(getLogTag(), "dropCard, card=" + card + ", destStack=" + destStack);
        card.setDidMove(true);
        if (!hasStarted()) {
            broadcastStartGame();
        }
        // onStackTapped runs with tap-to-play off for this drop, and the user setting is put back
        // afterwards.
        boolean oldTapToPlay = tapToPlay;
        tapToPlay = false;
        setHeldCard(card);
        onStackTapped(destStack, destStack.lastCard);
        tapToPlay = oldTapToPlay;
    }

    /**
     * The faceState argument only goes to takeCard; the dealt card is always set to face state 1
     * and placed with no delay.
     */
    void dealCardTo(Stack stack, int kind, int faceState) {
        Card card = deck.takeCard(kind, faceState);
        card.setFaceState(1);
        placeCard(card, stack, 0);
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context context = gameBoard.getContext();

        gameBoard.removeAllViews();
        tableauStacks.clear();
        wasteStacks.clear();
        stacks.clear();
        nextStackId = 0;
        tapToPlay = isTapToPlay();

        // Eight foundations with a target of 13 each make 104 cards.
        foundation1 = createStack(context, 1); foundation1.targetCount = 13; foundation1.shownOffsetY = 0;
        foundation2 = createStack(context, 1); foundation2.targetCount = 13; foundation2.shownOffsetY = 0;
        foundation3 = createStack(context, 1); foundation3.targetCount = 13; foundation3.shownOffsetY = 0;
        foundation4 = createStack(context, 1); foundation4.targetCount = 13; foundation4.shownOffsetY = 0;
        foundation5 = createStack(context, 1); foundation5.targetCount = 13; foundation5.shownOffsetY = 0;
        foundation6 = createStack(context, 1); foundation6.targetCount = 13; foundation6.shownOffsetY = 0;
        foundation7 = createStack(context, 1); foundation7.targetCount = 13; foundation7.shownOffsetY = 0;
        foundation8 = createStack(context, 1); foundation8.targetCount = 13; foundation8.shownOffsetY = 0;

        tableau1 = createStack(context, 17);
        tableau2 = createStack(context, 17);
        tableau3 = createStack(context, 17);
        tableau4 = createStack(context, 17);
        tableau5 = createStack(context, 17);

        wastePile = createStack(context, 0); wastePile.shownOffsetY = 0; wastePile.hiddenOffsetY = 0; wastePile.autoFlip = false;

        stock = createStack(context, 0);

        // The order of this list sets the scan order in tryPlaceCard and hasDragRestriction and
        // the left-to-right order of the tablet foundation row.
        wasteStacks.add(foundation1);
        wasteStacks.add(foundation2);
        wasteStacks.add(foundation3);
        wasteStacks.add(foundation4);
        wasteStacks.add(foundation5);
        wasteStacks.add(foundation6);
        wasteStacks.add(foundation7);
        wasteStacks.add(foundation8);
        tableauStacks.add(tableau1);
        tableauStacks.add(tableau2);
        tableauStacks.add(tableau3);
        tableauStacks.add(tableau4);
        tableauStacks.add(tableau5);

        applyLayout(false);
        // posX and posY are copied after applyLayout, so they pick up any position it sets on the
        // waste pile.
        posX = wastePile.position.x;
        posY = wastePile.position.y;
    }

    /**
     * Check only: with isMove false, tryPlaceCard changes no stack.
     */
    public boolean canMoveToFoundation(Card card) {
        return tryPlaceCard(card, false, 0);
    }

    /**
     * Moves with no delay. It returns false for null, so callers can pass the lastCard of an empty
     * stack.
     */
    public boolean moveToFoundation(Card card) {
        return tryPlaceCard(card, true, 0);
    }

    /**
     * Shared by the check (isMove false) and the move. Null, non-top and kind-2 cards are
     * rejected. While isUndoing the card is only appended, with no animation, move count or score,
     * which the simulation in canAutoplayToWin relies on.
     */
    protected boolean tryPlaceCard(Card card, boolean isMove, int delay) {
        if (card == null)
            return false;
        if (card.nextCard != null)
            return false; // only top card
        if (card.faceState == 2)
            return false;
        // Staggered placement is used only on tablets; on phones every move is immediate.
        if (!Utils.isTablet()) {
            delay = 0;
        }
        Stack targetStack = null;

        for (Stack stack : wasteStacks) {
            if (card.isOppositeColorOf(stack.lastCard) && card.isOneRankAbove(stack.lastCard)) {
                targetStack = stack;
                break;
            }
        }

        if (targetStack != null) {
            // A check (isMove false) still returns true below, but moves nothing.
            if (isMove) {
                if (!isUndoing) {
                    targetStack.placeCardDelayed(card, delay);
                    clearHeldCard();
                    addMove();
                    addWasteScore();
                }
                else {
                    targetStack.appendCard(card);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public int getGameType() {
        return 33;
    }

    /**
     * Handles a tap on a foundation. A held card with cards on top of it, no held card, or a card
     * that does not fit all end in clearHeldCard. A fitting card is moved with an undo state, a
     * move count and a score.
     */
    protected void dropOnFoundation(Stack targetStack) {
        if ((heldCard != null) && (heldCard.nextCard != null)) {
            clearHeldCard();
            return;
        }
        if ((heldCard != null) && heldCard.isOppositeColorOf(targetStack.lastCard) && heldCard.isOneRankAbove(targetStack.lastCard)) {
            pushUndoState();
            moveHeldCardTo(targetStack);
            addMove();
            addWasteScore();
        }
        else {
            clearHeldCard();
        }
    }

    /**
     * Tapping the stock only selects its top card; a later tap on a foundation plays it.
     */
    protected void selectReserveCard() {
        setHeldCard(stock.lastCard);
    }

    protected void selectWasteCard() {
        setHeldCard(wastePile.lastCard);
    }

    /**
     * With nothing held, tapping a tableau selects that stack's top card, which need not be the
     * tapped card. A card held from the waste pile is moved onto the tableau with no rank check. A
     * card held from elsewhere is swapped for the tapped stack's top card, and tapping an empty
     * tableau (card null) leaves the selection as it is.
     */
    protected void dropOnTableau(Stack targetStack, Card card) {
        if (heldCard == null) {
            if ((card != null) && (card.stack != null)) {
                setHeldCard(card.stack.lastCard);
            }
            return;
        } else {
            if (heldCard.stack.equals(wastePile)) {
                pushUndoState();
                moveHeldCardTo(targetStack);
                // There is no addWasteScore here, because only foundation moves score.
                addMove();
                return;
            }

            if ((card != null) && (card.stack != null)) {
                setHeldCard(card.stack.lastCard);
                return;
            }
        }
    }

    @Override
    int countCards() {
        int count = 0;
        if (wastePile != null) {
            count += wastePile.countCards(3);
        }
        if (stock != null) {
            count += stock.countCards(3);
        }
        for (Stack stack : tableauStacks) {
            count += stack.countCards(3);
        }
        for (Stack stack : wasteStacks) {
            count += stack.countCards(3);
        }
        return count;
    }

    @Override
    public int getDeckCount() {
        return 2;
    }

    @Override
    public int getColumnCount() {
        // Eight columns match the eight foundations and the width from getTableauWidth.
        return 8;
    }

    @Override
    protected String getLogTag() {
        return "Fanny";
    }

    @Override
    protected void onLayoutPhone(boolean animate) {
        int padding = Constants.smallPadding;
        // Width of eight columns with seven gaps (see getTableauWidth). Example: largePadding 100 and
        // mediumPadding 10 give w = 870, so on a 1080-wide screen the row starts at 540 - 435 =
        // 105.
        int w = getTableauWidth();
        int leftMargin = Constants.tinyPadding;
        int gap = Constants.extraLargePadding + Utils.dpToPixels(4);

        foundation1.setPosition(leftMargin, padding, animate);
        // Each foundation sits one gap below the previous one, so foundation1 must be placed
        // first.
        foundation2.setPosition(leftMargin, foundation1.position.y + gap, animate);
        foundation3.setPosition(leftMargin, foundation2.position.y + gap, animate);
        foundation4.setPosition(leftMargin, foundation3.position.y + gap, animate);

        // One card width plus a tiny margin in from the right edge of the screen.
        int rightMargin = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
        foundation5.setPosition(rightMargin, padding, animate);
        // Foundations 5 to 8 take their y from foundations 1 to 4, so the two columns line up row
        // by row and must be placed after them.
        foundation6.setPosition(rightMargin, foundation1.position.y + gap, animate);
        foundation7.setPosition(rightMargin, foundation2.position.y + gap, animate);
        foundation8.setPosition(rightMargin, foundation3.position.y + gap, animate);

        if (!isReverseLayout()) {
            int x = (Utils.getScreenWidth() / 2) - (w / 2);
            // Continuing the example, the tableaus land at 105, 205, 305, 405 and 505, each one
            // largePadding apart.
            tableau1.setPosition(x, padding, animate);
            tableau2.setPosition(tableau1.position.x + Constants.largePadding, padding, animate);
            tableau3.setPosition(tableau2.position.x + Constants.largePadding, padding, animate);
            tableau4.setPosition(tableau3.position.x + Constants.largePadding, padding, animate);
            tableau5.setPosition(tableau4.position.x + Constants.largePadding, padding, animate);

            // The stock is flush with the right end of the w span, at 540 + 435 - 100 = 875, and
            // the waste pile sits 1.5 card widths to its left, at 725.
            x = (Utils.getScreenWidth() / 2) + (w / 2) - Constants.largePadding;
            stock.setPosition(x, padding, animate);

            x -= Constants.largePadding + (Constants.largePadding / 2);
            wastePile.setPosition(x, padding, animate);
        }
        else {
            // Mirrored order: the stock at the left end, the waste pile 1.5 card widths to its
            // right, then the tableaus another 1.5 card widths on.
            int x = (Utils.getScreenWidth() / 2) - (w / 2);
            stock.setPosition(x, padding, animate);

            x += Constants.largePadding + (Constants.largePadding / 2);
            wastePile.setPosition(x, padding, animate);

            x += Constants.largePadding + (Constants.largePadding / 2);
            tableau1.setPosition(x, padding, animate);
            tableau2.setPosition(tableau1.position.x + Constants.largePadding, padding, animate);
            tableau3.setPosition(tableau2.position.x + Constants.largePadding, padding, animate);
            tableau4.setPosition(tableau3.position.x + Constants.largePadding, padding, animate);
            tableau5.setPosition(tableau4.position.x + Constants.largePadding, padding, animate);
        }
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        boolean doAnimation = Preferences.isDealAnimation();
        Utils.playSound(R.raw.card_turn);
        // Each foundation gets one face-up card chosen by kind, two foundations per kind.
        dealCardTo(foundation1, 1, 1);
        dealCardTo(foundation2, 1, 1);
        dealCardTo(foundation3, 4, 1);
        dealCardTo(foundation4, 4, 1);
        dealCardTo(foundation5, 2, 1);
        dealCardTo(foundation6, 2, 1);
        dealCardTo(foundation7, 3, 1);
        dealCardTo(foundation8, 3, 1);

        int delay = 1;
        // Take the next 12 cards from the deck and place them on the stock
        for (int i = 0; i < 12; i++) {
            Card card = deck.popTop();
            // With animation, each stock card gets the next delay, 1 through 12, so the cards
            // arrive one after another.
            placeCard(card, stock, doAnimation ? delay++ : 0);
        }

        Card lastCard = deck.popTop();
        // popTop returns null once the deck is used up, which ends the loop. A 104-card deck puts
        // 104 - 8 - 12 = 84 cards on the waste pile.
        while (lastCard != null) {
            // Place the remaining cards face up on the waste pile
            lastCard.bringToFront();
            lastCard.setFaceState(1);
            wastePile.addCard(lastCard);
            lastCard = deck.popTop();
        }

        subtractDeckPenalty(2);
        broadcastStatusUpdate();

        // Without animation the deal-complete work runs at once, unless a saved game is being
        // restored.
        if (doAnimation) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
        }
        else if (!Utils.isRestoringGame()) {
            dealCompleteListener.onAnimationComplete();
        }
    }

    @Override
    protected void onLayoutTablet(boolean animate) {
        int cardPad = Constants.mediumPadding;
        int padding = Utils.dpToPixels(16);
        int w = getTableauWidth();

        int startFoundation = (Utils.getScreenWidth() / 2) - (w / 2);
        int foundationX = startFoundation;

        for (Stack stack : wasteStacks) {
            stack.setPosition(foundationX, padding, animate);
            foundationX = stack.position.x + Constants.largePadding + cardPad;
        }

        // The second row sits extraLargePadding plus four cardPad gaps below the foundation row.
        int tableauY = foundation1.position.y + Constants.extraLargePadding + (cardPad * 4);
        int x;
        if (!isReverseLayout()) {
            tableau1.setPosition(startFoundation, tableauY, animate);
            tableau2.setPosition(tableau1.position.x + Constants.largePadding + cardPad, tableauY, animate);
            tableau3.setPosition(tableau2.position.x + Constants.largePadding + cardPad, tableauY, animate);
            tableau4.setPosition(tableau3.position.x + Constants.largePadding + cardPad, tableauY, animate);
            tableau5.setPosition(tableau4.position.x + Constants.largePadding + cardPad, tableauY, animate);
            x = (Utils.getScreenWidth() / 2) + (w / 2) - Constants.largePadding;
            stock.setPosition(x, tableauY, animate);
            x -= Constants.largePadding + (Constants.largePadding / 2);
            wastePile.setPosition(x, tableauY, animate);
        }
        else {
            x = startFoundation;
            stock.setPosition(x, tableauY, animate);
            x += Constants.largePadding + (Constants.largePadding / 2);
            wastePile.setPosition(x, tableauY, animate);
            x += Constants.largePadding + (Constants.largePadding / 2);
            // In the same example, the reversed row puts the stock at 105, the waste pile at 255
            // and tableau1 at 405.
            tableau1.setPosition(x, tableauY, animate);
            tableau2.setPosition(tableau1.position.x + Constants.largePadding + cardPad, tableauY, animate);
            tableau3.setPosition(tableau2.position.x + Constants.largePadding + cardPad, tableauY, animate);
            tableau4.setPosition(tableau3.position.x + Constants.largePadding + cardPad, tableauY, animate);
            tableau5.setPosition(tableau4.position.x + Constants.largePadding + cardPad, tableauY, animate);
        }
    }

    @Override
    public boolean autoplayToFoundations() {
        pushUndoState();

        boolean didSomething = true;
        boolean foundAMove = false;
        while (didSomething) {
            didSomething = false;

            for (Stack tableau : tableauStacks) {
                if (moveToFoundation(tableau.lastCard))
                    didSomething = true;
            }
            if (moveToFoundation(wastePile.lastCard))
                didSomething = true;
            if (moveToFoundation(stock.lastCard))
                didSomething = true;

            if (didSomething)
                foundAMove = true;
        }

        if (foundAMove) {
            Utils.playSound(R.raw.card_foundation);
            // Auto-flip every stack
            for (Stack stack : stacks) {
                stack.doAutoFlip();
            }
        }
        else {
            cancelUndo();
        }

        if (!hasStarted()) {
            broadcastStartGame();
        }

        return false;
    }

    @Override
    public int getTableauWidth() {
        return (Constants.largePadding * 8) + (Constants.mediumPadding * 7);
    }

    @Override
    public boolean canAutoplay() {
        for (Stack tableau : tableauStacks) {
            if (canMoveToFoundation(tableau.lastCard))
                return true;
        }
        if (canMoveToFoundation(wastePile.lastCard))
            return true;
        if (canMoveToFoundation(stock.lastCard))
            return true;
        return false;
    }

    @Override
    public boolean canAutoplayToWin() {
        if (!hasStarted()) {
            Debugging.logDebug(getLogTag(), "canAutoplayToWin(), not started");
            return false;
        }
        Debugging.logDebug(getLogTag(), "canAutoplayToWin(), begin check");
        long start = System.currentTimeMillis();

        isUndoing = true;
        pushUndoState();
        boolean isSoundEnabled = Preferences.isSoundEnabled();
        Preferences.setSoundMuted(true);

        boolean didSomething = true;
        while (didSomething) {
            didSomething = false;

            for (Stack tableau : tableauStacks) {
                if (moveToFoundation(tableau.lastCard))
                    didSomething = true;
            }
            if (moveToFoundation(wastePile.lastCard))
                didSomething = true;
            if (moveToFoundation(stock.lastCard))
                didSomething = true;
        }

        boolean canWin = isGameWon(false);

        // Puts back the sound setting that was read before muting.
        Preferences.setSoundMuted(!isSoundEnabled);
        undo(QuabetraApp.getAppContext());
        undoCount--; // Don't count this undo

        long end = System.currentTimeMillis();
        long duration = end - start;
        boolean isWon = canWin;
        Debugging.logDebug(getLogTag(), "canAutoplayToWin() took " + duration + "ms, canWin=" + isWon);
        // isUndoing stays set until after the undo call.
        isUndoing = false;
        return isWon;
    }

    @Override
    public boolean canMoveCard(Card card) {
        if (QuabetraApp.isBusy())
            return false;
        if ((card == null) || (card.faceState == 2) || (card.nextCard != null))
            return false;

        // Cards on the waste stacks can never move
        return !wasteStacks.contains(card.stack);
    }

    @Override
    public boolean canDropCard(Card card, Stack targetStack) {
        if (card == null)
            return false;

        // Cards on the waste stacks can never move
        if (wasteStacks.contains(card.stack))
            return false;

        if (card.stack.equals(wastePile) && tableauStacks.contains(targetStack)) {
            return true;
        }

        return card.isOppositeColorOf(targetStack.lastCard) && card.isOneRankAbove(targetStack.lastCard);
    }

    @Override
    public void onStackTapped(Stack destStack, Card destCard) {
        if (tableauStacks.contains(destStack)) {
            dropOnTableau(destStack, destCard);
        }
        else if (wasteStacks.contains(destStack)) {
            dropOnFoundation(destStack);
        }
        else if (destStack.equals(wastePile)) {
            selectWasteCard();
        }
        else if (destStack.equals(stock)) {
            selectReserveCard();
        }
        if (!hasStarted()) {
            broadcastStartGame();
        }
    }

    @Override
    public boolean isGameWon(boolean showDialog) {
        if (showDialog && QuabetraApp.isBusy())
            return false;
        if (deck == null || deck.isEmpty())
            return false;

        for (Stack stack : tableauStacks) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        if (!wastePile.isEmpty())
            return false;
        if (!stock.isEmpty())
            return false;
        return true;
    }
}
