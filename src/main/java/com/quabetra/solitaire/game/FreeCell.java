package com.quabetra.solitaire.game;

import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

/**
 * FreeCell rules: a single card goes to a wasteStacks pile, an empty free cell or a column. A
 * sequence goes only to a column, limited by the empty free cells.
 */
public class FreeCell extends AbsFreeCell {
    @Override
    protected String getLogTag() {
        return "FreeCell";
    }

    @Override
    public int getGameType() {
        return GameFactory.FREE_CELL;
    }

    @Override
    public boolean canDropCard(Card movedCard, Stack tableauStack) {
        Card last;

        // Cannot stack on the same place you started.
        if (movedCard.stack.equals(tableauStack))
            return false;

        Stack validDest = null;
        // The checks below do not return early. A destination that passes any one of them is
        // accepted.
        if (movedCard.nextCard == null) {
            // A single card may go to a foundation, an empty free cell or a column.
            if (wasteStacks.contains(tableauStack)) {
                // Only an ace starts an empty wasteStacks pile. After that, the same suit must
                // climb one rank at a time.
                if (movedCard.rank == 1 && tableauStack.isEmpty()) {
                    validDest = tableauStack;
                } else if (movedCard.isSameSuitAs(tableauStack.lastCard) && movedCard.isOneRankAbove(tableauStack.lastCard)) {
                    validDest = tableauStack;
                }
            }

            if (freeCells.contains(tableauStack) && tableauStack.isEmpty()) {
                validDest = tableauStack;
            }

            if (tableauStacks.contains(tableauStack)) {
                // A column takes the card when it is empty or its last card is one rank higher and of the other colour.
                if (tableauStack.isEmpty() || (!movedCard.isSameColor(tableauStack.lastCard) && tableauStack.lastCard.isOneRankAbove(movedCard))) {
                    validDest = tableauStack;
                }
            }

            if (validDest == null) {
                // Destination does not match stacking requirements.
                return false;
            } else {
                // Destination is a valid place to stack.
                return true;
            }
        } else {
            // A sequence is being moved. Destination stack must always be a tableau.
            if (!tableauStacks.contains(tableauStack)) {
                return false;
            }

            // If target stack is empty, we can stack onto it
            if (tableauStack.isEmpty())
            // An empty target column cannot also be used to hold cards during the move.
            {
                // Example: with 3 empty free cells, a sequence whose following count is 3 fits
                // onto a matching column, but only a count of 2 fits onto an empty one.
                return countEmptyFreeCells() - 1 >= movedCard.countFollowingCards();
            }

            last = tableauStack.lastCard;

            // Target tableau stack is not empty, inspect its last card to see if we can stack onto it.
            if (!movedCard.isSameColor(last) && last.isOneRankAbove(movedCard)) {
                return countEmptyFreeCells() >= movedCard.countFollowingCards();
            } else {
                // The top card of the moved sequence does not match up with the last card on the target.
                return false;
            }
        }
    }

    @Override
    protected void onDropOnColumn(Stack tableau, Card bottomCard) {
        int movingCardsCount = 0;
        // Starts at the number of empty free cells and is reduced by one for an empty target
        // column.
        int penetratorCount = countEmptyFreeCells();

        if (heldCard != null) {
            movingCardsCount = heldCard.countFollowingCards();
        }

        // If we have a heldCard, then attempt to drop it onto the specified tableauStack.
        if (heldCard != null &&
                (tableau.isEmpty()
                        || (!heldCard.isSameColor(tableau.lastCard)
                        && (tableau.lastCard.isOneRankAbove(heldCard))))
                ) {
            if (tableau.isEmpty()) {
                // The empty target column cannot also be used to hold cards during the move.
                penetratorCount--;
            }

            // A single card needs no free cells, so the capacity check applies only when cards
            // follow the held one.
            if (movingCardsCount > 0) {
                // Not enough free space to move the whole sequence.
                if (penetratorCount < movingCardsCount) {
                    heldCard.returnToStack();
                    showIllegalMoveMessage();
                    clearHeldCard();
                    return;
                }
            }

            // Undo state is saved only after the move has passed every check, so a refused drop
            // leaves no undo entry.
            pushUndoState();
            if (wasteStacks.contains(heldCard.stack))
            // Moving a card out of this stack takes points off the score.
            {
                subtractWasteScore();
            }

            // A moved sequence is unstacked with animation when enabled. Otherwise the held cards are placed at once.
            boolean animate = shouldAnimateUnstack();
            if (movingCardsCount > 0 && animate) {
                animateUnstack(tableau);
            } else {
                moveHeldCardTo(tableau);
            }

            addMove();
            return;
        }

        // Reached when nothing is held or the held card cannot go here. The tapped card is then
        // considered for selection instead.
        if (bottomCard == null) {
            return;
        }

        if (bottomCard.nextCard == null) {
            // We are attempting to select a single card. It's not been held, so pick it up.
            setHeldCard(bottomCard);
            return;
        }

        // A sequence is picked up only when all its cards are in order.
        if (canMoveAsSequence(bottomCard)) {
            setHeldCard(bottomCard);
        } else {
            clearHeldCard();
        }
    }

