/*
 * Sends an authenticated request that removes the player's email from the server account, then
 * mirrors the result locally. When the JSON reply reports success, the stored player email is
 * cleared. When it reports failure, the server's message and code become the request's error.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;

import org.json.JSONObject;

public class RemoveEmail extends ServerBase {

    public RemoveEmail(HttpRequestListener listener) {
		super(listener);
		authenticate = true;
	}

	@Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getServerUrl());
        sb.append("/remove_email.json");
        sb.append("?appkey=").append(QuabetraApp.getAppName());
        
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
            // The local email is cleared only after the server confirms, so a failed call leaves
            // the stored value in place.
            if (success) {
            	Preferences.setPlayerEmail(null);
            } else if (jResponse.has("errorMsg")) {
            	String msg = jResponse.getString("errorMsg");
            	// Unlike RemoveAllSolitaireStats, errorCode is read without a has check. If it is
            	// absent, getInt throws and the catch records that exception's message instead of
            	// errorMsg.
            	String codeStr = Integer.toString(jResponse.getInt("errorCode"));

            	StringBuilder sb = new StringBuilder();
            	sb.append(msg).append("\nCode: ").append(codeStr);
            	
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
    	return "RemoveEmail";
    }
}
