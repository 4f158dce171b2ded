/*
 * Implements the shared board and rules of an eight-column FreeCell-style solitaire on top of
 * Game: layoutGame builds four foundations (kept in wasteStacks), four free cells and eight
 * tableau columns, and initialDeal deals 52 face-up cards across the columns. Taps and drags
 * arrive through onStackTapped or dropCard, which route by the list holding the target stack to
 * dropOnTableau for foundations, dropOnFreeCell for free cells, or the onDropOnColumn hook for
 * columns. tryMoveCard holds the foundation rule and is reused by hints, autoplay and the win
 * check. animateUnstack runs a timed park-and-restack animation guarded by the app's busy state,
 * and several protected hooks return fixed defaults here.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

/**
 * The sixteen stack fields and the freeCells, tableauStacks and wasteStacks lists are all cleared
 * and refilled by layoutGame, so any code reading them must run after it.
 */
public abstract class AbsFreeCell extends Game {

    Stack tableau1;
    Stack tableau2;
    Stack tableau3;
    Stack tableau4;
    Stack tableau5;
    Stack tableau6;
    Stack tableau7;
    Stack tableau8;
    Stack freeCell1;
    Stack freeCell2;
    Stack freeCell3;
    Stack freeCell4;
    /**
     * The four foundations; layoutGame puts them in wasteStacks, so the wasteStacks checks in this
     * class are checks for a foundation.
     */
    Stack foundation1;
    Stack foundation2;
    Stack foundation3;
    Stack foundation4;

    /**
     * Set from isTapToReserve on every layoutGame call, alongside tapToPlay.
     */
    boolean tapToReserve;

    /**
     * Free cells in the order freeCell1 to freeCell4; findFreeStack and the autoplay and hint
     * loops scan them in this order, so the lowest-numbered empty cell is used first.
     */
    ArrayList<Stack> freeCells = new ArrayList();

    @Override
    public void dropCard(Card c, Stack newStack) {
        Debugging.logError(getLogTag(), "dropCard, card=" + c + ", destStack=" + newStack);
        c.setDidMove(true);

        // A drag can be the first action of a game, so it starts the game here as well as in
        // onStackTapped.
        if (!hasStarted())
            broadcastStartGame();

        // tapToPlay is cleared while the drop goes through onStackTapped and restored afterwards.
        // The held card is set first because the drop handlers act on heldCard.
        boolean oldTapToPlay = tapToPlay;
        tapToPlay = false;

        setHeldCard(c);
        onStackTapped(newStack, newStack.lastCard);

        tapToPlay = oldTapToPlay;
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        // Rebuilds the board from scratch: views and every stack list are cleared and stack ids
        // restart at 0, so repeated calls do not accumulate stacks.
        GameBoard gb = QuabetraApp.getGameBoard();
        Context context = gb.getContext();
        gb.removeAllViews();
        tableauStacks.clear();
        wasteStacks.clear();
        freeCells.clear();
        stacks.clear();
        nextStackId = 0;

        // The tap preferences are re-read on each layout, so a changed setting takes effect when
        // the board is rebuilt.
        tapToPlay = isTapToPlay();
        tapToReserve = isTapToReserve();

        foundation1 = createStack(context, 1);
        // 13 is the number of ranks in one suit, ace to king, which is what tryMoveCard and
        // dropOnTableau let a foundation collect.
        foundation1.targetCount = 13;
        foundation1.shownOffsetY = 0;
        foundation2 = createStack(context, 1);
        foundation2.targetCount = 13;
        foundation2.shownOffsetY = 0;
        foundation3 = createStack(context, 1);
        foundation3.targetCount = 13;
        foundation3.shownOffsetY = 0;
        foundation4 = createStack(context, 1);
        foundation4.targetCount = 13;
        foundation4.shownOffsetY = 0;

        freeCell1 = createStack(context, 14);
        freeCell1.shownOffsetY = 0;
        freeCell2 = createStack(context, 14);
        freeCell2.shownOffsetY = 0;
        freeCell3 = createStack(context, 14);
        freeCell3.shownOffsetY = 0;
        freeCell4 = createStack(context, 14);
        freeCell4.shownOffsetY = 0;

        tableau1 = createStack(context, 17);
        tableau2 = createStack(context, 17);
        tableau3 = createStack(context, 17);
        tableau4 = createStack(context, 17);
        tableau5 = createStack(context, 17);
        tableau6 = createStack(context, 17);
        tableau7 = createStack(context, 17);
        tableau8 = createStack(context, 17);

        // Insertion order matters: tryMoveCard takes the first matching foundation, so an ace
        // always goes to the lowest-numbered empty foundation.
        wasteStacks.add(foundation1);
        wasteStacks.add(foundation2);
        wasteStacks.add(foundation3);
        wasteStacks.add(foundation4);
        freeCells.add(freeCell1);
        freeCells.add(freeCell2);
        freeCells.add(freeCell3);
        freeCells.add(freeCell4);
        tableauStacks.add(tableau1);
        tableauStacks.add(tableau2);
        tableauStacks.add(tableau3);
        tableauStacks.add(tableau4);
        tableauStacks.add(tableau5);
        tableauStacks.add(tableau6);
        tableauStacks.add(tableau7);
        tableauStacks.add(tableau8);

        // Runs once every stack field and list is filled; onLayoutPhone and onLayoutTablet
        // dereference all sixteen stack fields.
        applyLayout(false);

        posX = Utils.getScreenWidth();
        posY = Constants.smallPadding;
    }

