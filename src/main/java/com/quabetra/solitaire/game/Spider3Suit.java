/*
 * Plays Spider4Suit with three selectable suits. getSettings offers a suit picker and toggles
 * keyed by game type. onDeckLoaded reads the three stored suits and spreads them over the deck's
 * four pile slots.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class Spider3Suit extends Spider4Suit {
    @Override
    public int getGameType() {
        return 53;
    }

    @Override
    public ArrayList<SettingItem> getSettings() {
        ArrayList<SettingItem> settings = new ArrayList<>();
        SettingItem item = new SettingItem(new Spiderling4Suits.SuitSelectionItem(3));
        settings.add(item);
        settings.add(new SettingItem("Tap to Play", "prefTapToPlay" + getGameType(),
                "boolean", "true"));
        settings.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(),
                "boolean", "false"));

        return settings;
    }

    @Override
    protected String getLogTag() {
        return "Spider3Suit";
    }

    @Override
    protected void onDeckLoaded() {
        // Defaults to "1,4,2". At least three comma-separated integers are required, because
        // parts[2] is read unconditionally.
        String suitPreference = Utils.getPreferenceString("prefSelectedSuits" + getGameType(), "1,4,2");
        String[] parts = suitPreference.split(",");
        int suit1 = Integer.parseInt(parts[0]);
        int suit2 = Integer.parseInt(parts[1]);
        int suit3 = Integer.parseInt(parts[2]);

        if (deck != null) {
            // With four slots and three suits, suit1 fills both the first and the last slot, so it
            // appears twice as often as the other two suits.
            deck.setPileTypes(suit1, suit2, suit3, suit1);
        }
    }
}
