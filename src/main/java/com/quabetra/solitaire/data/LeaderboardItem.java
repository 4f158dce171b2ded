/*
 * Wraps a single leaderboard entry's JSON object, giving its date, rank, user name and value. As
 * in Leaderboard, a missing key gives 0 or null rather than an exception.
 */
package com.quabetra.solitaire.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardItem {
    private JSONObject json;

    public LeaderboardItem(JSONObject json) {
        this.json = json;
    }

    /**
     * The date is returned as a plain int, with no conversion done here.
     */
    public int getDate() throws JSONException {
        int date = 0;
        if (json.has("date")) {
            date = json.getInt("date");
        }
        return date;
    }

    public int getRank() throws JSONException {
        int rank = 0;
        if (json.has("rank")) {
            rank = json.getInt("rank");
        }
        return rank;
    }

    public String getUserName() throws JSONException {
        String userName = null;
        if (json.has("userName")) {
            userName = json.getString("userName");
        }
        return userName;
    }

    public int getValue() throws JSONException {
        int value = 0;
        if (json.has("value")) {
            value = json.getInt("value");
        }
        return value;
    }

}