    /**
     * True when the card could go to a foundation right now; nothing is moved because doMove is
     * false.
     */
    public boolean canAutoMove(Card card) {
        return tryMoveCard(card, false, 0);
    }

    /**
     * Hook deciding whether a card may head toward the free cells; unless overridden,
     * showCardHints offers no sequence or free-cell hints.
     */
    protected boolean canMoveToFreeCell(Card card) {
        return false;
    }

    /**
     * Hook for multi-card moves; with this default, canMoveCard lets a tableau card move only when
     * it is the last card of its column.
     */
    protected boolean canMoveAsSequence(Card card) {
        return false;
    }

    /**
     * Counts both empty free cells and empty tableau columns as room for parking cards. Example:
     * two empty cells and one empty column give 3, enough for canMoveCard to allow a card with
     * three cards below it.
     */
    protected int countEmptyFreeCells() {
        int count = 0;
        for (Stack stack : freeCells) {
            if (stack.isEmpty())
                count++;
        }

        for (Stack stack : tableauStacks) {
            if (stack.isEmpty())
                count++;
        }

        return count;
    }

    /**
     * Attempts to move a card.
     *
     * @param card A card to move to a destination waste stack
     * @param doMove If true card will be moved.
     * @return True if the specified card may be moved to a waste stack.
     */
    protected boolean tryMoveCard(Card card, boolean doMove, int delay) {
        // Callers pass stack.lastCard directly, so this also covers stacks that have no last card.
        if (card == null)
            return false;

        if (card.nextCard != null)
            return false; // no sequences

        if (card.faceState == 2)
            return false;

        // With animations off, the stagger that autoplay builds up is dropped so every card is
        // placed at once.
        if (!Utils.isAnimationEnabled())
            delay = 0;

        Stack destStack = null;

        // aces go to foundations
        if (card.rank == 1) {
            // Scans foundations in wasteStacks order and takes the first empty one.
            for (Stack stack : wasteStacks) {
                if (stack.isEmpty()) {
                    destStack = stack;
                    break;
                }
            }
        }
        else {
            // A non-ace needs a foundation whose top card has the same suit and is exactly one
            // rank lower, e.g. the 5 of hearts goes only onto the 4 of hearts.
            for (Stack stack : wasteStacks) {
                if (card.isSameSuitAs(stack.lastCard)
                        && card.isOneRankAbove(stack.lastCard)) {
                    destStack = stack;
                    break;
                }
            }
        }

        // The result reports that a destination exists whether or not doMove was set, so one
        // method answers both "can it move" and "move it".
        if (destStack != null) {
            if (doMove) {
                // Normal play places the card after the delay, clears the selection and updates
                // move count and score. During canAutoplayToWin isUndoing is set, so the card goes
                // through moveCardSequence without the addMove and addWasteScore calls, and the
                // undo that follows reverts it.
                if (!isUndoing) {
                    destStack.placeCardDelayed(card, delay);
                    clearHeldCard();
                    addMove();
                    addWasteScore();
                }
                else {
                    moveCardSequence(card, destStack, 1, false);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    int countCards() {
        int count = 0;
        for (Stack stack : tableauStacks) {
            count += stack.countCards(3);
        }

        for (Stack stack : wasteStacks) {
            count += stack.countCards(3);
        }

        for (Stack stack : freeCells) {
            count += stack.countCards(3);
        }

        return count;
    }

    @Override
    public int getColumnCount() {
        // Matches the eight tableau columns created in layoutGame.
        return 8;
    }

    private boolean shouldShowIllegalMovePopup() {
        // The preference key is suffixed with the game type, so each variant keeps its own
        // setting; it defaults to showing the popup.
        return Utils.getBooleanPreference("prefIllegalMovesPopup" + getGameType(), true);
    }

    void showIllegalMoveMessage() {
        if (!shouldShowIllegalMovePopup())
            return;

        // The board's Context is cast to AppCompatActivity to reach the string resource and
        // fragment manager, so the board must be hosted by such an activity or the cast throws
        // ClassCastException.
        AppCompatActivity act = (AppCompatActivity)QuabetraApp.getGameBoard().getContext();
        // Height is chosen in dp, taller on tablets, and converted to pixels before going into the
        // fragment's arguments.
        int popupHeight = Utils.isTablet() ? 280 : 200;
        Bundle bundle = new Bundle();
        bundle.putString("message", act.getString(R.string.message_illegal_move));
        bundle.putInt("height", Utils.dpToPixels(popupHeight));
        Message popup = new Message();
        popup.setArguments(bundle);
        popup.show(act.getSupportFragmentManager(), "message");
    }

    protected boolean shouldAnimateUnstack() {
        // Per-game-type preference for the unstack animation, off by default.
        return Utils.getBooleanPreference("prefUnstackAnimation" + getGameType(), false);
    }

    /**
     * Finds a parking spot for animateUnstack, preferring empty free cells over empty columns and
     * skipping any stack already in the given list; returns null when none is left.
     */
    private Stack findFreeStack(ArrayList stacks) {
        for (Stack stack : freeCells) {
            if (stack.isEmpty() && !stacks.contains(stack))
                return stack;
        }

        for (Stack stack : tableauStacks) {
            if (stack.isEmpty() && !stacks.contains(stack))
                return stack;
        }

        return null;
    }

    /**
     * Runs the unstack animation: cards above heldCard are parked on spare stacks, then everything
     * is restacked onto destStack. beginBusy here is matched by endBusy in finishAnimation, and
     * while busy, canMoveCard, autoplayToFoundations and onStackTapped do nothing. heldCard must be in its own
     * stack, because the removal loop stops only when it reaches that card.
     */
    void animateUnstack(Stack destStack) {
        int animCount = QuabetraApp.beginBusy();
        Log.d(getLogTag(), "doUnstackAnimation(), animCount=" + animCount);

        Stack fromStack = heldCard.stack;
        ArrayList cards = new ArrayList();
        // Cards above heldCard are removed top-first, so cards ends up in reverse of their column
        // order; restackCards walks it backwards to restore that order.
        while (!fromStack.lastCard.equals(heldCard)) {
            cards.add(fromStack.lastCard);
            fromStack.removeCard(fromStack.lastCard);
        }

        Utils.playSound(R.raw.card_turn_array);
        Debugging.logDebug(getLogTag(), "Start unstack step...");
        int delay = 0;
        int totalDelay = 0;
        int cardDelay = 0;

        // destStack is seeded into the exclusion list so no card is parked on the target, and each
        // used spare is added so every card gets its own empty stack.
        ArrayList usedStacks = new ArrayList();
        usedStacks.add(destStack);
        for (Object obj : cards) {
            Card card = (Card) obj;
            Stack freeStack = findFreeStack(usedStacks);
            // A card that finds no free stack is not parked or animated here, but it stays in
            // cards and is still restacked onto destStack later.
            if (freeStack != null) {
                // Each card's delay is two-thirds of its getStackLayer value, and the next card is
                // posted two-thirds of that later. Example: values of 300 give cardDelay 200,
                // posts at 0 and 133, and totalDelay 400 for two cards.
                cardDelay = freeStack.getStackLayer(card) * 2 / 3;
                final int finalCardDelay = cardDelay;
                final Stack finalFreeStack = freeStack;
                final Card finalCard = card;

                usedStacks.add(freeStack);
                QuabetraApp.postDelayed(() -> moveToEmptyStack(finalCard, finalFreeStack, finalCardDelay), delay);
                totalDelay += cardDelay;
                delay += cardDelay * 2 / 3;
            }
        }

        // restacking starts half a step before the last card has landed
        totalDelay -= cardDelay / 2;
        // Continuing the example, 400 minus 100 posts restackCards at 300 ms.
        final int finalHeldCardDelay = totalDelay;
        // heldCard is captured and cleared before the restack is posted, so no card is selected
        // during the animation and restackCards works from its own copy.
        final Card finalAnimCard = heldCard;
        heldCard = null;
        final ArrayList finalCards = cards;
        final Stack finalDestStack = destStack;
        QuabetraApp.postDelayed(() -> restackCards(finalAnimCard, finalDestStack, finalCards), finalHeldCardDelay);
    }

    /**
     * Parking step of the unstack animation; it and moveToTableau both call moveCardWithDelay with
     * true and differ only in the log line.
     */
    private void moveToEmptyStack(Card card, Stack stack, int delay) {
        Debugging.logDebug(getLogTag(), "move " + card +" to empty stack");
        stack.moveCardWithDelay(card, delay, true);
    }

    private void restackCards(Card animCard, Stack destStack, ArrayList cards) {
        Debugging.logDebug(getLogTag(), "Start restack step...");
        // The held card moves first, and the first parked card is posted only after the held
        // card's own delay. Example: held-card delay 200 and a parked card with cardDelay 210 give
        // a post at 200, totalDelay max(200, 410) = 410, and the next post at 305.
        int delay = destStack.getStackLayer(animCard) * 2 / 3;
        int totalDelay = delay;

        moveToTableau(animCard, destStack, delay);

        // Walks cards from the end, i.e. starting with the card that sat directly above heldCard,
        // rebuilding the original order on destStack.
        for (int c = cards.size() - 1; c >= 0; c--) {
            Card card = (Card) cards.get(c);
            int cardDelay = destStack.getStackLayer(card) * 2 / 3;
            final Card finalCard = card;
            final Stack finalDestStack = destStack;
            final int cardAnimDelay = cardDelay;
            QuabetraApp.postDelayed(() -> moveToTableau(finalCard, finalDestStack, cardAnimDelay), delay);
            totalDelay = Math.max(totalDelay, delay + cardDelay);
            delay += cardDelay / 2;
        }

        // endBusy is posted once the held card and every parked card have started moving, counted
        // from the start of the restack.
        QuabetraApp.postDelayed(this::finishAnimation, totalDelay);
    }

    private void moveToTableau(Card card, Stack stack, int delay) {
        Debugging.logDebug(getLogTag(), "move " + card +" to tableau");
        stack.moveCardWithDelay(card, delay, true);
    }

    private void finishAnimation() {
        Debugging.logDebug(getLogTag(), "final decrementAnimatingObjects");
        QuabetraApp.endBusy();
    }

    /**
     * Moves the held card onto a waste stack, or picks up its top card.
     *
     * @param dest A waste stack
     */
    protected void dropOnTableau(Stack dest) {
        // Reached from onStackTapped when dest is a foundation; with no card held, the tap picks
        // up the foundation's top card instead of dropping.
        if (heldCard != null) {
            if (heldCard.nextCard != null) {// no sequences moved on this game, one card at a time
                clearHeldCard();
                return;
            }
            
            // An empty foundation accepts only an ace; any other held card is released without a
            // move.
            if (dest.isEmpty()) {
                // only aces can go to an empty stack
                if (heldCard.rank == 1) {
                    // pushUndoState comes before the move so undo restores the prior position.
                    // Score is added only when the card comes from outside the foundations, so
                    // moving a card between foundations does not score twice.
                    pushUndoState();
                    if (!wasteStacks.contains(heldCard.stack))
                        addWasteScore();
                    
                    moveHeldCardTo(dest);
                    addMove();
                }
                else {
                    clearHeldCard();
                }
            }
            else {
                // card must be of the same suit and adjacent in rank
                if (heldCard.isSameSuitAs(dest.lastCard) &&
                        heldCard.isOneRankAbove(dest.lastCard)) {
                    pushUndoState();
                    if (!wasteStacks.contains(heldCard.stack))
                        addWasteScore();
                    
                    moveHeldCardTo(dest);
                    addMove();
                }
                else {
                    // A rejected drop just releases the card; this method does not show the
                    // illegal-move popup.
                    clearHeldCard();
                }
            }
        }
        else {
            setHeldCard(dest.lastCard);
        }
    }

    /**
     * Free cells hold one card: a drop succeeds only on an empty cell, and in every other case the
     * tap selects the cell's own card instead.
     */
    protected void dropOnFreeCell(Stack dest) {
        if (heldCard != null) {
            if (heldCard.nextCard != null) {// no sequences moved on this game, one card at a time
                setHeldCard(dest.lastCard);
                return;
            }
            
            if (dest.isEmpty()) {
                pushUndoState();
                
                // Taking a card back off any foundation reverses the score it earned there,
                // mirroring addWasteScore in tryMoveCard and dropOnTableau.
                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2)
                        || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4))
                    subtractWasteScore();

                moveHeldCardTo(dest);
                addMove();
            }
            else {
                setHeldCard(dest.lastCard);
            }
        }
        else {
            setHeldCard(dest.lastCard);;
        }
    }

    /**
     * Empty hook for taps and drops on tableau columns, so unless overridden, cards cannot be
     * placed onto columns.
     */
    protected void onDropOnColumn(Stack dest, Card startCard) {
    }

    @Override
    protected void onLayoutPhone(boolean shouldAnimate) {
        // Eight largePadding widths with seven mediumPadding gaps. Example: largePadding 100 and
        // mediumPadding 10 px give 870; on a 1080 px screen tableauStartX is 105 and the columns
        // sit at 105, 215, ..., 875.
        int topRowWidth = Constants.mediumPadding * 7 + Constants.largePadding * 8;
        // Foundations and free cells stand as two vertical columns centred on the board height,
        // each pile extraLargePadding tall with 2 dp gaps; topEdge is clamped so a short board
        // does not push them above smallPadding.
        int leftColumnHeight = Constants.extraLargePadding * 4 + Utils.dpToPixels(2.0) * 3; // four piles
        int topEdge = QuabetraApp.getGameBoard().getBoardHeight() / 2 - leftColumnHeight / 2;
        int pileOffsetY = Constants.extraLargePadding + Utils.dpToPixels(2.0);
        if (topEdge < Constants.smallPadding)
            topEdge = Constants.smallPadding;

        if (!isReverseLayout()) {
            int leftEdge = Constants.tinyPadding;
            foundation1.setPosition(leftEdge, topEdge, shouldAnimate);
            foundation2.setPosition(leftEdge, foundation1.position.y + pileOffsetY, shouldAnimate);
            foundation3.setPosition(leftEdge, foundation2.position.y + pileOffsetY, shouldAnimate);
            foundation4.setPosition(leftEdge, foundation3.position.y + pileOffsetY, shouldAnimate);

            // Free cells take their y from the foundations just placed, so foundations must be
            // positioned first, and both side columns stay level row by row.
            int rightEdge = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            freeCell1.setPosition(rightEdge, topEdge, shouldAnimate);
            freeCell2.setPosition(rightEdge, foundation1.position.y + pileOffsetY, shouldAnimate);
            freeCell3.setPosition(rightEdge, foundation2.position.y + pileOffsetY, shouldAnimate);
            freeCell4.setPosition(rightEdge, foundation3.position.y + pileOffsetY, shouldAnimate);
        }
        else {
            // Reverse layout swaps sides: foundations on the right, free cells on the left.
            int rightEdge = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            foundation1.setPosition(rightEdge, topEdge, shouldAnimate);
            foundation2.setPosition(rightEdge, foundation1.position.y + pileOffsetY, shouldAnimate);
            foundation3.setPosition(rightEdge, foundation2.position.y + pileOffsetY, shouldAnimate);
            foundation4.setPosition(rightEdge, foundation3.position.y + pileOffsetY, shouldAnimate);

            int leftEdge = Constants.tinyPadding;
            freeCell1.setPosition(leftEdge, topEdge, shouldAnimate);
            freeCell2.setPosition(leftEdge, foundation1.position.y + pileOffsetY, shouldAnimate);
            freeCell3.setPosition(leftEdge, foundation2.position.y + pileOffsetY, shouldAnimate);
            freeCell4.setPosition(leftEdge, foundation3.position.y + pileOffsetY, shouldAnimate);
        }

        // Tableau columns are centred horizontally and all start smallPadding from the top,
        // between the two side columns.
        int tableauDefaultTop = Constants.smallPadding;
        int tableauStartX = Utils.getScreenWidth() / 2 - topRowWidth / 2;
        int xOffset = Constants.largePadding + Constants.mediumPadding;
        tableau1.setPosition(tableauStartX, tableauDefaultTop, shouldAnimate);
        tableau2.setPosition(tableau1.position.x + xOffset, tableauDefaultTop, shouldAnimate);
        tableau3.setPosition(tableau2.position.x + xOffset, tableauDefaultTop, shouldAnimate);
        tableau4.setPosition(tableau3.position.x + xOffset, tableauDefaultTop, shouldAnimate);
        tableau5.setPosition(tableau4.position.x + xOffset, tableauDefaultTop, shouldAnimate);
        tableau6.setPosition(tableau5.position.x + xOffset, tableauDefaultTop, shouldAnimate);
        tableau7.setPosition(tableau6.position.x + xOffset, tableauDefaultTop, shouldAnimate);
        tableau8.setPosition(tableau7.position.x + xOffset, tableauDefaultTop, shouldAnimate);
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        // Without a deck nothing is dealt and the deal-complete listener is never fired.
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        Utils.playSound(R.raw.card_turn);
        boolean animate = Preferences.isDealAnimation();
        // velocity is 0 when deal animation is off; otherwise it starts at 1 and rises by one per
        // card across all columns, so the 52 cards get values 1 to 52 in deal order.
        int velocity = animate ? 1 : 0;
        // deal to tableau
        for (int i = 0; i < 7; i++, velocity = animate ? velocity+1 : 0) { // deals seven cards each tableau
            // Columns 1 to 4 get seven cards and columns 5 to 8 get six: 4*7 + 4*6 = 52, all face
            // up.
            dealFaceUpCard(tableau1, velocity);
        }

        for (int i = 0; i < 7; i++, velocity = animate ? velocity+1 : 0) { // deals seven cards each tableau
            dealFaceUpCard(tableau2, velocity);
        }

        for (int i = 0; i < 7; i++, velocity = animate ? velocity+1 : 0) { // deals seven cards each tableau
            dealFaceUpCard(tableau3, velocity);
        }

        for (int i = 0; i < 7; i++, velocity = animate ? velocity+1 : 0) { // deals seven cards each tableau
            dealFaceUpCard(tableau4, velocity);
        }

        for (int i = 0; i < 6; i++, velocity = animate ? velocity+1 : 0) { // deals six cards each tableau
            dealFaceUpCard(tableau5, velocity);
        }

        for (int i = 0; i < 6; i++, velocity = animate ? velocity+1 : 0) { // deals six cards each tableau
            dealFaceUpCard(tableau6, velocity);
        }

        for (int i = 0; i < 6; i++, velocity = animate ? velocity+1 : 0) { // deals six cards each tableau
            dealFaceUpCard(tableau7, velocity);
        }

        for (int i = 0; i < 6; i++, velocity = animate ? velocity+1 : 0) { // deals six cards each tableau
            dealFaceUpCard(tableau8, velocity);
        }

        subtractDeckPenalty(1);
        broadcastStatusUpdate();

        // When animating, the listener fires after the deal animations finish; without animation
        // it runs at once; while a game is being restored, neither path runs.
        if (animate && !Utils.isRestoringGame()) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
        }
        else if (!Utils.isRestoringGame()) {
            dealCompleteListener.onAnimationComplete();
        }
    }

