/*
 * Sets up and runs a Golf-style deal with five extra middle piles and three reserve piles beside
 * the seven columns. createStock builds the middle piles and puts them in tableauStacks, so
 * inherited tableau logic treats them like columns, and it puts the reserve piles in the separate
 * reservePiles list. initialDeal deals four face-up cards to each of the twelve tableau piles and
 * one card each to the waste and the three reserves. onStackTapped routes taps on tableau piles to
 * playCardToWaste and taps on reserves to moveFromReserve, and canDropCard accepts drops only on
 * the waste.
 */
package com.quabetra.solitaire.game;

import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;

import java.util.ArrayList;

/**
 * Triple Mulligan is played like Golf, with three additional reserve piles.
 */

public class TripleMulligan extends Golf {

    /**
     * The five middle piles are added to tableauStacks, so tableau-wide loops, countCards and
     * onStackTapped treat them as tableau.
     */
    private Stack middlePile1;

    private Stack middlePile2;

    private Stack middlePile3;

    private Stack middlePile4;

    private Stack middlePile5;

    private Stack reservePile1;

    private Stack reservePile2;

    private Stack reservePile3;

    /**
     * Membership in this list is how onStackTapped and canDropCard recognise a reserve pile, since
     * reserves are kept out of tableauStacks.
     */
    protected ArrayList reservePiles = new ArrayList();

    @Override
    protected int getCardOffset() {
        // createStock applies this same offset to every middle pile, so they fan like the columns.
        return Stack.defaultShownOffsetY;
    }

    @Override
    protected void createStock(Context context) {
        // This override creates no stock. The middle piles are added to tableauStacks, so
        // countCards, the tableau loop and onStackTapped pick them up without any separate
        // handling.
        int shownOffset = getCardOffset();
        middlePile1 = createStack(context, 0);
        middlePile1.shownOffsetY = shownOffset;
        middlePile2 = createStack(context, 0);
        middlePile2.shownOffsetY = shownOffset;
        middlePile3 = createStack(context, 0);
        middlePile3.shownOffsetY = shownOffset;
        middlePile4 = createStack(context, 0);
        middlePile4.shownOffsetY = shownOffset;
        middlePile5 = createStack(context, 0);
        middlePile5.shownOffsetY = shownOffset;

        tableauStacks.add(middlePile1);
        tableauStacks.add(middlePile2);
        tableauStacks.add(middlePile3);
        tableauStacks.add(middlePile4);
        tableauStacks.add(middlePile5);

        // The reserve piles use a zero vertical offset, so their cards lie exactly on top of each
        // other.
        reservePile1 = createStack(context, 0);
        reservePile1.shownOffsetY = 0;
        reservePile2 = createStack(context, 0);
        reservePile2.shownOffsetY = 0;
        reservePile3 = createStack(context, 0);
        reservePile3.shownOffsetY = 0;
        reservePiles.add(reservePile1);
        reservePiles.add(reservePile2);
        reservePiles.add(reservePile3);
    }

    /**
     * An empty pile returns before any undo state is pushed, so a tap on it records nothing.
     * Otherwise the top card goes to the waste without any rank check, and the move and the waste
     * score are both counted.
     */
    protected void moveFromReserve(Stack destStack) {
        if (destStack.isEmpty()) {
            return;
        }
        pushUndoState();
        // Raising the card before the animation keeps it drawn above the neighbouring piles while
        // it moves.
        destStack.lastCard.bringToFront();
        moveCardAnimated(destStack.lastCard, waste, 1);
        addMove();
        addWasteScore();
    }

    @Override
    public int getGameType() {
        return 31;
    }

