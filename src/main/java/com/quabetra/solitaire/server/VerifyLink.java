/*
 * Sends the link id from a verification email to the server's verify_link.json, along with the app
 * key, and reads the JSON reply. On success it logs a VerifyLink analytics event. On failure it
 * logs a serverError event and sets an error message. A reply that cannot be parsed sets the
 * exception's message as the error instead.
 */
package com.quabetra.solitaire.server;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Verifies the safeguard code (link id) that the verification email carried.
 */
public class VerifyLink extends ServerBase {
	private String linkId;

	public VerifyLink(String linkId, HttpRequestListener listener) {
		super(listener);
		this.linkId = linkId;
		authenticate = true;
	}

	@Override
	protected String getUrl() {
		StringBuilder sb = new StringBuilder(Utils.getServerUrl());
		sb.append("/verify_link.json?appkey=").append(QuabetraApp.getAppName());
		// The link id is URL-encoded so that characters such as & or = inside it cannot split the
		// query string.
		sb.append("&linkId=").append(URLEncoder.encode(linkId));
		return sb.toString();
	}

	@Override
	public boolean handleResponse() {
		try {
			String str = new String(response);
			Debugging.logDebug(getTag(), "response=" + str);
			JSONObject jResponse = new JSONObject(str);
			if (jResponse.getBoolean("success")) {
				QuabetraApp.logAnalyticsEvent("VerifyLink", null);
			} else {
				// A failure without errorMsg is still an error, reported with an empty message.
				String msg = jResponse.optString("errorMsg");
				// A missing errorCode reads as 0, so such a failure ends its message with "Code:
				// 0".
				String codeStr = Integer.toString(jResponse.optInt("errorCode"));

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("errorCode", codeStr);
				params.put("errorMsg", msg);
				params.put("request", "VerifyLink");
				QuabetraApp.logAnalyticsEvent("serverError", params);

				setErrorMessage(new StringBuilder(msg).append("\nCode: ").append(codeStr));
			}
		} catch (Exception e) {
			setError(e.getMessage());
			Debugging.logException(e);
		}
		// Returns true on every path, including failures and parse errors; the outcome is carried
		// by the error that was set, not by the return value.
		return true;
	}

	@Override
	protected String getTag() {
		return "VerifyLink";
	}
}