    @Override
    protected void onLayoutTablet(boolean shouldAnimate) {
        // Tablet layout puts foundations and free cells on one row above the tableau, spaced
        // largePadding plus half a mediumPadding apart: foundations grow right from the row's left
        // edge and free cells grow left from its right edge, swapped when reversed.
        int topRowWidth = Constants.mediumPadding * 7 + Constants.largePadding * 8;
        int topEdge = Utils.dpToPixels(16.0);
        int boardCenterX = Utils.getScreenWidth() / 2;
        int rowStartX = boardCenterX - topRowWidth / 2;

        if (!isReverseLayout()) {
            foundation1.setPosition(rowStartX, topEdge, shouldAnimate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + Constants.mediumPadding / 2, topEdge, shouldAnimate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + Constants.mediumPadding / 2, topEdge, shouldAnimate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + Constants.mediumPadding / 2, topEdge, shouldAnimate);

            int rightEdge = Utils.getScreenWidth() / 2 + topRowWidth / 2;
            freeCell4.setPosition(rightEdge - Constants.largePadding, topEdge, shouldAnimate);
            freeCell3.setPosition(freeCell4.position.x - Constants.largePadding - Constants.mediumPadding / 2, topEdge, shouldAnimate);
            freeCell2.setPosition(freeCell3.position.x - Constants.largePadding - Constants.mediumPadding / 2, topEdge, shouldAnimate);
            freeCell1.setPosition(freeCell2.position.x - Constants.largePadding - Constants.mediumPadding / 2, topEdge, shouldAnimate);
        }
        else {
            freeCell1.setPosition(rowStartX, topEdge, shouldAnimate);
            freeCell2.setPosition(freeCell1.position.x + Constants.largePadding + Constants.mediumPadding / 2, topEdge, shouldAnimate);
            freeCell3.setPosition(freeCell2.position.x + Constants.largePadding + Constants.mediumPadding / 2, topEdge, shouldAnimate);
            freeCell4.setPosition(freeCell3.position.x + Constants.largePadding + Constants.mediumPadding / 2, topEdge, shouldAnimate);

            int rightEdge = Utils.getScreenWidth() / 2 + topRowWidth / 2;
            foundation4.setPosition(rightEdge - Constants.largePadding, topEdge, shouldAnimate);
            foundation3.setPosition(foundation4.position.x - Constants.largePadding - Constants.mediumPadding / 2, topEdge, shouldAnimate);
            foundation2.setPosition(foundation3.position.x - Constants.largePadding - Constants.mediumPadding / 2, topEdge, shouldAnimate);
            foundation1.setPosition(foundation2.position.x - Constants.largePadding - Constants.mediumPadding / 2, topEdge, shouldAnimate);
        }

        // The tableau starts below the top row by extraLargePadding plus four mediumPadding gaps,
        // so both branches must place foundation1 before this line.
        int tableauEdge = foundation1.position.y + Constants.extraLargePadding + Constants.mediumPadding * 4;
        int tableauStartX = Utils.getScreenWidth() / 2 - topRowWidth / 2;
        int curX = tableauStartX;

        // Column spacing follows tableauStacks order, with the same step as the phone layout.
        for (Stack stack : tableauStacks) {
            stack.setPosition(curX, tableauEdge, shouldAnimate);
            curX = stack.position.x + Constants.largePadding + Constants.mediumPadding;
        }
    }

