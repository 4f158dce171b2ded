/*
 * Runs Monte Carlo on a 5x5 grid of 25 tableau piles, numbered row by row so that pile index = row
 * * 5 + column. initialDeal puts one face-up card on each pile and sends the rest to the stock.
 * One tap holds a card, and a second tap on a same-rank card in an adjacent cell sends both cards
 * to the waste, which serves as the foundation. moveStockToWaste shifts the remaining cards
 * forward in reading order to close gaps, then refills the empty cells at the end from the stock.
 * onLayoutTablet and the adjacency table in playCardToWaste both depend on that row-major
 * numbering.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

/**
 * Monte Carlo solitaire: adjacent pairs are removed from a 5x5 grid.
 */
public class MonteCarlo extends Doublets
{
    /**
     * The stock is created with type 16 and zero offsets, so its cards lie exactly on one another,
     * and autoFlip is off so nothing turns over by itself.
     */
    @Override
    protected void createStock(android.content.Context context)
    {
        stock = createStack(context, 16);
        stock.shownOffsetY = 0;
        stock.hiddenOffsetY = 0;
        stock.autoFlip = false;
    }

    /**
     * Closes the gaps in the grid and fills the vacancies from the stock.
     */
    @Override
    protected void moveStockToWaste()
    {
        // The selection is cleared before the early return below, so this call always cancels a
        // half-made pair.
        clearHeldCard();

        // leftAlignLast ends up true only when no tableau pile is empty; a full grid has nothing
        // to compact or refill, so the method returns without pushing an undo state or counting a
        // move.
        boolean leftAlignLast = true;
        for (Stack stack : tableauStacks)
        {
            if (stack.isEmpty())
                leftAlignLast = false;
        }

        if (leftAlignLast)
        {
        	return;
        }

        // The undo state is pushed once, before both compaction and dealing, so one undo step
        // covers the whole rearrangement.
        pushUndoState();

        // Completely left-align the piles.
        boolean changed = true;
        // Each pass finds the first empty pile and moves the first card after it into that gap;
        // !changed then ends the pass and the loop starts again. Example, with piles 0 and 2
        // empty, 1 and 3 filled and every pile from 4 on empty: pass one moves 1 to 0, pass two
        // moves 3 to 1, and pass three finds empty pile 2 with nothing after it, which ends the
        // loop. Cards keep their reading order and all gaps end at the highest indices.
        while (changed)
        {
            changed = false;
            Stack firstStack = null;
            // The bound of 25 depends on the grid built in layoutGame; with fewer stacks get()
            // would throw.
            for (int i = 0; i < 25 && !changed; i++)
            {
                Stack nextStack = tableauStacks.get(i);
                if (firstStack == null && nextStack.isEmpty())
                    firstStack = nextStack;
                if (firstStack != null && !nextStack.isEmpty())
                {
                    changed = true;
                    moveCardSequence(nextStack.lastCard, firstStack, 1, true);
                }
            }
        }

        // Deal cards into vacancies
        if (!stock.isEmpty())
        {
            // After compaction the empty piles are the last ones, so stock cards fill them in
            // reading order; the inner stock check stops dealing once the stock runs out and
            // leaves the later cells empty.
            for (Stack tableauStack : tableauStacks)
            {
                if (tableauStack.isEmpty() && !stock.isEmpty())
                {
                    moveCardAnimated(stock.lastCard, tableauStack, 1);
                }
            }
        }

        // One sound and one move are recorded for the whole operation, however many cards were
        // shifted or dealt.
        Utils.playSound(R.raw.pop);
        addMove();
    }

    /**
     * Override layoutGame completely. 
     */
    @Override
    public void layoutGame()
    {
        // Rebuilds every pile from scratch: views, lists and nextStackId are reset first so that
        // repeated calls do not add piles on top of the old ones.
        Debugging.logDebug(getLogTag(), "layoutGame()");
        GameBoard gameBoard = QuabetraApp.getGameBoard();
        android.content.Context context = gameBoard.getContext();
        gameBoard.removeAllViews();
        tableauStacks.clear();

        // Create all stacks and add them to the board
        // Tableaus, in index order.
        stacks.clear();
        nextStackId = 0;
        // Exactly 25 tableau piles are created, matching the 25-cell loops in moveStockToWaste and
        // onLayoutTablet and the indices 0 to 24 in the adjacency switch of playCardToWaste.
        for (int i = 0; i < 25; i ++)
        {
            Stack stack = createStack(context, 0);
            stack.shownOffsetY = 0;
            tableauStacks.add(stack);
        }
        // Stock
        createStock(context);

        // Foundation, takes the removed pairs.
        waste = createStack(context, 15);
        waste.shownOffsetY = 0;
        waste.hiddenOffsetY = 0;
        waste.autoFlip = false;
        waste.targetCount = 52;

        applyLayout(false);
        // posX and posY copy the stock's position as it stands after applyLayout has run.
        posX = stock.position.x;
        posY = stock.position.y;
    }

