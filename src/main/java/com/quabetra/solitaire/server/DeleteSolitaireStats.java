/*
 * Asks the server to delete the stored statistics for one game id. The reply carries no data, so
 * handleResponse only records an error message when the server reports failure.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import org.json.JSONObject;

public class DeleteSolitaireStats extends ServerBase
{
    private int gameId;

    public DeleteSolitaireStats(int gameId, HttpRequestListener listener)
    {
        super(listener);
        authenticate = true;
        this.gameId = gameId;
    }
    
    @Override
    protected String getTag()
    {
        return "DeleteSolitaireStats";
    }

    @Override
    protected String getUrl()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(Utils.getServerUrl());
        builder.append("/delete_solitaire_stats.json");
        builder.append("?appkey=");
        builder.append(QuabetraApp.getAppName());
        builder.append("&gameid=");
        // Appended as a plain integer, e.g. id 3 gives "&gameid=3".
        builder.append(gameId);
        return builder.toString();
    }
    
    @Override
    public boolean handleResponse()
    {
        try
        {
            String responseStr = new String(response);
            Debugging.logDebug(getTag(), "response=" + responseStr);
            JSONObject json = new JSONObject(responseStr);
            // A reply without "success" throws and is reported through setError with the exception
            // message.
            boolean success = json.getBoolean("success");
            // Failure without errorMsg records nothing, so the request looks successful to the
            // caller.
            if (!success && json.has("errorMsg"))
            {
                String errorMsg = json.getString("errorMsg");
                StringBuilder builder = new StringBuilder();
                builder.append(errorMsg);
                // The code is optional here, giving either "Not found" or "Not found\nCode: 4".
                if (json.has("errorCode"))
                {
                    int errorCode = json.getInt("errorCode");
                    builder.append("\nCode: ");
                    builder.append(errorCode);
                }
                Debugging.logError(getTag(), getTag()
                        + " failed:" + builder.toString());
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
    
}
