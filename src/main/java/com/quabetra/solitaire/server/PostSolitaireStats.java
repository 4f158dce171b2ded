/*
 * Uploads statistics for a fixed list of game ids as one JSON document in a multipart part named
 * "stats". writeExtra builds the document from GameListCache when the body is written, so it holds
 * the statistics present at that moment, not at construction. The reply only matters on failure,
 * which writes to the error log and sets an error message. Parse errors go to setError.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.GameListCache;

import org.json.JSONObject;

public class PostSolitaireStats extends ServerBase {

    public PostSolitaireStats(HttpRequestListener listener) {
        super(listener);
        authenticate = true;
        multipart = true;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder(Utils.getServerUrl());
        sb.append("/post_solitaire_stats.json?appkey=");
        sb.append(QuabetraApp.getAppName());

        return sb.toString();
    }

    @Override
    public boolean handleResponse() {
        try {
            String str = new String(this.response);
            Debugging.logDebug(getTag(), "response=" + str);
            JSONObject jobj = new JSONObject(str);
            boolean success = jobj.getBoolean("success");
            if (success) {

            } else {
                if (jobj.has("errorMsg")) {
                    String errorMsg = jobj.getString("errorMsg");
                    StringBuilder sb = new StringBuilder();
                    sb.append(errorMsg);
                    if (jobj.has("errorCode")) {
                        String errorCode = Integer.toString(jobj.getInt("errorCode"));
                        sb.append("\nCode: ");
                        sb.append(errorCode);
                    }
                    Debugging.logError(getTag(), (getTag() + " failed:" + sb.toString()));
                    setErrorMessage(sb);
                }
            }
        } catch (Exception ex) {
            setError(ex.getMessage());
            Debugging.logException(ex);
        }
        return true;
    }

    @Override
    protected String getTag() {
        return "PostSolitaireStats";
    }

    @Override
    protected void writeExtra() {

        StringBuilder sb = new StringBuilder();
        sb.append("{\"stats\":[");
        // n counts the games appended so far, so a comma goes before every entry except the first.
        int n = 0;
        // An id with no item in GameListCache is skipped, so the array can have fewer than nine
        // entries, or none, giving {"stats":[]}.
        int[] gameList = new int[]{17, 18, 32, 55, 41, 51, 52, 53, 50};
        for (int gameId : gameList) {
            GameItem gi = GameListCache.getInstance().findItemById(gameId);
            if (gi != null) {
                // Each entry is inserted as the raw string from toJsonString without being parsed
                // again, so it must already be a complete JSON value. With two games found, the
                // result is {"stats":[first,second]}.
                String gameStats = gi.getStats().toJsonString(gameId);
                if (++n > 1) {
                    sb.append(",");
                }
                sb.append(gameStats);
            }
        }

        sb.append("]}");
        addFilePart("stats", sb.toString());
    }
}
