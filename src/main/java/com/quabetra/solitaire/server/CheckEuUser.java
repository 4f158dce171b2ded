/*
 * Asks the server whether the user counts as an EU user and keeps the flag and a numeric code for
 * the caller to read through getIsEu and getEuCode after the response.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import org.json.JSONObject;

public class CheckEuUser extends ServerBase
{
    /**
     * Defaults to false, so a failed or errored request reads as non-EU.
     */
    private boolean isEu = false;
    private int euCode;

    public CheckEuUser(HttpRequestListener listener)
    {
        super(listener);
        authenticate = true;
    }

    @Override
    protected String getTag()
    {
        return "CheckEuUser";
    }

    @Override
    protected String getUrl()
    {
        return Utils.getServerUrl()
                + "/check_eu_user.json" + "?appkey=" + QuabetraApp.getAppName();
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
                // Both keys are required on success; if euCode is missing, isEu has already been
                // updated when getInt throws and the error is recorded.
                isEu = json.getBoolean("is_eu");
                euCode = json.getInt("euCode");
            }
            else if (json.has("errorMsg"))
            {
                String errorMsg = json.getString("errorMsg");
                // errorCode must accompany errorMsg; otherwise the exception path reports the
                // missing key.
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

    public boolean getIsEu()
    {
        return isEu;
    }
    public int getEuCode()
    {
        return euCode;
    }
}
