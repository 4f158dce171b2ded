/*
 * Runs a one-deck solitaire on top of KlondikeDeal1: four aces go onto the foundations, six
 * tableau piles get three cards each, and the remaining cards form a stock that is drawn one card
 * at a time onto a waste. layoutGame builds the stacks. The four foundations are kept in
 * wasteStacks and the six piles in tableauStacks, and every move method below reads those two
 * lists. Taps and auto-moves go through hasDragRestriction, touchOnTableau and touchOnStock, while
 * canDropCard answers drag-and-drop queries. The redeals counter is reset by initialDeal, saved
 * and loaded as an XML attribute, and checked by touchOnStock and restoreGame so the waste can go
 * back to the stock once.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.view.View;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Blind Alleys.
 * <p>
 * Deal:
 * The aces start on the foundations.
 * Each of the 6 tableau piles gets 3 cards.
 * The rest of the cards form the stock.
 * <p>
 * Play:
 * The foundations are built up by suit from Ace to King.
 * Any card can be played to an empty tableau pile.
 * The stock is dealt 1 card at a time to the waste.
 * 1 redeal can be done in this game.
 * <p>
 * Goal:
 * Build 4 suits up on the foundation from ace to king.
 */
public class BlindAlleys extends KlondikeDeal1 {
    /**
     * Number of times the waste has been turned back into the stock. touchOnStock redeals only
     * while this is 0, so it stays 0 or 1.
     */
    int redeals = 0;

