package com.quabetra.solitaire.game;

import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

/**
 * Bouquet
 * <p>
 * Deal:
 * All cards are put on the tableau in 6 piles of 6 cards.
 * The free cells are filled.
 * <p>
 * Play:
 * Only the last card of a tableau pile can be moved.
 * <p>
 * Goal:
 * Build 4 suits from Ace to King.
 */
public class Bouquet extends AbsFreeCell {

    /**
     * Tries to play the held card automatically and returns true only when a move was made. A
     * foundation is tried first, unless the card is already on one.
     */
    @Override
    public boolean hasDragRestriction() {
        if (heldCard == null) {
            return false;
        }

        if ((heldCard.nextCard == null) && !wasteStacks.contains(heldCard.stack)) {
            // a card already on a foundation is not moved to another foundation.
            Stack toStack = null;
            // check all of the foundations
            for (Stack stack_i : wasteStacks) {
                // An ace takes the first empty foundation. Otherwise the first foundation whose
                // top card is the same suit and one rank lower is used.
                if ((heldCard.rank == 1) && stack_i.isEmpty()) {
                    // An Ace can always be played to an empty foundation.
                    toStack = stack_i;
                    break;
                } else {
                    // A card can be played on the foundation, if it is the next card for its suit.
                    if (heldCard.isSameSuitAs(stack_i.lastCard)) {
                        // accept a higher rank card
                        if (heldCard.isNextInSequence(stack_i.lastCard)) {
                            toStack = stack_i;
                            break;
                        }
                    }
                }
            }
            if (toStack != null) {
                pushUndoState();
                if (wasteStacks.contains(heldCard.stack)) {
                    subtractWasteScore();
                }
                addMove();
                addWasteScore();
                moveHeldCardTo(toStack);
                return true;
            }
        }

        // If not check if we can play this anywhere else.
        Stack toStack = null;
        for (Stack stack : tableauStacks) {
            if (!stack.isEmpty() && stack.lastCard.isNextInSequence(heldCard)) {
                // Prefer the pile with the largest countCards(1). The strict comparison keeps the
                // earlier pile on a tie.
                if ((toStack == null) || (stack.countCards(1) > toStack.countCards(1))) {
                    toStack = stack;
                }
            }
        }
        // An empty pile is used only when no sequence continues, and it is the first empty pile in
        // order.
        if (toStack == null) {
            for (Stack stack : tableauStacks) {
                if (stack.isEmpty()) {
                    toStack = stack;
                    break;
                }
            }
        }

        if (toStack != null) {
            // onDropOnColumn does the undo and move count, and handles an empty pile, whose
            // lastCard is null.
            onDropOnColumn(toStack, toStack.lastCard);
            return true;
        }

        return false;
    }

    /**
     * Rebuilds all stacks. The lists are cleared first so stacks from the previous board are not
     * kept.
     */
    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        // create objects
        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context c = gameBoard.getContext();

        gameBoard.removeAllViews();
        tableauStacks.clear();
        wasteStacks.clear();
        freeCells.clear();
        stacks.clear();
        nextStackId = 0;

        tapToPlay = isTapToPlay();

        // create 4 foundations
        for (int i = 0; i < 4; i++) {
            Stack waste = createStack(c, 1);
            waste.targetCount = 13;
            waste.shownOffsetY = 0;
            wasteStacks.add(waste);
        }

        // create 6 tableau piles
        for (int i = 0; i < 6; i++) {
            tableauStacks.add(createStack(c, 17));
        }

        // create 16 free cells
        for (int i = 0; i < 16; i++) {
            freeCells.add(createStack(c, 17));
        }

        applyLayout(false);

