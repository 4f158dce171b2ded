/*
 * Plays the Pyramid solitaire variant: layoutGame builds 28 tableau piles forming a seven-row
 * pyramid plus stock, waste, reserve and foundation piles, initialDeal puts one face-up card on
 * each tableau pile and the rest in the stock, and taps arrive through onStackTapped. Taps on the
 * stock deal or recycle. Taps on the waste, the reserve or an uncovered pyramid card either send a
 * king to the foundation, pair the card with the held card when their ranks total 13, or make it
 * the new held card. The layout code centres the pyramid and places the side piles below it on
 * tablets or along the top edge on phones.
 */
package com.quabetra.solitaire.game;

import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

/**
 * Pyramid layout over 28 tableau piles (rows of 1 to 7) plus stock, waste, reserve and foundation.
 * Cards are played by clicks routed through onStackTapped.
 */
public class Pyramid extends Game {
	/**
	 * Side piles; they stay null until layoutGame creates them, which is why countCards checks
	 * each one for null.
	 */
	Stack stock, waste, reserve, foundation;

	@Override
	protected String getLogTag() {
		return "Pyramid";
	}

	/**
	 * Dragging is disabled, so every play goes through taps in onStackTapped.
	 */
	@Override
	public boolean canMoveCard(Card card) {
		return false;
	}

	@Override
	public int getGameType() {
		return 15;
	}

	@Override
	public int getStockCount() {
		return stock.countCards(3);
	}

	/**
	 * Replaces any held card with this one; a null card leaves the current selection unchanged.
	 * The card is sent back to its pile unless tap-to-play is on and a drag restriction applies.
	 */
	@Override
	void setHeldCard(Card card) {
		if (card != null) {
			clearHeldCard();
			heldCard = card;
			if (!tapToPlay
					|| !hasDragRestriction())
				heldCard.returnToStack();
		}
	}

	@Override
	public boolean supportsAutoplay() {
		return false;
	}

