/*
 * Runs a Klondike-style solitaire deal on top of Game. layoutGame builds four foundation piles
 * (kept in wasteStacks), seven tableau piles, a stock, a waste and a waste fan, and initialDeal
 * then gives the tableau 28 cards and puts the rest in the stock. Taps, drags and drops all end in
 * onStackTapped, which sends the tap to a touchOn method. That method either selects a heldCard,
 * or pushes an undo state, counts a move, adjusts the score and moves the held card onto the
 * tapped pile. Every stack field is null until layoutGame runs, so it must come before dealing,
 * tapping or layout.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;
import com.quabetra.solitaire.helper.AnimationCompleteListener;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

public class KlondikeDeal1
    extends Game
{
    /**
     * Piles rebuilt by each layoutGame call; the tableau and foundation fields are also held in
     * tableauStacks and wasteStacks, which the loops below iterate.
     */
    Stack waste;
    Stack stock;
    Stack tableau1;
    Stack tableau2;
    Stack tableau3;
    Stack tableau4;
    Stack tableau5;
    Stack tableau6;
    Stack tableau7;
    Stack foundation1;
    Stack foundation2;
    Stack foundation3;
    Stack foundation4;
    /**
     * Stock draws land here, and tapping an empty stock folds it back through the waste into the
     * stock.
     */
    WasteFan wasteFan;

    @Override
    protected String getLogTag() {
        return "KlondikeDeal1";
    }

    @Override
    public int getGameType() {
        // Also suffixes every preference key built here, so "pref3CardWastePile" + 10 becomes
        // pref3CardWastePile10 and each game type keeps its own settings.
        return 10;
    }

    /**
     * Only touchOnFoundation asks this for the rank that may start an empty foundation; the other
     * foundation checks here compare rank with 1 directly.
     */
    protected int getAceRank() {
        return 1;
    }

    @Override
    public int getTableauWidth() {
        // Seven columns of largePadding with six mediumPadding gaps between them; e.g. 100 and 10
        // pixels give 7*100 + 6*10 = 760. Both layout methods centre the tableau and place other
        // piles against this width.
        return (Constants.largePadding * 7) + (Constants.mediumPadding * 6);
    }

    protected int getTableauStackType() {
        return 13;
    }

    int getStockStackType() {
        return 16;
    }

    int getWasteStackType() {
        return 0;
    }

    protected int getWasteFanStep() {
        // The three-card waste needs room for two largePadding widths plus a gap, the single-card
        // waste for one; onLayoutTablet puts the waste this far left of the stock.
        if (isThreeCardWaste())
            return (Constants.largePadding * 2) + Constants.mediumPadding;
        return Constants.largePadding + Constants.mediumPadding;
    }

    protected int getWasteFanOffsetY() {
        if (isThreeCardWaste())
            return (Constants.extraLargePadding / 2);
        return 0;
    }

    protected int getWasteFanOffsetX() {
        if (isThreeCardWaste())
            return (Constants.largePadding / 2);
        return 0;
    }

    /**
     * onLayoutPhone centres this span on the board's half-height, puts the waste at its top and
     * the stock extraLargePadding above its bottom. It is three extraLargePadding rows plus 16 dp
     * with the three-card waste, and two rows plus 16 dp without it.
     */
    protected int getStockHeight() {
        if (isThreeCardWaste())
            return (Constants.extraLargePadding * 3) + (Utils.dpToPixels(16.0));
        return (Constants.extraLargePadding * 2) + (Utils.dpToPixels(16.0));
    }

    protected boolean isThreeCardWaste() {
        // Read on every call with true as the fallback, so the fan step, offsets and stock height
        // follow the current setting each time they are computed.
        return Utils.getBooleanPreference("pref3CardWastePile" + getGameType(), true);
    }

    @Override
    public double getMaxCardScale() {
        // Card scale is capped at 0.9 only on a tablet in landscape.
        if (Utils.isTablet() && Utils.isLandscape())
            return 0.9;
        return 1.0;
    }

    @Override
    public int getWasteFanStackId() {
        // -1 stands for a pile that layoutGame has not created yet.
        return wasteFan != null ? wasteFan.stackId : -1;
    }

    @Override
    public int getWasteStackId() {
        return waste != null ? waste.stackId : -1;
    }

    @Override
    public boolean hasWasteFan() {
        return true;
    }

    @Override
    int countCards() {
        // Adds countCards(3) over the stock, waste, fan, the seven tableau piles and the four
        // foundations in wasteStacks. The null checks let this run before layoutGame has created
        // the piles.
        int decks = 0;
        if (stock != null)
            decks += stock.countCards(3);
        if (waste != null)
            decks += waste.countCards(3);
        if (wasteFan != null)
            decks += wasteFan.countCards(3);
        for (Stack stack : tableauStacks)
            decks += stack.countCards(3);
        for (Stack stack : wasteStacks)
            decks += stack.countCards(3);
        return decks;
    }

    void createWaste(Context context) {
        // The waste lies flat with no offsets and is not fanned; the visible spread comes from
        // wasteFan, which the layout methods place on top of it.
        waste = createStack(context, getWasteStackType());
        waste.shownOffsetY = 0;
        waste.hiddenOffsetY = 0;
        waste.autoFlip = false;
        waste.fanned = false;
        // The fan exists only when hasWasteFan() is true, which it always is in this class.
        if (hasWasteFan()) {
            wasteFan = createWasteFan(context, waste);
            wasteFan.shownOffsetX = (Constants.largePadding / 2);
            // The fan gets a targetCount of 3 whatever the three-card setting; both layout methods
            // later overwrite shownOffsetX.
            wasteFan.targetCount = 3;
        }
    }

    void createStock(Context context) {
        // The stock lies flat with autoFlip off. initialDeal hides every card it adds with
        // addCard, and onFlipComplete makes only the last card visible again.
        stock = createStack(context, getStockStackType());
        stock.shownOffsetY = 0;
        stock.hiddenOffsetY = 0;
        stock.autoFlip = false;
    }

    protected void addWastePileSetting(ArrayList<SettingItem> settings) {
        // Being protected, it can be overridden to replace or skip this entry while getSettings
        // keeps the others. Its default "true" matches the fallback in isThreeCardWaste.
        settings.add(new SettingItem("3-Card Waste Pile", "pref3CardWastePile" + getGameType(), "boolean", "true"));
    }

    @Override
    public ArrayList<SettingItem> getSettings() {
        // The waste entry comes first, followed by the three fixed entries, all keyed with the
        // game type.
        ArrayList<SettingItem> settings = new ArrayList<SettingItem>();
        addWastePileSetting(settings);
        settings.add(new SettingItem("Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true"));
        settings.add(new SettingItem("Left Handed Layout", "prefReverseLayout" + getGameType(), "boolean", "false"));
        settings.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
        return settings;
    }

    @Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");
        GameBoard gameBoard = QuabetraApp.getGameBoard();
        Context context = gameBoard.getContext();
        // Views and all three stack lists are cleared before rebuilding, so a second call replaces
        // every pile instead of adding to the old ones. nextStackId restarts at 0, and tapToPlay
        // is read again from the preferences.
        gameBoard.removeAllViews();

        tableauStacks.clear();
        wasteStacks.clear();
        stacks.clear();
        nextStackId = 0;
        tapToPlay = isTapToPlay();

        // Foundations are created first, then the tableau, then the stock and the waste with its
        // fan. Each foundation expects 13 cards and has shownOffsetY 0.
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

        int j = getTableauStackType();
        tableau1 = createStack(context, j);
        tableau2 = createStack(context, j);
        tableau3 = createStack(context, j);
        tableau4 = createStack(context, j);
        tableau5 = createStack(context, j);
        tableau6 = createStack(context, j);
        tableau7 = createStack(context, j);

        // The foundations go into wasteStacks; the foundation searches in tryPlayToFoundation,
        // canPlayCard and hasDragRestriction iterate that list in this order.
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
        tableauStacks.add(tableau7);

        createStock(context);
        createWaste(context);
        applyLayout(false);

        Debugging.logDebug(getLogTag(), "Stacks:");
        for (Stack stack : wasteStacks)
            Debugging.logDebug(getLogTag(), "Foundation: " + stack.stackId);
        for (Stack stack : tableauStacks)
            Debugging.logDebug(getLogTag(), "Table: " + stack.stackId);
        if (stock != null)
            Debugging.logDebug(getLogTag(), "Stock: " + stock.stackId);
        if (waste != null)
            Debugging.logDebug(getLogTag(), "Waste: " + waste.stackId);
        if (wasteFan != null)
            Debugging.logDebug(getLogTag(), "Waste Fan: " + wasteFan.stackId);
        // posX and posY take the stock's position once the layout has been applied.
        if (stock != null) {
            posX = stock.position.x;
            posY = stock.position.y;
        }
    }

    @Override
    public boolean autoplayToFoundations() {
        // A single undo state covers the whole sweep, however many cards move.
        pushUndoState();

        boolean hasRemoved = false;
        boolean flag = true;
        // Passes repeat until one moves nothing, because one move can free another; e.g. playing a
        // 2 from one pile can make a 3 on another pile playable in the next pass. Each pass tries
        // every tableau top, then the fan top, or the waste top only when the fan has no last
        // card.
        while (flag) {
            flag = false;

            // process tableau
            for (Stack tableau : tableauStacks) {
                if (tryPlayToFoundation(tableau.lastCard, true, 0)) {
                    flag = true;
                }
            }

            // process waste stack
            if (wasteFan != null && wasteFan.lastCard != null)
            {
                if (tryPlayToFoundation(wasteFan.lastCard, true, 0)) {
                    flag = true;
                }
            }
            else if (waste != null && waste.lastCard != null)
            {
                if (tryPlayToFoundation(waste.lastCard, true, 0)) {
                    flag = true;
                }
            }

            // hasRemoved remembers that any pass moved a card, so the foundation sound plays once
            // at the end instead of once per card.
            if (flag) hasRemoved = true;
        }
        if (hasRemoved)
            Utils.playSound(R.raw.card_foundation);
        if (!hasStarted())
            broadcastStartGame();
        // Returns false in every case, whatever was moved.
        return false;
    }

    @Override
    public boolean canAutoplayToWin() {
        if (!hasStarted()) {
            Debugging.logDebug(getLogTag(), "canAutoplayToWin(), not started");
            return false;
        }

        Debugging.logDebug(getLogTag(), "canAutoplayToWin(), begin check");
        // Dry run: with isUndoing set, tryPlayToFoundation only appends cards, with no animation,
        // held-card change, move or score. Sound is muted, and afterwards the undo call and the
        // undoCount decrement restore the board from the state pushed here.
        long time = System.currentTimeMillis();
        isUndoing = true;
        pushUndoState();
        boolean enableSound = Preferences.isSoundEnabled();
        // The sound setting is saved first and restored afterwards: sound ends up muted only if it
        // was disabled before the check.
        Preferences.setSoundMuted(true);

        boolean flag = true;
        while (flag) {
            flag = false;

            // process tableau
            for (Stack tableau : tableauStacks) {
                if (autoPlayToFoundation(tableau.lastCard)) {
                    flag = true;
                }
            }

            // process waste stack
            if (wasteFan != null) {
                if (autoPlayToFoundation(wasteFan.lastCard)) {
                    flag = true;
                }
            }
            // Unlike autoplayToFoundations, both the fan top and the waste top are tried in every
            // pass.
            if (waste != null)
            {
                if (autoPlayToFoundation(waste.lastCard)) {
                    flag = true;
                }
            }
        }

        // isGameWon(false) is true only when the deck still has cards and every tableau, stock, waste
        // and fan pile is empty.
        boolean canWin = isGameWon(false);
        // canWin has to be read before the undo, which puts the cards back.
        Preferences.setSoundMuted(!enableSound);
        undo(QuabetraApp.getAppContext());
        undoCount--;
        Debugging.logDebug(getLogTag(), "canAutoplayToWin() took " + (System.currentTimeMillis() - time)+"ms, canWin="+canWin);
        isUndoing = false;
        return canWin;
    }

    @Override
    public boolean isGameWon(boolean b) {
        // With b true a busy app reports not won, so a check made during an animation gets false.
        if (b) {
            if (QuabetraApp.isBusy())
                return false;
        }
        // A null or empty deck counts as not won; the foundations themselves are never inspected,
        // only that every other pile is empty.
        if (deck == null || deck.isEmpty())
            return false;

        for (Stack stack : tableauStacks) {
            if (!stack.isEmpty())
                return false;
        }
        if (stock != null && !stock.isEmpty())
            return false;
        if (waste != null && !waste.isEmpty())
            return false;
        if (wasteFan != null && !wasteFan.isEmpty())
            return false;
        return true;
    }

    @Override
    protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        // Without a deck nothing is dealt and neither completion listener is ever run.
        if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        Utils.playSound(R.raw.card_turn);
        // With the animated deal the tableau cards get indexes 1 to 28, and the first stock card
        // gets 29, because the stock call reads dealIndex without incrementing it.
        boolean flag = Preferences.isDealAnimation();
        // with the animated deal every card gets the next index, otherwise all get 0
        int dealIndex = 1;
        // Tableau piles receive 1 to 7 cards in order, 28 in all, each popped from the top of the
        // deck: tableau1 gets one card and tableau7 seven.
        Card card = deck.popTop();
        placeCard(card, tableau1, flag ? dealIndex++ : 0);

        card = deck.popTop();
        placeCard(card, tableau2, flag ? dealIndex++ : 0);

        card = deck.popTop();
        placeCard(card, tableau2, flag ? dealIndex++ : 0);

        for (int i = 0; i < 3; i++) {
            card = deck.popTop();
            placeCard(card, tableau3, flag ? dealIndex++ : 0);
        }

        for (int i = 0; i < 4; i++) {
            card = deck.popTop();
            placeCard(card, tableau4, flag ? dealIndex++ : 0);
        }

        for (int i = 0; i < 5; i++) {
            card = deck.popTop();
            placeCard(card, tableau5, flag ? dealIndex++ : 0);
        }

        for (int i = 0; i < 6; i++) {
            card = deck.popTop();
            placeCard(card, tableau6, flag ? dealIndex++ : 0);
        }

        for (int i = 0; i < 7; i++) {
            card = deck.popTop();
            placeCard(card, tableau7, flag ? dealIndex++ : 0);
        }

        Debugging.logDebug(getLogTag(), "Put rest in the stock...");
        // Only the first leftover card goes through placeCard; a null here means the deck ran out
        // after the tableau and the stock stays empty.
        card = deck.popTop();
        if (card != null) {
            placeCard(card, stock, flag ? dealIndex : 0);
            card = deck.popTop();
        }

        // The remaining cards are added directly and hidden with View.GONE; a null from popTop
        // ends the loop.
        while (card != null) {
            Debugging.logDebug(getLogTag(), "add " + card.getDescriptionOfCard() + " to stack=" + stock.stackId);
            stock.addCard(card);
            card.setVisibility(View.GONE);
            card = deck.popTop();
        }

        subtractDeckPenalty(1);
        broadcastStatusUpdate();
        // With animation, the tableau flip waits for the deal animations through
        // dealCompleteListener3, and onFlipComplete then waits for the flip. Without animation
        // both steps run at once in the same order.
        if (flag)
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener3);
        else {
            autoFlipTableau();
            flipCompleteListener.onAnimationComplete();
        }
    }

    final AnimationCompleteListener dealCompleteListener3 = () -> onDealComplete4();
    /**
     * Second step of the animated deal: flips the tableau, then registers flipCompleteListener so
     * onFlipComplete runs after the flip animations.
     */
    private void onDealComplete4() {
        Debugging.logDebug(getLogTag(), "mDealComplete.onAnimationComplete()");
        autoFlipTableau();
        QuabetraApp.addAnimationCompleteListener(flipCompleteListener);
    }

    final AnimationCompleteListener flipCompleteListener = () -> onFlipComplete();
    private void onFlipComplete() {
        Debugging.logDebug(getLogTag(), "mFlipComplete.onAnimationComplete()");
        // Reveals the top stock card hidden during the deal. The deal preview broadcast goes out
        // only when the preview is enabled, restarts is 0 and no saved game is being restored.
        if (stock.lastCard != null)
            stock.lastCard.setVisibility(View.VISIBLE);
        if (isDealPreviewEnabled() && restarts == 0 && !Utils.isRestoringGame())
            sendBroadcastIntent(new Intent("com.quabetra.solitaire.dealpreview"));
    }

    @Override
    public boolean canAutoplay() {
        // Read-only check in the same pile order as autoplayToFoundations: any tableau top, then
        // the fan top if it has a last card, else the waste top. canPlayToFoundation passes
        // playCard false, so nothing moves.
        for (Stack tableau : tableauStacks) {
            if (canPlayToFoundation(tableau.lastCard))
                return true;
        }
        return wasteFan != null && wasteFan.lastCard != null ? canPlayToFoundation(wasteFan.lastCard)
            : (waste  != null && waste.lastCard != null ? canPlayToFoundation(waste.lastCard) : false);
    }

    @Override
    public boolean canDropCard(Card card, Stack destStack) {
        Stack stack = null;
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);
        // A drop is refused onto the stock, onto the card's own pile, and from the stock to
        // anything but the waste.
        if (card != null && destStack != null && !card.stack.equals(destStack) && !destStack.equals(stock)) {
            if (card.stack.equals(stock) && !destStack.equals(waste)) {
                return false;
            }
            // A single card (no nextCard) may go to a foundation if it is rank 1 and the
            // foundation is empty, or if it has the same suit and is one rank above the
            // foundation's top.
            if (card.nextCard == null) {
                if (wasteStacks.contains(destStack)) {
                    if ((card.rank == 1 && destStack.isEmpty()
                            || card.isSameSuitAs(destStack.lastCard) && card.isOneRankAbove(destStack.lastCard))) {
                        stack = destStack;
                    }
                }
            }
            // Rank 13 may go only to an empty tableau pile. Any other card needs a tableau top of
            // the other colour and one rank higher, e.g. a red 7 onto a black 8. A foundation
            // match found above still stands.
            if (card.rank == 13) {
                if (tableauStacks.contains(destStack) && destStack.isEmpty()) {
                    stack = destStack;
                }
            }
            else if (tableauStacks.contains(destStack) && destStack.lastCard != null) {
                if (!card.isSameColor(destStack.lastCard) && destStack.lastCard.isOneRankAbove(card)) {
                    stack = destStack;
                }
            }
            return stack != null;
        }
        return false;
    }

    @Override
    public void onStackTapped(Stack stack, Card card) {
        // Ignored while the app is busy. Foundations are matched through wasteStacks, and the
        // stock, fan and waste by equality, with the fan tested before the waste. The game start
        // is broadcast on the first accepted tap.
        if (!QuabetraApp.isBusy() && stack != null) {
            QuabetraApp.cancelCardHints();
            if (tableauStacks.contains(stack)) {
                touchOnTableau(stack, card);
            }
            else if (wasteStacks.contains(stack)) {
                touchOnFoundation(stack);
            }
            else if (stack.equals(stock)) {
                touchOnStock();
            }
            else if (stack.equals(wasteFan)) {
                touchOnWasteFan();
            }
            else if (stack.equals(waste)) {
                touchOnWaste();
            }
            if (!hasStarted())
                broadcastStartGame();
        }
    }

    void touchOnTableau(Stack stack, Card card) {
        Debugging.logDebug(getLogTag(), "touchOnTableau");
        // An empty pile accepts only a held rank-13 card, and taking that card off a foundation
        // costs the foundation score. Any other tap on an empty pile clears the selection.
        if (stack.isEmpty()) {
            if (heldCard != null && heldCard.rank == 13) {
                pushUndoState();
                addMove();
                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2)
                    || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4))
                    subtractWasteScore();
                moveHeldCardTo(stack);
                return;
            }
            clearHeldCard();
            return;
        }
        // A card in face state 2 is never held itself: nextCard is followed to the first
        // state-1 card, and that card, or null if none is found, is held instead.
        if (card != null && card.faceState == 2) {
            for (; card != null && card.faceState != 1; card = card.nextCard) {
            }
            setHeldCard(card);
            return;
        }
        // First tap: nothing is held yet, so the touched card becomes the selection and nothing
        // moves.
        if (heldCard == null) {
            setHeldCard(card);
            return;
        }
        // Second tap of a tap-to-play move: the held card goes onto this pile only if it is of the
        // other colour and this pile's last card is one rank higher; otherwise the touched
        // card becomes the new selection.
        if (!heldCard.isSameColor(stack.lastCard) && stack.lastCard.isOneRankAbove(heldCard)) {
            // The undo state is pushed before anything changes, so undo goes back to the board
            // before the move. The score penalty applies only when the held card comes from a
            // foundation.
            pushUndoState();
            addMove();
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2)
                || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4))
                subtractWasteScore();
            moveHeldCardTo(stack);
            return;
        }
        setHeldCard(card);
    }

    void touchOnFoundation(Stack stack) {
        if (stack.isEmpty()) {
            // Only a single card (no nextCard) of ace rank may start an empty foundation.
            if (heldCard != null && heldCard.nextCard == null && heldCard.rank == getAceRank()) {
                pushUndoState();
                addMove();
                if (!heldCard.stack.equals(foundation1) && !heldCard.stack.equals(foundation2)
                    && !heldCard.stack.equals(foundation3) && !heldCard.stack.equals(foundation4))
                    addWasteScore();
                moveHeldCardTo(stack);
                return;
            }
            clearHeldCard();
            return;
        }
        // With nothing held, tapping a non-empty foundation selects its top card, which
        // touchOnTableau can then move back onto the tableau.
        if (heldCard == null) {
            setHeldCard(stack.lastCard);
            return;
        }
        // The held card must be single, of the same suit and one rank above the top, e.g. a 5 of
        // hearts onto the 4 of hearts. Score is added only for cards coming from outside the
        // foundations, so moving a card between foundations adds nothing.
        if (heldCard.nextCard == null && heldCard.isSameSuitAs(stack.lastCard) && heldCard.isOneRankAbove(stack.lastCard)) {
            pushUndoState();
            addMove();
            if (!heldCard.stack.equals(foundation1) && !heldCard.stack.equals(foundation2)
                && !heldCard.stack.equals(foundation3) && !heldCard.stack.equals(foundation4))
                addWasteScore();
            moveHeldCardTo(stack);
            return;
        }
        // A held card that does not fit is replaced by this foundation's top card as the new
        // selection.
        setHeldCard(stack.lastCard);
    }

    protected void touchOnStock() {
        // With cards in the stock, the top stock card moves into the fan and counts as a move,
        // whatever the three-card setting.
        clearHeldCard();
        Log.d(getLogTag(), "touchOnStock()");
        if (!stock.isEmpty()) {
            pushUndoState();
            Utils.playSound(R.raw.carddraw);
            Debugging.logDebug(getLogTag(), "stock.topCard isVisible=" + (stock.lastCard.getVisibility() == View.VISIBLE));
            moveCardSequence(stock.lastCard, wasteFan, 1, false);
            addMove();
        }
        else if (!wasteFan.isEmpty() || !waste.isEmpty()) {
            // With the stock empty, the fan is first folded into the waste and then every waste
            // card returns to the stock; this counts no move. The fan is disabled for the
            // transfer, and isUndoing is set only around moveFanTo.
            pushUndoState();
            wasteFan.disableFan();
            isUndoing = true;
            wasteFan.moveFanTo(waste);
            isUndoing = false;
            moveAllCards(waste, stock, 2);
            wasteFan.enableFan();
        }
    }

    @Override
    public int getStockCount() {
        // Unlike countCards there is no null check, so layoutGame must have run.
        return stock.countCards(3);
    }

    void touchOnWaste() {
        // Tapping the waste or fan only selects its last card; the move happens on the next tap of
        // a destination pile.
        if (waste != null)
            setHeldCard(waste.lastCard);
    }

    private void touchOnWasteFan() {
        if (wasteFan != null)
            setHeldCard(wasteFan.lastCard);
    }
    @Override
    public boolean canMoveCard(Card card) {
        // A card cannot move while the app is busy or when it or its pile is null.
        if (QuabetraApp.isBusy())
			return false;
        if (card == null)
            return false;
        Stack stack = card.stack;
        if (stack == null)
			return false;
        // On the fan only a card with no nextCard may move; on every pile the card must also be in
        // face state 1.
        if (wasteFan != null && wasteFan.equals(stack) && card.nextCard != null)
            return false;
        return card.faceState == 1;
    }

    /**
     * True when each card is the successor of its nextCard all the way along; false for null,
     * true for a single card.
     */
    boolean isRunValid(Card card) {
		if (card == null)
			return false;
        boolean flag = true;
        while (card.nextCard != null) {
            // Only ranks are compared, not colours; once a pair fails flag stays false, but the
            // walk still runs to the end. E.g. 9-8-6 fails at the pair 8 and 6.
            flag = flag && card.isOneRankAbove(card.nextCard);
            card = card.nextCard;
        }
        return flag;
    }

    public boolean canPlayToFoundation(Card card) {
        // Check only: playCard false means no card is moved.
        return tryPlayToFoundation(card, false, 0);
    }

    public boolean autoPlayToFoundation(Card card) {
        // Moves the card with delay 0 when a foundation accepts it.
        return tryPlayToFoundation(card, true, 0);
    }

    boolean tryPlayToFoundation(Card card, boolean playCard, int delay) {
        // Only a card with no nextCard can go to a foundation, so runs are rejected here.
        if (card == null)
            return false;
    if (card.nextCard != null)
        return false;

        // delay is forced to 0 when animations are off.
        if (!Utils.isAnimationEnabled())
            delay = 0;

        // Rank 1 takes the first empty foundation in wasteStacks order. Any other rank takes the
        // first foundation whose top has the same suit and is one rank lower, e.g. a 3 of spades
        // onto the 2 of spades.
        Stack stack = null;
        if (card.rank == 1) {
            for (Stack stack2 : wasteStacks) {
                if (stack2.isEmpty()) {
                    stack = stack2;
                    break;
                }
            }
        }
        else {
            for (Stack stack2 : wasteStacks) {
                if ((card.isSameSuitAs(stack2.lastCard) && card.isOneRankAbove(stack2.lastCard))) {
                    stack = stack2;
                    break;
                }
            }
        }
        if (stack != null) {
            // While isUndoing is set, during an undo or the canAutoplayToWin dry run, the card is
            // appended directly, with no held-card change, move count or score.
            if (playCard) {
                if (!isUndoing) {
                    stack.placeCardDelayed(card, delay);
                    clearHeldCard();
                    addMove();
                    addWasteScore();
                }
                else
                    stack.appendCard(card);
            }
            return true;
        }
        return false;
    }

    boolean canPlayCard(Card card) {
        // Hint check. A single card that fits a foundation is playable at once; otherwise the
        // tableau rules below decide.
        if (card == null)
            return false;
        Stack stack = null;
        if (card.nextCard == null) {
            if (card.rank == 1) {
                for (Stack stack2 : wasteStacks) {
                    if (stack2.isEmpty()) {
                        stack = stack2;
                        break;
                    }
                }
            }
            else {
                for (Stack stack2 : wasteStacks) {
                    if ((card.isSameSuitAs(stack2.lastCard) && card.isOneRankAbove(stack2.lastCard))) {
                        stack = stack2;
                        break;
                    }
                }
            }
            if (stack != null)
                return true;
        }
        // Rank 13 needs an empty tableau pile. Any other card must head a run that passes
        // isRunValid and fit a tableau top of the other colour one rank higher.
        if (card.rank == 13) {
            for (Stack s : tableauStacks) {
                if (s.isEmpty()) {
                    stack = s;
                    break;
                }
            }
        }
        else if (isRunValid(card)) {
            // Among fitting piles, the one with the larger countCards(1) replaces the current
            // choice, so ties keep the earlier pile; only whether any pile fits reaches the
            // caller.
            for (Stack s : tableauStacks) {
                if (stack == null && s.lastCard != null) {
                    if (!card.isSameColor(s.lastCard) && s.lastCard.isOneRankAbove(card))
                        stack = s;
                }
                else if (s.lastCard != null) {
                    if (!card.isSameColor(s.lastCard) && s.lastCard.isOneRankAbove(card)
                        && s.countCards(1) > stack.countCards(1))
                        stack = s;
                }
            }
        }
        return stack != null;
    }

    @Override
    public void restoreGame(Context context) {
        super.restoreGame(context);
        // After the base restore each tableau pile is auto-flipped; an exception from this is
        // logged and does not escape restoreGame.
        try {
            for (Stack stack : tableauStacks)
                stack.doAutoFlip();
        }
        catch (Exception e) {
            Debugging.logException(e);
        }
    }

    @Override
    void onLayoutPhone(boolean animate) {
        // Phone layout: foundations in a column at one screen edge, stock and waste at the other
        // edge, and the tableau centred horizontally at the top.
        int i1 = this.getTableauWidth();
        // i2 is the height of the foundation column: four extraLargePadding plus three 2 dp gaps,
        // with i5 as the step between foundations. i4 centres the column on the board's
        // half-height, e.g. board height 600 and column 280 give 300 - 140 = 160, and is never
        // allowed below smallPadding.
        int i2 = Constants.extraLargePadding * 4 + (Utils.dpToPixels(2.0)) * 3;
        int i3 = QuabetraApp.getGameBoard().getBoardHeight() / 2;
        int i4 = i3 - i2 / 2;
        int i5 = (Constants.extraLargePadding + Utils.dpToPixels(2.0));
        if (i4 < Constants.smallPadding)
            i4 = Constants.smallPadding;
        // The reverse layout swaps sides: the foundations move to the right edge and the stock and
        // waste to the left.
        if (!isReverseLayout()) {
            int i = Constants.tinyPadding;
            foundation1.setPosition(i, i4, animate);
            foundation2.setPosition(i, foundation1.position.y + i5, animate);
            foundation3.setPosition(i, foundation2.position.y + i5, animate);
            foundation4.setPosition(i, foundation3.position.y + i5, animate);
            i = Utils.getScreenWidth() - (Constants.largePadding) - Constants.tinyPadding;
            int i6 = getStockHeight();
            int i7 = i3 - i6 / 2;
            if (waste != null)
                waste.setPosition(i, i7, animate);
            stock.setPosition(i, i7 + i6 - Constants.extraLargePadding, animate);
        } else {
            int i = Utils.getScreenWidth() - (Constants.largePadding) - Constants.tinyPadding;
            foundation1.setPosition(i, i4, animate);
            foundation2.setPosition(i, foundation1.position.y + i5, animate);
            foundation3.setPosition(i, foundation2.position.y + i5, animate);
            foundation4.setPosition(i, foundation3.position.y + i5, animate);
            i = Constants.tinyPadding;
            int i6 = getStockHeight();
            int i7 = i3 - i6 / 2;
            if (waste != null)
                waste.setPosition(i, i7, animate);
            stock.setPosition(i, i7 + i6 - Constants.extraLargePadding, animate);
        }
        int i7 = Constants.smallPadding;
        int i = Utils.getScreenWidth() / 2 - i1 / 2;
        tableau1.setPosition(i, i7, animate);
        tableau2.setPosition(tableau1.position.x + (Constants.largePadding) + Constants.mediumPadding, i7, animate);
        tableau3.setPosition(tableau2.position.x + (Constants.largePadding) + Constants.mediumPadding, i7, animate);
        tableau4.setPosition(tableau3.position.x + (Constants.largePadding) + Constants.mediumPadding, i7, animate);
        tableau5.setPosition(tableau4.position.x + (Constants.largePadding) + Constants.mediumPadding, i7, animate);
        tableau6.setPosition(tableau5.position.x + (Constants.largePadding) + Constants.mediumPadding, i7, animate);
        tableau7.setPosition(tableau6.position.x + (Constants.largePadding) + Constants.mediumPadding, i7, animate);
        // The fan is placed on the waste; on phones it is offset vertically by getWasteFanOffsetY
        // and not horizontally.
        if (wasteFan != null) {
            wasteFan.shownOffsetY = this.getWasteFanOffsetY();
            wasteFan.shownOffsetX = 0;
            wasteFan.setPosition(waste.position.x, waste.position.y, animate);
        }
    }

    @Override
    void onLayoutTablet(boolean animate) {
        // Tablet layout puts the foundations, stock and waste in one row 16 dp from the top with
        // the tableau below it, all aligned to the centred tableau width.
        int i1 = Utils.dpToPixels(16.0);
        int i2 = this.getTableauWidth();
        // Normal layout starts the foundations at the tableau's left edge, puts the stock at its
        // right edge and the waste one getWasteFanStep left of the stock. The reverse layout
        // starts the foundations four columns in from the right edge and puts the stock at the
        // left edge, with the waste one column to its right.
        if (!isReverseLayout()) {
            int i = Utils.getScreenWidth() / 2 - i2 / 2;
            foundation1.setPosition(i, i1, animate);
            foundation2.setPosition(foundation1.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
            foundation3.setPosition(foundation2.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
            foundation4.setPosition(foundation3.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
            i = Utils.getScreenWidth() / 2 + i2 / 2 - Constants.largePadding;
            stock.setPosition(i, i1, animate);
            if (waste != null) {
                i = stock.position.x - this.getWasteFanStep();
                waste.setPosition(i, i1, animate);
            }
        } else {
            int i = Utils.getScreenWidth() / 2 + i2 / 2 - ((Constants.largePadding) * 4 + Constants.mediumPadding * 3);
            foundation1.setPosition(i, i1, animate);
            foundation2.setPosition(foundation1.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
            foundation3.setPosition(foundation2.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
            foundation4.setPosition(foundation3.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
            i = Utils.getScreenWidth() / 2 - i2 / 2;
            stock.setPosition(i, i1, animate);
            if (waste != null) {
                waste.setPosition(stock.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
            }
        }
        // The tableau row starts below the foundation row by extraLargePadding plus four
        // mediumPadding.
        i1 = foundation1.position.y + Constants.extraLargePadding + Constants.mediumPadding * 4;
        int i = Utils.getScreenWidth() / 2 - i2 / 2;
        tableau1.setPosition(i, i1, animate);
        tableau2.setPosition(tableau1.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
        tableau3.setPosition(tableau2.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
        tableau4.setPosition(tableau3.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
        tableau5.setPosition(tableau4.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
        tableau6.setPosition(tableau5.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
        tableau7.setPosition(tableau6.position.x + (Constants.largePadding) + Constants.mediumPadding, i1, animate);
        // On tablets the fan is offset horizontally by getWasteFanOffsetX and not vertically.
        if (wasteFan != null) {
            wasteFan.shownOffsetY = 0;
            wasteFan.shownOffsetX = getWasteFanOffsetX();
            wasteFan.setPosition(waste.position.x, waste.position.y, animate);
        }
    }

    @Override
    public boolean isWasteFanTransfer(int sourceStackId, int destStackId) {
        // True for a move between fan and waste in either direction; both piles are dereferenced,
        // so layoutGame must have run.
        return wasteFan.stackId == sourceStackId && waste.stackId == destStackId
            || waste.stackId == sourceStackId && wasteFan.stackId == destStackId;
    }

    @Override
    public void showCardHints() {
        Debugging.logDebug(getLogTag(), "showCardHints()");
        // Hints are built only when none are showing, so clearCardHints has to run before hints
        // can be rebuilt.
        if (!cardHints.isEmpty()) {
            Debugging.logWarning(getLogTag(), "Hints already shown.");
            return;
        }
        clearHeldCard();
        // A non-empty stock is always hinted, and it counts toward the limit of three checked
        // below; with the stock hinted, at most two tableau or waste cards can follow.
        if (!stock.isEmpty()) {
            stock.lastCard.highlight();
            cardHints.add(stock.lastCard);
        }
        for (Stack stack : tableauStacks) {
            // For each pile, the card from getTopFaceUpCard is tried first as a move; if that
            // fails, the pile's last card is tried as a foundation play.
            Card card = stack.getTopFaceUpCard();
            if (cardHints.size() < 3) {
                if (canPlayCard(card)) {
                    card.highlight();
                    cardHints.add(card);
                }
                else if (tryPlayToFoundation(stack.lastCard, false, 0)) {
                    stack.lastCard.highlight();
                    cardHints.add(stack.lastCard);
                }
            }
        }
        // The waste top is tried only when the fan top cannot be played, so at most one of the two
        // is hinted.
        if (cardHints.size() < 3) {
            if (wasteFan != null && canPlayCard(wasteFan.lastCard)) {
                wasteFan.lastCard.highlight();
                cardHints.add(wasteFan.lastCard);
            }
            else if (waste != null && canPlayCard(waste.lastCard)) {
                waste.lastCard.highlight();
                cardHints.add(waste.lastCard);
            }
        }
    }

    @Override
    public void clearCardHints() {
        Debugging.logDebug(getLogTag(), "clearCardHints()");
        // Each hinted card is unhighlighted before the list is emptied, so showCardHints can build
        // a fresh set.
        for (Card c : cardHints)
            c.unhighlight();
        cardHints.clear();
    }

    @Override
    public boolean isWasteStack(int stackId) {
        return waste != null && waste.stackId == stackId;
    }

    @Override
    public boolean hasDragRestriction() {
        // Despite its name, this makes a move. The held card goes to the first foundation that
        // takes it, or else to a tableau pile, with an undo state, move count and score update.
        // The result is true when a move was made.
        if (heldCard == null)
            return false;
        // Foundations are tried first and only for a single card, with the same match as
        // tryPlayToFoundation.
        if (heldCard.nextCard == null) {
            Stack stack = null;
            if (heldCard.rank == 1) {
                for (Stack stack2 : wasteStacks) {
                    if (stack2.isEmpty()) {
                        stack = stack2;
                        break;
                    }
                }
            }
            else {
                for (Stack stack2 : wasteStacks) {
                    if (heldCard.isSameSuitAs(stack2.lastCard) && heldCard.isOneRankAbove(stack2.lastCard)) {
                        stack = stack2;
                        break;
                    }
                }
            }
            if (stack != null) {
                pushUndoState();
                // A card already on a foundation loses its score and then gains it again, so its
                // net change is zero; a card from elsewhere gains the score.
                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2)
                    || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4))
                    subtractWasteScore();
                addMove();
                addWasteScore();
                moveHeldCardTo(stack);
                return true;
            }
        }
        Stack stack = null;
        // Rank 13 goes to the first empty tableau pile. Any other card goes to the fitting pile
        // with the highest countCards(1), keeping the earlier pile on ties.
        if (heldCard.rank == 13) {
            for (Stack s : tableauStacks) {
                if (s.isEmpty()) {
                    stack = s;
                    break;
                }
            }
        }
        else {
            for (Stack s : tableauStacks) {
                if (s.lastCard != null && !heldCard.isSameColor(s.lastCard) && s.lastCard.isOneRankAbove(heldCard)
                    && (stack == null || s.countCards(1) > stack.countCards(1)))
                    stack = s;
            }
        }
        if (stack != null) {
            pushUndoState();
            // Only the foundation penalty applies here; tableau moves add no score.
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2)
                || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4))
                subtractWasteScore();
            addMove();
            moveHeldCardTo(stack);
            return true;
        }
        return false;
    }

    @Override
    public void dropCard(Card card, Stack stack2) {
        Debugging.logDebug(getLogTag(), "dropCard, card=" + card + ", destStack=" + stack2);
        // A drop is replayed as a tap: the dropped card becomes the held card and the destination
        // is tapped. tapToPlay is switched off for the duration and restored afterwards.
        card.setDidMove(true);
        if (!hasStarted())
            broadcastStartGame();
        boolean tapToPlay = this.tapToPlay;
        this.tapToPlay = false;
        setHeldCard(card);
        // A stock card dropped on the waste is handled as a stock tap, which clears the held card
        // and draws from the stock.
        if (card.stack.equals(stock) && stack2.equals(waste))
            touchOnStock();
        else
            onStackTapped(stack2, stack2.lastCard);
        this.tapToPlay = tapToPlay;
    }

}
