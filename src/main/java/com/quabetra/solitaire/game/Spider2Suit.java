/*
 * Plays Spider4Suit with two selectable suits. getSettings offers a suit picker and toggles keyed
 * by game type. onDeckLoaded reads the stored pair and alternates it across the deck's four pile
 * slots.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class Spider2Suit extends Spider4Suit {
    @Override
    public int getGameType() {
        return 52;
    }

    @Override
    public ArrayList<SettingItem> getSettings() {
        ArrayList<SettingItem> settings = new ArrayList<>();
        SettingItem item = new SettingItem(new Spiderling4Suits.SuitSelectionItem(2));
        settings.add(item);
        settings.add(new SettingItem("Tap to Play", "prefTapToPlay" + getGameType(),
                "boolean", "true"));
        settings.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(),
                "boolean", "false"));

        return settings;
    }

    @Override
    protected String getLogTag() {
        return "Spider2Suit";
    }

    @Override
    protected void onDeckLoaded() {
        // Defaults to "1,4". The stored string must hold at least two comma-separated integers,
        // because parts[1] is read unconditionally and fewer entries throw
        // ArrayIndexOutOfBoundsException.
        String suitPreference = Utils.getPreferenceString("prefSelectedSuits" + getGameType(), "1,4");
        String[] parts = suitPreference.split(",");
        int suit1 = Integer.parseInt(parts[0]);
        int suit2 = Integer.parseInt(parts[1]);

        if (deck != null) {
            // The slots alternate suit1, suit2, suit1, suit2, so each chosen suit fills two of the
            // four.
            deck.setPileTypes(suit1, suit2, suit1, suit2);
        }
    }
}
