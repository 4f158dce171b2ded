/*
 * Runs a solitaire game with four foundations, four tableaus, a stock, a waste, a waste fan of up
 * to three cards and a thirteen-card reserve, on top of the shared Game engine. layoutGame builds
 * and registers the stacks that most other methods read, and initialDeal then puts one card on
 * foundation1, whose rank becomes the base rank every foundation starts from. Taps and finished
 * drags both end in onStackTapped, which dispatches by destination to the drop, pick-up and stock
 * handlers, while canMoveCard and canDropCard gate drags beforehand. Scored moves to foundations
 * and builds onto tableaus then call autoPlaceReserveCard so an emptied tableau is refilled from
 * the reserve. The shared isUndoing flag switches tryMoveToFoundation between an animated, scored
 * move and a plain append, which canAutoplayToWin uses for its silent trial run.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.AnimationCompleteListener;
import com.quabetra.solitaire.view.GameBoard;

/**
 * The base rank is never stored in a field: methods read foundation1.firstCard.rank each time.
 * That works because canMoveCard refuses to drag any card sitting on a foundation and
 * hasDragRestriction returns false for that card, so the first dealt card stays at the bottom of
 * foundation1. Many methods dereference foundation1.firstCard without a null check, so they rely
 * on the deal or restore having filled it.
 */
public class Demon extends Game {
    /**
     * Four tableaus built down in alternating colours; tableauStacks lists them in this order,
     * which fixes the order of every search over them.
     */
    protected Stack tableau1;
    protected Stack tableau2;
    protected Stack tableau3;
    protected Stack tableau4;
    /**
     * Holds the cards left after the deal; onStockClicked deals from it up to three at a time.
     */
    protected Stack stock;
    /**
     * Collects the fan's cards before each new deal, and is moved back onto the stock when the
     * stock runs out.
     */
    protected Stack waste;
    /**
     * Receives each deal from the stock and sits over the waste; the waste's top card is only
     * tried once the fan is empty.
     */
    protected WasteFan wasteFan;
    /**
     * Thirteen cards from the deal; its top card refills empty tableaus through
     * autoPlaceReserveCard.
     */
    protected Stack reserve;
    /**
     * Four foundations built up in suit from the base rank; layoutGame also puts them in
     * wasteStacks.
     */
    protected Stack foundation1;
    protected Stack foundation2;
    protected Stack foundation3;
    protected Stack foundation4;

    /**
     * Only the plain waste stack counts here, not the wasteFan and not the foundations that
     * layoutGame stores in wasteStacks.
     */
    @Override
    public boolean isWasteStack(int stackId) {
        if (waste.stackId == stackId) {
            return true;
        }
        return false;
    }

    /**
     * Turns top cards over after the deal: foundation1 at once, then each tableau whose top card
     * is not in face state 1, then the reserve, each animated flip posted later than the last. The
     * step is delayBase = 35 * (100 - cardSpeed) / 100 + 40 ms; with cardSpeed 60 that is 14 + 40
     * = 54 ms, so three tableaus to flip fire at 54, 108 and 162 ms and the reserve at 216 ms.
     */
    @Override
    void autoFlipTableau() {
        boolean doAnimation = Preferences.isDealAnimation();
        int cardSpeed = Preferences.getCardSpeed();
        int speed = (int)(100 - cardSpeed);
        int delayBase = (int)(35F * speed / 100F) + 40;
        // Counts flips scheduled so far; it only advances for tableaus that need flipping, so
        // skipped stacks leave no gap in the timing.
        int delayMulti = 1;
        Stack bottom = foundation1;
        if (doAnimation) {
            Log.d(getLogTag(), "doStackAutoFlip, index" + 0);
            bottom.doAutoFlip();
        }
        else {
            Card bottomCard = bottom.lastCard;
            if (bottomCard != null)
                bottomCard.setFaceState(1);
        }
        // Flip each tableau's top card, staggering the animations
        for (Stack stack:this.tableauStacks) {
            Card lastCard = stack.lastCard;
            if (lastCard != null && lastCard.faceState != 1) {
                int currDelay = delayBase * delayMulti;
                if (doAnimation) {
                    final int stackIndex = delayMulti;
                    // delayMulti changes in the loop, so its value is copied into a final local
                    // for the lambda; the index only feeds the log line.
                    QuabetraApp.postDelayed(() -> autoFlipTableau(stackIndex, stack), currDelay);
                }
                else
                    lastCard.setFaceState(1);
                delayMulti++;
            }
        }
        Stack bottom2 = reserve;
        final int reserveIndex = delayMulti;
        if (doAnimation)
            QuabetraApp.postDelayed(() -> autoFlipReserve(reserveIndex, bottom2), delayBase * delayMulti);
        else
            bottom2.lastCard.setFaceState(1);
    }

    /**
     * Runs from the posted callback; the index is used only in the log message.
     */
    private void autoFlipTableau(int stackIndex, Stack stack) {
        Log.d(getLogTag(), "doStackAutoFlip, index" + stackIndex);
        stack.doAutoFlip();
    }

    private void autoFlipReserve(int stackIndex, Stack stack) {
        Log.d(getLogTag(), "doStackAutoFlip, index" + stackIndex);
        stack.doAutoFlip();
    }

    /**
     * Fires after the deal's flips, either as a registered animation listener or called directly
     * when dealing without animation. It requests the deal preview only for a fresh first deal:
     * preview enabled, no restarts and no saved game being restored.
     */
    final AnimationCompleteListener flipCompleteListener = this::onFlipComplete;

