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

// Yukon: four foundation piles and seven tableau stacks with face-down and
// face-up cards.
public class Yukon extends Game {

	protected Stack foundation1, foundation2, foundation3, foundation4;

	protected Stack tableau1, tableau2, tableau3, tableau4;
	protected Stack tableau5, tableau6, tableau7;

	/**
	 * Auto-move for the held card. A card with nothing on top of it tries the foundations first,
	 * then the tableau. It returns true only if the card was moved.
	 */
	public boolean hasDragRestriction() {

		if (heldCard == null)
			return false;

		// if nothing lies on top of the held card, then it can go to
		// the foundation.
		if (heldCard.nextCard == null) {
			Stack destStack = null;

			// possibly go to foundation1
			if (heldCard.rank == 1) {
				// foundations pile accept any ace
				if (foundation1.isEmpty())
					destStack = foundation1;
				else if (foundation2.isEmpty())
					destStack = foundation2;
				else if (foundation3.isEmpty())
					destStack = foundation3;
				else if (foundation4.isEmpty())
					destStack = foundation4;
			} else {
				// otherwise, it must match suit and rank.
				if (heldCard.isSameSuitAs(foundation1.lastCard)
						&& heldCard.isOneRankAbove(foundation1.lastCard))
					destStack = foundation1;
				else if (heldCard.isSameSuitAs(foundation2.lastCard)
						&& heldCard.isOneRankAbove(foundation2.lastCard))
					destStack = foundation2;
				else if (heldCard.isSameSuitAs(foundation3.lastCard)
						&& heldCard.isOneRankAbove(foundation3.lastCard))
					destStack = foundation3;
				else if (heldCard.isSameSuitAs(foundation4.lastCard)
						&& heldCard.isOneRankAbove(foundation4.lastCard))
					destStack = foundation4;
			}
			// The undo state is pushed before the move count, score and card position change.
			if (destStack != null) {
				pushUndoState();

				// penalty for taking a card off a foundation pile.
				if (wasteStacks.contains(heldCard.stack))
					subtractWasteScore();

				addMove();
				// since the card goes to the foundation pile, give score credit.
				addWasteScore();

				moveHeldCardTo(destStack);
				return true;
			}
		}

		Stack destStack = null;

		// A king is never placed on a non-empty stack here, even one whose last card would accept
		// it. It goes to the first empty stack in tableau order.
		if (heldCard.rank == 13) {
			// kings can only move to an empty tableau stack.
			for (Stack stack : tableauStacks)
				if (stack.isEmpty()) {
					destStack = stack;
					break;
				}
		} else {
			// other cards can move to the matching stack with the largest count.
			for (Stack stack : tableauStacks) {
				// only stacks with a card in them can be paired.
				if (stack.lastCard == null)
					continue;

				// a card cannot go onto a card of its own colour.
				if (heldCard.isSameColor(stack.lastCard))
					continue;
				if (!stack.lastCard.isOneRankAbove(heldCard))
					continue;

				// a card can't be dropped on its own stack
				if (heldCard.stack.stackId == stack.stackId)
					continue;

				// only select the stack with the largest count
				if (destStack == null || stack.countCards(1) > destStack.countCards(1)) {
					destStack = stack;
				}
			}
		}

		if (destStack != null) {
			pushUndoState();

			// penalty for taking a card off a foundation pile.
			if (wasteStacks.contains(heldCard.stack))
				subtractWasteScore();

			addMove();

			moveHeldCardTo(destStack);
			return true;
		}

		return false;
	}

	@Override
	public void dropCard(Card card, Stack stack) {
		Debugging.logError(getLogTag(), "dropCard, card=" + card + ", destStack=" + stack);
		card.setDidMove(true);

		if (!hasStarted()) broadcastStartGame();

		// tapToPlay is off only for this call and is restored afterwards, so the drag is handled
		// as a direct selection without changing the player's setting.
		boolean wasTapToPlay = tapToPlay;
		tapToPlay = false;

		// apply a direct card selection, same as user taps a card.
		setHeldCard(card);
		onStackTapped(stack, card);
		tapToPlay = wasTapToPlay;
	}

