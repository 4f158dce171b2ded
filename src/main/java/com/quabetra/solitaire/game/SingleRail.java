/*
 * Plays a PasSeul variant with four foundations, four tableau columns, and a stock and waste
 * created by the inherited createStock and createWaste. The foundations are kept in wasteStacks,
 * so canDropCard treats that list as the foundation set, and initialDeal starts each of them with
 * one face-up card. Tableau columns build down by rank in any suit, and an empty column takes any
 * card. Taps go through touchOnTableau and automatic moves through hasDragRestriction. Each move
 * pushes an undo state first, and moving a card out of a foundation subtracts the waste score it
 * earned there.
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

public class SingleRail extends PasSeul {
    @Override
    public int getGameType() {
        return 49;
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
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context context = gameBoard.getContext();
        gameBoard.removeAllViews();

        tableauStacks.clear();
        wasteStacks.clear();
        stacks.clear();
        nextStackId = 0;
        tapToPlay = isTapToPlay();

        // targetCount 13 marks a foundation as complete at thirteen cards. A shown offset of 0
        // makes foundation cards sit squarely on one another.
        foundation1 = createStack(context, 0);
        foundation1.targetCount = 13;
        foundation1.shownOffsetY = 0;
        foundation2 = createStack(context, 0);
        foundation2.targetCount = 13;
        foundation2.shownOffsetY = 0;
        foundation3 = createStack(context, 0);
        foundation3.targetCount = 13;
        foundation3.shownOffsetY = 0;
        foundation4 = createStack(context, 0);
        foundation4.targetCount = 13;
        foundation4.shownOffsetY = 0;

        int tableauSize = getTableauStackType();
        tableau1 = createStack(context, tableauSize);
        tableau2 = createStack(context, tableauSize);
        tableau3 = createStack(context, tableauSize);
        tableau4 = createStack(context, tableauSize);

        // canDropCard treats membership of wasteStacks as being a foundation.
        wasteStacks.add(foundation1);
        wasteStacks.add(foundation2);
        wasteStacks.add(foundation3);
        wasteStacks.add(foundation4);

        tableauStacks.add(tableau1);
        tableauStacks.add(tableau2);
        tableauStacks.add(tableau3);
        tableauStacks.add(tableau4);

        // The stock and waste are created after the columns, so their stack ids follow the
        // foundations and tableaus.
        createStock(context);
        createWaste(context);

        applyLayout(false);

        // posX and posY come from the stock after applyLayout has positioned it.
        posX = stock.position.x;
        posY = stock.position.y;
    }

    /**
     * An empty column accepts whatever card is held, and with nothing held the tap is ignored. On
     * a non-empty column the held card moves if the top card is one rank higher in any suit (a 6
     * onto any 7); otherwise the tapped card becomes the new selection.
     */
    @Override
    protected void touchOnTableau(Stack stack, Card c) {
        if (stack.isEmpty()) {
            if (heldCard != null) {
                // The undo state is pushed before the score change and the move, so undo also
                // restores the score.
                pushUndoState();
                addMove();

                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                    subtractWasteScore();
                }
                moveHeldCardTo(stack);
            } else {
                clearHeldCard();
            }
        } else if (heldCard == null) {
            setHeldCard(c);
        } else {
            if (stack.lastCard.isOneRankAbove(heldCard)) {
                pushUndoState();
                addMove();

                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                    subtractWasteScore();
                }
                moveHeldCardTo(stack);
            } else {
                setHeldCard(c);
            }
        }
    }

    @Override
    public boolean hasDragRestriction() {
        if (heldCard == null) {
            return false;
        }

        // Only a card with nothing on top of it is offered to the foundations. A run falls through
        // to the tableau search.
        if (heldCard.nextCard == null) {
            Stack firstFreeFoundation = null;
            // An Ace takes the first empty foundation in the order 1 to 4. Any other card needs a
            // foundation whose top card is the same suit and one rank lower, for example a 2 of
            // clubs onto an Ace of clubs.
            if (heldCard.rank == 1) {
                if (foundation1.isEmpty()) {
                    firstFreeFoundation = foundation1;
                } else if (foundation2.isEmpty()) {
                    firstFreeFoundation = foundation2;
                } else if (foundation3.isEmpty()) {
                    firstFreeFoundation = foundation3;
                } else if (foundation4.isEmpty()) {
                    firstFreeFoundation = foundation4;
                }
            } else if (heldCard.isSameSuitAs(foundation1.lastCard) && heldCard.isOneRankAbove(foundation1.lastCard)) {
                firstFreeFoundation = foundation1;
            } else if (heldCard.isSameSuitAs(foundation2.lastCard) && heldCard.isOneRankAbove(foundation2.lastCard)) {
                firstFreeFoundation = foundation2;
            } else if (heldCard.isSameSuitAs(foundation3.lastCard) && heldCard.isOneRankAbove(foundation3.lastCard)) {
                firstFreeFoundation = foundation3;
            } else if (heldCard.isSameSuitAs(foundation4.lastCard) && heldCard.isOneRankAbove(foundation4.lastCard)) {
                firstFreeFoundation = foundation4;
            }

            // A card moved from one foundation to another loses its waste score and then gains it
            // back, so the score is unchanged.
            if (firstFreeFoundation != null) {
                pushUndoState();
                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                    subtractWasteScore();
                }
                addMove();
                addWasteScore();
                moveHeldCardTo(firstFreeFoundation);

                return true;
            }
        }

        // Among tableaus whose top card isOneRankAbove the held card, picks the one with the
        // largest countCards(1). The strict > keeps the earliest column on a tie. Only if none
        // fits does the first empty column take the card.
        Stack longestTableauWithAce = null;
        for (Stack tableauStack : tableauStacks) {
            if (tableauStack.lastCard != null && tableauStack.lastCard.isOneRankAbove(heldCard)) {
                if (longestTableauWithAce == null || (tableauStack.countCards(1) > longestTableauWithAce.countCards(1))) {
                    longestTableauWithAce = tableauStack;
                }
            }
        }

        // Reached only when no column's top card is one rank above the held card.
        if (longestTableauWithAce == null) {
            for (Stack tableauStack : tableauStacks) {
                if (tableauStack.isEmpty()) {
                    longestTableauWithAce = tableauStack;
                    break;
                }
            }
        }

        // Tableau moves add no waste score. They only remove it when the card leaves a foundation.
        // The method returns false when neither a foundation nor a column fits.
        if (longestTableauWithAce != null) {
            pushUndoState();
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                subtractWasteScore();
            }
            addMove();
            moveHeldCardTo(longestTableauWithAce);

            return true;
        }

        return false;
    }

    @Override
    protected String getLogTag() {
        return "SingleRail";
    }

    @Override
    protected void onLayoutPhone(boolean animate) {
        // totalWidth is four columns of largePadding with three mediumPadding gaps. totalHeight is
        // four foundations of extraLargePadding separated by 2 dp.
        int totalWidth = 4 * Constants.largePadding + 3 * Constants.mediumPadding;
        int totalHeight = 4 * Constants.extraLargePadding + 3 * Utils.dpToPixels(2.0);
        int centerY = QuabetraApp.getGameBoard().getBoardHeight() / 2;
        int x, y;

        // The top foundation is placed so the block of four is centred vertically, but never above
        // smallPadding on short boards.
        int height = centerY - totalHeight / 2;
        int spacing = Constants.extraLargePadding + Utils.dpToPixels(2.0);

        if (height < Constants.smallPadding) {
            height = Constants.smallPadding;
        }

        // In the normal layout the foundations stand in a left column with the waste and stock on
        // the right; the reverse layout swaps the sides.
        if (!isReverseLayout()) {
            int leftX = Constants.tinyPadding;
            foundation1.setPosition(leftX, height, animate);
            foundation2.setPosition(leftX, foundation1.position.y + spacing, animate);
            foundation3.setPosition(leftX, foundation2.position.y + spacing, animate);
            foundation4.setPosition(leftX, foundation3.position.y + spacing, animate);

            int rightX = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            // center the waste and stock vertically
            int stockHeight = getStockHeight();
            int stockY = centerY - stockHeight / 2;
            waste.setPosition(rightX, stockY, animate);
            // The waste sits at the top of the centred stock band, and the stock sits
            // extraLargePadding above the band's bottom.
            stock.setPosition(rightX, stockY + stockHeight - Constants.extraLargePadding, animate);
        } else {
            int rightX = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            foundation1.setPosition(rightX, height, animate);
            foundation2.setPosition(rightX, foundation1.position.y + spacing, animate);
            foundation3.setPosition(rightX, foundation2.position.y + spacing, animate);
            foundation4.setPosition(rightX, foundation3.position.y + spacing, animate);

            int leftX = Constants.tinyPadding;
            // center the waste and stock vertically
            int stockHeight = getStockHeight();
            int stockY = centerY - stockHeight / 2;
            waste.setPosition(leftX, stockY, animate);
            stock.setPosition(leftX, stockY + stockHeight - Constants.extraLargePadding, animate);
        }

        // tableaus
        y = Constants.smallPadding;
        x = Utils.getScreenWidth() / 2 - totalWidth / 2;

        tableau1.setPosition(x, y, animate);
        tableau2.setPosition(tableau1.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
        tableau3.setPosition(tableau2.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
        tableau4.setPosition(tableau3.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
    }

    @Override
    protected void onLayoutTablet(boolean animate) {
        // waste and foundations
        int x, y;

        // The first row starts 16 dp from the top. Both rows are centred using getTableauWidth, so
        // they span the same width.
        int height = Utils.dpToPixels(16.0);
        int width = getTableauWidth();

        x = Utils.getScreenWidth() / 2 - width / 2;
        y = height;
        if (!isReverseLayout()) {
            foundation1.setPosition(x, y, animate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);

            // The stock follows the last foundation after a gap of 1.5 × largePadding. In the
            // reverse layout it comes first, with the same gap.
            x = foundation4.position.x + Constants.largePadding + Constants.largePadding / 2;
            stock.setPosition(x, y, animate);
        } else {
            stock.setPosition(x, y, animate);

            x = stock.position.x + Constants.largePadding + Constants.largePadding / 2;
            foundation1.setPosition(x, y, animate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
        }

        // tableaus and waste pile
        y = foundation1.position.y + Constants.extraLargePadding + Constants.mediumPadding * 4;
        x = Utils.getScreenWidth() / 2 - width / 2;

        if (!isReverseLayout()) {
            tableau1.setPosition(x, y, animate);
            tableau2.setPosition(tableau1.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
            tableau3.setPosition(tableau2.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
            tableau4.setPosition(tableau3.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
            // The waste sits 1.5 × largePadding past the last column, mirroring the stock position
            // in the row above.
            waste.setPosition(tableau4.position.x + Constants.largePadding + Constants.largePadding / 2, y, animate);
        } else {
            waste.setPosition(x, y, animate);
            tableau1.setPosition(waste.position.x + Constants.largePadding + Constants.largePadding / 2, y, animate);
            tableau2.setPosition(tableau1.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
            tableau3.setPosition(tableau2.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
            tableau4.setPosition(tableau3.position.x + Constants.largePadding + Constants.mediumPadding, y, animate);
        }
    }

    /**
     * Four columns (4 × largePadding + 3 × mediumPadding), plus the 1.5 × largePadding step to the
     * waste, plus the waste's own largePadding, gives 5.5 × largePadding + 3 × mediumPadding.
     */
    @Override
    public int getTableauWidth() {
        return 5 * Constants.largePadding + 3 * Constants.mediumPadding + Constants.largePadding / 2;
    }

    /**
     * Both branches deal the same cards: four cards taken with takeCard go face up onto the
     * foundations, one card goes to each column, and the rest go to the stock. The animated branch
     * places the column cards with delays 1–4 and registers dealCompleteListener3. The other
     * branch places everything with delay 0, then calls autoFlipTableau and runs
     * flipCompleteListener directly.
     */
    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");

        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        Utils.playSound(R.raw.card_place2);
        int delay = 0;
        boolean animate = Preferences.isDealAnimation();

        if (animate) {
            // The foundation cards use delay 0 even when animating, so they appear before the
            // column cards.
            placeFaceUpCard(deck.takeCard(1, 1), foundation1, 0);
            placeFaceUpCard(deck.takeCard(4, 1), foundation2, 0);
            placeFaceUpCard(deck.takeCard(2, 1), foundation3, 0);
            placeFaceUpCard(deck.takeCard(3, 1), foundation4, 0);
            placeCard(deck.popTop(), tableau1, ++delay);
            placeCard(deck.popTop(), tableau2, ++delay);
            placeCard(deck.popTop(), tableau3, ++delay);
            placeCard(deck.popTop(), tableau4, ++delay);

            // remaining cards, if any
            Card card = deck.popTop();
            // Leftover cards go straight onto the stock with addCard and are not animated.
            while (card != null) {
                stock.addCard(card);
                card = deck.popTop();
            }

            subtractDeckPenalty(1);
            broadcastStatusUpdate();

            QuabetraApp.addAnimationCompleteListener(dealCompleteListener3);
        } else {
            placeFaceUpCard(deck.takeCard(1, 1), foundation1, 0);
            placeFaceUpCard(deck.takeCard(4, 1), foundation2, 0);
            placeFaceUpCard(deck.takeCard(2, 1), foundation3, 0);
            placeFaceUpCard(deck.takeCard(3, 1), foundation4, 0);
            placeCard(deck.popTop(), tableau1, 0);
            placeCard(deck.popTop(), tableau2, 0);
            placeCard(deck.popTop(), tableau3, 0);
            placeCard(deck.popTop(), tableau4, 0);

            // remaining cards, if any
            Card card = deck.popTop();
            while (card != null) {
                stock.addCard(card);
                card = deck.popTop();
            }

            subtractDeckPenalty(1);
            broadcastStatusUpdate();
            autoFlipTableau();
            flipCompleteListener.onAnimationComplete();
        }
    }

    /**
     * Sets face state 1 before placeCard, so the card is placed already turned up.
     */
    void placeFaceUpCard(Card card, Stack stack, int delay) {
        card.setFaceState(1);

        placeCard(card, stack, delay);
    }

    /**
     * A null card, a drop into the card's own stack, and any drop onto the stock are refused. A
     * card coming from the stock may only go to the waste.
     */
    @Override
    public boolean canDropCard(Card card, Stack destinationStack) {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destinationStack);
        if (card == null) {
            return false;
        }

        // don't allow the same stack or stock
        if (card.stack.equals(destinationStack) || destinationStack.equals(stock)) {
            return false;
        }

        if (card.stack.equals(stock) && !destinationStack.equals(waste)) {
            return false;
        }

        // The foundation test applies only to a single card. An Ace needs an empty foundation; any
        // other card needs a same-suit foundation top one rank lower. If this test fails, the
        // check falls through to the tableau test, which refuses non-tableau targets.
        if (card.nextCard == null) {
            Stack canSlideOnto = null;
            // waste piles (foundations)
            if (wasteStacks.contains(destinationStack)) {
                if (card.rank == 1 && destinationStack.isEmpty()) {
                    canSlideOnto = destinationStack;
                } else {
                    if (card.isSameSuitAs(destinationStack.lastCard) && card.isOneRankAbove(destinationStack.lastCard)) {
                        canSlideOnto = destinationStack;
                    }
                }

                if (canSlideOnto != null) {
                    return true;
                }
            }
        }

        // tableau piles
        Stack canSlideOnto = null;
        if (tableauStacks.contains(destinationStack)) {
            if (destinationStack.isEmpty()) {
                canSlideOnto = destinationStack;
            } else {
                if (destinationStack.lastCard != null && destinationStack.lastCard.isOneRankAbove(card)) {
                    canSlideOnto = destinationStack;
                }
            }
        }

        return canSlideOnto != null;
    }
}