    @Override
    public boolean hasDragRestriction() {
        // With nothing held there is nothing to auto-play, so the caller gets false.
        if (heldCard == null) {
            return false;
        }

        // Is this card playable to the foundation?
        if ((heldCard.nextCard == null)) {
            // Only a card with no card on top of it may go to a foundation. If no foundation fits,
            // toStack stays null and the tableau search below runs instead.
            Stack toStack = null;
            // An ace takes the first empty foundation, checked in order 1 to 4.
            if (heldCard.rank == 1) {
                if (foundation1.isEmpty()) {
                    toStack = foundation1;
                } else if (foundation2.isEmpty()) {
                    toStack = foundation2;
                } else if (foundation3.isEmpty()) {
                    toStack = foundation3;
                } else if (foundation4.isEmpty()) {
                    toStack = foundation4;
                }
            } else {
                // Any other card takes the first foundation whose top card has its suit and which
                // it follows in sequence, for example the 5 of hearts onto a foundation topped by
                // the 4 of hearts.
                if (heldCard.isSameSuitAs(foundation1.lastCard) && heldCard.isNextInSequence(foundation1.lastCard)) {
                    toStack = foundation1;
                } else if (heldCard.isSameSuitAs(foundation2.lastCard) && heldCard.isNextInSequence(foundation2.lastCard)) {
                    toStack = foundation2;
                } else if (heldCard.isSameSuitAs(foundation3.lastCard) && heldCard.isNextInSequence(foundation3.lastCard)) {
                    toStack = foundation3;
                } else if (heldCard.isSameSuitAs(foundation4.lastCard) && heldCard.isNextInSequence(foundation4.lastCard)) {
                    toStack = foundation4;
                }
            }
            if (toStack != null) {
                // The undo state is saved before any score or card changes, so an undo returns to
                // the board as it was before the move.
                pushUndoState();
                // A card lifted off a foundation first has its score removed, so the addWasteScore
                // below does not count it twice.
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
        // Among piles whose top card is the other colour and one rank above the held card, the
        // pile with the larger countCards(1) wins. Because the test is strictly greater, ties keep
        // the earlier pile. For example, with a red 6 held and two black 7s on piles counting 2
        // and 4, the pile counting 4 is chosen.
        for (Stack stack : tableauStacks) {
            // Skip piles whose top card has the held card's colour.
            if ((stack.lastCard != null) && !heldCard.isSameColor(stack.lastCard) && stack.lastCard.isOneRankAbove(heldCard)) {
                // prefer a stack with more cards.
                if ((toStack == null) || (stack.countCards(1) > toStack.countCards(1))) {
                    toStack = stack;
                }
            }
        }
        // If no pile can take the card by rank and colour, it goes to the first empty pile in list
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
            pushUndoState();
            // A card leaving any of the four foundations gives back its foundation score. No score
            // is added for landing on the tableau.
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2)
                    || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4)) {
                subtractWasteScore();
            }
            addMove();
            moveHeldCardTo(toStack);
            return true;
        }

        // The held card has no legal destination on foundations or tableau.
        return false;
    }

    /**
     * Left empty, so this game adds no waste-pile option to the settings list.
     */
    @Override
    protected void addWastePileSetting(ArrayList settings) {
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        // create objects
        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context c = gameBoard.getContext();

        // The board views, all stack lists and the id counter are reset, so a repeated layout
        // rebuilds from scratch instead of adding more stacks to the lists.
        gameBoard.removeAllViews();
        tableauStacks.clear();
        wasteStacks.clear();
        stacks.clear();
        nextStackId = 0;

        tapToPlay = isTapToPlay();

        // Each foundation holds 13 cards, ace to king. shownOffsetY 0 stacks its cards exactly on
        // top of one another.
        foundation1 = createStack(c, 0);
        foundation1.targetCount = 13;
        foundation1.shownOffsetY = 0;
        foundation2 = createStack(c, 0);
        foundation2.targetCount = 13;
        foundation2.shownOffsetY = 0;
        foundation3 = createStack(c, 0);
        foundation3.targetCount = 13;
        foundation3.shownOffsetY = 0;
        foundation4 = createStack(c, 0);
        foundation4.targetCount = 13;
        foundation4.shownOffsetY = 0;
        int n = getTableauStackType();
        tableau1 = createStack(c, n);
        tableau2 = createStack(c, n);
        tableau3 = createStack(c, n);
        tableau4 = createStack(c, n);
        tableau5 = createStack(c, n);
        tableau6 = createStack(c, n);

        // The foundations are registered as wasteStacks. Every contains(heldCard.stack) score
        // check in this class relies on that list holding exactly these four stacks.
        wasteStacks.add(foundation1);
        wasteStacks.add(foundation2);
        wasteStacks.add(foundation3);
        wasteStacks.add(foundation4);
        tableauStacks.add(tableau1);
        tableauStacks.add(tableau2);
        tableauStacks.add(tableau3);
        tableauStacks.add(tableau4);
        tableauStacks.add(tableau5);
        tableauStacks.add(tableau6);

        // The stock is created before the waste. createWaste is overridden below.
        createStock(c);
        createWaste(c);

        // Stacks are positioned without animation before posX and posY are read, so those values
        // hold the stock's laid-out position.
        applyLayout(false);

        posX = stock.position.x;
        posY = stock.position.y;
    }

    @Override
    public int getGameType() {
        return 23;
    }

    @Override
    protected int getTableauStackType() {
        return 17;
    }

    @Override
    protected void readExtraAttributes(Attributes attributes) {
        // Restores the redeal counter saved by writeExtraAttributes.
        redeals = GameItem.parseInt(attributes, "redeals");
    }

    @Override
    protected void writeExtraAttributes(StringBuilder b) {
        // Writes the counter as an attribute, for example ` redeals="1"`. The leading space
        // separates it from the attribute before it.
        b.append(" redeals=\"" + redeals + "\"");
    }

    @Override
    protected int getWasteFanStep() {
        // One slot step: a card width plus the gap between slots. onLayoutTablet places the waste
        // this far to the left of the stock.
        return (Constants.largePadding + Constants.mediumPadding);
    }

    @Override
    public int getColumnCount() {
        // Matches the seven slots measured by getTableauWidth.
        return 7;
    }

    @Override
    protected int getStockHeight() {
        // Height of the phone's stock and waste block: two card heights plus a 16dp gap.
        // onLayoutPhone centres the block vertically with this value.
        return (Constants.extraLargePadding * 2 + Utils.dpToPixels(16));
    }

    @Override
    protected void createWaste(Context c) {
        // create waste stack
        waste = createStack(c, 15);
        // Zero offsets pile the waste cards exactly on one another. autoFlip is off, so the waste
        // does not flip its own cards.
        waste.shownOffsetY = 0;
        waste.hiddenOffsetY = 0;
        waste.autoFlip = false;
    }

    @Override
    public void restoreGame(Context c) {
        super.restoreGame(c);
        // A saved game that has already used its redeal gets the stock placeholder mode set in
        // touchOnStock when that redeal happens, so the stock looks the same after restore.
        if (redeals == 1) {
            stock.setPlaceholderMode(0);
        }
    }

    @Override
    protected void touchOnStock() {
        // Any held card is released before the stock is used.
        clearHeldCard();

        // A non-empty stock moves its top card onto the waste. bringToFront keeps that card drawn
        // above the others while it moves.
        if (!stock.isEmpty()) {
            pushUndoState();
            Utils.showMessage(R.string.msg_play_draw_2_cards);
            stock.lastCard.bringToFront();
            moveCardSequence(stock.lastCard, waste, 1, true);
            addMove();
        } else if (!waste.isEmpty() && (redeals == 0)) {
            // move the waste back to the stock, only once per game.
            pushUndoState();
            // Only when the stock is empty and no redeal has been used does the whole waste return
            // to the stock. Once redeals is 1, tapping an empty stock does nothing.
            moveAllCards(waste, stock, 2);
            stock.setPlaceholderMode(0);
            // 1 redeal has been done.
            redeals++;
        }
    }

    @Override
    protected void touchOnTableau(Stack toStack, Card card) {
        // An empty pile accepts any held card of any rank.
        if (toStack.isEmpty()) {
            // can only drop on an empty tableau pile, when a card is held
            if (heldCard != null) {
                // move the held card to the stack, including all cards on top of it
                pushUndoState();
                addMove();
                // A card taken from a foundation loses its foundation score.
                if (wasteStacks.contains(heldCard.stack)) {
                    subtractWasteScore();
                }
                moveHeldCardTo(toStack);
            } else {
                // Tapping an empty pile with nothing held just clears any selection.
                clearHeldCard();
            }
        } else {
            // keep track of which card we touched on
            Card touchedCard = card;

            // dragging logic
            if ((touchedCard != null) && (touchedCard.faceState == 2)) {
                // skip to the first face-up card
                while ((touchedCard != null) && (touchedCard.faceState != 1)) {
                    touchedCard = touchedCard.nextCard;
                }
                // If no card with faceState 1 follows the touched card, touchedCard ends up null
                // and is passed to setHeldCard as null.
                setHeldCard(touchedCard);
            } else if (heldCard != null) {
                // A card is not dropped on a card of its own colour.
                if (heldCard.isSameColor(toStack.lastCard)) {
                    // A same-colour drop is refused, and the tap selects the touched card instead.
                    setHeldCard(touchedCard);
                } else if (toStack.lastCard.isNextInSequence(heldCard)) {
                    // Unlike canDropCard, this tap path tests isNextInSequence from the pile's top
                    // card to the held card, not isOneRankAbove.
                    pushUndoState();
                    addMove();
                    if (wasteStacks.contains(heldCard.stack)) {
                        subtractWasteScore();
                    }
                    moveHeldCardTo(toStack);
                } else {
                    setHeldCard(touchedCard);
                }
            } else {
                setHeldCard(touchedCard);
            }
        }
    }

    @Override
    protected String getLogTag() {
        return "BlindAlleys";
    }

    @Override
    public boolean hasWasteFan() {
        // not possible in this game
        return false;
    }

    @Override
    protected void onLayoutPhone(boolean isAnimated) {
        int slotWidth = (Constants.largePadding * 6 + Constants.mediumPadding * (6 - 1));
        // Height of the foundation column: four card heights plus three 2dp gaps. y centres this
        // column on the board and is clamped so it never starts above smallPadding.
        int foundationsHeight_ = (Constants.extraLargePadding * 4 + Utils.dpToPixels(2) * (4 - 1));
        int centerY = QuabetraApp.getGameBoard().getBoardHeight() / 2;
        int y = centerY - (foundationsHeight_ / 2);
        if (y < Constants.smallPadding) {
            y = Constants.smallPadding;
        }
        // Vertical step between foundations: one card height plus the same 2dp gap used in
        // foundationsHeight_.
        final int OFFSET_Y = (Constants.extraLargePadding + Utils.dpToPixels(2));
        // The normal layout puts the foundations at the left edge and the waste and stock at the
        // right edge. The reverse layout swaps the two sides.
        if (!isReverseLayout()) {
            int x = Constants.tinyPadding;
            foundation1.setPosition(x, y, isAnimated);
            foundation2.setPosition(x, foundation1.position.y + OFFSET_Y, isAnimated);
            foundation3.setPosition(x, foundation2.position.y + OFFSET_Y, isAnimated);
            foundation4.setPosition(x, foundation3.position.y + OFFSET_Y, isAnimated);

            x = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            // h is the top of the centred stock and waste block. The stock's top lands at h +
            // extraLargePadding + 16dp, so the waste sits above it with a 16dp gap.
            int h = centerY - getStockHeight() / 2;
            if (waste != null) {
                waste.setPosition(x, h, isAnimated);
            }
            stock.setPosition(x, h + getStockHeight() - Constants.extraLargePadding, isAnimated);
        } else {
            int x = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
            foundation1.setPosition(x, y, isAnimated);
            foundation2.setPosition(x, foundation1.position.y + OFFSET_Y, isAnimated);
            foundation3.setPosition(x, foundation2.position.y + OFFSET_Y, isAnimated);
            foundation4.setPosition(x, foundation3.position.y + OFFSET_Y, isAnimated);

            x = Constants.tinyPadding;
            int h = centerY - getStockHeight() / 2;
            if (waste != null) {
                waste.setPosition(x, h, isAnimated);
            }
            stock.setPosition(x, h + getStockHeight() - Constants.extraLargePadding, isAnimated);
        }

        // The tableau row always starts at the top of the board, centred horizontally between the
        // side columns.
        y = Constants.smallPadding;
        int x = Utils.getScreenWidth() / 2 - slotWidth / 2;
        tableau1.setPosition(x, y, isAnimated);
        tableau2.setPosition(tableau1.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);
        tableau3.setPosition(tableau2.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);
        tableau4.setPosition(tableau3.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);
        tableau5.setPosition(tableau4.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);
        tableau6.setPosition(tableau5.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        // Without a deck nothing is dealt. The error is logged and the board is left as it is.
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        // A new deal starts with the redeal still available.
        redeals = 0;

        Utils.showMessage(R.string.msg_select_king_to_start_new_game);

        boolean isAnimated = Preferences.isDealAnimation();
        int animation = 1;

        // put the aces in the foundation
        Card c = deck.takeCard(1, 1);
        // The four aces are taken from the deck by takeCard calls and turned face up. They are
        // placed with step 0, the value the tableau deal below uses when animation is off.
        c.setFaceState(1);
        placeCard(c, foundation1, 0);
        c = deck.takeCard(4, 1);
        c.setFaceState(1);
        placeCard(c, foundation2, 0);
        c = deck.takeCard(2, 1);
        c.setFaceState(1);
        placeCard(c, foundation3, 0);
        c = deck.takeCard(3, 1);
        c.setFaceState(1);
        placeCard(c, foundation4, 0);

        // deal 3 cards to each tableau pile.
        for (int i = 0; i < 3; i++) {
            // Three cards per pile are taken from the top of the deck in pile order, 18 in all.
            // When animation is on, each card gets the next animation step number.
            c = deck.popTop();
            placeCard(c, tableau1, isAnimated ? animation++ : 0);
        }
        for (int i = 0; i < 3; i++) {
            c = deck.popTop();
            placeCard(c, tableau2, isAnimated ? animation++ : 0);
        }
        for (int i = 0; i < 3; i++) {
            c = deck.popTop();
            placeCard(c, tableau3, isAnimated ? animation++ : 0);
        }
        for (int i = 0; i < 3; i++) {
            c = deck.popTop();
            placeCard(c, tableau4, isAnimated ? animation++ : 0);
        }
        for (int i = 0; i < 3; i++) {
            c = deck.popTop();
            placeCard(c, tableau5, isAnimated ? animation++ : 0);
        }
        for (int i = 0; i < 3; i++) {
            c = deck.popTop();
            placeCard(c, tableau6, isAnimated ? animation++ : 0);
        }

        // add the rest to the stock.
        c = deck.popTop();
        // Every card left in the deck, until popTop returns null, goes to the stock in draw order.
        while (c != null) {
            stock.addCard(c);
            c = deck.popTop();
        }

        // apply deal penalties
        subtractDeckPenalty(1);
        broadcastStatusUpdate();

        // With animation, dealCompleteListener3 runs when the animations end. Without it, the top
        // stock card is made visible, the tableau is flipped, and flipCompleteListener is called
        // directly.
        if (isAnimated) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener3);
        } else {
            // when there is no animation, the listener will not be called.
            // Call it manually.
            if (stock.lastCard != null) {
                stock.lastCard.setVisibility(View.VISIBLE);
            }
            autoFlipTableau();
            flipCompleteListener.onAnimationComplete();
        }
    }

    @Override
    protected void onLayoutTablet(boolean isAnimated) {
        // hintCount is the width of the seven-slot band from getTableauWidth. The foundations,
        // stock and waste share one row at 16dp inside that band.
        int y = Utils.dpToPixels(16);
        int hintCount = getTableauWidth();
        if (!isReverseLayout()) {
            int x = Utils.getScreenWidth() / 2 - hintCount / 2;
            foundation1.setPosition(x, y, isAnimated);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);

            // The stock takes the rightmost slot of the band, and the waste sits one slot step to
            // its left.
            x = Utils.getScreenWidth() / 2 + hintCount / 2 - Constants.largePadding;
            stock.setPosition(x, y, isAnimated);
            if (waste != null) {
                x = stock.position.x - getWasteFanStep();
                waste.setPosition(x, y, isAnimated);
            }
        } else {
            // In reverse layout the four foundations end at the band's right edge: band right edge
            // minus four card widths and three gaps. The stock takes the left edge, and the waste
            // sits one slot to its right.
            int x = Utils.getScreenWidth() / 2 + hintCount / 2 - (Constants.largePadding * 4 + Constants.mediumPadding * 3);
            foundation1.setPosition(x, y, isAnimated);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + Constants.mediumPadding, y, isAnimated);

            x = Utils.getScreenWidth() / 2 - hintCount / 2;
            stock.setPosition(x, y, isAnimated);
            if (waste != null) {
                x = stock.position.x + Constants.largePadding + Constants.mediumPadding;
                waste.setPosition(x, y, isAnimated);
            }
        }

        int slotWidth = (Constants.largePadding * 6 + Constants.mediumPadding * (6 - 1));
        // The tableau row starts one card height plus four medium gaps below the foundations. Its
        // six piles are centred and spaced one slot step apart.
        y = foundation1.position.y + Constants.extraLargePadding + Constants.mediumPadding * 4;
        int x = Utils.getScreenWidth() / 2 - slotWidth / 2;
        for (Stack stack_i : tableauStacks) {
            stack_i.setPosition(x, y, isAnimated);
            x = stack_i.position.x + Constants.largePadding + Constants.mediumPadding;
        }
    }

    @Override
    public void showCardHints() {
        Debugging.logDebug(getLogTag(), "showCardHints()");
        // Hints are not added a second time while the earlier ones are still listed.
        if (!cardHints.isEmpty()) {
            Debugging.logWarning(getLogTag(), "Hints already shown.");
            return;
        }

        clearHeldCard();

        // top of stock
        if (!stock.isEmpty()) {
            // The top stock card is always hinted when the stock has cards.
            stock.lastCard.highlight();
            cardHints.add(stock.lastCard);
        }

        // top of tableau stacks
        for (Stack fromStack : tableauStacks) {
            // Each pile's top face-up card is hinted if canPlayCard accepts it. Otherwise the
            // pile's last card is hinted if tryPlayToFoundation reports it playable.
            Card cardFrom = fromStack.getTopFaceUpCard();
            if (canPlayCard(cardFrom)) {
                cardFrom.highlight();
                cardHints.add(cardFrom);
            } else {
                cardFrom = fromStack.lastCard;
                if (tryPlayToFoundation(cardFrom, false, 0)) {
                    cardFrom.highlight();
                    cardHints.add(cardFrom);
                }
            }
        }

        // top of waste
        if (waste != null) {
            // The top waste card is hinted only when canPlayCard accepts it.
            if (canPlayCard(waste.lastCard)) {
                waste.lastCard.highlight();
                cardHints.add(waste.lastCard);
            }
        }
    }

    @Override
    public int getTableauWidth() {
        // Seven card widths plus six gaps. This is wider than the six-pile row, which leaves room
        // for the side slots on tablets.
        return ((Constants.largePadding * 7 + Constants.mediumPadding * (7 - 1)));
    }

    @Override
    public boolean canDropCard(Card card, Stack destStack) {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);

        if (card == null) {
            return false;
        }

        // no drop on the same stack
        if (card.stack.equals(destStack)) {
            return false;
        }

        // no drop on the stock
        if (destStack.equals(stock)) {
            return false;
        }

        // cards from the stock can only go to the waste
        if (card.stack.equals(stock) && !destStack.equals(waste)) {
            return false;
        }

        // allow dropping the bottom card on a foundation
        if ((card.nextCard == null) && wasteStacks.contains(destStack)) {
            Stack toStack = null;
            if ((card.rank == 1) && destStack.isEmpty()) {
                // An Ace can always be played to an empty foundation.
                toStack = destStack;
            } else {
                // A card can be played on the foundation, if it is the next card for its suit.
                if (card.isSameSuitAs(destStack.lastCard)) {
                    // accept a higher rank card
                    if (card.isNextInSequence(destStack.lastCard)) {
                        toStack = destStack;
                    }
                }
            }
            if (toStack != null) {
                return true;
            }
        }

        // allow dropping any card on an empty tableau pile
        if (tableauStacks.contains(destStack)) {
            // An empty tableau pile accepts any card.
            if (destStack.isEmpty()) {
                return true;
            }
        }

        // allow dropping on a tableau card that accepts it
        if (tableauStacks.contains(destStack)) {
            // This is the same rule hasDragRestriction uses: the pile's top card must be the other
            // colour and one rank above, so a black 9 accepts a red 8.
            if ((destStack.lastCard != null) && !card.isSameColor(destStack.lastCard)) {
                if (destStack.lastCard.isOneRankAbove(card)) {
                    return true;
                }
            }
        }

        // don't allow any other drops
        return false;
    }

}
