/*
 * Sets up and deals a game of 17 face-up tableau piles and one waste pile. layoutGame creates
 * every stack from scratch and places them through applyLayout, and initialDeal then fills the
 * piles, so the stacks must exist before a deal. Row 1 has seven piles of six cards, rows 2 and 3
 * hold five single cards each, and the waste sits centred below them. onLayoutPhone forwards to
 * onLayoutTablet, so phones and tablets use the same placement.
 */
package com.quabetra.solitaire.game;

import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

public class Vertical extends Doublets {

    /**
     * First pile of the third tableau row, as placed by onLayoutTablet one row step below the row
     * held by tableauEight to tableauTwelve.
     */
    protected Stack row2Pile1;

    protected Stack row2Pile2;

    protected Stack row2Pile3;

    protected Stack row2Pile4;

    protected Stack row2Pile5;

    /**
     * countCards counts this pile only when it is non-null.
     */
    protected Stack reserve;

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        // Create empty stacks:
        //
        final GameBoard board = QuabetraApp.getGameBoard();
        final Context context = board.getContext();

        // Board views, the tableau list and the stack list are emptied first, so calling
        // layoutGame again rebuilds the board instead of adding a second set of piles to the
        // lists.
        board.removeAllViews();
        tableauStacks.clear();
        stacks.clear();

        nextStackId = 0;

        getCardOffset();

        // Tableau row 1:
        //
        {
            // tableauStacks ends up with 17 entries in row order: column1 to column7, then
            // tableauEight to tableauTwelve, then row2Pile1 to row2Pile5.
            column1 = createStack(context, 0);
            tableauStacks.add(column1);

            column2 = createStack(context, 0);
            tableauStacks.add(column2);

            column3 = createStack(context, 0);
            tableauStacks.add(column3);

            column4 = createStack(context, 0);
            tableauStacks.add(column4);

            column5 = createStack(context, 0);
            tableauStacks.add(column5);

            column6 = createStack(context, 0);
            tableauStacks.add(column6);

            column7 = createStack(context, 0);
            tableauStacks.add(column7);
        }

        // Tableau row 2:
        //
        {
            tableauEight = createStack(context, 0);
            tableauStacks.add(tableauEight);

            tableauNine = createStack(context, 0);
            tableauStacks.add(tableauNine);

            tableauTen = createStack(context, 0);
            tableauStacks.add(tableauTen);

            tableauEleven = createStack(context, 0);
            tableauStacks.add(tableauEleven);

            tableauTwelve = createStack(context, 0);
            tableauStacks.add(tableauTwelve);
        }

        // Tableau row 3:
        //
        {
            row2Pile1 = createStack(context, 0);
            tableauStacks.add(row2Pile1);

            row2Pile2 = createStack(context, 0);
            tableauStacks.add(row2Pile2);

            row2Pile3 = createStack(context, 0);
            tableauStacks.add(row2Pile3);

            row2Pile4 = createStack(context, 0);
            tableauStacks.add(row2Pile4);

            row2Pile5 = createStack(context, 0);
            tableauStacks.add(row2Pile5);
        }

        // Waste:
        {
            // Zero shown and hidden offsets pile every waste card on one point instead of fanning
            // them.
            waste = createStack(context, 15);
            waste.shownOffsetY = 0;
            waste.hiddenOffsetY = 0;
            waste.autoFlip = false;
            waste.targetCount = 52;
        }

        applyLayout(false);

