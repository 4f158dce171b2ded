/*
 * Requests one 25-entry page of a leaderboard chosen by game, timeframe and id, starting at a
 * given offset. It parses the returned "lb" array into LeaderboardItem objects, which the caller
 * appends to its own list. Another page needs a new request with a different offset.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.LeaderboardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get one page of entries of a specific leaderboard.
 *
 */
public class GetLeaderboard extends ServerBase
{
    private int offset;
    private String game;
    private String timeframe;
    private int leaderboardId;
    /**
     * Filled only by handleResponse, and stays empty on failure.
     */
    private ArrayList<LeaderboardItem> items = new ArrayList<LeaderboardItem>();

    public GetLeaderboard(String game, String timeframe, int leaderboardId, int offset, HttpRequestListener listener)
    {
        super(listener);
        authenticate = true;
        this.game = game;
        this.timeframe = timeframe;
        this.leaderboardId = leaderboardId;
        this.offset = offset;
    }

    @Override
    protected String getTag()
    {
        return "GetLeaderboard";
    }

    @Override
    protected String getUrl()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(Utils.getServerUrl());
        builder.append("/sblist_lb.json");
        builder.append("?appkey=");
        builder.append(QuabetraApp.getAppName());
        builder.append("&offset=");
        builder.append(offset);
        builder.append("&count=");
        // The page size is fixed at 25 whatever the offset.
        builder.append(25);
        builder.append("&lbtimeframe=");
        builder.append(timeframe);
        builder.append("&game=");
        builder.append(game);
        builder.append("&lbid=");
        builder.append(leaderboardId);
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
            if (success && json.has("lb"))
            {
                JSONArray array = json.getJSONArray("lb");
                for (int i = 0; i < array.length(); i++)
                {
                    // Each element must be an object; a bad element throws midway, keeping the
                    // items parsed so far and setting an error.
                    items.add(new LeaderboardItem(array.getJSONObject(i)));
                }
            }
            else if (json.has("errorMsg"))
            {
                String errorMsg = json.getString("errorMsg");
                StringBuilder builder = new StringBuilder();
                builder.append(errorMsg);
                // errorCode is optional, so the message appears with or without "\nCode: n".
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

    /**
     * Appends instead of replacing, so a caller can gather several pages into one list; calling it
     * twice adds the same items twice.
     */
    public void copyItemsInto(ArrayList<LeaderboardItem> destination)
    {
        destination.addAll(items);
    }
}