	public boolean canPlayCard(Card card) {
		return tryPlayCard(card, false, 0);
	}

	public boolean playCard(Card card) {
		return tryPlayCard(card, true, 0);
	}

	protected boolean tryPlayCard(Card card, boolean move, int delay) {
		if (card == null) return false;

		// only a card with nothing on top of it can be moved onto a foundation.
		if (card.nextCard != null) return false;
		// card must be visible (face up) to be moved.
		if (card.faceState == 2) return false;

		if (!Utils.isAnimationEnabled()) delay = 0;

		Stack destStack = null;

		// possibly go to foundation1
		if (card.rank == 1) {
			// foundations pile accept any ace
			if (foundation1.isEmpty())
				destStack = foundation1;
			else if (foundation2.isEmpty())
				destStack = foundation2;
			else if (foundation3.isEmpty())
				destStack = foundation3;
			else if (foundation4.isEmpty())
				destStack = foundation4;
		} else {
			// otherwise, it must match suit and rank.
			if (card.isSameSuitAs(foundation1.lastCard)
					&& card.isOneRankAbove(foundation1.lastCard))
				destStack = foundation1;
			else if (card.isSameSuitAs(foundation2.lastCard)
					&& card.isOneRankAbove(foundation2.lastCard))
				destStack = foundation2;
			else if (card.isSameSuitAs(foundation3.lastCard)
					&& card.isOneRankAbove(foundation3.lastCard))
				destStack = foundation3;
			else if (card.isSameSuitAs(foundation4.lastCard)
					&& card.isOneRankAbove(foundation4.lastCard))
				destStack = foundation4;
		}

		if (destStack != null) {
			if (move) {
				// While isUndoing is set, as during the trial in canAutoplayToWin, the card is only
				// appended. There is no delay, no held-card clear, and no move or score change.
				if (!isUndoing) {
					destStack.placeCardDelayed(card, delay);

					clearHeldCard();

					addMove();
					addWasteScore();
				} else {
					destStack.appendCard(card);
				}
			}
			return true;
		}

		return false;
	}

	@Override
	public void layoutGame() {
		// configure the playing board.
		Debugging.logDebug(getLogTag(), "layoutGame()");

		GameBoard gameBoard = QuabetraApp.getGameBoard();
		Context context = gameBoard.getContext();

		// All views and stack lists are cleared before the stacks are recreated, so a reset never
		// keeps stacks from the previous layout.
		gameBoard.removeAllViews();
		tableauStacks.clear();
		wasteStacks.clear();
		stacks.clear();
		nextStackId = 0;

		tapToPlay = isTapToPlay();

		// four foundation piles.
		foundation1 = createStack(context, 1);
		// Each foundation is complete at 13 cards, ace to king.
		foundation1.targetCount = 13;
		foundation1.shownOffsetY = 0;
		foundation2 = createStack(context, 1);
		foundation2.targetCount = 13;
		foundation2.shownOffsetY = 0;
		foundation3 = createStack(context, 1);
		foundation3.targetCount = 13;
		foundation3.shownOffsetY = 0;
		foundation4 = createStack(context, 1);
		foundation4.targetCount = 13;
		foundation4.shownOffsetY = 0;

		tableau1 = createStack(context, 13);
		tableau2 = createStack(context, 13);
		tableau3 = createStack(context, 13);
		tableau4 = createStack(context, 13);
		tableau5 = createStack(context, 13);
		tableau6 = createStack(context, 13);
		tableau7 = createStack(context, 13);

		// the foundation piles are kept as the waste stacks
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
		tableauStacks.add(tableau7);

		applyLayout(false);

		// position the starting point of cards.
		posX = Utils.getScreenWidth();
		posY = Constants.smallPadding;
	}

