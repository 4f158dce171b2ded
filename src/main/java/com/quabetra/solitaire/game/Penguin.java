/*
 * Sets up and plays the Penguin layout on top of BakersGameEasy. layoutGame builds four
 * foundations, seven single-card cells and seven tableau columns and registers them in
 * wasteStacks, freeCells and tableauStacks. onLayoutPhone and onLayoutTablet position the stacks
 * for two screen arrangements, and initialDeal fills them. hasDragRestriction moves the held card
 * by itself, trying a foundation, then a column, then an empty cell. canDropCard checks whether a
 * dragged card may land on one given stack. Both read the lists that layoutGame fills, so
 * layoutGame must run before any deal or move check.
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

import java.util.ArrayList;

/**
 * Penguin: four foundation stacks, seven free cells and seven tableau stacks.
 */
public class Penguin extends BakersGameEasy {

    /**
     * Three cells beyond freeCell1 to freeCell4. layoutGame adds them to freeCells, so every cell
     * check covers seven cells.
     */
    private Stack pileW;
    private Stack pileX;
    private Stack pileY;

    // Tries to move the held card to a foundation, a tableau stack or a free cell.
    @Override
    public boolean hasDragRestriction() {
        // With nothing held there is nothing to move, so this returns false without touching undo
        // or score.
        if (heldCard == null) {
            return false;
        }
        // First, see if can move card to foundation.
        Card nextCard = heldCard.nextCard;
        // Only a lone top card may go to a foundation. A card already on a foundation (the
        // foundations are the wasteStacks) is never moved from one foundation to another here.
        if (nextCard == null && !wasteStacks.contains(heldCard.stack)) {
            Stack suitableStack = null;
            // An ace takes the first empty foundation in order 1 to 4, and if none is empty this
            // step is skipped. Any other rank needs a foundation whose top card has the same suit
            // and is one rank lower; for example, a 5 goes on a 4 of its suit.
            if (heldCard.rank == 1) {
                if (foundation1.isEmpty()) {
                    suitableStack = foundation1;
                } else if (foundation2.isEmpty()) {
                    suitableStack = foundation2;
                } else if (foundation3.isEmpty()) {
                    suitableStack = foundation3;
                } else if (foundation4.isEmpty()) {
                    suitableStack = foundation4;
                }
            } else {
                if (heldCard.isSameSuitAs(foundation1.lastCard) && heldCard.isOneRankAbove(foundation1.lastCard)) {
                    suitableStack = foundation1;
                } else if (heldCard.isSameSuitAs(foundation2.lastCard) && heldCard.isOneRankAbove(foundation2.lastCard)) {
                    suitableStack = foundation2;
                } else if (heldCard.isSameSuitAs(foundation3.lastCard) && heldCard.isOneRankAbove(foundation3.lastCard)) {
                    suitableStack = foundation3;
                } else if (heldCard.isSameSuitAs(foundation4.lastCard) && heldCard.isOneRankAbove(foundation4.lastCard)) {
                    suitableStack = foundation4;
                }
            }
            // Undo state is pushed before anything changes, then the move is counted and scored
            // and the card is moved. Returning true stops the later steps.
            if (suitableStack != null) {
                pushUndoState();
                if (wasteStacks.contains(heldCard.stack)) {
                    subtractWasteScore();
                }
                addMove();
                addWasteScore();
                moveHeldCardTo(suitableStack);
                return true;
            }
        }
        // Second, see if can move card to column.
        Stack stackToPutNext = null;
        // Columns need the same suit. The isOneRankAbove receiver here is the column's top card,
        // the reverse of the foundation test, so keep each call as written. Unlike the foundation
        // and free-cell steps, this one does not require the held card to be on top.
        for (Stack stck: tableauStacks) {
            if (!stck.isEmpty()) {
                if (heldCard.isSameSuitAs(stck.lastCard) && stck.lastCard.isOneRankAbove(heldCard)) {
                    // Among matching columns, the one with the larger countCards(1) wins. The
                    // strict comparison keeps the earlier column on a tie, so counts of 3, 5 and 5
                    // pick the second column.
                    if (stackToPutNext == null || stck.countCards(1) > stackToPutNext.countCards(1)) {
                        stackToPutNext = stck;
                    }
                }
            }
        }
        // A king may go to an empty column only when no non-empty column matched, and then it goes
        // to the first empty one in tableauStacks order.
        if (stackToPutNext == null) {
            for (Stack stck: tableauStacks) {
                if (stck.isEmpty() && heldCard.rank == 13) {
                    stackToPutNext = stck;
                    break;
                }
            }
        }
        if (stackToPutNext != null) {
            onDropOnColumn(stackToPutNext, stackToPutNext.lastCard);
            return true;
        }
        // Last, see if can move card to free cell.
        if (heldCard.nextCard == null) {
            Stack freeFloor = null;
            for (Stack stack: freeCells) {
                if (stack.isEmpty()) {
                    freeFloor = stack;
                    break;
                }
            }
            if (freeFloor != null) {
                dropOnFreeCell(freeFloor);
                return true;
            }
        }
        return false;
    }

