/*
 * Reports the outcome of one hand played in a match: whether it was won, the moves, score and
 * time, and the current moment as the finish date. All of these are sent as query parameters on an
 * authenticated request. Success is recorded only as a "reportMatchHand" analytics event. A
 * failure reply with "errorMsg" logs a serverError event and sets a message with the code, and
 * parse errors go to setError.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MatchPlayReportMatchHand extends ServerBase {

	private String matchId;
	private boolean wonHand;
	private int winningMoves;
	private int winningScore;
	private int winningTime;

	public MatchPlayReportMatchHand(String matchId, boolean wonHand, int winningMoves, int winningScore, int winningTime, HttpRequestListener listener) {
		super(listener);
		this.matchId = matchId;
		this.wonHand = wonHand;
		this.winningMoves = winningMoves;
		this.winningScore = winningScore;
		this.winningTime = winningTime;
		authenticate = true;
	}

	@Override
	protected String getUrl() {
		// The date is formatted when the URL is built. Its zone offset, such as +0100, is why the
		// value is URL-encoded below.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date finishTime = new Date(System.currentTimeMillis());

		StringBuilder sb = new StringBuilder(Utils.getServerUrl());
		sb.append("/report_match_hand.json?appkey=");
		sb.append(QuabetraApp.getAppName());
		sb.append("&matchid=");
		// The match id is appended without URL encoding.
		sb.append(matchId);
		sb.append("&finishdate=");
		sb.append(URLEncoder.encode(df.format(finishTime)));

		sb.append("&wonhand=");
		// The flag is sent as 1 or 0, not as true or false.
		sb.append(wonHand ? 1 : 0);
		sb.append("&winningmoves=");
		// The moves, score and time are sent exactly as passed, whether or not wonHand is set.
		sb.append(winningMoves);
		sb.append("&winningscore=");
		sb.append(winningScore);
		sb.append("&winningtime=");
		sb.append(winningTime);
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
				QuabetraApp.logAnalyticsEvent("reportMatchHand", null);
			} else {
				if (jobj.has("errorMsg")) {
					String errorMsg = jobj.getString("errorMsg");
					// "errorCode" is read without a has() check; when it is absent, the exception
					// is reported through setError.
					String errorCode = Integer.toString(jobj
							.getInt("errorCode"));
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("errorCode", errorCode);
					params.put("errorMsg", errorMsg);
					params.put("request", "MatchPlayReportMatchHand");
					QuabetraApp.logAnalyticsEvent("serverError", params);
					setErrorMessage(new StringBuilder(errorMsg).append(
							"\nCode: ").append(errorCode));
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
		return "MatchPlayReportMatchHand";
	}
}
