/*
 * Fetches one page of the user's matches, up to DEFAULT_COUNT starting at offset. Each match is
 * kept both in this request's list and in the shared MatchCache singleton. A page at offset 0
 * clears the cache first, so a fetch from the start replaces the cache while later pages add to
 * it. Failures log a serverError analytics event and set an error message, and parse errors go to
 * setError.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.MatchCache;
import com.quabetra.solitaire.data.MatchDetails;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchPlayMyMatches extends ServerBase {

    /**
     * This is a separate field from the player-page size and is also public and not final, so
     * changes affect every later request of this type.
     */
    public static int DEFAULT_COUNT = 100;

    /**
     * Holds MatchDetails objects, although it is declared as a raw ArrayList.
     */
    private ArrayList matches = new ArrayList();
    private int offset;
    public MatchPlayMyMatches(int offset, HttpRequestListener listener) {
        super(listener);
        authenticate = true;
        this.offset = offset;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder(Utils.getServerUrl());
        sb.append("/my_matches.json?appkey=");
        sb.append(QuabetraApp.getAppName());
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
                // Only the first page clears the cache. Loading offset 0 and then offset 100
                // leaves at most 200 matches cached. The code here does no duplicate check, so
                // requesting offset 100 again without offset 0 adds those matches once more.
                if (offset == 0) {
                    // The cache is cleared before the array is read, so if parsing then throws,
                    // the cache is left empty or only partly refilled.
                    MatchCache.getInstance().clear();
                }
                JSONArray jarr = jobj.getJSONArray("matches");
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject match = jarr.getJSONObject(i);
                    MatchDetails matchDetails = MatchDetails.fromJson(match);
                    matches.add(matchDetails);
                    // Each match goes into the local list and the shared cache in the same order,
                    // so both end with the same entries for this page.
                    MatchCache.getInstance().add(matchDetails);
                }
            } else {
                if (jobj.has("errorMsg")) {
                    String errorMsg = jobj.getString("errorMsg");
                    String errorCode = Integer.toString(jobj.getInt("errorCode"));
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("errorCode", errorCode);
                    params.put("errorMsg", errorMsg);
                    params.put("request", "MatchPlayMyMatches");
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
        return "MatchPlayMyMatches";
    }

    public ArrayList getMatches() {
        return matches;
    }
}
