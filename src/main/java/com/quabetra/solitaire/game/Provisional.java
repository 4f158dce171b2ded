package com.quabetra.solitaire.game;

import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;

import java.util.ArrayList;

/**
 * Provisional: Golf with an additional reserve stack.
 */
public class Provisional extends Golf {

    // Reserve stack that can take a card which doesn't fit on the waste pile.
    protected Stack reserve;

    // Moves the reserve card onto the waste pile if it can be built there.
    private void tryMoveReserveCard(Card card) {
        // Only the reserve's top card moves, and only if isOneRankAbove holds in either order against
        // the waste top. Otherwise nothing happens and no undo state is pushed.
        if (!reserve.isEmpty() && reserve.lastCard.equals(card)) {
            if (card.isOneRankAbove(waste.lastCard) || waste.lastCard.isOneRankAbove(card)) {
                pushUndoState();
                card.bringToFront();
                moveCardAnimated(card, waste, 1);
                addMove();
                addWasteScore();
            }
        }
    }

    @Override
    public void dropCard(Card card, Stack dest) {
        Debugging.logError(getLogTag(), "dropCard, card=" + card + ", destStack=" + dest);
        card.setDidMove(true);
        if (!hasStarted()) {
            broadcastStartGame();
        }
        // tapToPlay is turned off while the drop is handled and restored afterward, so moves
        // triggered here are not treated as taps.
        boolean isTapToPlay = tapToPlay;
        tapToPlay = false;
        setHeldCard(card);
        Stack sourceStack = card.stack;
        // A stock card only goes to the waste; dropped anywhere else it is ignored.
        if (sourceStack.equals(stock)) {
            if (dest.equals(waste)) {
                moveStockToWaste();
            }
        } else if (dest.equals(reserve)) {
            // A move to the reserve counts as a move but adds no waste score.
            pushUndoState();
            moveCardAnimated(card, reserve, 1);
            addMove();
        } else {
            onStackTapped(card.stack, card);
        }
        tapToPlay = isTapToPlay;
        clearHeldCard();
    }

    // Creates the stock and the reserve stacks.
    @Override
    protected void createStock(Context context) {
        // Zero offsets stack cards exactly on top of each other in both the stock and the reserve.
        // autoFlip is off for both.
        stock = createStack(context, 0);
        stock.shownOffsetY = 0;
        stock.hiddenOffsetY = 0;
        stock.autoFlip = false;
        reserve = createStack(context, 14);
        reserve.shownOffsetY = 0;
        reserve.hiddenOffsetY = 0;
        reserve.autoFlip = false;
    }

    // Plays the given card to the waste pile, or else to an empty reserve.
    @Override
    public void playCardToWaste(Stack sourceStack, Card card) {
        if (!sourceStack.isEmpty() && sourceStack.lastCard.equals(card)) {
            if (card.isOneRankAbove(waste.lastCard) || waste.lastCard.isOneRankAbove(card)) {
                pushUndoState();
                card.bringToFront();
                moveCardAnimated(card, waste, 1);
                addMove();
                addWasteScore();
            } else {
                // A card that fits neither way on the waste goes to the reserve only if the
                // reserve is empty. If the reserve is occupied, nothing happens.
                if (reserve.isEmpty()) {
                    pushUndoState();
                    card.bringToFront();
                    moveCardAnimated(card, reserve, 1);
                    addMove();
                }
            }
        }
    }

    @Override
    public int getGameType() {
        return 30;
    }

    // Counts the cards in the stock, waste, reserve and tableau stacks.
    @Override
    int countCards() {
        int count = 0;
        if (stock != null) {
            count += stock.countCards(1 | 2);
        }
        if (waste != null) {
            count += waste.countCards(1 | 2);
        }
        // The reserve is counted as well, since a card can rest there.
        if (reserve != null) {
            count += reserve.countCards(1 | 2);
        }
        for (Stack stack: tableauStacks) {
            count += stack.countCards(1 | 2);
        }
        return count;
    }

    @Override
    protected String getLogTag() {
        return "Provisional";
    }

    @Override
    protected void onLayoutTablet(boolean resetScore) {
        super.onLayoutTablet(resetScore);

        // dh is 4.5 card heights. The band is centered, clamped to smallPadding, and the row goes
        // one card height above its bottom. With a card height of 100, dh is 450 and the row sits
        // 350 below the band's top.
        int dh = (int)(Constants.extraLargePadding * 4.5);
        int y = (QuabetraApp.getGameBoard().getBoardHeight() / 2 - dh / 2);
        if (y < Constants.smallPadding) {
            y = Constants.smallPadding;
        }
        y += dh - Constants.extraLargePadding;
        if (!isReverseLayout()) {
            // This relies on super.onLayoutTablet having placed column2 and column6. Reverse
            // layout swaps the reserve and stock positions.
            int x = column2.position.x;
            reserve.setPosition(x, y, resetScore);
            x = column6.position.x;
            stock.setPosition(x, y, resetScore);
        } else {
            int x = column6.position.x;
            reserve.setPosition(x, y, resetScore);
            x = column2.position.x;
            stock.setPosition(x, y, resetScore);
        }
    }

    @Override
    public boolean canDropCard(Card source, Stack dest) {
        return super.canDropCard(source, dest) || dest.equals(reserve) && reserve.isEmpty();
    }

    @Override
    public void onStackTapped(Stack sourceStack, Card card) {
        if (sourceStack != null) {
            if (tableauStacks.contains(sourceStack)) {
                playCardToWaste(sourceStack, card);
            } else if (sourceStack.equals(stock)) {
                moveStockToWaste();
            } else if (sourceStack.equals(reserve)) {
                // A card taken from the reserve is only tried against the waste.
                tryMoveReserveCard(card);
            }
            if (!hasStarted()) {
                broadcastStartGame();
            }
        }
    }

    // Returns true if the deck still has cards while the tableau stacks and the reserve are empty.
    @Override
    public boolean isGameWon(boolean animation) {
        // The busy check applies only to animated deals.
        if (animation) {
            if (QuabetraApp.isBusy()) {
                return false;
            }
        }
        if (deck == null || deck.isEmpty()) {
            return false;
        }
        for (Stack stack : tableauStacks) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        if (!reserve.isEmpty()) {
            return false;
        }
        return true;
    }

}
