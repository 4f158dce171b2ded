package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

/**
 * Easthaven: only Kings may be moved to an empty Tableau Stack.
 * There is no Waste Pile.
 */
public class Easthaven extends KlondikeDeal1 {

	/**
	 * No waste setting is added, since this game has no waste pile.
	 */
	@Override
	protected void addWastePileSetting(ArrayList<SettingItem> config) {
		// Waste not required.
	}

	/**
	 * @return The maximum number of cards.
	 */
	@Override
	public int getGameType() {
		return 47;
	}

	/**
	 * Create the Stock pile.
	 *
	 * @param context The application Context.
	 */
	@Override
	protected void createStock(Context context) {
		// Zero offsets stack the Stock in one spot. autoFlip is off, so cards stay face down until
		// touchOnStock turns them up.
		stock = createStack(context, 0);
		stock.shownOffsetY = 0;
		stock.hiddenOffsetY = 0;
		stock.autoFlip = false;
	}

	/**
	 * Waste not required.
	 *
	 * @param context The application Context.
	 */
	@Override
	protected void createWaste(Context context) {
		// Waste not required.
	}

	/**
	 * Called when the user taps on the Stock Pile: deals one card face up onto each Tableau Stack.
	 */
	@Override
	protected void touchOnStock() {
		// An empty Stock records no undo state and no move.
		if (stock.isEmpty()) {
			return;
		}
		clearHeldCard();
		pushUndoState();
		Utils.playSound(R.raw.carddraw);
		int delay = 10;
		for (Stack tableStack : tableauStacks) {
			// The Stock's current last card is read on each pass. The loop stops when the Stock
			// runs out, so the later Stacks may get no card.
			Card card = stock.lastCard;
			if (card == null) {
				break;
			}
			card.setFaceState(1);
			tableStack.moveCardWithDelay(card, delay, false);
			delay += 10;
		}
		// The whole deal counts as one move.
		addMove();
	}

	@Override
	void touchOnTableau(Stack moveStack, Card moveCard) {
		// You can only move kings to an empty tableau pile.
		Card cardBefore = null;
		if (heldCard != null) {
			// Taken before the move, while the held card is still in its source Stack.
			cardBefore = heldCard.stack.getCardBefore(heldCard);
		}
		if (moveStack.isEmpty()) {
			// Rank 13 is the King, the only card allowed onto an empty Stack. A King taken from a
			// waste Stack gives back its waste score.
			if (heldCard != null && heldCard.rank == 13) {
				pushUndoState();
				addMove();
				if (wasteStacks.contains(heldCard.stack)) {
					subtractWasteScore();
				}
				moveHeldCardTo(moveStack);
				return;
			}
			clearHeldCard();
			return;
		}
		// Moving a held card onto an occupied Stack.
		if (heldCard != null && !heldCard.isSameColor(moveStack.lastCard) && moveStack.lastCard.isOneRankAbove(heldCard)) {
			pushUndoState();
			// Scoring depends on the card left behind. If it is face up and both pairs with and
			// stacks under the held card, the waste score is subtracted. Otherwise, pairing with
			// the tapped card adds it.
			if (cardBefore != null && cardBefore.faceState == 1 && cardBefore.isOppositeColorOf(heldCard) && cardBefore.isOneRankAbove(heldCard)) {
				subtractWasteScore();
			} else if (heldCard.isOppositeColorOf(moveCard)) {
				addWasteScore();
			}
			moveHeldCardTo(moveStack);
			addMove();
			return;
		}
		if (moveCard == null) {
			// Can't move a null card.
			return;
		}
		// A top card is held alone. A covered card is held only as the start of a valid run.
		if (moveCard.nextCard == null) {
			// Single card.
			setHeldCard(moveCard);
			return;
		}
		// Holding a card from an occupied Stack.
		if (isRunValid(moveCard)) {
			// Hold the run.
			setHeldCard(moveCard);
			return;
		}
		clearHeldCard();
	}

	@Override
	protected String getLogTag() {
		return "Easthaven";
	}

	@Override
	public boolean hasWasteFan() {
		return false;
	}

