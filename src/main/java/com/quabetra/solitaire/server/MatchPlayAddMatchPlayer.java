/*
 * Sends an authenticated request that adds the current user to the match with the given id. A
 * successful reply is only recorded as an "addMatchPlayer" analytics event; nothing is kept on the
 * object. A failure reply with "errorMsg" logs a serverError event and sets a message with the
 * code. Parse errors go to setError.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class MatchPlayAddMatchPlayer extends ServerBase {

    private String matchId;

    public MatchPlayAddMatchPlayer(String matchId, HttpRequestListener listener) {
        super(listener);
        this.matchId = matchId;
        authenticate = true;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder(Utils.getServerUrl());
        sb.append("/add_match_player.json?appkey=");
        sb.append(QuabetraApp.getAppName());
        sb.append("&matchid=");
        // The match id is appended as given, without URL encoding, so it must already be safe to
        // place in a query string.
        sb.append(matchId);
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
                QuabetraApp.logAnalyticsEvent("addMatchPlayer", null);
            } else {
                if (jobj.has("errorMsg")) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    String errorMsg = jobj.getString("errorMsg");
                    // "errorCode" must be present whenever "errorMsg" is; otherwise getInt throws
                    // and the failure is reported through setError instead.
                    String errorCode = Integer.toString(jobj.getInt("errorCode"));
                    params.put("errorCode", errorCode);
                    params.put("errorMsg", errorMsg);
                    params.put("request", "MatchPlayAddMatchPlayer");
                    QuabetraApp.logAnalyticsEvent("serverError", params);
                    setErrorMessage(new StringBuilder(errorMsg).append("\nCode: ").append(errorCode));
                }
            }
        } catch (Exception ex) {
            setError(ex.getMessage());
            Debugging.logException(ex);
        }
        // The return value is true for success, server failure and parse errors alike; only the
        // error state set above tells them apart.
        return true;
    }

    @Override
    protected String getTag() {
        return "MatchPlayAddMatchPlayer";
    }
}
