/*
 * Sets up and deals a two-deck variant built on FortunesFavor. layoutGame clears the board and
 * stack lists, creates eight wasteStacks with a target count of 13, twelve tableauStacks, the
 * stock and the waste, then calls applyLayout and records the stock's position. onLayoutPhone and
 * onLayoutTablet set the screen positions of those stacks, so layoutGame must run before them and
 * before initialDeal. initialDeal gives one card to each tableau stack, moves the rest of the deck
 * to the stock, and then flips the tableau, either at once or after the deal animation ends.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.graphics.Point;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

public class BusyAces extends FortunesFavor {
	@Override
	protected String getLogTag() {
		return "BusyAces";
	}
	
	@Override
	public void layoutGame() {
		Debugging.logDebug(getLogTag(), "layoutGame()");
		GameBoard gb = QuabetraApp.getGameBoard();
		Context c = gb.getContext();
		
		// Remove all previous views
		gb.removeAllViews();
		// Remove all previous stacks
		tableauStacks.clear();
		wasteStacks.clear();
		stacks.clear();
		nextStackId = 0;
					
		// Create new stacks
		tapToPlay = isTapToPlay();
		// Waste
		for (int t = 0; t < 8; t++) {
			Stack s = createStack(c, 1);
			s.targetCount = 13;
			s.shownOffsetY = 0;
			// The order matters: on a phone, indices 0 to 3 form the left column and 4 to 7 the
			// right column.
			wasteStacks.add(s);
		}
		// Tableau
		for (int t = 0; t < 12; t++) {
			Stack s = createStack(c, 17);
			s.shownOffsetY = 0;
			// Both layouts place these as two rows of six, in the order added here.
			tableauStacks.add(s);
		}
		// Stock & waste
		createStock(c);
		createWaste(c);
		
		// Layout
		applyLayout(false);
		
		// Store stock position
		Point position = stock.position;
		posX = position.x;
		posY = position.y;
	}
	
	@Override
	protected void onLayoutPhone(boolean allowAnimation) {
		int padding = Constants.smallPadding;
		int hintCount = getTableauWidth();
		// Used as the side margin for both waste columns.
		int sideHintCount = Constants.tinyPadding;

		// Waste
		int y = padding;
		// Row step of one card height plus 4dp.
		int wpadding = Constants.extraLargePadding + Utils.dpToPixels(4.0);
		for (int t = 0; t < 4; t++) {
			wasteStacks.get(t).setPosition(sideHintCount, y, allowAnimation);
			y += wpadding;
		}
		y = padding;
		// Mirrors the left column: screen width minus one card width minus the same margin.
		int x = Utils.getScreenWidth() - Constants.largePadding - sideHintCount;
		for (int t = 4; t < 8; t++) {
			wasteStacks.get(t).setPosition(x, y, allowAnimation);
			y += wpadding;
		}
		
		// Tableau
		int tpadding = Constants.largePadding + Constants.mediumPadding;
		int stacks = 6;
		// Centers a row of six cards with five gaps; with largePadding 40, mediumPadding 8 and a
		// 480px screen, the row is 280 wide and starts at 240 - 140 = 100.
		x = Utils.getScreenWidth() / 2 - (stacks * Constants.largePadding + (stacks - 1) * Constants.mediumPadding) / 2;
		y = padding;
		int t = 0;
		for (int j = 0; j < 6; j++) {
			tableauStacks.get(t++).setPosition(x, y, allowAnimation);
			x += tpadding;
		}
		// The second row sits one card height plus a gap below the first.
		y += Constants.extraLargePadding + Constants.mediumPadding;
		int xStart = Utils.getScreenWidth() / 2 - (stacks * Constants.largePadding + (stacks - 1) * Constants.mediumPadding) / 2;
		x = xStart;
		for (int j = 0; j < 6; j++) {
			tableauStacks.get(t++).setPosition(x, y, allowAnimation);
			x += tpadding;
		}
		
		// Stock & Waste
		x = Utils.getScreenWidth() / 2 - Constants.largePadding - Constants.mediumPadding / 2;
		y += Constants.extraLargePadding + 2 * Constants.mediumPadding;
		// The reverse layout setting swaps which side the stock and the waste take.
		if (isReverseLayout()) {
			stock.setPosition(x, y, allowAnimation);
			waste.setPosition(x + Constants.largePadding + Constants.mediumPadding, y, allowAnimation);
		} else {
			waste.setPosition(x, y, allowAnimation);
			stock.setPosition(x + Constants.largePadding + Constants.mediumPadding, y, allowAnimation);
		}
	}
	
	@Override
	protected void onLayoutTablet(boolean allowAnimation) {
		int padding = Constants.mediumPadding;
		int hintCount = getTableauWidth();

		// Waste
		int y = QuabetraApp.getGameBoard().getBoardHeight() / 2 - (4 * Constants.extraLargePadding + 4 * padding) / 2;
		// getTableauWidth is eight cards plus seven gaps, so this centers all eight wasteStacks in
		// one row.
		int x = Utils.getScreenWidth() / 2 - hintCount / 2;
		if (y < Constants.smallPadding) y = Constants.smallPadding;
		for (Stack s : wasteStacks) {
			s.setPosition(x, y, allowAnimation);
			x += Constants.largePadding + padding;
		}
		
		// Tableau
		int tpadding = Constants.largePadding + Constants.mediumPadding;
		int stacks = 6;
		x = Utils.getScreenWidth() / 2 - (stacks * Constants.largePadding + (stacks - 1) * Constants.mediumPadding) / 2;
		y += Constants.extraLargePadding + 4 * Constants.mediumPadding;
		int t = 0;
		for (int j = 0; j < 6; j++) {
			tableauStacks.get(t++).setPosition(x, y, allowAnimation);
			x += tpadding;
		}
		y += Constants.extraLargePadding + Constants.mediumPadding;
		int xStart = Utils.getScreenWidth() / 2 - (stacks * Constants.largePadding + (stacks - 1) * Constants.mediumPadding) / 2;
		x = xStart;
		for (int j = 0; j < 6; j++) {
			tableauStacks.get(t++).setPosition(x, y, allowAnimation);
			x += tpadding;
		}
				
		// Stock & Waste
		x = Utils.getScreenWidth() / 2 - Constants.largePadding - Constants.mediumPadding / 2;
		y += Constants.extraLargePadding + 2 * Constants.mediumPadding;
		if (isReverseLayout()) {
			stock.setPosition(x, y, allowAnimation);
			waste.setPosition(x + Constants.largePadding + Constants.mediumPadding, y, allowAnimation);
		} else {
			waste.setPosition(x, y, allowAnimation);
			stock.setPosition(x + Constants.largePadding + Constants.mediumPadding, y, allowAnimation);
		}
	}
	
	@Override
	protected void initialDeal() {
		Debugging.logDebug(getLogTag(), "initialDeal()");
		
		// Without a deck there is nothing to deal, so the deal is abandoned after logging.
		if (deck == null) {
			Debugging.logError(getLogTag(), "initialDeal(), deck == null");
			return;
		}

		Utils.playSound(R.raw.card_turn);
		
		boolean animate = Preferences.isDealAnimation();
		int delay = 1;
		
		// Initial deal
		for (Stack s : tableauStacks) {
			Card card = deck.popTop();
			// With animation each card gets the next delay (1 to 12), staggering the deal; without
			// it every card uses 0.
			placeCard(card, s, (animate ? delay++ : 0));
		}
		// Remaining cards go to the stock
		for (Card card = deck.popTop(); card != null; card = deck.popTop()) {
			stock.addCard(card);
		}
				
		// Penalty
		subtractDeckPenalty(1);
		broadcastStatusUpdate();
	
		// Flip cards when deal finished
		if (animate) {
			QuabetraApp.addAnimationCompleteListener(dealCompleteListener3);
		} else {
			autoFlipTableau();
			flipCompleteListener.onAnimationComplete();
		}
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
	public int getTableauWidth() {
		int padding = Constants.mediumPadding;
		int columns = 8;
		int soffx = Constants.largePadding;
		// With largePadding 40 and mediumPadding 8 this gives 8 × 40 + 7 × 8 = 376.
		return columns * soffx + (columns - 1) * padding;
	}
	
	@Override
	public int getGameType() {
		return 44;
	}
}