	/**
	 * Centres the pyramid vertically using an estimated height dy. Each row then steps down by
	 * half of extraLargePadding and left by half of largePadding, so every card sits between the
	 * two cards that cover it. For example, with largePadding 100, row 0 is at x, row 1 is at x-50
	 * and x+50, and row 2 is at x-100, x and x+100.
	 */
	@Override
	protected void onLayoutTablet(boolean animate) {
		int dy = Constants.extraLargePadding * 5 + Utils.dpToPixels(16.0);
		int h = QuabetraApp.getGameBoard().getBoardHeight();
		if (Utils.isLandscape())
			dy = dy - Constants.extraLargePadding;

		int y = (h / 2) - (dy / 2);
		int x = (Utils.getScreenWidth() / 2)
				- (Constants.largePadding / 2);

		// A board shorter than dy would give a negative top, so the pyramid is pinned at
		// smallPadding instead.
		if (y < 0)
			y = Constants.smallPadding;

		tableauStacks.get(0).setPosition(x, y, animate);

		y = y + (Constants.extraLargePadding / 2);
		x = x - (Constants.largePadding / 2);
		tableauStacks.get(1).setPosition(x, y, animate);
		tableauStacks.get(2).setPosition(x + Constants.largePadding, y,
				animate);

		y = y + (Constants.extraLargePadding / 2);
		x = x - (Constants.largePadding / 2);
		tableauStacks.get(3).setPosition(x, y, animate);
		tableauStacks.get(4).setPosition(x + Constants.largePadding, y,
				animate);
		tableauStacks.get(5).setPosition(x + (Constants.largePadding * 2), y,
				animate);

		y = y + (Constants.extraLargePadding / 2);
		x = x - (Constants.largePadding / 2);
		tableauStacks.get(6).setPosition(x, y, animate);
		tableauStacks.get(7).setPosition(x + Constants.largePadding, y,
				animate);
		tableauStacks.get(8).setPosition(x + (Constants.largePadding * 2), y,
				animate);
		tableauStacks.get(9).setPosition(x + (Constants.largePadding * 3), y,
				animate);

		y = y + (Constants.extraLargePadding / 2);
		x = x - (Constants.largePadding / 2);
		tableauStacks.get(10).setPosition(x, y, animate);
		tableauStacks.get(11).setPosition(x + Constants.largePadding, y,
				animate);
		tableauStacks.get(12).setPosition(x + (Constants.largePadding * 2), y,
				animate);
		tableauStacks.get(13).setPosition(x + (Constants.largePadding * 3), y,
				animate);
		tableauStacks.get(14).setPosition(x + (Constants.largePadding * 4), y,
				animate);

		y = y + (Constants.extraLargePadding / 2);
		x = x - (Constants.largePadding / 2);
		tableauStacks.get(15).setPosition(x, y, animate);
		tableauStacks.get(16).setPosition(x + Constants.largePadding, y,
				animate);
		tableauStacks.get(17).setPosition(x + (Constants.largePadding * 2), y,
				animate);
		tableauStacks.get(18).setPosition(x + (Constants.largePadding * 3), y,
				animate);
		tableauStacks.get(19).setPosition(x + (Constants.largePadding * 4), y,
				animate);
		tableauStacks.get(20).setPosition(x + (Constants.largePadding * 5), y,
				animate);

		y = y + (Constants.extraLargePadding / 2);
		x = x - (Constants.largePadding / 2);
		tableauStacks.get(21).setPosition(x, y, animate);
		tableauStacks.get(22).setPosition(x + Constants.largePadding, y,
				animate);
		tableauStacks.get(23).setPosition(x + (Constants.largePadding * 2), y,
				animate);
		tableauStacks.get(24).setPosition(x + (Constants.largePadding * 3), y,
				animate);
		tableauStacks.get(25).setPosition(x + (Constants.largePadding * 4), y,
				animate);
		tableauStacks.get(26).setPosition(x + (Constants.largePadding * 5), y,
				animate);
		tableauStacks.get(27).setPosition(x + (Constants.largePadding * 6), y,
				animate);

		// Side piles go one row below the bottom row: the foundation sits under pile 21 and the
		// stock under pile 27, with the waste and reserve stepping left from the stock. The
		// reversed layout mirrors this.
		if (!isReverseLayout()) {
			y = y + Constants.extraLargePadding + Utils.dpToPixels(16.0);
			foundation.setPosition(x, y, animate);
			int cx = tableauStacks.get(27).position.x;
			stock.setPosition(cx, y, animate);
			waste.setPosition(cx - Constants.largePadding - Constants.mediumPadding, y,
					animate);
			reserve.setPosition(cx - (Constants.largePadding * 2) - Constants.mediumPadding, y,
					animate);
		} else {
			y = y + Constants.extraLargePadding + Utils.dpToPixels(16.0);
			stock.setPosition(x, y, animate);
			waste.setPosition(x + Constants.largePadding + Constants.mediumPadding, y,
					animate);
			reserve.setPosition(x + (Constants.largePadding * 2) + Constants.mediumPadding, y,
					animate);
			int cx = tableauStacks.get(27).position.x;
			foundation.setPosition(cx, y, animate);
		}
	}

	/**
	 * Reuses the tablet layout for the pyramid rows, then moves the four side piles to the top
	 * edge, with the foundation at one side and the stock, waste and reserve at the other.
	 */
	@Override
	protected void onLayoutPhone(boolean animate) {
		onLayoutTablet(animate);

		int y = Constants.smallPadding;
		int x = Constants.tinyPadding;
		if (!isReverseLayout()) {
			foundation.setPosition(x, y, animate);
			x = Utils.getScreenWidth() - Constants.largePadding
					- Constants.tinyPadding;
			stock.setPosition(x, y, animate);
			waste.setPosition(x - Constants.largePadding - Constants.mediumPadding, y,
					animate);
			reserve.setPosition(x - (Constants.largePadding * 2) - Constants.mediumPadding, y,
					animate);
		} else {
			stock.setPosition(x, y, animate);
			waste.setPosition(x + Constants.largePadding + Constants.mediumPadding, y,
					animate);
			reserve.setPosition(x + (Constants.largePadding * 2) + Constants.mediumPadding, y,
					animate);
			x = Utils.getScreenWidth() - Constants.largePadding
					- Constants.tinyPadding;
			foundation.setPosition(x, y, animate);
		}
	}

