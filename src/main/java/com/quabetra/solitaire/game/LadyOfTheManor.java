/*
 * Plays a two-deck patience layout with eight foundations, four face-up reserve piles of twelve
 * cards each, and twelve columns that take the remaining cards grouped by rank. The only move is a
 * lone top card going to the first foundation whose top card it is one rank above, as tested by
 * isOneRankAbove. Drags and taps share one path: dropCard calls onStackTapped, which calls
 * onStackUpdated, then tryMoveToFoundation, then moveToFoundation. layoutGame must run before
 * initialDeal or any move method, because those dereference the stack fields it creates. The
 * sweeps repeatedly try the twelve column tops until a full pass moves nothing. canAutoplayToWin
 * runs that sweep inside an undo frame and then rolls it back.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.graphics.Point;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

public class LadyOfTheManor extends Game {

    /**
     * Each foundation is expected to finish with 13 cards. moveToFoundation tries them in numeric
     * order, and isGameWon finds them through wasteStacks.
     */
    Stack foundation1;
    Stack foundation2;
    Stack foundation3;
    Stack foundation4;
    Stack foundation5;
    Stack foundation6;
    Stack foundation7;
    Stack foundation8;

    /**
     * In initialDeal, column n receives the cards of rank n + 1, so column1 holds the 2s and
     * column12 the 13s. Only these tops are tried by the two sweep loops.
     */
    Stack column1;
    Stack column2;
    Stack column3;
    Stack column4;
    Stack column5;
    Stack column6;
    Stack column7;
    Stack column8;
    Stack column9;
    Stack column10;
    Stack column11;
    Stack column12;

    /**
     * Each reserve is dealt twelve face-up cards. Reserves are never swept, so their tops reach a
     * foundation only through a tap or a drag.
     */
    Stack reserve1;
    Stack reserve2;
    Stack reserve3;
    Stack reserve4;

    @Override
    public void dropCard(Card card, Stack destStack) {
        // The card can land on any foundation that moveToFoundation accepts first, which need not
        // be destStack. onStackTapped does not read its card argument.
        Debugging.logError(getLogTag(), "dropCard, card=" + card + ", destStack=" + destStack);
        card.setDidMove(true);
        if (!hasStarted()) {
            broadcastStartGame();
        }
        // tapToPlay is forced to false only for this call and restored afterwards, so the drop
        // does not change the stored setting.
        boolean wasTapToPlay = tapToPlay;
        tapToPlay = false;
        // The card is marked as held before the move, so the clearHeldCard in moveToFoundation's
        // normal branch releases it.
        setHeldCard(card);
        // The source stack is passed because onStackTapped checks that stack for a follow-up move to
        // a foundation.
        onStackTapped(card.stack, destStack.lastCard);
        tapToPlay = wasTapToPlay;
    }

    public boolean tryMoveToFoundation(Card card) {
        // This is the executing form with zero lag, used by onStackUpdated and by both sweep
        // loops.
        return moveToFoundation(card, true, 0);
    }

    /**
     * With execute false this is a pure query that changes nothing (canDropCard relies on that).
     * Only a top card (nextCard == null) outside stackType 2 qualifies. Foundations are tried in
     * order 1 to 8 and the first that accepts the card wins.
     */
    protected boolean moveToFoundation(Card card, boolean execute, int lag) {
        if (card == null) {
            return false;
        } else if (card.nextCard != null) {
            return false;
        } else if (card.faceState != 2) {
            if (!Utils.isAnimationEnabled()) {
                lag = 0;
            }
        } else {
            return false;
        }
        Stack foundationStack = null;
        // The first match wins. If foundation1 and foundation3 would both accept the card,
        // foundation1 gets it.
        if (card.isOneRankAbove(foundation1.lastCard)) {
            foundationStack = foundation1;
        } else if (card.isOneRankAbove(foundation2.lastCard)) {
            foundationStack = foundation2;
        } else if (card.isOneRankAbove(foundation3.lastCard)) {
            foundationStack = foundation3;
        } else if (card.isOneRankAbove(foundation4.lastCard)) {
            foundationStack = foundation4;
        } else if (card.isOneRankAbove(foundation5.lastCard)) {
            foundationStack = foundation5;
        } else if (card.isOneRankAbove(foundation6.lastCard)) {
            foundationStack = foundation6;
        } else if (card.isOneRankAbove(foundation7.lastCard)) {
            foundationStack = foundation7;
        } else if (card.isOneRankAbove(foundation8.lastCard)) {
            foundationStack = foundation8;
        }
        if (foundationStack != null) {
            if (execute) {
                // isUndoing is set during undo replay and during canAutoplayToWin's dry run. The
                // card is then appended directly, with no animation, move count or score.
                if (isUndoing) {
                    foundationStack.appendCard(card);
                } else {
                    // Normal play places the card with the delay, releases the held card, counts a
                    // move and adds score, in that order.
                    foundationStack.placeCardDelayed(card, lag);
                    clearHeldCard();
                    addMove();
                    addWasteScore();
                }
            }
            return true;
        }
        return false;
    }

    protected void onStackUpdated(Stack stack) {
        // The undo state is pushed before the attempt and cancelled when nothing moved, so a tap
        // that changes nothing leaves no undo entry behind.
        pushUndoState();
        if (!tryMoveToFoundation(stack.lastCard)) {
            cancelUndo();
        }
        // Once all four reserves are empty, every remaining card is in a column, and the autoplayToFoundations
        // sweep plays out whatever it can. Its return value is not used.
        if (reserve1.isEmpty() && reserve2.isEmpty() &&
            reserve3.isEmpty() && reserve4.isEmpty()) {
            autoplayToFoundations();
        }
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");
        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context context = gameBoard.getContext();
        // Old views, all three stack lists and the id counter are reset, so a repeated layout
        // starts from empty. Stacks are then created in the order foundations, reserves, columns.
        gameBoard.removeAllViews();
        tableauStacks.clear();
        wasteStacks.clear();
        stacks.clear();
        nextStackId = 0;
        tapToPlay = isTapToPlay();

        foundation1 = createStack(context, 0);
        // Foundations are created first and registered as waste stacks. canMoveCard, onStackTapped
        // and isGameWon all recognise a foundation through wasteStacks.
        foundation1.targetCount = 13;
        // An offset of 0 stacks a pile's cards exactly on top of each other. The reserves below
        // use 3dp so their depth stays visible.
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
        foundation5 = createStack(context, 0);
        foundation5.targetCount = 13;
        foundation5.shownOffsetY = 0;
        foundation6 = createStack(context, 0);
        foundation6.targetCount = 13;
        foundation6.shownOffsetY = 0;
        foundation7 = createStack(context, 0);
        foundation7.targetCount = 13;
        foundation7.shownOffsetY = 0;
        foundation8 = createStack(context, 0);
        foundation8.targetCount = 13;
        foundation8.shownOffsetY = 0;

        wasteStacks.add(foundation1);
        wasteStacks.add(foundation2);
        wasteStacks.add(foundation3);
        wasteStacks.add(foundation4);
        wasteStacks.add(foundation5);
        wasteStacks.add(foundation6);
        wasteStacks.add(foundation7);
        wasteStacks.add(foundation8);

        reserve1 = createStack(context, 0);
        reserve1.shownOffsetY = Utils.dpToPixels(3.0);
        reserve2 = createStack(context, 0);
        // All four reserves share reserve1's pixel offset, so the dp conversion runs only once.
        reserve2.shownOffsetY = reserve1.shownOffsetY;
        reserve3 = createStack(context, 0);
        reserve3.shownOffsetY = reserve1.shownOffsetY;
        reserve4 = createStack(context, 0);
        reserve4.shownOffsetY = reserve1.shownOffsetY;

        column1 = createStack(context, 0);
        column1.shownOffsetY = 0;
        column2 = createStack(context, 0);
        column2.shownOffsetY = 0;
        column3 = createStack(context, 0);
        column3.shownOffsetY = 0;
        column4 = createStack(context, 0);
        column4.shownOffsetY = 0;
        column5 = createStack(context, 0);
        column5.shownOffsetY = 0;
        column6 = createStack(context, 0);
        column6.shownOffsetY = 0;
        column7 = createStack(context, 0);
        column7.shownOffsetY = 0;
        column8 = createStack(context, 0);
        column8.shownOffsetY = 0;
        column9 = createStack(context, 0);
        column9.shownOffsetY = 0;
        column10 = createStack(context, 0);
        column10.shownOffsetY = 0;
        column11 = createStack(context, 0);
        column11.shownOffsetY = 0;
        column12 = createStack(context, 0);
        column12.shownOffsetY = 0;

        // applyLayout(false) positions the new stacks without animation. posX and posY are
        // computed afterwards from the board's width and height.
        applyLayout(false);

        posX = QuabetraApp.getGameBoard().getWidth() / 2 + Constants.largePadding / 2;
        posY = QuabetraApp.getGameBoard().getBoardHeight() + Utils.dpToPixels(4.0);
    }

    @Override
    public int getGameType() {
        return 13;
    }

    @Override
    int countCards() {
        int count = 0;
        // Null checks let this run before layoutGame has created the stacks.
        if (column1 != null) {
            count += column1.countCards(3);
        }
        if (column2 != null) {
            count += column2.countCards(3);
        }
        if (column3 != null) {
            count += column3.countCards(3);
        }
        if (column4 != null) {
            count += column4.countCards(3);
        }
        if (column5 != null) {
            count += column5.countCards(3);
        }
        if (column6 != null) {
            count += column6.countCards(3);
        }
        if (column7 != null) {
            count += column7.countCards(3);
        }
        if (column8 != null) {
            count += column8.countCards(3);
        }
        if (column9 != null) {
            count += column9.countCards(3);
        }
        if (column10 != null) {
            count += column10.countCards(3);
        }
        if (column11 != null) {
            count += column11.countCards(3);
        }
        if (column12 != null) {
            count += column12.countCards(3);
        }
        if (reserve1 != null) {
            count += reserve1.countCards(3);
        }
        if (reserve2 != null) {
            count += reserve2.countCards(3);
        }
        if (reserve3 != null) {
            count += reserve3.countCards(3);
        }
        if (reserve4 != null) {
            count += reserve4.countCards(3);
        }
        for (Stack stack: tableauStacks) {
            count += stack.countCards(3);
        }
        for (Stack stack: wasteStacks) {
            count += stack.countCards(3);
        }
        return count;
    }

    @Override
    public int getDeckCount() {
        return 2;
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    @Override
    public int[] getDealPattern() {
        return new int[] { 3, 3, 3, 3 };
    }

    @Override
    protected String getLogTag() {
        return "LadyOfTheManor";
    }

    @Override
    protected void onLayoutPhone(boolean animated) {
        // Phones use the tablet layout unchanged.
        onLayoutTablet(animated);
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        // Without a deck the deal is abandoned before any sound, scoring or listener call.
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        boolean doDealAnimation = Preferences.isDealAnimation();
        Utils.playSound(R.raw.card_shuffle_38948);

        Card card = deck.takeCard(3, 1);
        // A null card leaves that foundation empty and the deal carries on.
        if (card != null) {
            card.setFaceState(1);
            foundation1.addCard(card);
        }
        card = deck.takeCard(3, 1);
        if (card != null) {
            card.setFaceState(1);
            foundation2.addCard(card);
        }
        card = deck.takeCard(3, 1);
        if (card != null) {
            card.setFaceState(1);
            foundation3.addCard(card);
        }
        card = deck.takeCard(3, 1);
        if (card != null) {
            card.setFaceState(1);
            foundation4.addCard(card);
        }
        card = deck.takeCard(3, 1);
        if (card != null) {
            card.setFaceState(1);
            foundation5.addCard(card);
        }
        card = deck.takeCard(3, 1);
        if (card != null) {
            card.setFaceState(1);
            foundation6.addCard(card);
        }
        card = deck.takeCard(3, 1);
        if (card != null) {
            card.setFaceState(1);
            foundation7.addCard(card);
        }
        card = deck.takeCard(3, 1);
        if (card != null) {
            card.setFaceState(1);
            foundation8.addCard(card);
        }

        // counter gives each reserve card its own delay. reserve1 gets 1 to 12, reserve2 gets 13
        // to 24, and so on up to 48 for the last card of reserve4. With the deal animation off,
        // every delay is 0.
        int counter = 1;
        for (int i = 0; i < 12; i++) {
            dealFaceUpCard(reserve1, doDealAnimation ? counter++ : 0);
        }
        for (int i = 0; i < 12; i++) {
            dealFaceUpCard(reserve2, doDealAnimation ? counter++ : 0);
        }
        for (int i = 0; i < 12; i++) {
            dealFaceUpCard(reserve3, doDealAnimation ? counter++ : 0);
        }
        for (int i = 0; i < 12; i++) {
            dealFaceUpCard(reserve4, doDealAnimation ? counter++ : 0);
        }

        // the remaining cards go to the column of their rank
        Stack stack = null;
        card = deck.popTop();
        // The loop drains the deck until popTop returns null.
        while (card != null) {
            card.setFaceState(1);
            if (card.rank == 2) {
                stack = column1;
            } else if (card.rank == 3) {
                stack = column2;
            } else if (card.rank == 4) {
                stack = column3;
            } else if (card.rank == 5) {
                stack = column4;
            } else if (card.rank == 6) {
                stack = column5;
            } else if (card.rank == 7) {
                stack = column6;
            } else if (card.rank == 8) {
                stack = column7;
            } else if (card.rank == 9) {
                stack = column8;
            } else if (card.rank == 10) {
                stack = column9;
            } else if (card.rank == 11) {
                stack = column10;
            } else if (card.rank == 12) {
                stack = column11;
            } else if (card.rank == 13) {
                stack = column12;
            }
            if (stack != null) {
                stack.addCard(card);
            }
            card = deck.popTop();
        }

        // Scoring and the status broadcast happen once, after all cards are placed.
        subtractDeckPenalty(2);
        broadcastStatusUpdate();

        // With the deal animation on, post-deal handling waits for the animations to finish.
        // Otherwise the same listener is invoked directly, so both paths end the deal the same
        // way.
        if (doDealAnimation) {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
        } else {
            dealCompleteListener.onAnimationComplete();
        }
    }

    @Override
    protected void onLayoutTablet(boolean animated) {
        // The tableau is 8 largePadding wide. Its height is 6 extraLargePadding plus 8dp, and its
        // first two terms equal the reserve row's offset from the top, 4.5 extraLargePadding plus
        // 8dp. The block is centred on the board, and a negative top is clamped to smallPadding.
        float tableauWidth = Constants.largePadding * 8;
        float tableauHeight = Constants.extraLargePadding * 4.5f + Utils.dpToPixels(8.0) + Constants.extraLargePadding * 1.5f;

        int boardHeight = QuabetraApp.getGameBoard().getBoardHeight();
        float tableauY = boardHeight / 2 - tableauHeight / 2;
        float tableauX = Utils.getScreenWidth() / 2 - tableauWidth / 2;

        tableauY = tableauY < 0 ? Constants.smallPadding : tableauY;

        // The columns form an arch. With L = largePadding and E = extraLargePadding, columns 1 and
        // 12 sit at x and x + 7L on the lowest row (top + 3.5E). Columns 2/11 and 3/10 step up by
        // E each. Columns 4/9, 5/8 and 6/7 step up by E/2 each and move inward to x + L / x + 6L,
        // x + 2L / x + 5L, and x + 3L / x + 4L.
        int y = (int) (tableauY + Constants.extraLargePadding * 3.5f);
        int x = (int) tableauX;
        column1.setPosition(x, y, animated);
        column12.setPosition(x + Constants.largePadding * 7, y, animated);

        y -= Constants.extraLargePadding;
        column2.setPosition(x, y, animated);
        column11.setPosition(x + Constants.largePadding * 7, y, animated);

        y -= Constants.extraLargePadding;
        column3.setPosition(x, y, animated);
        column10.setPosition(x + Constants.largePadding * 7, y, animated);

        // y is an int, so the compound assignment truncates the half-E step to a whole pixel.
        y -= 0.5 * Constants.extraLargePadding;
        x += Constants.largePadding;
        column4.setPosition(x, y, animated);
        column9.setPosition(x + Constants.largePadding * 5, y, animated);

        y -= 0.5 * Constants.extraLargePadding;
        x += Constants.largePadding;
        column5.setPosition(x, y, animated);
        column8.setPosition(x + Constants.largePadding * 3, y, animated);

        y -= 0.5 * Constants.extraLargePadding;
        x += Constants.largePadding;
        column6.setPosition(x, y, animated);
        column7.setPosition(x + Constants.largePadding, y, animated);

        // The foundations start two columns right of column2 and fill two rows of four, beginning
        // on column2's row. The reserves follow one row plus 8dp lower, which puts them at top +
        // 4.5E + 8dp.
        Point position = column2.position;
        x = (int) (position.x + Constants.largePadding * 2);
        y = position.y;
        foundation1.setPosition(x, y, animated);
        foundation2.setPosition(x + Constants.largePadding, y, animated);
        foundation3.setPosition(x + Constants.largePadding * 2, y, animated);
        foundation4.setPosition(x + Constants.largePadding * 3, y, animated);

        y += Constants.extraLargePadding;
        foundation5.setPosition(x, y, animated);
        foundation6.setPosition(x + Constants.largePadding, y, animated);
        foundation7.setPosition(x + Constants.largePadding * 2, y, animated);
        foundation8.setPosition(x + Constants.largePadding * 3, y, animated);

        y += Constants.extraLargePadding + Utils.dpToPixels(8.0);
        reserve1.setPosition(x, y, animated);
        reserve2.setPosition(x + Constants.largePadding, y, animated);
        reserve3.setPosition(x + Constants.largePadding * 2, y, animated);
        reserve4.setPosition(x + Constants.largePadding * 3, y, animated);
    }

    @Override
    protected void onDeckLoaded() {
        if (deck != null) {
            // Runs only when a deck exists. The pile types are set once the deck has loaded.
            deck.setPileTypes(3, 3, 3, 3);
        }
    }

    @Override
    public boolean supportsAutoplay() {
        // onStackUpdated still calls autoplayToFoundations directly once all reserves are empty.
        return false;
    }

    @Override
    public boolean autoplayToFoundations() {
        boolean hasMoves = true;
        boolean findingHints = false;
        pushUndoState();
        while (hasMoves) {
            hasMoves = false;
            if (tryMoveToFoundation(column1.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column2.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column3.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column4.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column5.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column6.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column7.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column8.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column9.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column10.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column11.lastCard)) {
                hasMoves = true;
            }
            if (tryMoveToFoundation(column12.lastCard)) {
                hasMoves = true;
            }
            if (hasMoves) {
                findingHints = true;
            }
        }
        // If any card moved, the hint sound plays and the undo state is kept. Otherwise the undo
        // state is cancelled.
        if (findingHints) {
            Utils.playSound(R.raw.card_hint_16616);
        } else {
            cancelUndo();
        }
        if (!hasStarted()) {
            broadcastStartGame();
        }
        return false;
    }

    @Override
    public int getTableauWidth() {
        return Constants.largePadding * 8;
    }

    /**
     * Dry run of the same sweep as autoplayToFoundations. With isUndoing set, moves append without animation or
     * scoring. Sound is muted during the run. The result is what isGameWon(false) reports afterwards.
     */
    @Override
    public boolean canAutoplayToWin() {
        if (!hasStarted()) {
            Debugging.logDebug(getLogTag(), "canAutoplayToWin(), not started");
            return false;
        }
        Debugging.logDebug(getLogTag(), "canAutoplayToWin(), begin check");
        long startTime = System.currentTimeMillis();
        // isUndoing is set before the undo state is pushed and stays set until the end, so every
        // simulated move takes moveToFoundation's append branch.
        isUndoing = true;
        pushUndoState();
        // haveSound records the sound preference, so setSoundMuted(!haveSound) later restores the
        // previous muted state.
        boolean haveSound = Preferences.isSoundEnabled();
        Preferences.setSoundMuted(true);
        boolean canWin = true;
        while (canWin) {
            canWin = false;
            if (tryMoveToFoundation(column1.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column2.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column3.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column4.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column5.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column6.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column7.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column8.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column9.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column10.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column11.lastCard)) {
                canWin = true;
            }
            if (tryMoveToFoundation(column12.lastCard)) {
                canWin = true;
            }
        }
        // The win is judged on the simulated board, before it is rolled back.
        canWin = isGameWon(false);
        Preferences.setSoundMuted(!haveSound);
        // undo restores the state pushed above. undoCount is then decremented to offset that call.
        undo(QuabetraApp.getAppContext());
        undoCount--;
        Debugging.logDebug(getLogTag(), "canAutoplayToWin() took " + (System.currentTimeMillis() - startTime) + "ms, canWin=" + canWin);
        isUndoing = false;
        return canWin;
    }

    @Override
    public boolean canMoveCard(Card card) {
        if (QuabetraApp.isBusy()) {
            return false;
        } else if (card == null) {
            return false;
        } else if (card.nextCard != null) {
            return false;
        } else if (wasteStacks.contains(card.stack)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean canDropCard(Card card, Stack destStack) {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);
        // Dropping a card back onto its own stack is refused. Any other target gets the same
        // answer, because moveToFoundation only checks whether some foundation accepts the card.
        if (destStack.equals(card.stack)) {
            return false;
        }
        return moveToFoundation(card, false, 0);
    }

    @Override
    public void onStackTapped(Stack stack, Card card) {
        // A tap on a foundation moves nothing. Any tap still starts the game if it has not started
        // yet.
        if (!wasteStacks.contains(stack)) {
            onStackUpdated(stack);
        }
        if (!hasStarted()) {
            broadcastStartGame();
        }
    }

    @Override
    public boolean isGameWon(boolean animated) {
        if (animated && QuabetraApp.isBusy()) {
            return false;
        } else if (deck == null || deck.isEmpty()) {
            return false;
        } else {
            // Every waste stack must count exactly 13. For example, seven full foundations and one
            // holding 12 cards still return false.
            for (Stack stack: wasteStacks) {
                if (stack.countCards(3) != 13) {
                    return false;
                }
            }
            return true;
        }
    }
}