    private void onFlipComplete() {
        Debugging.logDebug(getLogTag(), "mFlipComplete.onAnimationComplete()");
        if (isDealPreviewEnabled() && this.restarts == 0 && !Utils.isRestoringGame()) {
            Intent intent = new Intent("com.quabetra.solitaire.dealpreview");
            sendBroadcastIntent(intent);
        }
    }

    /**
     * Despite returning a flag, this plays the held card automatically: first to a foundation if
     * it is a single card not already on one, otherwise onto a tableau it can build on, otherwise
     * onto the first empty tableau. It returns true only when it made a move; false means nothing
     * was held or no target fit.
     */
    @Override
    public boolean hasDragRestriction() {
        if (heldCard == null)
            return false;

        // The base card at the bottom of foundation1 is never played anywhere.
        if (heldCard.equals(foundation1.firstCard))
            return false;

        if ((heldCard.nextCard == null)
                && !heldCard.stack.equals(foundation1) && !heldCard.stack.equals(foundation2) && !heldCard.stack.equals(foundation3) && !heldCard.stack.equals(foundation4)) {
            Stack emptyFoundation = null;
            // A base-rank card goes to the first empty foundation from 1 to 4; any other card goes
            // to the first foundation whose top card is its suit and one rank below. With base
            // rank 7, any 7 takes an empty foundation and the 8 of a suit goes onto the foundation
            // topped by the 7 of that suit.
            if (heldCard.rank == foundation1.firstCard.rank) {
                if (foundation1.isEmpty())
                    emptyFoundation = foundation1;
                else if (foundation2.isEmpty())
                    emptyFoundation = foundation2;
                else if (foundation3.isEmpty())
                    emptyFoundation = foundation3;
                else if (foundation4.isEmpty())
                    emptyFoundation = foundation4;
            }
            else if (heldCard.isSameSuitAs(foundation1.lastCard) && heldCard.isOneRankAbove(foundation1.lastCard)) {
                emptyFoundation = foundation1;
            }
            else if (heldCard.isSameSuitAs(foundation2.lastCard) && heldCard.isOneRankAbove(foundation2.lastCard)) {
                emptyFoundation = foundation2;
            }
            else if (heldCard.isSameSuitAs(foundation3.lastCard) && heldCard.isOneRankAbove(foundation3.lastCard)) {
                emptyFoundation = foundation3;
            }
            else if (heldCard.isSameSuitAs(foundation4.lastCard) && heldCard.isOneRankAbove(foundation4.lastCard)) {
                emptyFoundation = foundation4;
            }
            // If no foundation fits, including a base-rank card when all four foundations are
            // started, control falls through to the tableau search below.
            if (emptyFoundation != null) {
                pushUndoState();
                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                    subtractWasteScore();
                }
                addMove();
                // Only foundation moves add waste score; the tableau move below adds a move but no
                // score.
                addWasteScore();
                moveHeldCardTo(emptyFoundation);
                // Runs after the move so a tableau emptied by it is refilled at once.
                autoPlaceReserveCard();
                return true;
            }
        }

