/*
 * Asks the server whether a username is free and exposes the answer through getAvailable once
 * handleResponse has parsed the reply; failures become error messages on the request.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class CheckUsername extends ServerBase
{
    private String username;
    /**
     * Stays false unless a successful reply carries "available", so an error or a missing key
     * reads as not available.
     */
    private boolean available;

    public CheckUsername(String usernameToCheck, HttpRequestListener listener)
    {
        super(listener);
        username = usernameToCheck;
        authenticate = true;
    }

    @Override
    protected String getTag()
    {
        return "CheckUsername";
    }

    @Override
    protected String getUrl()
    {
        // URL-encoded so spaces and symbols survive the query string, e.g. "card fan" becomes
        // "card+fan".
        return Utils.getServerUrl()
                + "/check_username.json" + "?appkey=" + QuabetraApp.getAppName()
                + "&username=" + URLEncoder.encode(username);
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
                if (json.has("available"))
                    available = json.getBoolean("available");
            }
            else if (json.has("errorMsg"))
            {
                String errorMsg = json.getString("errorMsg");
                // errorCode is required alongside errorMsg; a missing code throws, and the catch
                // reports that exception's message instead of the server text.
                String errorCode = Integer.toString(json.getInt("errorCode"));
                StringBuilder builder = new StringBuilder();
                builder.append(errorMsg);
                builder.append("\nCode: ");
                builder.append(errorCode);
                Debugging.logError(getTag(), getTag() + " failed:" + builder.toString());
                setErrorMessage(builder);
            }
        }
        catch (Exception e)
        {
            setError(e.getMessage());
            Debugging.logException(e);
        }
        return true;
    }

    public boolean getAvailable()
    {
        return available;
    }
}
