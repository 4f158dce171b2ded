/*
 * Base behaviour for spider-style games built on Game. It keeps foundation and stock stack lists
 * beside the inherited tableau, and finds any face-up king that heads thirteen same-suit
 * descending cards. Each such run is animated onto an open stock stack. The class also lays out
 * all three groups for phones and tablets and builds up to three hints. After the deal,
 * dealListener runs autoFlipTableau and then registers flipListener. flipListener spreads the
 * foundation stacks and may broadcast a deal preview. Taps are routed through onStackTapped to the
 * empty onStackChanged and onFoundationEmptied hooks, which subclasses fill in.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Intent;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.AnimationCompleteListener;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbsSpider extends Game {

    /**
     * Cards here cannot be moved by hand. getStockCount sums their cards, and the last non-empty
     * one supplies the fallback hint.
     */
    ArrayList<Stack> foundationStacks = new ArrayList();

    /**
     * Raw list that is cast to Stack when read. It receives completed runs, going to the first
     * stack that is not yet complete.
     */
    ArrayList stockStacks = new ArrayList();

    /**
     * Cleared in onStackTapped whenever a different top card is tapped; nothing else in this class
     * reads it.
     */
    ArrayList recentCards = new ArrayList();

    /**
     * Top card from the previous tap, compared on the next tap to decide whether recentCards is
     * cleared.
     */
    private Card lastCard;

    /**
     * Registered only in onDealComplete2, so the fan-out and deal preview wait for the flip
     * animations.
     */
    AnimationCompleteListener flipListener = () -> AbsSpider.this.onFlipComplete();

    AnimationCompleteListener dealListener = () -> AbsSpider.this.onDealComplete2();

    /**
     * Lets a caller run moveCompleteRuns once the current animation has finished.
     */
    AnimationCompleteListener completeRunListener = () -> {
        AbsSpider.this.moveCompleteRuns();
    };

    /**
     * Matches on rank and suit, not identity, so a second card with the same rank and suit counts
     * as already hinted.
     */
    private boolean isHinted(Card card) {
        Iterator it = cardHints.iterator();
        while (it.hasNext()) {
            Card hint = (Card) it.next();
            if (hint.rank == card.rank && hint.suit == card.suit) {
                return true;
            }
        }
        return false;
    }

    // A complete run is a face-up king followed by twelve cards of the same suit in sequence.
    private boolean isCompleteRun(Card card) {
        if (card == null) {
            return false;
        }
        if (card.rank != 13) {
            return false;
        }
        // Cards already sitting in a stock or foundation stack never count as a run to collect.
        if (stockStacks.contains(card.stack)) {
            return false;
        }
        if (foundationStacks.contains(card.stack)) {
            return false;
        }
        if (card.faceState != 1) {
            return false;
        }
        boolean isfullRun = true;
        int count = 1;
        // Walks to the very end of the chain, so trailing cards push count past 13 and fail the
        // test. For example, a king with exactly twelve same-suit cards below it gives count 13,
        // but one extra card gives 14.
        while (card.nextCard != null) {
            isfullRun = isfullRun && card.isOneRankAbove(card.nextCard) && card.isSameSuitAs(card.nextCard);
            count++;
            card = card.nextCard;
        }
        return isfullRun && count == 13;
    }

    /**
     * Returns the first foundation stack that is not complete, or null when every one is complete
     * or the list is empty.
     */
    Stack findOpenFoundation() {
        Iterator it = this.foundationStacks.iterator();
        while (it.hasNext()) {
            Stack stack = (Stack) it.next();
            if (!stack.isComplete()) {
                return stack;
            }
        }
        return null;
    }

    private Stack findOpenStockStack() {
        Iterator it = this.stockStacks.iterator();
        while (it.hasNext()) {
            Stack stack = (Stack) it.next();
            if (!stack.isComplete()) {
                return stack;
            }
        }
        return null;
    }

    /**
     * Checks rank only, not suit, from card to the end of its chain. A single card counts as a
     * sequence; null does not.
     */
    protected boolean isSequence(Card card) {
        if (card == null) {
            return false;
        }
        boolean isRun = true;
        while (card.nextCard != null) {
            isRun = isRun && card.isOneRankAbove(card.nextCard);
            card = card.nextCard;
        }
        return isRun;
    }

    /**
     * Returns the card just after the first break in the descending order. For K, Q, 9 it returns
     * 9. If the chain descends to its end, card becomes null after the last step and null is
     * returned. showCardHints uses this to jump to the next possible run start in the same stack.
     */
    protected Card findRunEnd(Card card) {
        if (card == null) {
            return null;
        }
        boolean isRun = true;
        while (true) {
            if (card == null) {
                break;
            } else if (!isRun) {
                break;
            } else {
                isRun = card.isOneRankAbove(card.nextCard);
                card = card.nextCard;
            }
        }
        return card;
    }

    /**
     * Scans from the highest index down, so the most recently added non-empty foundation wins;
     * returns null if all are empty.
     */
    Stack findLastOpenFoundation() {
        for (int i = this.foundationStacks.size() - 1; i >= 0; i--) {
            Stack stack = (Stack) this.foundationStacks.get(i);
            if (!stack.isEmpty()) {
                return stack;
            }
        }
        return null;
    }

    /**
     * With this default no tableau card is ever hinted, so showCardHints can only offer the
     * foundation hint unless a subclass overrides this.
     */
    protected boolean isHintable(Card card) {
        return false;
    }

    /**
     * Counts descending links in the trailing run and resets on each break, so the result is one
     * less than the run's length. For 5 face-down then 4, 3, 2 face-up, the 5 to 4 link resets to
     * 0, then 4 to 3 and 3 to 2 give 2.
     */
    protected int countRunLength(Stack stack) {
        Card card = null;
        int count = 0;
        if (stack != null) {
            for (Card next = stack.firstCard; next != null; next = next.nextCard) {
                if (card != null && card.faceState == 1 && card.isOneRankAbove(next)) {
                    count++;
                } else {
                    count = 0;
                }
                card = next;
            }
        }
        return count;
    }

    /**
     * Gap between tableau stacks, used by getTableauWidth and onLayoutTablet; subclasses may
     * change it.
     */
    protected int getStackSpacing() {
        return Constants.mediumPadding;
    }

    protected void onFoundationEmptied() {
    }

    protected void onStackChanged(Stack stack, Card topCard) {
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    @Override
    public int getTableauWidth() {
        int nCount = this.tableauStacks.size();
        // Gives n card widths plus n-1 gaps; for 10 stacks that is 10*largePadding + 9*spacing.
        int width = (nCount * Constants.largePadding) + ((nCount - 1) * getStackSpacing());
        if (Utils.isSmallScreen() && Utils.isLandscape()) {
            return width + (Constants.largePadding * 2);
        }
        return width;
    }

    /**
     * Scans every deck card by index, so several completed runs can be collected in one call. A
     * run is left in place when no stock stack is open.
     */
    void moveCompleteRuns() {
        int i = 0;
        while (i < this.deck.cardCount()) {
            Stack targetStack;
            Card card = this.deck.getCard(i);
            if (card != null && card.rank == 13 && isCompleteRun(card) && (targetStack = findOpenStockStack()) != null) {
                Utils.playSound(R.raw.collect);
                Stack sourceStack = card.stack;
                // Each card starts 10 later than the one before, so a 13-card run gets offsets 10
                // through 130.
                int offset = 10;
                // The successor is saved before each move so the walk follows the chain as it
                // stood before the run was moved.
                Card next = card.nextCard;
                while (card != null) {
                    targetStack.moveCardWithDelay(card, offset, false);
                    addDealPoints();
                    offset += 10;
                    if (next != null) {
                        card = next;
                        next = next.nextCard;
                    } else {
                        card = next;
                    }
                }
                // Runs after the whole run has gone, so the card it uncovered can be turned.
                sourceStack.doAutoFlip();
            }
            i++;
        }
    }

    @Override
    public boolean canMoveCard(Card card) {
        // Only face-up tableau cards can be picked up, and nothing can be while the app is busy.
        if (QuabetraApp.isBusy()) {
            return false;
        }
        if (card == null) {
            return false;
        }
        if (this.foundationStacks.contains(card.stack)) {
            return false;
        }
        if (this.stockStacks.contains(card.stack)) {
            return false;
        }
        if (card.faceState != 1) {
            return false;
        }
        return true;
    }

    @Override
    public void addWasteScore() {
        this.score += 3;
    }

    @Override
    public void subtractWasteScore() {
        this.score -= 3;
    }

    @Override
    public void showCardHints() {
        Debugging.logDebug(getLogTag(), "showCardHints()");
        if (this.cardHints.isEmpty()) {
            clearHeldCard();
            Iterator it = this.tableauStacks.iterator();
            while (it.hasNext()) {
                Stack stack = (Stack) it.next();
                for (Card card = stack.getTopFaceUpCard(); card != null; card = findRunEnd(card)) {
                    if (isHintable(card) && isSequence(card) && !isHinted(card)) {
                        card.highlight();
                        this.cardHints.add(card);
                        break;
                    }
                }
                // One hint at most per stack means the count passes through exactly 3, so an
                // equality test is enough.
                if (this.cardHints.size() == 3) {
                    return;
                }
            }
            if (this.cardHints.size() < 3) {
                Stack stack = findLastOpenFoundation();
                if (stack != null) {
                    stack.lastCard.highlight();
                    this.cardHints.add(stack.lastCard);
                    return;
                }
                return;
            }
            return;
        }
        Debugging.logWarning(getLogTag(), "Hints already shown.");
    }

    @Override
    protected void onLayoutPhone(boolean animate) {
        int padding;
        int nCount = this.tableauStacks.size();
        if (nCount > 7) {
            padding = Utils.dpToPixels(4.0d);
        } else {
            padding = Constants.mediumPadding;
        }
        int width = (Constants.largePadding * nCount) + ((nCount - 1) * padding);
        int height = QuabetraApp.getGameBoard().getBoardHeight();
        boolean dealAnimation = Preferences.isDealAnimation() && this.moves == 0;
        int x, y;
        if (isReverseLayout()) {
            x = Utils.isSmallScreen() ? Constants.mediumPadding : Constants.largePadding;
            if (Utils.isMediumScreen()) {
                x = Constants.largePadding / 2;
            }
            y = (height / 2) - (Constants.extraLargePadding / 2);
            Iterator it = this.foundationStacks.iterator();
            while (it.hasNext()) {
                ((Stack) it.next()).setPosition(x, y, animate);
                if (!dealAnimation) {
                    y += Stack.defaultHiddenOffsetY * 2;
                }
            }
            if (Utils.isSmallScreen()) {
                x = Utils.getScreenWidth() - (Constants.largePadding + Constants.mediumPadding);
            } else if (Utils.isMediumScreen()) {
                x = Utils.getScreenWidth() - ((int) (1.5d * ((double) Constants.largePadding)));
            } else {
                x = Utils.getScreenWidth() - (Constants.largePadding * 2);
            }
            y = (height / 2) - (Constants.extraLargePadding / 2);
            Iterator it2 = this.stockStacks.iterator();
            while (it2.hasNext()) {
                ((Stack) it2.next()).setPosition(x, y, animate);
                y += Stack.defaultHiddenOffsetY * 2;
            }
        } else {
            x = Utils.isSmallScreen() ? Constants.mediumPadding : Constants.largePadding;
            if (Utils.isMediumScreen()) {
                x = Constants.largePadding / 2;
            }
            y = (height / 2) - (Constants.extraLargePadding / 2);
            Iterator it3 = this.stockStacks.iterator();
            while (it3.hasNext()) {
                ((Stack) it3.next()).setPosition(x, y, animate);
                y += Stack.defaultHiddenOffsetY * 2;
            }
            if (Utils.isSmallScreen()) {
                x = Utils.getScreenWidth() - (Constants.largePadding + Constants.mediumPadding);
            } else if (Utils.isMediumScreen()) {
                x = Utils.getScreenWidth() - ((int) (1.5d * ((double) Constants.largePadding)));
            } else {
                x = Utils.getScreenWidth() - (Constants.largePadding * 2);
            }
            y = (height / 2) - (Constants.extraLargePadding / 2);
            Iterator it4 = this.foundationStacks.iterator();
            while (it4.hasNext()) {
                ((Stack) it4.next()).setPosition(x, y, animate);
                if (!dealAnimation) {
                    y += Stack.defaultHiddenOffsetY * 2;
                }
            }
        }
        y = Constants.smallPadding;
        x = (Utils.getScreenWidth() / 2) - (width / 2);
        Iterator it5 = this.tableauStacks.iterator();
        while (it5.hasNext()) {
            Stack stack = (Stack) it5.next();
            stack.setPosition(x, y, animate);
            // Positions are chained from the position just set, so each stack sits one card width
            // plus padding right of the previous one.
            x = stack.position.x + Constants.largePadding + padding;
        }
    }

    @Override
    protected void onLayoutTablet(boolean animate) {
        int x, y;
        int nCount = this.tableauStacks.size();
        int padding = getStackSpacing();
        int width = (Constants.largePadding * nCount) + ((nCount - 1) * padding);
        y = Utils.dpToPixels(16.0d);
        boolean dealAnimation = Preferences.isDealAnimation() && this.moves == 0;
        if (width > Utils.getScreenWidth()) {
            width = Utils.getScreenWidth();
            padding = (width - (Constants.largePadding * nCount)) / (nCount - 1);
            if (padding < 0) {
                padding = 0;
            }
        }
        Debugging.logDebug(getLogTag(), "nTables=" + nCount + ", stackSpacing=" + padding + ", width=" + width);
        if (isReverseLayout()) {
            x = (Utils.getScreenWidth() / 2) - (width / 2);
            Iterator it = this.foundationStacks.iterator();
            while (it.hasNext()) {
                ((Stack) it.next()).setPosition(x, y, animate);
                if (!dealAnimation) {
                    x += Constants.largePadding / 2;
                }
            }
            // The group starts so that, stepping by half a card, its last stack ends exactly at
            // the tableau's right edge.
            x = (((Utils.getScreenWidth() / 2) + (width / 2)) - Constants.largePadding) - (((this.stockStacks.size() - 1) * Constants.largePadding) / 2);
            Iterator it2 = this.stockStacks.iterator();
            while (it2.hasNext()) {
                ((Stack) it2.next()).setPosition(x, y, animate);
                x += Constants.largePadding / 2;
            }
        } else {
            x = (Utils.getScreenWidth() / 2) - (width / 2);
            Iterator it3 = this.stockStacks.iterator();
            while (it3.hasNext()) {
                ((Stack) it3.next()).setPosition(x, y, animate);
                x += Constants.largePadding / 2;
            }
            x = (((Utils.getScreenWidth() / 2) + (width / 2)) - Constants.largePadding) - (((this.foundationStacks.size() - 1) * Constants.largePadding) / 2);
            Iterator it4 = this.foundationStacks.iterator();
            while (it4.hasNext()) {
                ((Stack) it4.next()).setPosition(x, y, animate);
                if (!dealAnimation) {
                    x += Constants.largePadding / 2;
                }
            }
        }
        // The tableau row is set one card height plus 16dp below the first foundation stack, which
        // must exist.
        y = ((Stack) this.foundationStacks.get(0)).position.y + Constants.extraLargePadding + Utils.dpToPixels(16.0d);
        x = (Utils.getScreenWidth() / 2) - (width / 2);
        Iterator it5 = this.tableauStacks.iterator();
        while (it5.hasNext()) {
            Stack stack = (Stack) it5.next();
            stack.setPosition(x, y, animate);
            x = stack.position.x + Constants.largePadding + padding;
        }
    }

    // Spreads the piled-up stacks apart once the deal animation has finished.
    private void fanOutStacks() {
        // dx or dy is the total shift for the last foundation stack, and it matches the step the
        // layout uses when not animating. Landscape shifts vertically, portrait horizontally.
        int dx = (Constants.largePadding / 2) * (this.foundationStacks.size() - 1);
        int dy = 0;
        if (Utils.isLandscape()) {
            dx = 0;
            dy = (Stack.defaultHiddenOffsetY * 2) * (this.foundationStacks.size() - 1);
        }
        try {
            Iterator it = this.foundationStacks.iterator();
            while (it.hasNext()) {
                Stack stack = (Stack) it.next();
                Card card = stack.lastCard;
                if (card != null) {
                    card.bringToFront();
                }
            }
            // Without the deal animation the layout already spaced the stacks, so only the top
            // cards are raised.
            if (!Preferences.isDealAnimation()) {
                return;
            }
            // Index 0 stays put and each later stack moves by a shrinking amount. With 5 stacks in
            // portrait, index 4 moves 2*largePadding, index 3 moves 1.5 times that, and index 1
            // moves half.
            for (int i = this.foundationStacks.size() - 1; i > 0; i--) {
                Stack stack = (Stack) this.foundationStacks.get(i);
                stack.setPosition(stack.position.x + dx, stack.position.y + dy, false);
                if (Utils.isLandscape()) {
                    dy -= Stack.defaultHiddenOffsetY * 2;
                } else {
                    dx -= Constants.largePadding / 2;
                }
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    @Override
    public boolean supportsAutoplay() {
        return false;
    }

    @Override
    public boolean isGameWon(boolean skipAnimation) {
        if (QuabetraApp.isBusy()) {
            return false;
        }
        if (this.deck == null || this.deck.isEmpty()) {
            return false;
        }
        Iterator it = this.tableauStacks.iterator();
        while (it.hasNext()) {
            Stack tableauStack = (Stack) it.next();
            if (!tableauStack.isEmpty()) {
                return false;
            }
        }
        it = this.foundationStacks.iterator();
        while (it.hasNext()) {
            Stack foundationStack = (Stack) it.next();
            if (!foundationStack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void dropCard(Card card, Stack stack) {
        Debugging.logInfo(getLogTag(), "dropCard, card=" + card + ", destStack=" + stack);
        card.setDidMove(true);
        if (!hasStarted()) {
            broadcastStartGame();
        }
        boolean oldTap = this.tapToPlay;
        this.tapToPlay = false;
        setHeldCard(card);
        onStackTapped(stack, stack.lastCard);
        this.tapToPlay = oldTap;
    }

    private void onFlipComplete() {
        Debugging.logDebug(getLogTag(), "mFlipComplete.onAnimationComplete()");
        fanOutStacks();
        // The deal preview is sent only for the first deal of a game that is not being restored.
        if (isDealPreviewEnabled() && this.restarts == 0 && !Utils.isRestoringGame()) {
            sendBroadcastIntent(new Intent("com.quabetra.solitaire.dealpreview"));
        }
    }

    private void onDealComplete2() {
        Debugging.logDebug(getLogTag(), "mDealComplete.onAnimationComplete()");
        autoFlipTableau();
        QuabetraApp.addAnimationCompleteListener(this.flipListener);
    }

    @Override
    public void clearCardHints() {
        Debugging.logDebug(getLogTag(), "clearCardHints()");
        for (Object cardHint : this.cardHints) {
            ((Card) cardHint).unhighlight();
        }
        this.cardHints.clear();
    }

    @Override
    int countCards() {
        int count = 0;
        for (Object foundationStack : this.foundationStacks) {
            count += ((Stack) foundationStack).countCards(3);
        }
        for (Object stockStack : this.stockStacks) {
            count += ((Stack) stockStack).countCards(3);
        }
        for (Object tableauStack : this.tableauStacks) {
            count += ((Stack) tableauStack).countCards(3);
        }
        return count;
    }

    @Override
    public int getStockCount() {
        int nCount = 0;
        for (Object foundationStack : this.foundationStacks) {
            nCount += ((Stack) foundationStack).countCards(3);
        }
        return nCount;
    }

    @Override
    public void onStackTapped(Stack stack, Card topCard) {
        // Hints are cancelled before the busy check, so a tap clears them even while busy. A null
        // topCard leaves lastCard unchanged.
        QuabetraApp.cancelCardHints();
        if (!QuabetraApp.isBusy()) {
            if (topCard != null) {
                if (this.lastCard != null && !this.lastCard.equals(topCard)) {
                    this.recentCards.clear();
                }
                this.lastCard = topCard;
            }
            if (this.tableauStacks.contains(stack)) {
                onStackChanged(stack, topCard);
            } else if (this.foundationStacks.contains(stack)) {
                onFoundationEmptied();
            }
            if (!hasStarted()) {
                broadcastStartGame();
            }
        }
    }
}