    /**
     * Walks down through nextCard while each card is one rank above the next and of the other
     * colour, and returns the card just after the first link that breaks this. Example: 9 of
     * spades, 8 of hearts, 8 of clubs stops at the hearts-clubs link and returns the 8 of clubs,
     * from which showCardHints resumes its search.
     */
    private Card findSequenceHead(Card card) {
        if (card == null)
            return null;

        boolean done = true;
        while(card != null && done) {
            done = true;
            if (!card.isOneRankAbove(card.nextCard) || card.isSameColor(card.nextCard))
                done = false;
            card = card.nextCard;
        }
        
        return card;
    }

    /**
     * Compares rank and suit instead of object identity, so an equal card already in cardHints
     * counts as hinted.
     */
    private boolean isHinted(Card card) {
        for (Card hint : cardHints) {
            if (hint.rank == card.rank && hint.suit == card.suit)
                return true;
        }
        return false;
    }

    @Override
    public void showCardHints() {
        Debugging.logDebug(getLogTag(), "showCardHints()");
        if (!cardHints.isEmpty()) {
            Debugging.logWarning(getLogTag(), "Hints already shown.");
            return;
        }
        
        // The selection is cleared so a highlighted hint does not compete with a held card.
        clearHeldCard();
        // Each column contributes at most one hint, since both hint branches break out of the
        // inner loop, and the search stops once three hints are found.
        for (Stack stack : tableauStacks) {
            Card card = stack.getTopFaceUpCard();
            while (card != null) {
                // try to find a sequence head that can move to a freecell
                if (canMoveToFreeCell(card) && canMoveAsSequence(card) && !isHinted(card)) {
                    // The free cells and empty columns needed equal the number of cards following
                    // the head. Example: a head with two cards below needs 2, so it is hinted only
                    // with at least two empties; a lone card needs none.
                    int emptyFreeCells = countEmptyFreeCells();
                    int neededFreeCells = card.countFollowingCards();
                    if (stack.isEmpty())
                        emptyFreeCells--;
                    if (neededFreeCells == 0 || emptyFreeCells >= neededFreeCells) {
                        card.highlight();
                        cardHints.add(card);
                    }
                    break;
                }

                // Otherwise the column's last card is checked against the foundations, whichever
                // card the loop is currently on.
                if (tryMoveCard(stack.lastCard, false, 0)) {
                    stack.lastCard.highlight();
                    cardHints.add(stack.lastCard);
                    break;
                }

                card = findSequenceHead(card);
            }
            
            if (cardHints.size() == 3)
                return;
        }

        // .. and finally free cells
        for (Stack stack : freeCells) {
            // Free cells are checked last, each offering its card if the hook allows it or if it
            // can go to a foundation, still capped at three hints overall.
            Card card = stack.getTopFaceUpCard();
            if (canMoveToFreeCell(card)) {
                card.highlight();
                cardHints.add(card);
            }
            else if (tryMoveCard(stack.lastCard, false, 0)) {
                stack.lastCard.highlight();
                cardHints.add(stack.lastCard);
            }
            
            if (cardHints.size() == 3)
                break;
        }
    }

