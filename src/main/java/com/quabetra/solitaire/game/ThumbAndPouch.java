package com.quabetra.solitaire.game;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Utils;

import java.util.ArrayList;

/**
 * Thumb and Pouch is based on Klondike.
 */

public class ThumbAndPouch extends KlondikeDeal1 {

    /**
     * Despite its name, this performs an automatic move of the held card. It tries the foundations
     * first, then the first empty tableau stack, then the fullest tableau stack that accepts the
     * card. It returns true only when a move was made, and returns false with no side effects when
     * nothing is held.
     */
    @Override
    public boolean hasDragRestriction() {
        if (heldCard == null) {
            return false;
        }

        Card cursorCard = heldCard;

            /* Check if held card can be moved to a foundation */

        Stack destStack = null;
        // Only a card with nothing below it may go to a foundation; otherwise the search goes
        // straight to the tableau.
        if (cursorCard.nextCard == null) {
            // An ace takes the first empty foundation in order 1 to 4. If all four are occupied,
            // no foundation is chosen and the tableau search runs.
            if (cursorCard.rank == 1) {
                if (foundation1.isEmpty()) {
                    destStack = foundation1;
                } else if (foundation2.isEmpty()) {
                    destStack = foundation2;
                } else if (foundation3.isEmpty()) {
                    destStack = foundation3;
                } else if (foundation4.isEmpty()) {
                    destStack = foundation4;
                }
            }
            else if (cursorCard.isSameSuitAs(foundation1.lastCard) && cursorCard.isOneRankAbove(foundation1.lastCard)) {
                destStack = foundation1;
            }
            else if (cursorCard.isSameSuitAs(foundation2.lastCard) && cursorCard.isOneRankAbove(foundation2.lastCard)) {
                destStack = foundation2;
            }
            else if (cursorCard.isSameSuitAs(foundation3.lastCard) && cursorCard.isOneRankAbove(foundation3.lastCard)) {
                destStack = foundation3;
            }
            else if (cursorCard.isSameSuitAs(foundation4.lastCard) && cursorCard.isOneRankAbove(foundation4.lastCard)) {
                destStack = foundation4;
            }
            if (destStack != null) {
                // The undo state is pushed before any score or position change, so undo restores
                // the board and score from before the move.
                pushUndoState();
                // A card leaving a foundation first gives back its waste score, and addWasteScore
                // below scores it again for the new foundation.
                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2)
                        || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                    subtractWasteScore();
                }
                addMove();
                addWasteScore();
                moveHeldCardTo(destStack);
                return true;
            }
        }

            /* Check if held card can be moved to empty tableau stack */

        destStack = null;
        // An empty tableau stack takes any card and wins over non-empty ones; the first empty
        // stack in list order is used.
        for (Stack stack : tableauStacks) {
            if (stack.isEmpty()) {
                destStack = stack;
                break;
            }
        }

            /* Check if held card can be moved onto tableau stack with most cards */

        if (destStack == null) {
            destStack = null;
            // The strict ">" keeps the earlier stack on a tie. For example, stacks of 3, 5 and 5
            // cards resolve to the first 5-card stack.
            for (Stack stack : tableauStacks) {
                if (stack.lastCard != null) {
                    if (!cursorCard.isSameSuitAs(stack.lastCard) && stack.lastCard.isOneRankAbove(cursorCard)) {
                        if (destStack == null || stack.countCards(1) > destStack.countCards(1)) {
                            destStack = stack;
                        }
                    }
                }
            }
        }
        // Tableau moves add no waste score; they only give it back when the card leaves a
        // foundation.
        if (destStack != null) {
            pushUndoState();
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2)
                    || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                subtractWasteScore();
            }
            addMove();
            moveHeldCardTo(destStack);
            return true;
        }

        return false;
    }



    @Override
    protected void addWastePileSetting(ArrayList els) {
    }

    /**
     * This follows the same search as hasDragRestriction but over wasteStacks instead of the four
     * foundations. It only reports whether a destination exists and never moves a card. A null
     * card yields false.
     */
    @Override
    boolean canPlayCard(Card card) {
        if (card == null) {
            return false;
        }

            /* Check if card can be played on a waste stack */

        Stack destStack = null;
        if (card.nextCard == null) {
            if (card.rank == 1) {
                for (Stack stack : wasteStacks) {
                    if (stack.isEmpty()) {
                        destStack = stack;
                        break;
                    }
                }
            } else {
                for (Stack stack : wasteStacks) {
                    if (card.isSameSuitAs(stack.lastCard) && card.isOneRankAbove(stack.lastCard)) {
                        destStack = stack;
                        break;
                    }
                }
            }
            if (destStack != null) {
                return true;
            }
        }

            /* Check if card can be moved to empty tableau stack */

        destStack = null;
        for (Stack stack : tableauStacks) {
            if (stack.isEmpty()) {
                destStack = stack;
                break;
            }
        }

            /* Check if card can be moved onto tableau stack with most cards */

        if (destStack == null) {
            destStack = null;
            for (Stack stack : tableauStacks) {
                if (stack.lastCard != null) {
                    if (!card.isSameSuitAs(stack.lastCard)
                            && stack.lastCard.isOneRankAbove(card)) {
                        if (destStack == null || stack.countCards(1) > destStack.countCards(1)) {
                            destStack = stack;
                        }
                    }
                }
            }
        }

        return destStack != null;
    }

    @Override
    public int getGameType() {
        return 43;
    }

    @Override
    int getStockStackType() {
        return 0;
    }

    @Override
    protected int getTableauStackType() {
        return 17;
    }

    @Override
    int getWasteStackType() {
        return 15;
    }

    @Override
    protected int getWasteFanStep() {
        return Constants.largePadding + Constants.mediumPadding;
    }

    @Override
    protected int getStockHeight() {
        return Constants.extraLargePadding * 2 + Utils.dpToPixels(16D);
    }

    /**
     * The held card is always cleared. Each tap on a non-empty stock moves one card from the stock
     * top to the waste and costs one undo step and one move.
     */
    @Override
    protected void touchOnStock() {
        clearHeldCard();

        // Dealing cards to waste

        if (!stock.isEmpty()) {

            pushUndoState();

            Utils.showMessage(R.string.card_move_2_cards);
            stock.lastCard.bringToFront();
            moveCardSequence(stock.lastCard, waste, 1, true);
            addMove();
        }

    }

    @Override
    protected void touchOnTableau(Stack stack, Card card) {

        // A tap on an empty tableau stack drops the held card there with no rank check.
        if (stack.isEmpty()) {
            if (heldCard != null) {
                pushUndoState();
                addMove();
                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2)
                        || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                    subtractWasteScore();
                }
                moveHeldCardTo(stack);
            } else {
                clearHeldCard();
            }
            return;
        }

        // When the tapped card has visibility 2, the code walks down through below to the first
        // card with visibility 1 and holds that. If none is found, the held card becomes null.
        if (card != null && card.faceState == 2) {
            while (card != null && card.faceState != 1) {
                card = card.nextCard;
            }
            setHeldCard(card);
        } else if (heldCard == null) {
            setHeldCard(card);
        } else if (!heldCard.isSameSuitAs(stack.lastCard) && stack.lastCard.isOneRankAbove(heldCard)) {

            // Move card stack to last card if possible

            pushUndoState();
            addMove();
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2)
                    || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                subtractWasteScore();
            }
            moveHeldCardTo(stack);
        } else {
            setHeldCard(card);
        }
    }

    @Override
    protected String getLogTag() {
        return "ThumbAndPouch";
    }

    @Override
    public boolean hasWasteFan() {
        return false;
    }

    /**
     * This builds the hint list. It returns early when hints already exist, so repeated calls
     * never add duplicates.
     */
    @Override
    public void showCardHints() {

        Debugging.logDebug(getLogTag(), "showCardHints()");

            /* Hints are already displayed */

        if (!cardHints.isEmpty()) {
            Debugging.logWarning(getLogTag(), "Hints already shown.");
            return;
        }
        clearHeldCard();

            /* Check if new cards can be dealt from the stock */

        if (!stock.isEmpty()) {
            stock.lastCard.highlight();
            cardHints.add(stock.lastCard);
        }

            /* Check whether any top cards can be played */

        for (Stack stack : tableauStacks) {
            // Each tableau stack adds at most one hint. The foundation try runs only when the top
            // face-up card has no play.
            Card topCard = stack.getTopFaceUpCard();
            if (canPlayCard(topCard)) {
                topCard.highlight();
                cardHints.add(topCard);
            } else if (tryPlayToFoundation(stack.lastCard, false, 0)) {
                stack.lastCard.highlight();
                cardHints.add(stack.lastCard);
            }
        }

            /* Check if the top waste card can be played */

        if (waste != null && canPlayCard(waste.lastCard)) {
            waste.lastCard.highlight();
            cardHints.add(waste.lastCard);
        }
    }

    /**
     * This validates a drop. A single card may go to a waste stack as an ace on an empty stack or
     * by the isSameSuitAs/isOneRankAbove rule. Any card, including one with cards below, may go to
     * an empty tableau stack or onto a top card that accepts it.
     */
    @Override
    public boolean canDropCard(Card card, Stack destStack) {

        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);

        if (card == null) {
            return false;
        }

            /* Dropping on same stack cancels the move */

        if (card.stack.equals(destStack) || (destStack.equals(stock))) {
            return false;
        }

            /* Cards from the stock can only go to the waste */

        if (card.stack.equals(stock) && !destStack.equals(waste)) {
            return false;
        }

            /* Check if card can be moved to a waste stack */

        Stack foundStack = null;
        if (card.nextCard == null) {
            if (wasteStacks.contains(destStack)) {
                if ((card.rank == 1 && destStack.isEmpty())
                        || (card.isSameSuitAs(destStack.lastCard) && card.isOneRankAbove(destStack.lastCard))) {
                    foundStack = destStack;
                }
            }
            if (foundStack != null) {
                return true;
            }
        }

            /* Check whether cards can be moved to a tableau stack */

        if (tableauStacks.contains(destStack) && destStack.isEmpty()) {
            foundStack = destStack;
        } else if (tableauStacks.contains(destStack) && destStack.lastCard != null && !card.isSameSuitAs(destStack.lastCard)
                && destStack.lastCard.isOneRankAbove(card)) {
            foundStack = destStack;
        }

        return foundStack != null;
    }

}
