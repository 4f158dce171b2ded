/*
 * Sets up and plays a one-deck solitaire with four foundations, twelve single-card tableau piles,
 * a stock and a waste. layoutGame builds the piles and applies the layout, and onLayoutTablet
 * positions them. initialDeal then fills them: four chosen cards to the foundations, one card per
 * tableau pile, and the rest to the stock. The foundations are also listed in wasteStacks, and the
 * move and scoring code uses membership in that list to tell a foundation from a tableau pile.
 * Moves go through the shared heldCard: touch handlers set it, and touchOnTableau or
 * hasDragRestriction push an undo state before moving it.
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
 * Fortune's Favor is a solitaire game played with a single deck of 52 cards.
 *
 * <p><b>Objective</b>
 * <p>The object is to play all the cards on the four foundation piles.
 *
 * <p><b>Layout</b>
 * <ol>
 * <li>{@link #foundation1} to {@link #foundation4}, four foundation piles, each started with a card taken from the deck</li>
 * <li>{@link #tableauStacks}, twelve tableau piles of one card each</li>
 * <li>{@link #stock}, the remaining cards</li>
 * <li>{@link #waste}, the open stock card</li>
 * </ol>
 */

public class FortunesFavor extends KlondikeDeal1 {
    //------------------------------------------------------------------------------------------------------------------
    // Implementation specific

    @Override
    protected void addWastePileSetting(ArrayList list) {
        // Not used in this game variant
    }

    @Override
    int getWasteStackType() {
        return 15;
    }

    @Override
    int getStockStackType() {
        return 0;
    }

    @Override
    public int getGameType() {
        return 7;
    }

    @Override
    public boolean hasWasteFan() {
        return false;
    }

    @Override
    protected String getLogTag() {
        return "FortunesFavor";
    }

    @Override
    public int getColumnCount() {
        // Six matches the number of tableau piles that onLayoutTablet places in each of its two
        // rows.
        return 6;
    }

