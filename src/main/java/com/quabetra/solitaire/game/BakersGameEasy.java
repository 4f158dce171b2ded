/*
 * Variant of BakersGame with game type 35, three settings and a simpler column drop. A held card
 * or sequence that matches the same-suit, one-rank-lower rule, or any empty column, moves in one
 * step. Selection and the sequence check are inherited from BakersGame.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class BakersGameEasy extends BakersGame
{
	@Override
	public int getGameType()
	{
		return 35;
	}

	@Override
	public ArrayList getSettings()
	{
		ArrayList result = new ArrayList();
		String key = "prefTapToPlay" + getGameType();
		result.add(
				new SettingItem("Tap to Play", key, "boolean",
								"true"));

		key = "prefReverseLayout" + getGameType();
		result.add(
				new SettingItem("Left Handed Layout", key, "boolean",
								"false"));

		key = "prefDisableUndo" + getGameType();
		result.add(
				new SettingItem("Disable Undo Button", key, "boolean",
								"false"));

		return result;
	}

	@Override
	protected void onDropOnColumn(Stack stack, Card card)
	{
		// Unlike the parent, no count of empty free cells limits the sequence length, and there is
		// no waste score subtraction or unstack animation.
		if (heldCard != null && (stack.isEmpty()
				|| heldCard.isSameSuitAs(stack.lastCard) && stack.lastCard.isOneRankAbove(heldCard)))
		{
			pushUndoState();
			moveHeldCardTo(stack);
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

	@Override
	protected String getLogTag()
	{
		return "BakersGameEasy";
	}
}
