/*
 * Wraps one leaderboard's JSON object and exposes its fields through getters. Each getter checks
 * its key with has first, so an absent key yields 0, or null for getLbName, instead of an
 * exception. getInt and getString can still throw JSONException when a present value has the wrong
 * type. The constructor keeps the given object itself, so later changes to it show through the
 * getters.
 */
package com.quabetra.solitaire.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Leaderboard {
    private JSONObject json;

    public Leaderboard(JSONObject json) {
        this.json = json;
    }

    /**
     * Rank and value come for three periods, all time, this week and today, each read the same
     * way.
     */
    public int getAllTimeRank() throws JSONException {
        int rank = 0;
        if (json.has("allTimeRank")) {
            rank = json.getInt("allTimeRank");
        }
        return rank;
    }

    public int getAllTimeValue() throws JSONException {
        int value = 0;
        if (json.has("allTimeValue")) {
            value = json.getInt("allTimeValue");
        }
        return value;
    }

    public int getLbId() throws JSONException {
        int value = 0;
        if (json.has("lbId")) {
            value = json.getInt("lbId");
        }
        return value;
    }

    public String getLbName() throws JSONException {
        String value = null;
        if (json.has("lbName")) {
            value = json.getString("lbName");
        }
        return value;
    }

    public int getThisWeekRank() throws JSONException {
        int rank = 0;
        if (json.has("thisWeekRank")) {
            rank = json.getInt("thisWeekRank");
        }
        return rank;
    }

    public int getThisWeekValue() throws JSONException {
        int value = 0;
        if (json.has("thisWeekValue")) {
            value = json.getInt("thisWeekValue");
        }
        return value;
    }

    public int getTodayRank() throws JSONException {
        int rank = 0;
        if (json.has("todayRank")) {
            rank = json.getInt("todayRank");
        }
        return rank;
    }

    public int getTodayValue() throws JSONException {
        int value = 0;
        if (json.has("todayValue")) {
            value = json.getInt("todayValue");
        }
        return value;
    }

    public int getLbUpdatedAt() throws JSONException {
        int value = 0;
        if (json.has("lbUpdatedAt")) {
            value = json.getInt("lbUpdatedAt");
        }
        return value;
    }
}
