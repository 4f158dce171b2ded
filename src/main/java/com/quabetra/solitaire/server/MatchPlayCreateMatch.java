/*
 * Builds a create-match request whose query carries the match settings, the player's winning
 * result and the wording of an invitation message. getUrl reads the fields of the MatchDetails
 * passed in. On success, handleResponse replaces that field with MatchDetails.fromJson of the
 * reply's "match" object. So getMatch returns the caller's object until a successful reply is
 * parsed, and the server's copy after that. Failures log a serverError analytics event and set an
 * error message, and parse errors go to setError.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.MatchDetails;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MatchPlayCreateMatch extends ServerBase {

    private MatchDetails match;

    public MatchPlayCreateMatch(MatchDetails match, HttpRequestListener listener) {

        super(listener);
        this.match = match;
        authenticate = true;
    }

    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder(Utils.getServerUrl());
        sb.append("/create_match.json?appkey=");
        sb.append(QuabetraApp.getAppName());

        // The pattern ends in a numeric zone offset such as +0100, so the finishdate value is
        // URL-encoded below to keep the '+' from being read as a space.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        DateFormat timeFormat = new SimpleDateFormat("HH:mm aa 'on' MMM dd");
        // finishTime is the moment the URL is built, not the match end, so finishdate carries the
        // current time.
        Date finishTime = new Date(System.currentTimeMillis());
        // matchLength is treated as minutes. For 60, 60 * 60 * 1000 = 3,600,000 ms, so the end
        // time is one hour from now. The product is computed in int before it is added to the long
        // millis, so it stays correct only while matchLength * 60000 fits in an int, which allows
        // up to 35791 minutes.
        String endTimeString = timeFormat.format(new Date(System.currentTimeMillis() + (match.matchLength * 60 * 1000)));

        sb.append("&matchlength=");
        sb.append(match.matchLength);
        sb.append("&gamename=");
        sb.append(URLEncoder.encode(match.gameName));
        sb.append("&signature=");
        // The signature's card letters run from 'A' to 't', so [ \ ] ^ ` are encoded.
        sb.append(URLEncoder.encode(match.signature));
        sb.append("&subject=");
        sb.append(URLEncoder.encode("Invitation to Solitaire Match Play"));
        sb.append("&line1=");
        sb.append(URLEncoder.encode("Think you can beat my solitaire scores?"));
        sb.append("&line2=");
        // wonGame picks the wording. A won game fills in the name, moves, formatted duration and
        // end time, so wonMoves 87 turns "{moves}" into "87". Otherwise only the name and end time
        // are filled into the challenge sentence.
        if (match.wonGame) {
            // Placeholders are replaced before encoding, so the finished sentence, including its
            // spaces and the inserted values, is encoded once as a whole.
            sb.append(URLEncoder.encode(
                    "I won {game} in {time} with {moves} moves.  This Match concludes at {date} so play now."
                            .replace("{game}", match.gameName)
                            .replace("{moves}", Integer.toString(match.wonMoves))
                            .replace("{time}", Utils.formatDuration(match.wonSeconds))
                            .replace("{date}", endTimeString)));
        } else {
            sb.append(URLEncoder.encode(
                    "I am challenging you to a game of {game}.  This Match concludes at {date} so play now."
                            .replace("{game}", match.gameName)
                            .replace("{date}", endTimeString)));
        }

        sb.append("&line3=");
        sb.append(URLEncoder.encode("Try now for free."));

        sb.append("&calltoaction=");
        sb.append(URLEncoder.encode("Tap to play for free"));

        sb.append("&winningintro=");
        sb.append(URLEncoder.encode(match.winningIntro));

        sb.append("&cwlineone=");
        sb.append(URLEncoder.encode(match.cwLineOne));

        sb.append("&cwlinetwo=");
        sb.append(URLEncoder.encode(match.cwLineTwo));

        sb.append("&dealid=");
        // dealid is appended without encoding, like the numeric fields after it.
        sb.append(match.dealId);

        sb.append("&finishdate=");
        sb.append(URLEncoder.encode(df.format(finishTime)));

        sb.append("&winningscore=");
        sb.append(match.wonScore);
        sb.append("&winningmoves=");
        sb.append(match.wonMoves);
        sb.append("&winningtime=");
        sb.append(match.wonSeconds);
        // the match game time, moves and points are filled with the winning values
        sb.append("&matchgametime=");
        sb.append(match.wonSeconds);
        sb.append("&matchmoves=");
        sb.append(match.wonMoves);
        sb.append("&matchpoints=");
        sb.append(match.wonScore);

        return sb.toString();
    }

    @Override
    public boolean handleResponse() {
        try {
            String str = new String(this.response);
            Debugging.logDebug(getTag(), "response=" + str);
            JSONObject jobj = new JSONObject(str);
            boolean success = jobj.getBoolean("success");
            HashMap<String, String> params = new HashMap<String, String>();
            if (success) {
                // The game name is read from the request's MatchDetails before the next line
                // replaces it, so the analytics event reports the name that was sent.
                params.put("game", match.gameName);
                // If a success reply lacks "match", getJSONObject throws before the assignment, so
                // match keeps the request object and the error goes through setError.
                match = MatchDetails.fromJson(jobj.getJSONObject("match"));
                QuabetraApp.logAnalyticsEvent("createMatch", params);
            } else {
                if (jobj.has("errorMsg")) {
                    String errorMsg = jobj.getString("errorMsg");
                    // "errorCode" is read without a has() check; when it is missing, the catch
                    // below handles the failure instead.
                    String errorCode = Integer.toString(jobj.getInt("errorCode"));
                    params.put("errorCode", errorCode);
                    params.put("errorMsg", errorMsg);
                    params.put("request", "MatchPlayCreateMatch");
                    QuabetraApp.logAnalyticsEvent("serverError", params);
                    setErrorMessage(new StringBuilder(errorMsg).append("\nCode: ").append(errorCode));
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
        return "MatchPlayCreateMatch";
    }

    /**
     * Returns whichever MatchDetails the field holds at the time of the call.
     */
    public MatchDetails getMatch() {
        return match;
    }
}