	/**
	 * Stock click
	 */
	protected void clickStock() {
		// Any held card is dropped first. While the stock has cards, the waste top moves to the
		// reserve and the next stock card becomes the waste top, all under one undo state and one
		// move.
		clearHeldCard();

		if (!stock.isEmpty()) {
			// waste -> reserve, stock -> waste
			pushUndoState();
			if (!waste.isEmpty()) {
				waste.lastCard.bringToFront();
				moveCardSequence(waste.lastCard, reserve, 1,
						true);
			}

			Utils.showMessage(R.string.msg_pyr_deal);
			stock.lastCard.bringToFront();
			moveCardSequence(stock.lastCard, waste, 1,
					true);
			addMove();
		} else if (!waste.isEmpty() || !reserve.isEmpty()) {
			// waste -> reserve, then reserve -> stock
			pushUndoState();
			// With the stock empty, the waste top joins the reserve first, so that moveAllCards
			// returns every remaining side card to the stock.
			if (!waste.isEmpty()) {
				waste.lastCard.bringToFront();
				moveCardAnimated(waste.lastCard, reserve, 1);
			}

			moveAllCards(reserve, stock, 2);
		}
	}

	/**
	 * Totals the cards across all piles; cards still in the deck are not counted.
	 */
	@Override
	int countCards() {
		int result = 0;
		if (stock != null)
			result += stock.countCards(3);
		if (waste != null)
			result += waste.countCards(3);
		if (reserve != null)
			result += reserve.countCards(3);
		if (foundation != null)
			result += foundation.countCards(3);

		for (Stack stack : tableauStacks)
			result += stack.countCards(3);

		return result;
	}

	/**
	 * Seven card widths, matching the seven piles of the bottom row.
	 */
	@Override
	public int getTableauWidth() {
		return Constants.largePadding * 7;
	}