    @Override
    public boolean autoplayToFoundations() {
        // No autoplay while an animation holds the busy state.
        if (QuabetraApp.isBusy())
            return false;

        // Play out any cards on the board that can move to the foundations.
        pushUndoState();
        // Passes repeat until one finds nothing to move, since each move can expose a new playable
        // card; each move is staggered 100 ms after the previous one. Example: three moves get
        // delays 0, 100 and 200.
        boolean moved = true;
        int delay = 0;
        while (moved) {
            moved = false;
            // try tableau stacks first
            for (Stack stack : tableauStacks) {
                if (tryMoveCard(stack.lastCard, true, delay)) {
                    delay += 100;
                    moved = true;
                }
            }

            // second - free cells
            for (Stack stack : freeCells) {
                if (tryMoveCard(stack.lastCard, true, delay)) {
                    delay += 100;
                    moved = true;
                }
            }
        }

        if (!hasStarted())
            broadcastStartGame();

        return false;
    }

    @Override
    public int getTableauWidth() {
        // Same width formula as both layouts: eight columns plus seven gaps.
        int topRowWidth = Constants.mediumPadding * 7 + Constants.largePadding * 8;
        return topRowWidth;
    }

    @Override
    public boolean canAutoplay() {
        // Checks the last card of every column and free cell; foundations are never sources here.
        for (Stack stack : tableauStacks) {
            if (canAutoMove(stack.lastCard))
                return true;
        }

        for (Stack stack : freeCells) {
            if (canAutoMove(stack.lastCard))
                return true;
        }

        return false;
    }

