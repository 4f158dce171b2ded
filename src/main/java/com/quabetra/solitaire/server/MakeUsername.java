/*
 * Asks the server to generate a user name for this app and stores it with Utils.setUserName when
 * the reply reports success and carries "userName". It is the only request in these files that
 * does not set authenticate in its constructor. On failure it writes the message to the error log
 * and sets it as the error message, without sending an analytics event.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import org.json.JSONObject;

public class MakeUsername extends ServerBase {
    public MakeUsername(HttpRequestListener listener) {
        super(listener);
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder(Utils.getServerUrl());
        sb.append("/make_user_name.json?appkey=");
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
                // A success reply without "userName" leaves the stored name unchanged and sets no
                // error.
                if (jobj.has("userName")) {
                    String userName = jobj.getString("userName");
                    Utils.setUserName(userName);
                }
            } else {
                if (jobj.has("errorMsg")) {
                    String errorMsg = jobj.getString("errorMsg");
                    StringBuilder sb = new StringBuilder();
                    sb.append(errorMsg);
                    // The code is optional here. For {"success":false,"errorMsg":"Taken"} the
                    // message is just "Taken"; with "errorCode":5 it becomes "Taken\nCode: 5".
                    if (jobj.has("errorCode")) {
                        String errorCode = Integer.toString(jobj.getInt("errorCode"));
                        sb.append("\nCode: ");
                        sb.append(errorCode);
                    }
                    Debugging.logError(getTag(), (getTag() + " failed:" + sb.toString()));
                    // The same text that was logged is handed to setErrorMessage, so the log and
                    // the user-facing message match.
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
        return "MakeUsername";
    }
}
