/*
 * Plays a pairing game on twelve face-up piles arranged in two rows of six, plus one off-screen
 * foundation. The pile fields are assigned only in layoutGame, so it must run before
 * onLayoutTablet or initialDeal touch them. initialDeal spreads all 52 cards across the piles.
 * After that, each tap goes from onStackTapped to pairToFoundation. pairToFoundation keeps the
 * tapped pile's last card in the shared heldCard between taps, and moves both cards to the
 * foundation once two ranks add up to 14. isGameWon reports a win when the foundation holds 52
 * cards.
 */
package com.quabetra.solitaire.game;

import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

public class FourteenOut extends Game {
    /**
     * The twelve tableau piles are added to tableauStacks in this order: pile1 to pile6 form the
     * top row and pile7 to pile12 the bottom row.
     */
    protected Stack pile1, pile2, pile3, pile4, pile5, pile6, pile7, pile8, pile9, pile10, pile11, pile12;
    protected Stack foundation; // Off-screen pile that collects the removed pairs.

    @Override
    public int getGameType() {
        return GameFactory.FOURTEEN_OUT;
    }

    @Override
    protected String getLogTag() {
        return "FourteenOut";
    }

    @Override
    int countCards() {
        // foundation is null until layoutGame runs, and then it contributes zero. Every tableau
        // pile is counted with the same argument 3 and added on.
        int decks = foundation != null ? foundation.countCards(3) : 0;
        for (Stack tableau : tableauStacks) {
            decks += tableau.countCards(3);
        }
        return decks;
    }

    @Override
    public int getColumnCount() {
        return 6;
    }

    @Override
    public double getMaxCardScale() {
        // Only a landscape tablet shrinks cards, to 90% of the normal maximum. Every other case
        // uses full scale.
        if (Utils.isTablet() && Utils.isLandscape()) {
            return .9;
        }
        return 1.;
    }

    @Override
    public ArrayList getSettings() {
        ArrayList list = new ArrayList();
        // The preference key ends in the game type, so for this game it reads prefDisableUndo22.
        list.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
        return list;
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");

        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context context = gameBoard.getContext();

        // The views, both stack lists and nextStackId are reset before any stack is created. This
        // way a repeated layout rebuilds from nothing instead of adding a second set of piles to
        // the lists.
        gameBoard.removeAllViews();

        tableauStacks.clear();
        stacks.clear();
        nextStackId = 0;

        tapToPlay = true;

        pile1 = createStack(context, 0);
        pile2 = createStack(context, 0);
        pile3 = createStack(context, 0);
        pile4 = createStack(context, 0);
        pile5 = createStack(context, 0);
        pile6 = createStack(context, 0);
        pile7 = createStack(context, 0);
        pile8 = createStack(context, 0);
        pile9 = createStack(context, 0);
        pile10 = createStack(context, 0);
        pile11 = createStack(context, 0);
        pile12 = createStack(context, 0);
        // The foundation is created last and kept out of tableauStacks, so loops over the tableau
        // never touch removed pairs. Its zero offsets place each card exactly on the one below,
        // and autoFlip is off for it.
        foundation = createStack(context, 0);
        foundation.shownOffsetY = 0;
        foundation.hiddenOffsetY = 0;
        foundation.autoFlip = false;

        tableauStacks.add(pile1);
        tableauStacks.add(pile2);
        tableauStacks.add(pile3);
        tableauStacks.add(pile4);
        tableauStacks.add(pile5);
        tableauStacks.add(pile6);
        tableauStacks.add(pile7);
        tableauStacks.add(pile8);
        tableauStacks.add(pile9);
        tableauStacks.add(pile10);
        tableauStacks.add(pile11);
        tableauStacks.add(pile12);

        applyLayout(false);

        // posX and posY are read after applyLayout, from the board's current size. posX is half
        // the board width plus half of largePadding, and posY is 4 dp below the board height.
        posX = (QuabetraApp.getGameBoard().getWidth() / 2) + (Constants.largePadding / 2);
        posY = QuabetraApp.getGameBoard().getBoardHeight() + Utils.dpToPixels(4.);
    }

    @Override
    protected void onLayoutTablet(boolean animate) {


        // The block is six largePadding-wide piles with five mediumPadding gaps, and five
        // extraLargePadding tall, centred on screen and board. Example: largePadding 60 and
        // mediumPadding 10 give a width of 410, so on a 1080-pixel screen marginLeft is 540 - 205
        // = 335.
        int width = (Constants.largePadding * 6) + (Constants.mediumPadding * 5);
        int height = (Constants.extraLargePadding * 5);

        int boardHeight = QuabetraApp.getGameBoard().getBoardHeight();
        int marginLeft = Utils.getScreenWidth() / 2 - width / 2;
        int marginTop = boardHeight / 2 - height / 2;
        // A board shorter than the block would give a negative top margin, so the top row is
        // pinned at smallPadding instead.
        if (marginTop < 0) {
            marginTop = Constants.smallPadding;
        }

        // Top row
        pile1.setPosition(marginLeft, marginTop, animate);
        // Each pile starts one pile width plus one gap to the right of the previous pile. With the
        // example numbers, the top row sits at x = 335, 405, 475, 545, 615 and 685.
        pile2.setPosition(pile1.position.x + Constants.largePadding + Constants.mediumPadding, marginTop, animate);
        pile3.setPosition(pile2.position.x + Constants.largePadding + Constants.mediumPadding, marginTop, animate);
        pile4.setPosition(pile3.position.x + Constants.largePadding + Constants.mediumPadding, marginTop, animate);
        pile5.setPosition(pile4.position.x + Constants.largePadding + Constants.mediumPadding, marginTop, animate);
        pile6.setPosition(pile5.position.x + Constants.largePadding + Constants.mediumPadding, marginTop, animate);

        // Second row
        marginTop += Constants.extraLargePadding * 2.5;
        // The compound assignment above truncates 2.5 × extraLargePadding to an int. With
        // extraLargePadding 41, the bottom row moves down 102, not 102.5.
        pile7.setPosition(marginLeft, marginTop, animate);
        pile8.setPosition(pile7.position.x + Constants.largePadding + Constants.mediumPadding, marginTop, animate);
        pile9.setPosition(pile8.position.x + Constants.largePadding + Constants.mediumPadding, marginTop, animate);
        pile10.setPosition(pile9.position.x + Constants.largePadding + Constants.mediumPadding, marginTop, animate);
        pile11.setPosition(pile10.position.x + Constants.largePadding + Constants.mediumPadding, marginTop, animate);
        pile12.setPosition(pile11.position.x + Constants.largePadding + Constants.mediumPadding, marginTop, animate);

        height = Constants.extraLargePadding;
        // x equals the screen width, so the foundation sits just past the right edge and removed
        // cards are out of view. Its y is one extraLargePadding above the bottom of the board.
        foundation.setPosition(Utils.getScreenWidth(), boardHeight - height, animate);
    }

