/*
 * Fetches the server's record for one deal and leaves it in public fields for the listener to
 * read: a winning move list, best score, alternate score, time and move count, and a signature
 * string. Fields keep their defaults of null or 0 unless a successful reply contains howToWin.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.WinningMoves;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDealRecord extends ServerBase
{
    private int dealId;
    public WinningMoves winningMoves;
    public String sig;
    public int highestWinningScore;
    public int highestWinningAltScore;
    public int shortestWinningTime;
    public int fewestWinningMoves;

    public GetDealRecord(int dealId, HttpRequestListener listener)
    {
        super(listener);
        authenticate = true;
        this.dealId = dealId;
    }

    @Override
    protected String getUrl()
    {
        return Utils.getServerUrl()
            + "/get_deal_record.json" + "?appkey=" + QuabetraApp.getAppName()
            + "&dealid=" + dealId;
    }
    
    @Override
    protected String getTag()
    {
        return "GetDealRecord";
    }

    @Override
    public boolean handleResponse()
    {
        try
        {
            String responseStr = new String(response);    
            Debugging.logDebug(getTag(), "response=" + responseStr);
            JSONObject json = new JSONObject(responseStr);
            boolean success = json.getBoolean("success");
            // A successful reply without howToWin falls through to the errorMsg check, so it sets
            // an error only if the server also sent a message.
            if (success && json.has("howToWin"))
            {
                // A JSONException here only logs a warning and sets no error, and fields assigned
                // before the missing key keep their values. Example: if shortestWinningTime is
                // absent, sig and both scores are set while shortestWinningTime and
                // fewestWinningMoves stay 0.
                try
                {
                    if (json.has("howToWin"))
                    {
                        JSONArray moves = json.getJSONArray("howToWin");
                        ArrayList<String> stringWinningMoves = new ArrayList<String>();
                        // Each element is read as a string in order, and the whole list is handed
                        // to WinningMoves.
                        for (int i = 0; i < moves.length(); i++)
                        {
                            String move = moves.getString(i);
                            stringWinningMoves.add(move);
                        }
                        // Set before sig is read, so a reply with moves but no sig still yields
                        // the moves.
                        winningMoves = new WinningMoves(stringWinningMoves);
                    }
                    sig = json.getString("sig");
                    highestWinningScore = json.getInt("highestWinningScore");
                    highestWinningAltScore = json.getInt("highestWinningAltScore");
                    shortestWinningTime = json.getInt("shortestWinningTime");
                    fewestWinningMoves = json.getInt("fewestWinningMoves");
                }
                catch (JSONException e)
                {
                    Debugging.logWarning(getTag(), e.getMessage());
                }
            }
            else if (json.has("errorMsg"))
            {
                String errorMsg = json.getString("errorMsg");
                StringBuilder builder = new StringBuilder();
                builder.append(errorMsg);
                if (json.has("errorCode"))
                {
                    int errorCode = json.getInt("errorCode");
                    builder.append("\nCode: ");
                    builder.append(errorCode);
                }
                Debugging.logError(getTag(), getTag() + " failed:" + builder.toString());
                setErrorMessage(builder);
            }
        }
        catch (Exception e)
        {
            // Anything else, such as a reply that is not JSON, is reported through setError.
            setError(e.getMessage());
            Debugging.logException(e);
        }
        return true;
    }
}
