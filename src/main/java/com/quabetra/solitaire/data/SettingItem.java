/*
 * A plain holder for one settings row, built either from a label, key, type and default value, or
 * around a ready-made adapter item.
 */
package com.quabetra.solitaire.data;

import com.quabetra.solitaire.AdapterItem;

/**
 * One row of a game's settings. type is "boolean", "integer", "dialog" or "custom"; a custom row
 * shows customItem as it is.
 */
public class SettingItem {
    public String label;
    public String key;
    public String type;
    public String defaultValue;
    /**
     * Neither constructor sets this, so it is 0 unless a caller assigns it.
     */
    public int maxValue;
    public AdapterItem customItem;

    public SettingItem(String label, String key, String type, String defaultValue) {
        this.label = label;
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public SettingItem(AdapterItem customItem) {
        // label, key and defaultValue stay null for a custom row.
        this.type = "custom";
        this.customItem = customItem;
    }
}
