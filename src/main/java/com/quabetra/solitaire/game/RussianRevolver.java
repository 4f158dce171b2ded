/*
 * Runs a solitaire game with four foundations, six tableaux and a redeal pile, built on the Game
 * base class. layoutGame creates the stacks and the label and must run before initialDeal, which
 * deals 52 cards from the deck into the tableaux. Taps and drags enter through onStackTapped,
 * dropCard and hasDragRestriction and branch into tableau, foundation or redeal handling. Cards
 * build down on a tableau in the same color and up on a foundation in the same color from an Ace,
 * and only a King may start an empty tableau. redeal gathers the tableau cards, shuffles them and
 * deals them again up to six times; the count is kept in redeals, shown in redealLabel and saved
 * through the extra XML attributes.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.AnimationCompleteListener;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.Attributes;

/**
 * Foundations are tracked in wasteStacks and tableaux in tableauStacks; the redeal pile belongs to
 * neither list and is reached through redealPile directly.
 */
public class RussianRevolver extends Game {

    //
    // Stacks
    //

    protected Stack foundation1;
    protected Stack foundation2;
    protected Stack foundation3;
    protected Stack foundation4;
    protected Stack tableau1;
    protected Stack tableau2;
    protected Stack tableau3;
    protected Stack tableau4;
    protected Stack tableau5;
    protected Stack tableau6;
    /**
     * Tapping this pile starts redeal through onStackTapped; gathered tableau cards are added to
     * it before they are shuffled and dealt again.
     */
    protected Stack redealPile;

    /**
     * Shows how many redeals remain, starting at "6" and counting down; it is hidden once redeals
     * reaches 6.
     */
    protected TextView redealLabel;

    //
    // Score
    //

    /**
     * number of times this game has been Redealed
     */
    int redeals = 0;

    //
    // Overrides
    //

    @Override
    public int getColumnCount() {
        return 6;
    }

    /**
     * Tries to move the held card automatically. A single card goes to the first fitting
     * foundation; otherwise, or if no foundation fits, the card or run goes to the best tableau.
     * Returns true when a move was made and false otherwise.
     */
    @Override
    public boolean hasDragRestriction() {

        Card heldCard = this.heldCard;
        if (heldCard == null) {
            return false;
        }

        // don't allow picking up waste card
        if (wasteStacks.contains(heldCard.stack)) {
            // A card already on a foundation is released and no move is tried.
            clearHeldCard();
            return false;
        }

        // only a single card can go to a foundation
        if (heldCard.nextCard == null) {

            //
            // get best matching foundation stack
            //

            Stack bestFoundationStack = null;

            // find empty foundation stack
            if (heldCard.rank == 1) {
                // Foundation order decides ties: an Ace goes to the first empty foundation from 1
                // to 4, and a non-Ace goes to the first foundation whose top card has the same
                // color and is one rank below. Example: a red 3 with a red 2 on foundations 2 and
                // 4 goes to foundation 2.
                if (foundation1.isEmpty()) {
                    bestFoundationStack = foundation1;
                } else if (foundation2.isEmpty()) {
                    bestFoundationStack = foundation2;
                } else if (foundation3.isEmpty()) {
                    bestFoundationStack = foundation3;
                } else if (foundation4.isEmpty()) {
                    bestFoundationStack = foundation4;
                }
            } else if (heldCard.isSameColor(foundation1.lastCard) && heldCard.isOneRankAbove(foundation1.lastCard)) {
                bestFoundationStack = foundation1;
            } else if (heldCard.isSameColor(foundation2.lastCard) && heldCard.isOneRankAbove(foundation2.lastCard)) {
                bestFoundationStack = foundation2;
            } else if (heldCard.isSameColor(foundation3.lastCard) && heldCard.isOneRankAbove(foundation3.lastCard)) {
                bestFoundationStack = foundation3;
            } else if (heldCard.isSameColor(foundation4.lastCard) && heldCard.isOneRankAbove(foundation4.lastCard)) {
                bestFoundationStack = foundation4;
            }

            if (bestFoundationStack != null) {
                // The undo state is pushed before scoring and moving, so an undo returns to the
                // board as it was before this move.
                pushUndoState();
                if (wasteStacks.contains(heldCard.stack)) {
                    subtractWasteScore();
                }
                addMove();
                addWasteScore();
                moveHeldCardTo(bestFoundationStack);
                return true;
            }
        }

        //
        // find bestTableau
        //

        Stack bestTableau = null;

        // if an empty tableau exists and we have a King, it is always the best
        if (heldCard.rank == 13) {
            // A King can go only to an empty tableau, so the first empty one in tableauStacks
            // order wins.
            for (Stack stack : tableauStacks) {
                if (stack.isEmpty()) {
                    bestTableau = stack;
                    break;
                }
            }
        } else {
            // find a tableau with longest possible sequence
            for (Stack stack : tableauStacks) {
                // A target needs a top card of the same color one rank above the held card, such
                // as a black 9 onto a black 10. Among several targets the stack with the larger
                // countCards(1) wins, and a tie keeps the earlier stack because the comparison is
                // strict.
                if (stack.lastCard != null && heldCard.isSameColor(stack.lastCard) && stack.lastCard.isOneRankAbove(heldCard)) {
                    if (bestTableau == null || stack.countCards(1) > bestTableau.countCards(1)) {
                        bestTableau = stack;
                    }
                }
            }
        }

        if (bestTableau != null) {
            pushUndoState();
            if (wasteStacks.contains(heldCard.stack)) {
                subtractWasteScore();
            }
            addMove();
            moveHeldCardTo(bestTableau);
            return true;
        }

        // Neither a foundation nor a tableau fits, and the held card stays held.
        return false;
    }

