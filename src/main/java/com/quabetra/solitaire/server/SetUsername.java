/*
 * Asks the server, with authentication, to set the player's user name, and stores the name locally
 * only once the server reports success. On failure, the server's message and code become the
 * request's error. Every failure code except 102 is also sent as a serverError analytics event.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class SetUsername extends ServerBase {
    private String username;
    /**
     * Holds the last code from a failed reply; it stays 0 after a success or a parse error.
     */
    private int errorCode = 0;

    public SetUsername(String username, HttpRequestListener listener) {
		super(listener);
		this.username = username;
		this.authenticate = true;
	}

	@Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getServerUrl());
        sb.append("/set_user.json");
        sb.append("?appkey=").append(QuabetraApp.getAppName());
        // The name is URL-encoded so spaces and symbols survive in the query string. The
        // one-argument encode uses the platform's default charset.
        sb.append("&username=").append(URLEncoder.encode(username));
        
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
            if (success) {
            	// The local user name changes only after the server confirms, so it also feeds
            	// later authenticated requests via Utils.getUserName.
            	Utils.setUserName(username);
            } else if (jResponse.has("errorMsg")) {
            	String msg = jResponse.getString("errorMsg");
            	// Read without a has check; if it is missing, getInt throws and the catch replaces
            	// the message with the exception's.
            	errorCode = jResponse.getInt("errorCode");
            	String codeStr = Integer.toString(errorCode);
            	
            	// Error code 102 is not reported as a server error
            	if (errorCode != 102) {
	            	HashMap<String, String> params = new HashMap<String, String>();
	            	params.put("errorCode", codeStr);
	            	params.put("errorMsg", msg);
	            	params.put("request", "SetUsername");
	            	
	            	QuabetraApp.logAnalyticsEvent("serverError", params);
            	}
            	
                // Code 102 still produces an error message and marks the request failed; only the
                // analytics event is skipped.
                setErrorMessage(new StringBuilder(msg).append("\nCode: ").append(errorCode));
            }
        } catch (Exception e) {
            setError(e.getMessage());
            Debugging.logException(e);
        }

        return true;
	}

    @Override
    protected String getTag() {
    	return "SetUsername";
    }
}
