/*
 * Sends the player's choice to turn stat syncing on or off, using an authenticated request, and
 * turns the JSON reply into the request's error state. The flag is fixed at construction and
 * encoded in the URL as 1 or 0. A reply with success false and an errorMsg becomes the error
 * message; otherwise isError stays false.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import org.json.JSONObject;

public class SetSyncStats extends ServerBase {
	/**
	 * Captured once in the constructor; getUrl reads it on every attempt and also whenever getKey
	 * or hashCode is called.
	 */
	boolean syncEnabled = false;	
	
    public SetSyncStats(boolean syncEnabled, HttpRequestListener listener) {
		super(listener);
		
		authenticate = true;
		this.syncEnabled = syncEnabled;
	}

	@Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getServerUrl());
        sb.append("/sbset_syncstats.json");
        sb.append("?appkey=").append(QuabetraApp.getAppName());
        // Example: a true flag produces "&sbsyncstats=1".
        sb.append("&sbsyncstats=").append(syncEnabled ? 1 : 0);
        
        return sb.toString();
    }

	@Override
    public boolean handleResponse() {
        try {
            String str = new String(response);
            Debugging.logDebug(getTag(), "response=" + str);

            JSONObject jResponse = null;
        
            jResponse = new JSONObject(str);
            boolean success = jResponse.getBoolean("success");
            // Success false without errorMsg is treated as success here. errorCode is appended
            // only when it is present.
            if (!success && jResponse.has("errorMsg")) {
            	String msg = jResponse.getString("errorMsg");
            	StringBuilder sb = new StringBuilder();
            	sb.append(msg);
            	if (jResponse.has("errorCode")) {
                	int code = jResponse.getInt("errorCode");
                	String codeStr = Integer.toString(code);

                	sb.append("\nCode: ").append(codeStr);
            	}
            	
            	Debugging.logError(getTag(), getTag() + " failed:" + sb.toString());
                setErrorMessage(sb);
            }
        } catch (Exception e) {
            setError(e.getMessage());
            Debugging.logException(e);
        }

        return true;
	}
	
    @Override
    protected String getTag() {
    	return "SetSyncStats";
    }
}