    /**
     * A drop is routed through the tap logic with tapToPlay switched off for the call and restored
     * afterwards, so dragging and tapping share one set of move rules. setHeldCard must come first
     * because onStackTapped acts on the held card.
     */
    @Override
    public void dropCard(Card card, Stack destStack) {
        Debugging.logError(getLogTag(), "dropCard, card=" + card + ", destStack=" + destStack);
        card.setDidMove(true);

        if (!hasStarted()) {
            broadcastStartGame();
        }

        // handle the drop like a tap, without tap-to-play
        boolean tapToPlay = this.tapToPlay;
        this.tapToPlay = false;
        setHeldCard(card);
        onStackTapped(destStack, card);
        this.tapToPlay = tapToPlay;
    }

    /**
     * Query form: reports whether tryMoveToFoundation finds a foundation, without moving or
     * scoring.
     */
    public boolean canMoveToFoundation(Card card) {
        return tryMoveToFoundation(card, false, 0);
    }

    /**
     * Moves with delay index 0; inside canAutoplayToWin isUndoing is true, so this becomes a plain
     * append.
     */
    public boolean moveToFoundation(Card card) {
        return tryMoveToFoundation(card, true, 0);
    }

    /**
     * Rebuilds the board from scratch: views, stack lists and the stack id counter are reset, then
     * the four foundations, six tableaux and the redeal pile are created, the label is added and
     * positions are applied. initialDeal relies on redealLabel and the stacks made here.
     */
    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        //
        // setup
        //

        final GameBoard gameBoard = QuabetraApp.getGameBoard();

        // get the board's context
        Context context = gameBoard.getContext();

        // clear current layout
        gameBoard.removeAllViews();
        // Both lists are cleared before refilling; otherwise a second layout would leave old
        // stacks that the move rules and countCards still iterate.
        tableauStacks.clear();
        wasteStacks.clear();

        stacks.clear();
        nextStackId = 0;

        // set tap setting for this game
        tapToPlay = isTapToPlay();

        //
        // create stacks
        //

        // foundations
        foundation1 = createStack(context, 1);
        // 13 is the number of ranks from Ace to King.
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

        // tableaux
        tableau1 = createStack(context, 13);
        tableau2 = createStack(context, 13);
        tableau3 = createStack(context, 13);
        tableau4 = createStack(context, 13);
        tableau5 = createStack(context, 13);
        tableau6 = createStack(context, 13);

        // foundations
        wasteStacks.add(foundation1);
        // wasteStacks holds the four foundations, so the wasteStacks checks in drag, drop, tap and
        // scoring code are foundation checks.
        wasteStacks.add(foundation2);
        wasteStacks.add(foundation3);
        wasteStacks.add(foundation4);

        // tableau
        tableauStacks.add(tableau1);
        tableauStacks.add(tableau2);
        tableauStacks.add(tableau3);
        tableauStacks.add(tableau4);
        tableauStacks.add(tableau5);
        tableauStacks.add(tableau6);

        // redeal pile
        redealPile = createStack(context, 16);
        redealPile.shownOffsetY = 0;
        redealPile.hiddenOffsetY = 0;
        redealPile.autoFlip = false;