    @Override
    int countCards() {
        // Sums over the stock, the reserves and every tableau pile, including the middle piles.
        // The null checks let the count run even when a pile has not been created.
        int count = 0;
        if (stock != null) {
            count += stock.countCards(3);
        }
        if (reservePile1 != null) {
            count += reservePile1.countCards(3);
        }
        if (reservePile2 != null) {
            count += reservePile2.countCards(3);
        }
        if (reservePile3 != null) {
            count += reservePile3.countCards(3);
        }
        for (Stack stack : tableauStacks) {
            count += stack.countCards(3);
        }
        return count;
    }

    @Override
    public int getColumnCount() {
        // A screen narrower than 360 dp gets seven columns, and anything wider gets six. For
        // example, 320 dp gives 7 and 411 dp gives 6.
        return Utils.getScreenWidthDp() < 360 ? 7 : 6;
    }

    @Override
    public double getMaxCardScale() {
        // Phones use full scale. Tablets are capped at 0.85, and large tablets at 0.75.
        return Utils.isTablet() ? (Utils.isLargeTablet() ? 0.75D : 0.85D) : 1.0D;
    }

    @Override
    public int getStockCount() {
        return -1;
    }

    @Override
    protected String getLogTag() {
        return "TripleMulligan";
    }

    @Override
    protected void initialDeal() {

        Debugging.logDebug(getLogTag(), "initialDeal()");

        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        // delayCount rises by one per card so animated deals are staggered. With animation off,
        // every card gets delay 0.
        boolean animate = Preferences.isDealAnimation();
        int delayCount = 1;

        Utils.showMessage(R.string.card_move_24_cards);
        // Each of the twelve tableau piles (column1–7, then middlePile1–5) gets four face-up
        // cards, 48 in all, with delays 1 through 48.
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(column1, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(column2, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(column3, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(column4, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(column5, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(column6, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(column7, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(middlePile1, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(middlePile2, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(middlePile3, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(middlePile4, animate ? delayCount : 0);
        }
        for (int n = 0; n < 4; n++, delayCount++) {
            dealFaceUpCard(middlePile5, animate ? delayCount : 0);
        }

        // The waste and the three reserves then get one card each, with delays 49 through 52. The
        // last call skips the increment because delayCount is not read again.
        dealFaceUpCard(waste, animate ? delayCount++ : 0);
        dealFaceUpCard(reservePile1, animate ? delayCount++ : 0);
        dealFaceUpCard(reservePile2, animate ? delayCount++ : 0);
        dealFaceUpCard(reservePile3, animate ? delayCount : 0);
        subtractDeckPenalty(1);

        broadcastStatusUpdate();

        // With animation on, the deal-complete listener runs once the animations finish. Without
        // animation, it is called straight away.
        if (animate) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
        } else {
            dealCompleteListener.onAnimationComplete();
        }

    }

    @Override
    protected void onLayoutTablet(boolean resize) {

        // Six piles spaced one column step apart span six largePadding widths plus five
        // mediumPadding gaps. getTableauWidth returns the same value.
        int stackWidth = 6 * Constants.largePadding + 5 * Constants.mediumPadding;
        int stackHeight = (int) (6.5 * Constants.extraLargePadding) - Utils.dpToPixels(24D);

        // The block is centred vertically, but its top is clamped to smallPadding so a short board
        // never pushes it off screen.
        int centerY = QuabetraApp.getGameBoard().getBoardHeight() / 2;
        int posY = centerY - stackHeight / 2;
        if (posY < Constants.smallPadding) {
            posY = Constants.smallPadding;
        }
        // The lower row sits one extraLargePadding above the bottom of the block height.
        int lowerPosY = posY + stackHeight - Constants.extraLargePadding;

        int centerX = Utils.getScreenWidth() / 2;
        int posX = centerX - stackWidth / 2;


        //---------------------------------------------------------------
        // Foundations and tableau piles
        //---------------------------------------------------------------

        column1.setPosition(posX, posY, resize);
        // Each column is one step (largePadding + mediumPadding) to the right of the one before
        // it.
        column2.setPosition(column1.position.x + Constants.largePadding + Constants.mediumPadding, posY,
                resize);
        column3.setPosition(column2.position.x + Constants.largePadding + Constants.mediumPadding, posY,
                resize);
        column4.setPosition(column3.position.x + Constants.largePadding + Constants.mediumPadding, posY,
                resize);
        column5.setPosition(column4.position.x + Constants.largePadding + Constants.mediumPadding, posY,
                resize);
        column6.setPosition(column5.position.x + Constants.largePadding + Constants.mediumPadding, posY,
                resize);


        //---------------------------------------------------------------
        // Middle rows
        //---------------------------------------------------------------

        int tabPosY = posY + (int) (Constants.extraLargePadding * 2.5 + Utils.dpToPixels(8D));
        // column7 starts the second row at the left edge, and the five middle piles follow it at
        // the same step, so both rows hold six piles.
        column7.setPosition(posX, tabPosY, resize);
        middlePile1.setPosition(column7.position.x + Constants.largePadding + Constants.mediumPadding, tabPosY,
                resize);
        middlePile2.setPosition(middlePile1.position.x + Constants.largePadding + Constants.mediumPadding, tabPosY,
                resize);
        middlePile3.setPosition(middlePile2.position.x + Constants.largePadding + Constants.mediumPadding, tabPosY,
                resize);
        middlePile4.setPosition(middlePile3.position.x + Constants.largePadding + Constants.mediumPadding, tabPosY,
                resize);
        middlePile5.setPosition(middlePile4.position.x + Constants.largePadding + Constants.mediumPadding, tabPosY,
                resize);


        //---------------------------------------------------------------
        // Lower row
        //---------------------------------------------------------------

        if (!isReverseLayout()) {
            // In the normal layout the waste is under column1 and the reserves are under columns
            // 4–6. The reversed layout mirrors this, with the waste under column6 and the reserves
            // under columns 1–3.
            waste.setPosition(column1.position.x, lowerPosY, resize);

            reservePile1.setPosition(column4.position.x, lowerPosY, resize);
            reservePile2.setPosition(column5.position.x, lowerPosY, resize);
            reservePile3.setPosition(column6.position.x, lowerPosY, resize);

        } else {
            waste.setPosition(column6.position.x, lowerPosY, resize);

            reservePile1.setPosition(column1.position.x, lowerPosY, resize);
            reservePile2.setPosition(column2.position.x, lowerPosY, resize);
            reservePile3.setPosition(column3.position.x, lowerPosY, resize);
        }

        this.posX = Utils.getScreenWidth();
        this.posY = column1.position.y;
    }

    @Override
    public int getTableauWidth() {
        return 6 * Constants.largePadding + 5 * Constants.mediumPadding;
    }

    @Override
    public boolean canDropCard(Card card, Stack destStack) {

        // Only the waste accepts a drop. A card qualifies if it is one rank above or below the
        // waste's top card; for example, a 6 or an 8 onto a 7. A card from a reserve pile is
        // accepted whatever its rank.
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);

        // Only Waste stack can accept a card
        if (destStack.equals(waste)
                && (card.isOneRankAbove(waste.lastCard) || waste.lastCard.isOneRankAbove(card) || reservePiles.contains(card
                .stack))) {
            return true;
        }
        return false;
    }

    @Override
    public void onStackTapped(Stack stack, Card card) {
        // A tap with no stack is ignored, and it also does not trigger the start broadcast.
        if (stack == null) {
            return;
        }
        // Taps on the columns and middle piles play to the waste, and taps on reserves move their
        // top card. Taps on any other stack do nothing here.
        if (tableauStacks.contains(stack)) {
            playCardToWaste(stack, card);
        } else if (reservePiles.contains(stack)) {
            moveFromReserve(stack);
        }

        // The first tap on any stack marks the game as started, even if that tap moved no card.
        if (!hasStarted()) {
            broadcastStartGame();
        }
    }


}
