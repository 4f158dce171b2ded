/*
 * Sets up and deals a ten-column, two-deck Spider game on top of Spiderling4Suits. layoutGame
 * builds the board's stacks, and initialDeal fills the tableau and parks the leftover cards in the
 * foundation stacks. Three overrides judge same-suit descending runs. layoutGame must run first,
 * because the deal indexes tableauStacks 0 to 9 and fills foundations through findOpenFoundation.
 */
package com.quabetra.solitaire.game;

import android.content.Context;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

public class Spider4Suit extends Spiderling4Suits {

	/**
	 * Setup game layout.
	 */
	@Override
	public void layoutGame() {
		Debugging.logDebug(getLogTag(), "layoutGame()");
		
		GameBoard b = QuabetraApp.getGameBoard();
		Context ctx = b.getContext();
		b.removeAllViews();
		// All stack lists and the id counter are reset, so a re-layout starts again from stack id
		// 0 instead of adding to the previous game's stacks.
		tableauStacks.clear();
		foundationStacks.clear();
		stockStacks.clear();
		stacks.clear();
		nextStackId = 0;

		tapToPlay = isTapToPlay();
		
		for ( int i=0; i<10; i++) {
			tableauStacks.add( createStack(ctx, 17));
		}

		for ( int i=0; i<5; i++) {
			Stack s = createStack(ctx, 0);
			s.shownOffsetY = 0;
			s.hiddenOffsetY = 0;
			s.autoFlip = false;
			s.targetCount = 10;
			foundationStacks.add(s);
		}

		for ( int i=0; i<8; i++) {
			Stack s = createStack(ctx, i==0?17:0);
			s.shownOffsetY = 0;
			s.hiddenOffsetY = 0;
			s.autoFlip = false;
			s.targetCount = 13;
			stockStacks.add(s);
		}
		applyLayout(false);
	}

	/**
	 * Returns true when every card from start down continues a same-suit run.
	 */
	@Override
	protected boolean isSequence(Card start) {
		// A lone card counts as a sequence. For the seven and six of spades followed by the five
		// of hearts, the second link fails the suit check, so the result is false.
		if ( start == null )
			return false;
		
		boolean run = true;
		Card c = start;
		while( true ) {
			if ( c.nextCard == null )
				break;
			
			run = run && c.isOneRankAbove(c.nextCard) && c.suit == c.nextCard.suit;
			c = c.nextCard;
		}
		return run;
	}

	/**
	 * Returns the first card that fails to continue the run. For the eight and seven of spades
	 * followed by the five of hearts, the seven-to-five link fails, c has already moved on to the
	 * five, and the five is returned.
	 */
	@Override
	protected Card findRunEnd(Card start) {
		if ( start == null )
			return null;

		boolean run = true;
		Card c = start;
		while( c != null ) {
			if ( !run )
				break;
			run = run && c.isOneRankAbove(c.nextCard) && c.suit == c.nextCard.suit;
			c = c.nextCard;
		}
		return c;
	}

	/**
	 * Counts the links in the run at the bottom of the column. For a hidden king over a shown
	 * five, four and three of spades, the count is 0 at the five (the king is hidden), 1 at the
	 * four and 2 at the three, so 2 is returned.
	 */
	@Override
	protected int countRunLength(Stack tab) {
		if ( tab == null )
			return 0;
		
		int length = 0;
		Card b = null;
		Card c = tab.firstCard;
		while( c != null ) {
			if ( b != null&& b.faceState == Card.SHOWN && b.isOneRankAbove(c) && b.suit == c.suit ) {
				length += 1;
			} else {
				length = 0;
			}
			b = c;
			c = c.nextCard;
		}
		return length;
	}

	@Override
	protected int getStackSpacing() {
		return Utils.dpToPixels(1.0);
	}
	
	@Override
	public int getGameType() {
		return 50;
	}
	
	@Override
	public int getDeckCount() {
		return 2;
	}
	
	@Override
	public int getColumnCount() {
		return 10;
	}

	@Override
	protected String getLogTag() {
		return "Spider4Suit";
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
		// Columns 0 to 3 get six cards each and columns 4 to 9 get five, 54 in all; with animation
		// on, each card gets the next delay slot.
		for ( int i=0; i<6; i++) {
			Card c = deck.popTop();
			placeCard(c, tableauStacks.get(0), animate?pos++:0);
		}
		for ( int i=0; i<6; i++) {
			Card c = deck.popTop();
			placeCard(c, tableauStacks.get(1), animate?pos++:0);
		}
		for ( int i=0; i<6; i++) {
			Card c = deck.popTop();
			placeCard(c, tableauStacks.get(2), animate?pos++:0);
		}
		for ( int i=0; i<6; i++) {
			Card c = deck.popTop();
			placeCard(c, tableauStacks.get(3), animate?pos++:0);
		}
		for ( int i=0; i<5; i++) {
			Card c = deck.popTop();
			placeCard(c, tableauStacks.get(4), animate?pos++:0);
		}
		for ( int i=0; i<5; i++) {
			Card c = deck.popTop();
			placeCard(c, tableauStacks.get(5), animate?pos++:0);
		}
		for ( int i=0; i<5; i++) {
			Card c = deck.popTop();
			placeCard(c, tableauStacks.get(6), animate?pos++:0);
		}
		for ( int i=0; i<5; i++) {
			Card c = deck.popTop();
			placeCard(c, tableauStacks.get(7), animate?pos++:0);
		}
		for ( int i=0; i<5; i++) {
			Card c = deck.popTop();
			placeCard(c, tableauStacks.get(8), animate?pos++:0);
		}
		for ( int i=0; i<5; i++) {
			Card c = deck.popTop();
			placeCard(c, tableauStacks.get(9), animate?pos++:0);
		}
		// Every card left after the tableau deal is pushed into the foundations; with a 104-card
		// deck that is 50 cards, enough to fill the five ten-card foundations.
		Card c = deck.popTop();
		while( c != null ) {
			Stack s = findOpenFoundation();
			s.pushCard(c, false);
			c = deck.popTop();
		}

		subtractDeckPenalty(2);
		broadcastStatusUpdate();
		// When animated, dealListener runs once the animation ends; otherwise the tableau is
		// flipped at once and flipListener is called directly, so both paths end in the same
		// completion step.
		if ( animate )
			QuabetraApp.addAnimationCompleteListener(dealListener);
		else {
			this.autoFlipTableau();
			flipListener.onAnimationComplete();
		}
	}
}
