package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

/**
 * Doublets is a pairing game: two Tableau cards of the same rank are moved together
 * onto the waste pile, and emptied Tableau Stacks are refilled from the Stock.
 */
public class Doublets extends Golf {

	/**
	 * The five Tableau Stacks beyond column1 to column7 that this game adds, making twelve in all.
	 */
	protected Stack tableauEight;
	protected Stack tableauNine;
	protected Stack tableauTen;
	protected Stack tableauEleven;
	protected Stack tableauTwelve;

	@Override
	protected int getCardOffset() {
		return Utils.dpToPixels(3.0);
	}

	/**
	 * Layout stacks here.
	 */
	@Override
	public void layoutGame() {
		Debugging.logDebug(getLogTag(), "layoutGame()");
		// Vertical offset between cards.
		int offsetY = getCardOffset();
		// Clear the game board.
		GameBoard gameBoard = QuabetraApp.getGameBoard();
		Context context = gameBoard.getContext();
		gameBoard.removeAllViews();

		// Create the Tableau.
		tableauStacks.clear();
		stacks.clear();
		// Resetting the counter on every reset makes ids follow creation order, so the order of
		// the createStack calls below fixes each Stack's id.
		nextStackId = 0;
		column1 = createStack(context, 0);
		column1.shownOffsetY = offsetY;
		tableauStacks.add(column1);
		column2 = createStack(context, 0);
		column2.shownOffsetY = offsetY;
		tableauStacks.add(column2);
		column3 = createStack(context, 0);
		column3.shownOffsetY = offsetY;
		tableauStacks.add(column3);
		column4 = createStack(context, 0);
		column4.shownOffsetY = offsetY;
		tableauStacks.add(column4);
		column5 = createStack(context, 0);
		column5.shownOffsetY = offsetY;
		tableauStacks.add(column5);
		column6 = createStack(context, 0);
		column6.shownOffsetY = offsetY;
		tableauStacks.add(column6);
		column7 = createStack(context, 0);
		column7.shownOffsetY = offsetY;
		tableauStacks.add(column7);
		tableauEight = createStack(context, 0);
		tableauEight.shownOffsetY = offsetY;
		tableauStacks.add(tableauEight);
		tableauNine = createStack(context, 0);
		tableauNine.shownOffsetY = offsetY;
		tableauStacks.add(tableauNine);
		tableauTen = createStack(context, 0);
		tableauTen.shownOffsetY = offsetY;
		tableauStacks.add(tableauTen);
		tableauEleven = createStack(context, 0);
		tableauEleven.shownOffsetY = offsetY;
		tableauStacks.add(tableauEleven);
		tableauTwelve = createStack(context, 0);
		tableauTwelve.shownOffsetY = offsetY;
		tableauStacks.add(tableauTwelve);
		// Create the Stock pile.
		createStock(context);
		// Create the waste pile.
		waste = createStack(context, 15);
		waste.shownOffsetY = 0;
		waste.hiddenOffsetY = 0;
		waste.autoFlip = false;
		// 52 is the whole deck: every card ends up on the waste once all pairs are played.
		waste.targetCount = 52;
		// Layout all the Stacks.
		applyLayout(false);
		// Debugging.
		for (Stack stack : tableauStacks) {
			Debugging.logDebug(getLogTag(), "Table: " + stack.stackId);
		}
		Debugging.logDebug(getLogTag(), "Stock: " + stock.stackId);
		Debugging.logDebug(getLogTag(), "Waste: " + waste.stackId);
		// Remember the position of the Stock.
		posX = stock.position.x;
		posY = stock.position.y;
	}

	/**
	 * Called when the user taps on a Card. A pair of Cards of the same rank
	 * is moved to the waste pile.
	 *
	 * @param fromStack The Stack that was tapped.
	 * @param moveCard  The Card being moved.
	 */
	@Override
	protected void playCardToWaste(Stack fromStack, Card moveCard) {
		if (moveCard == null) {
			return;
		}
		// Only the uncovered last card of a Stack can be picked or paired.
		if (moveCard.nextCard != null) {
			return;
		}
		if (heldCard == null) {
			// There are no cards in hand.
			setHeldCard(moveCard);
			return;
		}
		if (heldCard.equals(moveCard)) {
			// We've tapped on the same Card.
			return;
		}
		// A pair must come from two different Stacks.
		if (heldCard.stack.equals(moveCard.stack)) {
			// Same Stack.
			return;
		}
		// A tap on a card of another rank moves the selection to that card rather than clearing
		// it.
		if (heldCard.rank != moveCard.rank) {
			// Ranks don't match.
			setHeldCard(moveCard);
			return;
		}
		// So we have a Card in hand, and another Card which can be
		// paired with it. Place both Cards from their current position to the waste pile.
		Stack handStack = heldCard.stack;
		// Pushed once before either card moves, so a single undo restores the whole pair.
		pushUndoState();

		// Move the first Card.
		heldCard.bringToFront();
		moveCardAnimated(heldCard, waste, 1);
		clearHeldCard();
		// Each card of a pair counts as its own move and waste score, so one pair adds two of
		// each.
		addMove();
		addWasteScore();

		// Move the second Card
		moveCard.bringToFront();
		moveCardAnimated(moveCard, waste, 1);
		addMove();
		addWasteScore();
		clearHeldCard();

		// Refill the emptied Stacks from the stock.
		if (stock != null && stock.lastCard != null) {
			// The held card's Stack is refilled first. One Stock card goes to each emptied Stack.
			if (handStack.isEmpty()) {
				stock.lastCard.bringToFront();
				moveCardAnimated(stock.lastCard, handStack, 1);
			}
			// stock.lastCard is checked again because the first refill may have taken the last
			// Stock card.
			if (fromStack.isEmpty() && stock.lastCard != null) {
				stock.lastCard.bringToFront();
				moveCardAnimated(stock.lastCard, fromStack, 1);
			}
		}
	}

