package com.quabetra.solitaire.game;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class Spiderling2Suits extends Spiderling4Suits {

	@Override
	public int getPrefSuffix() {
		return 32;
	}

	@Override
	public ArrayList getSettings() {
		ArrayList items = new ArrayList();
		items.add( new SettingItem( new SuitSelectionItem(2)));		
		items.add( new SettingItem( "Tap to Play", "prefTapToPlay" + getPrefSuffix(), "boolean", "true"));
		items.add( new SettingItem( "Left Handed Layout", "prefReverseLayout" + getPrefSuffix(), "boolean", "false"));
		items.add( new SettingItem( "Disable Undo Button", "prefDisableUndo" + getPrefSuffix(), "boolean", "false"));
		return items;
	}

	@Override
	protected String getLogTag() {
		return "Spiderling2Suits";
	}

	@Override
	protected void onDeckLoaded() {
		// Default "1,4", and the piles alternate the two suits. A stored value with fewer than two
		// entries throws ArrayIndexOutOfBoundsException.
		String[] suits = Utils.getPreference("prefSelectedSuits" + getPrefSuffix(), "1,4").split(",");
		int suit1 = Integer.parseInt(suits[0]);
		int suit2 = Integer.parseInt(suits[1]);
		if ( deck != null )
			deck.setPileTypes(suit1, suit2, suit1, suit2);
	}
}
