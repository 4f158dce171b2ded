/*
 * Sets up a two-suit Spiderling game on Spiderling4Suits' rules, adding a suit-selection setting
 * and building the deck from two suits chosen by the player.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class Spiderling2Suits extends Spiderling4Suits {

	@Override
	public int getGameType() {
		return 32;
	}

	@Override
	public ArrayList getSettings() {
		ArrayList items = new ArrayList();
		items.add( new SettingItem( new SuitSelectionItem(2)));		
		items.add( new SettingItem( "Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true"));
		items.add( new SettingItem( "Left Handed Layout", "prefReverseLayout" + getGameType(), "boolean", "false"));
		items.add( new SettingItem( "Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
		return items;
	}

	@Override
	protected String getLogTag() {
		return "Spiderling2Suits";
	}

	@Override
	protected void onDeckLoaded() {
		// The stored value defaults to "1,4" and must hold at least two comma-separated integers.
		// They alternate across the four piles as first, second, first, second, so each suit fills
		// two piles.
		String[] suits = Utils.getPreferenceString("prefSelectedSuits" + getGameType(), "1,4").split(",");
		int suit1 = Integer.parseInt(suits[0]);
		int suit2 = Integer.parseInt(suits[1]);
		if ( deck != null )
			deck.setPileTypes(suit1, suit2, suit1, suit2);
	}
}