	protected void dropOnFoundation(Stack destStack) {

		// Dropping a held card that still has cards on top of it onto a foundation just drops the
		// selection.
		if ((heldCard != null) && (heldCard.nextCard != null)) {
			// only a card with nothing on top of it can be moved
			// to the foundation.
			clearHeldCard();
			return;
		}

		if (destStack.isEmpty()) {
			// only aces are allowed to be dropped on an empty foundation pile.
			if (heldCard != null && heldCard.rank == 1) {
				pushUndoState();

				addMove();
				// give score credit for getting a card onto the foundation
				// stack.
				if (!wasteStacks.contains(heldCard.stack)) addWasteScore();

				moveHeldCardTo(destStack);
			} else {
				clearHeldCard();
			}
			return;
		}

		// Tapping a foundation with nothing held selects its top card.
		if (heldCard == null) {
			setHeldCard(destStack.lastCard);
			return;
		}

		// if the rank following the last card in the stack, and the suit
		// matches.
		if (heldCard.isSameSuitAs(destStack.lastCard)
				&& heldCard.isOneRankAbove(destStack.lastCard)) {
			pushUndoState();

			addMove();

			// give score credit for getting a card onto the foundation stack.
			addWasteScore();

			moveHeldCardTo(destStack);
			return;
		}

		clearHeldCard();
	}

	protected void dropOnTableau(Stack destStack, Card card) {
		if (destStack.isEmpty()) {
			// only kings are allowed to be dropped on an empty tableau pile.
			if (heldCard != null && heldCard.rank == 13) {
				pushUndoState();

				addMove();

				moveHeldCardTo(destStack);
			} else {
				clearHeldCard();
			}
			return;
		}

		// in yukon, we can move multiple cards as a group running.
		if (card != null && card.faceState == 2) {
			// walk past the face-down cards to the first face-up card.
			while (card != null && card.faceState != 1) {
				card = card.nextCard;
			}

			// choose up to this card in the run.
			setHeldCard(card);
			return;
		}

		if (heldCard == null) {
			setHeldCard(card);
			return;
		}

		// put the held card onto this stack if it's of the other colour and
		// the stack's last card is one rank higher.
		if (!heldCard.isSameColor(destStack.lastCard)
				&& destStack.lastCard.isOneRankAbove(heldCard)) {
			pushUndoState();

			addMove();

			moveHeldCardTo(destStack);
		} else {
			// When the held card cannot go here, the selection moves to the tapped card instead.
			setHeldCard(card);
			return;
		}
	}

	@Override
	public int getGameType() {
		return 19;
	}

	@Override
	int countCards() {
		int result = 0;
		for (Stack stack : tableauStacks)
			result += stack.countCards(3);
		for (Stack stack : wasteStacks)
			result += stack.countCards(3);
		return result;
	}

	@Override
	public double getMaxCardScale() {
		// The score is reduced to 90% only on a tablet in landscape.
		return Utils.isTablet() && Utils.isLandscape() ? 0.9 : 1.0;
	}

	@Override
	public ArrayList<SettingItem> getSettings() {
		ArrayList<SettingItem> game = new ArrayList<SettingItem>();
		// Preference keys carry the game id, for example "prefTapToPlay19", so each game keeps its
		// own settings.
		game.add(new SettingItem("Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true"));
		game.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
		return game;
	}

	@Override
	protected String getLogTag() {
		return "Yukon";
	}