	/**
	 * Plays a tapped pyramid card. Pile i on row r (counting from 0) is covered by piles i+r+1 and
	 * i+r+2; for example, pile 4 on row 2 is covered by piles 7 and 8. Bottom-row piles 21 to 27
	 * fall to the default case and are always playable. Tapping a covered card drops any selection
	 * and does nothing more.
	 */
	protected void handlePyramidClick(Stack stack, Card card) {
		if (card == null)
			return;

		int pileIndex = tableauStacks.indexOf(stack);
		// a card is playable only when both cards covering it are gone
		switch (pileIndex) {
		case 0:
			if (!tableauStacks.get(1).isEmpty()
					|| !tableauStacks.get(2).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 1:
			if (!tableauStacks.get(3).isEmpty()
					|| !tableauStacks.get(4).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 2:
			if (!tableauStacks.get(4).isEmpty()
					|| !tableauStacks.get(5).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 3:
			if (!tableauStacks.get(6).isEmpty()
					|| !tableauStacks.get(7).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 4:
			if (!tableauStacks.get(7).isEmpty()
					|| !tableauStacks.get(8).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 5:
			if (!tableauStacks.get(8).isEmpty()
					|| !tableauStacks.get(9).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 6:
			if (!tableauStacks.get(10).isEmpty()
					|| !tableauStacks.get(11).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 7:
			if (!tableauStacks.get(11).isEmpty()
					|| !tableauStacks.get(12).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 8:
			if (!tableauStacks.get(12).isEmpty()
					|| !tableauStacks.get(13).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 9:
			if (!tableauStacks.get(13).isEmpty()
					|| !tableauStacks.get(14).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 10:
			if (!tableauStacks.get(15).isEmpty()
					|| !tableauStacks.get(16).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 11:
			if (!tableauStacks.get(16).isEmpty()
					|| !tableauStacks.get(17).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 12:
			if (!tableauStacks.get(17).isEmpty()
					|| !tableauStacks.get(18).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 13:
			if (!tableauStacks.get(18).isEmpty()
					|| !tableauStacks.get(19).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 14:
			if (!tableauStacks.get(19).isEmpty()
					|| !tableauStacks.get(20).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 15:
			if (!tableauStacks.get(21).isEmpty()
					|| !tableauStacks.get(22).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 16:
			if (!tableauStacks.get(22).isEmpty()
					|| !tableauStacks.get(23).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 17:
			if (!tableauStacks.get(23).isEmpty()
					|| !tableauStacks.get(24).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 18:
			if (!tableauStacks.get(24).isEmpty()
					|| !tableauStacks.get(25).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 19:
			if (!tableauStacks.get(25).isEmpty()
					|| !tableauStacks.get(26).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		case 20:
			if (!tableauStacks.get(26).isEmpty()
					|| !tableauStacks.get(27).isEmpty()) {
				clearHeldCard();
				return;
			}
			break;
		default:
			break;
		}

		// Kings (rank 13) go to the foundation alone. Any other card either completes a pair with
		// the held card when their ranks total 13, as 6 and 7 do, or replaces the selection.
		// Tapping the held card again just reselects it, since twice a rank is never 13.
		int value = card.rank;

		if (value == 13) {
			// foundation <- card (kings go alone)
			pushUndoState();
			card.bringToFront();
			moveCardAnimated(card, foundation, 1);
			addMove();
			addWasteScore();
			clearHeldCard();
		} else if (heldCard != null) {
			if (heldCard.rank + value != 13) {
				setHeldCard(card);
				return;
			}

			// foundation <- card + heldCard
			pushUndoState();
			heldCard.bringToFront();
			moveCardAnimated(heldCard, foundation, 1);
			addMove();
			addWasteScore();
			card.bringToFront();
			moveCardAnimated(card, foundation, 1);
			addMove();
			addWasteScore();

			clearHeldCard();
		} else {
			setHeldCard(card);
		}
	}

	/**
	 * Applies the same pairing rules as handlePyramidClick to the top card of the waste or
	 * reserve; a tap on an empty pile is ignored. Either side pile can pair with a held pyramid
	 * card or with the other side pile's top card.
	 */
	protected void handleSideStackClick(Stack stack) {
		if (stack.isEmpty())
			return;

		Card card = stack.lastCard;
		int value = card.rank;

		if (value == 13) {
			// foundation <- stack
			pushUndoState();
			stack.lastCard.bringToFront();
			moveCardAnimated(stack.lastCard, foundation, 1);
			addMove();
			addWasteScore();
			clearHeldCard();
		} else if (heldCard != null) {
			if (heldCard.rank + value != 13) {
				setHeldCard(card);
				return;
			}

			// foundation <- card + heldCard
			pushUndoState();
			heldCard.bringToFront();
			moveCardAnimated(heldCard, foundation, 1);
			addMove();
			addWasteScore();
			stack.lastCard.bringToFront();
			moveCardAnimated(stack.lastCard, foundation, 1);
			addMove();
			addWasteScore();

			clearHeldCard();
		} else {
			setHeldCard(card);
		}
	}

	/**
	 * Rebuilds the board from scratch. The 28 tableau piles are created first, so their list
	 * indices 0 to 27 follow the row order that the layout code and handlePyramidClick rely on;
	 * every pile's offsets are set to 0.
	 */
	@Override
	public void layoutGame() {
		Debugging.logDebug(getLogTag(), "layoutGame()");

		GameBoard board = QuabetraApp.getGameBoard();
		Context context = board.getContext();
		board.removeAllViews();

		tableauStacks.clear();
		stacks.clear();

		nextStackId = 0;
		tapToPlay = isTapToPlay();

		for (int i = 0; i < 28; i++) {
			Stack stack = createStack(context, 0);
			stack.shownOffsetY = 0;
			tableauStacks.add(stack);
		}

		stock = createStack(context, 16);
		stock.shownOffsetY = 0;
		stock.hiddenOffsetY = 0;
		stock.autoFlip = false;

		foundation = createStack(context, 15);
		foundation.shownOffsetY = 0;
		foundation.hiddenOffsetY = 0;
		foundation.autoFlip = false;

		waste = createStack(context, 15);
		waste.shownOffsetY = 0;
		waste.hiddenOffsetY = 0;
		waste.autoFlip = false;

		reserve = createStack(context, 15);
		reserve.shownOffsetY = 0;
		reserve.hiddenOffsetY = 0;
		reserve.autoFlip = false;

		// Positions are set by applyLayout, so posX and posY can only be read from the stock after
		// it runs.
		applyLayout(false);

		posX = stock.position.x;
		posY = stock.position.y;
	}

	/**
	 * Tablets in landscape are limited to 90% card scale; all other cases allow full scale.
	 */
	@Override
	public double getMaxCardScale() {
		if (!Utils.isTablet())
			return 1;
		else
			return Utils.isLandscape() ? 0.9 : 1;
	}

	/**
	 * Keys carry the game type, so each variant stores its own values, such as prefReverseLayout15
	 * here and prefReverseLayout38 for PyramidEasy.
	 */
	@Override
	public ArrayList<SettingItem> getSettings() {
		ArrayList<SettingItem> result = new ArrayList<SettingItem>();
		result.add(new SettingItem("Left Handed Layout",
				"prefReverseLayout" + getGameType(), "boolean", "false"));
		result.add(new SettingItem("Disable Undo Button",
				"prefDisableUndo" + getGameType(), "boolean", "false"));
		return result;
	}

	/**
	 * Routes each tap to the stock, a side pile or a pyramid pile; foundation taps are ignored.
	 * Any tap, even one that changes nothing, starts the game if it has not started yet.
	 */
	@Override
	public void onStackTapped(Stack stack, Card card) {
		if (stack.equals(stock)) {
			clickStock();
		} else if (stack.equals(waste) || stack.equals(reserve)) {
			handleSideStackClick(stack);
		} else if (stack.equals(foundation)) {
			// clicks on the foundation do nothing
		} else {
			handlePyramidClick(stack, card);
		}

		if (!hasStarted())
			broadcastStartGame();
	}

	/**
	 * Deals one face-up card to each of the 28 tableau piles, passing 1, 2, 3 and so on when
	 * animating and 0 otherwise. It then moves every remaining deck card onto the stock until
	 * popTop returns null.
	 */
	@Override
	protected void initialDeal() {
		Debugging.logDebug(getLogTag(), "initialDeal()");
		if (deck == null) {
			Debugging.logError(getLogTag(), "initialDeal(), deck == null");
			return;
		}

		boolean animate = Preferences.isDealAnimation();
		Utils.showMessage(R.string.msg_pyr_start);

		int i = 1;
		for (Stack stack : tableauStacks) {
			if (animate)
				dealFaceUpCard(stack, i++);
			else
				dealFaceUpCard(stack, 0);
		}

		Card card = deck.popTop();
		while (card != null) {
			stock.addCard(card);
			card = deck.popTop();
		}

		subtractDeckPenalty(1);
		broadcastStatusUpdate();

		// The deal-complete listener fires after the animations finish, or at once when the deal
		// was not animated.
		if (animate)
			QuabetraApp
					.addAnimationCompleteListener(dealCompleteListener);
		else
			dealCompleteListener.onAnimationComplete();
	}

	/**
	 * Reports a win only when all 52 cards sit on the foundation. It returns false while the app
	 * is busy and messages are requested, and when the deck is null or empty.
	 */
	@Override
	public boolean isGameWon(boolean showMessages) {
		if (showMessages && QuabetraApp.isBusy())
			return false;

		if (deck == null || deck.isEmpty())
			return false;

		return foundation.countCards(3) == 52;
	}
}
