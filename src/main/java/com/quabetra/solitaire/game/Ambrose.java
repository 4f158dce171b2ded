/*
 * Sets up and runs a solitaire variant on top of Golf, with a main tableau stack added alongside
 * the inherited columns, two foundations and two cells. initialDeal fills every stack from the
 * deck and onLayoutTablet positions them. Play then goes through onStackTapped and dragging.
 * canMoveCard allows only a top card with faceState 1 that is outside the foundations, and
 * canDropCard and playCardToWaste accept it only onto a foundation whose top card is one rank
 * above or below it. Cell cards move by tapping, each cell to the foundation on its own side, and
 * isGameWon reports a win once every stack in tableauStacks is empty.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class Ambrose extends Golf {

    /**
     * Main tableau stack; it is also entered in tableauStacks, so the win check, the card count
     * and the tablet row all include it.
     */
    protected Stack tableau;
    /**
     * Each cell holds two cards after the deal, and a tap on a cell moves its top card to the
     * foundation on the same side.
     */
    protected Stack leftCell;
    protected Stack rightCell;
    /**
     * Each foundation starts with one dealt card and is built on by rank, one step up or down from
     * its top card.
     */
    protected Stack leftFoundation;
    protected Stack rightFoundation;

    @Override
    protected int getCardOffset() {
        return Stack.defaultShownOffsetY;
    }

    @Override
    protected void createStock(Context context) {
        // The main tableau stack joins tableauStacks, so isGameWon, countCards and the tablet
        // layout treat it like the columns.
        tableau = createStack(context, 0);
        tableau.shownOffsetY = getCardOffset();
        tableauStacks.add(tableau);

        // Foundations get zero shown and hidden offsets so their cards pile exactly on top of one
        // another, and autoFlip is off for them and for both cells.
        leftFoundation = createStack(context, 0);
        leftFoundation.shownOffsetY = 0;
        leftFoundation.hiddenOffsetY = 0;
        leftFoundation.autoFlip = false;
        rightFoundation = createStack(context, 0);
        rightFoundation.shownOffsetY = 0;
        rightFoundation.hiddenOffsetY = 0;
        rightFoundation.autoFlip = false;

        leftCell = createStack(context, 0);
        leftCell.autoFlip = false;
        rightCell = createStack(context, 0);
        rightCell.autoFlip = false;
    }

    @Override
    public void playCardToWaste(Stack stack, Card card) {
        // Only the top card of the tapped stack can be played; a tap on a buried card, or on an
        // empty stack, does nothing.
        if (stack.isEmpty())
            return;
        if (!stack.lastCard.equals(card))
            return;
        // A card fits a foundation when it is one rank above or below its top card, so on a
        // foundation showing 7 both a 6 and an 8 fit. The left foundation is tried first, so a
        // card that fits both goes left.
        if (card.isOneRankAbove(leftFoundation.lastCard)
                || leftFoundation.lastCard.isOneRankAbove(card)) {
            // The undo state is saved before the card moves, and a successful play counts as a
            // move and adds waste score.
            pushUndoState();
            card.bringToFront();
            moveCardAnimated(card, leftFoundation, 1);
            addMove();
            addWasteScore();
        } else if (card.isOneRankAbove(rightFoundation.lastCard)
                || rightFoundation.lastCard.isOneRankAbove(card)) {
            pushUndoState();
            card.bringToFront();
            moveCardAnimated(card, rightFoundation, 1);
            addMove();
            addWasteScore();
        } else {
            // card cannot be moved
            card.indicateInvalidMove();
        }
    }

    protected int getStackSpacing() {
        return Constants.mediumPadding;
    }

    @Override
    public int getGameType() {
        return 29;
    }

    @Override
    int countCards() {
        // The null checks let this run before createStock has made the cells and foundations; the
        // loop covers the columns and the main tableau.
        int count = 0;
        if (leftCell != null)
            count += leftCell.countCards(3);
        if (rightCell != null)
            count += rightCell.countCards(3);
        if (leftFoundation != null)
            count += leftFoundation.countCards(3);
        if (rightFoundation != null)
            count += rightFoundation.countCards(3);
        for(Stack stack : tableauStacks) {
            count += stack.countCards(3);
        }
        return count;
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    @Override
    public ArrayList getSettings() {
        ArrayList items = new ArrayList();
        // The key carries the game type, so for this game it is prefDisableUndo29.
        items.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
        return items;
    }

    @Override
    public int getStockCount() {
        return -1;
    }

    @Override
    protected String getLogTag() {
        return "Ambrose";
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");

        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        Utils.playSound(R.raw.card_turn);

        // With deal animation on, each card gets the next number from 1 to 52 as its place in the
        // deal sequence; with it off every card gets 0.
        int count = 0;
        boolean animate = Preferences.isDealAnimation();

        // Deal order: 5 cards to column1, 6 each to column2 through column7, 5 to the main
        // tableau, one to each foundation, then two to each cell via placeCard, 52 cards in all.
        for (int i = 0; i < 5; i++) {
            dealFaceUpCard(column1, animate ? ++count : 0);
        }
        for (int i = 0; i < 6; i++) {
            dealFaceUpCard(column2, animate ? ++count : 0);
        }
        for (int i = 0; i < 6; i++) {
            dealFaceUpCard(column3, animate ? ++count : 0);
        }
        for (int i = 0; i < 6; i++) {
            dealFaceUpCard(column4, animate ? ++count : 0);
        }
        for (int i = 0; i < 6; i++) {
            dealFaceUpCard(column5, animate ? ++count : 0);
        }
        for (int i = 0; i < 6; i++) {
            dealFaceUpCard(column6, animate ? ++count : 0);
        }
        for (int i = 0; i < 6; i++) {
            dealFaceUpCard(column7, animate ? ++count : 0);
        }
        for (int i = 0; i < 5; i++) {
            dealFaceUpCard(tableau, animate ? ++count : 0);
        }
        dealFaceUpCard(leftFoundation, animate ? ++count : 0);
        dealFaceUpCard(rightFoundation, animate ? ++count : 0);

        // Place two cards in left cell
        for (int i = 0; i <  2; i++) {
            Card card = deck.popTop();
            placeCard(card, leftCell, animate ? ++count : 0);
        }

        // Place two cards in right cell
        for (int i = 0; i <  2; i++) {
            Card card = deck.popTop();
            placeCard(card, rightCell, animate ? ++count : 0);
        }

        subtractDeckPenalty(1);

        broadcastStatusUpdate();

        // With animation the deal completion handler is registered to run after the animations
        // finish; without it the handler runs at once.
        if (animate) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
        } else {
            dealCompleteListener.onAnimationComplete();
        }
    }

    @Override
    protected void onLayoutTablet(boolean animate) {
        // Tableaus
        int n_tables = tableauStacks.size();
        // Width spans all tableau stacks with a gap between neighbours. For example, 8 stacks with
        // largePadding 100 and spacing 20 give 800 + 7 * 20 = 940. On a 900 wide screen the gap
        // shrinks to (900 - 800) / 7 = 14, and to 0 when the stacks alone overflow.
        int extra_space = getStackSpacing();
        int width = Constants.largePadding * n_tables + extra_space * (n_tables - 1);
        // The block is five extraLargePadding tall and centred vertically, but its top is never
        // placed above smallPadding.
        int height = Constants.extraLargePadding * 5;
        int top = QuabetraApp.getGameBoard().getBoardHeight() / 2 - (height / 2);
        if (width > Utils.getScreenWidth()) {
            // make space smaller
            width = Utils.getScreenWidth();
            extra_space = (width - (Constants.largePadding * n_tables)) / (n_tables - 1);
            if (extra_space < 0)
                extra_space = 0;
        }
        Debugging.logDebug(getLogTag(), "nTables=" + n_tables + ", stackSpacing=" + extra_space + ", width=" + width);
        int left = Utils.getScreenWidth() / 2 - (width / 2);
        if (top < Constants.smallPadding)
            top = Constants.smallPadding;
        for (Stack stack : tableauStacks) {
            stack.setPosition(left, top, animate);
            // Each next stack starts one card width plus the gap after the previous stack's actual
            // position.
            left = stack.position.x + Constants.largePadding + extra_space;
        }

        // Cells and foundations share one row, the last extraLargePadding of the block.
        int bottom = top + height - Constants.extraLargePadding;

        // Cells sit under column2 and column7, and each foundation sits one card width plus 10dp
        // inward from its cell.
        leftCell.setPosition(column2.position.x, bottom, animate);
        rightCell.setPosition(column7.position.x, bottom, animate);

        leftFoundation.setPosition(leftCell.position.x + Constants.largePadding + Utils.dpToPixels(10), bottom, animate);
        rightFoundation.setPosition(rightCell.position.x - Constants.largePadding - Utils.dpToPixels(10), bottom, animate);

        posX = Utils.getScreenWidth();
        posY = column1.position.y;
    }

    @Override
    public int getTableauWidth() {
        return Constants.largePadding * 8;
    }

    @Override
    public boolean canMoveCard(Card card) {
        if (QuabetraApp.isBusy())
            return false;
        if (card == null)
            return false;
        // Foundation cards never move, and only a card with faceState 1 and nothing on top of it
        // can be picked up.
        if (card.stack.equals(leftFoundation) || card.stack.equals(rightFoundation))
            return false;
        if (card.faceState != 1)
            return false;
        if (card.nextCard != null)
            return false;
        return true;
    }

    @Override
    public boolean canDropCard(Card card, Stack destStack) {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);
        // Drops are accepted only on the two foundations, with the same one-rank-either-way rule
        // as playCardToWaste; a drop on any column, tableau or cell is refused.
        if (destStack.equals(leftFoundation)
                && (card.isOneRankAbove(leftFoundation.lastCard)
                || leftFoundation.lastCard.isOneRankAbove(card)))
            return true;
        else if (destStack.equals(rightFoundation)
                && (card.isOneRankAbove(rightFoundation.lastCard)
                || rightFoundation.lastCard.isOneRankAbove(card)))
            return true;
        return false;
    }

    @Override
    public void onStackTapped(Stack stack, final Card card) {
        if (stack != null) {
            // A tap on any tableau stack plays its top card. A tap on a cell sends its top card to
            // the foundation on its side with no rank check and, unlike playCardToWaste, without
            // adding waste score.
            if (tableauStacks.contains(stack)) {
                playCardToWaste(stack, card);
            } else if (stack.equals(leftCell)) {
                if (!leftCell.isEmpty()) {
                    pushUndoState();
                    leftCell.lastCard.bringToFront();
                    moveCardAnimated(leftCell.lastCard, leftFoundation, 1);
                    addMove();
                }
            } else if (stack.equals(rightCell)) {
                if (!rightCell.isEmpty()) {
                    pushUndoState();
                    rightCell.lastCard.bringToFront();
                    moveCardAnimated(rightCell.lastCard, rightFoundation, 1);
                    addMove();
                }
            }

            // The first tap starts the game even when it moved nothing.
            if (!hasStarted())
                broadcastStartGame();
        }
    }

    @Override
    public boolean isGameWon(boolean addScore) {
        if (addScore) {
            // Deal is clicked by player, verify we are not busy
            if (QuabetraApp.isBusy())
                return false;
        }
        // A win needs a non-null, non-empty deck and every stack in tableauStacks empty; cells and
        // foundations are not checked.
        if (deck == null || deck.isEmpty())
            return false;
        for(Stack stack : tableauStacks) {
            if (!stack.isEmpty())
                return false; // tableaus must be empty
        }
        return true;
    }
}