	@Override
	protected void onLayoutPhone(boolean animate) {
		// The column is four stacks tall with three 2dp gaps. It is centred vertically but never
		// placed above smallPadding.
		int foundationHeight = (Constants.extraLargePadding * 4)
				+ (Utils.dpToPixels(2.0) * 3);
		int foundationY = (QuabetraApp.getGameBoard().getBoardHeight() / 2)
				- (foundationHeight / 2);
		// The vertical step from one foundation to the next is one stack height plus a 2dp gap.
		int fy2 = Constants.extraLargePadding + Utils.dpToPixels(2.0);

		if (foundationY < Constants.smallPadding) {
			foundationY = Constants.smallPadding;
		}

		// on phone, the foundation is vertical and on the left edge.
		foundation1.setPosition(Constants.tinyPadding, foundationY, animate);
		// 1~4 is in a column
		foundation2.setPosition(Constants.tinyPadding, foundation1.position.y
				+ fy2, animate);
		foundation3.setPosition(Constants.tinyPadding, foundation2.position.y
				+ fy2, animate);
		foundation4.setPosition(Constants.tinyPadding, foundation3.position.y
				+ fy2, animate);

		// tableau stacks are centered horizontally at the top
		int tableauY = Constants.smallPadding;
		// Seven columns with six gaps between them, centred horizontally. For example, 7 × 40 + 6
		// × 8 = 328 px is centred on a 720 px screen at x = 196.
		int tableauWidth = (Constants.largePadding * 7)
				+ (Constants.mediumPadding * (6));
		int tableauX = (Utils.getScreenWidth() / 2) - (tableauWidth / 2);
		tableau1.setPosition(tableauX, tableauY, animate);
		tableau2.setPosition(tableau1.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
		tableau3.setPosition(tableau2.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
		tableau4.setPosition(tableau3.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
		tableau5.setPosition(tableau4.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
		tableau6.setPosition(tableau5.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
		tableau7.setPosition(tableau6.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
	}

	@Override
	protected void initialDeal() {
		Debugging.logDebug(getLogTag(), "initialDeal()");

		if (deck == null) {
			Debugging.logError(getLogTag(), "initialDeal(), deck == null");
			return;
		}

		boolean animate = Preferences.isDealAnimation();
		// Each dealt card takes the next delay value so the cards arrive one after another; with
		// animation off every delay is 0.
		int delay = 1;

		// play the deal sound.
		Utils.playSound(R.raw.dealtoplay);

		dealFaceUpCard(tableau1, animate ? delay++ : 0);

		Card card = deck.popTop();
		placeCard(card, tableau2, animate ? delay++ : 0);
		for (int i = 0; i < 5; i++)
			dealFaceUpCard(tableau2, animate ? delay++ : 0);

		for (int i = 0; i < 2; i++) {
			Card c = deck.popTop();
			placeCard(c, tableau3, animate ? delay++ : 0);
		}
		for (int i = 0; i < 5; i++)
			dealFaceUpCard(tableau3, animate ? delay++ : 0);

		for (int i = 0; i < 3; i++) {
			Card c = deck.popTop();
			placeCard(c, tableau4, animate ? delay++ : 0);
		}
		for (int i = 0; i < 5; i++)
			dealFaceUpCard(tableau4, animate ? delay++ : 0);

		for (int i = 0; i < 4; i++) {
			Card c = deck.popTop();
			placeCard(c, tableau5, animate ? delay++ : 0);
		}
		for (int i = 0; i < 5; i++)
			dealFaceUpCard(tableau5, animate ? delay++ : 0);

		for (int i = 0; i < 5; i++) {
			Card c = deck.popTop();
			placeCard(c, tableau6, animate ? delay++ : 0);
		}
		for (int i = 0; i < 5; i++)
			dealFaceUpCard(tableau6, animate ? delay++ : 0);

		// Columns two to seven get one to six cards through placeCard and then five through
		// dealFaceUpCard, while column one gets a single face-up card. That makes 1 + 21 + 30 = 52
		// cards, so changing any count changes how many cards the deck must hold.
		for (int i = 0; i < 6; i++) {
			Card c = deck.popTop();
			placeCard(c, tableau7, animate ? delay++ : 0);
		}
		for (int i = 0; i < 5; i++)
			dealFaceUpCard(tableau7, animate ? delay++ : 0);

		// apply the initial deck penalty.
		subtractDeckPenalty(1);

		// update the score, now that the initial deck penalty is applied.
		broadcastStatusUpdate();

		// Without animation the completion is signalled at once, unless a saved game is restored, in
		// which case it is not signalled here.
		if (animate) {
			// if animating, then cards may still be moving, so wait until
			// all the animation is complete.
			QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
		} else if (!Utils.isRestoringGame()) {
			// cards are already in place, so notify right away.
			dealCompleteListener.onAnimationComplete();
		}
	}

	@Override
	protected void onLayoutTablet(boolean animate) {
		int topY = Constants.smallPadding;

		// on tablet, the foundation is a centered row at the top.
		int foundationsWidth = (Constants.largePadding * 4)
				+ (Constants.mediumPadding * (3));
		int fx1 = (Utils.getScreenWidth() / 2) - (foundationsWidth / 2);

		foundation1.setPosition(fx1, topY, animate);
		// 1~4 is in a row
		foundation2.setPosition(foundation1.position.x + Constants.largePadding
				+ Constants.mediumPadding, topY, animate);
		foundation3.setPosition(foundation2.position.x + Constants.largePadding
				+ Constants.mediumPadding, topY, animate);
		foundation4.setPosition(foundation3.position.x + Constants.largePadding
				+ Constants.mediumPadding, topY, animate);

		// tableau stacks are centered below the foundations
		int tableauY = foundation1.position.y + Constants.extraLargePadding
				+ Constants.mediumPadding;

		int tableauWidth = (Constants.largePadding * 7)
				+ (Constants.mediumPadding * (6));
		int tableauX = (Utils.getScreenWidth() / 2) - (tableauWidth / 2);

		tableau1.setPosition(tableauX, tableauY, animate);
		tableau2.setPosition(tableau1.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
		tableau3.setPosition(tableau2.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
		tableau4.setPosition(tableau3.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
		tableau5.setPosition(tableau4.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
		tableau6.setPosition(tableau5.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
		tableau7.setPosition(tableau6.position.x + Constants.largePadding
				+ Constants.mediumPadding, tableauY, animate);
	}

	/**
	 * Repeats passes over all seven tableau tops until a pass plays nothing, since one play can
	 * uncover another playable card. It always returns false.
	 */
	@Override
	public boolean autoplayToFoundations() {
		// play every possible card to the foundations, then flip cards
		pushUndoState();

		boolean didSomething = true;
		boolean needsRedeal = false;
		while (didSomething) {
			didSomething = playCard(tableau1.lastCard);
			if (playCard(tableau2.lastCard))
				didSomething = true;
			if (playCard(tableau3.lastCard))
				didSomething = true;
			if (playCard(tableau4.lastCard))
				didSomething = true;
			if (playCard(tableau5.lastCard))
				didSomething = true;
			if (playCard(tableau6.lastCard))
				didSomething = true;
			if (playCard(tableau7.lastCard))
				didSomething = true;

			if (didSomething) {
				needsRedeal = true;
			}
		}

		if (needsRedeal) {
			Utils.playSound(R.raw.stackflip);
			for (Stack stack : stacks)
				stack.doAutoFlip();
		} else {
			// Nothing was played, so the undo state pushed above is dropped rather than left as an
			// empty undo step.
			cancelUndo();
		}

		if (!hasStarted())
			broadcastStartGame();

		return false;
	}

	@Override
	public int getTableauWidth() {
		// total width of the tableau.
		return Constants.largePadding * 7 + Constants.mediumPadding * 6;
	}

	@Override
	public boolean canAutoplay() {
		// returns TRUE if any tableau top card can be played to a foundation.
		return canPlayCard(tableau1.lastCard)
				|| canPlayCard(tableau2.lastCard)
				|| canPlayCard(tableau3.lastCard)
				|| canPlayCard(tableau4.lastCard)
				|| canPlayCard(tableau5.lastCard)
				|| canPlayCard(tableau6.lastCard)
				|| canPlayCard(tableau7.lastCard);
	}

	/**
	 * Runs a silent trial auto-play, with isUndoing set and sound muted, then undoes it. The
	 * result is isGameWon(false): true only when the deck is present and not empty and every tableau
	 * stack is empty.
	 */
	@Override
	public boolean canAutoplayToWin() {
		if (!hasStarted()) {
			Debugging.logDebug(getLogTag(), "canAutoplayToWin(), not started");
			return false;
		}

		Debugging.logDebug(getLogTag(), "canAutoplayToWin(), begin check");

		long time = System.currentTimeMillis();

		// boolean to prevent cards from animating.
		isUndoing = true;

		// play every possible card to the foundations
		pushUndoState();

		boolean soundEnabled = Preferences.isSoundEnabled();
		Preferences.setSoundMuted(true);

		boolean didSomething = true;
		while (didSomething) {
			didSomething = playCard(tableau1.lastCard);
			if (playCard(tableau2.lastCard))
				didSomething = true;
			if (playCard(tableau3.lastCard))
				didSomething = true;
			if (playCard(tableau4.lastCard))
				didSomething = true;
			if (playCard(tableau5.lastCard))
				didSomething = true;
			if (playCard(tableau6.lastCard))
				didSomething = true;
			if (playCard(tableau7.lastCard))
				didSomething = true;
		}

		boolean canDeal = isGameWon(false);

		// Restores the player's earlier sound setting rather than simply unmuting.
		Preferences.setSoundMuted(!soundEnabled);

		// The trial moves are rolled back with a regular undo, so undoCount is lowered again to
		// keep the player's undo total unchanged.
		undo(QuabetraApp.getAppContext());
		// undos from canAutoplayToWin shouldnt count on total.
		undoCount--;

		Debugging.logDebug(getLogTag(), "canAutoplayToWin() took " + (System.currentTimeMillis() - time)
				+ "ms, canWin=" + canDeal);

		// reset the undo state
		isUndoing = false;

		return canDeal;
	}

	@Override
	public boolean canMoveCard(Card card) {
		// cant move cards while the app is busy
		if (QuabetraApp.isBusy()) return false;
		if (card == null) return false;

		// yukon: any card that is face up can be moved.
		return card.faceState != 2;
	}

	@Override
	public boolean canDropCard(Card card, Stack destStack) {
		Debugging.logError(getLogTag(), "canDropCard, card=" + card + ", destStack=" + destStack);

		// card cant move on it's own pile.
		if (card.stack.equals(destStack)) return false;

		Stack match = null;

		// if nothing lies on top of the card, then it can go to
		// the foundation.
		if (card.nextCard == null) {
			if (wasteStacks.contains(destStack)) {
				// an empty foundation pile accepts any ace, otherwise the
				// card must match suit and rank.
				if ((card.rank == 1 && destStack.isEmpty())
						|| (card.isSameSuitAs(destStack.lastCard)
								&& card.isOneRankAbove(destStack.lastCard))) match = destStack;
			}

			if (match != null) return true;
		}

		if (card.rank == 13) {
			if (tableauStacks.contains(destStack) && destStack.isEmpty()) match = destStack;
		} else {
			if (tableauStacks.contains(destStack)) {
				// only stacks with a card in them can be paired.
				if ((destStack.lastCard != null)
						// a card cannot go onto a card of its own colour.
						&& !card.isSameColor(destStack.lastCard)
						// the stack's last card must be rank-adjacent to the card.
						&& (destStack.lastCard.isOneRankAbove(card))) {
					match = destStack;
				}
			}
		}

		return match != null;
	}

	@Override
	public void onStackTapped(Stack stack, Card card) {
		// Drops are ignored entirely while the app is busy.
		if (QuabetraApp.isBusy())
			return;

		if (tableauStacks.contains(stack)) {
			dropOnTableau(stack, card);
		} else if (wasteStacks.contains(stack)) {
			dropOnFoundation(stack);
		}

		if (!hasStarted())
			broadcastStartGame();
	}

	@Override
	public boolean isGameWon(boolean ui) {
		// Only calls coming from the interface are refused while busy, so the trial in canAutoplayToWin
		// still gets an answer.
		if ((ui) && (QuabetraApp.isBusy())) return false;
		if (deck == null || deck.isEmpty()) return false;

		// every tableau stack must be empty.
		for (Stack stack : tableauStacks)
			if (!stack.isEmpty()) return false;

		// this is a win.
		return true;
	}
}
