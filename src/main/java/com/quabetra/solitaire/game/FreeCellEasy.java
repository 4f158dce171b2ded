package com.quabetra.solitaire.game;

import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

/**
 * Same rules as FreeCell, except every sequence may move whatever the free cells.
 */
public class FreeCellEasy extends FreeCell {
    @Override
    protected String getLogTag() {
        return "FreeCellEasy";
    }

    @Override
    public int getGameType() {
        return GameFactory.FREE_CELL_EASY;
    }

    @Override
    protected boolean shouldAnimateUnstack()
    // Easy free cells ignore the preference for whether or not to use auto-unstacking
    // animations.
    {
        return false;
    }

    @Override
    protected int countEmptyFreeCells()
    // Reports more free cells than any sequence needs, so every sequence can be moved.
    {
        // Even with one subtracted for an empty target column, 998 exceeds any following count a
        // 52-card deal allows.
        return 999;
    }

    @Override
    public ArrayList getSettings() {
        ArrayList list = new ArrayList();
        int gameId = getGameType();
        list.add(new SettingItem("Show Unstack Animation", "prefUnstackAnimation" + gameId, "boolean", "true"));
        list.add(new SettingItem("Tap to Play", "prefTapToPlay" + gameId, "boolean", "true"));
        list.add(new SettingItem("Tap to Reserve", "prefTapToReserve" + gameId, "boolean", "true"));
        list.add(new SettingItem("Left Handed Layout", "prefReverseLayout" + gameId, "boolean", "false"));
        list.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + gameId, "boolean", "false"));
        return list;
    }
}
