/*
 * Asks the server whether an email address is tied to an account and whether that is the current
 * account, exposing both flags through getters once handleResponse has parsed the reply. The flags
 * stay false unless a successful reply includes them.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class CheckEmail extends ServerBase
{
    private String email;
    private boolean emailHasAccount;
    private boolean isSameAccount;
    private String userName;

    public CheckEmail(String emailToCheck, HttpRequestListener listener)
    {
        super(listener);
        email = emailToCheck;
        authenticate = true;
    }

    @Override
    protected String getTag()
    {
        return "CheckEmail";
    }

    @Override
    protected String getUrl()
    {
        return Utils.getServerUrl()
                + "/check_email.json" + "?appkey=" + QuabetraApp.getAppName()
                + "&email=" + URLEncoder.encode(email);
    }

    @Override
    public boolean handleResponse()
    {
        try
        {
            String responseStr = new String(response);
            Debugging.logDebug(getTag(), "response=" + responseStr);
            JSONObject json = new JSONObject(responseStr);
            // A missing "success" key throws and is reported through setError; success false
            // without errorMsg sets no error at all.
            if (json.getBoolean("success"))
            {
                if (json.has("emailHasAccount"))
                    emailHasAccount = json.getBoolean("emailHasAccount");
                if (json.has("isSameAccount"))
                    isSameAccount = json.getBoolean("isSameAccount");
                if (json.has("userName"))
                    userName = json.getString("userName");
            }
            else if (json.has("errorMsg"))
            {
                String errorMsg = json.getString("errorMsg");
                // errorCode is required once errorMsg is present: without it getInt throws and the
                // catch below reports that exception's message instead.
                String errorCode = Integer.toString(json.getInt("errorCode"));
                StringBuilder builder = new StringBuilder();
                // The resulting message has the form "Server busy\nCode: 7".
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

    public boolean getEmailHasAccount()
    {
        return emailHasAccount;
    }

    public boolean getIsSameAccount()
    {
        return isSameAccount;
    }

}