    @Override
    protected void onLayoutPhone(boolean animate) {
        // Phones share the tablet arrangement exactly.
        onLayoutTablet(animate);
    }

    @Override
    public boolean isGameWon(boolean reset) {
        // A reset-time check made while the app is busy answers false without looking at the
        // cards.
        if (reset && QuabetraApp.isBusy()) {
            return false;
        }
        // A win needs all 52 cards, that is 26 pairs, counted in the foundation, and also a
        // non-null, non-empty deck.
        return deck != null && !deck.isEmpty() && foundation.countCards(3) == 52;
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }
        Utils.playSound(R.raw.dealcards);
        // With the deal animation on, delay rises by one per card, from 1 for the first card to 52
        // for the last. With it off, every card gets 0.
        int delay = 0;
        // Row 1 deals 4 cards to each of its six piles (24 cards). Row 2 deals 4, 5, 5, 5, 5 and 4
        // (28 cards), so together they use the whole 52-card deck, pile by pile.
        boolean deal = Preferences.isDealAnimation();

        // Row 1.
        for (int j = 0; j < 4; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile1, delay1);
        }
        for (int j = 0; j < 4; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile2, delay1);
        }
        for (int j = 0; j < 4; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile3, delay1);
        }
        for (int j = 0; j < 4; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile4, delay1);
        }
        for (int j = 0; j < 4; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile5, delay1);
        }
        for (int j = 0; j < 4; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile6, delay1);
        }

        // Row 2.
        for (int j = 0; j < 4; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile7, delay1);
        }
        // Only the four middle piles of the bottom row get a fifth card.
        for (int j = 0; j < 5; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile8, delay1);
        }
        for (int j = 0; j < 5; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile9, delay1);
        }
        for (int j = 0; j < 5; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile10, delay1);
        }
        for (int j = 0; j < 5; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile11, delay1);
        }
        for (int j = 0; j < 4; j++) {
            int delay1 = deal ? ++delay : 0;
            dealFaceUpCard(pile12, delay1);
        }

        subtractDeckPenalty(1);

        broadcastStatusUpdate();
        // When animating, dealCompleteListener is registered to run after the animations finish.
        // Without animation it is called at once, except while a saved game is being restored,
        // when it is not called here at all.
        if (deal) {
            // Wait until the deal animation is done.
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
        } else {
            if (!Utils.isRestoringGame()) {
                dealCompleteListener.onAnimationComplete();
            }
        }
    }

    @Override
    public boolean supportsAutoplay() {
        return false;
    }

    @Override
    public int getTableauWidth() {
        // This matches the block width used in onLayoutTablet, so the two formulas must change
        // together.
        return (Constants.largePadding * 6) + (Constants.mediumPadding * 5);
    }

    @Override
    public boolean canMoveCard(Card card) {
        // Cards are never moved by tapping in this game; matching pairs are removed instead.
        return false;
    }

    @Override
    public void onStackTapped(Stack movedTo, Card movedFrom) {
        // The first tap starts the game even when it only picks up a card and no pair leaves the
        // table.
        pairToFoundation(movedTo, movedFrom);
        if (!hasStarted()) {
            broadcastStartGame();
        }
    }

    /**
     * Works on the tapped pile's last card, never on clickedCard. A first tap holds that card, and
     * tapping the same card again is ignored. A card whose rank does not make 14 with the held one
     * becomes the new held card. Pairs include 13 and 1, 12 and 2, or two 7s from different piles.
     */
    protected void pairToFoundation(Stack tableauStack, Card clickedCard) {
        // Two cards whose ranks add up to 14 are moved to the off-screen foundation.

        Card last = tableauStack.lastCard;
        if (last == null) {
            // empty tableauStack
            return;
        }

        if (heldCard == null) {
            setHeldCard(last);
            return;
        } else if (last.equals(heldCard)) {
            return; // ignore double click.
        }

        if ((heldCard.rank + last.rank) != 14) {
            setHeldCard(last); // wrong guess
            return;
        }

        // One undo snapshot is taken before both moves. heldCard is cleared after the first move,
        // while last still refers to the second card. Each card adds its own move and waste score,
        // so one pair counts as two moves.
        pushUndoState();
        heldCard.bringToFront();
        moveCardAnimated(heldCard, foundation, 1);
        clearHeldCard();
        addMove();
        addWasteScore();
        last.bringToFront();
        moveCardAnimated(last, foundation, 1);
        addMove();
        addWasteScore();
    }
}
