/*
 * Keeps one Game per game type in memory and persists them together as XML through DataCache.
 * getGame returns the live game for a type, or replaces an ended one with a fresh game from
 * GameFactory, and records the type as active in preferences. save writes each game's state inside
 * a gamecache root. GameSaxHandler rebuilds the map from each game element when the data is read.
 */
package com.quabetra.solitaire.data;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.game.GameFactory;

import java.util.HashMap;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GameCache extends DataCache {
	private static GameCache instance;

	private static final Object instanceLock = new Object();

	private final HashMap gamesByType = new HashMap();
	private Game activeGame;

	private GameCache() {

	}

	public static GameCache getInstance() {
		synchronized (instanceLock) {
			if (instance == null)
				instance = new GameCache();

			return instance;
		}
	}

	@Override
	protected String getCacheName() {
		return "GameCache";
	}

	@Override
	protected String getFileName() {
		return "gamecache.xml";
	}

	@Override
	public DefaultHandler createHandler() {
		return new GameSaxHandler();
	}

	@Override
	protected void setInstance() {
		synchronized (instanceLock) {
			if (instance != null)
				instance = this;
		}
	}

	public Game getActiveGame() {
		// Filled lazily from the stored type, which defaults to 10 when no preference exists.
		// setActiveGameType does not clear this field.
		if (activeGame == null) {
			activeGame = getGame(getActiveGameType());
		}
		return activeGame;
	}

	public int getActiveGameType() {
		return Utils.getIntPreference("activeGameType", 10);
	}

	public Game getGame(int gameType) {
		Utils.saveIntPreference("activeGameType", gameType);

		// Example: if type 3 holds an ended game, that game is removed, and a new one is created
		// and stored under 3. A null entry is replaced the same way.
		if (gamesByType.containsKey(gameType)) {
			Game game = (Game)gamesByType.get(gameType);
			if (game != null && !game.isEnded())
				return game;

			gamesByType.remove(gameType);
		}

		Game game = GameFactory.createGame(gameType);
		gamesByType.put(gameType, game);
		return game;
	}

	public void setActiveGame(Game game) {
		this.activeGame = game;
	}

	public void setActiveGameType(int type) {
		Utils.saveIntPreference("activeGameType", type);
	}

	public void save() {
		Debugging.logDebug(getCacheName(), "write()");

		try {
			StringBuilder builder = new StringBuilder();
			builder.append("<gamecache>");
			for (Integer gameType : (Set<Integer>) gamesByType.keySet()) {
				Game game = (Game) gamesByType.get(gameType);
				if (game != null)
					builder.append(game.serializeState(false));
			}
			builder.append("</gamecache>");

			writeBytes(builder.toString().getBytes());
		} catch (Exception e) {
			Debugging.logException(e);
		}
	}


	class GameSaxHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attr) {
			if ("game".equals(localName)) {
				Game game = Game.fromXmlAttributes(attr);
				// Games are keyed by their own type, so a later element of the same type replaces
				// an earlier one.
				gamesByType.put(game.getGameType(), game);
			}
		}
	}

}
