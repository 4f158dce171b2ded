/*
 * Fetches the user's match-play totals and ranks and saves each one as an int preference under the
 * same key as its JSON field. Code that reads these preferences therefore sees the server's latest
 * values. Nothing is kept on the object itself. A failure reply with "errorMsg" logs a serverError
 * analytics event and sets an error message. Any parse error goes to setError.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class MatchPlayMatchesSummary extends ServerBase {

    public MatchPlayMatchesSummary(HttpRequestListener listener) {
        super(listener);
        authenticate = true;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder(Utils.getServerUrl());
        sb.append("/matches_summary.json?appkey=");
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
                // Each value is saved as soon as it is read. getInt throws on a missing or
                // non-numeric field, so a partial reply saves the keys before that field and
                // leaves the later keys with their earlier values. For example, if "totalTimeRank"
                // is absent, the first five keys are updated and the remaining eleven are not.
                Utils.saveIntPreference("totalMatchesPlayed", jobj.getInt("totalMatchesPlayed"));
                Utils.saveIntPreference("totalMatchesWon", jobj.getInt("totalMatchesWon"));
                Utils.saveIntPreference("totalMyMatchesPlayed", jobj.getInt("totalMyMatchesPlayed"));
                Utils.saveIntPreference("totalMyMatchesWon", jobj.getInt("totalMyMatchesWon"));
                Utils.saveIntPreference("totalMovesRank", jobj.getInt("totalMovesRank"));
                Utils.saveIntPreference("totalTimeRank", jobj.getInt("totalTimeRank"));
                Utils.saveIntPreference("totalScoreRank", jobj.getInt("totalScoreRank"));
                Utils.saveIntPreference("totalMyMatchesMovesRank", jobj.getInt("totalMyMatchesMovesRank"));
                Utils.saveIntPreference("totalMyMatchesScoreRank", jobj.getInt("totalMyMatchesScoreRank"));
                Utils.saveIntPreference("totalMyMatchesTimeRank", jobj.getInt("totalMyMatchesTimeRank"));
                Utils.saveIntPreference("totalWinnerRank", jobj.getInt("totalWinnerRank"));
                Utils.saveIntPreference("totalPlaceRank", jobj.getInt("totalPlaceRank"));
                Utils.saveIntPreference("totalShowRank", jobj.getInt("totalShowRank"));
                Utils.saveIntPreference("totalMyMatchesWinnerRank", jobj.getInt("totalMyMatchesWinnerRank"));
                Utils.saveIntPreference("totalMyMatchesPlaceRank", jobj.getInt("totalMyMatchesPlaceRank"));
                Utils.saveIntPreference("totalMyMatchesShowRank", jobj.getInt("totalMyMatchesShowRank"));
            } else {
                if (jobj.has("errorMsg")) {
                    String errorMsg = jobj.getString("errorMsg");
                    // "errorCode" is read without a has() check, so an error reply lacking it ends
                    // in the catch below instead of setErrorMessage.
                    String errorCode = Integer.toString(jobj.getInt("errorCode"));
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("errorCode", errorCode);
                    params.put("errorMsg", errorMsg);
                    params.put("request", "MatchPlayMatchesSummary");
                    QuabetraApp.logAnalyticsEvent("serverError", params);
                    setErrorMessage(new StringBuilder(errorMsg).append("\nCode: ").append(errorCode));
                }
            }
        } catch (Exception e) {
            setError(e.getMessage());
            Debugging.logException(e);
        }

        // true is returned whether the summary was saved, refused or unreadable; the error state
        // set above carries the outcome.
        return true;
    }

    @Override
    protected String getTag() {
        return "MatchPlayMatchesSummary";
    }
}
