/*
 * Sets up a three-suit Spiderling game on Spiderling4Suits' rules, with a suit-selection setting
 * and a deck built from three suits chosen by the player.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class Spiderling3Suits extends Spiderling4Suits {

	@Override
	public int getGameType() {
		return 55;
	}

	@Override
	public ArrayList getSettings() {
		// Each preference key ends in the game type 55, so these settings are stored apart from
		// those of other games.
		ArrayList items = new ArrayList();
		items.add( new SettingItem( new SuitSelectionItem(3)));		
		items.add( new SettingItem( "Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true"));
		items.add( new SettingItem( "Left Handed Layout", "prefReverseLayout" + getGameType(), "boolean", "false"));
		items.add( new SettingItem( "Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
		return items;
	}

	@Override
	protected String getLogTag() {
		return "Spiderling3Suits";
	}

	@Override
	protected void onDeckLoaded() {
		// The stored value defaults to "1,4,2" and must hold at least three comma-separated
		// integers. Piles are assigned first, second, third, first, so the first suit fills two of
		// the four piles.
		String[] suits = Utils.getPreferenceString("prefSelectedSuits" + getGameType(), "1,4,2").split(",");
		int suit1 = Integer.parseInt(suits[0]);
		int suit2 = Integer.parseInt(suits[1]);
		int suit3 = Integer.parseInt(suits[2]);
		if ( deck != null )
			deck.setPileTypes(suit1, suit2, suit3, suit1);
	}
}
