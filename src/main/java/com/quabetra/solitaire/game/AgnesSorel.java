/*
 * Runs one solitaire variant on the shared Game framework. layoutGame builds four foundations,
 * seven tableau columns and a stock, and onLayoutPhone or onLayoutTablet places them. initialDeal
 * turns up the first card, whose rank becomes the base rank for every foundation, deals one to
 * seven face-up cards to the columns and puts the rest in the stock. Taps and drags go through
 * onStackTapped, which picks up a run, places the held card on a tableau or foundation, or deals
 * from the stock. Foundation rules are written out separately in tryMoveToFoundation,
 * hasDragRestriction and dropOnFoundation, so a change to one needs matching changes in the
 * others. foundation1.firstCard is read as the base rank throughout, so layout and a deal or
 * restore must run before any move.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

public class AgnesSorel extends Game {

    /**
     * The four foundations, all keyed to the rank of foundation1's first card; layoutGame also
     * lists them in wasteStacks, which is how the other methods tell them apart.
     */
    protected Stack foundation1;
    protected Stack foundation2;
    protected Stack foundation3;
    protected Stack foundation4;
    /**
     * Seven columns in deal order, mirrored in tableauStacks; dealFromStock and hasDragRestriction
     * scan them in that order.
     */
    protected Stack tableau1;
    protected Stack tableau2;
    protected Stack tableau3;
    protected Stack tableau4;
    protected Stack tableau5;
    protected Stack tableau6;
    protected Stack tableau7;
    /**
     * Reserve filled by initialDeal; each deal from it gives at most one card to each tableau
     * column in turn.
     */
    protected Stack stock;

    @Override
    protected String getLogTag() {
        return "AgnesSorel";
    }

    @Override
    public int getGameType() {
        return 39;
    }

    @Override
    public boolean canAutoplay() {
        // True when any tableau top card could go to a foundation now; canMoveToFoundation only
        // tests and moves nothing.
        return canMoveToFoundation(tableau1.lastCard) ||
            canMoveToFoundation(tableau2.lastCard) ||
            canMoveToFoundation(tableau3.lastCard) ||
            canMoveToFoundation(tableau4.lastCard) ||
            canMoveToFoundation(tableau5.lastCard) ||
            canMoveToFoundation(tableau6.lastCard) ||
            canMoveToFoundation(tableau7.lastCard);
    }

    @Override
    public boolean autoplayToFoundations() {
        // The undo state is pushed first and dropped by cancelUndo when nothing moved, so an
        // autoplay that moves nothing leaves no empty undo step.
        pushUndoState();
        boolean moved = false;
        boolean change = true;
        // Repeats full passes over the seven columns until a pass moves nothing, because each move
        // exposes a new top card and raises a foundation, which can let a card already scanned go
        // up on the next pass.
        while (change) {
            // Assigned rather than or-ed, so each pass starts from the first column's result.
            change = moveToFoundation(tableau1.lastCard);
            if (moveToFoundation(tableau2.lastCard)) change = true;
            if (moveToFoundation(tableau3.lastCard)) change = true;
            if (moveToFoundation(tableau4.lastCard)) change = true;
            if (moveToFoundation(tableau5.lastCard)) change = true;
            if (moveToFoundation(tableau6.lastCard)) change = true;
            if (moveToFoundation(tableau7.lastCard)) change = true;
            if (change) moved = true;
        }
        if (moved) {
            Utils.playSound(R.raw.card_foundation);
        } else {
            cancelUndo();
        }
        if (!hasStarted()) broadcastStartGame();
        return false;
    }

    public boolean moveToFoundation(Card card) {
        return tryMoveToFoundation(card, true, 0);
    }

    public boolean canMoveToFoundation(Card card) {
        return tryMoveToFoundation(card, false, 0);
    }

    /**
     * Shared test-and-move: with move false it only reports whether card has a foundation target;
     * with move true it also places it. duration is the placement delay, forced to 0 when
     * animations are off.
     */
    protected boolean tryMoveToFoundation(Card card, boolean move, int duration) {
        if (card == null) return false;
        // Only the last card of a stack may go up; a card with cards on top of it is refused.
        if (card.nextCard != null) return false;
        if (card.faceState == 2) return false;
        if (!Utils.isAnimationEnabled()) duration = 0;
        Stack destStack = null;
        // A base-rank card takes the first empty foundation, checked from 1 to 4, and gets no
        // target if all four are occupied. Any other card needs a foundation whose top card it
        // matches in suit and follows by isNextInSequence, checked in the same order so the first
        // match wins. Example: with base rank 7, a second 7 goes to foundation2 once foundation1
        // holds a card.
        if (card.rank == foundation1.firstCard.rank) {
            if (foundation1.isEmpty()) destStack = foundation1;
            else if (foundation2.isEmpty()) destStack = foundation2;
            else if (foundation3.isEmpty()) destStack = foundation3;
            else if (foundation4.isEmpty()) destStack = foundation4;
        } else if (card.isSameSuitAs(foundation1.lastCard) && card.isNextInSequence(foundation1.lastCard)) {
            destStack = foundation1;
        } else if (card.isSameSuitAs(foundation2.lastCard) && card.isNextInSequence(foundation2.lastCard)) {
            destStack = foundation2;
        } else if (card.isSameSuitAs(foundation3.lastCard) && card.isNextInSequence(foundation3.lastCard)) {
            destStack = foundation3;
        } else if (card.isSameSuitAs(foundation4.lastCard) && card.isNextInSequence(foundation4.lastCard)) {
            destStack = foundation4;
        }
        if (destStack != null) {
            if (move) {
                // canAutoplayToWin sets isUndoing for its trial run, so cards are appended with no
                // animation, score, move count or held-card change.
                if (!Game.isUndoing) {
                    // A real move animates the card, clears the held card and counts and scores it
                    // like a manual foundation move.
                    destStack.placeCardDelayed(card, duration);
                    clearHeldCard();
                    addMove();
                    addWasteScore();
                } else {
                    destStack.appendCard(card);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getTableauWidth() {
        // Seven card widths (largePadding) plus six gaps (mediumPadding), the same contentWidth
        // both layout methods use.
        return Constants.largePadding*7 + Constants.mediumPadding*6;
    }

    /**
     * Walks from card to the end of its stack and needs every adjacent pair to share a color and
     * be linked by isNextInSequence; change stays false once any pair fails, though the loop still
     * runs to the end. A lone card is a valid run.
     */
    protected boolean isValidRun(Card card) {
        boolean change = true;
        while (card.nextCard != null) {
            change = change && card.isNextInSequence(card.nextCard) && card.isSameColor(card.nextCard);
            card = card.nextCard;
        }
        return change;
    }

    @Override
    public int getStockCount() {
        return stock.countCards(3);
    }

    @Override
    public boolean hasDragRestriction() {
        // Tries to place heldCard automatically, first on a foundation if it is a single card,
        // then on a tableau column; returns true when a move was made and false, with nothing
        // changed, when no target fits.
        if (heldCard == null) return false;
        Stack destStack = null;
        // Only a single card may go to a foundation; the target is chosen in the same order as in
        // tryMoveToFoundation.
        if (heldCard.nextCard == null) {
            if (heldCard.rank == foundation1.firstCard.rank) {
                if (foundation1.isEmpty()) destStack = foundation1;
                else if (foundation2.isEmpty()) destStack = foundation2;
                else if (foundation3.isEmpty()) destStack = foundation3;
                else if (foundation4.isEmpty()) destStack = foundation4;
            } else if (heldCard.isSameSuitAs(foundation1.lastCard) && heldCard.isNextInSequence(foundation1.lastCard)) {
                destStack = foundation1;
            } else if (heldCard.isSameSuitAs(foundation2.lastCard) && heldCard.isNextInSequence(foundation2.lastCard)) {
                destStack = foundation2;
            }  else if (heldCard.isSameSuitAs(foundation3.lastCard) && heldCard.isNextInSequence(foundation3.lastCard)) {
                destStack = foundation3;
            }  else if (heldCard.isSameSuitAs(foundation4.lastCard) && heldCard.isNextInSequence(foundation4.lastCard)) {
                destStack = foundation4;
            }
            if (destStack != null) {
                pushUndoState();
                // A card taken off a foundation first loses that foundation score, so placing it
                // on another foundation does not score it twice.
                if (wasteStacks.contains(heldCard.stack)) subtractWasteScore();
                addMove();
                addWasteScore();
                moveHeldCardTo(destStack);
                return true;
            }
        }
        // An empty column is preferred over any build; the first empty one in tableauStacks order
        // is used.
        destStack = null;
        for (Stack stack : tableauStacks) {
            if (stack.isEmpty()) {
                destStack = stack;
                break;
            }
        }
        if (destStack == null) {
            // A same-suit match always takes the column; a same-color match takes it only if
            // nothing is chosen yet or it holds more countCards(1) than the current choice, so the
            // result depends on scan order. Example: same-color targets with counts 3 then 5 and
            // no same-suit target pick the one with 5.
            for (Stack stack : tableauStacks) {
                if (stack.lastCard != null) {
                    if (heldCard.isSameSuitAs(stack.lastCard) && stack.lastCard.isNextInSequence(heldCard)) {
                        destStack = stack;
                    } else if (heldCard.isSameColor(stack.lastCard) && stack.lastCard.isNextInSequence(heldCard)) {
                        if (destStack == null || stack.countCards(1) > destStack.countCards(1)) {
                            destStack = stack;
                        }
                    }
                }
            }
        }
        if (destStack != null) {
            pushUndoState();
            // No addWasteScore on this branch; only the score of a card leaving a foundation is
            // removed.
            if (wasteStacks.contains(heldCard.stack)) subtractWasteScore();
            addMove();
            moveHeldCardTo(destStack);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canMoveCard(Card card) {
        // Decides whether card may be picked up: never while the app is busy or from a foundation,
        // always for a stack's last card or any stock card.
        if (QuabetraApp.isBusy()) return false;
        if (card == null) return false;
        Stack cardStack = card.stack;
        if (wasteStacks.contains(cardStack)) return false;
        if (card.nextCard == null || card.stack.equals(stock)) {
            return true;
        } else {
            Card prevCard = cardStack.getCardBefore(card);
            // A card that continues a same-color run from the card under it cannot be lifted from
            // mid-run; the run is taken from its start. A base-rank card under it ends that run,
            // so lifting just above a base-rank card is allowed.
            if (prevCard.isNextInSequence(card) && prevCard.isSameColor(card) && !prevCard.isSameRank(foundation1.firstCard)) {
                return false;
            }
            // A multi-card run may not start with a base-rank card.
            if (card.isSameRank(foundation1.firstCard)) return false;
            return isValidRun(card);
        }
    }

    @Override
    public void dropCard(Card card, Stack destStack) {
        Debugging.logError(getLogTag(), "dropCard, card="+card+", destStack="+destStack);
        card.setDidMove(true);
        if(!hasStarted()) broadcastStartGame();
        // tapToPlay is off while the drop runs through the tap handlers and is put back to its
        // previous value afterwards.
        boolean wasTapToPlay = tapToPlay;
        tapToPlay = false;
        setHeldCard(card);
        // Dropping any stock card deals the stock rather than moving that card.
        if (card.stack.equals(stock)) {
            dealFromStock();
        } else {
            onStackTapped(destStack, card);
        }
        tapToPlay = wasTapToPlay;
    }

    @Override
    public boolean canDropCard(Card card, Stack destStack) {
        // Stock cards are always accepted because dropCard turns them into a deal; a card never
        // drops back on its own stack.
        Debugging.logError(getLogTag(), "canDropCard, card="+card+", destStack="+destStack);
        if (card == null) return false;
        if (card.stack.equals(stock)) return true;
        if (card.stack.equals(destStack)) return false;
        if (card.nextCard == null) {
            // The && pairs bind before ||, so this reads as (empty foundation and base rank) or
            // (same color and following the top card by isNextInSequence).
            if (wasteStacks.contains(destStack)) {
                if (destStack.isEmpty() && card.rank == foundation1.firstCard.rank
                        || card.isSameColor(destStack.lastCard) && card.isNextInSequence(destStack.lastCard)) {
                    return true;
                }
            }
            // Any card may go on an empty column; otherwise it must share the top card's color and
            // the top card must be isNextInSequence of it, the reverse of the foundation order.
            if (tableauStacks.contains(destStack)) {
                if (destStack.isEmpty()) return true;
                if (card.isSameColor(destStack.lastCard)) {
                    if (destStack.lastCard.isNextInSequence(card)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // A run of several cards can only go to a tableau column, with the same rule as a
            // single card.
            if (tableauStacks.contains(destStack)) {
                if (destStack.isEmpty()) return true;
                if (card.isSameColor(destStack.lastCard)) {
                    if (destStack.lastCard.isNextInSequence(card)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void onStackTapped(Stack destStack, Card card) {
        // Dispatches a tap by the group the tapped stack belongs to; nothing at all happens while
        // the app is busy.
        if (QuabetraApp.isBusy()) return;
        if (tableauStacks.contains(destStack)) {
            dropOnTableau(destStack, card);
        } else if (wasteStacks.contains(destStack)) {
            dropOnFoundation(destStack);
        } else if (destStack.equals(stock)) {
            dealFromStock();
        }
        // The first action of a game broadcasts its start, whichever branch ran.
        if (!hasStarted()) broadcastStartGame();
    }

    protected void dropOnFoundation(Stack destStack) {
        Card prevCard;
        if (heldCard != null) {
            // Uses the top card of the held card's stack, not heldCard itself, so only that single
            // card goes up even when a run was held.
            prevCard = heldCard.stack.lastCard;
            // The held card is cleared before the checks, so a tap that fits nowhere still drops
            // the selection.
            clearHeldCard();
            if (destStack.isEmpty()) {
                // An empty foundation takes only the base rank; a filled one takes the same suit
                // following its top card.
                if (prevCard.rank == foundation1.firstCard.rank) {
                    setHeldCard(prevCard);
                    pushUndoState();
                    addMove();
                    addWasteScore();
                    moveHeldCardTo(destStack);
                }
            } else if (prevCard.isSameSuitAs(destStack.lastCard) && prevCard.isNextInSequence(destStack.lastCard)) {
                setHeldCard(prevCard);
                pushUndoState();
                addMove();
                addWasteScore();
                moveHeldCardTo(destStack);
            }
        }
    }

    protected void dealFromStock() {
        // An empty stock makes this a no-op with no undo state pushed.
        if (stock.isEmpty()) return;
        clearHeldCard();
        pushUndoState();
        Utils.playSound(R.raw.carddraw);
        Card card = stock.lastCard;
        // Each dealt card gets a delay 10 more than the previous one, staggering the deal across
        // the columns.
        int offset = 10;
        for (Stack stack : tableauStacks) {
            // One card per column in tableauStacks order; if the stock runs out mid-deal the later
            // columns get nothing. Example: 4 stock cards go to tableau1 through tableau4.
            if (card == null) break;
            card.flipRight(1);
            stack.moveCardWithDelay(card, offset, false);
            offset += 10;
            // Re-read after each move so the next column gets the stock's new top card.
            card = stock.lastCard;
        }
        // One addMove for the whole deal, however many cards went out.
        addMove();
    }

    protected void dropOnTableau(Stack destStack, Card card) {
        Card prevCard;
        // An empty column takes whatever is held; tapping it with nothing held does nothing.
        if (destStack.isEmpty()) {
            if (heldCard != null) {
                pushUndoState();
                addMove();
                moveHeldCardTo(destStack);
            }
            return;
        }
        if (heldCard == null) {
            // Pick up the longest same-color descending run from the top, not crossing the base rank
            prevCard = destStack.lastCard;
            Card prevCard_;
            prevCard_ = destStack.getCardBefore(prevCard);
            while (prevCard_ != null && prevCard_.isNextInSequence(prevCard) && prevCard_.isSameColor(prevCard)
                    && !prevCard_.isSameRank(foundation1.firstCard)) {
                prevCard = prevCard_;
                prevCard_ = destStack.getCardBefore(prevCard);
            }
            setHeldCard(prevCard);
            return;
        }
        // The held card, single or the bottom of a held run, must share the top card's color and
        // the top card must be isNextInSequence of it.
        if (heldCard.isSameColor(destStack.lastCard)) {
            if (destStack.lastCard.isNextInSequence(heldCard)) {
                pushUndoState();
                addMove();
                moveHeldCardTo(destStack);
                return;
            }
        }
        // No fit: the held selection is replaced by the run at the top of this column, found the
        // same way as when nothing is held.
        prevCard = destStack.lastCard;
        Card prevCard_;
        prevCard_ = destStack.getCardBefore(prevCard);
        while (prevCard_ != null && prevCard_.isNextInSequence(prevCard) && prevCard_.isSameColor(prevCard)
                && !prevCard_.isSameRank(foundation1.firstCard)) {
            prevCard = prevCard_;
            prevCard_ = destStack.getCardBefore(prevCard);
        }
        setHeldCard(prevCard);
    }

    @Override
    public boolean canAutoplayToWin() {
        // Runs autoplay as a silent trial, reports whether it would win, then undoes the trial.
        if (!hasStarted()) {
            Debugging.logDebug(getLogTag(), "canAutoplayToWin(), not started");
            return false;
        } else {
            Debugging.logDebug(getLogTag(), "canAutoplayToWin(), begin check");
            long timeStart = System.currentTimeMillis();
            Game.isUndoing = true;
            // The state pushed here is what the undo call below restores.
            pushUndoState();
            boolean wasSound = Preferences.isSoundEnabled();
            // Sound is muted for the trial and set back to its earlier setting before returning.
            Preferences.setSoundMuted( true );
            boolean change = true;
            while (change) {
                change = moveToFoundation(tableau1.lastCard);
                if (moveToFoundation(tableau2.lastCard)) change = true;
                if (moveToFoundation(tableau3.lastCard)) change = true;
                if (moveToFoundation(tableau4.lastCard)) change = true;
                if (moveToFoundation(tableau5.lastCard)) change = true;
                if (moveToFoundation(tableau6.lastCard)) change = true;
                if (moveToFoundation(tableau7.lastCard)) change = true;
            }
            // Passing false skips the busy check.
            boolean canWin = isGameWon(false);
            Preferences.setSoundMuted( !wasSound );
            undo(QuabetraApp.getAppContext());
            // Offsets the undo just run in undoCount.
            undoCount--;
            Debugging.logDebug(getLogTag(), "canAutoplayToWin() took "+(System.currentTimeMillis()-timeStart)+"ms, canWin="+canWin);
            // Cleared only after the undo, so the restore also runs with isUndoing set.
            Game.isUndoing = false;
            return canWin;
        }
    }

    @Override
    public double getMaxCardScale() {
        if (Utils.isLandscape() && Utils.isTablet()) {
            return 0.9;
        } else {
            return 1.0;
        }
    }

    @Override
    public void restoreGame(Context context) {
        // After the superclass restore, the foundation placeholders are rebuilt from the restored
        // base rank; if foundation1 has no first card there is no base rank and a fresh deal is
        // made instead.
        super.restoreGame(context);
        if(foundation1.firstCard != null) {
            foundation1.setPlaceholderMode(Placeholder.validRank(foundation1.firstCard.rank));
            foundation2.setPlaceholderMode(Placeholder.validRank(foundation1.firstCard.rank));
            foundation3.setPlaceholderMode(Placeholder.validRank(foundation1.firstCard.rank));
            foundation4.setPlaceholderMode(Placeholder.validRank(foundation1.firstCard.rank));
        } else {
            Debugging.logError(getLogTag(), "restoreGame(), foundation1.bottomCard == null");
            initialDeal();
        }
    }

    @Override
    int countCards() {
        int count = 0;
        // stock is null until layoutGame has run.
        count += stock != null ? stock.countCards(3) : 0;
        for (Stack stack : tableauStacks) {
            count += stack.countCards(3);
        }
        for (Stack stack : wasteStacks) {
            count += stack.countCards(3);
        }
        return count;
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");
        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context context = gameBoard.getContext();
        // Views, stack lists and the id counter are cleared first, so each call rebuilds every
        // stack from nothing in the fixed order foundations, tableau, stock.
        gameBoard.removeAllViews();
        tableauStacks.clear();
        wasteStacks.clear();
        stacks.clear();
        nextStackId = 0;
        tapToPlay = isTapToPlay();
        foundation1 = createStack(context, 1);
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
        tableau1 = createStack(context, 17);
        tableau2 = createStack(context, 17);
        tableau3 = createStack(context, 17);
        tableau4 = createStack(context, 17);
        tableau5 = createStack(context, 17);
        tableau6 = createStack(context, 17);
        tableau7 = createStack(context, 17);
        wasteStacks.add(foundation1);
        wasteStacks.add(foundation2);
        wasteStacks.add(foundation3);
        wasteStacks.add(foundation4);
        tableauStacks.add(tableau1);
        tableauStacks.add(tableau2);
        tableauStacks.add(tableau3);
        tableauStacks.add(tableau4);
        tableauStacks.add(tableau5);
        tableauStacks.add(tableau6);
        tableauStacks.add(tableau7);
        stock = createStack(context, 16);
        stock.shownOffsetY = 0;
        stock.hiddenOffsetY = 0;
        stock.autoFlip = false;
        // applyLayout positions the stacks before stock.position is read for posX and posY.
        applyLayout(false);
        posX = stock.position.x;
        posY = stock.position.y;
    }

    @Override
    protected void onLayoutPhone(boolean animate) {
        // Phone layout stacks the four foundations vertically at one screen edge with the stock at
        // the other, swapped by isReverseLayout, and spreads the seven columns centred across the
        // top.
        final int contentWidth = Constants.largePadding*7 + Constants.mediumPadding*6;
        final int contentHeight = Constants.extraLargePadding*4 + Utils.dpToPixels(2.0) * 3;
        // Centres the foundation column vertically but never closer than smallPadding to the top.
        // Example: board height 600 and content height 700 give y = 300 - 350 = -50, clamped to
        // smallPadding.
        int y = QuabetraApp.getGameBoard().getBoardHeight()/2 - contentHeight/2;
        int leftMargin = Constants.tinyPadding;
        int offsetY = Constants.extraLargePadding + Utils.dpToPixels(2.0);
        y = y < Constants.smallPadding ? Constants.smallPadding : y;

        if(!isReverseLayout()) {
            foundation1.setPosition(leftMargin, y, animate);
            foundation2.setPosition(leftMargin, (foundation1.position.y + offsetY), animate);
            foundation3.setPosition(leftMargin, (foundation2.position.y + offsetY), animate);
            foundation4.setPosition(leftMargin, (foundation3.position.y + offsetY), animate);
            // The stock sits one card width plus tinyPadding in from the right edge.
            leftMargin = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            stock.setPosition(leftMargin, y, animate);
        } else {
            leftMargin = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            foundation1.setPosition(leftMargin, y, animate);
            foundation2.setPosition(leftMargin, (foundation1.position.y + offsetY), animate);
            foundation3.setPosition(leftMargin, (foundation2.position.y + offsetY), animate);
            foundation4.setPosition(leftMargin, (foundation3.position.y + offsetY), animate);
            leftMargin = Constants.tinyPadding;
            stock.setPosition(leftMargin, y, animate);
        }

        y = Constants.smallPadding;
        // Centres the tableau row; each column sits one card width plus mediumPadding right of the
        // previous one.
        leftMargin = Utils.getScreenWidth()/2 - contentWidth/2;

        tableau1.setPosition(leftMargin, y, animate);
        tableau2.setPosition(tableau1.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
        tableau3.setPosition(tableau2.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
        tableau4.setPosition(tableau3.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
        tableau5.setPosition(tableau4.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
        tableau6.setPosition(tableau5.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
        tableau7.setPosition(tableau6.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
    }

    @Override
    protected void onLayoutTablet(boolean animate) {
        // Tablet layout puts foundations and stock on one row above the tableau, both aligned to
        // the same centred contentWidth.
        int y = Utils.dpToPixels(16.0);
        int leftMargin;
        int offsetX = Constants.mediumPadding;
        final int contentWidth = Constants.largePadding*7 + offsetX*6;

        if(!isReverseLayout()) {
            leftMargin = Utils.getScreenWidth()/2 - contentWidth/2;

            foundation1.setPosition(leftMargin, y, animate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + offsetX, y, animate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + offsetX, y, animate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + offsetX, y, animate);
            leftMargin = Utils.getScreenWidth()/2 + contentWidth/2 - Constants.largePadding;
            stock.setPosition(leftMargin, y, animate);
        } else {
            // Reverse layout right-aligns the foundations in contentWidth, their span being four
            // card widths and three gaps, and moves the stock to the left end.
            leftMargin = Utils.getScreenWidth()/2 + contentWidth/2 - (Constants.largePadding*4 + offsetX*3);

            foundation1.setPosition(leftMargin, y, animate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + offsetX, y, animate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + offsetX, y, animate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + offsetX, y, animate);
            leftMargin = Utils.getScreenWidth()/2 - contentWidth/2;
            stock.setPosition(leftMargin, y, animate);
        }

        // The tableau row starts below the top row by extraLargePadding plus four mediumPadding
        // gaps.
        y = foundation1.position.y + Constants.extraLargePadding + Constants.mediumPadding*4;
        leftMargin = Utils.getScreenWidth()/2 - contentWidth/2;

        for (Stack stack : tableauStacks) {
            stack.setPosition(leftMargin, y, animate);
            leftMargin = stack.position.x + Constants.largePadding + offsetX;
        }
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        if (deck == null) Debugging.logError(getLogTag(), "initialDeal(), deck == null");
        else {
            Utils.playSound(R.raw.card_turn);
            boolean hasAnimation = Preferences.isDealAnimation();
            // With animation each dealt card gets the next delay step, otherwise all are dealt at once
            int delay = 1;

            // The first card off the deck fixes the base rank: all four foundations get a
            // placeholder for it, and it is placed face up on foundation1, where the other methods
            // read it as foundation1.firstCard.
            Card card = deck.popTop();
            foundation1.setPlaceholderMode(Placeholder.validRank(card.rank));
            foundation2.setPlaceholderMode(Placeholder.validRank(card.rank));
            foundation3.setPlaceholderMode(Placeholder.validRank(card.rank));
            foundation4.setPlaceholderMode(Placeholder.validRank(card.rank));
            card.setFaceState(1);
            placeCard(card, foundation1, hasAnimation ? delay++ : 0);

            // Columns get 1 to 7 face-up cards, 28 in all; whatever remains of the deck goes to
            // the stock.
            dealFaceUpCard(tableau1, hasAnimation ? delay++ : 0);

            dealFaceUpCard(tableau2, hasAnimation ? delay++ : 0);
            dealFaceUpCard(tableau2, hasAnimation ? delay++ : 0);

            for (int i=0; i < 3; i++) {
                dealFaceUpCard(tableau3, hasAnimation ? delay++ : 0);
            }

            for (int i=0; i < 4; i++) {
                dealFaceUpCard(tableau4, hasAnimation ? delay++ : 0);
            }

            for (int i=0; i < 5; i++) {
                dealFaceUpCard(tableau5, hasAnimation ? delay++ : 0);
            }

            for (int i=0; i < 6; i++) {
                dealFaceUpCard(tableau6, hasAnimation ? delay++ : 0);
            }

            for (int i=0; i < 7; i++) {
                dealFaceUpCard(tableau7, hasAnimation ? delay++ : 0);
            }

            // Drains the deck into the stock until popTop returns null.
            for (card = deck.popTop(); card != null; card = deck.popTop()) {
                stock.addCard(card);
            }
            subtractDeckPenalty(1);
            broadcastStatusUpdate();
            // With animation, completion waits for the deal to finish; without it, completion runs
            // at once unless a saved game is being restored.
            if(hasAnimation) QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
            else if (!Utils.isRestoringGame()) {
                dealCompleteListener.onAnimationComplete();
            }
        }
    }

    @Override
    public boolean isGameWon(boolean checkBusy) {
        // Passing false skips the busy check, as the canAutoplayToWin trial does; cards left in
        // any tableau column or the stock mean the game is not won.
        if (checkBusy && QuabetraApp.isBusy()) return false;
        Deck deck = this.deck;
        if (deck != null && !deck.isEmpty()) {
            for (Stack stack : tableauStacks) {
                if (!stack.isEmpty()) return false;
            }
            return stock.isEmpty();
        }
        return false;
    }
}