        // label
        redealLabel = new TextView(context);
        redealLabel.setTextColor(context.getResources().getColor(R.color.red));
        redealLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);

        QuabetraApp.getGameBoard().addView(redealLabel);

        // Positions are applied before posY reads tableau1.position.y, so posY gets the laid-out
        // value.
        applyLayout(false);

        posX = Utils.getScreenWidth();
        posY = tableau1.position.y;

    }

    /**
     * Deals the deck into the tableaux and resets the redeal count. With deal animation each card
     * gets a growing delay index and dealCompleteListener runs once animations end; otherwise the
     * listener runs at once unless a saved game is being restored.
     */
    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");

        // Without a deck nothing is dealt, and the redeal count and label keep their old values.
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        boolean animate = Preferences.isDealAnimation();
        Utils.playSound(R.raw.card_move);

        redeals = 0;
        redealLabel.setText("6");

        // without animation every card is placed without delay
        int delayIndex = 1;

        // tableau 1: two face up cards
        dealFaceUp(deck.popTop(), tableau1, animate ? delayIndex++ : 0);
        dealFaceUp(deck.popTop(), tableau1, animate ? delayIndex++ : 0);

        // tableaux 2 to 6: three face down cards, then seven face up cards
        Stack[] dealStacks = {tableau2, tableau3, tableau4, tableau5, tableau6};
        // Counts: 2 cards to tableau 1 plus 5 × (3 + 7) = 50, so the deal takes 52 cards from the
        // deck. With animation delayIndex runs from 1 to 52; without it every card gets 0.
        for (Stack stack : dealStacks) {
            for (int row = 0; row < 3; row++) {
                // placeCard leaves the card's face state untouched, unlike dealFaceUp, which sets
                // state 1 first.
                placeCard(deck.popTop(), stack, animate ? delayIndex++ : 0);
            }
            for (int row = 0; row < 7; row++) {
                dealFaceUp(deck.popTop(), stack, animate ? delayIndex++ : 0);
            }
        }

        // The deck penalty is subtracted once per initial deal; redeal does not call it.
        subtractDeckPenalty(1);
        broadcastStatusUpdate();

        if (animate) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
            return;
        }

        if (!Utils.isRestoringGame()) {
            dealCompleteListener.onAnimationComplete();
        }
    }

    /**
     * Shared by canMoveToFoundation, moveToFoundation and autoplayToFoundations. It picks a
     * foundation with the same rule as hasDragRestriction, and with doIt false it stops after the
     * check. Null cards, cards that have a next card in their stack and hidden cards (faceState 2)
     * are rejected first.
     */
    protected boolean tryMoveToFoundation(Card card, boolean doIt, int delayIndex) {
        if (card == null) {
            // no card, no action
            return false;
        } else if (card.nextCard != null) {
            // no partial stacks
            return false;
        } else if (card.faceState == 2) {
            // don't move hidden cards up
            return false;
        }

        // disable delay for phones
        delayIndex = Utils.isTablet() ? delayIndex : 0;

        Stack target = null;

        // check if foundation pile is empty
        if (card.rank == 1) {
            if (foundation1.isEmpty()) {
                target = foundation1;
            } else if (foundation2.isEmpty()) {
                target = foundation2;
            } else if (foundation3.isEmpty()) {
                target = foundation3;
            } else if (foundation4.isEmpty()) {
                target = foundation4;
            }
        } else if (card.isSameColor(foundation1.lastCard) && card.isOneRankAbove(foundation1.lastCard)) {
            target = foundation1;
        } else if (card.isSameColor(foundation2.lastCard) && card.isOneRankAbove(foundation2.lastCard)) {
            target = foundation2;
        } else if (card.isSameColor(foundation3.lastCard) && card.isOneRankAbove(foundation3.lastCard)) {
            target = foundation3;
        } else if (card.isSameColor(foundation4.lastCard) && card.isOneRankAbove(foundation4.lastCard)) {
            target = foundation4;
        }

        if (target == null) {
            // no sensible match, bail out
            return false;
        } else if (!doIt) {
            // do not actually add the card to the foundation
            return true;
        }

        // In normal play the placement is delayed, the hold released and a move and waste score
        // added. Under isUndoing, as in the trial inside canAutoplayToWin, the card is appended
        // directly with no scoring.
        if (!isUndoing) {
            // On a tablet the delay passed on is 10 × delayIndex, so index 3 gives 30; on a phone
            // the index was forced to 0 above.
            target.placeCardDelayed(card, 10 * delayIndex);
            clearHeldCard();
            addMove();
            addWasteScore();
        } else {
            target.appendCard(card);
        }

        return true;
    }

    /**
     * Repeats passes over the six tableau top cards, moving each card that fits, until a full pass
     * moves nothing, so a card exposed in one pass can move in the next. One undo state covers the
     * whole run.
     */
    @Override
    public boolean autoplayToFoundations() {

        boolean canMove = true;
        boolean hasHint = false;
        int delayIndex = 0;
        pushUndoState();

        // delayIndex grows on every attempt, moved or not, so the n-th attempt gets index n − 1
        // and later moves are placed later on tablets.
        while (canMove) {
            canMove = false;

            // try moving to foundation, or waste stacks
            if (tryMoveToFoundation(tableau1.lastCard, true, delayIndex++)) {
                canMove = true;
            }
            if (tryMoveToFoundation(tableau2.lastCard, true, delayIndex++)) {
                canMove = true;
            }
            if (tryMoveToFoundation(tableau3.lastCard, true, delayIndex++)) {
                canMove = true;
            }
            if (tryMoveToFoundation(tableau4.lastCard, true, delayIndex++)) {
                canMove = true;
            }
            if (tryMoveToFoundation(tableau5.lastCard, true, delayIndex++)) {
                canMove = true;
            }
            if (tryMoveToFoundation(tableau6.lastCard, true, delayIndex++)) {
                canMove = true;
            }

            // keep moving until we can't place any more cards
            if (canMove) {
                hasHint = true;
            }

        } // end while canMove

        // After any move a sound plays and doAutoFlip runs on every stack in stacks; with no move
        // the undo state pushed above is withdrawn with cancelUndo.
        if (hasHint) {
            Utils.playSound(R.raw.card_place);
            for (Stack stack : stacks) {
                stack.doAutoFlip();
            }
        } else {
            cancelUndo();
        }

        if (!hasStarted()) {
            broadcastStartGame();
        }

        // The result is false whatever was moved.
        return false;
    }

    /**
     * Six columns of largePadding with five mediumPadding gaps, the same formula as paddingWidth
     * in both layouts. Example: largePadding 100 and mediumPadding 10 give 650.
     */
    @Override
    public int getTableauWidth() {
        return (Constants.mediumPadding * 5) + (Constants.largePadding * 6);
    }

    /**
     * @return true if the top card of a tableau can be moved to a foundation
     */
    @Override
    public boolean canAutoplay() {
        // Stops at the first tableau whose top card fits, and moves nothing.
        return (canMoveToFoundation(tableau1.lastCard) || canMoveToFoundation(tableau2.lastCard) ||
                canMoveToFoundation(tableau3.lastCard) || canMoveToFoundation(tableau4.lastCard) ||
                canMoveToFoundation(tableau5.lastCard) || canMoveToFoundation(tableau6.lastCard));
    }

    /**
     * Trial run: plays tableau top cards to foundations until nothing moves, asks
     * isGameWon(false), then undoes the trial. Sound is muted and isUndoing is set for the
     * duration, so moves append without score, and undoCount is decremented after the undo.
     */
    @Override
    public boolean canAutoplayToWin() {

        if (!hasStarted()) {
            Debugging.logDebug(getLogTag(), "canAutoplayToWin(), not started");
            return false;
        }

        Debugging.logDebug(getLogTag(), "canAutoplayToWin(), begin check");
        long timeCanWin1 = System.currentTimeMillis();

        // Set before pushUndoState and cleared at the end; tryMoveToFoundation reads it to append
        // cards instead of making the delayed, scored placement.
        isUndoing = true;

        //
        // setup for the check
        //

        pushUndoState();

        // autoplay to win wants to play a lot of sounds - ignore them
        boolean soundEnabled = Preferences.isSoundEnabled();
        // The current sound preference is saved first and put back after the loop with
        // setSoundMuted(!soundEnabled).
        Preferences.setSoundMuted(true);

        //
        // check if we can win
        //

        boolean canMove = true;

        // Unlike autoplayToFoundations, no delay index is used here; moveToFoundation passes 0.
        while (canMove) {
            canMove = false;

            if (moveToFoundation(tableau1.lastCard)) {
                canMove = true;
            }
            if (moveToFoundation(tableau2.lastCard)) {
                canMove = true;
            }
            if (moveToFoundation(tableau3.lastCard)) {
                canMove = true;
            }
            if (moveToFoundation(tableau4.lastCard)) {
                canMove = true;
            }
            if (moveToFoundation(tableau5.lastCard)) {
                canMove = true;
            }
            if (moveToFoundation(tableau6.lastCard)) {
                canMove = true;
            }

            // keep moving until we can't place any more cards

        } // end while canMove

        // isGameWon(false) is true only when the deck is non-null and non-empty and every tableau is
        // empty, so here it reports whether the autoplay cleared the tableaux.
        boolean canWin = isGameWon(false);

        //
        // reset for end of the check
        //

        Preferences.setSoundMuted(!soundEnabled);

        // undo the trial moves
        undo(QuabetraApp.getAppContext());

        // adjust undo count
        undoCount--;

        Debugging.logDebug(getLogTag(), "canAutoplayToWin() took " + (System.currentTimeMillis() - timeCanWin1) + "ms, canWin=" + canWin);

        isUndoing = false;

        return canWin;
    }

    @Override
    public boolean allowsUndo() {
        return false;
    }

    /**
     * A face-up card on a stack that is not a foundation may be picked up while the app is not
     * busy; a card with a next card is not rejected here.
     */
    @Override
    public boolean canMoveCard(Card card) {
        if (QuabetraApp.isBusy()) {
            // don't interfere with animations
            return false;
        } else if (card == null) {
            return false;
        } else if (card.faceState == 2) {
            // don't move hidden cards
            return false;
        }

        // don't move from waste stacks
        return !wasteStacks.contains(card.stack);
    }

    /**
     * Decides drop targets with the same color rules as the tap logic: a single card onto a
     * foundation (Ace on empty, or same color one rank up), a King onto an empty tableau, or
     * another card onto a tableau whose top card has the same color and is one rank higher.
     */
    @Override
    public boolean canDropCard(Card card, Stack destStack) {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);

        if (card == null) {
            // don't move a null card
            return false;
        } else if (card.stack.equals(destStack)) {
            // don't drop a card on its own stack
            return false;
        }

        // allow waste foundation
        Stack target = card.nextCard == null ? wasteStacks.contains(destStack) ? (card.rank == 1 && destStack.isEmpty()) || (card.isSameColor(destStack.lastCard) && card.isOneRankAbove(destStack.lastCard)) ? destStack : null : null : null;

        // Example: a single red 5 over a foundation topped by a red 4 gives target = destStack;
        // the same card over a black 4, or with a next card, gives null and falls through to the
        // tableau checks.
        if (target != null) {
            // allow aces on empty, and adjacent suites-color
            return true;
        }

        // A King is accepted on a tableau only when that tableau is empty.
        if (card.rank == 13) {
            // allow on empty tableau
            target = tableauStacks.contains(destStack) ? destStack.isEmpty() ? destStack : null : null;
        } else {
            // only allow matching cards on a non-empty tableau stack
            target = tableauStacks.contains(destStack) ? destStack.lastCard != null && card.isSameColor(destStack.lastCard) && destStack.lastCard.isOneRankAbove(card) ? destStack : null : null;
        }

        return target != null;
    }

    /**
     * Routes a tap by stack kind: tableaux to dropOnTableau, foundations to handleFoundationTap
     * and the redeal pile to redeal; other stacks do nothing. Taps during animations are ignored,
     * and after routing an unstarted game is marked started.
     */
    @Override
    public void onStackTapped(Stack destStack, Card card) {

        if (QuabetraApp.isBusy()) {
            // don't interfere with animations
            return;
        }

        if (tableauStacks.contains(destStack)) {
            dropOnTableau(destStack, card);
        } else if (wasteStacks.contains(destStack)) {
            handleFoundationTap(destStack);
        } else if (destStack.equals(redealPile)) {
            redeal();
        }

        if (!hasStarted()) {
            broadcastStartGame();
        }
    }

    /**
     * Callers passing verbose get false while QuabetraApp reports busy, so no win is reported
     * while animations run.
     */
    @Override
    public boolean isGameWon(boolean verbose) {

        if (verbose && QuabetraApp.isBusy()) {
            return false;
        } else if (deck == null || deck.isEmpty()) {
            return false;
        } else {
            // break out if we have any cards in the tableau
            for (Stack stack : tableauStacks) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
        }

        return true;
    }

    //
    // Helpers
    //

    protected void dropOnTableau(Stack destStack, Card clickedCard) {
        // An empty tableau takes only a held King, and anything else there releases the hold. On a
        // non-empty tableau the held card moves when the color and rank rule allows; otherwise the
        // tap changes the selection.
        if (destStack.isEmpty()) {
            // if the card is a King, move it
            if (heldCard != null && heldCard.rank == 13) {
                pushUndoState();
                addMove();
                moveHeldCardTo(destStack);
            } else {
                clearHeldCard();
            }
        } else if (clickedCard != null && clickedCard.faceState == 2) {
            // clicked on a hidden card, select next card instead
            Card selectedCard = clickedCard;
            // Starting from the hidden card, the walk moves along nextCard to the first face-up
            // card (faceState 1); if none follows, selectedCard ends as null and that null is
            // passed to setHeldCard.
            while (selectedCard != null && selectedCard.faceState != 1) {
                selectedCard = selectedCard.nextCard;
            }
            setHeldCard(selectedCard);
        } else if (heldCard == null) {
            // no card selected, select this one
            setHeldCard(clickedCard);
        } else if (heldCard.isSameColor(destStack.lastCard) && destStack.lastCard.isOneRankAbove(heldCard)) {
            // Same rule as canDropCard for tableaux: the held card has the same color and is one
            // rank below the top card, for example a black 6 onto a black 7.
            pushUndoState();
            addMove();
            moveHeldCardTo(destStack);
        } else {
            // make the clicked card the new selected card
            setHeldCard(clickedCard);
        }
    }

    protected void handleFoundationTap(Stack destStack) {
        // A held run of more than one card is refused and released.
        if (heldCard != null && heldCard.nextCard != null) {
            // don't move multiple cards to foundation
            clearHeldCard();
        } else if (destStack.isEmpty()) {
            // empty foundation stack
            // place Ace
            if (heldCard != null && heldCard.rank == 1) {
                // The waste score is added only when the Ace comes from outside the foundations,
                // so moving an Ace from one foundation to an empty one adds no waste score.
                pushUndoState();
                addMove();
                if (!wasteStacks.contains(heldCard.stack)) {
                    addWasteScore();
                }
                moveHeldCardTo(destStack);
            } else {
                clearHeldCard();
            }
        } else {
            // foundation has cards
            if (heldCard == null) {
                // select card
                setHeldCard(destStack.lastCard);
            } else if (heldCard.isSameColor(destStack.lastCard) && heldCard.isOneRankAbove(destStack.lastCard)) {
                // A same-color card one rank above the top, for example a black 8 on a black 7, is
                // placed with a move and a waste score.
                pushUndoState();
                addMove();
                addWasteScore();
                moveHeldCardTo(destStack);
            } else {
                clearHeldCard();
            }
        }
    }

    /**
     * Redeal gathers all cards of the tableau into the redeal pile, shuffles them and deals them again
     * After 6 redeals the redeal pile is disabled
     */
    protected void redeal() {
        // The hold is cleared first, so no selection survives the reshuffle, including when the
        // limit is reached.
        clearHeldCard();

        // At the limit a toast is shown and no undo state is pushed, so the cards stay where they
        // are.
        if (redeals >= 6) {
            Toast.makeText(QuabetraApp.getAppContext(), R.string.msg_redeal_max, Toast.LENGTH_LONG).show();
            return;
        } else {
            pushUndoState();
        }

        // Example: the third redeal sets redeals to 3 and the label to "3"; the sixth sets it to
        // "0" just before the label is hidden.
        redeals++;
        redealLabel.setText(Integer.toString(6 - redeals));

        // After the sixth redeal the pile is switched to placeholder mode 0 and its label hidden.
        // restoreGame repeats this for saved games.
        if (redeals == 6) {
            redealPile.setPlaceholderMode(0);
            redealLabel.setVisibility(View.GONE);
        }

        isUndoing = true;
        // Each loop takes the tableau's current last card, turns it face down (state 2) and adds
        // it to the pile. It ends only because addCard takes the card off the tableau, so lastCard
        // changes. Tableaux are emptied in order 1 to 6.
        while (tableau1.lastCard != null) {
            tableau1.lastCard.setFaceState(2);
            redealPile.addCard(tableau1.lastCard);
        }
        while (tableau2.lastCard != null) {
            tableau2.lastCard.setFaceState(2);
            redealPile.addCard(tableau2.lastCard);
        }
        while (tableau3.lastCard != null) {
            tableau3.lastCard.setFaceState(2);
            redealPile.addCard(tableau3.lastCard);
        }
        while (tableau4.lastCard != null) {
            tableau4.lastCard.setFaceState(2);
            redealPile.addCard(tableau4.lastCard);
        }
        while (tableau5.lastCard != null) {
            tableau5.lastCard.setFaceState(2);
            redealPile.addCard(tableau5.lastCard);
        }
        while (tableau6.lastCard != null) {
            tableau6.lastCard.setFaceState(2);
            redealPile.addCard(tableau6.lastCard);
        }
        isUndoing = false;

        // Walks the pile along nextCard to copy its cards into a list that Collections.shuffle can
        // reorder.
        ArrayList<Card> redealCards = new ArrayList<>();
        Card card = redealPile.firstCard;
        while (card != null) {
            redealCards.add(card);
            card = card.nextCard;
        }

        // With the tableaux already empty the list is empty and nothing is dealt, which also keeps
        // dealShuffledCards from removing from an empty list.
        if (!redealCards.isEmpty()) {
            Collections.shuffle(redealCards);
            dealShuffledCards(redealCards);
        }
    }

    /**
     * Tableau 1 gets up to two face-up cards first. The rest go round-robin to tableaux 2 to 6
     * (indices 1 and up), where rows 0 to 2 keep their hidden state from the redeal and later rows
     * are turned face up. Example: 30 cards gives 2 to tableau 1, then 28 over five tableaux, so
     * tableaux 2 to 4 get 6 cards and tableaux 5 and 6 get 5.
     */
    protected void dealShuffledCards(ArrayList<Card> cards) {
        // Expects a non-empty list, because the first remove(0) has no emptiness check. The second
        // tableau 1 card is null when only one card was given, and dealFaceUp ignores it.
        Utils.playSound(R.raw.card_move);
        Debugging.logDebug(getLogTag(), "cards.size=" + cards.size());

        // tableau 1
        dealFaceUp(cards.remove(0), tableau1, 0);
        Debugging.logDebug(getLogTag(), "cards.size=" + cards.size());
        dealFaceUp(cards.isEmpty() ? null : cards.remove(0), tableau1, 0);
        Debugging.logDebug(getLogTag(), "cards.size=" + cards.size());

        // The outer loop runs until the list is empty, and the inner check stops partway through
        // the last row. Cards in rows 0 to 2 keep the face-down state set during the gather.
        for (int row = 0; !cards.isEmpty(); row++) {

            for (int tableauIndex = 1; tableauIndex < tableauStacks.size(); tableauIndex++) {
                if (!cards.isEmpty()) {
                    Stack stack = tableauStacks.get(tableauIndex);
                    Card card = cards.remove(0);
                    if (row < 3) {
                        placeCard(card, stack, 0);
                    } else {
                        dealFaceUp(card, stack, 0);
                    }
                }
            }

        }

        // After the deal animations finish, flipAfterDealListener calls autoFlipTableau.
        QuabetraApp.addAnimationCompleteListener(flipAfterDealListener);
    }

    /**
     * Kept as a field, so each redeal registers the same listener instance.
     */
    AnimationCompleteListener flipAfterDealListener = this::autoFlipTableau;

    /**
     * A null card is skipped, so callers can pass an empty draw without checking.
     */
    void dealFaceUp(Card card, Stack stack, int delayIndex) {
        if (card != null) {
            card.setFaceState(1);
            placeCard(card, stack, delayIndex);
        }
    }

    //
    // Save/Restore
    //

    @Override
    public int getGameType() {
        return 28;
    }

    @Override
    int countCards() {
        // Totals the cards on the redeal pile, the tableaux and the foundations; the null check
        // lets it count before redealPile has been created.
        int decksCount = redealPile != null ? redealPile.countCards(3) : 0;

        for (Stack stack : tableauStacks) {
            decksCount += stack.countCards(3);
        }

        for (Stack stack : wasteStacks) {
            decksCount += stack.countCards(3);
        }

        return decksCount;
    }

    @Override
    protected String getLogTag() {
        return "RussianRevolver";
    }

    @Override
    protected void writeExtraAttributes(StringBuilder attributes) {
        // Writes ` redeals="N"` with a leading space, so it follows the other attributes.
        // readExtraAttributes reads the same name, so both must change together.
        attributes.append(" redeals=\"");
        attributes.append(redeals);
        attributes.append("\"");
    }

    @Override
    protected void readExtraAttributes(Attributes attributes) {
        redeals = GameItem.parseInt(attributes, "redeals");
    }

    @Override
    public void restoreGame(Context context) {
        // The base restore runs first, then the redeal UI is set from the restored count; for
        // example 2 redeals shows "4".
        super.restoreGame(context);
        if (redeals == 6) {
            redealPile.setPlaceholderMode(0);
            redealLabel.setVisibility(View.GONE);
        } else {
            redealLabel.setText(Integer.toString(6 - redeals));
        }
    }

    //
    // Layout
    //

    @Override
    protected void onLayoutPhone(boolean animate) {
        // foundations in a column on one side, redeal pile on the other side,
        // tableaux in a row at the top

        final int tableauHeight = (Constants.extraLargePadding * 4) + (Utils.dpToPixels(2.0) * 3);

        // tableauHeight equals 3 × stepY + extraLargePadding, the span of the four foundation
        // slots spaced stepY apart, so this centers that column vertically on the board.
        int initialOffsetY = (QuabetraApp.getGameBoard().getBoardHeight() / 2) - (tableauHeight / 2);
        int stepY = Constants.extraLargePadding + Utils.dpToPixels(2.0);
        final int paddingWidth = (Constants.largePadding * 6) + (Constants.mediumPadding * 5);

        // On a short board the centered start can go above the top, so it is clamped to
        // smallPadding.
        if (initialOffsetY < Constants.smallPadding) {
            initialOffsetY = Constants.smallPadding;
        }

        // The normal layout puts the foundations at the left and the redeal pile at the right; the
        // reverse layout swaps the sides using the same two x values.
        if (!isReverseLayout()) {
            int initialOffsetX = Constants.tinyPadding + Constants.largePadding / 2;

            foundation1.setPosition(initialOffsetX, initialOffsetY, animate);
            foundation2.setPosition(initialOffsetX, foundation1.position.y + stepY, animate);
            foundation3.setPosition(initialOffsetX, foundation2.position.y + stepY, animate);
            foundation4.setPosition(initialOffsetX, foundation3.position.y + stepY, animate);

            initialOffsetX = Utils.getScreenWidth() - (int) (Constants.tinyPadding + Constants.largePadding * 1.5);
            redealPile.setPosition(initialOffsetX, initialOffsetY, animate);
        } else {
            int offsetX = Utils.getScreenWidth() - (int) (Constants.tinyPadding + Constants.largePadding * 1.5);

            foundation1.setPosition(offsetX, initialOffsetY, animate);
            foundation2.setPosition(offsetX, foundation1.position.y + stepY, animate);
            foundation3.setPosition(offsetX, foundation2.position.y + stepY, animate);
            foundation4.setPosition(offsetX, foundation3.position.y + stepY, animate);

            offsetX = Constants.tinyPadding + Constants.largePadding / 2;
            redealPile.setPosition(offsetX, initialOffsetY, animate);
        }

        // The label sits over the redeal pile: right by half of largePadding minus 3 dp, and down
        // by extraLargePadding minus 15 dp.
        redealLabel.setX(redealPile.position.x + Constants.largePadding / 2 - Utils.dpToPixels(3));
        redealLabel.setY(redealPile.position.y + Constants.extraLargePadding - Utils.dpToPixels(15));

        initialOffsetY = Constants.smallPadding;
        // The tableau row is centered: its left edge is half the screen minus half of
        // paddingWidth, and each following tableau steps right by largePadding + mediumPadding.
        // Example: screen 1000 and paddingWidth 650 start at 175.
        int initialOffsetX = (Utils.getScreenWidth() / 2) - (paddingWidth / 2);

        tableau1.setPosition(initialOffsetX, initialOffsetY, animate);
        tableau2.setPosition(tableau1.position.x + Constants.largePadding + Constants.mediumPadding, initialOffsetY, animate);
        tableau3.setPosition(tableau2.position.x + Constants.largePadding + Constants.mediumPadding, initialOffsetY, animate);
        tableau4.setPosition(tableau3.position.x + Constants.largePadding + Constants.mediumPadding, initialOffsetY, animate);
        tableau5.setPosition(tableau4.position.x + Constants.largePadding + Constants.mediumPadding, initialOffsetY, animate);
        tableau6.setPosition(tableau5.position.x + Constants.largePadding + Constants.mediumPadding, initialOffsetY, animate);
    }

    @Override
    protected void onLayoutTablet(boolean animate) {
        //
        // fixed layout positions
        //

        final int offsetY = Utils.dpToPixels(16);
        final int offsetX = Constants.mediumPadding;
        final int paddingWidth = (Constants.largePadding * 6) + (Constants.mediumPadding * 5);

        //
        // foundation
        //

        if (!isReverseLayout()) {
            // Foundations start at the left edge of the centered block and step right by
            // largePadding + mediumPadding; the redeal pile's left edge is largePadding before the
            // block's right edge.
            foundation1.setPosition((Utils.getScreenWidth() / 2) - (paddingWidth / 2), offsetY, animate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + offsetX, offsetY, animate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + offsetX, offsetY, animate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + offsetX, offsetY, animate);

            // redeal
            redealPile.setPosition((Utils.getScreenWidth() / 2) + (paddingWidth / 2) - Constants.largePadding, offsetY, animate);
        } else {
            // foundation1 starts 4 × largePadding + 3 × mediumPadding before the block's right
            // edge, so foundation4 ends on that edge, and the redeal pile moves to the block's
            // left edge.
            foundation1.setPosition((Utils.getScreenWidth() / 2) + (paddingWidth / 2) - ((Constants.largePadding * 4) + (offsetX * 3)), offsetY, animate);
            foundation2.setPosition(foundation1.position.x + Constants.largePadding + offsetX, offsetY, animate);
            foundation3.setPosition(foundation2.position.x + Constants.largePadding + offsetX, offsetY, animate);
            foundation4.setPosition(foundation3.position.x + Constants.largePadding + offsetX, offsetY, animate);

            // redeal
            redealPile.setPosition((Utils.getScreenWidth() / 2) - (paddingWidth / 2), offsetY, animate);
        }

        redealLabel.setX(redealPile.position.x + Constants.largePadding / 2 - Utils.dpToPixels(3));
        redealLabel.setY(redealPile.position.y + Constants.extraLargePadding - Utils.dpToPixels(20));

        //
        // center tableaus
        //

        final int initialOffsetY = foundation1.position.y + Constants.extraLargePadding + Constants.mediumPadding * 4;
        // Tableaux sit below the foundations by extraLargePadding plus 4 × mediumPadding and step
        // across from the block's left edge in tableauStacks order.
        int initialOffsetX = (Utils.getScreenWidth() / 2) - (paddingWidth / 2);

        for (Stack stack : tableauStacks) {
            stack.setPosition(initialOffsetX, initialOffsetY, animate);
            initialOffsetX = stack.position.x + Constants.largePadding + offsetX;
        }
    }

}
