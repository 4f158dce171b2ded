/*
 * Runs a solitaire variant with eighteen tableau piles in two rows of nine, four reserve piles
 * built up by suit from the ace, and a stock that gathers, shuffles and re-deals the tableau at
 * most twice. layoutGame creates the stacks, and initialDeal deals three cards to each tableau
 * pile. Taps, drops and drags all go through the held card: a first tap picks up a top card, and a
 * second tap or drop on a valid pile moves it there. After deals and animations,
 * adjustBottomStacks moves the second tableau row down below the lowest card of the first row. The
 * redeal count is saved with the game and read back on restore.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Toast;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.AnimationCompleteListener;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.Attributes;

public class LaBelleLucie extends Game {

	/**
	 * The four reserves take 13 cards each and are also registered as wasteStacks, so the
	 * wasteStacks checks elsewhere test for these piles.
	 */
	Stack firstReserve;
	Stack secondReserve;
	Stack thirdReserve;
	Stack fourthReserve;
	Stack stock;
	/**
	 * Number of stock redeals used, from 0 up to the cap of 2 in redealStock; it is saved by
	 * writeExtraAttributes and restored by readExtraAttributes.
	 */
	int redeals = 0;
	
	public LaBelleLucie() {
		
	}
	
	@Override
	protected String getLogTag() {
		return "LaBelleLucie";
	}

	@Override
	public int getColumnCount() {
		return 9;
	}
	
	@Override
	public void restoreGame(Context context) {
		super.restoreGame(context);
		// Restored piles may overlap the second row, so the same reflow that runs after dealing is
		// applied here.
		adjustBottomStacks();
		// Matches the placeholder change redealStock makes on the second redeal, so a restored
		// game with no redeals left looks the same.
		if (redeals == 2) {
			stock.setPlaceholderMode(0);
		}
	}

	@Override
	public void layoutGame() {
		Debugging.logDebug(getLogTag(), "layoutGame()");

		GameBoard board = QuabetraApp.getGameBoard();
		Context context = board.getContext();
		board.removeAllViews();

		tableauStacks.clear();
		wasteStacks.clear();
		stacks.clear();
		nextStackId = 0;
		tapToPlay = isTapToPlay();

		// Stacks are created in a fixed order: the four reserves, then the eighteen tableau piles,
		// then the stock, and the stack ids follow that order.
		Stack stack = createStack(context, 1);
		firstReserve = stack;
		stack.targetCount = 13;
		stack.shownOffsetY = 0;

		stack = createStack(context, 1);
		secondReserve = stack;
		stack.targetCount = 13;
		stack.shownOffsetY = 0;

		stack = createStack(context, 1);
		thirdReserve = stack;
		stack.targetCount = 13;
		stack.shownOffsetY = 0;

		stack = createStack(context, 1);
		fourthReserve = stack;
		stack.targetCount = 13;
		stack.shownOffsetY = 0;

		wasteStacks.add(firstReserve);
		wasteStacks.add(secondReserve);
		wasteStacks.add(thirdReserve);
		wasteStacks.add(fourthReserve);

		// Indices 0 to 8 form the top row and 9 to 17 the bottom row; both layout methods and
		// adjustBottomStacks rely on this split.
		for (int i = 0; i < 18; i++) {
			Stack tableauStack = createStack(context, 0);
			tableauStacks.add(tableauStack);
		}

		Stack stockStack = createStack(context, 16);
		stock = stockStack;
		stockStack.shownOffsetY = 0;
		stockStack.hiddenOffsetY = 0;
		// With autoFlip off, the stock does not turn its own cards; it only holds them briefly
		// while redealStock gathers and shuffles them.
		stockStack.autoFlip = false;

		applyLayout(false);

		// posX and posY are read after positioning, so they reflect the stock's placed position.
		Point position = stock.position;
		posX = position.x;
		posY = position.y;
	}
	
	@Override
	protected void initialDeal() {
		Debugging.logDebug(getLogTag(), "initialDeal()");

		if (deck == null) {
			Debugging.logError(getLogTag(), "initialDeal(), deck == null");
			return;
		}

		boolean animate = Preferences.isDealAnimation();

		int row = 0;

		Utils.playSound(R.raw.card_deal);

		redeals = 0;
		for (Stack stack : tableauStacks) {
			// Three face-up cards go to each of the 18 piles, 54 deal calls in all. When animated,
			// each card gets the next index 1, 2, 3 and so on, so the cards arrive one after
			// another.
			for (int k = 0; k < 3; k++) {
				dealFaceUpCard(stack, animate ? (row++ + 1) : 0);
			}
		}
		
		subtractDeckPenalty(1);
		broadcastStatusUpdate();

		// With animation, the reflow of the bottom row waits for animationListener. Without it,
		// the deal-complete handling runs at once and the reflow follows right away.
		if (animate) {
			QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
			queueAnimationListener();
		} else {
			dealCompleteListener.onAnimationComplete();
			adjustBottomStacks();
		}
	}
	
	/**
	 * Moves bottom-row piles down only, never up. A pile already below the threshold keeps its
	 * position.
	 */
	private void adjustBottomStacks() {
		int y = (int) getTopRowYOffset();
		Debugging.logDebug(getLogTag(), "checkAdjustBottomStacks(), getTopRowYOffset=" + y);

		// Game.isUndoing is set while the piles are repositioned and cleared afterwards, together
		// with the busy reset.
		Game.isUndoing = true;

		for (int i = 9; i < 18; i++) {
			Stack stack = tableauStacks.get(i);
			if (stack.position.y < y) {
				stack.setPosition(stack.position.x, y, false);
			}
		}

		QuabetraApp.resetBusy();
		Game.isUndoing = false;
	}
	
	/**
	 * Returns the lowest top-card y of the first row plus one extraLargePadding and three
	 * mediumPadding. For example, with the lowest card at y=300, extraLargePadding=100 and
	 * mediumPadding=10, the result is 430. The result is 0 when all top-row piles are empty.
	 */
	private float getTopRowYOffset() {
		float result = 0;

		for (int i = 0; i < 9; i++) {
			Stack stack = tableauStacks.get(i);

			View cardView = stack.lastCard;

			if (cardView != null) {
				float y = cardView.getY() + Constants.extraLargePadding + Constants.mediumPadding * 3;
				if (y > result) {
					result = y;
				}
			}
		}

		return result;
	}
	
	// return the number of decks used
	@Override
	int countCards() {
		int result = 0;
		
		// stock is null until layoutGame has run, so it is checked before counting; the tableau
		// and reserve lists are only iterated.
		if (stock != null) {
			result += stock.countCards(3);
		}
		
		for (Stack stack : tableauStacks) {
			result += stack.countCards(3);
		}
		
		for (Stack stack : wasteStacks) {
			result += stack.countCards(3);
		}
		
		return result;
	}
	
	
	@Override
	protected void onLayoutPhone(boolean animate) {
		// The height of the four reserves stacked with 2dp gaps, used to center that column
		// vertically on the board, with a top margin of at least smallPadding.
		int totalHeight = (Constants.extraLargePadding * 4) + (Utils.dpToPixels(2) * 3);
		int posY = (QuabetraApp.getGameBoard().getBoardHeight() / 2) - (totalHeight / 2);
		int padding = Utils.dpToPixels(2);
		int inc = Constants.extraLargePadding + padding;
		
		if (posY < Constants.smallPadding) {
			posY = Constants.smallPadding;
		}
		
		Point position;
		
		// The reserves form a vertical column at one screen edge and the stock sits at the
		// opposite edge; reverse layout swaps the two sides.
		if (!isReverseLayout()) {
			int posX = Constants.tinyPadding;
			
			firstReserve.setPosition(posX, posY, animate);
			
			position = firstReserve.position;
			secondReserve.setPosition(posX, position.y + inc, animate);
			
			position = secondReserve.position;
			thirdReserve.setPosition(posX, position.y + inc, animate);
			
			position = thirdReserve.position;
			fourthReserve.setPosition(posX, position.y + inc, animate);
			
			// position deck at the right edge
			posX = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
			stock.setPosition(posX, posY, animate);
		} else {
			int posX = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
			
			firstReserve.setPosition(posX, posY, animate);
			
			position = firstReserve.position;
			secondReserve.setPosition(posX, position.y + inc, animate);
			
			position = secondReserve.position;
			thirdReserve.setPosition(posX, position.y + inc, animate);
			
			position = thirdReserve.position;
			fourthReserve.setPosition(posX, position.y + inc, animate);
			
			// position deck at the left edge
			posX = Constants.tinyPadding;
			stock.setPosition(posX, posY, animate);
		}
		
		
		// Centers nine columns, each largePadding wide. For example, a width of 1080 and
		// largePadding of 100 give 540 - 450 = 90.
		int posX = (Utils.getScreenWidth() / 2) - ((Constants.largePadding * 9) / 2);
		
		int gridCount = 0;
		
		for (Stack stack : tableauStacks) {
			stack.setPosition(posX, posY, animate);
			
			gridCount++;
			
			// gridCount reaches 9 only once, after the ninth pile, so the second row starts three
			// extraLargePadding lower at the same left x. The increment after the eighteenth pile
			// is never used.
			if (gridCount  == 9) {
				posY += (Constants.extraLargePadding * 3);
				posX = (Utils.getScreenWidth() / 2) - ((Constants.largePadding * 9) / 2);
			} else {
				posX += Constants.largePadding;
			}
		}
	}

	@Override
	protected void onLayoutTablet(boolean animate) {
		// position reserves centered along the top
		int posX;
		int posY = Utils.dpToPixels(16);
		int padding = Constants.mediumPadding;

		// Centers a row of four reserves, with three gaps of mediumPadding between them, across
		// the top of the screen.
		posX = (Utils.getScreenWidth() / 2) - ((Constants.largePadding * 4 + 3 * padding) / 2);
		
		firstReserve.setPosition(posX, posY, animate);
		secondReserve.setPosition(firstReserve.position.x + Constants.largePadding + padding, posY, animate);
		thirdReserve.setPosition(secondReserve.position.x + Constants.largePadding + padding, posY, animate);
		fourthReserve.setPosition(thirdReserve.position.x + Constants.largePadding + padding, posY, animate);

		posX = (Utils.getScreenWidth() / 2) - ((Constants.largePadding * 9) / 2);
		// The tableau starts below the reserve row, one card height plus four paddings further
		// down.
		posY += (Constants.extraLargePadding + (padding * 4));

		int gridCount = 0;
		
		for (Stack stack : tableauStacks) {
			stack.setPosition(posX, posY, animate);
			
			gridCount++;
			
			if (gridCount  == 9) {
				posY += (Constants.extraLargePadding * 3);
				posX = (Utils.getScreenWidth() / 2) - ((Constants.largePadding * 9) / 2);
			} else {
				posX += Constants.largePadding;
			}
		}

		if (!isReverseLayout()) {
			// position deck at top-right corner
			posX = tableauStacks.get(tableauStacks.size() - 1).position.x;
			posY = Utils.dpToPixels(16);
			stock.setPosition(posX, posY, animate);
		} else {
			// position deck at top-left corner
			posX = tableauStacks.get(0).position.x;
			posY = Utils.dpToPixels(16);
			stock.setPosition(posX, posY, animate);
		}
	}
	
	@Override
	public int getGameType() {
		return 12;
	}
	
	@Override
	public boolean allowsUndo() {
		return false;
	}
	
	@Override
	public boolean canMoveCard(Card card) {
		// Nothing can be picked up while the app is busy, and only the top card of a pile (one
		// with no nextCard) can be picked up.
		if (QuabetraApp.isBusy()) {
			return false;
		}

		if (card == null) {
			return false;
		}
		
		// dont pick up any cards that are in the middle
		return card.nextCard == null;
	}

	@Override
	public boolean canDropCard(Card card, Stack destStack) {
		Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);

		// never allow same stack or deck stack
		if (card.stack.equals(destStack) || destStack.equals(stock)) {
			return false;
		}
		
		// suit check
		if (!card.isSameSuitAs(destStack.lastCard)) {
			return false;
		}
		
		// rank check
		if (!destStack.lastCard.isOneRankAbove(card)) {
			return false;
		}

		return true;
	}

	@Override
	public void dropCard(Card card, Stack destStack) {
		Debugging.logError(getLogTag(), "dropCard, card=" + card + ", destStack=" + destStack);

		card.setDidMove(true);
		
		if (!hasStarted()) {
			broadcastStartGame();
		}
		
		// tapToPlay is switched off only for the duration of onStackTapped, then set back to the
		// player's setting.
		boolean tap = tapToPlay;
		tapToPlay = false;
		setHeldCard(card);
		// The dropped card becomes the held card, and the tap on the destination applies the same
		// rules as a second tap.
		onStackTapped(destStack, card);
		tapToPlay = tap;
	}

	@Override
	public boolean isGameWon(boolean force) {
		// The busy check applies only when force is set; canAutoplayToWin calls this without force.
		if (force && QuabetraApp.isBusy()) {
			return false;
		}
		
		// The game is won when a deck exists and every tableau pile is empty. The reserves and the
		// stock are not checked.
		if ((deck == null) || deck.isEmpty()) {
			return false;
		}

		for (Stack stack : tableauStacks) {
			if (!stack.isEmpty()) {
				return false;
			}
		}

		return true;
	}
	
	@Override
	public void onStackTapped(Stack destStack, Card card) {
		// Taps while busy are ignored. Otherwise the tap goes to the tableau, reserve or stock
		// handler by pile kind, and the first handled tap starts the game.
		if (!QuabetraApp.isBusy()) {
			if (tableauStacks.contains(destStack)) {
				handleTableauTap(destStack);
			} else if (wasteStacks.contains(destStack)) {
				handleReserveTap(destStack);
			} else if (destStack.equals(stock)) {
				redealStock();
			}
			
			if (!hasStarted()) {
				broadcastStartGame();
			}
		}
	}
	
	@Override
	public boolean canAutoplay() {
		// True as soon as any tableau top card could go onto a reserve; nothing is moved.
		for (Stack stack : tableauStacks) {
			if (canAutoMove(stack.lastCard)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean canAutoplayToWin() {
		if (!hasStarted()) {
			Debugging.logDebug(getLogTag(), "canAutoplayToWin(), not started");
			return false;
		}
				
		Debugging.logDebug(getLogTag(), "canAutoplayToWin(), begin check");

		long t = System.currentTimeMillis();

		// With isUndoing set, tryMoveCard appends cards directly, with no animation, score or move
		// count, so this trial run leaves no visible trace.
		Game.isUndoing = true;

		pushUndoState();

		boolean isSoundEnabled = Preferences.isSoundEnabled();
		Preferences.setSoundMuted(true);
		
		boolean moved = true;
		
		// Passes over the tableau repeat until a full pass moves nothing, because a card placed on
		// a reserve can free the next rank in another pile.
		while (moved) {
			moved = false;
			
			for (Stack stack : tableauStacks) {
				if (autoMoveCard(stack.lastCard)) {
					moved = true;
				}
			}
		}

		boolean result = isGameWon(false);

		// Restores the earlier mute state. The undo then rolls back the trial moves, and undoCount
		// is reduced so this internal undo is not counted.
		Preferences.setSoundMuted(!isSoundEnabled);
		undo(QuabetraApp.getAppContext());

		undoCount--;
		
		Debugging.logDebug(getLogTag(), "canAutoplayToWin() took " + (System.currentTimeMillis() - t) + "ms, canWin=" + result);

		Game.isUndoing = false;
		
		return result;
	}
	
	@Override
	public boolean autoplayToFoundations() {
		// The undo state is pushed before trying any moves; if no card moved, cancelUndo drops
		// that entry again. The method returns false in every case.
		pushUndoState();
		
		boolean moved = true;
		boolean didSomething = false;
		
		while (moved) {
			moved = false;
			
			for (Stack stack : tableauStacks) {
				if (autoMoveCard(stack.lastCard)) {
					moved = true;
				}
				
				if (moved) {
					didSomething = true;
				}
			}
		}
		
		if (didSomething) {
			Utils.playSound(R.raw.card_drop);
		} else {
			cancelUndo();
		}
		
		if (!hasStarted()) {
			broadcastStartGame();
		}
		
		return false;
	}
	
	@Override
	public int getTableauWidth() {
		return Constants.largePadding * 9;
	}

	public boolean canAutoMove(Card card) {
		return tryMoveCard(card, false, 0);
	}

	public boolean autoMoveCard(Card card) {
		return tryMoveCard(card, true, 0);
	}
	
	protected boolean tryMoveCard(Card card, boolean doMove, int delayMillis) {
		if (card == null) {
			return false;
		}

		if (card.nextCard != null) {
			return false;
		}
		
		// Cards with faceState 2 are never auto-moved.
		if (card.faceState == 2) {
			return false;
		}
		
		if (!Utils.isAnimationEnabled()) {
			delayMillis = 0;
		}

		Stack targetStack = null;
		
		// An ace goes to the first empty reserve in the order first to fourth. Any other card goes
		// to the first reserve whose top card has the same suit and is one rank below it.
		if (card.rank == 1) {
			if (firstReserve.isEmpty()) {
				targetStack = firstReserve;
			} else if (secondReserve.isEmpty()) {
				targetStack = secondReserve;
			} else if (thirdReserve.isEmpty()) {
				targetStack = thirdReserve;
			} else if (fourthReserve.isEmpty()) {
				targetStack = fourthReserve;
			}
		} else {
			if (card.isSameSuitAs(firstReserve.lastCard) && card.isOneRankAbove(firstReserve.lastCard)) {
				targetStack = firstReserve;
			} else if (card.isSameSuitAs(secondReserve.lastCard) && card.isOneRankAbove(secondReserve.lastCard)) {
				targetStack = secondReserve;
			} else if (card.isSameSuitAs(thirdReserve.lastCard) && card.isOneRankAbove(thirdReserve.lastCard)) {
				targetStack = thirdReserve;
			} else if (card.isSameSuitAs(fourthReserve.lastCard) && card.isOneRankAbove(fourthReserve.lastCard)) {
				targetStack = fourthReserve;
			}
		}

		// foundation
		if (targetStack != null) {
			if (doMove) {
				// During a trial run the card is only appended. Otherwise it is placed with the
				// delay, the hold is cleared, and a move and reserve score are recorded.
				if (!Game.isUndoing) {
					targetStack.placeCardDelayed(card, delayMillis);
					clearHeldCard();
					
					addMove();
					addWasteScore();
				} else {
					targetStack.appendCard(card);
				}
			}
			
			return true;
		}

		return false;
	}

	/**
	 * Returns true when it has moved the held card itself. It returns false when the held card is
	 * missing or comes from a reserve (in that case the hold is also cleared), and when no valid
	 * target exists.
	 */
	@Override
	public boolean hasDragRestriction() {
		// don't allow card drag if held card is nil
		if (heldCard == null) {
			return false;
		}

		// drags from foundation are not allowed
		if (wasteStacks.contains(heldCard.stack)) {
			clearHeldCard();
			return false;
		}
		
		// a single card first tries to move to a reserve
		if (heldCard.nextCard == null) {
			Stack dropStack = null;

			// if ace, just move to an empty reserve
			if (heldCard.rank == 1) {
				if (firstReserve.isEmpty()) {
					dropStack = firstReserve;
				} else if (secondReserve.isEmpty()) {
					dropStack = secondReserve;
				} else if (thirdReserve.isEmpty()) {
					dropStack = thirdReserve;
				} else if (fourthReserve.isEmpty()) {
					dropStack = fourthReserve;
				}
			} else {
				if (heldCard.isSameSuitAs(firstReserve.lastCard) && heldCard.isOneRankAbove(firstReserve.lastCard)) {
					dropStack = firstReserve;
				} else if (heldCard.isSameSuitAs(secondReserve.lastCard) && heldCard.isOneRankAbove(secondReserve.lastCard)) {
					dropStack = secondReserve;
				} else if (heldCard.isSameSuitAs(thirdReserve.lastCard) && heldCard.isOneRankAbove(thirdReserve.lastCard)) {
					dropStack = thirdReserve;
				} else if (heldCard.isSameSuitAs(fourthReserve.lastCard) && heldCard.isOneRankAbove(fourthReserve.lastCard)) {
					dropStack = fourthReserve;
				}
			}

			if (dropStack != null) {

				pushUndoState();

				if (wasteStacks.contains(heldCard.stack)) {
					subtractWasteScore();
				}
				
				addMove();
				addWasteScore();
				
				moveHeldCardTo(dropStack);

				return true;
			}
		}

		// card will move to valid tab column
		Stack dropStack = null;

		// The tableau target must have a top card of the same suit that is one rank above the held
		// card. On ties, the pile with more cards wins, and among equal counts the first pile
		// found is kept.
		for (Stack stack : tableauStacks) {

			Card destCard = stack.lastCard;

			if (destCard != null) {

				if (heldCard.isSameSuitAs(destCard)) {
					
					if (destCard.isOneRankAbove(heldCard)) {
						
						if (dropStack == null) {
							dropStack = stack;
						} else {
							if (stack.countCards(1) > dropStack.countCards(1)) {
								dropStack = stack;
							}
						}
					}
				}
			}
		}

		if (dropStack != null) {

			pushUndoState();

			if (wasteStacks.contains(heldCard.stack)) {
				subtractWasteScore();
			}
			
			addMove();
			
			moveHeldCardTo(dropStack);

			return true;
		}
		
		return false;
	}

	protected void handleReserveTap(Stack destStack) {
		// An empty reserve accepts only a held ace, and the reserve score is added only when that
		// ace does not come from another reserve. Any other held card is released.
		if (destStack.isEmpty()) {

			if (heldCard != null) {
				if (heldCard.rank == 1) {

					pushUndoState();
					addMove();
					
					if (!wasteStacks.contains(heldCard.stack)) {
						addWasteScore();
					}
					
					moveHeldCardTo(destStack);

					return;
				}
			}
			
			clearHeldCard();
		} else {
			// On a non-empty reserve, a first tap picks up its top card. A held card of the same
			// suit that is one rank above that top card moves there; anything else releases the
			// hold.
			if (heldCard == null) {
				setHeldCard(destStack.lastCard);
			} else {
				if (heldCard.isSameSuitAs(destStack.lastCard)) {
					if (heldCard.isOneRankAbove(destStack.lastCard)) {
					
						pushUndoState();
						addMove();
						addWasteScore();
						
						moveHeldCardTo(destStack);

						return;
					}
				}
				
				clearHeldCard();
			}
		}
	}

	protected void handleTableauTap(Stack destStack) {
		// A first tap picks up the pile's top card. A held card moves here when this top card has
		// its suit and is one rank above it; otherwise the tapped pile's top card becomes the held
		// card.
		if (heldCard == null) {
			setHeldCard(destStack.lastCard);
		} else {
			if (heldCard.isSameSuitAs(destStack.lastCard)) {
				if (destStack.lastCard.isOneRankAbove(heldCard)) {

					pushUndoState();
					moveHeldCardTo(destStack);

					addMove();
							
					return;
				}
			}

			setHeldCard(destStack.lastCard);
		}
	}

	protected void redealStock() {
		clearHeldCard();
		
		// After two redeals only a message is shown, and no undo state is pushed.
		if (redeals >= 2) {
			Toast.makeText(QuabetraApp.getAppContext(), R.string.no_more_redeals, Toast.LENGTH_LONG).show();
			return;
		}
		
		pushUndoState();
		redeals++;
		
		if (redeals == 2) {
			stock.setPlaceholderMode(0);
		}

		Card card;

		Game.isUndoing = true;

		for (Stack sourceStack : tableauStacks) {

			card = sourceStack.firstCard;

			while (card != null) {
				// The next card is read before addCard, so the walk keeps following the source
				// pile whatever addCard does to the card's links.
				Card next = card.nextCard;
				stock.addCard(card);
				card = next;
			}
		}

		Game.isUndoing = false;

		ArrayList<Card> list = new ArrayList<Card>();

		card = stock.firstCard;

		while (card != null) {
			list.add(card);
			card = card.nextCard;
		}

		// The cards are shuffled once they are all in the stock, then dealt again three to each
		// pile.
		Collections.shuffle(list);

		dealCardsToTableau(list);
	}

	protected void dealCardsToTableau(ArrayList<Card> list) {
		Utils.playSound(R.raw.card_deal);

		for (Stack stack : tableauStacks) {

			for (int i = 0; i < 3; i++) {
				// Dealing stops when the cards run out, so later piles can stay empty. For
				// example, 30 cards fill piles 0 to 9 with three each and leave piles 10 to 17
				// empty.
				if (list.isEmpty()) {
					return;
				}

				placeCard(list.remove(0), stack, 0);
			}
		}
	}
	
	@Override
	protected void writeExtraAttributes(StringBuilder s) {
		// Written as an XML attribute; readExtraAttributes reads the same name back.
		s.append(" redeals=\"");
		s.append(redeals);
		s.append("\"");
	}
	
	@Override
	protected void readExtraAttributes(Attributes attributes) {
		redeals = GameItem.parseInt(attributes, "redeals");
	}
	
	/**
	 * This listener runs the bottom-row reflow and registers itself again each time it fires, so
	 * the reflow follows later animations as well.
	 */
	AnimationCompleteListener animationListener = () -> onAnimationComplete();

	private void onAnimationComplete() {
		Debugging.logDebug(getLogTag(), "mAnimationComplete.onAnimationComplete()");

		adjustBottomStacks();

		queueAnimationListener();
	}

	private void queueAnimationListener() {
		QuabetraApp.addAnimationCompleteListener(animationListener);
	}
}
