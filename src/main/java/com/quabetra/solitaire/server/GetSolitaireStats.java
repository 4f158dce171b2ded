/*
 * Requests saved solitaire statistics and keeps the first returned stats object for a single game,
 * readable through getStats once the response is handled. The game id decides the query; -1
 * selects the gameIds string instead.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSolitaireStats extends ServerBase
{
    /**
     * The constructor always overwrites this with its argument.
     */
    private int gameId = -1;
    private String gameIds = null;
    private JSONObject stats;

    public GetSolitaireStats(int gameId, HttpRequestListener listener)
    {
        super(listener);
        authenticate = true;
        this.gameId = gameId;
    }
    
    @Override
    protected String getTag()
    {
        return "GetSolitaireStats";
    }

    @Override
    protected String getUrl()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(Utils.getServerUrl());
        builder.append("/get_solitaire_stats.json");
        builder.append("?appkey=");
        builder.append(QuabetraApp.getAppName());
        // Both branches use the same gameids parameter; a single id 5 gives "&gameids=5".
        if (gameId != -1)
        {
            builder.append("&gameids=");
            builder.append(gameId);
        }
        else
        {
            builder.append("&gameids=");
            builder.append(gameIds);
        }
        return builder.toString();
    }
    
    @Override
    public boolean handleResponse()
    {
        try
        {
            String responseStr = new String(response);
            Debugging.logDebug(getTag(), "response=" + responseStr);
            JSONObject json = new JSONObject(responseStr);
            boolean success = json.getBoolean("success");
            if (success && json.has("stats"))
            {
                JSONArray array = json.getJSONArray("stats");
                // An empty stats array leaves stats null, as does any failure.
                if (array.length() > 0)
                {
                    // Only the single-game form keeps a result, and only the first element; with
                    // -1, getStats returns null even on success.
                    if (gameId != -1)
                    {
                        stats = array.getJSONObject(0);
                    }
                }
            }
            else if (json.has("errorMsg"))
            {
                String errorMsg = json.getString("errorMsg");
                StringBuilder builder = new StringBuilder();
                builder.append(errorMsg);
                if (json.has("errorCode"))
                {
                    int errorCode = json.getInt("errorCode");
                    builder.append("\nCode: ");
                    builder.append(errorCode);
                }
                Debugging.logError(getTag(), getTag()
                        + " failed:" + builder.toString());
                setErrorMessage(builder);
            }
        }
        catch (Exception e)
        {
            setError(e.getMessage());
            Debugging.logException(e);
        }
        return true;
    }

    /**
     * Null until a successful single-game reply with at least one element has been handled.
     */
    public JSONObject getStats()
    {
        return stats;
    }

}