    @Override
    public boolean canAutoplayToWin() {
        // A game that has not started is never reported as winnable.
        if (!hasStarted()) {
            Debugging.logDebug(getLogTag(), "canAutoplayToWin(), not started");
            return false;
        }
        Debugging.logDebug(getLogTag(), "canAutoplayToWin(), begin check");

        long startTime = System.currentTimeMillis();
        // isUndoing must be set before the trial moves so tryMoveCard uses moveCardSequence
        // instead of placeCardDelayed and skips addMove and addWasteScore; it stays set through
        // the undo.
        Game.isUndoing = true;
        pushUndoState();

        // Play out every card that can move to the foundations, check the result, then undo.
        boolean moved = true;
        // The trial repeats passes with no delay until nothing moves, in the same order as
        // autoplayToFoundations.
        while (moved) {
            moved = false;

            // try tableau stacks first
            for (Stack stack : tableauStacks) {
                if (tryMoveCard(stack.lastCard, true, 0))
                    moved = true;
            }

            // second - free cells
            for (Stack stack : freeCells) {
                if (tryMoveCard(stack.lastCard, true, 0))
                    moved = true;
            }
        }

        // The outcome is read before undo restores the board; undoCount is then decremented to
        // offset this internal undo.
        boolean canWin = isGameWon(false);
        undo(QuabetraApp.getAppContext());
        undoCount--;

        Game.isUndoing = false;
        Debugging.logDebug(getLogTag(), "canAutoplayToWin() check took " + (System.currentTimeMillis() - startTime) + "ms, canWin=" + canWin);
        return canWin;
    }

