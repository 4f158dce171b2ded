/*
 * A variant of Fanny that drops the color test for foundations: any top card one rank above a
 * foundation's top card may go there. It overrides only the methods that apply that test, plus the
 * game type and log tag. Layout, deal and autoplay come from Fanny unchanged, and they use the
 * looser rule because they call the overridden tryPlaceCard and onStackTapped handlers.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;

public class FannyEasy extends Fanny {

    @Override
    public boolean hasDragRestriction() {
        if (heldCard == null)
            return false;
        if (heldCard.nextCard != null)
            return false; // only top card

        Stack targetStack = null;

        for (Stack stack : wasteStacks) {
            if (heldCard.isOneRankAbove(stack.lastCard)) {
                targetStack = stack;
                break;
            }
        }

        if (targetStack != null) {
            pushUndoState();
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) ||
                    heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                subtractWasteScore();
            }
            addMove();
            addWasteScore();
            moveHeldCardTo(targetStack);
            return true;
        }

        return false;
    }

    @Override
    protected boolean tryPlaceCard(Card card, boolean isMove, int delay) {
        if (card == null)
            return false;
        if (card.nextCard != null)
            return false; // only top card
        if (card.faceState == 2)
            return false;
        if (!Utils.isTablet()) {
            delay = 0;
        }
        Stack targetStack = null;

        for (Stack stack : wasteStacks) {
            if (card.isOneRankAbove(stack.lastCard)) {
                targetStack = stack;
                break;
            }
        }

        if (targetStack != null) {
            if (isMove) {
                if (!isUndoing) {
                    targetStack.placeCardDelayed(card, delay);
                    clearHeldCard();
                    addMove();
                    addWasteScore();
                }
                else {
                    targetStack.appendCard(card);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public int getGameType() {
        return 40;
    }

    @Override
    protected void dropOnFoundation(Stack targetStack) {
        if ((heldCard != null) && (heldCard.nextCard != null)) {
            clearHeldCard();
            return;
        }
        if ((heldCard != null) && heldCard.isOneRankAbove(targetStack.lastCard)) {
            pushUndoState();
            moveHeldCardTo(targetStack);
            addMove();
            addWasteScore();
        }
        else {
            clearHeldCard();
        }
    }

    @Override
    protected String getLogTag() {
        return "FannyEasy";
    }

    @Override
    public boolean canDropCard(Card card, Stack targetStack) {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + targetStack);
        // Cards on the waste stacks can never move
        if (wasteStacks.contains(card.stack))
            return false;

        if (card.stack.equals(wastePile) && tableauStacks.contains(targetStack)) {
            return true;
        }

        return card.isOneRankAbove(targetStack.lastCard) && wasteStacks.contains(targetStack);
    }

}
