/*
 * Describes one entry of the game list: its type, enabled and favorite flags, winning-deal
 * settings, stats and a lazily resolved title. It is read from XML attributes or a parcel and
 * updated from JSON. It is written back as a game element that holds its stats, and drawn as a
 * list row for an adapter.
 */
package com.quabetra.solitaire.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.solitaire.AdapterItem;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.helper.FontHelper;

import com.quabetra.solitaire.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class GameItem implements Parcelable, AdapterItem {
	
	/**
	 * Filled from a parcel, or, when empty, by getName from the game type.
	 */
	private String cachedName;
	private int type;
	private boolean enabled;
	private boolean favorite;
	private boolean winningDealsEnabled = true;
	private int recordSize;
	private int recordCount;
	private String fileName;
	private GameStats stats;
	
	public static final Parcelable.Creator<GameItem> CREATOR
    		= new Parcelable.Creator<GameItem>() {
        	public GameItem createFromParcel(Parcel in) {
        		return new GameItem(in);
        	}

			@Override
			public GameItem[] newArray(int size) {
				return new GameItem[size];
			}

    		};

	private GameItem() {
		
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so the two must change
	 * together.
	 */
	public GameItem(Parcel in) {
		cachedName = in.readString();
		type = in.readInt();
		enabled = in.readInt() == 1;
		favorite = in.readInt() == 1;
		winningDealsEnabled = in.readInt() == 1;
		recordSize = in.readInt();
		recordCount = in.readInt();
		fileName = in.readString();
	}

	/**
	 * Through the helpers below, missing attributes give -1 for the numbers, false for the flags
	 * and null for the file name.
	 */
	public static GameItem fromAttributes(Attributes attr) {
		GameItem item = new GameItem();
		item.type = parseInt(attr, "type");
		item.enabled = parseBoolean(attr, "enabled");
		item.favorite = parseBoolean(attr, "fav");
		item.winningDealsEnabled = parseBoolean(attr, "wd");
		item.recordSize = parseInt(attr, "rs");
		item.recordCount = parseInt(attr, "rc");
		item.fileName = attr.getValue("fn");
		return item;
	}
	
	public static int parseInt(Attributes attr, String key) {
		String s = attr.getValue(key);
		// A present but non-numeric value makes Integer.parseInt throw NumberFormatException.
		return s != null ? Integer.parseInt(s) : -1;
	}

	public static long parseLong(Attributes attr, String key) {
		String s = attr.getValue(key);
		return s != null ? Long.parseLong(s) : 0;
	}
	
	public static boolean parseBoolean(Attributes attr, String key) {
		String s = attr.getValue(key);
		// Only the exact text "true" counts; "TRUE", "1" or a missing attribute all give false.
		return s != null ? "true".equals(s) : false;
	}
	
	public static String getAttribute(Attributes attr, String key) {
		return attr.getValue(key);
	}
	
	@Override
	public View createView(View convert, ViewGroup parent) {
		Context context = parent.getContext();
		// the view id marks a row that was already inflated for a game item
		if (convert == null || convert.getId() != R.id.game_item_row) {
			convert = LayoutInflater.from(context).inflate(com.quabetra.solitaire.R.layout.item_settings_game, null);
			convert.setId(R.id.game_item_row);
			
			((TextView)convert.findViewById(R.id.text)).setTypeface(FontHelper.getMediumTypeface());
		}
		
		((TextView)convert.findViewById(R.id.text)).setText(getName());
		// Tagging the row with this item lets code that holds only the view find its GameItem.
		convert.setTag(this);

	
		return convert;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getName() {
		// An empty string read from a parcel also triggers the lookup, so an unparceled item
		// without a name gets its title recomputed.
		if (Utils.isNullOrEmpty(cachedName))
			cachedName = Game.getGameTitle(type);
		
		return cachedName;
	}
	
	public String getFileName() {
		return fileName;
	}

	public int getType() {
		return type;
	}
	
	public int getRecordCount() {
		return recordCount;
	}

	public int getRecordSize() {
		return recordSize;
	}


	public GameStats getStats() {
		// Created empty on first access, so this getter never returns null.
		if (stats == null)
			stats = new GameStats();
		
		return stats;
	}


	public boolean isEnabled() {
		return enabled;
	}

	public boolean isEnabledFavorite() {
		return enabled && favorite;
	}

	public void readJson(JSONObject json) throws JSONException {
		// Only the winning-deal fields change. The JSON "enabled" value sets winningDealsEnabled,
		// and the item's own enabled flag stays as it was. A missing key throws JSONException,
		// possibly after earlier fields were already set.
		winningDealsEnabled = json.getBoolean("enabled");
		recordSize = json.getInt("recordSize");
		recordCount = json.getInt("recordCount");
		fileName = json.getString("fileName");
	}

	public void readStats(Attributes attr) {
		stats = new GameStats(attr);
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	/**
	 * Booleans print as true or false, which parseBoolean reads back. fn is left out when fileName
	 * is null, so fromAttributes returns null for it.
	 */
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<game");		
		builder.append(" type=\"" + type + "\"");
		builder.append(" fav=\"" + favorite + "\"");
		builder.append(" enabled=\"" + enabled + "\"");
		builder.append(" wd=\"" + winningDealsEnabled + "\"");
		builder.append(" rs=\"" + recordSize + "\"");
		builder.append(" rc=\"" + recordCount + "\"");
		if (fileName != null)
			builder.append(" fn=\"" + fileName + "\"");
		builder.append(">");
		
		if (stats != null)
			builder.append(stats.toXmlString());
		
		builder.append("</game>");
		
		return builder.toString();
	}
	
	public void writeToParcel(Parcel out, int flags) {
		// An empty marker is written for a missing name because the parcel constructor always
		// reads a string in this slot.
		if (!Utils.isNullOrEmpty(cachedName))
			out.writeString(cachedName);
		else
			out.writeString("");
		out.writeInt(type);
		out.writeInt(enabled ? 1 : 0);
		out.writeInt(favorite ? 1 : 0);
		out.writeInt(winningDealsEnabled ? 1 : 0);
		out.writeInt(recordSize);
		out.writeInt(recordCount);
		out.writeString(fileName);
	}

}
