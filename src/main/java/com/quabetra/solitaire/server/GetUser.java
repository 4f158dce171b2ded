/*
 * Fetches the current user's server profile and mirrors it into local state: message id and URL,
 * stats-sync flag, user name, user id and email. When no user name is known afterwards, a
 * MakeUsername request is started with no listener. Each profile key is optional, and keys are
 * handled in a fixed order, so an exception stops the remaining ones.
 */
package com.quabetra.solitaire.server;

import android.text.TextUtils;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.RunnableHelper;

import org.json.JSONObject;

public class GetUser extends ServerBase
{
    public GetUser(HttpRequestListener listener)
    {
        super(listener);
        authenticate = true;
    }

    @Override
    protected String getTag()
    {
        return "GetUser";
    }

    @Override
    protected String getUrl()
    {
        // appname is fixed, platform becomes "amazon" for the full version, and appbuild carries
        // the version code.
        return Utils.getServerUrl() + "/get_user.json"
                + "?appkey=" + QuabetraApp.getAppName()
                + "&appname=solitaire-free"
                + "&platform=" + (QuabetraApp.isFullVersion() ? "amazon" : "android")
                + "&appbuild=" + Utils.getVersionCode();
    }

    @Override
    public boolean handleResponse()
    {
        try
        {
            String responseStr = new String(response);
            Debugging.logDebug(getTag(), "response=" + responseStr);
            JSONObject json = new JSONObject(responseStr);

            if (json.getBoolean("success") && json.has("user"))
            {
                JSONObject user = json.getJSONObject("user");
                if (user.has("messageId"))
                {
                    int messageId = user.getInt("messageId");
                    Utils.saveIntPreference("messageId", messageId);
                    // A positive id stores the message URL, and zero or less clears it. Both url
                    // and validUntilDate are required here: a missing one throws, skips every
                    // later key and is reported through setError.
                    if (messageId > 0)
                    {
                        Utils.setPrefString("messageUrl", user.getString("url"));
                        String validUntilDate = user.getString("validUntilDate");
                    }
                    else
                    {
                        Utils.setPrefString("messageUrl", null);
                    }
                }
                if (user.has("sbSyncStats"))
                {
                    boolean syncStatsEnabled = user.getBoolean("sbSyncStats");
                    Utils.setBooleanPreference("prefSyncStatsEnabled", syncStatsEnabled);
                }
                if (user.has("userName"))
                {
                    String userName = user.getString("userName");
                    // The server may send the literal string "null"; that and an empty name both
                    // clear the stored name.
                    if (TextUtils.isEmpty(userName) || userName.equals("null"))
                    {
                        Utils.setUserName(null);
                    }
                    else
                    {
                        Utils.setUserName(userName);
                    }
                }

                // Comes after the name handling so a name just received suppresses the request; it
                // also fires on a successful reply without userName when none is stored.
                if (TextUtils.isEmpty(Utils.getUserName()))
                {
                    // no user name known yet: request a generated one
                    RunnableHelper.runSafely(new MakeUsername(null));
                }

                if (user.has("userId"))
                {
                    Utils.setUserId(user.getString("userId"));
                }
                if (user.has("email"))
                {
                    String email = user.getString("email");
                    // Only the literal string "null" clears the email; an empty string is stored
                    // as is.
                    if (!TextUtils.isEmpty(email) && "null".equals(email))
                    {
                        Preferences.setPlayerEmail(null);
                    }
                    else
                    {
                        Preferences.setPlayerEmail(email);
                    }
                }
            }
            else if (json.has("errorMsg"))
            {
                String errorMsg = json.getString("errorMsg");
                // errorCode is mandatory alongside errorMsg here.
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
}
