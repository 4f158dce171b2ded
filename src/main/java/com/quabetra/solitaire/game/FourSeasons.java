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
 * Four Seasons is a solitaire game played with a single deck of 52 cards.
 *
 * <p><b>Objective</b>
 * <p>The object is to play all the cards on the four foundation piles.
 *
 * <p><b>Layout</b>
 * <ol>
 * <li>{@link #foundation1}, started with the first card dealt, whose rank is the base rank of all foundations</li>
 * <li>{@link #foundation2} to {@link #foundation4}, started with the other cards of the base rank</li>
 * <li>{@link #stock}, the remaining cards</li>
 * <li>{@link #waste}, the open stock card</li>
 * <li>{@link #tableauStacks}, five tableau piles of one card each</li>
 * </ol>
 */

public class FourSeasons extends FortunesFavor {
    //------------------------------------------------------------------------------------------------------------------
    // Implementation specific

    @Override
    protected String getLogTag() {
        return "FourSeasons";
    }

    @Override
    public int getGameType() {
        return 27;
    }

    @Override
    protected int getAceRank() {
        return foundation1.firstCard.rank;
    }

    @Override
    public double getMaxCardScale() {
        // Scores are scaled to 0.9 on phones with a small height, and are left unchanged
        // everywhere else.
        if (Utils.isPhone() && Utils.isShortScreen()) {
            return 0.9;
        }
        return 1.0;
    }

    @Override
    protected void createStock(Context context) {
        stock = createStack(context, 0);
        stock.shownOffsetY = 0;
        stock.hiddenOffsetY = 0;
        stock.autoFlip = false;
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        // Clear last game
        GameBoard board = QuabetraApp.getGameBoard();
        Context context = board.getContext();
        board.removeAllViews();

        // Prepare empty lists
        tableauStacks.clear();
        wasteStacks.clear();
        stacks.clear();
        nextStackId = 0;
        tapToPlay = isTapToPlay();

        // Create foundation piles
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

        // Create tableau
        for (int i = 0; i < 5; i++) {
            // Five piles, laid out in onLayoutTablet as a cross: index 0 at the top, 1 to 3 in the
            // middle row, and 4 at the bottom.
            Stack pile = createStack(context, 17);
            pile.shownOffsetY = 0;
            tableauStacks.add(pile);
        }

        // Add polymorph stacks
        wasteStacks.add(foundation1);
        wasteStacks.add(foundation2);
        wasteStacks.add(foundation3);
        wasteStacks.add(foundation4);

        // Create piles
        createStock(context);
        createWaste(context);

        applyLayout(false);

        // Initial position of cards
        posX = stock.position.x;
        posY = stock.position.y;
    }

    @Override
    protected void onLayoutTablet(boolean anim) {

        int spacing = Constants.mediumPadding;
        // The board is 4 cards and 4 spacings wide and 5 cards and 4 spacings tall. The extra 30dp
        // leaves room for the stock row at the bottom.
        int tabWidth = 4 * Constants.largePadding + 4 * spacing;
        int tabHeight = 5 * Constants.extraLargePadding + 4 * spacing;

        int areaWidth = tabWidth;
        int areaHeight = tabHeight + Utils.dpToPixels(30.0);
        int areaMiddle = QuabetraApp.getGameBoard().getBoardHeight() / 2;
        int areaTop = areaMiddle - (areaHeight / 2);
        int areaXMiddle = Utils.getScreenWidth() / 2;
        int areaLeft = areaXMiddle - (areaWidth / 2);

        // Keep the layout below the top margin
        if (areaTop < Constants.smallPadding) areaTop = Constants.smallPadding;

        // -- Multi purpose foundation piles --

        int refX = areaLeft;
        int refY = areaTop;

        // Top row
        foundation1.setPosition(refX, refY, anim);

        // foundation2's right edge lands on the right edge of the area. Example: cardWidth 100 and
        // spacing 10 put it at areaLeft + 340, so its right edge is at +440, the tabWidth.
        refX = foundation1.position.x + 3 * Constants.largePadding + 4 * spacing;
        foundation2.setPosition(refX, refY, anim);

        // Bottom row
        refX = areaLeft;
        // The bottom foundation row sits 3 card heights and 4 spacings below the top row, so the
        // four foundations frame the tableau cross.
        refY += 3 * Constants.extraLargePadding + 4 * spacing;
        foundation3.setPosition(refX, refY, anim);

        refX = foundation3.position.x + 3 * Constants.largePadding + 4 * spacing;
        foundation4.setPosition(refX, refY, anim);

        // -- Tableau piles --

        refX = Utils.getScreenWidth() / 2 - Constants.largePadding / 2;
        // The top pile of the cross starts half a card below the top foundations.
        refY = areaTop + (Constants.extraLargePadding / 2);

        tableauStacks.get(0).setPosition(refX, refY, anim);

        // The middle row is three cards with two gaps of 2 spacings each, so its width is 3 cards
        // plus 4 spacings.
        int rowWidth = 3 * Constants.largePadding + 4 * spacing;
        refX = Utils.getScreenWidth() / 2 - rowWidth / 2;
        refY += Constants.extraLargePadding + spacing * 2;

        tableauStacks.get(1).setPosition(refX, refY, anim);

        refX += Constants.largePadding + spacing * 2;
        tableauStacks.get(2).setPosition(refX, refY, anim);

        refX += Constants.largePadding + spacing * 2;
        tableauStacks.get(3).setPosition(refX, refY, anim);

        refX = Utils.getScreenWidth() / 2 - Constants.largePadding / 2;
        refY += Constants.extraLargePadding + spacing * 2;

        tableauStacks.get(4).setPosition(refX, refY, anim);

        // -- Waste and Stock --

        refY = areaTop + areaHeight - Constants.extraLargePadding - Utils.dpToPixels(8.0);

        // Horizontally centered stock and waste
        int controlWidth = (Constants.largePadding * 2) + Constants.mediumPadding * 2;
        int startX = Utils.getScreenWidth() / 2 - controlWidth / 2;
        refX = startX;

        if (!isReverseLayout()) {
            waste.setPosition(refX, refY, anim);
            refX += Constants.largePadding + Constants.mediumPadding;
            stock.setPosition(refX, refY, anim);
        } else {
            stock.setPosition(refX, refY, anim);
            refX += Constants.largePadding + Constants.mediumPadding;
            waste.setPosition(refX, refY, anim);
        }
    }

    @Override
    protected void onLayoutPhone(boolean anim) {
        onLayoutTablet(anim);

        Stack stack = tableauStacks.get(3);
        int y = stack.position.y;
        int x;

        // Stock and waste beside the middle tableau row
        if (!isReverseLayout()) {
            // The waste starts one card width right of pile 3's right edge.
            x = tableauStacks.get(3).position.x + Constants.largePadding * 2;
            waste.setPosition(x, y, anim);

            x += Constants.largePadding + Constants.mediumPadding;
            stock.setPosition(x, y, anim);
        } else {
            // In reverse, the stock starts three card widths left of pile 1. This leaves the
            // waste's right edge one card width minus a spacing short of pile 1.
            x = tableauStacks.get(1).position.x - Constants.largePadding * 3;
            stock.setPosition(x, y, anim);

            x += Constants.largePadding + Constants.mediumPadding;
            waste.setPosition(x, y, anim);
        }
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        // Show message
        Utils.showMessage(R.string.message_deal_cards);

        // Animate
        boolean anim = Preferences.isDealAnimation();

        int delay = 1;

        // Foundation piles
        Card card = deck.popTop();
        foundation1.setPlaceholderMode(Placeholder.validRank(card.rank));
        foundation2.setPlaceholderMode(Placeholder.validRank(card.rank));
        foundation3.setPlaceholderMode(Placeholder.validRank(card.rank));
        foundation4.setPlaceholderMode(Placeholder.validRank(card.rank));
        placeCard(card, foundation1, anim ? delay++ : 0);

        // Tableau
        for (Stack pile : tableauStacks) {
            Card card2 = deck.popTop();
            placeCard(card2, pile, anim ? delay++ : 0);
        }

        // Stock
        card = deck.popTop();
        while (card != null) {
            stock.addCard(card);
            card = deck.popTop();
        }

        // Game statistics
        subtractDeckPenalty(1);
        broadcastStatusUpdate();

        // Signal final animation
        if (anim) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener3);
        } else {
            autoFlipTableau();
            flipCompleteListener.onAnimationComplete();
        }
    }

    @Override
    public void restoreGame(Context context) {
        super.restoreGame(context);

        Stack multi;

        multi = foundation1;
        Card card = multi.firstCard;
        if (card != null) {
            // Configure placeholders for the base rank
            foundation1.setPlaceholderMode(Placeholder.validRank(card.rank));
            foundation2.setPlaceholderMode(Placeholder.validRank(card.rank));
            foundation3.setPlaceholderMode(Placeholder.validRank(card.rank));
            foundation4.setPlaceholderMode(Placeholder.validRank(card.rank));
        } else {
            // Without a base card the game cannot be played, so it is dealt again.
            Debugging.logError(getLogTag(), "restoreGame(), foundation1.bottomCard == null");
            initialDeal();
        }
    }

    @Override
    protected void touchOnTableau(Stack stack, Card movedCard) {
        // Ignore taps while the base card of the first foundation is held
        if (heldCard != null && heldCard.equals(foundation1.firstCard)) {
            return;
        }

        // Tapped on an empty pile
        if (stack.isEmpty()) {
            if (heldCard != null) {
                pushUndoState();
                addMove();
                if (wasteStacks.contains(heldCard.stack)) {
                    subtractWasteScore();
                }
                moveHeldCardTo(stack);
            } else {
                clearHeldCard();
            }
            return;
        }

        // Dropped on top of face down card, hold upwards
        if (movedCard != null && movedCard.faceState == 2) {
            while (movedCard != null && movedCard.faceState != 1) {
                movedCard = movedCard.nextCard;
            }
            setHeldCard(movedCard);
            return;
        }

        // Nothing held
        if (heldCard == null) {
            setHeldCard(movedCard);
            return;
        }

        // Any held card or run may go onto a non-empty pile whose top card passes isNextInSequence
        // with it. No rank check is made here.
        if (stack.lastCard.isNextInSequence(heldCard)) {
            pushUndoState();
            addMove();

            if (wasteStacks.contains(heldCard.stack)) {
                subtractWasteScore();
            }
            moveHeldCardTo(stack);
        } else {
            setHeldCard(movedCard);
        }
    }

    @Override
    public void setHeldCard(Card card) {
        // The base card of the first foundation cannot be picked up
        if (card != null && card.equals(foundation1.firstCard)) {
            return;
        }
        super.setHeldCard(card);
    }

    @Override
    public boolean canDropCard(Card card, Stack destination) {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destination);

        if (card == null) return false;
        if (card.stack.equals(destination)) return false;

        if (destination.equals(stock)) return false;

        if (card.stack.equals(stock)) {
            if (!destination.equals(waste)) return false;
        }

        // The base card of foundation1 is never movable.
        if (card.equals(foundation1.firstCard)) return false;

        Stack dest = null;

        // Can we place the card in one of the polymorphic target stacks?
        if (card.nextCard == null) {
            if (wasteStacks.contains(destination)) {
                Card aceCard = foundation1.firstCard;
                // The foundations take no cards until the base card exists. After that, a
                // base-rank card may go onto an empty foundation, and any other card onto one
                // whose top card has the same suit and passes isNextInSequence.
                if (aceCard == null) {
                    return false;
                } else if (card.equals(aceCard)) {
                    return false;
                } else if (card.rank == foundation1.firstCard.rank && destination.isEmpty()) {
                    dest = destination;
                } else if (card.isSameSuitAs(destination.lastCard) && card.isNextInSequence(destination.lastCard)) {
                    dest = destination;
                }
            }
            if (dest != null) {
                return true;
            }
        }

        // Can we place the card in a tableau stack?
        dest = null;
        if (tableauStacks.contains(destination)) {
            if (destination.isEmpty()) {
                dest = destination;
            } else if (destination.lastCard == null) {
                dest = null;
            } else if (destination.lastCard.isNextInSequence(card)) {
                dest = destination;
            }
        }

        if (dest != null) {
            return true;
        }

        // Not allowed
        return false;
    }

    @Override
    public boolean hasDragRestriction() {
        Card heldCard = this.heldCard;
        if (heldCard == null) return false;

        // Not allowed to drag first card on multi foundation
        if (heldCard.equals(foundation1.firstCard)) return false;

        if (heldCard.nextCard != null) {
            // -- Auto play to tableau piles --
        } else {
            // -- Auto play to foundation piles --

            Stack dest = null;

            // Play to a foundation pile
            if (heldCard.rank == foundation1.firstCard.rank) {
                // Play a base-rank card
                if (foundation1.isEmpty()) {
                    dest = foundation1;
                } else if (foundation2.isEmpty()) {
                    dest = foundation2;
                } else if (foundation3.isEmpty()) {
                    dest = foundation3;
                } else if (foundation4.isEmpty()) {
                    dest = foundation4;
                }
            } else {
                // Play anything else
                if (heldCard.isSameSuitAs(foundation1.lastCard) && heldCard.isNextInSequence(foundation1.lastCard)) {
                    dest = foundation1;
                } else if (heldCard.isSameSuitAs(foundation2.lastCard) && heldCard.isNextInSequence(foundation2.lastCard)) {
                    dest = foundation2;
                } else if (heldCard.isSameSuitAs(foundation3.lastCard) && heldCard.isNextInSequence(foundation3.lastCard)) {
                    dest = foundation3;
                } else if (heldCard.isSameSuitAs(foundation4.lastCard) && heldCard.isNextInSequence(foundation4.lastCard)) {
                    dest = foundation4;
                }
            }
            if (dest != null) {
                pushUndoState();

                // A move off any foundation gives back its waste score.
                if (heldCard.stack.equals(foundation1)
                        || heldCard.stack.equals(foundation2)
                        || heldCard.stack.equals(foundation3)
                        || heldCard.stack.equals(foundation4)) {
                    subtractWasteScore();
                }

                addMove();
                addWasteScore();
                moveHeldCardTo(dest);
                return true;
            }
        }

        // -- Auto play to the first other tableau pile --

        // Prefer the matching pile with the most face-up cards

        Stack stack2 = null;
        for (Stack stack : tableauStacks) {
            if (stack.lastCard == null) continue;

            if (stack.lastCard.isNextInSequence(heldCard)) {

                if (stack2 == null) {
                    stack2 = stack;
                } else if (stack.countCards(1) > stack2.countCards(1)) {
                    stack2 = stack;
                }
            }
        }
        if (stack2 == null) {
            for (Stack stack : tableauStacks) {
                if (stack.isEmpty()) {
                    stack2 = stack;
                    break;
                }
            }
        }
        if (stack2 != null) {
            // Play this card onto a tableau dest
            pushUndoState();

            if (heldCard.stack.equals(foundation1)
                    || heldCard.stack.equals(foundation2)
                    || heldCard.stack.equals(foundation3)
                    || heldCard.stack.equals(foundation4)) {
                subtractWasteScore();
            }

            addMove();
            moveHeldCardTo(stack2);
            return true;
        }
        return false;
    }

    @Override
    void autoFlipTableau() {
        // The base card is placed in foundation1 without setState, so foundation1 is included with
        // the piles flipped here.
        super.autoFlipTableau();
        foundation1.doAutoFlip();
    }

    @Override
    protected boolean tryPlayToFoundation(Card card, boolean anim, int x) {
        // Rejects null cards, runs and cards in state 2.
        if (card == null) {
            return false;
        }
        if (card.nextCard != null) {
            return false;
        }
        if (card.faceState == 2) {
            return false;
        }

        // x is the placement delay. It is forced to 0 when animation is off.
        if (!Utils.isAnimationEnabled()) {
            x = 0;
        }

        // Find valid foundation stack for this card
        Stack pile = null;
        // A base-rank card goes to the first empty foundation in wasteStacks order.
        if (card.rank == foundation1.firstCard.rank) {
            // Foundation pile for base-rank cards
            for (Stack stack : wasteStacks) {
                if (stack.isEmpty()) {
                    pile = stack;
                    break;
                }
            }
        } else {
            // Foundation pile for regular cards
            for (Stack stack : wasteStacks) {
                if (card.isSameSuitAs(stack.lastCard) && card.isNextInSequence(stack.lastCard)) {
                    pile = stack;
                    break;
                }
            }
        }
        if (pile != null) {
            if (anim) {
                // During undo, the card is appended directly, with no move or score counted and no
                // delayed placement.
                if (!Game.isUndoing) {
                    pile.placeCardDelayed(card, x);
                    clearHeldCard();

                    addMove();
                    addWasteScore();
                } else {
                    pile.appendCard(card);
                }
            }
            return true;
        }
        return false;
    }
}