    // Creates all stacks of the layout and registers them.
    @Override
    public void layoutGame() {
        // Board views and all stack lists are emptied and nextStackId is reset before any
        // createStack call, so a repeated layout starts from nothing instead of adding to the old
        // stacks.
        Debugging.logDebug(getLogTag(), "layoutGame()");
        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context context = gameBoard.getContext();
        gameBoard.removeAllViews();
        tableauStacks.clear();
        wasteStacks.clear();
        freeCells.clear();
        stacks.clear();
        nextStackId = 0;
        tapToPlay = isTapToPlay();
        // The second createStack argument is a rank code: in Placeholder's table, 1, 13 and 14
        // select the a, k and r images. targetCount 13 is one full suit, ace to king.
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
        freeCell1 = createStack(context, 14);
        freeCell1.shownOffsetY = 0;
        freeCell2 = createStack(context, 14);
        freeCell2.shownOffsetY = 0;
        freeCell3 = createStack(context, 14);
        freeCell3.shownOffsetY = 0;
        freeCell4 = createStack(context, 14);
        freeCell4.shownOffsetY = 0;
        pileW = createStack(context, 14);
        pileW.shownOffsetY = 0;
        pileX = createStack(context, 14);
        pileX.shownOffsetY = 0;
        pileY = createStack(context, 14);
        pileY.shownOffsetY = 0;
        tableau1 = createStack(context, 13);
        tableau2 = createStack(context, 13);
        tableau3 = createStack(context, 13);
        tableau4 = createStack(context, 13);
        tableau5 = createStack(context, 13);
        tableau6 = createStack(context, 13);
        tableau7 = createStack(context, 13);
        // The four foundations are registered as waste stacks. canDropCard applies the foundation
        // build rules to whatever is in wasteStacks.
        wasteStacks.add(foundation1);
        wasteStacks.add(foundation2);
        wasteStacks.add(foundation3);
        wasteStacks.add(foundation4);
        freeCells.add(freeCell1);
        freeCells.add(freeCell2);
        freeCells.add(freeCell3);
        freeCells.add(freeCell4);
        // The order of freeCells is the search order for an empty cell in hasDragRestriction. It
        // is also the left-to-right order of the cell row in onLayoutTablet.
        freeCells.add(pileW);
        freeCells.add(pileX);
        freeCells.add(pileY);
        tableauStacks.add(tableau1);
        tableauStacks.add(tableau2);
        tableauStacks.add(tableau3);
        tableauStacks.add(tableau4);
        tableauStacks.add(tableau5);
        tableauStacks.add(tableau6);
        tableauStacks.add(tableau7);
        applyLayout(false);
        posX = Utils.getScreenWidth();
        posY = Constants.smallPadding;
    }

    @Override
    public int getGameType() {
        return 25;
    }

    @Override
    public int getColumnCount() {
        return 7;
    }

    // Deals one card.
    void dealFaceUpCard(Stack tableau, int suit, int rank) {
        Card card = deck.takeCard(suit, rank);
        card.setFaceState(1);
        placeCard(card, tableau, 0);
    }

    @Override
    protected String getLogTag() {
        return "Penguin";
    }

