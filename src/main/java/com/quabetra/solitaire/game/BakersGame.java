package com.quabetra.solitaire.game;

import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class BakersGame extends AbsFreeCell
{
	/**
	 * Tries moves for the held card in a fixed order: foundation, a column it builds on, an empty
	 * column, then a free cell. Returns true only when a move was made, and false when there is
	 * nothing held or nowhere to go.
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
			// An ace goes to the first empty foundation, checked from foundation1 to foundation4.
			if (heldCard.rank == 1)
			{
				if (foundation1.isEmpty())
				{
					targetStack = foundation1;
				}
				else if (foundation2.isEmpty())
				{
					targetStack = foundation2;
				}
				else if (foundation3.isEmpty())
				{
					targetStack = foundation3;
				}
				else if (foundation4.isEmpty())
				{
					targetStack = foundation4;
				}
			}
			else
			{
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
			}

			if (targetStack != null)
			{
				// The undo state is pushed before the score and move count change, so undo
				// restores the earlier values.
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

			if (!heldCard.isSameSuitAs(stack.lastCard))
			{
				continue;
			}

			if (!stack.lastCard.isOneRankAbove(heldCard))
			{
				continue;
			}

			// Among matching columns the one with the larger countCards(1) wins. On a tie the
			// earlier column is kept.
			if (targetStack == null
			    || stack.countCards(1) > targetStack.countCards(1))
			{
				targetStack = stack;
			}
		}

		// An empty column is only considered when no column can be built on.
		if (targetStack == null && canFillEmptyColumn())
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
			// This goes through the normal drop handler, so the free-cell capacity check and undo
			// apply here too. For an empty column lastCard is null.
			onDropOnColumn(targetStack, targetStack.lastCard);
			return true;
		}

		// If we get here then no tableau move was available.
		// Check for a suitable free cell move instead.
		// Don't move sequences to free cells.
		if (heldCard.nextCard != null)
		{
			return false;
		}

		for (Stack stack : freeCells)
		{
			if (stack.isEmpty())
			{
				targetStack = stack;
				break;
			}
		}

		if (targetStack != null)
		{
			dropOnFreeCell(targetStack);
			return true;
		}

		return false;
	}

	@Override
	protected boolean canMoveAsSequence(Card card)
	{
		// A single card always passes. Each adjacent pair must be sequential and of the same suit,
		// and once a pair fails the result stays false.
		boolean result = true;
		Card nextCard = card;
		while (nextCard.nextCard != null)
		{
			if (result && nextCard.isOneRankAbove(nextCard.nextCard) && nextCard.isSameSuitAs(nextCard.nextCard))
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
		return 20;
	}

	@Override
	public ArrayList getSettings()
	{
		ArrayList result = new ArrayList();

		// Keys end with the game id, for example "prefTapToPlay20", so each game keeps its own
		// values.
		String key = "prefIllegalMovesPopup" + getGameType();
		result.add(new SettingItem("Illegal Move Popups", key, "boolean",
		                           "true"));

		key = "prefUnstackAnimation" + getGameType();
		result.add(new SettingItem("Show Unstack Animation", key, "boolean",
		                           "true"));

		key = "prefTapToPlay" + getGameType();
		result.add(new SettingItem("Tap to Play", key, "boolean",
		                           "true"));

		key = "prefReverseLayout" + getGameType();
		result.add(new SettingItem("Left Handed Layout", key, "boolean",
		                           "false"));

		key = "prefDisableUndo" + getGameType();
		result.add(new SettingItem("Disable Undo Button", key, "boolean",
		                           "false"));

		return result;
	}

	/**
	 * With a held card this moves it if the target accepts it and there are enough free cells.
	 * Otherwise the tapped card is selected if it can be lifted.
	 */
	@Override
	protected void onDropOnColumn(Stack stack, Card card)
	{
		// Check if we can move cards
		int emptyFreeCells = countEmptyFreeCells();
		int cardCount = 0;
		if (heldCard != null)
		{
			cardCount = heldCard.countFollowingCards();
		}

		if (heldCard != null && (stack.isEmpty()
				|| heldCard.isSameSuitAs(stack.lastCard) && stack.lastCard.isOneRankAbove(heldCard)))
		{
			// An empty target column allows one card less to be moved
			if (stack.isEmpty())
			{
				emptyFreeCells -= 1;
			}
			// Example: with 3 empty free cells a 4-card sequence may go onto a built column, but
			// onto an empty column the limit drops to 2 and the move is refused.
			if (cardCount > emptyFreeCells)
			{
				heldCard.deselect();
				showIllegalMoveMessage();
				clearHeldCard();
				return;
			}

			pushUndoState();

			// Add waste score subtraction if applicable
			if (wasteStacks.contains(heldCard.stack))
			{
				subtractWasteScore();
			}

			boolean animateUnstack = shouldAnimateUnstack();

			// Move stack or card?
			if (cardCount > 0 && animateUnstack)
			{
				animateUnstack(stack);
			}
			else
			{
				moveHeldCardTo(stack);
			}

			addMove();
		}
		else if (card == null)
		{
			// No card to select
			return;
		}
		else if (card.nextCard == null)
		{
			setHeldCard(card);
		}
		else if (canMoveAsSequence(card))
		{
			setHeldCard(card);
		}
		else
		{
			clearHeldCard();
		}
	}

	protected boolean allowsEmptyTarget(Card card)
	{
		return true;
	}

	/**
	 * This delegates to allowsEmptyTarget, so an override of that method also controls the
	 * automatic moves into empty columns.
	 */
	protected boolean canFillEmptyColumn()
	{
		return allowsEmptyTarget(heldCard);
	}

	@Override
	protected String getLogTag()
	{
		return "BakersGame";
	}

	@Override
	public boolean canDropCard(Card card, Stack stack)
	{
		// Always disallow moving card to it's origin
		if (card.stack.equals(stack))
		{
			return false;
		}

		Stack targetStack = null;
		if (card.nextCard == null)
		{
			// Only one card, can move to a waste stack, free cell or column
			if (wasteStacks.contains(stack))
			{
				// Foundations use card.isOneRankAbove(lastCard), while columns use the reverse call,
				// lastCard.isOneRankAbove(card). Keep that argument order.
				if (card.rank == 1 && stack.isEmpty()
				    || card.isSameSuitAs(stack.lastCard) && card.isOneRankAbove(stack.lastCard))
				{
					targetStack = stack;
				}
			}

			if (freeCells.contains(stack) && stack.isEmpty())
			{
				targetStack = stack;
			}

			// Also allow moves to a column, including an empty one if applicable
			if (tableauStacks.contains(stack) && (stack.isEmpty() && allowsEmptyTarget(card)
			                                      || card.isSameSuitAs(stack.lastCard)
			                                         && stack.lastCard.isOneRankAbove(card)))
			{
				targetStack = stack;
			}

			if (targetStack != null)
			{
				return true;
			}
		}
		else if (tableauStacks.contains(stack)
		         && (stack.isEmpty() && allowsEmptyTarget(card)
		             || card.isSameSuitAs(stack.lastCard) && stack.lastCard.isOneRankAbove(card)))
		{
			return true;
		}

		return false;
	}
}