    @Override
    public ArrayList getSettings() {
        ArrayList list = new ArrayList();
        int gameId = getGameType();
        list.add(new SettingItem("Illegal Move Popups", "prefIllegalMovesPopup" + gameId, "boolean", "true"));
        list.add(new SettingItem("Show Unstack Animation", "prefUnstackAnimation" + gameId, "boolean", "false"));
        list.add(new SettingItem("Tap to Play", "prefTapToPlay" + gameId, "boolean", "true"));
        list.add(new SettingItem("Tap to Reserve", "prefTapToReserve" + gameId, "boolean", "true"));
        list.add(new SettingItem("Left Handed Layout", "prefReverseLayout" + gameId, "boolean", "false"));
        list.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + gameId, "boolean", "false"));
        return list;
    }

    @Override
    protected boolean canMoveToFreeCell(Card card) {
        if (card == null) {
            return false;
        }

        // Look for the column with the longest sequence the card can be stacked on.
        Stack stack = null;
        for (Stack t : tableauStacks) {
            if (card.stack.equals(t)) {
                // Skip the card's own column.
                continue;
            }

            if (t.lastCard == null || card.isSameColor(t.lastCard) || !t.lastCard.isOneRankAbove(card)) {
                continue;
            }

            // Ties keep the earlier column. Only whether any column was found affects the result.
            if (stack == null || getSequenceLength(t) > getSequenceLength(stack)) {
                stack = t;
            }
        }

        if (stack == null) {
            // With no matching column, an empty column is the fallback, and one free cell is
            // counted out for it. E.g. 2 empty free cells allow a following count of at most 1.
            int free = countEmptyFreeCells() - 1;
            int movable = card.countFollowingCards();
            if (movable != 0 && free < movable) {
                return false;
            }
            for (Stack t : tableauStacks) {
                if (t.isEmpty()) {
                    stack = t;
                    break;
                }
            }
        }
        return stack != null;
    }

    @Override
    public boolean hasDragRestriction() {
        if (heldCard == null) {
            return false;
        }

        // Only a single card that is not already in a wasteStacks pile is tried on a foundation.
        if (heldCard.nextCard == null && !wasteStacks.contains(heldCard.stack)) {
            // Play a held card. First try to get closer to winning by placing it to the foundation.
            Stack dest = null;
            if (heldCard.rank == 1) {
                // Aces can be placed into free spaces in the foundation.
                int idx = -1;
                // Aces take the first empty foundation in order 1 to 4. With none empty, dest
                // stays null.
                if (foundation1.isEmpty()) {
                    idx = 0;
                } else if (foundation2.isEmpty()) {
                    idx = 1;
                } else if (foundation3.isEmpty()) {
                    idx = 2;
                } else if (foundation4.isEmpty()) {
                    idx = 3;
                }

                if (idx == 0) {
                    dest = foundation1;
                } else if (idx == 1) {
                    dest = foundation2;
                } else if (idx == 2) {
                    dest = foundation3;
                } else if (idx == 3) {
                    dest = foundation4;
                }
            } else {
                // Not an ace, lets see if we can put the card on a foundation. We have to try them all.
                if (heldCard.isSameSuitAs(foundation1.lastCard) && heldCard.isOneRankAbove(foundation1.lastCard)) {
                    dest = foundation1;
                } else if (heldCard.isSameSuitAs(foundation2.lastCard) && heldCard.isOneRankAbove(foundation2.lastCard)) {
                    dest = foundation2;
                } else if (heldCard.isSameSuitAs(foundation3.lastCard) && heldCard.isOneRankAbove(foundation3.lastCard)) {
                    dest = foundation3;
                } else if (heldCard.isSameSuitAs(foundation4.lastCard) && heldCard.isOneRankAbove(foundation4.lastCard)) {
                    dest = foundation4;
                }
            }

            if (dest != null) {
                pushUndoState();

                if (wasteStacks.contains(heldCard.stack)) {
                    subtractWasteScore();
                }
                addMove();
                addWasteScore();
                moveHeldCardTo(dest);
                return true;
            }
        }

        // Guess not, cannot move to foundation. Lets see if we can place it in a tableau.
        //
        // Find the tableau with the most visible cards we can stack onto, otherwise the first empty one.

        Stack candidate = null;
        for (Stack tableau : tableauStacks) {
            if (!tableau.isEmpty() && !heldCard.isSameColor(tableau.lastCard) && (tableau.lastCard.isOneRankAbove(heldCard))) {
                if (candidate == null) {
                    candidate = tableau;
                } else if (tableau.countCards(1) > candidate.countCards(1)) {
                    candidate = tableau;
                }
            }
        }
        if (candidate == null)
        // Grab the first clear tableau if there is one.
        {
            for (Stack tableau : tableauStacks) {
                if (tableau.isEmpty()) {
                    candidate = tableau;
                    break;
                }
            }
        }
        if (candidate != null) {
            // Goes through onDropOnColumn, so the free-cell check, undo and move count apply as
            // for a manual drop.
            onDropOnColumn(candidate, candidate.lastCard);
            return true;
        }

        ///////////////
        // Guess not, we can't do anything with regular cards. Lets see if we can add it to the free cell.
        // Only do this for single cards, don't try to free cell a sequence, and only with tap-to-reserve on.

        if (heldCard.nextCard == null && tapToReserve) {
            Stack dest = null;
            // Free cells fill in order 1 to 4.
            if (freeCell1.isEmpty()) {
                dest = freeCell1;
            } else if (freeCell2.isEmpty()) {
                dest = freeCell2;
            } else if (freeCell3.isEmpty()) {
                dest = freeCell3;
            } else if (freeCell4.isEmpty()) {
                dest = freeCell4;
            }
            if (dest != null) {
                dropOnFreeCell(dest);
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean canMoveAsSequence(Card base) {
        Card topCard = base;

        // The cards are movable together only if each one sits on the next rank of the other colour.
        boolean colorMatches = true;
        // A single card has no following card and is always movable. Once a pair fails,
        // colorMatches stays false to the end.
        while (topCard.nextCard != null) {
            if (colorMatches && topCard.isOneRankAbove(topCard.nextCard) && !topCard.isSameColor(topCard.nextCard)) {
                // Keep colorMatches set to true so long as all cards in the sequence match standards.
            } else {
                colorMatches = false;
            }
            topCard = topCard.nextCard;
        }
        return colorMatches;
    }

    // Counts the ordered pairs in the sequence that ends at the column's last card.
    protected int getSequenceLength(Stack t) {
        if (t == null) {
            return 0;
        }
        // Example: a column ending 9, 8, 7 in alternating colours gives 2. Any break resets the
        // count, and an empty column gives 0.
        int n = 0;
        Card card = t.firstCard;
        Card prev = null;
        while (card != null) {
            if (prev == null || !prev.isOneRankAbove(card) || prev.isSameColor(prev.nextCard)) {
                n = 0;
            } else {
                n++;
            }
            prev = card;
            card = card.nextCard;
        }
        return n;
    }
}
