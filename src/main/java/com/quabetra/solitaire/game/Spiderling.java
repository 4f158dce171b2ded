/*
 * Sets up a Spiderling game that keeps Spiderling4Suits' play but adds its own settings list and a
 * deck whose four pile types all use one suit chosen by the player.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class Spiderling extends Spiderling4Suits {

	@Override
	public int getGameType() {
		return 18;
	}
		
	@Override
	public ArrayList getSettings() {
		ArrayList items = new ArrayList();
		items.add( new SettingItem( new SuitSelectionItem(1)));		
		items.add( new SettingItem( "Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true"));
		items.add( new SettingItem( "Left Handed Layout", "prefReverseLayout" + getGameType(), "boolean", "false"));
		items.add( new SettingItem( "Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
		return items;
	}
		
	@Override
	protected String getLogTag() {
		return "Spiderling";
	}

	@Override
	protected void onDeckLoaded() {
		// The preference holds comma-separated suit numbers and defaults to "1". Only the first
		// entry is read, and it is applied to all four piles.
		String[] suits = Utils.getPreferenceString("prefSelectedSuits" + getGameType(), "1").split(",");
		int suit = Integer.parseInt(suits[0]);
		if ( deck != null )
			deck.setPileTypes(suit, suit, suit, suit);
	}
}
