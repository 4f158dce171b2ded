/*
 * Fetches one match by id through an authenticated request and parses the reply's "match" object
 * into MatchDetails, which getMatch then returns. A failure reply with "errorMsg" logs a
 * serverError analytics event and sets an error message with the code. Parse errors go to
 * setError, and handleResponse always returns true.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.MatchDetails;

import java.util.HashMap;

import org.json.JSONObject;

public class MatchPlayMatchDetail extends ServerBase {

    /**
     * Stays null until a successful reply is parsed, so getMatch returns null before completion,
     * after a server failure, or when parsing throws.
     */
    private MatchDetails match;
    private String matchId;

    public MatchPlayMatchDetail(String matchId, HttpRequestListener listener) {
        super(listener);
        this.matchId = matchId;
        authenticate = true;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder(Utils.getServerUrl());
        sb.append("/match_detail.json?appkey=");
        sb.append(QuabetraApp.getAppName());
        sb.append("&matchid=");
        // The id is appended without URL encoding.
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
                // A success reply without "match" makes getJSONObject throw, which leaves match
                // null and reports through setError.
                match = MatchDetails.fromJson(jobj.getJSONObject("match"));
            } else {
                if (jobj.has("errorMsg")) {
                    String errorMsg = jobj.getString("errorMsg");
                    // "errorCode" is required alongside "errorMsg"; if it is absent, getInt throws
                    // and the catch sets the error instead.
                    String errorCode = Integer.toString(jobj.getInt("errorCode"));
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("errorCode", errorCode);
                    params.put("errorMsg", errorMsg);
                    params.put("request", "MatchPlayMatchDetail");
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
        return "MatchPlayMatchDetail";
    }

    public MatchDetails getMatch() {
        return match;
    }
}
