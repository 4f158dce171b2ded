/*
 * Fetches one page of a match's players, asking for DEFAULT_COUNT entries starting at offset,
 * together with that match's details from the same reply. Each player is parsed with
 * MatchPlayer.fromJson and appended to a list owned by this request. The match is parsed only
 * after the loop. Failures log a serverError analytics event and set an error message, and parse
 * errors go to setError.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.MatchDetails;
import com.quabetra.solitaire.data.MatchPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchPlayMatchesPlayers extends ServerBase {

    /**
     * This field is public, static and not final, so changing it alters the page size of every
     * request built afterwards. With 100, offset 0 asks for the first 100 players and offset 100
     * for the next 100.
     */
    public static int DEFAULT_COUNT = 100;

    private MatchDetails match;
    /**
     * Each instance starts with an empty list, so pages fetched by separate requests are not
     * merged here.
     */
    private ArrayList<MatchPlayer> players = new ArrayList<MatchPlayer>();
    private String matchId;
    private int offset;

    public MatchPlayMatchesPlayers(String matchId, int offset, HttpRequestListener listener) {
        super(listener);
        authenticate = true;
        this.matchId = matchId;
        this.offset = offset;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder(Utils.getServerUrl());
        sb.append("/match_players.json?appkey=");
        sb.append(QuabetraApp.getAppName());
        // The match id is appended without URL encoding.
        sb.append("&matchid=" + matchId);
        sb.append("&count=" + DEFAULT_COUNT);
        sb.append("&offset=" + offset);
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
                JSONArray jarr = jobj.getJSONArray("players");
                // If an entry fails to parse, the exception stops the loop. Players already added
                // stay in the list and match stays null.
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject player = jarr.getJSONObject(i);
                    players.add(MatchPlayer.fromJson(player));
                }
                // Because the match is parsed after the players, a reply missing "match" still
                // leaves the full player list filled while match stays null and setError is
                // called.
                match = MatchDetails.fromJson(jobj.getJSONObject("match"));
            } else {
                if (jobj.has("errorMsg")) {
                    String errorMsg = jobj.getString("errorMsg");
                    String errorCode = Integer.toString(jobj.getInt("errorCode"));
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("errorCode", errorCode);
                    params.put("errorMsg", errorMsg);
                    params.put("request", "MatchPlayMatchesPlayers");
                    QuabetraApp.logAnalyticsEvent("serverError", params);
                    setErrorMessage(new StringBuilder(errorMsg).append("\nCode: ").append(errorCode));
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
        return "MatchPlayMatchesPlayers";
    }

    public MatchDetails getMatch() {
        return match;
    }

    /**
     * Returns the list itself, not a copy; its elements are MatchPlayer objects, although the
     * return type is the raw ArrayList.
     */
    public ArrayList getPlayers() {
        return players;
    }
}