    @Override
    protected void playCardToWaste(Stack pile, Card firstCard)
    {
        // First tap: nothing is held yet, so the top card of the tapped pile is selected and
        // nothing moves.
        if (heldCard == null)
        {
            setHeldCard(pile.lastCard);
            return;
        }
        if (firstCard == null)
        {
            return;
        }
        if (!firstCard.isSameRank(heldCard))
        {
            /* Not a pair: hold the tapped card instead. */
            setHeldCard(firstCard);
            return;
        }

        /* Only neighbouring grid positions may form a pair. */
        Stack srcPile = heldCard.stack;
        // Both indices are positions in the row-major grid; indexOf gives -1 for a pile outside
        // tableauStacks, which reaches the default branch, and a held card outside the grid
        // matches no case list and is rejected the same way.
        int destIndex = tableauStacks.indexOf(pile);
        int heldIndex = tableauStacks.indexOf(srcPile);
        // Each case lists the cells horizontally, vertically or diagonally adjacent to destIndex:
        // three for a corner, five for an edge and eight for an inner cell. Example: destIndex 12
        // (row 2, column 2) accepts 6, 7, 8, 11, 13, 16, 17 and 18. No cell lists itself, so
        // tapping the held card's own cell only resets the selection.
        switch(destIndex)
        {
            case 0:
                if (heldIndex != 1 && heldIndex != 6 && heldIndex != 5)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 1:
                if (heldIndex != 0 && heldIndex != 5 && heldIndex != 6 && heldIndex != 7 && heldIndex != 2)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 2:
                if (heldIndex != 1 && heldIndex != 6 && heldIndex != 7 && heldIndex != 8 && heldIndex != 3)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 3:
                if (heldIndex != 2 && heldIndex != 7 && heldIndex != 8 && heldIndex != 9 && heldIndex != 4)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 4:
                if (heldIndex != 3 && heldIndex != 8 && heldIndex != 9)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 5:
                if (heldIndex != 0 && heldIndex != 1 && heldIndex != 6 && heldIndex != 11 && heldIndex != 10)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 6:
                if (heldIndex != 1 && heldIndex != 2 && heldIndex != 7 && heldIndex != 12 && heldIndex != 11 && heldIndex != 10 && heldIndex != 5 && heldIndex != 0)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 7:
                if (heldIndex != 2 && heldIndex != 3 && heldIndex != 8 && heldIndex != 13 && heldIndex != 12 && heldIndex != 11 && heldIndex != 6 && heldIndex != 1)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 8:
                if (heldIndex != 3 && heldIndex != 4 && heldIndex != 9 && heldIndex != 14 && heldIndex != 13 && heldIndex != 12 && heldIndex != 7 && heldIndex != 2)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 9:
                if (heldIndex != 4 && heldIndex != 14 && heldIndex != 13 && heldIndex != 8 && heldIndex != 3)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 10:
                if (heldIndex != 5 && heldIndex != 6 && heldIndex != 11 && heldIndex != 16 && heldIndex != 15)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 11:
                if (heldIndex != 6 && heldIndex != 7 && heldIndex != 12 && heldIndex != 17 && heldIndex != 16 && heldIndex != 15 && heldIndex != 10 && heldIndex != 5)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 12:
                if (heldIndex != 7 && heldIndex != 8 && heldIndex != 13 && heldIndex != 18 && heldIndex != 17 && heldIndex != 16 && heldIndex != 11 && heldIndex != 6)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 13:
                if (heldIndex != 8 && heldIndex != 9 && heldIndex != 14 && heldIndex != 19 && heldIndex != 18 && heldIndex != 17 && heldIndex != 12 && heldIndex != 7)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 14:
                if (heldIndex != 9 && heldIndex != 19 && heldIndex != 18 && heldIndex != 13 && heldIndex != 8)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 15:
                if (heldIndex != 10 && heldIndex != 11 && heldIndex != 16 && heldIndex != 21 && heldIndex != 20)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 16:
                if (heldIndex != 11 && heldIndex != 12 && heldIndex != 17 && heldIndex != 22 && heldIndex != 21 && heldIndex != 20 && heldIndex != 15 && heldIndex != 10)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 17:
                if (heldIndex != 12 && heldIndex != 13 && heldIndex != 18 && heldIndex != 23 && heldIndex != 22 && heldIndex != 21 && heldIndex != 16 && heldIndex != 11)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 18:
                if (heldIndex != 13 && heldIndex != 14 && heldIndex != 19 && heldIndex != 24 && heldIndex != 23 && heldIndex != 22 && heldIndex != 17 && heldIndex != 12)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 19:
                if (heldIndex != 14 && heldIndex != 24 && heldIndex != 23 && heldIndex != 18 && heldIndex != 13)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 20:
                if (heldIndex != 15 && heldIndex != 16 && heldIndex != 21)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 21:
                if (heldIndex != 16 && heldIndex != 17 && heldIndex != 22 && heldIndex != 20 && heldIndex != 15)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 22:
                if (heldIndex != 17 && heldIndex != 18 && heldIndex != 23 && heldIndex != 21 && heldIndex != 16)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 23:
                if (heldIndex != 18 && heldIndex != 19 && heldIndex != 24 && heldIndex != 22 && heldIndex != 17)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            case 24:
                if (heldIndex != 19 && heldIndex != 23 && heldIndex != 18)
                {
                    setHeldCard(firstCard);
                    return;
                }
                break;
            default:
                setHeldCard(firstCard);
                return;
        }

        // Permitted. Move both cards onto the foundation.
        pushUndoState();
        moveCardAnimated(heldCard, waste, 1);
        clearHeldCard();
        addMove();
        addWasteScore();
        // pile.firstCard is the tapped card, because deal, compaction and refill each put a single
        // card into a grid pile.
        moveCardAnimated(pile.firstCard, waste, 1);
        addMove();
        addWasteScore();
    }

