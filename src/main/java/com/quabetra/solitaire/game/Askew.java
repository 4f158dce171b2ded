/*
 * Plays a PasSeul-based variant with eight tableau stacks split into four cascades and four
 * reserves, four foundations built up by suit toward 13 cards, and a stock and waste. layoutGame
 * rebuilds every stack and the lists that classify them, and initialDeal then gives each tableau
 * stack one card and puts the rest into the stock. Cascades take a card of the other colour one
 * rank below their top card, reserves take the same suit one rank below, and an empty tableau
 * stack takes any card, but a run may not move between a cascade and a reserve. Taps go through
 * onStackTapped to per-stack handlers, drags are checked by canMoveCard and canDropCard, and
 * hasDragRestriction sends the held card to the best fitting stack.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.view.View;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

public class Askew extends PasSeul {

    /**
     * extraReserve is the fourth reserve; it is listed in reserves and tableauStacks like reserve1
     * to reserve3.
     */
    protected Stack extraReserve;
    protected Stack cascade1, cascade2, cascade3, cascade4, reserve1, reserve2, reserve3;

    /**
     * cascades and reserves classify the tableau stacks for every move rule, and layoutGame clears
     * and refills them each time it recreates the stacks.
     */
    protected ArrayList<Stack> cascades = new ArrayList<Stack>();
    protected ArrayList<Stack> reserves = new ArrayList<Stack>();

    /**
     * Moves the held card to the best destination, trying foundations first.
     */
    @Override
    public boolean hasDragRestriction() {
        // With nothing held there is nowhere to move, and false is returned.
        if (heldCard == null) {
            return false;
        }

        // Only a single card is tried on the foundations; a run skips straight to the tableau
        // search.
        if (heldCard.nextCard == null) {

        // Foundations
        Stack dest = null;
        // An ace goes to the first empty foundation in order 1 to 4. Any other card goes to the
        // first foundation whose top card has its suit and is one rank below it, so a 5 of a suit
        // lands on the foundation showing the 4 of that suit.
        if (heldCard.rank == 1) {
            if (foundation1.isEmpty())
                dest = foundation1;
            else if (foundation2.isEmpty())
                dest = foundation2;
            else if (foundation3.isEmpty())
                dest = foundation3;
            else if (foundation4.isEmpty())
                dest = foundation4;
        } else {
            if (heldCard.isSameSuitAs(foundation1.lastCard)
                    && heldCard.isOneRankAbove(foundation1.lastCard)) {
                dest = foundation1;
            } else if (heldCard.isSameSuitAs(foundation2.lastCard)
                    && heldCard.isOneRankAbove(foundation2.lastCard)) {
                dest = foundation2;
            } else if (heldCard.isSameSuitAs(foundation3.lastCard)
                    && heldCard.isOneRankAbove(foundation3.lastCard)) {
                dest = foundation3;
            } else if (heldCard.isSameSuitAs(foundation4.lastCard)
                    && heldCard.isOneRankAbove(foundation4.lastCard)) {
                dest = foundation4;
            }
        }

        if (dest != null) {
            pushUndoState();
            // Leaving a foundation first subtracts the waste score, so moving a card from one
            // foundation to another adds no net score.
            if (heldCard.stack.equals(foundation1)
                    || heldCard.stack.equals(foundation2)
                    || heldCard.stack.equals(foundation3)
                    || heldCard.stack.equals(foundation4))
                subtractWasteScore();
            addMove();
            addWasteScore();
            moveHeldCardTo(dest);
            return true;
        }
        }

        // Find best cascades
        Stack dest = null;
        // Among cascades whose top card is the other colour and one rank above the held card, the
        // one with the higher countCards(1) wins. A tie keeps the earlier cascade, because only a
        // strictly greater count replaces it.
        for (Stack stack : cascades) {
            if (stack.lastCard != null
                    && !crossesRunBoundary(stack)
                    && !heldCard.isSameColor(stack.lastCard)
                    && stack.lastCard.isOneRankAbove(heldCard)) {
                if (dest == null)
                    dest = stack;
                else if (stack.countCards(1) > dest.countCards(1)) {
                    dest = stack;
                }
            }
        }

        // Find best reserves
        if (dest == null) {
            // Reserves are searched only when no cascade fits, using the same suit instead of the
            // other colour, with the same tie rule.
            for (Stack stack : reserves) {
                if (stack.lastCard != null
                        && !crossesRunBoundary(stack)
                        && heldCard.isSameSuitAs(stack.lastCard)
                        && stack.lastCard.isOneRankAbove(heldCard)) {
                    if (dest == null)
                        dest = stack;
                    else if (stack.countCards(1) > dest.countCards(1)) {
                        dest = stack;
                    }
                }
            }
        }

        // Find empty stacks
        if (dest == null) {
            // The last resort is the first empty tableau stack in list order, so cascades are
            // tried before reserves.
            for (Stack stack : tableauStacks) {
                if (stack.isEmpty() && !crossesRunBoundary(stack)) {
                    dest = stack;
                    break;
                }
            }
        }

        if (dest != null) {
            // Unlike a foundation move, a tableau move adds no waste score, though leaving a
            // foundation still subtracts it.
            pushUndoState();
            if (heldCard.stack.equals(foundation1)
                    || heldCard.stack.equals(foundation2)
                    || heldCard.stack.equals(foundation3)
                    || heldCard.stack.equals(foundation4))
                subtractWasteScore();
            addMove();
            moveHeldCardTo(dest);
            return true;
        }

        return false;
    }

    private boolean crossesRunBoundary(Stack stack) {
        // True only when a run is held, meaning the held card has a card on top of it, and it
        // would go from a cascade to a reserve or the other way; a single card never crosses.
        return heldCard.nextCard != null
                && ((cascades.contains(heldCard.stack) && reserves.contains(stack))
                || (reserves.contains(heldCard.stack) && cascades.contains(stack)));
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        GameBoard gameBoard = QuabetraApp.getGameBoard();
        // Remove all views
        Context context = gameBoard.getContext();
        // Views, every stack list and the stack id counter are cleared before any stack is
        // created, so a repeat call does not add a second set of stacks to the lists.
        gameBoard.removeAllViews();

        // Clear lists
        tableauStacks.clear();
        wasteStacks.clear();
        // Clear local lists
        cascades.clear();
        reserves.clear();
        stacks.clear();
        nextStackId = 0;

        tapToPlay = isTapToPlay();

        // Foundations are created first, with type 1, a target of 13 cards and no vertical fan.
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

        // All eight tableau stacks share the type from getTableauStackType.
        int stackType = getTableauStackType();

        cascade1 = createStack(context, stackType);
        cascade2 = createStack(context, stackType);
        cascade3 = createStack(context, stackType);
        cascade4 = createStack(context, stackType);
        reserve1 = createStack(context, stackType);
        reserve2 = createStack(context, stackType);
        reserve3 = createStack(context, stackType);
        extraReserve = createStack(context, stackType);

        // Maintain special list of stacks
        wasteStacks.add(foundation1);
        wasteStacks.add(foundation2);
        wasteStacks.add(foundation3);
        wasteStacks.add(foundation4);
        cascades.add(cascade1);
        cascades.add(cascade2);
        cascades.add(cascade3);
        cascades.add(cascade4);
        reserves.add(reserve1);
        reserves.add(reserve2);
        reserves.add(reserve3);
        reserves.add(extraReserve);
        tableauStacks.add(cascade1);
        tableauStacks.add(cascade2);
        tableauStacks.add(cascade3);
        tableauStacks.add(cascade4);
        tableauStacks.add(reserve1);
        tableauStacks.add(reserve2);
        tableauStacks.add(reserve3);
        tableauStacks.add(extraReserve);

        // Stock and waste must exist before applyLayout runs, since both layouts position them,
        // and posX and posY are then read from the stock's placed position.
        createStock(context);

        createWaste(context);

        // Layout all stacks
        applyLayout(false);

        posX = stock.position.x;
        posY = stock.position.y;
    }

    @Override
    public int getGameType() {
        return 34;
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    /**
     * Gap between neighbouring stacks in the tablet layout before any shrinking.
     */
    protected int getStackOffset() {
        return Constants.mediumPadding;
    }

    protected void onCascadeClicked(Stack stack, Card card) {
        // An empty cascade takes whatever is held; otherwise the held card must be the other
        // colour and one rank below the top card. When neither holds, the tapped card becomes the
        // held card instead.
        if (stack.isEmpty()) {
            pushUndoState();
            moveHeldCardTo(stack);
            addMove();
        } else if (heldCard != null && !heldCard.isSameColor(stack.lastCard)
                && stack.lastCard.isOneRankAbove(heldCard)) {
            pushUndoState();
            moveHeldCardTo(stack);
            addMove();
        } else {
            setHeldCard(card);
        }
    }

    protected void onReserveClicked(Stack stack, Card card) {
        // In tap-to-play mode only a single held card can be placed on a reserve. A tap on a
        // buried card, or a tap while nothing or a run is held, just selects the reserve's top
        // card.
        if (tapToPlay) {
            if (card != null && card.nextCard != null) {
                setHeldCard(stack.lastCard);
                return;
            } else if (heldCard != null && heldCard.nextCard == null) {
                // we are not holding a sequence
            } else {
                setHeldCard(stack.lastCard);
                return;
            }
        }
        // A held run from a cascade cannot land on a reserve, so the tap only reselects.
        if (heldCard != null && crossesRunBoundary(stack)) {
            setHeldCard(stack.lastCard);
            return;
        }
        // An empty reserve takes anything held, and a non-empty one takes only the same suit one
        // rank below its top card.
        if (stack.isEmpty()) {
            pushUndoState();
            moveHeldCardTo(stack);
            addMove();
        } else if (heldCard != null && heldCard.isSameSuitAs(stack.lastCard)
                && stack.lastCard.isOneRankAbove(heldCard)) {
            pushUndoState();
            moveHeldCardTo(stack);
            addMove();
        } else {
            setHeldCard(stack.lastCard);
        }
    }

    @Override
    protected String getLogTag() {
        return "Askew";
    }

    @Override
    protected void onLayoutPhone(boolean animate) {
        // The foundations form a column four extraLargePadding tall, centred vertically with its
        // top at least smallPadding. It sits on the left, or on the right in reverse layout, with
        // stock and waste on the opposite edge.
        int width = Constants.largePadding * 8;
        int height = Constants.extraLargePadding * 4;

        int centerY = QuabetraApp.getGameBoard().getBoardHeight() / 2;
        int top = centerY - (height / 2);
        int step = Constants.extraLargePadding;
        if (top < Constants.smallPadding)
            top = Constants.smallPadding;

        if (!isReverseLayout()) {
            int left = Constants.tinyPadding;
            foundation1.setPosition(left, top, animate);
            foundation2.setPosition(left, foundation1.position.y + step, animate);
            foundation3.setPosition(left, foundation2.position.y + step, animate);
            foundation4.setPosition(left, foundation3.position.y + step, animate);

            // Stock | Waste
            int x = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            // The waste sits at the top of a getStockHeight block centred vertically, and the
            // stock sits one extraLargePadding above the block's end. For example, centerY 500,
            // stockHeight 300 and extraLargePadding 100 put the waste at 350 and the stock at 550.
            int stockHeight = getStockHeight();
            int y = centerY - (stockHeight / 2);
            if (waste != null)
                waste.setPosition(x, y, animate);
            stock.setPosition(x, y + stockHeight - Constants.extraLargePadding, animate);
        } else {
            int x = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;

            foundation1.setPosition(x, top, animate);
            foundation2.setPosition(x, foundation1.position.y + step, animate);
            foundation3.setPosition(x, foundation2.position.y + step, animate);
            foundation4.setPosition(x, foundation3.position.y + step, animate);

            // Stock | Waste
            x = Constants.tinyPadding;
            int stockHeight = getStockHeight();
            int y = centerY - (stockHeight / 2);
            if (waste != null)
                waste.setPosition(x, y, animate);
            stock.setPosition(x, y + stockHeight - Constants.extraLargePadding, animate);
        }

        // The eight tableau stacks run edge to edge across the top, centred on a row eight card
        // widths wide, in cascade then reserve order.
        top = Constants.smallPadding;
        int left = Utils.getScreenWidth() / 2 - width / 2;

        cascade1.setPosition(left, top, animate);
        cascade2.setPosition(cascade1.position.x + Constants.largePadding, top, animate);
        cascade3.setPosition(cascade2.position.x + Constants.largePadding, top, animate);
        cascade4.setPosition(cascade3.position.x + Constants.largePadding, top, animate);

        reserve1.setPosition(cascade4.position.x + Constants.largePadding, top, animate);
        reserve2.setPosition(reserve1.position.x + Constants.largePadding, top, animate);
        reserve3.setPosition(reserve2.position.x + Constants.largePadding, top, animate);
        extraReserve.setPosition(reserve3.position.x + Constants.largePadding, top, animate);
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");

        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        Utils.playSound(R.raw.card_turn);

        int count = 0;
        boolean animate = Preferences.isDealAnimation();

        // One card goes to each tableau stack, cascades first and then reserves, and the deck is
        // then drained into the stock until popTop returns null.
        Card card = deck.popTop();
        placeCard(card, cascade1, animate ? ++count : 0);
        card = deck.popTop();
        placeCard(card, cascade2, animate ? ++count : 0);
        card = deck.popTop();
        placeCard(card, cascade3, animate ? ++count : 0);
        card = deck.popTop();
        placeCard(card, cascade4, animate ? ++count : 0);
        card = deck.popTop();
        placeCard(card, reserve1, animate ? ++count : 0);
        card = deck.popTop();
        placeCard(card, reserve2, animate ? ++count : 0);
        card = deck.popTop();
        placeCard(card, reserve3, animate ? ++count : 0);
        card = deck.popTop();
        placeCard(card, extraReserve, animate ? ++count : 0);

        card = deck.popTop();

        while (card != null) {
            stock.addCard(card);
            card = deck.popTop();
        }

        // Subtract deck penalty
        subtractDeckPenalty(1);

        // Broadcast first status update
        broadcastStatusUpdate();

        // Without animation the stock's top card is made visible, the tableau is flipped and the
        // flip completion handler runs straight away; with animation, dealCompleteListener3 runs
        // once the deal animations finish.
        if (animate) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener3);
        } else {
            View lastCard = stock.lastCard;
            if (lastCard != null)
                lastCard.setVisibility(View.VISIBLE);
            autoFlipTableau();
            flipCompleteListener.onAnimationComplete();
        }
    }

    @Override
    protected void onLayoutTablet(boolean animate) {
        int n_tables = tableauStacks.size();
        // The width and gap shrink the same way as the tableau row needs: 8 stacks with
        // largePadding 100 and gap 20 give 940, and a 900 wide screen shrinks the gap to 14.
        int extra_space = getStackOffset();
        int width = Constants.largePadding * n_tables + extra_space * (n_tables - 1);
        if (width > Utils.getScreenWidth()) {
            // make space smaller
            width = Utils.getScreenWidth();
            extra_space = (width - (Constants.largePadding * n_tables)) / (n_tables - 1);
            if (extra_space < 0)
                extra_space = 0;
        }

        int top = Utils.dpToPixels(16);

        // The normal layout puts the four foundations at the left end of the tableau span with no
        // gaps between them, and the stock at its right end with the waste one fan step to the
        // stock's left.
        if (!isReverseLayout()) {
            int x = Utils.getScreenWidth() / 2 - (width / 2);

            foundation1.setPosition(x, top, animate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding, top, animate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding, top, animate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding, top, animate);

            x = Utils.getScreenWidth() / 2 + (width / 2) - Constants.largePadding;

            // stock
            stock.setPosition(x, top, animate);
            // waste
            waste.setPosition(x - getWasteFanStep(), top, animate);
        } else {
            // The reverse layout right-aligns the foundations, so four card widths and three gaps
            // end tinyPadding from the right edge. For example, screen 1000, card 100, gap 20 and
            // tiny 8 give x = 1000 - 400 - 60 - 8 = 532, and the last foundation ends at 992.
            // Stock and waste start at the left edge.
            int x = Utils.getScreenWidth()
                    - (Constants.largePadding * 4)
                    - extra_space * 3
                    - Constants.tinyPadding;

            foundation1.setPosition(x, top, animate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + extra_space, top, animate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + extra_space, top, animate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + extra_space, top, animate);

            // stock
            x = Constants.tinyPadding;
            stock.setPosition(x, top, animate);
            // waste
            x = x + Constants.largePadding + Constants.mediumPadding;
            waste.setPosition(x, top, animate);
        }

        // Tableaus
        top = foundation1.position.y
                + Constants.extraLargePadding
                + extra_space * 4;
        // The tableau row starts one extraLargePadding plus four gaps below the foundation row and
        // uses the possibly shrunk gap.
        int left = Utils.getScreenWidth() / 2 - (width / 2);

        for (Stack stack : tableauStacks) {
            stack.setPosition(left, top, animate);
            left = stack.position.x + Constants.largePadding + extra_space;
        }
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
        // Cards with faceState 2 never move. A single top card always may. A run may move only
        // from a cascade or reserve, and only if isRunValid accepts it.
        if (card.faceState == 2)
            return false;

        if (card.nextCard == null)
            return true;

        if (cascades.contains(card.stack)) {
            if (isRunValid(card))
                return true;
        }
        if (reserves.contains(card.stack)) {
            if (isRunValid(card))
                return true;
        }

        return false;
    }

    @Override
    public boolean canDropCard(Card card, Stack destStack) {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);
        if (card != null) {
            // Card should not be dropped where it came from
            if (card.stack.equals(destStack) || destStack.equals(stock))
                return false;
            // Cards from stock cannot be dropped elsewhere except waste
            if (card.stack.equals(stock) && !destStack.equals(waste))
                return false;
            // A run may not move from a cascade to a reserve or back, whatever the destination's
            // top card is.
            if (cascades.contains(card.stack)
                    && card.nextCard != null
                    && reserves.contains(destStack))
                return false;
            if (reserves.contains(card.stack)
                    && card.nextCard != null
                    && cascades.contains(destStack))
                return false;
            // Process waste stacks
            Stack dest = null;
            // A foundation takes only a single card: an ace when it is empty, or the same suit one
            // rank above its top card. A run aimed at a foundation matches none of the later
            // branches either, so it is refused.
            if (card.nextCard == null && wasteStacks.contains(destStack)) {
                if (card.rank == 1 && destStack.isEmpty())
                    dest = destStack;
                else if (card.isSameSuitAs(destStack.lastCard) && card.isOneRankAbove(destStack.lastCard))
                    dest = destStack;
            } else if (tableauStacks.contains(destStack) && destStack.isEmpty()) {
                // Any empty tableau stack accepts the card or run once the crossing checks above
                // have passed.
                dest = destStack;
            } else if (cascades.contains(destStack)) {
                // Cascades need the other colour one rank below the top card, and reserves need
                // the same suit one rank below it.
                if (destStack.lastCard != null && !card.isSameColor(destStack.lastCard)
                        && destStack.lastCard.isOneRankAbove(card))
                    dest = destStack;
            } else if (reserves.contains(destStack)) {
                if (destStack.lastCard != null
                        && card.isSameSuitAs(destStack.lastCard)
                        && destStack.lastCard.isOneRankAbove(card))
                    dest = destStack;
            }
            if (dest != null)
                return true;
        }
        return false;
    }

    @Override
    public void onStackTapped(Stack stack, final Card card) {
        // Taps are ignored while the app is busy, and foundations are recognised through
        // wasteStacks. The first tap on any stack starts the game, even when the handler moved
        // nothing.
        if (QuabetraApp.isBusy())
            return;
        if (stack != null) {
            if (cascades.contains(stack)) {
                onCascadeClicked(stack, card);
            } else if (reserves.contains(stack)) {
                onReserveClicked(stack, card);
            } else if (wasteStacks.contains(stack)) {
                touchOnFoundation(stack);
            } else if (stack.equals(stock)) {
                touchOnStock();
            } else if (waste != null && stack.equals(waste)) {
                touchOnWaste();
            }

            if (!hasStarted())
                broadcastStartGame();
        }
    }

}
