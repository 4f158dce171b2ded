/*
 * Runs a six-column free-cell variant in which six foundations each start with one card and cards
 * build on them by sequence, while four free cells hold single cards. layoutGame must run first;
 * it creates the six foundations (kept in wasteStacks), the four free cells and six tableau
 * columns, and initialDeal then deals every card face up. Only a column's top card or a free-cell
 * card can move. tryMoveCard and dropOnTableau place such a card on the first foundation whose top
 * card it follows by isNextInSequence, and dropOnFreeCell parks it in an empty cell.
 * hasDragRestriction chains these, trying a foundation first and an empty free cell second.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class Honeybees extends AbsFreeCell {

	/**
	 * The fifth and sixth foundations; the first four come from the parent class, and all six are
	 * listed in wasteStacks.
	 */
	protected Stack foundation5, foundation6;

	// MARK - AbsGame class overrides

	@Override
	public boolean hasDragRestriction() {
		// Moves the held card automatically. The first foundation in wasteStacks order that the
		// card follows in sequence wins, skipping one whose top isSameAs the card; failing that, a
		// lone card goes to the first empty free cell, checked 1 to 4. Returns true only when one
		// of those drops is started, and false with no held card or no target.
		if (heldCard == null) {
			return false;
		}

		Stack foundationToDrop = null;

		for (var stack : wasteStacks) {
			if (heldCard.isSameAs(stack.lastCard)) {
				continue;
			} else if (heldCard.isNextInSequence(stack.lastCard)) {
				foundationToDrop = stack;

				break;
			}
		}

		if (foundationToDrop != null) {
			// dropOnTableau is the routine that places on a foundation here; it rechecks the
			// sequence and pushes undo.
			dropOnTableau(foundationToDrop);
			return true;
		} else if (heldCard.nextCard == null) {
			// Check for empty free cell
			if (freeCell1.isEmpty()) {
				foundationToDrop = freeCell1;
			} else if (freeCell2.isEmpty()) {
				foundationToDrop = freeCell2;
			} else if (freeCell3.isEmpty()) {
				foundationToDrop = freeCell3;
			} else if (freeCell4.isEmpty()) {
				foundationToDrop = freeCell4;
			}

			if (foundationToDrop != null) {
				dropOnFreeCell(foundationToDrop);
				return true;
			}
		}

		return false;
	}

	/**
	 * Clears views, all four stack lists and nextStackId before creating stacks, then re-reads
	 * tapToPlay so a changed preference takes effect on the next layout.
	 */
	@Override
	public void layoutGame() {
		Debugging.logDebug(getLogTag(), "layoutGame()");

		var gameBoard = QuabetraApp.getGameBoard();
		var context = gameBoard.getContext();

		gameBoard.removeAllViews();

		tableauStacks.clear();
		wasteStacks.clear();
		freeCells.clear();
		stacks.clear();

		nextStackId = 0;

		tapToPlay = isTapToPlay();

		foundation1 = createStack(context, 0);
		foundation1.shownOffsetY = 0;

		foundation2 = createStack(context, 0);
		foundation2.shownOffsetY = 0;

		foundation3 = createStack(context, 0);
		foundation3.shownOffsetY = 0;

		foundation4 = createStack(context, 0);
		foundation4.shownOffsetY = 0;

		foundation5 = createStack(context, 0);
		foundation5.shownOffsetY = 0;

		foundation6 = createStack(context, 0);
		foundation6.shownOffsetY = 0;

		freeCell1 = createStack(context, 14);
		freeCell1.shownOffsetY = 0;

		freeCell2 = createStack(context, 14);
		freeCell2.shownOffsetY = 0;

		freeCell3 = createStack(context, 14);
		freeCell3.shownOffsetY = 0;

		freeCell4 = createStack(context, 14);
		freeCell4.shownOffsetY = 0;

		tableau1 = createStack(context, 0);
		tableau2 = createStack(context, 0);
		tableau3 = createStack(context, 0);
		tableau4 = createStack(context, 0);
		tableau5 = createStack(context, 0);
		tableau6 = createStack(context, 0);

		// The foundations are registered as wasteStacks, which hasDragRestriction, canMoveCard and
		// canDropCard treat as foundations.
		wasteStacks.add(foundation1);
		wasteStacks.add(foundation2);
		wasteStacks.add(foundation3);
		wasteStacks.add(foundation4);
		wasteStacks.add(foundation5);
		wasteStacks.add(foundation6);

		freeCells.add(freeCell1);
		freeCells.add(freeCell2);
		freeCells.add(freeCell3);
		freeCells.add(freeCell4);

		tableauStacks.add(tableau1);
		tableauStacks.add(tableau2);
		tableauStacks.add(tableau3);
		tableauStacks.add(tableau4);
		tableauStacks.add(tableau5);
		tableauStacks.add(tableau6);

		applyLayout(false);

		posX = Utils.getScreenWidth();
		posY = Constants.smallPadding;
	}

	/**
	 * Refuses null, a card with others on top, and faceState 2. With animateDeal false it only
	 * reports whether a foundation would take the card and moves nothing. During undo it appends
	 * the card directly, with no move count or score.
	 */
	@Override
	protected boolean tryMoveCard(Card card, boolean animateDeal, int delay) {
		if (card == null) {
			return false;
		} else if (card.nextCard != null) {
			return false;
		} else if (card.faceState == 2) {
			return false;
		}

		// Delay is zeroed when animations are off so the card is placed without waiting.
		if (!Utils.isAnimationEnabled()) {
			delay = 0;
		}

		// Find the first foundation that takes the card
		Stack foundationToDrop = null;

		// Foundations are tried 1 to 6 and the first match wins; if foundations 2 and 5 both
		// accept the card, it goes to 2.
		if (!card.isSameAs(foundation1.lastCard) && card.isNextInSequence(foundation1.lastCard)) {
			foundationToDrop = foundation1;
		} else if (!card.isSameAs(foundation2.lastCard) && card.isNextInSequence(foundation2.lastCard)) {
			foundationToDrop = foundation2;
		} else if (!card.isSameAs(foundation3.lastCard) && card.isNextInSequence(foundation3.lastCard)) {
			foundationToDrop = foundation3;
		} else if (!card.isSameAs(foundation4.lastCard) && card.isNextInSequence(foundation4.lastCard)) {
			foundationToDrop = foundation4;
		} else if (!card.isSameAs(foundation5.lastCard) && card.isNextInSequence(foundation5.lastCard)) {
			foundationToDrop = foundation5;
		} else if (!card.isSameAs(foundation6.lastCard) && card.isNextInSequence(foundation6.lastCard)) {
			foundationToDrop = foundation6;
		}

		if (foundationToDrop != null) {
			if (animateDeal) {
				if (!isUndoing) {
					foundationToDrop.placeCardDelayed(card, delay);

					clearHeldCard();

					addMove();
					addWasteScore();
				} else {
					foundationToDrop.appendCard(card);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getGameType() {
		// Suffix for this game's preference keys, e.g. prefTapToPlay21.
		return 21;
	}

	@Override
	public int getColumnCount() {
		return 7;
	}

	@Override
	public ArrayList getSettings() {
		var settings = new ArrayList<SettingItem>();

		settings.add(new SettingItem("Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true"));
		settings.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));

		return settings;
	}

	/**
	 * Used here for foundation drops, with the same acceptance test as tryMoveCard. Undo is pushed
	 * before the move, and one move and a waste score are added. A refused drop clears the held
	 * card instead of returning it.
	 */
	@Override
	protected void dropOnTableau(Stack destStack) {
		if (heldCard != null && !heldCard.isSameAs(destStack.lastCard) && heldCard.isNextInSequence(destStack.lastCard)) {
			pushUndoState();

			moveHeldCardTo(destStack);

			addMove();
			addWasteScore();
		} else {
			clearHeldCard();
		}
	}

	/**
	 * Accepts only a single held card onto an empty cell. In every other case, including when no
	 * card is held, the cell's top card becomes the held card, so a tap on an occupied cell
	 * selects its card.
	 */
	@Override
	protected void dropOnFreeCell(Stack destStack) {
		if (heldCard != null) {
			if (heldCard.nextCard != null) {
				setHeldCard(destStack.lastCard);
			} else if (destStack.isEmpty()) {
				pushUndoState();

				moveHeldCardTo(destStack);

				addMove();
			} else {
				setHeldCard(destStack.lastCard);
			}
		} else {
			setHeldCard(destStack.lastCard);
		}
	}

	/**
	 * Selects the card only when it is the column's top card; any other card clears the selection,
	 * and a null card changes nothing.
	 */
	@Override
	protected void onDropOnColumn(Stack column, Card card) {
		if (card != null) {
			if (card.equals(column.lastCard)) {
				setHeldCard(card);
			} else {
				clearHeldCard();
			}
		}
	}

	@Override
	protected String getLogTag() {
		return "Honeybees";
	}

	@Override
	protected void onLayoutPhone(boolean isTapToPlay) {
		// Phones reuse the tablet layout.
		onLayoutTablet(isTapToPlay);
	}

	@Override
	protected void initialDeal() {
		Debugging.logDebug(getLogTag(), "initialDeal()");

		if (deck == null) {
			Debugging.logError(getLogTag(), "initialDeal(), deck == null");

			return;
		}

		Utils.playSound(R.raw.card_turn);

		// With animation the delays run 1 to 52: six foundation cards, then 7+8+8+8+8+7 = 46
		// tableau cards.
		var isDealAnimation = Preferences.isDealAnimation();
		var delay = 0;

		// Each foundation is seeded with one face-up card first, so every foundation already has a
		// top card to build on.
		dealFaceUpCard(foundation1, isDealAnimation ? ++delay : 0);
		dealFaceUpCard(foundation2, isDealAnimation ? ++delay : 0);
		dealFaceUpCard(foundation3, isDealAnimation ? ++delay : 0);
		dealFaceUpCard(foundation4, isDealAnimation ? ++delay : 0);
		dealFaceUpCard(foundation5, isDealAnimation ? ++delay : 0);
		dealFaceUpCard(foundation6, isDealAnimation ? ++delay : 0);

		// The two outer columns get seven cards and the four inner ones eight.
		for (var i = 0; i < 7; ++i) {
			dealFaceUpCard(tableau1, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 8; ++i) {
			dealFaceUpCard(tableau2, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 8; ++i) {
			dealFaceUpCard(tableau3, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 8; ++i) {
			dealFaceUpCard(tableau4, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 8; ++i) {
			dealFaceUpCard(tableau5, isDealAnimation ? ++delay : 0);
		}

		for (var i = 0; i < 7; ++i) {
			dealFaceUpCard(tableau6, isDealAnimation ? ++delay : 0);
		}

		subtractDeckPenalty(1);

		broadcastStatusUpdate();

		// While a saved game is restored without animation, completion is not fired here.
		if (isDealAnimation) {
			QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
		} else if (!Utils.isRestoringGame()) {
			dealCompleteListener.onAnimationComplete();
		}
	}

	@Override
	protected void onLayoutTablet(boolean isTapToPlay) {
		var spaceBetweenCols = Constants.mediumPadding;
		var colWidth = Constants.largePadding;
		// Six columns and five gaps, matching getTableauWidth, centred on the screen.
		var tableauWidth = 6 * colWidth + 5 * spaceBetweenCols;
		var xPos = Utils.getScreenWidth() / 2 - tableauWidth / 2;
		// One row step is extraLargePadding plus four medium paddings; foundations sit at one
		// step, free cells at two and the tableau row at three.
		var yPos = Constants.extraLargePadding + 4 * spaceBetweenCols;
		var spaceBetweenRows = Constants.extraLargePadding + 4 * spaceBetweenCols;

		// tableau row 1
		tableau1.setPosition(xPos, yPos * 3, isTapToPlay);
		tableau2.setPosition(tableau1.position.x + colWidth + spaceBetweenCols, yPos * 3, isTapToPlay);
		tableau3.setPosition(tableau2.position.x + colWidth + spaceBetweenCols, yPos * 3, isTapToPlay);
		tableau4.setPosition(tableau3.position.x + colWidth + spaceBetweenCols, yPos * 3, isTapToPlay);
		tableau5.setPosition(tableau4.position.x + colWidth + spaceBetweenCols, yPos * 3, isTapToPlay);
		tableau6.setPosition(tableau5.position.x + colWidth + spaceBetweenCols, yPos * 3, isTapToPlay);

		// free cells
		yPos = spaceBetweenRows * 2;
		// The first two free cells sit near the left edge, tinyPadding plus 8dp in.
		xPos = Constants.tinyPadding + Utils.dpToPixels(8);

		freeCell1.setPosition(xPos, yPos, isTapToPlay);
		freeCell2.setPosition(freeCell1.position.x + colWidth + spaceBetweenCols, yPos, isTapToPlay);

		// Mirror of the left pair: freeCell3 starts two columns and one gap from the right margin,
		// so freeCell4's right edge lands tinyPadding plus 8dp from the screen edge.
		xPos = Utils.getScreenWidth() - Constants.tinyPadding - Utils.dpToPixels(8) - (colWidth * 2) - spaceBetweenCols;

		freeCell3.setPosition(xPos, yPos, isTapToPlay);
		freeCell4.setPosition(freeCell3.position.x + colWidth + spaceBetweenCols, yPos, isTapToPlay);

		// foundation row
		yPos = spaceBetweenRows * 1;

		// top row
		foundation1.setPosition(tableau2.position.x, yPos, isTapToPlay);
		// Foundations 2 and 3 sit above the row height by half an extraLargePadding plus a gap,
		// and 4 and 5 the same amount below it, over the third and fourth columns. Foundations 1
		// and 6 stay level over columns 2 and 5.
		foundation2.setPosition(tableau3.position.x, yPos - Constants.extraLargePadding / 2 - spaceBetweenCols, isTapToPlay);
		foundation3.setPosition(tableau4.position.x, yPos - Constants.extraLargePadding / 2 - spaceBetweenCols, isTapToPlay);
		// bottom row
		foundation4.setPosition(tableau3.position.x, yPos + Constants.extraLargePadding / 2 + spaceBetweenCols, isTapToPlay);
		foundation5.setPosition(tableau4.position.x, yPos + Constants.extraLargePadding / 2 + spaceBetweenCols, isTapToPlay);
		foundation6.setPosition(tableau5.position.x, yPos, isTapToPlay);
	}

	@Override
	public int getTableauWidth() {
		var spaceBetweenCols = Constants.mediumPadding;
		var colWidth = Constants.largePadding;

		return colWidth * 6 + spaceBetweenCols * 5;
	}

	/**
	 * Foundation cards never move; from a column only the top card moves, and any free-cell card
	 * moves. Everything is refused while the app is busy.
	 */
	@Override
	public boolean canMoveCard(Card card) {
		if (QuabetraApp.isBusy()) {
			return false;
		}

		if (card == null) {
			return false;
		}

		var cardStack = card.stack;

		if (wasteStacks.contains(cardStack)) {
			return false;
		} else if (tableauStacks.contains(cardStack) && card.nextCard == null) {
			return true;
		} else if (freeCells.contains(cardStack)) {
			return true;
		}

		return false;
	}

	/**
	 * A card can't drop onto its own stack. Otherwise an empty free cell takes it, or a foundation
	 * whose top card it follows in sequence and is not isSameAs; columns never accept drops.
	 */
	@Override
	public boolean canDropCard(Card card, Stack destStack) {
		if (card == null) {
			return false;
		} else if (card.stack.equals(destStack)) {
			return false;
		}

		var foundationToDrop =
				freeCells.contains(destStack) && destStack.isEmpty()
						? destStack
						: wasteStacks.contains(destStack) && !card.isSameAs(destStack.lastCard) && card.isNextInSequence(destStack.lastCard)
								? destStack
								: null;

		return foundationToDrop != null;
	}
}