	/**
	 * 3 cards on each Tableau, and the rest on the Stock Pile. There is no Waste Pile.
	 */
	@Override
	protected void initialDeal() {
		Debugging.logDebug(getLogTag(), "initialDeal()");
		if (deck == null) {
			Debugging.logError(getLogTag(), "initialDeal(), deck == null");
			return;
		}
		Card card;
		int delay = 1;
		Utils.playSound(R.raw.card_turn);
		boolean animate = Preferences.isDealAnimation();
		// 7 Stacks × 3 = 21 cards. The rest go to the Stock.
		for (int i = 0; i < 3; i++) {
			card = deck.popTop();
			placeCard(card, tableau1, animate ? delay++ : 0);
		}
		for (int i = 0; i < 3; i++) {
			card = deck.popTop();
			placeCard(card, tableau2, animate ? delay++ : 0);
		}
		for (int i = 0; i < 3; i++) {
			card = deck.popTop();
			placeCard(card, tableau3, animate ? delay++ : 0);
		}
		for (int i = 0; i < 3; i++) {
			card = deck.popTop();
			placeCard(card, tableau4, animate ? delay++ : 0);
		}
		for (int i = 0; i < 3; i++) {
			card = deck.popTop();
			placeCard(card, tableau5, animate ? delay++ : 0);
		}
		for (int i = 0; i < 3; i++) {
			card = deck.popTop();
			placeCard(card, tableau6, animate ? delay++ : 0);
		}
		for (int i = 0; i < 3; i++) {
			card = deck.popTop();
			placeCard(card, tableau7, animate ? delay++ : 0);
		}
		card = deck.popTop();
		while (card != null) {
			// Distribute the remaining Cards to the stock pile.
			stock.addCard(card);
			card = deck.popTop();
		}
		subtractDeckPenalty(1);
		broadcastStatusUpdate();
		// Without animation the flip happens at once. With animation it waits for the deal
		// animations to finish.
		if (animate) {
			QuabetraApp.addAnimationCompleteListener(dealCompleteListener3);
		} else {
			autoFlipTableau();
			flipCompleteListener.onAnimationComplete();
		}
	}

	@Override
	public void showCardHints() {
		Debugging.logDebug(getLogTag(), "showCardHints()");
		// Hints are never added twice. A second call leaves the existing ones in place.
		if (!cardHints.isEmpty()) {
			Debugging.logWarning(getLogTag(), "Hints already shown.");
			return;
		}
		clearHeldCard();
		// The Stock top card is always hinted while the Stock has cards, since tapping it is
		// always a legal move.
		if (!stock.isEmpty()) {
			Card card = stock.lastCard;
			card.highlight();
			cardHints.add(card);
		}
		for (Stack stack : tableauStacks) {
			Card card = stack.getTopFaceUpCard();
			if (canPlayCard(card)) {
				card.highlight();
				cardHints.add(card);
			} else if (canPlayCard(stack.lastCard)) {
				stack.lastCard.highlight();
				cardHints.add(stack.lastCard);
			} else if (tryPlayToFoundation(stack.lastCard, false, 0)) {
				stack.lastCard.highlight();
				cardHints.add(stack.lastCard);
			}
		}
		// wasteFan is null-checked because this game creates no waste.
		if (wasteFan != null && canPlayCard(wasteFan.lastCard)) {
			wasteFan.lastCard.highlight();
			cardHints.add(wasteFan.lastCard);
		}
	}

	/**
	 * Returns true if the Card can be moved.
	 *
	 * @param moveCard The card to be moved.
	 * @return true if the Card can be moved.
	 */
	@Override
	public boolean canMoveCard(Card moveCard) {
		// No card can be moved while an animation is running.
		if (QuabetraApp.isBusy()) {
			return false;
		}
		Stack peekStack = moveCard.stack;
		if (tableauStacks.contains(peekStack)) {
			if (moveCard.nextCard == null) {
				return true;
			}
			if (isRunValid(moveCard)) {
				return true;
			}
		} else if (wasteStacks.contains(peekStack)) {
			return true;
		}
		return false;
	}
}
