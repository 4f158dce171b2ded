/*
 * Runs a seven-column Spider game whose reserve pile is its only foundation stack. layoutGame
 * builds the stacks and stores the foundation's position in posX and posY. initialDeal lays one to
 * seven cards across the columns and pushes the rest onto that foundation; onFoundationEmptied
 * later deals from it, one face-up card per column. Input passes through canMoveCard and
 * canDropCard into onStackChanged, which selects, scores and moves the held card.
 * hasDragRestriction and isHintable share one rule for choosing the best target column.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.graphics.Point;
import android.widget.Toast;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

public class Spiderette extends AbsSpider {

	/**
	 * Picks a target column for the held card and moves it there through onStackChanged. A column
	 * whose last card is one rank higher and of the same suit beats any off-suit match, and
	 * between two same-suit matches the longer countRunLength wins. An off-suit match replaces
	 * only another off-suit match that has a shorter run. With no match, the first empty column is
	 * used; false means no target exists.
	 */
	@Override
	public boolean hasDragRestriction() {
		if ( heldCard == null )
			return false;
		
		Stack longest = null;
		for ( Stack tab : tableauStacks ) {
			if ( tab.lastCard == null ) {
				continue;
			} else if ( heldCard.isSameSuitAs(tab.lastCard) && tab.lastCard.isOneRankAbove(heldCard) ) {
				if ( longest == null ) 
					longest = tab;
				else if ( !heldCard.isSameSuitAs(longest.lastCard) || countRunLength(tab) > countRunLength(longest) )
					longest = tab;
			} else if ( tab.lastCard.isOneRankAbove(heldCard) ) {
				if ( longest == null )
					longest = tab;
				else if ( !heldCard.isSameSuitAs(longest.lastCard) && countRunLength(tab) > countRunLength(longest) )
					longest = tab;
			}
		}
		
		if ( longest == null ) {
			for ( Stack tab : tableauStacks ) {
				if ( tab.isEmpty() ) {
					longest = tab;
					break;
				}
			}
		}
		
		if ( longest != null ) {
			// For an empty column lastCard is null, which sends onStackChanged down its
			// empty-stack branch.
			onStackChanged(longest, longest.lastCard);
			return true;
		}
		return false;
	}

	
	@Override
	public void layoutGame() {
		Debugging.logDebug(getLogTag(), "layoutGame()");
		
		GameBoard b = QuabetraApp.getGameBoard();
		Context ctx = b.getContext();
		b.removeAllViews();
		tableauStacks.clear();
		foundationStacks.clear();
		stockStacks.clear();
		stacks.clear();
		nextStackId = 0;

		tapToPlay = isTapToPlay();
		
		for ( int i=0; i<7; i++) {
			tableauStacks.add( createStack(ctx, 17));
		}

		{
			Stack s = createStack(ctx, 0);
			s.shownOffsetY = 0;
			s.hiddenOffsetY = 0;
			s.autoFlip = false;
			foundationStacks.add(s);
		}

		for ( int i=0; i<4; i++) {
			Stack s = createStack(ctx, i==0?15:0);
			s.shownOffsetY = 0;
			s.hiddenOffsetY = 0;
			s.autoFlip = false;
			s.targetCount = 13;
			stockStacks.add(s);
		}
		applyLayout(false);
		
		// Read after applyLayout, so the values reflect the laid-out position of the foundation.
		Point offset = foundationStacks.get(0).position;
		posX = offset.x;
		posY = offset.y;
	}

	/**
	 * Uses the same target choice as hasDragRestriction but only reports whether a target exists;
	 * nothing is moved.
	 */
	@Override
	protected boolean isHintable(Card target) {
		if ( target == null )
			return false;
		
		Stack longest = null;
		for ( Stack tab : tableauStacks ) {
			if ( tab.lastCard == null ) {
				continue;
			} else if ( target.isSameSuitAs(tab.lastCard) && tab.lastCard.isOneRankAbove(target) ) {
				if ( longest == null ) 
					longest = tab;
				else if ( !target.isSameSuitAs(longest.lastCard) || countRunLength(tab) > countRunLength(longest) )
					longest = tab;
			} else if ( tab.lastCard.isOneRankAbove(target) ) {
				if ( longest == null )
					longest = tab;
				else if ( !target.isSameSuitAs(longest.lastCard) && countRunLength(tab) > countRunLength(longest) )
					longest = tab;
			}
		}
		
		if ( longest == null ) {
			for ( Stack tab : tableauStacks ) {
				if ( tab.isEmpty() ) {
					longest = tab;
					break;
				}
			}
		}
		return longest != null;
	}
	
	@Override
	public int getGameType() {
		return 17;
	}
	
	@Override
	public int getColumnCount() {
		return 7;
	}

	@Override
	protected void onFoundationEmptied() {

		// Deals from the reserve pile: its last card is turned face up and moved to each column in
		// turn, with delays of 10, 20, 30 and so on. The deal stops early if the pile runs out, so
		// with three cards left only the first three columns get one.
		Stack s = findLastOpenFoundation();
		if ( s == null ) {
			Debugging.logDebug(getLogTag(), "touchOnStock(), getNextStockStack() returned null");
			return;
		}

		boolean foundEmpty = false;
		for ( Stack tab : tableauStacks ) {
			if ( tab.isEmpty() ) {
				foundEmpty = true;
				break;
			}
		}
		
		// Dealing is refused while any tableau column is empty.
		if ( foundEmpty ) {
			Toast.makeText(QuabetraApp.getAppContext(), R.string.InvalidMoveNeedEmptyStack, Toast.LENGTH_LONG).show();
			return;
		}
		
		// An empty pile changes nothing and pushes no undo state.
		if ( !s.isEmpty() ) {
			clearHeldCard();
			pushUndoState();
			Utils.playSound(R.raw.carddraw);

			Card target = s.lastCard;
			
			int pos = 10;
			for ( Stack tab : tableauStacks ) {
				if ( target == null )
					break;
				target.setFaceState(Card.SHOWN);				
				tab.moveCardWithDelay(target, pos, false);
				pos += 10;
				target = s.lastCard;
			}
			addMove();
			QuabetraApp.addAnimationCompleteListener(completeRunListener);
		}
	}


	@Override
	protected void onStackChanged( Stack s, Card c ) {

		// ac is the card just above the held card in its source stack. If ac was a shown card one
		// rank higher and of the same suit, the move breaks that suited link, so the waste score
		// is reduced.
		Card ac = heldCard != null ? heldCard.stack.getCardBefore(heldCard) : null;

		if ( s.isEmpty() ) {
			
			if ( heldCard != null ) {	
				pushUndoState();
				if (ac!= null && ac.faceState == Card.SHOWN && ac.isSameSuitAs(heldCard) && ac.isOneRankAbove(heldCard)) {
					subtractWasteScore();
				}
				moveHeldCardTo(s);
				addMove();
				
			} else {
				clearHeldCard();
			}

		} else if( c != null ) {

			if ( c.faceState == Card.HIDDEN ) {
				clearHeldCard();			

			} else if( heldCard != null && s.lastCard.isOneRankAbove(heldCard) ) {
				pushUndoState();
				if (ac!= null && ac.faceState == Card.SHOWN && ac.isSameSuitAs(heldCard) && ac.isOneRankAbove(heldCard)) {
					subtractWasteScore();
				} else if ( heldCard.isSameSuitAs(s.lastCard) ) {
					addWasteScore();
				}
				moveHeldCardTo(s);
				addMove();
				QuabetraApp.addAnimationCompleteListener(completeRunListener);

			} else if( c.nextCard == null ) {
				// If player has selected only 1 card
				// then do not clear the held card.
				setHeldCard( c );

			} else if ( isSequence(c) ) {
				setHeldCard( c );

			} else {
				clearHeldCard();
			}
		}
	}				
	
	@Override
	protected String getLogTag() {
		return "Spiderette";	
	}

	@Override
	protected void initialDeal() {
		Debugging.logDebug(getLogTag(), "initialDeal()");
		
		if ( deck == null ) {
			Debugging.logError(getLogTag(), "initialDeal(), deck == null");
			return;
		}
		
		Utils.playSound(R.raw.deal_cards_0);

		boolean animate = Preferences.isDealAnimation();
		int pos = 1;
		
		// Columns receive 1 to 7 cards, 28 in all; every card left goes onto the single
		// foundation, which is the pile that onFoundationEmptied deals from.
		Card c = deck.popTop();
		placeCard(c, tableauStacks.get(0), animate?pos++:0);
		c = deck.popTop();
		placeCard(c, tableauStacks.get(1), animate?pos++:0);
		c = deck.popTop();
		placeCard(c, tableauStacks.get(1), animate?pos++:0);
		for ( int i=0; i<3; i++) {		
			c = deck.popTop();
			placeCard(c, tableauStacks.get(2), animate?pos++:0);
		}
		for ( int i=0; i<4; i++) {		
			c = deck.popTop();
			placeCard(c, tableauStacks.get(3), animate?pos++:0);
		}
		for ( int i=0; i<5; i++) {			
			c = deck.popTop();
			placeCard(c, tableauStacks.get(4), animate?pos++:0);
		}
		for ( int i=0; i<6; i++) {
			c = deck.popTop();
			placeCard(c, tableauStacks.get(5), animate?pos++:0);
		}
		for ( int i=0; i<7; i++) {
			c = deck.popTop();
			placeCard(c, tableauStacks.get(6), animate?pos++:0);			
		}
		c = deck.popTop();
		Stack s = findOpenFoundation();
		if ( s != null ) {
			while( c != null ) {
				s.pushCard(c, false);
				c = deck.popTop();
			}
		}

		subtractDeckPenalty(1);
		broadcastStatusUpdate();
		if ( animate )
			QuabetraApp.addAnimationCompleteListener(dealListener);
		else {
			this.autoFlipTableau();
			flipListener.onAnimationComplete();
		}
	}

	@Override
	public boolean canMoveCard(Card selected) {
		
		if ( QuabetraApp.isBusy() )
			return false;

		// Cards in the stock stacks and face-down cards can never be picked up.
		if ( stockStacks.contains(selected.stack) || selected.faceState == Card.HIDDEN )
			return false;

		// Only 1 card selected? ok let it pass
		if ( selected.nextCard == null )
			return true;

		return isSequence(selected);
	}


	@Override
	public boolean canDropCard(Card c, Stack destStack) {
		
		Debugging.logError( getLogTag(), 
			"canDropCard, card=" + c + ", destStack=" + destStack);
		
		if ( c.stack.equals(destStack) )
				return false;

		boolean ok = false;
		// Any card may go onto an empty column, or onto a column whose last card is one rank
		// higher, whatever its suit.
		if ( tableauStacks.contains(destStack) && destStack.isEmpty() )
			ok = true;

		else if ( tableauStacks.contains(destStack) && destStack.lastCard != null && destStack.lastCard.isOneRankAbove(c) )
			ok = true;

		return ok;
	}
}
