/*
 * Fetches the leaderboards available for one game, turning each object of the "lbs" array into a
 * Leaderboard that callers copy out with copyLeaderboardsInto after the response.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Leaderboard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLeaderboardsList extends ServerBase
{
    private String game;
    /**
     * Filled only by a successful reply, so copying after a failure adds nothing.
     */
    private ArrayList<Leaderboard> leaderboards
        = new ArrayList<Leaderboard>();

    public GetLeaderboardsList(String game, HttpRequestListener listener)
    {
        super(listener);
        authenticate = true;
        this.game = game;
    }

    @Override
    protected String getTag()
    {
        return "GetLeaderboardsList";
    }

    @Override
    protected String getUrl()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(Utils.getServerUrl());
        builder.append("/sbget_lb_list.json");
        builder.append("?appkey=");
        builder.append(QuabetraApp.getAppName());
        builder.append("&game=");
        builder.append(game);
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
            // Success without "lbs" and without errorMsg leaves the list empty and sets no error.
            if (success && json.has("lbs"))
            {
                JSONArray array = json.getJSONArray("lbs");
                for (int i = 0; i < array.length(); i++)
                {
                    // Server order is kept. A non-object element throws, keeping the boards parsed
                    // before it and reporting the exception through setError.
                    leaderboards.add(new Leaderboard(array.getJSONObject(i)));
                }
            }
            else if (json.has("errorMsg"))
            {
                String errorMsg = json.getString("errorMsg");
                StringBuilder builder = new StringBuilder();
                builder.append(errorMsg);
                // errorCode is optional; the message alone is used when it is absent.
                if (json.has("errorCode"))
                {
                    int errorCode = json.getInt("errorCode");
                    builder.append("\nCode: ");
                    builder.append(errorCode);
                }
                Debugging.logError(getTag(), getTag() + " failed:" + builder.toString());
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

    public void copyLeaderboardsInto(ArrayList<Leaderboard> destination)
    {
        // Adds to whatever the destination already holds, so clear it first to avoid duplicates
        // when repeating a request.
        destination.addAll(leaderboards);
    }

}
