/*
 * Runs a Golf-style solitaire game: seven face-up columns of five cards, a stock, and a single
 * waste pile that every play lands on. layoutGame builds the stacks and must run before
 * initialDeal, which fills the columns, seeds the waste with one card and moves the rest of the
 * deck to the stock. Taps and drags both end in onStackTapped. There, a column's top card goes to
 * the waste through playCardToWaste when it is one rank from the waste's top card, and a stock tap
 * draws through moveStockToWaste. canMoveCard and canDropCard gate drags with the same rank rule,
 * and each successful move pushes undo state first.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.view.View;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class Golf extends Game {

	/**
	 * Created afresh by each layoutGame call; the seven columns are also listed in tableauStacks,
	 * which countCards, onStackTapped and isGameWon use instead of these fields.
	 */
	Stack column1, column2, column3, column4, column5, column6, column7, stock, waste;

	/**
	 * Turns a drag into the same action as a tap: tapToPlay is forced off for the duration and the
	 * card is held so the tap path sees it, then both are restored. A stock card is drawn only
	 * when dropped on the waste; any other card goes through onStackTapped, whose only target is
	 * the waste, so destStack is not consulted for it.
	 */
	@Override
	public void dropCard(Card card, Stack destStack) {
		card.setDidMove(true);

		if (!hasStarted()) {
			broadcastStartGame();
		}

		var tempTapToPlay = this.tapToPlay;

		this.tapToPlay = false;

		setHeldCard(card);

		if (stock != null && card.stack.equals(stock)) {
			if (destStack.equals(waste)) {
				moveStockToWaste();
			}
		} else {
			onStackTapped(card.stack, card);
		}

		// Restored from the saved copy even when nothing moved, so a refused drop leaves tapToPlay
		// as it was.
		this.tapToPlay = tempTapToPlay;

		clearHeldCard();
	}

	/**
	 * Used as shownOffsetY for all seven columns, so cards in a column overlap by half an
	 * extraLargePadding.
	 */
	protected int getCardOffset() {
		return Constants.extraLargePadding / 2;
	}

	/**
	 * Zero offsets pile every stock card at the same spot.
	 */
	protected void createStock(Context context) {
		stock = createStack(context, 0);
		stock.shownOffsetY = 0;
		stock.hiddenOffsetY = 0;
		stock.autoFlip = false;
	}

	/**
	 * Draws the stock's top card onto the waste. An empty stock returns before pushUndoState, so a
	 * tap on it records no undo step and no move.
	 */
	protected void moveStockToWaste() {
		if (stock.isEmpty()) {
			return;
		}

		// Push undo state
		pushUndoState();

		Utils.playSound(R.raw.carddraw);

		// bringToFront raises the drawn card's view above its siblings so it renders over other
		// cards while it travels.
		View lastCard = stock.lastCard;

		if (lastCard != null) {
			lastCard.bringToFront();
			moveCardSequence(stock.lastCard, waste, 1, true);
			addMove();
		}
	}

	// MARK - Game class overrides

	@Override
	public void layoutGame() {
		// Rebuilds the whole board: views and stack lists are cleared and nextStackId is reset
		// before any createStack call, so repeated layouts do not add to the old stacks.
		Debugging.logDebug(getLogTag(), "layoutGame()");

		var gameBoard = QuabetraApp.getGameBoard();
		var context = gameBoard.getContext();

		gameBoard.removeAllViews();

		tableauStacks.clear();
		stacks.clear();
		nextStackId = 0;

		var cardOffset = getCardOffset();

		column1 = createStack(context, 0);
		column1.shownOffsetY = cardOffset;

		column2 = createStack(context, 0);
		column2.shownOffsetY = cardOffset;

		column3 = createStack(context, 0);
		column3.shownOffsetY = cardOffset;

		column4 = createStack(context, 0);
		column4.shownOffsetY = cardOffset;

		column5 = createStack(context, 0);
		column5.shownOffsetY = cardOffset;

		column6 = createStack(context, 0);
		column6.shownOffsetY = cardOffset;

		column7 = createStack(context, 0);
		column7.shownOffsetY = cardOffset;

		// Only the columns go into tableauStacks; stock and waste are kept in their own fields and
		// checked separately.
		tableauStacks.add(column1);
		tableauStacks.add(column2);
		tableauStacks.add(column3);
		tableauStacks.add(column4);
		tableauStacks.add(column5);
		tableauStacks.add(column6);
		tableauStacks.add(column7);

		createStock(context);

		// Like the stock, the waste piles every card at one spot; only its top card matters to the
		// rank rule.
		waste = createStack(context, 0);
		waste.shownOffsetY = 0;
		waste.hiddenOffsetY = 0;
		waste.autoFlip = false;

		applyLayout(false);

		// Read after applyLayout(false) so posX/posY take whatever position the layout gave the
		// stock.
		if (stock != null) {
			posX = stock.position.x;
			posY = stock.position.y;
		}
	}

	/**
	 * Plays a column's top card to the waste when it is one rank above or below the waste's top
	 * card. For example, with a 7 on the waste, an 8 or a 6 plays and anything else is returned to
	 * its column. waste.lastCard is dereferenced, which relies on initialDeal having dealt a card
	 * there. A card that is not its stack's top card, or an empty stack, is ignored without being
	 * returned.
	 */
	protected void playCardToWaste(Stack stack, Card card) {
		if (stack.isEmpty() || !stack.lastCard.equals(card)) {
			return;
		}

		if (card.isOneRankAbove(waste.lastCard) || waste.lastCard.isOneRankAbove(card)) {
			// Undo state is pushed before the move so undo restores the card to its column.
			pushUndoState();

			card.bringToFront();
			moveCardAnimated(card, waste, 1);
			addMove();
			addWasteScore();
		} else {
			card.returnToStack();
		}
	}

	@Override
	public int getGameType() {
		// Also the suffix of this game's preference keys in getSettings, e.g. prefReverseLayout9.
		return 9;
	}

	@Override
	int countCards() {
		// Totals stock, waste and all columns; stock and waste count as zero while they are still
		// null before layoutGame.
		var nCardsInStack = stock != null ? stock.countCards(3) : 0;

		if (waste != null) {
			nCardsInStack += waste.countCards(3);
		}

		for (var stack : tableauStacks) {
			nCardsInStack += stack.countCards(3);
		}

		return nCardsInStack;
	}

	@Override
	public int getColumnCount() {
		return 7;
	}

	@Override
	public double getMaxCardScale() {
		// Cards are limited to 90% scale only on a landscape tablet; every other case allows full
		// scale.
		if (Utils.isTablet() && Utils.isLandscape()) {
			return 0.9;
		} else {
			return 1;
		}
	}

	@Override
	public ArrayList getSettings() {
		var settings = new ArrayList<SettingItem>();

		settings.add(new SettingItem("Left Handed Layout", "prefReverseLayout" + getGameType(), "boolean", "false"));
		settings.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));

		return settings;
	}

	@Override
	public int getStockCount() {
		return stock != null ? stock.countCards(3) : 0;
	}

	@Override
	protected String getLogTag() {
		return "Golf";
	}

	@Override
	protected void onLayoutPhone(boolean isTapToPlay) {
		// Phones use the tablet layout unchanged.
		onLayoutTablet(isTapToPlay);
	}

	@Override
	protected void initialDeal() {

		Debugging.logDebug(getLogTag(), "initialDeal()");

		if (deck == null) {
			Debugging.logError(getLogTag(), "initialDeal(), deck == null");

			return;
		}

		// With animation, delay rises by one per card, so the 35 column cards get 1 to 35 and the
		// waste card gets 36; without it every card gets 0.
		var isDealAnimation = Preferences.isDealAnimation();
		var delay = 0;

		Utils.playSound(R.raw.card_turn);

		for (var i = 0; i < 5; ++i) {
			dealFaceUpCard(column1, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 5; ++i) {
			dealFaceUpCard(column2, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 5; ++i) {
			dealFaceUpCard(column3, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 5; ++i) {
			dealFaceUpCard(column4, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 5; ++i) {
			dealFaceUpCard(column5, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 5; ++i) {
			dealFaceUpCard(column6, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 5; ++i) {
			dealFaceUpCard(column7, isDealAnimation ? ++delay : 0);
		}

		// Seeds the waste with one face-up card so it has a top card for the rank rule from the
		// first play.
		dealFaceUpCard(waste, isDealAnimation ? ++delay : 0);

		// Whatever is left in the deck goes to the stock without animation; popTop returning null
		// ends the loop.
		var card = deck.popTop();
		while (card != null) {
			stock.addCard(card);

			card = deck.popTop();
		}

		subtractDeckPenalty(1);

		broadcastStatusUpdate();

		// With animation the deal is finished by the completion listener once the animations end;
		// otherwise it is finished at once.
		if (isDealAnimation) {
			QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
		} else {
			dealCompleteListener.onAnimationComplete();
		}
	}

	@Override
	protected void onLayoutTablet(boolean isTapToPlay) {
		var spaceBetweenColumns = Constants.mediumPadding;
		var columnWidth = Constants.largePadding;
		// Seven columns plus six gaps, the same formula as getTableauWidth; the block is centred
		// horizontally and vertically on a tableau 4.5 extraLargePaddings tall.
		var tableauWidth = spaceBetweenColumns * 6 + columnWidth * 7;
		var tableauHeight = (int) (Constants.extraLargePadding * 4.5);
		var yPos = QuabetraApp.getGameBoard().getBoardHeight() / 2 - tableauHeight / 2;
		var xPos = Utils.getScreenWidth() / 2 - tableauWidth / 2;

		// On a short board the centred top could go above smallPadding, so it is clamped there.
		if (yPos < Constants.smallPadding) {
			yPos = Constants.smallPadding;
		}

		column1.setPosition(xPos, yPos, isTapToPlay);
		column2.setPosition(column1.position.x + columnWidth + spaceBetweenColumns, yPos, isTapToPlay);
		column3.setPosition(column2.position.x + columnWidth + spaceBetweenColumns, yPos, isTapToPlay);
		column4.setPosition(column3.position.x + columnWidth + spaceBetweenColumns, yPos, isTapToPlay);
		column5.setPosition(column4.position.x + columnWidth + spaceBetweenColumns, yPos, isTapToPlay);
		column6.setPosition(column5.position.x + columnWidth + spaceBetweenColumns, yPos, isTapToPlay);
		column7.setPosition(column6.position.x + columnWidth + spaceBetweenColumns, yPos, isTapToPlay);

		// The stock and waste row sits 3.5 extraLargePaddings below the columns' top:
		// tableauHeight minus one extraLargePadding.
		yPos = yPos + tableauHeight - Constants.extraLargePadding;

		// The stock goes under the last column, or under the first in the left-handed layout; the
		// waste stays under the middle column either way.
		if (!isReverseLayout()) {
			stock.setPosition(column7.position.x, yPos, isTapToPlay);
		} else {
			stock.setPosition(column1.position.x, yPos, isTapToPlay);
		}

		waste.setPosition(column4.position.x, yPos, isTapToPlay);
	}

	@Override
	public boolean supportsAutoplay() {
		return false;
	}

	@Override
	public int getTableauWidth() {
		var spaceBetweenColumns = Constants.mediumPadding;
		var columnWidth = Constants.largePadding;

		return columnWidth * 7 + spaceBetweenColumns * 6;
	}

	/**
	 * Any stock card may be dragged, because a drop on the waste draws the stock's top card rather
	 * than the dragged one. Waste cards are fixed, and in a column only the card with nothing on
	 * top can move. Nothing moves while the app is busy.
	 */
	@Override
	public boolean canMoveCard(Card card) {
		if (QuabetraApp.isBusy()) {
			return false;
		}

		if (card == null) {
			return false;
		} else if (stock != null && card.stack.equals(stock)) {
			return true;
		} else if (card.stack.equals(waste)) {
			return false;
		}

		return card.nextCard == null;
	}

	@Override
	public boolean canDropCard(Card card, Stack destStack) {
		Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);

		if (card == null) {
			return false;
		} else if (destStack.equals(waste)) {
			// Same one-rank-up-or-down rule as playCardToWaste; every other destination is
			// refused.
			return card.isOneRankAbove(waste.lastCard) || waste.lastCard.isOneRankAbove(card);
		} else {
			return false;
		}
	}

	@Override
	public void onStackTapped(Stack srcStack, Card card) {
		// A null stack is ignored entirely, including the game-start broadcast.
		if (srcStack != null) {
			if (tableauStacks.contains(srcStack)) {
				playCardToWaste(srcStack, card);
			} else if (stock != null && srcStack.equals(stock)) {
				moveStockToWaste();
			}

			// The start broadcast comes after the action, so it also fires on a tap that moved
			// nothing.
			if (!hasStarted()) {
				broadcastStartGame();
			}
		}
	}

	@Override
	public boolean isGameWon(boolean userInitiated) {
		// A user-initiated check is refused while busy. Otherwise a win needs a non-null,
		// non-empty deck and every column empty; stock and waste contents are not checked.
		if (userInitiated && QuabetraApp.isBusy()) {
			return false;
		} else if (deck == null || deck.isEmpty()) {
			return false;
		}

		for (var stack : tableauStacks) {
			if (!stack.isEmpty()) {
				return false;
			}
		}

		return true;
	}
}