    @Override
    protected void createStock(Context context) {
        // Type 0 is the value getStockStackType returns. Both offsets are set to zero and autoFlip
        // is switched off for the stock.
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
        // Views of the previous game are removed before any pile of the new one is created.
        board.removeAllViews();

        // Prepare empty lists
        tableauStacks.clear();
        // wasteStacks is refilled below with the four foundations only. That is how canDropCard,
        // touchOnTableau and hasDragRestriction recognise them: drops onto these piles follow the
        // foundation rule, and cards taken from them call subtractWasteScore.
        wasteStacks.clear();
        stacks.clear();
        nextStackId = 0;
        tapToPlay = isTapToPlay();

        // Create foundation piles
        foundation1 = createStack(context, 1);
        // Thirteen cards per foundation, so four full foundations hold all 52 cards.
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
        for (int i = 0; i < 12; i++) {
            // All twelve tableau piles share stack type 17 and, like the foundations, a zero
            // shownOffsetY.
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

        // applyLayout runs only after every pile, including stock and waste, has been created.
        applyLayout(false);

        // Initial position of cards
        posX = stock.position.x;
        posY = stock.position.y;
    }

    @Override
    protected void onLayoutTablet(boolean anim) {

        int areaWidth = 4 * Constants.largePadding + 3 * Constants.mediumPadding;
        int areaHeight = 4 * Constants.extraLargePadding + Constants.mediumPadding + Utils.dpToPixels(40.0);
        int areaMiddle = QuabetraApp.getGameBoard().getBoardHeight() / 2;
        // The block is centred on the board's vertical middle: a board height of 1000 and an
        // areaHeight of 600 give an areaTop of 200.
        int areaTop = areaMiddle - (areaHeight / 2);
        int areaXMiddle = Utils.getScreenWidth() / 2;
        int areaLeft = areaXMiddle - (areaWidth / 2);

        // When the block is taller than the board, areaTop falls below smallPadding and is
        // clamped, so the top row never starts above that margin.
        if (areaTop < Constants.smallPadding) areaTop = Constants.smallPadding;

        int refX;
        int refY;

        // -- Area 1 --

        refY = areaTop;

        // Row 1
        foundation1.setPosition(areaLeft, refY, anim);
        // Each foundation sits one step of largePadding + mediumPadding to the right of the
        // previous one, starting at areaLeft.
        foundation2.setPosition(foundation1.position.x + Constants.largePadding + Constants.mediumPadding, refY, anim);
        foundation3.setPosition(foundation2.position.x + Constants.largePadding + Constants.mediumPadding, refY, anim);
        foundation4.setPosition(foundation3.position.x + Constants.largePadding + Constants.mediumPadding, refY, anim);

        // -- Area 2 --

        refY = areaTop + Constants.extraLargePadding + Utils.dpToPixels(20.0);

        // Row 1
        int hint = getTableauWidth();
        // getTableauWidth is the width of a six-pile row, so this centres each tableau row. Example:
        // cardWidth 100 and spacing 10 give 650 px, so the row starts 325 px left of centre.
        int startX = Utils.getScreenWidth() / 2 - hint / 2;

        refX = startX;
        tableauStacks.get(0).setPosition(refX, refY, anim);

        // The same step is used for all six piles. With largePadding 100 and mediumPadding 10 they
        // start 0, 110, 220, 330, 440 and 550 px past startX, and the last ends at 650, exactly
        // what getTableauWidth returns.
        refX += Constants.largePadding + Constants.mediumPadding;
        tableauStacks.get(1).setPosition(refX, refY, anim);

        refX += Constants.largePadding + Constants.mediumPadding;
        tableauStacks.get(2).setPosition(refX, refY, anim);

        refX += Constants.largePadding + Constants.mediumPadding;
        tableauStacks.get(3).setPosition(refX, refY, anim);

        refX += Constants.largePadding + Constants.mediumPadding;
        tableauStacks.get(4).setPosition(refX, refY, anim);

        refX += Constants.largePadding + Constants.mediumPadding;
        tableauStacks.get(5).setPosition(refX, refY, anim);

        // Row 2
        refY += Constants.extraLargePadding + Constants.mediumPadding;

        // Row 2 reuses the same centred start, so piles 6 to 11 sit directly below piles 0 to 5,
        // lower by extraLargePadding + mediumPadding.
        startX = Utils.getScreenWidth() / 2 - hint / 2;

        refX = startX;
        tableauStacks.get(6).setPosition(refX, refY, anim);

        refX += Constants.largePadding + Constants.mediumPadding;
        tableauStacks.get(7).setPosition(refX, refY, anim);

        refX += Constants.largePadding + Constants.mediumPadding;
        tableauStacks.get(8).setPosition(refX, refY, anim);

        refX += Constants.largePadding + Constants.mediumPadding;
        tableauStacks.get(9).setPosition(refX, refY, anim);

        refX += Constants.largePadding + Constants.mediumPadding;
        tableauStacks.get(10).setPosition(refX, refY, anim);

        refX += Constants.largePadding + Constants.mediumPadding;
        tableauStacks.get(11).setPosition(refX, refY, anim);

        // -- Area 3 --

        refY += Constants.extraLargePadding + Utils.dpToPixels(20.0);

        // Horizontally centered stock and waste
        int controlWidth = (Constants.largePadding * 2) + Constants.mediumPadding;
        // The control width covers two piles and one gap: with largePadding 100, mediumPadding 10
        // and a 1080 px screen, it is 210 and the pair starts at 435.
        startX = Utils.getScreenWidth() / 2 - controlWidth / 2;
        refX = startX;

        // The normal order puts the waste on the left and the stock on the right; the reverse
        // layout swaps them between the same two positions.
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
        // Phones use the tablet layout unchanged.
        onLayoutTablet(anim);
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        // With no deck, nothing is dealt and the method returns after logging.
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        // Show message
        Utils.showMessage(R.string.message_deal_cards);

        // Animate
        boolean anim = Preferences.isDealAnimation();

        // Foundation piles
        int delay = 1;
        // The foundation cards are taken with takeCard rather than popped from the top. Each is
        // set to face state 1 and placed with delay 0, whether or not deal animation is on.
        Card foundationCard = deck.takeCard(1, 1);
        foundationCard.setFaceState(1);
        placeCard(foundationCard, foundation1, 0);

        foundationCard = deck.takeCard(4, 1);
        foundationCard.setFaceState(1);
        placeCard(foundationCard, foundation2, 0);

        foundationCard = deck.takeCard(2, 1);
        foundationCard.setFaceState(1);
        placeCard(foundationCard, foundation3, 0);

        foundationCard = deck.takeCard(3, 1);
        foundationCard.setFaceState(1);
        placeCard(foundationCard, foundation4, 0);

        // Tableau
        for (Stack pile : tableauStacks) {
            Card card = deck.popTop();
            // With animation on, the twelve tableau cards get delays 1 to 12 so they land one
            // after another; with it off, every delay is 0.
            placeCard(card, pile, anim ? delay++ : 0);
        }

        // Stock
        Card card = deck.popTop();
        // Drains whatever the deck still holds into the stock until popTop returns null. After 4
        // foundation and 12 tableau cards, a 52-card deck leaves 36 here.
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
    protected void touchOnStock() {
        // The held card is cleared unconditionally, so a stock tap cancels the current selection
        // even when the stock is empty.
        clearHeldCard();

        if (!stock.isEmpty()) {
            // Undo state is pushed before the move, and an empty stock records neither an undo
            // step nor a move.
            pushUndoState();

            Utils.showMessage(R.string.message_deal_random_card);
            Card card = stock.lastCard;
            card.bringToFront();
            // The stock's last card moves to the waste and counts as one move.
            moveCardSequence(card, waste, 1, true);
            addMove();
        }
    }

    @Override
    protected void touchOnTableau(Stack stack, Card movedCard) {
        // An empty pile accepts whatever is held, with no rank or suit check; touching it with
        // nothing held just clears the selection.
        if (stack.isEmpty()) {
            if (heldCard != null) {
                // Touched on an empty pile, move held card(s) here
                pushUndoState();
                addMove();

                if (wasteStacks.contains(heldCard.stack)) {
                    subtractWasteScore();
                }

                moveHeldCardTo(stack);
            } else {
                clearHeldCard();
            }
        } else if (movedCard != null && movedCard.faceState == 2) {
            // Touching a card in face state 2 walks down nextCard to the first card in face state
            // 1 and holds that; if none is found, setHeldCard receives null.
            while (movedCard != null && movedCard.faceState != 1) {
                movedCard = movedCard.nextCard;
            }
            setHeldCard(movedCard);
        } else {
            // With nothing held, the touched card is held. Otherwise the held card moves here only
            // if it shares the top card's suit and the top card passes isOneRankAbove against it.
            // Any other touch switches the selection to the touched card.
            if (heldCard == null) {
                setHeldCard(movedCard);
            } else if (heldCard.isSameSuitAs(stack.lastCard) && stack.lastCard.isOneRankAbove(heldCard)) {
                // Put card on the same suit pile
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
    }

    @Override
    public boolean canDropCard(Card card, Stack destination) {
        // Logs every query at error level. The checks below reject a null card, a drop onto its
        // own pile, any drop onto the stock, and a drop from the stock to anywhere but the waste.
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destination);

        if (card == null) return false;
        if (card.stack.equals(destination)) return false;

        if (destination.equals(stock)) return false;

        if (card.stack.equals(stock)) {
            if (!destination.equals(waste)) return false;
        }

        Stack dest = null;

        // Can we place the card in one of the polymorphic target stacks?
        if (card.nextCard == null) {
            // Only a single card with no nextCard may go to a foundation: a rank-1 card onto an
            // empty one, or a card of the top's suit for which card.isOneRankAbove(top) holds.
            // That is the reverse direction of the tableau check.
            if (wasteStacks.contains(destination)) {
                if (card.rank == 1 && destination.isEmpty()) {
                    dest = destination;
                } else if (card.isSameSuitAs(destination.lastCard) && card.isOneRankAbove(destination.lastCard)) {
                    dest = destination;
                }
            }
            if (dest != null) {
                return true;
            }
        }

        // Can we place the card in a tableau stack?
        dest = null;
        // An empty tableau pile accepts any card or run. A non-empty pile with a null lastCard is
        // refused before isSameSuitAs is reached; otherwise the top must share the suit and pass
        // isOneRankAbove against the card.
        if (tableauStacks.contains(destination)) {
            if (destination.isEmpty()) {
                dest = destination;
            } else if (destination.lastCard == null) {
                dest = null;
            } else if (card.isSameSuitAs(destination.lastCard)
                    && destination.lastCard.isOneRankAbove(card)) {
                dest = destination;
            }
        }

        if (dest != null) {
            return true;
        }

        // Not allowed
        return false;
    }

    /**
     * Auto-plays the held card and returns true only when it moved it: a single card is tried on
     * the foundations first, then any held card on the tableau. With nothing held or no target, it
     * returns false.
     */
    @Override
    public boolean hasDragRestriction() {
        Card heldCard = this.heldCard;
        if (heldCard == null) return false;

        // Runs skip the foundation step and go straight to the tableau search below.
        if (heldCard.nextCard != null) {
            // -- Auto play to tableau piles --
        } else {
            // -- Auto play to foundation piles --

            Stack dest = null;

            // Play to a foundation pile
            if (heldCard.rank == 1) {
                // Play an ace
                for (Stack stack : wasteStacks) {
                    // An ace takes the first empty foundation in wasteStacks order, foundation1 to
                    // foundation4.
                    if (stack.isEmpty()) {
                        dest = stack;
                        break;
                    }
                }
            } else {
                // Play anything but an ace
                for (Stack stack : wasteStacks) {
                    // Any other card goes to the first foundation whose top has its suit and for
                    // which heldCard.isOneRankAbove holds.
                    if (heldCard.isSameSuitAs(stack.lastCard)
                            && heldCard.isOneRankAbove(stack.lastCard)) {
                        dest = stack;
                        break;
                    }
                }
            }
            if (dest != null) {
                // The undo state is pushed before any score change or move. A card coming off
                // another foundation loses waste score first, then addWasteScore credits this
                // move.
                pushUndoState();

                if (wasteStacks.contains(heldCard.stack)) {
                    subtractWasteScore();
                }

                heldCard.bringToFront();
                addMove();
                addWasteScore();
                moveHeldCardTo(dest);
                return true;
            }
        }

        // -- Auto play to the first other tableau pile --

        // Prefer the matching pile with the most face-up cards

        Stack sameColor = null;
        // Among piles whose top fits the tableau rule, the one with the higher countCards(1) wins.
        // The comparison is strict, so a tie keeps the earlier pile: piles 2 and 5 both counting 3
        // give pile 2.
        for (Stack stack : tableauStacks) {
            if (stack.lastCard == null) {
                continue;
            }
            if (heldCard.isSameSuitAs(stack.lastCard)
                    && stack.lastCard.isOneRankAbove(heldCard)) {
                if (sameColor == null) {
                    sameColor = stack;
                } else if (stack.countCards(1) > sameColor.countCards(1)) {
                    sameColor = stack;
                }
            }
        }
        // The first empty pile is chosen only when no non-empty pile fits.
        if (sameColor == null) {
            for (Stack stack : tableauStacks) {
                if (stack.isEmpty()) {
                    sameColor = stack;
                    break;
                }
            }
        }
        if (sameColor != null) {
            pushUndoState();

            if (wasteStacks.contains(heldCard.stack)) {
                subtractWasteScore();
            }

            // Unlike the foundation branch, a tableau move adds no waste score.
            heldCard.bringToFront();
            addMove();
            moveHeldCardTo(sameColor);

            return true;
        }
        return false;
    }

    @Override
    public int getTableauWidth() {
        // Six pile widths and five gaps; onLayoutTablet centres both tableau rows by half this
        // value.
        return 6 * Constants.largePadding + 5 * Constants.mediumPadding;
    }
}
