/*
 * Plays Pas Seul with six tableau piles, four foundations built up by suit and a stock dealt one
 * card at a time to the waste. layoutGame builds the piles and keeps the foundations in
 * wasteStacks, and initialDeal puts one card on each tableau and the rest on the stock.
 * touchOnTableau handles select-then-place taps, hasDragRestriction sends a held card straight to
 * the best target, and canDropCard checks drags. All three accept a card on a non-empty tableau
 * only when it is the other colour and one rank below the top card, while an empty tableau takes
 * any card. Moving a card off a foundation takes back its waste score.
 */
package com.quabetra.solitaire.game;

import android.view.View;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

/** Pas Seul solitaire. */
public class PasSeul extends KlondikeDeal1
{
    @Override
    public boolean hasDragRestriction()
    {
        // With nothing held it returns false and moves nothing; otherwise it plays the held card
        // itself and returns true when the card moved.
        if (heldCard == null)
            return false;

        /* A single held card is played to the foundation first. */
        final Stack foundation;
        // Only a single card (no nextCard) is tried on the foundations; a held run goes straight
        // to the tableau search.
        if (heldCard.nextCard == null)
        {
            /* Check for empty foundation. */
            if (heldCard.rank == 1)
            {
                if (foundation1.isEmpty())
                {
                    foundation = foundation1;
                }
                else if (foundation2.isEmpty())
                {
                    foundation = foundation2;
                }
                else if (foundation3.isEmpty())
                {
                    foundation = foundation3;
                }
                else if (foundation4.isEmpty())
                {
                    foundation = foundation4;
                }
                else
                {
                    foundation = null;
                }
            }
            else if (heldCard.isSameSuitAs(foundation1.lastCard) && heldCard.isOneRankAbove(foundation1.lastCard))
            {
                foundation = foundation1;
            }
            else if (heldCard.isSameSuitAs(foundation2.lastCard) && heldCard.isOneRankAbove(foundation2.lastCard))
            {
                foundation = foundation2;
            }
            else if (heldCard.isSameSuitAs(foundation3.lastCard) && heldCard.isOneRankAbove(foundation3.lastCard))
            {
                foundation = foundation3;
            }
            else if (heldCard.isSameSuitAs(foundation4.lastCard) && heldCard.isOneRankAbove(foundation4.lastCard))
            {
                foundation = foundation4;
            }
            else
            {
                foundation = null;
            }

            if (foundation != null)
            {
                // Play to the foundation
                pushUndoState();
                // A card taken from one foundation to another loses its waste score here and
                // regains it just below, so the total is unchanged.
                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4))
                {
                    subtractWasteScore();
                }
                addMove();
                addWasteScore();
                moveHeldCardTo(foundation);
                return true;
            }
        }

        /* Find the accepting tableau stack with the most cards; the first one wins ties. */
        Stack bestSpace = null;
        // Among piles whose top card is the other colour and one rank above the held card, the one
        // with the larger countCards(1) wins, and the strict > keeps the earlier pile on a tie.
        // Example: with a red 6 held, tableau2 holding three cards and tableau5 holding five, both
        // topped by black 7s, tableau5 is chosen.
        for (Stack spaceStack : tableauStacks)
        {
            final Card topCard = spaceStack.lastCard;
            if (topCard != null && !heldCard.isSameColor(topCard) && topCard.isOneRankAbove(heldCard))
            {
                if (bestSpace == null || spaceStack.countCards(1) > bestSpace.countCards(1))
                {
                    /* Now it's the biggest. */
                    bestSpace = spaceStack;
                }
            }
        }
        // The first empty pile is used only when no pile accepts the card by rank and colour; an
        // empty pile takes any card.
        if (bestSpace == null)
        {
            /* No space, look for empty spot. */
            for (Stack spaceStack : tableauStacks)
            {
                if (spaceStack.isEmpty())
                {
                    bestSpace = spaceStack;
                    break;
                }
            }
        }
        if (bestSpace != null)
        {
            pushUndoState();
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4))
            {
                subtractWasteScore();
            }
            addMove();
            moveHeldCardTo(bestSpace);
            return true;
        }
		// Returns false with the held card neither moved nor cleared.
		return false;
	}

    @Override
    protected void addWastePileSetting(ArrayList list)
    {
        /* Intentionally adds no setting. */
    }

	@Override
	public void layoutGame()
	{
        // Builds the foundations, then the tableaus, then stock and waste. The four foundations
        // are kept in wasteStacks, and canDropCard relies on that list to recognise them.
        Debugging.logDebug(getLogTag(), "layoutGame()");
        GameBoard gameBoard = QuabetraApp.getGameBoard();
        android.content.Context context = gameBoard.getContext();
        gameBoard.removeAllViews();
        // Both lists are emptied before refilling, so a repeated layout keeps neither stale nor
        // duplicate piles.
        tableauStacks.clear();
        wasteStacks.clear();

        // Create all stacks and add them to the board
        stacks.clear();
        nextStackId = 0;
    	tapToPlay = isTapToPlay();
        // Foundations
    	foundation1 = createStack(context, 1);
    	// Each foundation has targetCount 13, the size of one full suit.
    	foundation1.targetCount = 13;
        foundation1.shownOffsetY = 0;

        foundation2 =  createStack(context, 1);
    	foundation2.targetCount = 13;
        foundation2.shownOffsetY = 0;
        
        foundation3 =  createStack(context, 1);
    	foundation3.targetCount = 13;
        foundation3.shownOffsetY = 0;
        
        foundation4 = createStack(context, 1);
    	foundation4.targetCount = 13;
        foundation4.shownOffsetY = 0;
        
        // Tableaus, in index order.
        int count = getTableauStackType(); 
    	tableau1 = createStack(context, count);
    	tableau2 = createStack(context, count);
    	tableau3 = createStack(context, count);
    	tableau4 = createStack(context, count);
    	tableau5 = createStack(context, count);
    	tableau6 = createStack(context, count);
    	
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
        
        // Stock
        createStock(context);

        // Waste
        createWaste(context);

        applyLayout(false);        	
        // posX and posY copy the stock's position after applyLayout.
        posX = stock.position.x;
        posY = stock.position.y;
	}

	@Override
	public int getGameType()
	{
		return 48;
	}

    @Override
    protected int getTableauStackType()
    {
        return 17;
    }

    /**
     * Gives one card width plus one gap; onLayoutTablet uses it to place the waste one slot to the
     * left of the stock.
     */
    @Override
    protected int getWasteFanStep()
    {
    	return Constants.mediumPadding + Constants.largePadding;
    }

    @Override
    public int getColumnCount()
    {
        return 7;
    }

    /**
     * Gives two card heights plus 16dp, the block that onLayoutPhone centres with the waste at its
     * top and the stock at its bottom.
     */
    @Override
    protected int getStockHeight()
    {
        return Constants.extraLargePadding * 2 + Utils.dpToPixels(16);
    }

    @Override
    protected void createStock(android.content.Context context)
    {
        // The stock is a type-0 stack with zero offsets, so its cards sit exactly on one another,
        // and autoFlip is off.
        stock = createStack(context, 0);
        stock.shownOffsetY = 0;
        stock.hiddenOffsetY = 0;
        stock.autoFlip = false;
    }

    @Override
    protected void touchOnStock()
    {
    	// The selection is cleared even when the stock is empty and nothing else happens; an empty
    	// stock is not refilled from the waste here.
    	clearHeldCard();
		if (!stock.isEmpty())
        {
	        pushUndoState();
	        Utils.playSound(R.raw.pop);
	        // bringToFront raises the top card's view above the other views before the card moves
	        // to the waste.
	        stock.lastCard.bringToFront();
	        moveCardSequence(stock.lastCard, waste, 1, true);
	        addMove();
        }
	}

    @Override
    protected void touchOnTableau(Stack stack, Card card)
    {
        // An empty pile takes whatever is held, of any rank or colour; with nothing held, tapping
        // it only clears the selection.
        if (stack.isEmpty())
        {
            /* Plopping down in an empty tableau stack. */
            if (heldCard != null)
            {
                pushUndoState();
                addMove();
                if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4))
                {
                    subtractWasteScore();
                }
                moveHeldCardTo(stack);
            }
            else
            {
                /* Nothing held: just clear the selection. */
                clearHeldCard();
            }                    	
            return;
        }
		if (heldCard == null)
		{
	        // With nothing held, the tapped card becomes the selection.
	        setHeldCard(card);
		}
        else if (!heldCard.isSameColor(stack.lastCard) && stack.lastCard.isOneRankAbove(heldCard))
        {
            // Reached only when the held card is the other colour and one rank below the pile's
            // top card; a card coming from a foundation gives back its waste score.
            pushUndoState();
            addMove();
            if (heldCard.stack.equals(foundation1) || heldCard.stack.equals(foundation2) || heldCard.stack.equals(foundation3) || heldCard.stack.equals(foundation4))
            {
                subtractWasteScore();
            }
            moveHeldCardTo(stack);
        }
		else
		{
	        // Any other tap on a non-empty pile replaces the selection with the tapped card
	        // instead of moving anything.
	        setHeldCard(card);
		}
    }

	@Override
	protected java.lang.String getLogTag() {
		return "PasSeul";
	}

    @Override
    public boolean hasWasteFan()
    {
        return false;
    }

    @Override
    protected void onLayoutPhone(boolean animated)
    {
        // gridHeight is four card heights plus three 2dp steps, and gridTop centres that block on
        // the board but never goes above smallPadding.
        int twoBorders = Constants.extraLargePadding * 4;
        int stockCardsFan = Utils.dpToPixels(2) * 3;
        int padding = Constants.mediumPadding * 5;
        int gridWidth = Constants.largePadding * 6 + padding;
        int gridHeight = twoBorders + stockCardsFan;
        int boardHeight = QuabetraApp.getGameBoard().getBoardHeight();
        int gridTop = boardHeight / 2 - gridHeight / 2;

        if (gridTop < Constants.smallPadding)
        {
            gridTop = Constants.smallPadding;
        }
        // The normal layout puts the foundations in a column at the left edge and the stock and
        // waste at the right; the reverse layout swaps the two sides.
        if (!isReverseLayout())
        {
            int incoming = Constants.tinyPadding;
            foundation1.setPosition(incoming, gridTop, animated);
            // Foundations are stacked downward, each one card height plus 2dp below the one
            // before.
            foundation2.setPosition(incoming, foundation1.position.y + Constants.extraLargePadding + Utils.dpToPixels(2), animated);
            foundation3.setPosition(incoming, foundation2.position.y + Constants.extraLargePadding + Utils.dpToPixels(2), animated);
            foundation4.setPosition(incoming, foundation3.position.y + Constants.extraLargePadding + Utils.dpToPixels(2), animated);
            int unitCenter = Utils.getScreenWidth() - (Constants.largePadding + Constants.tinyPadding);
            int stockTotalHeight2 = getStockHeight();
            // stockHeight centres the getStockHeight block; the waste takes its top, and the stock
            // starts one extraLargePadding above its bottom. With E for extraLargePadding, the
            // stock therefore sits E + 16dp below the waste.
            int stockHeight = boardHeight / 2 - stockTotalHeight2 / 2;
            if (waste != null)
            {
	            waste.setPosition(unitCenter, stockHeight, animated);
            }
	    	stock.setPosition(unitCenter, stockHeight + stockTotalHeight2 - Constants.extraLargePadding, animated);
        }
        else
        {
	    	int unitCenter = Utils.getScreenWidth() - (Constants.largePadding + Constants.tinyPadding);
	    	foundation1.setPosition(unitCenter, gridTop, animated);
	    	foundation2.setPosition(unitCenter, foundation1.position.y + Constants.extraLargePadding + Utils.dpToPixels(2), animated);
	    	foundation3.setPosition(unitCenter, foundation2.position.y + Constants.extraLargePadding + Utils.dpToPixels(2), animated);
	    	foundation4.setPosition(unitCenter, foundation3.position.y + Constants.extraLargePadding + Utils.dpToPixels(2), animated);
	        int gridLeftTableau = Constants.tinyPadding;
	        int stockTotalHeight2 = getStockHeight();
	        int stockHeight = boardHeight / 2 - stockTotalHeight2 / 2;
	    	if (waste != null)
	    	{
	        	waste.setPosition(gridLeftTableau, stockHeight, animated);
	    	}
	    	stock.setPosition(gridLeftTableau, stockHeight + stockTotalHeight2 - Constants.extraLargePadding, animated);
        }

        // Tableaus in a row along the top, centred.
    	int y = Constants.smallPadding;
        // The six tableaus form a row at the top of the board, centred with the same six-card
        // gridWidth, each one card plus one gap to the right of the last.
        int gridLeftTableau = Utils.getScreenWidth() / 2 - gridWidth / 2;
        tableau1.setPosition(gridLeftTableau, y, animated);
        tableau2.setPosition(tableau1.position.x + Constants.largePadding + Constants.mediumPadding, y, animated);
    	tableau3.setPosition(tableau2.position.x + Constants.largePadding + Constants.mediumPadding, y, animated);
    	tableau4.setPosition(tableau3.position.x + Constants.largePadding + Constants.mediumPadding, y, animated);
    	tableau5.setPosition(tableau4.position.x + Constants.largePadding + Constants.mediumPadding, y, animated);
    	tableau6.setPosition(tableau5.position.x + Constants.largePadding + Constants.mediumPadding, y, animated);    	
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
	
	    Utils.playSound(R.raw.flick);

	    boolean animateDeal = Preferences.isDealAnimation();
	
	    int dealIter; 
	    if (animateDeal)
	    {
	        dealIter = 1;	
	    }
	    else
	    {
	    	dealIter = 0;
	    }
	    
    	// One card goes to each tableau in order, with deal indices 1 to 6 when animated.
    	Card card = deck.popTop();
    	placeCard(card, tableau1, animateDeal ? dealIter++ : 0);
    	card = deck.popTop();
    	placeCard(card, tableau2, animateDeal ? dealIter++ : 0);
    	card = deck.popTop();
    	placeCard(card, tableau3, animateDeal ? dealIter++ : 0);
    	card = deck.popTop();
    	placeCard(card, tableau4, animateDeal ? dealIter++ : 0);
    	card = deck.popTop();
    	placeCard(card, tableau5, animateDeal ? dealIter++ : 0);
    	card = deck.popTop();
    	placeCard(card, tableau6, animateDeal ? dealIter++ : 0);

	    // The next card goes on the stock through placeCard, so it is the one that is animated;
	    // every later card is added with its view set to GONE.
	    card = deck.popTop();
	    if (card != null)
	    {
	    	placeCard(card, stock, animateDeal ? dealIter++ : 0);
		    card = deck.popTop();
	    
		    while (card != null)
		    {
		        // The rest of the stock stays hidden.
		        stock.addCard(card);
		        card.setVisibility(View.GONE);
		        card = deck.popTop();
		    }
	    }

	    subtractDeckPenalty(1);
	
	    // Just a single status update here
	    broadcastStatusUpdate();
	
	    // With animation, dealCompleteListener3 runs after the animations end. Otherwise the
	    // stock's top card is made visible here, the tableaus are auto-flipped and
	    // flipCompleteListener is called directly.
	    if (animateDeal)
	    {
	        QuabetraApp.addAnimationCompleteListener(dealCompleteListener3);
	    }
	    else
	    {
	        if (stock.lastCard != null)
	        {
	        	stock.lastCard.setVisibility(View.VISIBLE);
	        }
	        autoFlipTableau();
	        flipCompleteListener.onAnimationComplete();
	    }
	}

    @Override
    protected void onLayoutTablet(boolean animated)
    {
        // Everything along the top uses y = 16dp; the tableau row sits one card height plus four
        // gaps below it.
        int stockTotalHeight = Utils.dpToPixels(16);
        int padding = Constants.mediumPadding * 5;
        int gridWidth = Constants.largePadding * 6 + padding;
        if (!isReverseLayout())
        {
        	// posX here is a local variable that shadows the inherited field, so the position
        	// stored in layoutGame is not changed.
        	int posX = Constants.mediumPadding * 4;
	        foundation1.setPosition(posX, stockTotalHeight, animated);
	        foundation2.setPosition(foundation1.position.x + Constants.largePadding + Constants.mediumPadding, stockTotalHeight, animated);
	        foundation3.setPosition(foundation2.position.x + Constants.largePadding + Constants.mediumPadding, stockTotalHeight, animated);
	        foundation4.setPosition(foundation3.position.x + Constants.largePadding + Constants.mediumPadding, stockTotalHeight, animated);
	
	        // The stock sits posX in from the right edge, and the waste one getWasteFanStep to its
	        // left.
	        int unitCenter = Utils.getScreenWidth() - (Constants.largePadding + posX);
			stock.setPosition(unitCenter, stockTotalHeight, animated);
	        waste.setPosition(unitCenter - getWasteFanStep(), stockTotalHeight, animated);
        }
        else
        {
	        // In the reversed layout the foundation row moves to the right and starts four gaps
	        // before unitCenter, while the stock sits at the left with the waste one card plus a
	        // gap to its right.
	        int unitCenter = Utils.getScreenWidth() - (Constants.largePadding * 4 + Constants.mediumPadding * 3);
	        foundation1.setPosition(unitCenter - Constants.mediumPadding * 4, stockTotalHeight, animated);
	        foundation2.setPosition(foundation1.position.x + Constants.largePadding + Constants.mediumPadding, stockTotalHeight, animated);
	        foundation3.setPosition(foundation2.position.x + Constants.largePadding + Constants.mediumPadding, stockTotalHeight, animated);
	        foundation4.setPosition(foundation3.position.x + Constants.largePadding + Constants.mediumPadding, stockTotalHeight, animated);
	
	        int posX = Constants.mediumPadding * 4;
            stock.setPosition(posX, stockTotalHeight, animated);
			waste.setPosition(posX + Constants.largePadding + Constants.mediumPadding, stockTotalHeight, animated);
        }

        // Tableaus in a centred row below the foundations.
    	int y = foundation1.position.y + Constants.extraLargePadding + Constants.mediumPadding * 4;
        int gridLeftTableau = Utils.getScreenWidth() / 2 - gridWidth / 2;
        // Each tableau is placed one card plus a gap to the right of the previous one, starting
        // from the centred gridLeftTableau.
        for (Stack stack : tableauStacks)
        {
        	stack.setPosition(gridLeftTableau, y, animated);
            gridLeftTableau = stack.position.x + Constants.largePadding + Constants.mediumPadding;
        }
    }
    
	@Override
	public void showCardHints()
    {
        Debugging.logDebug(getLogTag(), "showCardHints()");
        // Hints are shown only once; while cardHints holds cards, a second call returns without
        // changing anything.
        if (!cardHints.isEmpty())
        {
            Debugging.logWarning(getLogTag(), "Hints already shown.");
            return;
        }

        clearHeldCard();

        // Show the stock as the first hint
        if (!stock.isEmpty())
        {
            // The stock's top card is hinted whenever the stock has cards, whether or not a move
            // exists.
            stock.lastCard.highlight();
            cardHints.add(stock.lastCard);
        }

        // Show the tableau cards which can be played
        for (Stack stack : tableauStacks)
        {
            // Each tableau adds at most one hint: its top face-up card if canPlayCard accepts it,
            // or else its last card if tryPlayToFoundation with false and 0 reports a foundation
            // play.
            Card card = stack.getTopFaceUpCard();
        	if (canPlayCard(card))
            {
                card.highlight();
                cardHints.add(card);
            }
            else if (tryPlayToFoundation(stack.lastCard, false, 0))
            {
            	stack.lastCard.highlight();
                cardHints.add(stack.lastCard);
            }
        }
        
        // Show the waste pile card if it can be played.
        if (waste != null)
        {
	        // The waste's top card is hinted only when canPlayCard accepts it.
	        if (canPlayCard(waste.lastCard))
	        {
	            waste.lastCard.highlight();
	            cardHints.add(waste.lastCard);
	        }
        }
	}
	
    /**
     * Six cards and five gaps, the same gridWidth that both layout methods use to centre the
     * tableau row.
     */
    @Override
    public int getTableauWidth()
    {
        // 5 interstices plus 6 cards.
        return 5 * Constants.mediumPadding + 6 * Constants.largePadding;
    }

    @Override
    public boolean canDropCard(Card card, Stack destStack)
    {
        Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);
        if (card == null)
        {
            return false;
        }

        // Drops onto the card's own pile or onto the stock fall through to false, and a card from
        // the stock may go only to the waste.
        if (!card.stack.equals(destStack) && !destStack.equals(stock))
        {
            // Dropping onto the waste only allowed from the stock
            if (card.stack.equals(stock) && !destStack.equals(waste))
            {
                return false;
            }

            // Check the foundation piles
            for (Stack foundationStack : wasteStacks)
            {
                if (foundationStack.equals(destStack))
                {
                    // A run, which has nextCard set, skips the foundation test and falls through
                    // to the tableau checks.
                    if (card.nextCard != null)
                        continue;	/* Cannot drop multiples up. */
                    // && binds tighter than ||, so this reads as (ace and empty foundation) or
                    // (same suit and one rank above the top). Example: the 3 of clubs dropped on a
                    // foundation topped by the 2 of clubs returns true.
                    if (card.rank == 1 && destStack.isEmpty() || card.isSameSuitAs(destStack.lastCard) && card.isOneRankAbove(destStack.lastCard))
                    {
                        // Accept an ace on an empty foundation or the next card of the same suit.
                        return true;
                    }
                }
            }

            // Dropping onto a tableau pile.
            Card destCard = destStack.lastCard;
            // A foundation that rejected the card also reaches this point, but it is not in
            // tableauStacks, so it ends at false.
            if (destCard != null)
            {
                // Nothing may be stacked on an ace.
                if (destCard.rank == 1)
                {
                    return false;
                }

                // Example: a red 9 on a tableau topped by a black 10 is accepted, while a black 9
                // there, or any card on an ace, is not.
                if (tableauStacks.contains(destStack))
                {
                    // Needs the other colour and a top card one rank higher.
                    if (!card.isSameColor(destStack.lastCard) && destStack.lastCard.isOneRankAbove(card))
                    {
                        return true;
                    }
                }
            }
            else if (tableauStacks.contains(destStack) && destStack.isEmpty())
            {
            	// An empty tableau accepts any single card or run.
            	return true;
            }
        }

        return false;
    }
}