    @Override
    protected void onLayoutPhone(boolean resetScore) {
        // Start by computing coordinates of foundation stacks and free cells.
        int pad = Constants.extraLargePadding;
        int space = Utils.dpToPixels(2);
        // The foundation block is four slots, each pad tall, with 2 dp gaps, and it is centred on
        // the board height. With a 1000 px board, pad 150 and space 4, the block is 612 px and y =
        // 500 - 306 = 194. A board too short for this clamps y to smallPadding.
        int y = (QuabetraApp.getGameBoard().getBoardHeight() / 2) - (pad * 4 + space * 3) / 2;
        if (y < Constants.smallPadding) {
            y = Constants.smallPadding;
        }
        // The normal layout puts the foundations at the left edge and the cells in two columns on
        // the right; the reverse branch mirrors it. Cell rows reuse the foundation y values, so
        // freeCellN lines up with foundationN and pileW, pileX and pileY sit beside the top three
        // rows.
        if (!isReverseLayout()) {
            int x = Constants.tinyPadding;
            foundation1.setPosition(x, y, resetScore);
            foundation2.setPosition(x, foundation1.position.y + pad + space, resetScore);
            foundation3.setPosition(x, foundation2.position.y + pad + space, resetScore);
            foundation4.setPosition(x, foundation3.position.y + pad + space, resetScore);
            x = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            freeCell1.setPosition(x, y, resetScore);
            freeCell2.setPosition(x, foundation1.position.y + pad + space, resetScore);
            freeCell3.setPosition(x, foundation2.position.y + pad + space, resetScore);
            freeCell4.setPosition(x, foundation3.position.y + pad + space, resetScore);
            x -= Constants.largePadding + Constants.mediumPadding;
            pileW.setPosition(x, y, resetScore);
            pileX.setPosition(x, foundation1.position.y + pad + space, resetScore);
            pileY.setPosition(x, foundation2.position.y + pad + space, resetScore);
        } else {
            int x = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            foundation1.setPosition(x, y, resetScore);
            foundation2.setPosition(x, foundation1.position.y + pad + space, resetScore);
            foundation3.setPosition(x, foundation2.position.y + pad + space, resetScore);
            foundation4.setPosition(x, foundation3.position.y + pad + space, resetScore);
            x = Constants.tinyPadding;
            freeCell1.setPosition(x, y, resetScore);
            freeCell2.setPosition(x, foundation1.position.y + pad + space, resetScore);
            freeCell3.setPosition(x, foundation2.position.y + pad + space, resetScore);
            freeCell4.setPosition(x, foundation3.position.y + pad + space, resetScore);
            x += Constants.largePadding + Constants.mediumPadding;
            pileW.setPosition(x, y, resetScore);
            pileX.setPosition(x, foundation1.position.y + pad + space, resetScore);
            pileY.setPosition(x, foundation2.position.y + pad + space, resetScore);
        }

        // Now, compute coordinates of tableau stacks.
        y = Constants.smallPadding;
        // Columns are one slot plus mediumPadding apart, starting at half the screen minus half of
        // totalWidth. For a 1080 px screen, largePadding 100 and mediumPadding 10, totalWidth is
        // 870, the start is 105, and the columns sit at 105, 215 up to 765.
        int maxGap = Constants.largePadding + Constants.mediumPadding;
        int totalWidth = Constants.largePadding * 8 + Constants.mediumPadding * 7;
        int x = Utils.getScreenWidth() / 2 - totalWidth / 2;

        tableau1.setPosition(x, y, resetScore);
        tableau2.setPosition(tableau1.position.x + maxGap, y, resetScore);
        tableau3.setPosition(tableau2.position.x + maxGap, y, resetScore);
        tableau4.setPosition(tableau3.position.x + maxGap, y, resetScore);
        tableau5.setPosition(tableau4.position.x + maxGap, y, resetScore);
        tableau6.setPosition(tableau5.position.x + maxGap, y, resetScore);
        tableau7.setPosition(tableau6.position.x + maxGap, y, resetScore);
    }