        // Prefer the tableau with the most face-up cards
        Stack emptyTableau = null;
        // A tableau qualifies when its top card is the other colour and one rank above the held
        // card; among several, the higher countCards(1) wins, and a tie keeps the earlier tableau
        // because the comparison is strict.
        for (Stack stack : tableauStacks) {
            if (stack.lastCard != null) {
                if (!heldCard.isSameColor(stack.lastCard) && stack.lastCard.isOneRankAbove(heldCard)) {
                    if (emptyTableau == null || stack.countCards(1) > emptyTableau.countCards(1)) {
                        emptyTableau = stack;
                    }
                }
            }
        }
        // An empty tableau is used only when no tableau accepts the card, taking the first empty
        // one from tableau1 to tableau4.
        if (emptyTableau == null) {
            if (tableau1.isEmpty())
                emptyTableau = tableau1;
            else if (tableau2.isEmpty())
                emptyTableau = tableau2;
            else if (tableau3.isEmpty())
                emptyTableau = tableau3;
            else if (tableau4.isEmpty())
                emptyTableau = tableau4;
        }
        if (emptyTableau != null) {
            pushUndoState();
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                subtractWasteScore();
            }
            addMove();
            moveHeldCardTo(emptyTableau);
            autoPlaceReserveCard();
            return true;
        }

        return false;
    }

    /**
     * Entry point for a finished drag: the dragged card becomes the held card and the tap handler
     * runs, so drags and taps share one set of placement rules.
     */
    @Override
    public void dropCard(Card card, Stack stack) {
        Debugging.logError(getLogTag(), "dropCard, card=" + card + ", destStack=" + stack);
        card.setDidMove(true);

        if (!hasStarted()) {
            this.broadcastStartGame();
        }
        // tapToPlay is forced off only while onStackTapped handles the drop, so a drag is treated as
        // a placement. The player's setting is then put back.
        boolean isTapPlay = this.tapToPlay;
        this.tapToPlay = false;
        setHeldCard(card);
        onStackTapped(stack, card);
        this.tapToPlay = isTapPlay;
    }

    /**
     * Rebuilds every stack from scratch, so the three lists and nextStackId are reset first;
     * without that the previous layout's stacks would stay in the lists that the tap and drop
     * rules search.
     */
    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context context = gameBoard.getContext();
        gameBoard.removeAllViews();
        this.tableauStacks.clear();
        this.wasteStacks.clear();
        this.stacks.clear();
        this.nextStackId = 0;

        boolean doTap2Play = isTapToPlay();
        this.tapToPlay = doTap2Play;

        foundation1 = this.createStack(context, 1);
        foundation1.targetCount = 13;
        foundation1.shownOffsetY = 0;
        foundation2 = this.createStack(context, 1);
        foundation2.targetCount = 13;
        foundation2.shownOffsetY = 0;
        foundation3 = this.createStack(context, 1);
        foundation3.targetCount = 13;
        foundation3.shownOffsetY = 0;
        foundation4 = this.createStack(context, 1);
        foundation4.targetCount = 13;
        foundation4.shownOffsetY = 0;
        tableau1 = this.createStack(context, 17);
        tableau2 = this.createStack(context, 17);
        tableau3 = this.createStack(context, 17);
        tableau4 = this.createStack(context, 17);
        // In this game wasteStacks holds the four foundations. The membership tests in
        // canMoveCard, canDropCard and onStackTapped rely on that.
        this.wasteStacks.add(foundation1);
        this.wasteStacks.add(foundation2);
        this.wasteStacks.add(foundation3);
        this.wasteStacks.add(foundation4);
        this.tableauStacks.add(tableau1);
        this.tableauStacks.add(tableau2);
        this.tableauStacks.add(tableau3);
        this.tableauStacks.add(tableau4);
        // Stock and waste use zero offsets so their cards pile on one spot, and neither flips its
        // top card by itself.
        stock = this.createStack(context, 16);
        stock.shownOffsetY = 0;
        stock.hiddenOffsetY = 0;
        stock.autoFlip = false;
        waste = this.createStack(context, 15);
        waste.shownOffsetY = 0;
        waste.hiddenOffsetY = 0;
        waste.fanned = false;
        waste.autoFlip = false;
        // The fan is created over the waste, with targetCount 3 matching the three cards
        // onStockClicked deals.
        wasteFan = this.createWasteFan(context, waste);
        wasteFan.shownOffsetX = Constants.largePadding / 2;
        wasteFan.targetCount = 3;
        wasteFan.isStock = true;
        wasteFan.autoFlip = false;
        reserve = this.createStack(context, 0);
        Debugging.logDebug(getLogTag(), "Stacks:");
        for (Stack foundation:this.wasteStacks) {
            Debugging.logDebug(getLogTag(), "Foundation: " + foundation.stackId);
        }
        for (Stack table:this.tableauStacks) {
            Debugging.logDebug(getLogTag(), "Table: " + table.stackId);
        }
        Debugging.logDebug(getLogTag(), "Stock: " + stock.stackId);
        Debugging.logDebug(getLogTag(), "Waste: " + waste.stackId);
        Debugging.logDebug(getLogTag(), "Waste Fan: " + wasteFan.stackId);
        Debugging.logDebug(getLogTag(), "Reserve: " + reserve.stackId);
        // posX and posY are read after applyLayout so they take the stock's laid-out position.
        this.applyLayout(false);
        posX = stock.position.x;
        posY = stock.position.y;
    }

    /**
     * canMoveToFoundation only checks and moveToFoundation also moves; both pass no delay.
     */
    public boolean canMoveToFoundation(Card card) {
        return tryMoveToFoundation(card, false, 0);
    }

    public boolean moveToFoundation(Card card) {
        return tryMoveToFoundation(card, true, 0);
    }

    @Override
    public int getGameType() {
        return 5;
    }

    /**
     * Only a single top card that is not in face state 2 can go up, and the foundation is chosen
     * as in hasDragRestriction. With doMove outside undo, the card is placed after the given delay
     * and the move is counted, scored and followed by a reserve refill. While isUndoing is set it
     * is only appended, with no count, score or refill, which is what canAutoplayToWin's silent
     * trial relies on.
     */
    protected boolean tryMoveToFoundation(Card card, boolean doMove, int delay) {
        if (card == null)
            return false;
        if (card.nextCard != null)
            return false;
        if (card.faceState == 2)
            return false;
        // With animations off the delay is dropped so the placement happens immediately.
        if (!Utils.isAnimationEnabled()) {
            delay = 0;
        }

        Stack foundation = null;
        if (card.rank == foundation1.firstCard.rank) {
            if (foundation1.isEmpty())
                foundation = foundation1;
            else if (foundation2.isEmpty())
                foundation = foundation2;
            else if (foundation3.isEmpty())
                foundation = foundation3;
            else if (foundation4.isEmpty())
                foundation = foundation4;
        }
        else if (card.isSameSuitAs(foundation1.lastCard) && card.isOneRankAbove(foundation1.lastCard))
            foundation = foundation1;
        else if (card.isSameSuitAs(foundation2.lastCard) && card.isOneRankAbove(foundation2.lastCard))
            foundation = foundation2;
        else if (card.isSameSuitAs(foundation3.lastCard) && card.isOneRankAbove(foundation3.lastCard))
            foundation = foundation3;
        else if (card.isSameSuitAs(foundation4.lastCard) && card.isOneRankAbove(foundation4.lastCard))
            foundation = foundation4;

        if (foundation != null) {
            if (doMove) {
                if (!Game.isUndoing) {
                    foundation.placeCardDelayed(card, delay);
                    this.clearHeldCard();
                    this.addMove();
                    this.addWasteScore();
                    this.autoPlaceReserveCard();
                }
                else {
                    foundation.appendCard(card);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the reserve's top card onto an empty tableau, checking tableau1 to tableau4 in order;
     * bringToFront raises the card above its sibling views for the animated move. An empty reserve
     * makes this do nothing.
     */
    protected void autoPlaceReserveCard() {
        Card reserveCard = reserve.lastCard;
        if (reserveCard != null) {
            if (tableau1.isEmpty()) {
                reserveCard.bringToFront();
                moveCardAnimated(reserveCard, tableau1, 1);
            }
            if (tableau2.isEmpty()) {
                reserveCard.bringToFront();
                moveCardAnimated(reserveCard, tableau2, 1);
            }
            if (tableau3.isEmpty()) {
                reserveCard.bringToFront();
                moveCardAnimated(reserveCard, tableau3, 1);
            }
            if (tableau4.isEmpty()) {
                reserveCard.bringToFront();
                moveCardAnimated(reserveCard, tableau4, 1);
            }
        }
    }

    /**
     * True for a transfer either way between the waste and the wasteFan.
     */
    @Override
    public boolean isWasteFanTransfer(int src, int dst) {
        if ((wasteFan.stackId == src && waste.stackId == dst)
                || (waste.stackId == src && wasteFan.stackId == dst) ) {
            return true;
        }
        return false;
    }

    /**
     * Places the waste two card widths plus a gap from the stock, leaving room for the fan that
     * starts at the waste and steps half a card width per card. largePadding serves as the card
     * width throughout the layout.
     */
    protected int getStockOffset(int padding) {
        return (Constants.largePadding * 2) + padding;
    }

    /**
     * Adds countCards(3) for the stock, waste, fan and reserve, then for each stack in the tableau
     * and foundation lists.
     */
    @Override
    int countCards() {
        int count = 0;
        // Each stack is checked for null because the fields are only assigned in layoutGame.
        count += stock != null ? stock.countCards(3) : 0;
        count += waste != null ? waste.countCards(3) : 0;
        count += wasteFan != null ? wasteFan.countCards(3) : 0;
        count += reserve != null ? reserve.countCards(3) : 0;
        for (Stack stack : tableauStacks) {
            count += stack.countCards(3);
        }
        for (Stack stack : wasteStacks) {
            count += stack.countCards(3);
        }
        return count;
    }

    /**
     * Accepts only a single held card: onto an empty foundation when it has the base rank,
     * otherwise when it matches the top card's suit one rank above. Every other case drops the
     * selection. pushUndoState comes before the move so undo returns to the state before it.
     */
    protected void dropOnFoundation(Stack foundation) {
        if ((heldCard != null) && (heldCard.nextCard == null)) {
            if (foundation.isEmpty()) {
                if (heldCard.rank == foundation1.firstCard.rank) {
                    this.pushUndoState();
                    this.moveHeldCardTo(foundation);
                    this.addMove();
                    this.addWasteScore();
                    this.autoPlaceReserveCard();
                }
                else {
                    this.clearHeldCard();
                }
            }
            else if (heldCard.isSameSuitAs(foundation.lastCard) && heldCard.isOneRankAbove(foundation.lastCard)) {
                this.pushUndoState();
                this.moveHeldCardTo(foundation);
                this.addMove();
                this.addWasteScore();
                this.autoPlaceReserveCard();
            }
            else {
                this.clearHeldCard();
            }
        }
        else {
            this.clearHeldCard();
        }
    }

    /**
     * Caps card scale at 0.9 only when the device is both a tablet and in landscape; every other
     * case returns 1.
     */
    @Override
    public double getMaxCardScale() {
        if (Utils.isTablet() && Utils.isLandscape()) {
            // Score is cut by 10% on a tablet in landscape.
            return 0.9D;
        }
        else {
            return 1;
        }
    }

    /**
     * Tapping the reserve, waste or fan only selects its top card as held; the move happens on the
     * next tap on a tableau or foundation.
     */
    protected void pickUpReserve() {
        Card card = reserve.lastCard;
        this.setHeldCard(card);
    }

    /**
     * Every click records an undo state, even when stock, waste and fan are all empty and nothing
     * moves. A non-empty stock deals up to three cards to the fan after calling
     * wasteFan.moveFanTo(waste); an empty stock takes the fan and waste cards back onto the stock.
     */
    protected void onStockClicked() {
        clearHeldCard();
        pushUndoState();
        wasteFan.disableFan(); // Disable the fan animation
        if (!stock.isEmpty()) {
            Utils.playSound(R.raw.carddraw);
            addMove();
            // The spacing is 50 * (100 - cardSpeed) / 100 + 50 ms; with cardSpeed 60 that is 20 +
            // 50 = 70, so the three cards leave at 0, 70 and 140 ms.
            int cardSpeed = Preferences.getCardSpeed();
            int speed = (int)(100 - cardSpeed);
            int duration = (int)(50F * speed / 100F) + 50;
            wasteFan.moveFanTo(waste);
            // Deal three cards, one now and two delayed
            moveCardSequence(stock.lastCard, wasteFan, 1, true);
            // The delayed deals check the stock again, so a stock holding one or two cards deals
            // only those.
            QuabetraApp.postDelayed(()->dealStockDelayed(), duration);
            QuabetraApp.postDelayed(()->dealStockDelayedTwice(), duration * 2);

            wasteFan.enableFan(); // Re-enable the fan animation
        }
        else if (!wasteFan.isEmpty() || !waste.isEmpty()) {
            // Turn the waste back over onto the stock
            isUndoing = true;
            // isUndoing is raised only for this fan transfer and lowered before moveAllCards, so
            // only the transfer runs in that mode.
            wasteFan.moveFanTo(waste);
            isUndoing = false;
            moveAllCards(waste, stock, 2);
        }
        wasteFan.enableFan(); // Re-enable the fan animation
    }

    private void dealStockDelayed() {
        if (!stock.isEmpty()) {
            moveCardSequence(stock.lastCard, wasteFan, 1, true);
        }
    }

    private void dealStockDelayedTwice() {
        if (!stock.isEmpty()) {
            moveCardSequence(stock.lastCard, wasteFan, 1, true);
        }
    }

    /**
     * Handles a tap or drop on a tableau with the current held card. A failed build keeps play
     * going by selecting the tapped card instead.
     */
    protected void dropOnTableau(Stack tableau, Card auxCard) {
        if (tableau.isEmpty()) {
            // An empty tableau takes only a card from the waste or fan, and only once the reserve
            // is empty; while the reserve has cards, autoPlaceReserveCard fills empty tableaus
            // instead.
            if ((heldCard != null) && reserve.isEmpty() && (heldCard.stack.equals(wasteFan) || heldCard.stack.equals(waste))) {
                pushUndoState();
                moveHeldCardTo(tableau);
                addMove();
            }
            else
                clearHeldCard();
        }
        else if (heldCard == null) {
            // With nothing held, tapping a tableau selects auxCard.
            setHeldCard(auxCard);
        }
        else if (!heldCard.isSameColor(tableau.lastCard) && tableau.lastCard.isOneRankAbove(heldCard)) {
            pushUndoState();
            moveHeldCardTo(tableau);
            addMove();
            autoPlaceReserveCard();
        }
        else {
            // An illegal target replaces the selection with the tapped card rather than clearing
            // it.
            setHeldCard(auxCard);
        }
    }

    /**
     * After the base restore, the four foundation placeholders are reset from the base rank at the
     * bottom of foundation1. If foundation1 is empty there is no base rank to restore from, so an
     * error is logged and a fresh deal starts.
     */
    @Override
    public void restoreGame(Context context) {
        super.restoreGame(context);

        // Set the correct placeholders
        Card topCard = foundation1.firstCard;
        if (topCard != null) {
            foundation1.setPlaceholderMode(Placeholder.validRank(topCard.rank));
            foundation2.setPlaceholderMode(Placeholder.validRank(topCard.rank));
            foundation3.setPlaceholderMode(Placeholder.validRank(topCard.rank));
            foundation4.setPlaceholderMode(Placeholder.validRank(topCard.rank));
        }
        else {
            Debugging.logError(getLogTag(), "restoreGame(), foundation1.bottomCard == null");
            this.initialDeal();
            return;
        }
    }

    protected void pickUpWaste() {
        Card card = waste.lastCard;
        this.setHeldCard(card);
    }

    @Override
    public int getStockCount() {
        return stock.countCards(3);
    }

    protected void pickUpWasteFan() {
        Card card = wasteFan.lastCard;
        this.setHeldCard(card);
    }

    @Override
    protected String getLogTag() {
        return "Demon";
    }

    @Override
    public int getWasteFanStackId() {
        return wasteFan.stackId;
    }

    @Override
    public boolean hasWasteFan() {
        return true;
    }

    /**
     * Lays out the phone screen: the foundations in one column on one side, the stock with the
     * reserve below it on the other side and the waste beside the stock, and the four tableaus in
     * a row between them. isReverseLayout swaps the sides.
     */
    @Override
    protected void onLayoutPhone(boolean animate) {
        int padding = Constants.mediumPadding;
        // sizeX is the width of four cards with three gaps; sizeY is the height of the foundation
        // column, four steps of extraLargePadding with 2 dp between them.
        int sizeX = Constants.largePadding * 4 + (padding * 3);
        int sizeY = Constants.extraLargePadding * 4 + (Utils.dpToPixels(2) * 3);
        // Centres that column vertically: a board 1000 px high with sizeY 600 gives topY = 500 -
        // 300 = 200.
        int topY = (QuabetraApp.getGameBoard().getBoardHeight() / 2) - (sizeY / 2);
        // padding2 is the vertical step from one foundation to the next, one card height plus 2
        // dp, matching sizeY.
        int padding2 = Constants.extraLargePadding + Utils.dpToPixels(2);

        // Not too close to the top
        int smallPadding = Constants.smallPadding;
        if (topY < smallPadding)
            topY = smallPadding;

        if (!isReverseLayout()) {
            // Foundations on the left.
            foundation1.setPosition(Constants.mediumPadding, topY, animate);
            foundation2.setPosition(Constants.mediumPadding, foundation1.position.y + padding2, animate);
            foundation3.setPosition(Constants.mediumPadding, foundation2.position.y + padding2, animate);
            foundation4.setPosition(Constants.mediumPadding, foundation3.position.y + padding2, animate);

            // Put the stock on the right
            stock.setPosition(Utils.getScreenWidth() - Constants.largePadding - Constants.mediumPadding, topY, animate);

            // Put the waste next to the stock
            waste.setPosition(stock.position.x - getStockOffset(padding), topY, animate);
        }
        else {
            // Foundations on the right.
            foundation1.setPosition(Utils.getScreenWidth() - Constants.largePadding - Constants.mediumPadding, topY, animate);
            foundation2.setPosition(Utils.getScreenWidth() - Constants.largePadding - Constants.mediumPadding, foundation1.position.y + padding2, animate);
            foundation3.setPosition(Utils.getScreenWidth() - Constants.largePadding - Constants.mediumPadding, foundation2.position.y + padding2, animate);
            foundation4.setPosition(Utils.getScreenWidth() - Constants.largePadding - Constants.mediumPadding, foundation3.position.y + padding2, animate);

            // Put the stock on the left
            stock.setPosition(Constants.mediumPadding, topY, animate);

            // Put the waste next to the stock
            waste.setPosition(stock.position.x + Constants.largePadding + padding, topY, animate);
        }

        // The reserve sits one card height plus a gap below the stock.
        reserve.setPosition(stock.position.x, topY + Constants.extraLargePadding + padding, animate);

        wasteFan.setPosition(waste.position.x, waste.position.y, animate);
        wasteFan.shownOffsetY = 0;
        wasteFan.shownOffsetX = Constants.largePadding / 2;

        // Centres the four tableaus: a screen 1080 px wide with sizeX 400 gives tableX = 540 - 200
        // = 340.
        int tableX = ((Utils.getScreenWidth() / 2) - (sizeX / 2));

        // In landscape the tableaus shift one card width away from the foundations.
        if (Utils.isLandscape()) {
            // In landscape the row moves left by one card width when the foundations are on the
            // left, and right when they are on the right.
            if (!isReverseLayout())
                tableX -= Constants.largePadding;
            else
                tableX += Constants.largePadding;
        }

        // Try centring
        tableau1.setPosition(tableX, topY, animate);
        tableau2.setPosition(tableau1.position.x + Constants.largePadding + padding, topY, animate);
        tableau3.setPosition(tableau2.position.x + Constants.largePadding + padding, topY, animate);
        tableau4.setPosition(tableau3.position.x + Constants.largePadding + padding, topY, animate);
    }

    /**
     * Deals in a fixed order: one card to foundation1, one to each tableau, thirteen to the
     * reserve, and the rest straight onto the stock with addCard. When animated, each placement
     * gets a delay one higher than the last, so foundation1 gets 1, the tableaus 2 to 5 and the
     * reserve 6 to 18; the unanimated path uses 0 for all.
     */
    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }
        int delay = 1;
        boolean doAnimation = Preferences.isDealAnimation();
        Card card;

        Utils.playSound(R.raw.card_turn);

        // The first card sets the base rank of all foundations
        card = deck.popTop();
        if (card != null) {
            foundation1.setPlaceholderMode(Placeholder.validRank(card.rank));
            foundation2.setPlaceholderMode(Placeholder.validRank(card.rank));
            foundation3.setPlaceholderMode(Placeholder.validRank(card.rank));
            foundation4.setPlaceholderMode(Placeholder.validRank(card.rank));
            if (doAnimation)
                placeCard(card, foundation1, delay++);
            else
                placeCard(card, foundation1, 0);
        }

        card = deck.popTop();
        if (doAnimation)
            placeCard(card, tableau1, delay++);
        else
            placeCard(card, tableau1, 0);
        card = deck.popTop();
        if (doAnimation)
            placeCard(card, tableau2, delay++);
        else
            placeCard(card, tableau2, 0);
        card = deck.popTop();
        if (doAnimation)
            placeCard(card, tableau3, delay++);
        else
            placeCard(card, tableau3, 0);
        card = deck.popTop();
        if (doAnimation)
            placeCard(card, tableau4, delay++);
        else
            placeCard(card, tableau4, 0);
        for (int x = 0; x < 13; x++) {
            card = deck.popTop();
            if (doAnimation)
                placeCard(card, reserve, delay++);
            else
                placeCard(card, reserve, 0);
        }
        while ((card = deck.popTop()) != null) {
            stock.addCard(card);
        }


        this.subtractDeckPenalty(1);

        this.broadcastStatusUpdate();


        // With animation, flipping waits for dealCompleteAnimationListener; without it the stock's
        // top card is shown, the flips run now and the flip listener is called directly, so both
        // paths end in onFlipComplete.
        if (doAnimation) {
            QuabetraApp.addAnimationCompleteListener(this.dealCompleteAnimationListener);
        }
        else {
            // Make the stock visible.
            View view = stock.lastCard;
            if (view != null)
                view.setVisibility(View.VISIBLE);

            this.autoFlipTableau();
            flipCompleteListener.onAnimationComplete();
        }

    }

    /**
     * Runs once the deal animations end; it starts the flips, then registers flipCompleteListener
     * so the preview waits for them.
     */
    final AnimationCompleteListener dealCompleteAnimationListener = this::onDealComplete6;

    private void onDealComplete6() {
        Debugging.logDebug(getLogTag(), "mDealComplete.onAnimationComplete()");
        this.autoFlipTableau();
        QuabetraApp.addAnimationCompleteListener(flipCompleteListener);
    }

    /**
     * Lays out seven card columns centred on the screen: the four foundations in a row, the four
     * tableaus in the same columns below them, the stock in the outermost column and the waste on
     * its inner side, with the reserve under the stock. Reverse layout mirrors the sides.
     */
    @Override
    protected void onLayoutTablet(boolean animate) {
        int padding = Constants.mediumPadding;
        int paddingY = Utils.dpToPixels(16);
        int sizeX = Constants.largePadding * 7 + (padding * 6);

        if (!isReverseLayout()) {
            int foundationX = (Utils.getScreenWidth() / 2) - (sizeX / 2);
            foundation1.setPosition(foundationX, paddingY, animate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + padding, paddingY, animate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + padding, paddingY, animate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + padding, paddingY, animate);

            int tableX = foundationX;
            // tableY leaves one card height plus four gaps below the foundation row.
            int tableY = foundation1.position.y + Constants.extraLargePadding + padding * 4;
            tableau1.setPosition(tableX, tableY, animate);
            tableau2.setPosition(tableau1.position.x + Constants.largePadding + padding, tableY, animate);
            tableau3.setPosition(tableau2.position.x + Constants.largePadding + padding, tableY, animate);
            tableau4.setPosition(tableau3.position.x + Constants.largePadding + padding, tableY, animate);

            // Place (Put) the stock to the right of the foundations
            stock.setPosition((Utils.getScreenWidth() / 2) + sizeX / 2 - Constants.largePadding, paddingY, animate);

            // Put the waste next to the stock
            waste.setPosition(stock.position.x - getStockOffset(padding), paddingY, animate);
        }
        else {
            // foundationX is the right edge of the seven columns minus the width of four cards and
            // three gaps, so foundations and tableaus fill the right-hand four columns.
            int foundationX = (Utils.getScreenWidth() / 2) + (sizeX / 2) - (Constants.largePadding * 4 + (padding * 3));
            foundation1.setPosition(foundationX, paddingY, animate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + padding, paddingY, animate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + padding, paddingY, animate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + padding, paddingY, animate);

            int tableX = foundationX;
            int tableY = foundation1.position.y + Constants.extraLargePadding + padding * 4;
            tableau1.setPosition(tableX, tableY, animate);
            tableau2.setPosition(tableau1.position.x + Constants.largePadding + padding, tableY, animate);
            tableau3.setPosition(tableau2.position.x + Constants.largePadding + padding, tableY, animate);
            tableau4.setPosition(tableau3.position.x + Constants.largePadding + padding, tableY, animate);

            // Place (Put) the stock to the left of the foundations
            stock.setPosition((Utils.getScreenWidth() / 2) - sizeX / 2, paddingY, animate);

            // Put the waste next to the stock
            waste.setPosition(stock.position.x + Constants.largePadding + padding, paddingY, animate);
        }

        // The reserve sits one card height plus a gap below the stock.
        reserve.setPosition(stock.position.x, paddingY + Constants.extraLargePadding + padding, animate);

        wasteFan.setPosition(waste.position.x, waste.position.y, animate);
        wasteFan.shownOffsetY = 0;
        wasteFan.shownOffsetX = Constants.largePadding / 2;
    }

    /**
     * Repeats passes over the tableau tops, the reserve, the fan and the waste until a pass moves
     * nothing, so a card freed by one move is tried on the next pass. One undo state covers the
     * whole run and is cancelled if nothing moved. The method returns false whether or not cards
     * moved.
     */
    @Override
    public boolean autoplayToFoundations() {
        this.pushUndoState();
        // wasWon only records that at least one card moved.
        boolean wasWon = false;
        boolean localCheck = true;
        // Keep moving cards to the foundations until nothing more moves
        while (localCheck) {
            localCheck = false;
            if (this.moveToFoundation(tableau1.lastCard)) {
                wasWon = true;
                localCheck = true;
            }
            if (this.moveToFoundation(tableau2.lastCard)) {
                wasWon = true;
                localCheck = true;
            }
            if (this.moveToFoundation(tableau3.lastCard)) {
                wasWon = true;
                localCheck = true;
            }
            if (this.moveToFoundation(tableau4.lastCard)) {
                wasWon = true;
                localCheck = true;
            }
            if (this.moveToFoundation(reserve.lastCard)) {
                wasWon = true;
                localCheck = true;
            }
            if (this.moveToFoundation(wasteFan.lastCard)) {
                wasWon = true;
                localCheck = true;
            }
            // The waste's top card is only tried when the fan lying over it is empty.
            if (wasteFan.isEmpty()) {
                if (this.moveToFoundation(waste.lastCard)) {
                    wasWon = true;
                    localCheck = true;
                }
            }
        }
        if (wasWon) {
            Utils.playSound(R.raw.card_foundation);
            // Every stack then gets doAutoFlip, so cards uncovered by the moves can turn over.
            for (Stack stack:this.stacks) {
                stack.doAutoFlip();
            }
        }
        else {
            this.cancelUndo(); // Do not register as an undo
        }
        if (!this.hasStarted())
            this.broadcastStartGame();
        return false;
    }

    @Override
    public int getTableauWidth() {
        return Constants.mediumPadding * 6 + Constants.largePadding * 7;
    }

    /**
     * True when any source that autoplayToFoundations tries could move now, with the same rule
     * that the waste counts only when the fan is empty.
     */
    @Override
    public boolean canAutoplay() {
        if (!canMoveToFoundation(tableau1.lastCard) && !canMoveToFoundation(tableau2.lastCard) && !canMoveToFoundation(tableau3.lastCard) && !canMoveToFoundation(tableau4.lastCard) && !canMoveToFoundation(reserve.lastCard) && !canMoveToFoundation(wasteFan.lastCard) && !(wasteFan.isEmpty() && canMoveToFoundation(waste.lastCard))) {
            return false;
        }
        return true;
    }


    /**
     * Dry run of autoplay: with isUndoing set, moveToFoundation only appends cards, with no
     * animation, score or reserve refill, and sound is muted. So a reserve card reaches a
     * foundation only from the reserve's top. After the loop the board is tested with
     * isGameWon(false), then undo restores the pushed state and undoCount is lowered so the check
     * leaves no undo trace.
     */
    @Override
    public boolean canAutoplayToWin() {
        if (!hasStarted()) {
            Debugging.logDebug(getLogTag(), "canAutoplayToWin(), not started");
            return false;
        }
        Debugging.logDebug(getLogTag(), "canAutoplayToWin(), begin check");
        long startTime = System.currentTimeMillis();
        isUndoing = true;
        pushUndoState();
        boolean origVal = Preferences.isSoundEnabled();
        Preferences.setSoundMuted(true);

        boolean flag;
        do {
            flag = false;
            if (this.moveToFoundation(tableau1.lastCard)) {
                flag = true;
            }
            if (this.moveToFoundation(tableau2.lastCard)) {
                flag = true;
            }
            if (this.moveToFoundation(tableau3.lastCard)) {
                flag = true;
            }
            if (this.moveToFoundation(tableau4.lastCard)) {
                flag = true;
            }
            if (this.moveToFoundation(reserve.lastCard)) {
                flag = true;
            }
            if (this.moveToFoundation(wasteFan.lastCard)) {
                flag = true;
            }
            if (wasteFan.isEmpty()) {
                if (this.moveToFoundation(waste.lastCard)) {
                    flag = true;
                }
            }
        } while (flag);

        // Autoplay counts as winnable when isGameWon reports every playing stack empty afterwards.
        boolean canDeal = isGameWon(false);
        // setSoundMuted takes a muted state, so it gets the negation of the saved enabled flag:
        // enabled true gives muted false.
        Preferences.setSoundMuted(!origVal);
        undo(QuabetraApp.getAppContext());
        undoCount--; // Don't count this check as an undo

        long endTime = System.currentTimeMillis();
        Debugging.logDebug(getLogTag(), "canAutoplayToWin() took " + (endTime - startTime) + "ms, canWin=" + canDeal);

        isUndoing = false;
        return canDeal;
    }

    /**
     * A drag may start only from a card in face state 1 that is not on a foundation. On the fan
     * only the top card may be dragged; elsewhere a card with others on top is not refused.
     */
    @Override
    public boolean canMoveCard(Card card) {
        if (QuabetraApp.isBusy())
            return false;

        if (card == null)
            return false;

        if (card.stack.equals(wasteFan) && card.nextCard != null)
            return false;

        if (wasteStacks.contains(card.stack))
            return false;

        if (card.faceState == 1)
            return true;
        return false;
    }

    /**
     * Decides drag targets. A single card may go on a foundation when it has the base rank and the
     * foundation is empty, or when it matches the top card's suit one rank above; a foundation
     * that refuses it ends the check. Other targets need a top card of the other colour one rank
     * above, so an empty tableau never passes here and filling one from the waste goes through
     * taps.
     */
    @Override
    public boolean canDropCard(Card card, Stack destStack) {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);
        if (card == null)
            return false;
        if (card.stack.equals(destStack))
            return false;
        if (destStack.equals(stock))
            return false;
        if (card.stack.equals(stock) && !destStack.equals(waste))
            return false;
        boolean flag = false;
        boolean isFoundation = false;
        if (card.nextCard == null) {
            if (wasteStacks.contains(destStack)) {
                isFoundation = true;
                if ((card.rank == foundation1.firstCard.rank && destStack.isEmpty()) || (card.isSameSuitAs(destStack.lastCard) && card.isOneRankAbove(destStack.lastCard)))
                    flag = true;
            }
        }
        if (!flag && isFoundation)
            return false;
        if (destStack.lastCard != null && !card.isSameColor(destStack.lastCard) && destStack.lastCard.isOneRankAbove(card))
            flag = true;
        return flag;
    }

    /**
     * Dispatches a tap, or a drag passed on by dropCard, by what the target is: tableau,
     * foundation, stock, fan, waste or reserve. The game-start broadcast goes out on the first
     * such action.
     */
    @Override
    public void onStackTapped(Stack destStack, Card auxCard) {
        if (tableauStacks.contains(destStack)) {
            dropOnTableau(destStack, auxCard);
        }
        else if (wasteStacks.contains(destStack)) {
            dropOnFoundation(destStack);
        }
        else if (destStack.equals(stock)) {
            onStockClicked();
        }
        else if (destStack.equals(wasteFan)) {
            pickUpWasteFan();
        }
        else if (destStack.equals(waste)) {
            pickUpWaste();
        }
        else if (destStack.equals(reserve)) {
            pickUpReserve();
        }
        if (!hasStarted()) {
            this.broadcastStartGame();
        }
    }

    /**
     * Won when the tableaus, stock, waste, fan and reserve are all empty; the foundations are not
     * inspected. A busy app during a click, or a null or empty deck, reports not won.
     */
    @Override
    public boolean isGameWon(boolean isClick) {
        if (isClick && QuabetraApp.isBusy())
            return false;
        if (deck == null || deck.isEmpty())
            return false;
        for (Stack stack : tableauStacks) {
            if (!stack.isEmpty())
                return false;
        }
        if (!stock.isEmpty()) {
            return false;
        }
        if (!waste.isEmpty() || !wasteFan.isEmpty()) {
            return false;
        }
        if (!reserve.isEmpty()) {
            return false;
        }
        return true;
    }

}