    @Override
    public int getGameType()
    {
        return 14;
    }

    @Override
    public boolean supportsAutoplay()
    {
        return false;
    }

    @Override
    public double getMaxCardScale()
    {
        return 1F;
    }

    @Override
    protected String getLogTag()
    {
        return "MonteCarlo";
    }

    @Override
    protected void onLayoutPhone(boolean animated)
    {
        // Reuses the tablet grid, then pushes the waste left and the stock right by 1.5
        // largePadding each, keeping both at the middle-row height that onLayoutTablet gave the
        // waste.
        onLayoutTablet(animated);
        int y = waste.position.y;
        waste.setPosition(waste.position.x - (int) (Constants.largePadding * 1.5), y, animated);
        stock.setPosition(stock.position.x + (int) (Constants.largePadding * 1.5), y, animated);
    }

    @Override
    protected void initialDeal()
    {
        Debugging.logDebug(getLogTag(), "initialDeal()");
        if (deck == null)
        {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
            return;
        }

        boolean animateDeal = Preferences.isDealAnimation();

        Utils.playSound(R.raw.flick);

        // With animation the piles get deal indices 1 to 25 in grid order; without it every card
        // gets 0.
        int dealIter = animateDeal ? 1 : 0;
        for (Stack pile : tableauStacks)
        {
            dealFaceUpCard(pile, animateDeal ? dealIter++ : 0);
        }

        // Every remaining card goes straight onto the stock without animation; the loop ends when
        // popTop returns null.
        Card card = deck.popTop();
        while (card != null)
        {
            stock.addCard(card);
            card = deck.popTop();
        }

        subtractDeckPenalty(1);
        broadcastStatusUpdate();

        // dealCompleteListener runs once the deal animations finish, or at once when the deal is
        // not animated, so in both cases it runs after the grid is filled.
        if (animateDeal)
        {
            QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
        }
        else
        {
            dealCompleteListener.onAnimationComplete();
        }
    }

    @Override
    protected void onLayoutTablet(boolean animated)
    {
        // The grid counts five largePadding columns and five extraLargePadding rows, with four
        // mediumPadding gaps in each direction.
        int gridWidth = Constants.largePadding * 5 + Constants.mediumPadding * 4;
        int gridHeight = Constants.extraLargePadding * 5 + Constants.mediumPadding * 4;
        int boardHeight = QuabetraApp.getGameBoard().getBoardHeight();
        // The grid is centred vertically; on a board shorter than the grid it starts at
        // mediumPadding instead of at a negative top.
        int gridTop = boardHeight / 2 - gridHeight / 2;
        if (gridTop < 0)
            gridTop = Constants.mediumPadding;
        int index = 0;
        // j walks the rows and i the columns while index runs from 0 to 24, so the cell at row j,
        // column i gets index j * 5 + i, which is the numbering that the adjacency cases in
        // playCardToWaste assume.
        for (int j = 0; j < 5; j++)
        {
        	int gridLeft = Utils.getScreenWidth() / 2 - gridWidth / 2;
            for (int i = 0; i < 5; i++)
            {
                Stack stack = tableauStacks.get(index++);
                stack.setPosition(gridLeft, gridTop, animated);
                gridLeft += Constants.largePadding + Constants.mediumPadding;
            }
            gridTop += Constants.extraLargePadding + Constants.mediumPadding;
        }

        // Pile 10 opens the middle row. The waste sits one card plus two gaps to the left of the
        // grid and the stock two gaps to its right, both level with that row.
        Stack leftPile = tableauStacks.get(10);
        int top = leftPile.position.y;
        waste.setPosition(Utils.getScreenWidth() / 2 - gridWidth / 2 - Constants.largePadding - Constants.mediumPadding * 2, top, animated);
        stock.setPosition(Utils.getScreenWidth() / 2 + gridWidth / 2 + Constants.mediumPadding * 2, top, animated);
    }

    @Override
    public int getTableauWidth()
    {
        // 8 interstices plus 7 cards.
        return 8 * Constants.mediumPadding + 7 * Constants.largePadding;
    }
}
