/*
 * Relaxes EightOff so that an empty column takes any non-null card and a held card lands only on
 * an empty column or on a same-suit card one rank higher.
 */
package com.quabetra.solitaire.game;

public class EightOffEasy extends EightOff {
    @Override
    protected String getLogTag() {
        return "EightOffEasy";
    }

    @Override
    public int getGameType() {
        return 37;
    }

    @Override
    protected boolean allowsEmptyTarget(Card target) {
        return target != null;
    }

    @Override
    protected void onDropOnColumn(Stack target, Card dropCard) {
        if (this.heldCard != null && (target.isEmpty() || this.heldCard.isSameSuitAs(target.lastCard) && target.lastCard.isOneRankAbove(this.heldCard))) {
            this.pushUndoState();
            this.moveHeldCardTo(target);
            this.addMove();
        } else if (dropCard != null) {
            if (dropCard.nextCard == null) {
                this.setHeldCard(dropCard);
            } else if (this.canMoveAsSequence(dropCard)) {
                this.setHeldCard(dropCard);
            } else {
                this.clearHeldCard();
            }

        }
    }
}