        posX = Utils.getScreenWidth();
        posY = Constants.smallPadding;
    }

    /**
     * True when each card follows the one before it. A single card counts as a sequence and null
     * does not.
     */
    @Override
    protected boolean canMoveAsSequence(Card c) {
        if (c == null) {
            return false;
        }
        // true when every following card is next in sequence to the one before it
        boolean inSequence = true;
        while (c.nextCard != null) {
            inSequence = inSequence && c.isNextInSequence(c.nextCard);
            c = c.nextCard;
        }
        return inSequence;
    }

    @Override
    public int getGameType() {
        return 3;
    }

    @Override
    public int getColumnCount() {
        return 7;
    }

    /**
     * Dropping on a free cell never moves the held card. It selects the cell's top card instead.
     */
    @Override
    protected void dropOnFreeCell(Stack toStack) {
        setHeldCard(toStack.lastCard);
    }

    @Override
    protected void onDropOnColumn(Stack toStack, Card card) {
        // Undo state is pushed before the move so undo restores the board as it was before the
        // drop.
        if (heldCard != null) {
            // drop the held card(s) here
            if (toStack.isEmpty()) {
                // when the pile is empty, we can always drop the held card here
                pushUndoState();
                moveHeldCardTo(toStack);
                addMove();
            } else if (toStack.lastCard.isNextInSequence(heldCard)) {
                // allow the move when the held card continues the sequence
                pushUndoState();
                moveHeldCardTo(toStack);
                addMove();
            } else {
                // An invalid drop selects the pile's top card instead.
                setHeldCard(toStack.lastCard);
            }
        } else if ((card != null) && card.equals(toStack.lastCard)) {
            // lift this 1 card.
            setHeldCard(toStack.lastCard);
        } else {
            // nothing to pick up here
            clearHeldCard();
        }
    }

    @Override
    protected String getLogTag() {
        return "Bouquet";
    }

    @Override
    protected void onLayoutPhone(boolean isAnimated) {
        // put the 4 foundations
        int slotWidth = getTableauWidth();
        int x, y;
        y = Constants.mediumPadding * 2;
        // Foundations start one slot right of the 7-slot band's left edge, so they fill the middle
        // slots above the tableau.
        x = Utils.getScreenWidth() / 2 - slotWidth / 2 + (Constants.largePadding + Constants.mediumPadding);
        for (int i = 0; i < 4; i++) {
            wasteStacks.get(i).setPosition(x, y, isAnimated);
            x += Constants.largePadding + Constants.mediumPadding;
        }

        y += (Constants.extraLargePadding + Constants.mediumPadding);
        // position the tableau stacks
        int n = 6;
        x = Utils.getScreenWidth() / 2 - slotWidth / 2;
        for (int i = 0; i < n; i++) {
            Stack stack_i = tableauStacks.get(i);
            stack_i.setPosition(x, y, isAnimated);
            x += Constants.largePadding + Constants.mediumPadding;
        }

        // position the free cells next to the tableau
        y = Constants.smallPadding;
        // x is already the seventh slot of the band, right after the last tableau pile.
        int totalCount = 16;
        for (int i = 0; i < totalCount; i++) {
            freeCells.get(i).setPosition(x, y, isAnimated);
            // Each cell sits shownOffsetY below the previous one, so the 16 cells overlap like a
            // fanned pile.
            y += freeCells.get(i).shownOffsetY;
        }
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        Utils.showMessage(R.string.msg_select_king_to_start_new_game);

        boolean isAnimated = Preferences.isDealAnimation();
        int animation = 1;
        // deal the cards to the tableau
        for (int i = 0; i < 6; i++) {
            Stack stack_i = tableauStacks.get(i);
            for (int j = 0; j < 6; j++) {
                dealFaceUpCard(stack_i, isAnimated ? animation++ : 0);
            }
        }
        // then fill the free cells
        for (int i = 0; i < 16; i++) {
            dealFaceUpCard(freeCells.get(i), isAnimated ? animation++ : 0);
        }

        // apply deal penalties
        subtractDeckPenalty(1);
        broadcastStatusUpdate();

        if (isAnimated) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
        } else {
            // when there is no animation, the listener will not be called.
            // Call it manually.
            dealCompleteListener.onAnimationComplete();
        }
    }

    /**
     * Same as the phone layout, but with more top margin. The free cells start one slot step after
     * the last tableau pile.
     */
    @Override
    protected void onLayoutTablet(boolean isAnimated) {
        // put the 4 foundations
        int slotWidth = getTableauWidth();
        int x, y;
        y = Utils.dpToPixels(16);
        x = Utils.getScreenWidth() / 2 - slotWidth / 2 + (Constants.largePadding + Constants.mediumPadding);
        for (int i = 0; i < 4; i++) {
            wasteStacks.get(i).setPosition(x, y, isAnimated);
            x += Constants.largePadding + Constants.mediumPadding;
        }

        y += (Constants.extraLargePadding + Constants.mediumPadding * 4);
        // position the tableau stacks
        int n = 6;
        x = Utils.getScreenWidth() / 2 - slotWidth / 2;
        for (int i = 0; i < n; i++) {
            Stack stack_i = tableauStacks.get(i);
            stack_i.setPosition(x, y, isAnimated);
            x += Constants.largePadding + Constants.mediumPadding;
        }

        // position the free cells
        y = Utils.dpToPixels(16);
        int totalCount = 16;
        for (int i = 0; i < totalCount; i++) {
            freeCells.get(i).setPosition(x, y, isAnimated);
            y += freeCells.get(i).shownOffsetY;
        }
    }

    @Override
    public int getTableauWidth() {
        return (Constants.largePadding * 7 + Constants.mediumPadding * (7 - 1));
    }

    @Override
    public boolean canMoveCard(Card card) {
        // No card moves while the app reports busy.
        if (QuabetraApp.isBusy()) {
            return false;
        }

        if (card == null) {
            return false;
        }

        // only the last card of a tableau pile can be moved,
        // or any card on a foundation or a free cell
        Stack stack = card.stack;
        if (tableauStacks.contains(stack)) {
            if (card.nextCard == null) {
                return true;
            }
        } else if (wasteStacks.contains(stack)) {
            return true;
        } else if (freeCells.contains(stack)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean canDropCard(Card card, Stack destStack) {
        if (card == null) {
            return false;
        }

        // drop on the same stack results in a card lift.
        if (card.stack.equals(destStack)) {
            return false;
        }

        Stack toStack = null;

        // allow dropping the next card of the same suit on a foundation
        if (wasteStacks.contains(destStack)) {
            if (card.rank == 1 && destStack.isEmpty()) {
                toStack = destStack;
            } else if (card.isSameSuitAs(destStack.lastCard)) {
                if (card.isNextInSequence(destStack.lastCard)) {
                    // accept a higher rank card
                    toStack = destStack;
                }
            }
        } else if (tableauStacks.contains(destStack)) {
            // allow a card that continues the sequence
            if (!destStack.isEmpty()) {
                if (destStack.lastCard.isNextInSequence(card)) {
                    toStack = destStack;
                }
            } else {
                // allow dropping on an empty column
                toStack = destStack;
            }
        }

        return toStack != null;
    }
}