	@Override
	public int getGameType() {
		return 24;
	}

	@Override
	public double getMaxCardScale() {
		if (Utils.isTablet() && Utils.isLandscape()) {
			return 0.9;
		}
		return 1.0;
	}

	@Override
	protected String getLogTag() {
		return "Doublets";
	}

	/**
	 * Moves the stacks into position, after having been created with layoutGame().
	 *
	 * @param animate true to animate the movement.
	 */
	@Override
	protected void onLayoutPhone(boolean animate) {
		int gridSpace = Utils.dpToPixels(10.0);
		// Four card widths plus three gaps. For example, with largePadding 60 px and gridSpace 30
		// px, tableWidth = 240 + 90 = 330, so the grid starts 165 px left of the screen centre.
		int tableWidth = Constants.largePadding * 4 + gridSpace * 3;
		int left = Constants.smallPadding;
		int stepY = Utils.dpToPixels(3.0);
		int height = QuabetraApp.getGameBoard().getBoardHeight();
		int top = Utils.dpToPixels(16.0);
		left = Utils.getScreenWidth() / 2 - tableWidth / 2;
		column1.setPosition(left, top, animate);
		left = column1.position.x + Constants.largePadding + gridSpace;
		column2.setPosition(left, top, animate);
		left = column2.position.x + Constants.largePadding + gridSpace;
		column3.setPosition(left, top, animate);
		left = column3.position.x + Constants.largePadding + gridSpace;
		column4.setPosition(left, top, animate);
		// Row step is one card height plus three 3 dp fan offsets for the four dealt cards, plus a
		// gap. stepY matches getCardOffset.
		top = top + Constants.extraLargePadding + stepY * 3 + gridSpace;
		left = Utils.getScreenWidth() / 2 - tableWidth / 2;
		column5.setPosition(left, top, animate);
		left = column5.position.x + Constants.largePadding + gridSpace;
		column6.setPosition(left, top, animate);
		left = column6.position.x + Constants.largePadding + gridSpace;
		column7.setPosition(left, top, animate);
		left = column7.position.x + Constants.largePadding + gridSpace;
		tableauEight.setPosition(left, top, animate);
		top = top + Constants.extraLargePadding + stepY * 3 + gridSpace;
		left = Utils.getScreenWidth() / 2 - tableWidth / 2;
		tableauNine.setPosition(left, top, animate);
		left = tableauNine.position.x + Constants.largePadding + gridSpace;
		tableauTen.setPosition(left, top, animate);
		left = tableauTen.position.x + Constants.largePadding + gridSpace;
		tableauEleven.setPosition(left, top, animate);
		left = tableauEleven.position.x + Constants.largePadding + gridSpace;
		tableauTwelve.setPosition(left, top, animate);

		// Stock and waste sit on the board's vertical centre, to the left and right of the grid.
		left = Utils.getScreenWidth() / 2 - tableWidth / 2 - Constants.largePadding * 3;
		top = height / 2 - Constants.extraLargePadding / 2;
		stock.setPosition(left, top, animate);

		left = Utils.getScreenWidth() / 2 + tableWidth / 2 + Constants.largePadding * 2;
		waste.setPosition(left, top, animate);
	}

