/*
 * Runs a game on AbsFreeCell with four foundations, held in wasteStacks, and eight columns, with
 * no free cells. layoutGame builds the stacks and the phone or tablet layout positions them.
 * initialDeal puts an ace on each foundation and six face-up cards on each column. canMoveCard
 * lets only a column's top card or a foundation card be picked up, and canDropCard decides where
 * it may land: foundations build up in suit, columns build down by rank alone. hasDragRestriction,
 * onDropOnColumn and dropOnTableau perform moves through the shared heldCard, pushing undo state
 * before each move.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

public class BeleagueredCastle extends AbsFreeCell
{
	/**
	 * With a card held, the first match in this order wins: a foundation, the matching column with
	 * the most cards, then the first empty column. Column moves go through onDropOnColumn. There
	 * is no free-cell step, since freeCells stays empty.
	 */
	@Override
	@SuppressWarnings({ "PMD.AvoidDeeplyNestedIfStmts" })
	public boolean hasDragRestriction()
	{
		// Only override behaviour if there is a card being held
		if (heldCard == null)
		{
			return false;
		}

		Stack targetStack = null;

		// Check foundation stacks first, but only for a single card
		// that is not already on one of them.
		if (heldCard.nextCard == null && !wasteStacks.contains(heldCard.stack))
		{
			// The four aces dealt are of different suits, so at most one foundation can match a
			// given card.
			if (heldCard.isSameSuitAs(foundation1.lastCard)
			    && heldCard.isOneRankAbove(foundation1.lastCard))
			{
				targetStack = foundation1;
			}
			else if (heldCard.isSameSuitAs(foundation2.lastCard)
			         && heldCard.isOneRankAbove(foundation2.lastCard))
			{
				targetStack = foundation2;
			}
			else if (heldCard.isSameSuitAs(foundation3.lastCard)
			         && heldCard.isOneRankAbove(foundation3.lastCard))
			{
				targetStack = foundation3;
			}
			else if (heldCard.isSameSuitAs(foundation4.lastCard)
			         && heldCard.isOneRankAbove(foundation4.lastCard))
			{
				targetStack = foundation4;
			}

			if (targetStack != null)
			{
				// The undo state is pushed before the card moves, so undo returns it to its origin
				// column.
				pushUndoState();

				// Add waste score subtraction if applicable
				if (wasteStacks.contains(heldCard.stack))
				{
					subtractWasteScore();
				}
				addMove();
				addWasteScore();

				moveHeldCardTo(targetStack);
				return true;
			}
		}

		// If we get here then no foundation move was available.
		// Check for a suitable tableau move instead.
		for (Stack stack : tableauStacks)
		{
			if (stack.isEmpty())
			{
				continue;
			}

			// Building on columns checks only the rank sequence. Suit is ignored here, as in
			// canMoveAsSequence and canDropCard.
			if (!stack.lastCard.isOneRankAbove(heldCard))
			{
				continue;
			}

			// Ties keep the earlier column. Example: columns holding 3 and 5 cards both end in an
			// 8 that accepts a held 7, and the 5-card column is chosen.
			if (targetStack == null
			    || stack.countCards(1) > targetStack.countCards(1))
			{
				targetStack = stack;
			}
		}

		// An empty column is used only when no column can be built on, and any rank may go there,
		// as canDropCard also allows.
		if (targetStack == null)
		{
			for (Stack stack : tableauStacks)
			{
				if (stack.isEmpty())
				{
					targetStack = stack;
					break;
				}
			}
		}

		if (targetStack != null)
		{
			// For an empty column lastCard is null, and onDropOnColumn then takes its empty-stack
			// branch.
			onDropOnColumn(targetStack, targetStack.lastCard);
			return true;
		}

		// The held card is deselected when no move exists, so a failed tap leaves nothing
		// selected.
		heldCard.deselect();
		return false;
	}

	@Override
	public void layoutGame()
	{
		Debugging.logDebug(getLogTag(), "layoutGame()");

		GameBoard gameBoard = QuabetraApp.getGameBoard();
		Context context = gameBoard.getContext();
		gameBoard.removeAllViews();

		// Initialize stacks
		tableauStacks.clear();
		wasteStacks.clear();
		freeCells.clear();
		stacks.clear();
		// Every list and the stack id counter are reset before createStack runs, so repeating the
		// layout does not duplicate stacks.
		nextStackId = 0;
		tapToPlay = isTapToPlay();

		foundation1 = createStack(context, 1);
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

		tableau1 = createStack(context, 17);
		tableau2 = createStack(context, 17);
		tableau3 = createStack(context, 17);
		tableau4 = createStack(context, 17);
		tableau5 = createStack(context, 17);
		tableau6 = createStack(context, 17);
		tableau7 = createStack(context, 17);
		tableau8 = createStack(context, 17);

		// In this game the foundations are kept in wasteStacks, and canDropCard and
		// hasDragRestriction treat wasteStacks as the foundations. No free cells are created, so
		// freeCells stays empty.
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
		tableauStacks.add(tableau8);

		// applyLayout runs only after all twelve stacks exist and are registered in their lists.
		applyLayout(false);
		posX = Utils.getScreenWidth();
		posY = Constants.smallPadding;
	}

	@Override
	protected boolean canMoveAsSequence(Card card)
	{
		// Returns true only if each adjacent pair steps down exactly one rank, ignoring suit. Once
		// false it stays false, and a lone card gives true. Example: 9, 8, 7 is true; 9, 7, 6 is
		// false.
		boolean result = true;
		Card nextCard = card;
		while (nextCard.nextCard != null)
		{
			if (result && nextCard.isOneRankAbove(nextCard.nextCard))
			{
				result = true;
			}
			else
			{
				result = false;
			}
			nextCard = nextCard.nextCard;
		}
		return result;
	}

	@Override
	public int getGameType()
	{
		// The game type is appended to every preference key in getSettings, giving for example
		// "prefTapToPlay2".
		return 2;
	}

	@Override
	public ArrayList getSettings()
	{
		ArrayList result = new ArrayList();
		String key = "prefTapToPlay" + getGameType();
		result.add(
				new SettingItem("Tap to Play", key, "boolean",
								"true"));

		key = "prefDisableUndo" + getGameType();
		result.add(
				new SettingItem("Disable Undo Button", key, "boolean",
								"false"));
		return result;
	}

	@Override
	protected void dropOnTableau(Stack stack)
	{
		// This requires the same suit and heldCard.isOneRankAbove(lastCard), the foundation rule
		// used in canDropCard, and it adds the waste score.
		if (heldCard != null
		    && heldCard.isSameSuitAs(stack.lastCard)
		    && heldCard.isOneRankAbove(stack.lastCard))
		{
			// Reached only when the held card is the same suit as the top card and one rank above
			// it; any other drop clears the held card.
			pushUndoState();
			moveHeldCardTo(stack);
			addMove();
			addWasteScore();
		}
		else
		{
			clearHeldCard();
		}
	}

	@Override
	protected void onDropOnColumn(Stack stack, Card card)
	{
		// With a card held, it moves onto an empty column or onto a top card one rank above it.
		// Otherwise the column's top card becomes the held card. With nothing held, the top card
		// is selected.
		if (heldCard != null)
		{
			if (stack.isEmpty())
			{
				pushUndoState();
				moveHeldCardTo(stack);
				addMove();
			}
			else if (stack.lastCard.isOneRankAbove(heldCard))
			{
				pushUndoState();
				moveHeldCardTo(stack);
				addMove();
			}
			else
			{
				setHeldCard(stack.lastCard);
			}
		}
		else
		{
			setHeldCard(stack.lastCard);
		}
	}

	/**
	 * Takes the card of the given suit and rank out of deck, so the aces can be placed before the
	 * other cards are dealt.
	 */
	void dealFaceUpCard(Stack stack, int suit, int rank)
	{
		Card card = deck.takeCard(suit, rank);
		card.setFaceState(1);
		placeCard(card, stack, 0);
	}

	@Override
	protected String getLogTag()
	{
		return "BeleagueredCastle";
	}

	@Override
	protected void onLayoutPhone(boolean animate)
	{
		// Reserves height for four stacked foundations and the gaps between them, then centres the
		// column on the board. Example: board height 400 and totalHeight 300 give top 200 - 150 =
		// 50. A board of 200 would give -50, which is clamped to smallPadding.
		int totalHeight =
				Constants.extraLargePadding * 4 + Utils.dpToPixels(2.0) * 3;

		GameBoard gameBoard = QuabetraApp.getGameBoard();
		int freeSpace = gameBoard.getBoardHeight();

		int top = Constants.smallPadding;
		int xPadding = Constants.largePadding * 8;
		// Centres the eight columns, each largePadding wide, on the screen.
		int xStart = Utils.getScreenWidth() / 2 - xPadding / 2;

		tableau1.setPosition(xStart, top, animate);
		tableau2.setPosition(tableau1.position.x + Constants.largePadding, top, animate);
		tableau3.setPosition(tableau2.position.x + Constants.largePadding, top, animate);
		tableau4.setPosition(tableau3.position.x + Constants.largePadding, top, animate);
		tableau5.setPosition(tableau4.position.x + Constants.largePadding, top, animate);
		tableau6.setPosition(tableau5.position.x + Constants.largePadding, top, animate);
		tableau7.setPosition(tableau6.position.x + Constants.largePadding, top, animate);
		tableau8.setPosition(tableau7.position.x + Constants.largePadding, top, animate);

		int left = Constants.mediumPadding;
		top = freeSpace / 2 - totalHeight / 2;
		if (top < Constants.smallPadding)
		{
			top = Constants.smallPadding;
		}

		foundation1.setPosition(left, top, animate);
		foundation2.setPosition(left, foundation1.position.y + Constants.extraLargePadding, animate);
		foundation3.setPosition(left, foundation2.position.y + Constants.extraLargePadding, animate);
		foundation4.setPosition(left, foundation3.position.y + Constants.extraLargePadding, animate);
	}

	@Override
	protected void initialDeal()
	{
		Debugging.logDebug(getLogTag(), "initialDeal()");

		if (deck == null)
		{
			Debugging.logError(getLogTag(), "initialDeal(), deck == null");
			return;
		}

		Utils.playSound(R.raw.card_turn);

		boolean animate = Preferences.isDealAnimation();

		// Each foundation starts with an ace, so the foundation check in canDropCard never needs an
		// empty-stack case.
		dealFaceUpCard(foundation1, 1, 1);
		dealFaceUpCard(foundation2, 4, 1);
		dealFaceUpCard(foundation3, 2, 1);
		dealFaceUpCard(foundation4, 3, 1);

		int animateNext = 1;

		// Eight columns of six cards plus the four aces use all 52 cards. animateNext numbers each
		// card in deal order when animation is on, and is 0 otherwise.
		for (int index = 0; index < 6; ++index)
		{
			dealFaceUpCard(tableau1, animate ? animateNext++ : 0);
		}

		for (int index = 0; index < 6; ++index)
		{
			dealFaceUpCard(tableau2, animate ? animateNext++ : 0);
		}

		for (int index = 0; index < 6; ++index)
		{
			dealFaceUpCard(tableau3, animate ? animateNext++ : 0);
		}

		for (int index = 0; index < 6; ++index)
		{
			dealFaceUpCard(tableau4, animate ? animateNext++ : 0);
		}

		for (int index = 0; index < 6; ++index)
		{
			dealFaceUpCard(tableau5, animate ? animateNext++ : 0);
		}

		for (int index = 0; index < 6; ++index)
		{
			dealFaceUpCard(tableau6, animate ? animateNext++ : 0);
		}

		for (int index = 0; index < 6; ++index)
		{
			dealFaceUpCard(tableau7, animate ? animateNext++ : 0);
		}

		for (int index = 0; index < 6; ++index)
		{
			dealFaceUpCard(tableau8, animate ? animateNext++ : 0);
		}

		subtractDeckPenalty(1);
		broadcastStatusUpdate();

		// While a saved game is restored neither the listener nor the completion runs.
		if (animate)
		{
			if (!Utils.isRestoringGame())
			{
				QuabetraApp.addAnimationCompleteListener(dealCompleteListener);
			}
		}
		else
		{
			if (!Utils.isRestoringGame())
			{
				// Without animation the completion handler is called at once instead of waiting
				// for animations to end.
				dealCompleteListener.onAnimationComplete();
			}
		}
	}

	@Override
	protected void onLayoutTablet(boolean animate)
	{
		int top = Utils.dpToPixels(16.0);
		// The four foundations are largePadding wide with three mediumPadding gaps, centred in a
		// row at the top. The columns are centred the same way below them.
		int xPadding = Constants.largePadding * 4 + Constants.mediumPadding * 3;

		int xStart = Utils.getScreenWidth() / 2 - xPadding / 2;

		for (Stack stack : wasteStacks)
		{
			stack.setPosition(xStart, top, animate);
			xStart = stack.position.x + Constants.largePadding + Constants.mediumPadding;
		}

		int freeSpace = Constants.mediumPadding * 4;

		top = foundation1.position.y + Constants.extraLargePadding + freeSpace;
		xPadding = Constants.largePadding * 8 + Constants.mediumPadding * 7;
		xStart = Utils.getScreenWidth() / 2 - xPadding / 2;

		for (Stack stack : tableauStacks)
		{
			stack.setPosition(xStart, top, animate);
			xStart = stack.position.x + Constants.largePadding + Constants.mediumPadding;
		}
	}

	@Override
	public int getTableauWidth()
	{
		// Eight columns of largePadding width each.
		return Constants.largePadding * 8;
	}

	@Override
	public boolean canMoveCard(Card card)
	{
		// Nothing can be picked up while the app is busy. On a column only the top card moves. Any
		// foundation card may be lifted, and the free-cell branch has no stacks to match in this
		// game.
		if (QuabetraApp.isBusy())
		{
			return false;
		}

		if (card == null)
		{
			return false;
		}

		Stack stack = card.stack;
		if (tableauStacks.contains(stack))
		{
			if (card.nextCard == null)
			{
				return true;
			}
		}
		else if (wasteStacks.contains(stack))
		{
			return true;
		}
		else if (freeCells.contains(stack))
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean canDropCard(Card card, Stack stack)
	{
		if (card == null)
		{
			return false;
		}

		// Always disallow moving card to it's origin
		if (card.stack.equals(stack))
		{
			return false;
		}

		Stack targetStack = null;
		// Foundations need the same suit and one rank above the top card. Columns accept any card
		// one rank below their top card, whatever its suit, or any card when empty. Example: any 6
		// may go on any 7 in a column. Other stacks return false.
		if (wasteStacks.contains(stack))
		{
			if (card.isSameSuitAs(stack.lastCard) && card.isOneRankAbove(stack.lastCard))
			{
				targetStack = stack;
			}
		}
		else if (tableauStacks.contains(stack) && (stack.isEmpty() || stack.lastCard.isOneRankAbove(card)))
		{
			targetStack = stack;
		}

		return targetStack != null;
	}
}
