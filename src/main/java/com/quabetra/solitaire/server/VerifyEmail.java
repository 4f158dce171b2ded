/*
 * Asks the server, with authentication, to send a verification message to an email address for
 * this client. The client id read at construction travels in the URL. On success it is stored as
 * the tempid preference. On failure, tempid is cleared, the server's message and code become the
 * error, and a serverError analytics event records the failure.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class VerifyEmail extends ServerBase {
	private String email;
	/**
	 * Read once in the constructor, so the id sent in the URL and the one saved on success are the
	 * same even across retries.
	 */
	private String clientId;

    public VerifyEmail(String email, HttpRequestListener listener) {
		super(listener);
		this.email = email;
        clientId = Utils.getClientId();
		authenticate = true;
	}

	@Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getServerUrl());
        sb.append("/request_verify.json");
        sb.append("?appkey=").append(QuabetraApp.getAppName());
        // The email is URL-encoded for the query string; the client id is appended as it is.
        sb.append("&email=").append(URLEncoder.encode(email));
        sb.append("&clientId=").append(clientId);
        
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
            	QuabetraApp.logAnalyticsEvent("VerifyEmail", null);
            	// tempid records which client id has a verification pending.
            	Utils.setPrefString("tempid", clientId);
            } else if (jResponse.has("errorMsg")) {
            	// tempid is cleared only when the reply carries an errorMsg; a bare success false
            	// leaves it unchanged.
            	Utils.setPrefString("tempid", null);
            	
            	String msg = jResponse.getString("errorMsg");
            	// errorCode is required here; if it is missing, getInt throws and the catch
            	// records that exception's message instead.
            	String codeStr = Integer.toString(jResponse.getInt("errorCode"));

            	HashMap<String, String> params = new HashMap<String, String>();
            	params.put("errorCode", codeStr);
            	params.put("errorMsg", msg);
            	params.put("request", "VerifyEmail");
            	
            	QuabetraApp.logAnalyticsEvent("serverError", params);
            	
                setErrorMessage(new StringBuilder(msg).append("\nCode: ").append(codeStr));
            }
        } catch (Exception e) {
            setError(e.getMessage());
            Debugging.logException(e);
        }

        return true;
	}
	
    @Override
    protected String getTag() {
    	return "VerifyEmail";
    }
}