	/**
	 * Perform the initial deal: 4 cards on each Tableau Stack, the rest on the Stock.
	 */
	@Override
	protected void initialDeal() {
		Debugging.logDebug(getLogTag(), "initialDeal()");
		if (deck == null) {
			Debugging.logError(getLogTag(), "initialDeal(), deck == null");
			return;
		}
		final int punishment = 1;
		boolean animate = Preferences.isDealAnimation();
		int delay = 1;
		Utils.playSound(R.raw.card_turn);
		// 12 Stacks × 4 = 48 cards. With a 52-card deck, four are left for the Stock. delay grows
		// by one per card to stagger the deal, and stays 0 when not animated.
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(column1, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(column2, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(column3, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(column4, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(column5, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(column6, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(column7, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(tableauEight, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(tableauNine, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(tableauTen, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(tableauEleven, animate ? delay++ : 0);
		}
		for (int i = 0; i < 4; i++) {
			dealFaceUpCard(tableauTwelve, animate ? delay++ : 0);
		}
		// Distribute the rest to the stock pile.
		Card card = deck.popTop();
		while (card != null) {
			// Add the Card to the stock.
			stock.addCard(card);
			card = deck.popTop();
		}
		subtractDeckPenalty(punishment);
		broadcastStatusUpdate();
		// When animated, the deal completes through the listener once the animations end.
		// Otherwise it completes at once.
		if (animate) {
			QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
		} else {
			dealCompleteListener.onAnimationComplete();
		}
	}

	/**
	 * Moves the stacks into position, after having been created with layoutGame().
	 *
	 * @param animate true to animate the movement.
	 */
	@Override
	protected void onLayoutTablet(boolean animate) {
		int gridSpace = Utils.dpToPixels(10.0);
		int tableWidth = Constants.largePadding * 4 + gridSpace * 3;
		int top = Utils.dpToPixels(16.0);
		int left = Utils.getScreenWidth() / 2 - Constants.largePadding / 2;
		stock.setPosition(left, top, animate);
		left = Utils.getScreenWidth() / 2 - tableWidth / 2;
		// On tablets the Stock sits centred above the grid and the waste centred below it.
		top = top + Constants.extraLargePadding + Utils.dpToPixels(30.0);
		column1.setPosition(left, top, animate);
		left = column1.position.x + Constants.largePadding + gridSpace;
		column2.setPosition(left, top, animate);
		left = column2.position.x + Constants.largePadding + gridSpace;
		column3.setPosition(left, top, animate);
		left = column3.position.x + Constants.largePadding + gridSpace;
		column4.setPosition(left, top, animate);
		top = top + Constants.extraLargePadding + Utils.dpToPixels(3.0) * 3 + gridSpace;
		left = Utils.getScreenWidth() / 2 - tableWidth / 2;
		column5.setPosition(left, top, animate);
		left = column5.position.x + Constants.largePadding + gridSpace;
		column6.setPosition(left, top, animate);
		left = column6.position.x + Constants.largePadding + gridSpace;
		column7.setPosition(left, top, animate);
		left = column7.position.x + Constants.largePadding + gridSpace;
		tableauEight.setPosition(left, top, animate);
		top = top + Constants.extraLargePadding + Utils.dpToPixels(3.0) * 3 + gridSpace;
		left = Utils.getScreenWidth() / 2 - tableWidth / 2;
		tableauNine.setPosition(left, top, animate);
		left = tableauNine.position.x + Constants.largePadding + gridSpace;
		tableauTen.setPosition(left, top, animate);
		left = tableauTen.position.x + Constants.largePadding + gridSpace;
		tableauEleven.setPosition(left, top, animate);
		left = tableauEleven.position.x + Constants.largePadding + gridSpace;
		tableauTwelve.setPosition(left, top, animate);
		top = top + Constants.extraLargePadding + Utils.dpToPixels(3.0) * 3 + Utils.dpToPixels(30.0);
		left = Utils.getScreenWidth() / 2 - Constants.largePadding / 2;
		waste.setPosition(left, top, animate);
	}

	@Override
	public boolean supportsAutoplay() {
		return false;
	}

	@Override
	public int getTableauWidth() {
		return Constants.largePadding * 5;
	}

	/**
	 * Cards in Doublets are never moved on their own.
	 *
	 * @param card The card to be moved.
	 * @return always false.
	 */
	@Override
	public boolean canMoveCard(Card card) {
		// Cards are never dragged in this game. Play happens only through taps that pair cards.
		return false;
	}

	/**
	 * Returns true if the deck still has cards and the waste pile is complete.
	 *
	 * @param animate true if we can animate.
	 * @return false while busy animating, or if the deck is missing or empty.
	 */
	@Override
	public boolean isGameWon(boolean animate) {
		if (animate && QuabetraApp.isBusy()) {
			return false;
		}
		if (deck == null || deck.isEmpty()) {
			return false;
		}
		// Only a complete waste reports true. A partly filled one reports false even when the deck
		// still has cards.
		if (waste.isComplete()) {
			return true;
		}
		return false;
	}

	/**
	 * Left empty so the inherited Stock-to-waste move does nothing here. Stock cards reach the
	 * Tableau only through the refills in playCardToWaste.
	 */
	@Override
	protected void moveStockToWaste() {
	}
}
