/*
 * Asks the server, with HTTP authentication, to remove all solitaire stats for this app, and turns
 * the JSON reply into the request's error state. ServerBase.run fetches the URL from getUrl and
 * calls handleResponse only when the reply has bytes. A reply with success false and an errorMsg
 * is then reported through isError and getErrorMessage.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import org.json.JSONObject;

public class RemoveAllSolitaireStats extends ServerBase {

    public RemoveAllSolitaireStats(HttpRequestListener listener) {
		super(listener);
		// Makes performRequest install a default Authenticator that answers with the stored user
		// name and password.
		authenticate = true;
	}

	@Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getServerUrl());
        sb.append("/remove_all_solitaire_stats.json");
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
            // A failure without errorMsg sets no error, so isError stays false. The code is
            // appended only when errorCode is present, giving text such as "msg\nCode: 5".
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

        // ServerBase.sendRequest ignores this result and treats any non-empty reply as a completed
        // attempt.
        return true;
	}

    @Override
    protected String getTag() {
    	return "RemoveAllSolitaireStats";
    }
}