    @Override
    public boolean canMoveCard(Card card) {
        // No moves start while busy, which also blocks new drags during the unstack animation.
        if (QuabetraApp.isBusy())
            return false;

        Stack stack = card.stack;
        if (tableauStacks.contains(stack)) {
            // A card with nothing on top can always be picked up from a column; a run needs the
            // sequence hook and enough room. Example: a card with three below needs
            // countEmptyFreeCells() of at least 3.
            if (card.nextCard == null)
                return true;

            if (canMoveAsSequence(card))
                return countEmptyFreeCells() >= card.countFollowingCards();
        }
        else if (wasteStacks.contains(stack))
            return true;

        else if (freeCells.contains(stack))
            return true;

        // A stack in none of the three lists is not movable.
        return false;
    }

    @Override
    public void onStackTapped(Stack dest, Card startCard) {
        // Shown hints are cancelled even when the tap is then ignored because the app is busy.
        QuabetraApp.cancelCardHints();

        if (!QuabetraApp.isBusy()) {
            // Routing goes by list membership: columns to the onDropOnColumn hook, foundations to
            // dropOnTableau, free cells to dropOnFreeCell.
            if (tableauStacks.contains(dest))
                onDropOnColumn(dest, startCard);
            else if (wasteStacks.contains(dest))
                dropOnTableau(dest);
            else if (freeCells.contains(dest))
                dropOnFreeCell(dest);

            if (!hasStarted())
                broadcastStartGame();
        }
    }

    @Override
    public boolean isGameWon(boolean shouldAnimate) {
        // The busy check applies only when the caller wants animation; canAutoplayToWin passes
        // false so it can check mid-simulation.
        if (shouldAnimate && QuabetraApp.isBusy())
            return false;

        if (deck == null || deck.isEmpty())
            return false;
        
        // A win is judged by empty columns and free cells alone; foundations are not inspected.
        for (Stack t : tableauStacks) {
            if (!t.isEmpty()) {
                return false;
            }
        }

        for (Stack t : freeCells) {
            if (!t.isEmpty()) {
                return false;
            }
        }

        return true;
    }
}