    // Deals the initial layout.
    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        // With no deck, the method logs an error and returns, and the stacks stay empty.
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }
        Utils.showMessage(R.string.message_deal);
        boolean dealAnimation = Preferences.isDealAnimation();

        int delay = 0;
        // Three aces go by suit code straight to foundations 1 to 3, and the fourth ace becomes
        // the bottom card of tableau1. With animation on, only that ace and the cards after it get
        // rising delays.
        dealFaceUpCard(foundation1, 1, 1);
        dealFaceUpCard(foundation2, 4, 1);
        dealFaceUpCard(foundation3, 2, 1);
        Card card = deck.takeCard(3, 1);
        card.setFaceState(1);
        placeCard(card, tableau1, dealAnimation ? ++delay : 0);

        // tableau1 gets six cards on top of its ace and every other column gets seven, so 3 + 7 ×
        // 7 = 52 cards are placed and foundation4 starts empty.
        for (int i = 0; i < 6; i++) {
            dealFaceUpCard(tableau1, dealAnimation ? ++delay : 0);
        }
        for (int i = 0; i < 7; i++) {
            dealFaceUpCard(tableau2, dealAnimation ? ++delay : 0);
        }
        for (int i = 0; i < 7; i++) {
            dealFaceUpCard(tableau3, dealAnimation ? ++delay : 0);
        }
        for (int i = 0; i < 7; i++) {
            dealFaceUpCard(tableau4, dealAnimation ? ++delay : 0);
        }
        for (int i = 0; i < 7; i++) {
            dealFaceUpCard(tableau5, dealAnimation ? ++delay : 0);
        }
        for (int i = 0; i < 7; i++) {
            dealFaceUpCard(tableau6, dealAnimation ? ++delay : 0);
        }
        for (int i = 0; i < 7; i++) {
            dealFaceUpCard(tableau7, dealAnimation ? ++delay : 0);
        }
        subtractDeckPenalty(1);
        broadcastStatusUpdate();
        // With animation on, dealCompleteListener waits for the animations to finish; without it,
        // the listener runs at once.
        if (dealAnimation) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
        } else {
            dealCompleteListener.onAnimationComplete();
        }
    }

    @Override
    protected void onLayoutTablet(boolean resetScore) {
        // Start by computing coordinates of foundation stacks.
        int pad = Constants.mediumPadding;
        int y = Utils.dpToPixels(16);
        int totalWidth = Constants.largePadding * 4 + pad * 3;
        int x = Utils.getScreenWidth() / 2 - totalWidth / 2;
        foundation1.setPosition(x, y, resetScore);
        foundation2.setPosition(foundation1.position.x + Constants.largePadding + pad, y, resetScore);
        foundation3.setPosition(foundation2.position.x + Constants.largePadding + pad, y, resetScore);
        foundation4.setPosition(foundation3.position.x + Constants.largePadding + pad, y, resetScore);

        // Now, compute coordinates of free cells.
        y = foundation1.position.y + Constants.extraLargePadding + Constants.mediumPadding * 4;
        totalWidth = Constants.largePadding * 7 + pad * 6;
        x = Utils.getScreenWidth() / 2 - totalWidth / 2;
        for (Stack stack: freeCells) {
            stack.setPosition(x, y, resetScore);
            x = stack.position.x + Constants.largePadding + pad;
        }

        // Now, compute coordinates of tableau stacks.
        y = freeCell1.position.y + Constants.extraLargePadding + Constants.mediumPadding * 4;
        x = Utils.getScreenWidth() / 2 - totalWidth / 2;
        for (Stack stack: tableauStacks) {
            stack.setPosition(x, y, resetScore);
            x = stack.position.x + Constants.largePadding + pad;
        }
    }

    // Returns the width of seven stacks side by side.
    @Override
    public int getTableauWidth() {
        // The same 7 × largePadding + 6 × mediumPadding width that onLayoutTablet uses to centre
        // its cell and column rows.
        int pad = Constants.mediumPadding;
        return Constants.largePadding * 7 + pad * 6;
    }

    // Returns true if a card placed at source can be stacked on a tableau stack at dest.
    @Override
    public boolean canDropCard(Card source, Stack dest) {
        // A null card, or a drop back onto its own stack, is refused before any rule is checked.
        if (source == null) return false;
        if (source.stack.equals(dest)) {
            return false;
        }
        Stack matchedStack = null;
        // A lone top card may go to a foundation, an empty cell or a column. A card with others on
        // it may go only to a column.
        if (source.nextCard == null) {
            // First, check the waste stacks.
            if (wasteStacks.contains(dest)) {
                // Foundation rule: an ace on an empty foundation, or a card of the same suit one
                // rank above the top card, e.g. a 7 on a 6.
                if ((source.rank == 1 && dest.isEmpty())
                        || (source.isSameSuitAs(dest.lastCard) && source.isOneRankAbove(dest.lastCard))) {
                    matchedStack = dest;
                }
            }
            // Second, check the free cells.
            if (freeCells.contains(dest)) {
                if (dest.isEmpty()) {
                    matchedStack = dest;
                }
            }
            // Third, check the tableau stacks.
            if (tableauStacks.contains(dest)) {
                // Column rule: a king on an empty column, or a card of the same suit one rank
                // below the column's top card, e.g. a 6 on a 7.
                if ((dest.isEmpty() && source.rank == 13)
                        || (source.isSameSuitAs(dest.lastCard) && dest.lastCard.isOneRankAbove(source))) {
                    matchedStack = dest;
                }
            }
        } else {
            if (tableauStacks.contains(dest)) {
                if ((dest.isEmpty() && source.rank == 13)
                        || (source.isSameSuitAs(dest.lastCard) && dest.lastCard.isOneRankAbove(source))) {
                    matchedStack = dest;
                }
            }
        }
        return matchedStack != null;
    }

}
