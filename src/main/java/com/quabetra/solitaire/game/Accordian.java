/*
 * Accordion patience over 52 single-card piles laid out in rows of eight. layoutGame builds the
 * piles, and initialDeal puts one face-up card on each. The first tap holds a card. A later tap on
 * the pile one or three places earlier moves the held pile there if suit or rank match, and later
 * piles shift down. The game is won when the first pile holds all 52 cards.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;
import java.util.Iterator;

public class Accordian extends Game {

    // The held pile may go onto the pile one or three places before it when suit or rank match.
    protected void moveAccordionRun(Stack destStack, Card card) {
        if (this.heldCard == null) {
            setHeldCard(destStack.lastCard);
            return;
        }
        Stack sourceStack = this.heldCard.stack;
        int i = this.tableauStacks.indexOf(sourceStack);
        if ((i - this.tableauStacks.indexOf(destStack) == 3 || i - this.tableauStacks.indexOf(destStack) == 1) && (this.heldCard.isSameSuitAs(card) || this.heldCard.isSameRank(card))) {
            // The undo state is saved before anything moves, so one undo reverses both the move
            // and the shift.
            pushUndoState();
            moveCardChain(sourceStack.firstCard, destStack);
            clearHeldCard();
            addMove();
            addWasteScore();
            // Shift the following piles down to close the gap.
            while (i < 51) {
                // Stopping at 51 keeps i+1 within the 52 piles. After emptying pile 10, pile 11
                // moves to 10, 12 to 11, and so on up to 51. Empty piles are skipped.
                Stack ts1 = (Stack) this.tableauStacks.get(i);
                Stack ts2 = (Stack) this.tableauStacks.get(i + 1);
                if (!ts2.isEmpty()) {
                    moveCardChain(ts2.firstCard, ts1);
                }
                i++;
            }
            return;
        }
        setHeldCard(card);
    }

    @Override
    public double getMaxCardScale() {
        // Phones get a smaller card scale: 0.7 on small screens and 0.9 otherwise.
        if (Utils.isPhone()) {
            return Utils.isSmallScreen() ? 0.7d : 0.9d;
        }
        return 1.0d;
    }

    @Override
    public int getTableauWidth() {
        return Constants.largePadding * 8;
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");
        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context context = gameBoard.getContext();
        gameBoard.removeAllViews();
        this.tableauStacks.clear();
        this.stacks.clear();
        this.nextStackId = 0;
        this.tapToPlay = isTapToPlay();
        for (int nCount = 0; nCount < 52; nCount++) {
            Stack stack = createStack(context, 0);
            stack.shownOffsetY = 0;
            this.tableauStacks.add(stack);
        }
        applyLayout(false);
        this.posX = Utils.getScreenWidth();
        this.posY = ((Stack) this.tableauStacks.get(0)).position.y;
    }

    @Override
    public int getGameType() {
        return 0;
    }

    @Override
    public ArrayList getSettings() {
        ArrayList settings = new ArrayList();
        // Setting keys end with the game type, here 0.
        settings.add(new SettingItem("Left Handed Layout", "prefReverseLayout" + getGameType(), "boolean", "false"));
        settings.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
        return settings;
    }

    @Override
    protected String getLogTag() {
        return "Accordian";
    }

    @Override
    protected void onLayoutPhone(boolean animate) {
        onLayoutTablet(animate);
    }

    @Override
    public boolean supportsAutoplay() {
        return false;
    }

    @Override
    public boolean canMoveCard(Card card) {
        return false;
    }

    @Override
    public void onStackTapped(Stack stack, Card topCard) {
        moveAccordionRun(stack, topCard);
        if (!hasStarted()) {
            broadcastStartGame();
        }
    }

    @Override
    protected void onLayoutTablet(boolean animate) {
        int width = 8 * Constants.largePadding;
        int height = Constants.extraLargePadding * 7;
        int y = (QuabetraApp.getGameBoard().getBoardHeight() / 2) - (height / 2);
        boolean goLeft = isReverseLayout();
        int x = (Utils.getScreenWidth() / 2) - (width / 2);
        if (goLeft) {
            x = (Utils.getScreenWidth() / 2) + (width / 2) - Constants.largePadding;
        }
        if (y < Constants.smallPadding) {
            y = Constants.smallPadding;
        }
        int nCount = 0;
        Iterator it = this.tableauStacks.iterator();
        while (it.hasNext()) {
            ((Stack) it.next()).setPosition(x, y, animate);
            if (goLeft) {
                x -= Constants.largePadding;
            } else {
                x += Constants.largePadding;
            }
            nCount++;
            if (nCount == 8) {
                y += Constants.extraLargePadding;
                if (goLeft) {
                    x = (Utils.getScreenWidth() / 2) + (width / 2) - Constants.largePadding;
                } else {
                    x = (Utils.getScreenWidth() / 2) - (width / 2);
                }
                nCount = 0;
            }
        }
    }

    @Override
    int countCards() {
        int nCount = 0;
        Iterator it = this.tableauStacks.iterator();
        while (it.hasNext()) {
            Stack stack = (Stack) it.next();
            nCount += stack.countCards(3);
        }
        return nCount;
    }

    @Override
    public boolean isGameWon(boolean skipAnimation) {
        // The busy check applies only when skipAnimation is set.
        if (skipAnimation && QuabetraApp.isBusy()) {
            return false;
        }
        if (this.deck == null || this.deck.isEmpty()) {
            return false;
        }
        if (((Stack) this.tableauStacks.get(0)).countCards(3) == 52) {
            return true;
        }
        return false;
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        if (this.deck == null) {
            Debugging.logInfo(getLogTag(), "initialDeal(), deck == null");
            return;
        }
        Utils.playSound(R.raw.card_turn);
        boolean isDealAnimation = Preferences.isDealAnimation();
        // With animation the second argument runs 1 to 52, one per pile. Without it, nCount is
        // zeroed before each deal, so every pile gets 0.
        int nCount = 1;
        Iterator it = this.tableauStacks.iterator();
        while (it.hasNext()) {
            Stack stack = (Stack) it.next();
            int next;
            if (isDealAnimation) {
                next = nCount + 1;
            } else {
                next = nCount;
                nCount = 0;
            }
            dealFaceUpCard(stack, nCount);
            nCount = next;
        }
        subtractDeckPenalty(1);
        broadcastStatusUpdate();
        if (isDealAnimation) {
            QuabetraApp.addAnimationCompleteListener(this.dealCompleteListener);
        } else if (!Utils.isRestoringGame()) {
            this.dealCompleteListener.onAnimationComplete();
        }
    }
}
