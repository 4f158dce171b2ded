/*
 * Uploads a string of game results in an authenticated request, with only the app key in the URL.
 * The request is marked multipart, and the writeExtra override adds the results as a file part
 * named "gameresults". The reply is checked for success, but the stats records it returns are not
 * kept. Failures write to the error log and set an error message, and parse errors go to setError.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostSolitaireGames extends ServerBase {

    private String gameResults;

    public PostSolitaireGames(String gameResults, HttpRequestListener listener) {
        super(listener);
        authenticate = true;
        // This goes with the writeExtra override below, which supplies the multipart content.
        multipart = true;
        this.gameResults = gameResults;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder(Utils.getServerUrl());
        sb.append("/post_solitaire_games.json?appkey=");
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
            // The branch needs both success and "stats". A successful reply without "stats" falls
            // into the else branch, where it passes silently unless it also carries "errorMsg".
            if (success && jobj.has("stats")) {
                JSONArray jarr = jobj.getJSONArray("stats");

                // each record is read but not processed further
                for (int i = 0; i < jarr.length(); i++) {

                    jarr.getJSONObject(i);
                }
            } else {
                if (jobj.has("errorMsg")) {
                    String errorMsg = jobj.getString("errorMsg");
                    StringBuilder sb = new StringBuilder();
                    sb.append(errorMsg);
                    // The code is optional, so the message may be just the server's text without a
                    // "Code:" line.
                    if (jobj.has("errorCode")) {
                        String errorCode = Integer.toString(jobj.getInt("errorCode"));
                        sb.append("\nCode: ");
                        sb.append(errorCode);
                    }
                    Debugging.logError(getTag(), (getTag() + " failed:" + sb.toString()));
                    setErrorMessage(sb);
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
        return "PostSolitaireGames";
    }

    @Override
    protected void writeExtra() {

        // The results string is passed on unchanged; this class does not build or check it.
        addFilePart("gameresults", gameResults);
    }
}
