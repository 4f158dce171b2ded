/*
 * Sends an authenticated request that links an email link id to the account, passing along the
 * temporary client id kept in the "tempid" preference, then applies the server's answer to local
 * state. On success it may replace the stored user id and user name, clears the temporary id and
 * logs an analytics event. On failure it logs a serverError event and stores the message with its
 * numeric code. A parse or lookup error is caught and passed to setError, and handleResponse
 * returns true in every case.
 */
package com.quabetra.solitaire.server;

import android.text.TextUtils;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameListCache;

import java.util.HashMap;

import org.json.JSONObject;

public class LinkEmail extends ServerBase {
    private String linkId;
    private String clientId;

    public LinkEmail(String linkId, HttpRequestListener listener) {
        super(listener);
        this.linkId = linkId;
        // The temporary id is read once, at construction, so a value saved to "tempid" after this
        // object is built is not sent by getUrl.
        this.clientId = Utils.getPreferenceString("tempid", null);
        authenticate = true;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder(Utils.getServerUrl());
        sb.append("/link_email_to_userid.json?appkey=");
        sb.append(QuabetraApp.getAppName());
        sb.append("&linkId=");
        sb.append(this.linkId);
        sb.append("&clientIds=");
        sb.append(this.clientId);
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

                if (jobj.has("newUserId")) {
                    String oldUserId = Utils.getUserId();   // this was the id prior to linking
                    String newUserId = jobj.getString("newUserId");  // this is the new account id from linking

                    // Cached statistics are reset only when an earlier id existed and differs from
                    // the new one. A null or empty old id, or a server id equal to the stored one,
                    // keeps the statistics. For example, an old id of "" with a new id of "u2"
                    // skips the reset and only stores "u2".
                    if (!TextUtils.isEmpty(oldUserId) && !oldUserId.equals(newUserId)) {
                        GameListCache.getInstance().resetStatistics();
                    }
                    // The new id is stored even when it matches the old one, so this write happens
                    // on every success that carries "newUserId".
                    Utils.setUserId(newUserId);
                }

                if (jobj.has("userName")) {
                    Utils.setUserName(jobj.getString("userName"));
                }

                QuabetraApp.logAnalyticsEvent("LinkEmail", null);
                // Clearing the temporary id after success means any LinkEmail built afterwards
                // reads null for clientId.
                Utils.setPrefString("tempid", null);
            } else {
                if (jobj.has("errorMsg")) {
                    String errorMsg = jobj.getString("errorMsg");
                    // Unlike "errorMsg", "errorCode" is not checked with has(); if it is absent,
                    // getInt throws, and the catch reports through setError instead of
                    // setErrorMessage.
                    String errorCode = Integer.toString(jobj.getInt("errorCode"));

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("errorCode", errorCode);
                    params.put("errorMsg", errorMsg);
                    params.put("request", "LinkEmail");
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
        return "LinkEmail";
    }
}