        posX = Utils.getScreenWidth();
        posY = Constants.smallPadding;
    }

    @Override
    public int getGameType() {
        return 46;
    }

    @Override
    int countCards() {
        // stock and reserve are never assigned in layoutGame, so the null checks let the sum skip
        // them when they are unset and count only the piles that exist.
        int decks = 0;

        if (stock != null) {
            decks += stock.countCards(3);
        }

        if (waste != null) {
            decks += waste.countCards(3);
        }

        if (reserve != null) {
            decks += reserve.countCards(3);
        }

        for (final Stack stack : tableauStacks) {
            decks += stack.countCards(3);
        }

        return decks;
    }

    @Override
    public int getStockCount() {
        return -1;
    }

    @Override
    protected String getLogTag() {
        return "Vertical";
    }

    @Override
    protected void onLayoutPhone(final boolean animate) {
        // Any placement change made in onLayoutTablet therefore applies to phones as well.
        onLayoutTablet(animate);
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");

        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        // i is the per-card deal delay: with animation each card takes the next value, so the
        // first column1 card gets 1 and the last row 3 card gets 52 (42 + 5 + 5 cards); without
        // animation every card gets 0.
        int i = 1;
        final boolean animate = Preferences.isDealAnimation();

        Utils.playSound(R.raw.cardflip);

        // Tableau row 1:
        //
        for (int j = 0; j < 6; j++) {
            dealFaceUpCard(column1, animate ? i++ : 0);
        }
        for (int j = 0; j < 6; j++) {
            dealFaceUpCard(column2, animate ? i++ : 0);
        }
        for (int j = 0; j < 6; j++) {
            dealFaceUpCard(column3, animate ? i++ : 0);
        }
        for (int j = 0; j < 6; j++) {
            dealFaceUpCard(column4, animate ? i++ : 0);
        }
        for (int j = 0; j < 6; j++) {
            dealFaceUpCard(column5, animate ? i++ : 0);
        }
        for (int j = 0; j < 6; j++) {
            dealFaceUpCard(column6, animate ? i++ : 0);
        }
        for (int j = 0; j < 6; j++) {
            dealFaceUpCard(column7, animate ? i++ : 0);
        }

        // Tableau row 2:
        //
        dealFaceUpCard(tableauEight, animate ? i++ : 0);
        dealFaceUpCard(tableauNine, animate ? i++ : 0);
        dealFaceUpCard(tableauTen, animate ? i++ : 0);
        dealFaceUpCard(tableauEleven, animate ? i++ : 0);
        dealFaceUpCard(tableauTwelve, animate ? i++ : 0);

        // Tableau row 3:
        //
        dealFaceUpCard(row2Pile1, animate ? i++ : 0);
        dealFaceUpCard(row2Pile2, animate ? i++ : 0);
        dealFaceUpCard(row2Pile3, animate ? i++ : 0);
        dealFaceUpCard(row2Pile4, animate ? i++ : 0);
        dealFaceUpCard(row2Pile5, animate ? i++ : 0);

        subtractDeckPenalty(1);
        broadcastStatusUpdate();

        // dealCompleteListener is registered to run after the queued animations when animating,
        // and is called directly otherwise.
        if (animate) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
        } else {
            dealCompleteListener.onAnimationComplete();
        }
    }

    @Override
    protected void onLayoutTablet(final boolean animate) {
        final int screenWidth = Utils.getScreenWidth();

        final int stackPad = Constants.mediumPadding;
        final int tablePad = Constants.largePadding;
        // getTableauWidth here is the width of row 1: seven piles of largePadding plus six gaps of
        // mediumPadding. It is used to centre that row.
        final int cardWidth = getTableauWidth();
        // Layout height is row 1's five fan offsets, plus three row steps of extraLargePadding + 2
        // * stackPad for row 2, row 3 and the waste, plus one more extraLargePadding; half of it
        // goes above the board's midline to centre the layout vertically.
        int totalHeight = 6 * stackPad + 4 * Constants.extraLargePadding;
        totalHeight += 5 * Stack.defaultShownOffsetY;
        int headHeight = totalHeight / 2;
        int tableStartY = QuabetraApp.getGameBoard().getBoardHeight() / 2 - headHeight;
        final int tableStartX = screenWidth / 2 - cardWidth / 2;
        // On a board shorter than the layout, the top row is pinned at 2 * stackPad instead of
        // starting above the visible area.
        if (tableStartY < 0) {
            tableStartY = 2 * stackPad;
        }

        // Tableau cards:
        //
        column1.setPosition(tableStartX, tableStartY, animate);
        // Each column sits one largePadding plus one mediumPadding right of the previous one.
        // Example with screenWidth 1080, largePadding 100 and mediumPadding 20: width 820, column1
        // at x 130, column2 at 250, column4 at 490.
        column2.setPosition(column1.position.x + tablePad + stackPad, tableStartY, animate);
        column3.setPosition(column2.position.x + tablePad + stackPad, tableStartY, animate);
        column4.setPosition(column3.position.x + tablePad + stackPad, tableStartY, animate);
        column5.setPosition(column4.position.x + tablePad + stackPad, tableStartY, animate);
        column6.setPosition(column5.position.x + tablePad + stackPad, tableStartY, animate);
        column7.setPosition(column6.position.x + tablePad + stackPad, tableStartY, animate);

        // Rows 2 and 3 are five piles wide and centred; this start equals column2's x up to
        // integer rounding, so both rows line up under column2 to column6. In the example above:
        // width 580, start 540 - 290 = 250.
        final int row2PileWidth = 5 * tablePad + 4 * stackPad;
        final int row2TableStartX = screenWidth / 2 - row2PileWidth / 2;
        // Row 2 starts below row 1's six-card fan (five shown offsets) plus one row step; row 3
        // and the waste each follow one further step down.
        final int row2TableStartY = tableStartY + 5 * Stack.defaultShownOffsetY + Constants.extraLargePadding + 2 * stackPad;

        tableauEight.setPosition(row2TableStartX, row2TableStartY, animate);
        tableauNine.setPosition(tableauEight.position.x + tablePad + stackPad, row2TableStartY, animate);
        tableauTen.setPosition(tableauNine.position.x + tablePad + stackPad, row2TableStartY, animate);
        tableauEleven.setPosition(tableauTen.position.x + tablePad + stackPad, row2TableStartY, animate);
        tableauTwelve.setPosition(tableauEleven.position.x + tablePad + stackPad, row2TableStartY, animate);

        final int row3TableStartY = row2TableStartY + Constants.extraLargePadding + 2 * stackPad;
        row2Pile1.setPosition(row2TableStartX, row3TableStartY, animate);
        row2Pile2.setPosition(row2Pile1.position.x + tablePad + stackPad, row3TableStartY, animate);
        row2Pile3.setPosition(row2Pile2.position.x + tablePad + stackPad, row3TableStartY, animate);
        row2Pile4.setPosition(row2Pile3.position.x + tablePad + stackPad, row3TableStartY, animate);
        row2Pile5.setPosition(row2Pile4.position.x + tablePad + stackPad, row3TableStartY, animate);

        // Centring a single pile this way lands on column4's x, for example 540 - 50 = 490 with
        // the numbers above.
        final int reserveStartX = screenWidth / 2 - tablePad / 2;
        final int reserveStartY = row3TableStartY + Constants.extraLargePadding + 2 * stackPad;

        waste.setPosition(reserveStartX, reserveStartY, animate);
    }

    @Override
    void dealFaceUpCard(final Stack stack, final int delay) {
        // The popped card is used without a null check, so at least one card must remain in deck;
        // it gets face state 1 and is handed to placeCard with the delay.
        final Card card = deck.popTop();
        card.setFaceState(1);
        placeCard(card, stack, delay);
    }

    @Override
    public boolean supportsAutoplay() {
        return false;
    }

    @Override
    public int getTableauWidth() {
        return Constants.largePadding * 7 +
                (Constants.mediumPadding * 6);
    }
}
