/*
 * Creates a server account with a locally generated password and, on success, stores the returned
 * user id, that password and the assigned user name as the local identity. The password lives only
 * in the field between building the URL and handling the reply.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class CreateAccount extends ServerBase
{
    private String password;

    public CreateAccount(HttpRequestListener listener)
    {
        super(listener);
    }
    
    @Override
    protected String getTag()
    {
        return "CreateAccount";
    }

    @Override
    protected String getUrl()
    {
        return Utils.getServerUrl()
                + "/create_account.json" + "?appkey=" + QuabetraApp.getAppName()
                + "&password=" + (password = Utils.generatePassword()) + "&createusername=true";
    }

    @Override
    public boolean handleResponse()
    {
        try
        {
            String responseStr = new String(response);
            Debugging.logDebug(getTag(), "response=" + responseStr);
            JSONObject json = new JSONObject(responseStr);
            if (json.getBoolean("success"))
            {
                QuabetraApp.logAnalyticsEvent("createAccount", null);
                String userId = json.getString("userid");
                String userName = json.getString("userName");
                // Id, password and name are saved together only after success is confirmed, so a
                // failed reply leaves the previous identity untouched.
                Utils.setUserId(userId);
                Utils.storePassword(password);
                Utils.setUserName(userName);
            }
            else if (json.has("errorMsg"))
            {
                String errorMsg = json.getString("errorMsg");
                String errorCode = Integer.toString(json.getInt("errorCode"));
                // Failures go to analytics with code, message and request name before the error
                // message is set; errorCode is required here too.
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("errorCode", errorCode);
                map.put("errorMsg", errorMsg);
                map.put("request", "CreateAccount");
                QuabetraApp.logAnalyticsEvent("serverError", map);
                setErrorMessage(new StringBuilder().append(errorMsg).append("\nCode: ").append(errorCode));
            }
        }
        catch (Exception e)
        {
            setError(e.getMessage());
            Debugging.logException(e);
        }
        return true;
    }
}
