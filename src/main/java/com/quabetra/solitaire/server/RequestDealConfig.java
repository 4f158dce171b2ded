/*
 * Downloads the winning-deals configuration and spreads it over local state. The JSON's v1.config
 * values (path, numDeals, configTTL, enabled) go into preferences. Each entry in v1.fileMap is
 * handed to the matching GameItem in GameListCache, looked up by game name. The cache is then
 * saved, so later RequestWinningDeals calls use the new path and per-game file data.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.game.Game;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestDealConfig extends ServerBase {

	public RequestDealConfig(HttpRequestListener listener) {
		super(listener);
		// Absolute URL from the winning_deals_url setting. getUrl returns it unchanged because it is non-empty.
		url = com.quabetra.solitaire.QuabetraApp.getAppContext().getString(com.quabetra.solitaire.R.string.winning_deals_url) + "/dealConfig.json";
	}

	@Override
	public boolean handleResponse() {
        try {
            String str = new String(response);
            Debugging.logDebug(getTag(), "response=" + str);

            JSONObject jResponse = new JSONObject(str);
            if (jResponse.has("v1")) {
            	// These defaults are what gets stored when config or one of its keys is missing:
            	// 100 deals, ttl 0, enabled, and a null path.
            	int numDeals = 100;
            	int ttl = 0;
            	boolean enabled = true;
            	
            	String path = null;
            	JSONObject v1 = jResponse.getJSONObject("v1");
            	if (v1.has("config")) {
	                JSONObject config = v1.getJSONObject("config");
	                if (config.has("path"))
	                	path = config.getString("path");
	                if (config.has("numDeals"))
	                    numDeals = config.getInt("numDeals");
	                if (config.has("configTTL"))
                        ttl = config.getInt("configTTL");
                    if (config.has("enabled"))
                        enabled = config.getBoolean("enabled");
            	}

            	if (v1.has("fileMap")) {
                	JSONObject fileMap = v1.getJSONObject("fileMap");

                	// The loop walks the local game list rather than the map, so map entries for
                	// games not in the cache are ignored. Games without an entry only log a
                	// warning and keep their old data.
                	int count = GameListCache.getInstance().getCount();
                	for (int i=0; i < count; i++) {
                		GameItem gameItem = GameListCache.getInstance().getItemAt(i);
                		String gameName = Game.getGameName(gameItem.getType());
                		if (fileMap.has(gameName)) {
                    		JSONObject game = fileMap.getJSONObject(gameName);
                    		// GameItem.readJson takes the per-game object; its file name and
                    		// record layout are what RequestWinningDeals later uses.
                    		gameItem.readJson(game);
                		} else {
                			Debugging.logWarning(getTag(), "fileMap did not contain entry for " + gameName);
                		}
                	}
            	}
            	
                // These writes happen whenever v1 exists, even without a config block.
                // RequestWinningDeals.getUrl reads winningdeals-path, falling back to "/v1/".
                Utils.setBooleanPreference("winningdeals-enabled", enabled);
            	Utils.setPrefString("winningdeals-path", path);
            	Utils.saveIntPreference("winningdeals-numdeals", numDeals);
            	Utils.saveIntPreference("winningdeals-ttl", ttl);
            	
            	GameListCache.getInstance().save();
            }
        } catch (Exception e) {
            setError(e.getMessage());
            // sendRequest still returns true after handleResponse, so run stops retrying and the
            // listener receives 500 as the final code.
            responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            // JSON parse errors are only recorded through setError; other exceptions are also
            // logged with their stack trace.
            if (!(e instanceof JSONException))
                Debugging.logException(e);
        }
        
        return true;
	}

	@Override
	protected String getTag() {
		return "RequestDealConfig";
	}
}
