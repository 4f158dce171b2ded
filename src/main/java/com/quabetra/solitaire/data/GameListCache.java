/*
 * Holds the ordered list of GameItem entries and persists it as XML through DataCache. getInstance
 * creates the single instance and loads it from storage on first use. loadDefaults instead parses
 * the bundled default_gamelist.xml asset and writes those bytes as the cache data. save writes
 * every item as a game element inside a gamelist root, which GameListSaxHandler reads back.
 */
package com.quabetra.solitaire.data;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GameListCache extends DataCache {
	private static GameListCache instance;

	private static final Object instanceLock = new Object();

	private final ArrayList items = new ArrayList();


	private GameListCache() {

	}

	public static GameListCache getInstance() {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new GameListCache();
				instance.load();
			}
			return instance;
		}
	}

	@Override
	protected String getCacheName() {
		return "GameListCache";
	}

	@Override
	protected String getFileName() {
		return "gamelist.xml";
	}

	@Override
	public DefaultHandler createHandler() {
		return new GameListSaxHandler();
	}

	@Override
	protected void setInstance() {
		synchronized (instanceLock) {
			if (instance != null)
				instance = this;
		}
	}

	public void resetStatistics() {
		// getStats creates stats for items that had none, so every item has reset stats before the
		// list is saved.
		for (Object o : items) {
			((GameItem) o).getStats().reset(false);
		}

		save();
	}

	public GameItem getItemAt(int i) {
		if (i >= 0 && i < items.size())
			return (GameItem) items.get(i);

		return null;
	}


	/**
	 * Matches on the game type and returns the first match, or null.
	 */
	public GameItem findItemById(int id) {
		for (Object o : items) {
			GameItem gi = (GameItem) o;
			if (gi.getType() == id)
				return gi;
		}

		return null;
	}


	public void loadDefaults() {
		try {
			InputStream file = QuabetraApp.getAppContext().getAssets().open("default_gamelist.xml");
			String json = Utils.readStreamAsString(file);
			byte[] data = json.getBytes();
			parseBytes(data);
			writeBytes(data);
		} catch (Exception e) {
			Debugging.logException(e);
		}
	}

	public int getCount() {
		return items.size();
	}

	public void save() {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("<gamelist>");
			for (Object o : items) {
				GameItem item = (GameItem) o;
				builder.append(item.toXml());
			}
			builder.append("</gamelist>");

			writeBytes(builder.toString().getBytes());
		} catch (Exception e) {
			Debugging.logException(e);
		}
	}


	class GameListSaxHandler extends DefaultHandler {
		/**
		 * The most recent game element. A following gameStats element is applied to it, and a
		 * gameStats element that appears before any game is ignored.
		 */
		GameItem lastItem;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attr) {
			if ("game".equals(localName)) {
				lastItem = GameItem.fromAttributes(attr);
				items.add(lastItem);
			} else if ("gameStats".equals(localName)) {
				if (lastItem != null) {
					lastItem.readStats(attr);
				}
			}
		}
	}

}
