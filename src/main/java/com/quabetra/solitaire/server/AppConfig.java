/*
 * Fetches a remote JSON configuration and copies the fields it finds into app preferences.
 * refreshIfExpired is the entry point: it compares the stored last-request time with a
 * server-supplied TTL and only then starts a request whose listener ignores the result.
 * handleResponse writes each optional key on its own and stamps the request time last. A parse
 * failure therefore leaves the old stamp, and the next refreshIfExpired call requests again.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.helper.AdsHelper;
import com.quabetra.solitaire.helper.RunnableHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig extends ServerBase
{
    public AppConfig(HttpRequestListener listener)
    {
        super(listener);
        // Unlike the other requests here, the address comes from the config_url string resource
        // and goes into the inherited url field instead of an overridden getUrl.
        url = QuabetraApp.getAppContext().getString(com.quabetra.solitaire.R.string.config_url);
    }

    @Override
    protected String getTag()
    {
        return "RequestDealConfig";
    }

    public static void refreshIfExpired()
    {
        long lastRequested = Utils.getLongPref("appconfig-lastrequested", 0);
        int ttlHours = Utils.getIntPreference("appconfig-ttl", 24);

        // Fires once now is past lastRequested plus the TTL in milliseconds; with no stored time
        // the default 0 always qualifies. Example: a last request at 1,000,000 ms with TTL 24
        // expires at 1,000,000 + 86,400,000 = 87,400,000. The long cast matters because an int
        // product overflows once the TTL passes about 596 hours.
        if (System.currentTimeMillis() - (lastRequested + ((long) ttlHours * 60 * 60 * 1000)) > 0)
        {
            // Both callbacks are empty because the response's effects land in preferences, not in
            // the listener.
            RunnableHelper.runSafely(new AppConfig(new HttpRequestListener()
            {
                @Override
                public void onStarted(ServerBase serverRequest)
                {
                }

                @Override
                public void onResponse(ServerBase serverRequest, int errorId)
                {
                }
            }));
        }
    }

    @Override
    public boolean handleResponse()
    {
        try
        {
            String responseStr = new String(response);

            JSONObject json = new JSONObject(responseStr);

            // Each key is optional, and an absent key leaves its stored preference untouched.
            // Several server keys carry a V2 suffix that the preference names drop.
            if (json.has("configTTL"))
            {
                Utils.saveIntPreference("appconfig-ttl", json.getInt("configTTL"));
            }

            if (json.has("adRetryIntervalV2"))
            {
                Utils.saveIntPreference("adRetryInterval", json.getInt("adRetryIntervalV2"));
            }

            if (json.has("minAdIntervalV2"))
            {
                Utils.saveIntPreference("minAdInterval", json.getInt("minAdIntervalV2"));
            }

            if (json.has("solebonAdMobAdUnitIDV2"))
            {
                Utils.setPrefString("AdMobAdUnitID", json.getString("solebonAdMobAdUnitIDV2"));
            }

            if (json.has("sendDealRecords"))
            {
                Utils.setBooleanPreference("sendDealRecords", json.getBoolean("sendDealRecords"));
            }

            if (json.has("landscapeAdLoadInterval"))
            {
                Utils.saveIntPreference("landscapeAdLoadInterval", json.getInt("landscapeAdLoadInterval"));
            }

            if (json.has("cardWords"))
            {
                // Joins each entry's "1" and "2" strings with a bar and the entries with commas,
                // so [{"1":"A","2":"B"},{"1":"C","2":"D"}] becomes "A|B,C|D".
                StringBuilder strCardWords = new StringBuilder();
                JSONArray cardWords = json.getJSONArray("cardWords");
                for (int i = 0; i < cardWords.length(); i++)
                {
                    JSONObject w = cardWords.getJSONObject(i);
                    if (w != null)
                    {
                        if (strCardWords.length() > 0)
                        {
                            strCardWords.append(",");
                        }
                        strCardWords.append(w.getString("1"));
                        strCardWords.append("|");
                        strCardWords.append(w.getString("2"));
                    }
                }

                // Stored, with its index reset to 0, only when no card-word list is saved yet; a
                // later config cannot replace an existing list.
                if (Utils.getPreferenceString("cardWords", "").isEmpty())
                {
                    String cardWordsStr = strCardWords.toString();
                    Utils.setPrefString("cardWords", cardWordsStr);
                    Utils.saveIntPreference("cardWordsIndex", 0);
                    Debugging.logDebug("AppConfig", "cardWords=" + cardWordsStr + ", cardWordsIndex=0");
                }
            }

            if (json.has("winAnimationSequence"))
            {
                StringBuilder strWinSequence = new StringBuilder();
                JSONArray winSequence = json.getJSONArray("winAnimationSequence");
                // Joined the same way, e.g. [3,1,2] gives "3,1,2"; a non-integer element throws
                // and aborts the rest of the parse.
                for (int i = 0; i < winSequence.length(); i++)
                {
                    int animationIndex = winSequence.getInt(i);
                    if (strWinSequence.length() > 0)
                    {
                        strWinSequence.append(",");
                    }
                    strWinSequence.append(animationIndex);
                }
                if (Utils.getPreferenceString("winAnimationSequence", "").isEmpty())
                {
                    String sequence = strWinSequence.toString();
                    Utils.setPrefString("winAnimationSequence", sequence);
                    Utils.saveIntPreference("animationIndex", 0);
                    Debugging.logDebug("AppConfig", "winAnimationSequence=" + sequence + ", animationIndex=0");
                }
            }

            String adSlotsKey = QuabetraApp.isFullVersion() ? "quabetraAdSlotsAmazon" : "solebonAdSlotsV2";
            if (json.has(adSlotsKey))
            {
                ArrayList<String> adSlots = new ArrayList<>();
                JSONArray slotsJsonArray = json.getJSONArray(adSlotsKey);
                for (int i = 0; i < slotsJsonArray.length(); i++)
                {
                    adSlots.add(slotsJsonArray.getString(i));
                }

                // An empty array leaves the current ad slots in place instead of clearing them.
                if (!adSlots.isEmpty())
                {
                    AdsHelper.Companion.setAdSlots(adSlots);
                }
            }

            Utils.setLongPref("appconfig-lastrequested", System.currentTimeMillis());
        }
        catch (Exception e)
        {
        }

        // Returns true whether or not parsing succeeded; exceptions are dropped here without any
        // report.
        return true;
    }
}
