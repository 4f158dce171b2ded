package com.quabetra.solitaire.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

import com.safedk.android.utils.Logger;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Build intents for sending emails. The intents can be previewed with
 * {@link #buildIntent()} or launched directly with {@link #send()}.
 * <p/>
 * Only plain-text emails are supported (i.e. using the mailto scheme and URI
 * query parameters).
 */
public final class EmailIntentBuilder {

	private String subject;
	private String body;
	/**
	 * LinkedHashSet keeps insertion order and drops exact duplicates. Addresses that differ only
	 * in case both stay.
	 */
	private final Set to = new LinkedHashSet();
	private final Set cc = new LinkedHashSet();
	private final Set bcc = new LinkedHashSet();

	private final Context context;

	private EmailIntentBuilder(Context context) {
		this.context = (Context) requireNonNull(context);
	}

	/**
	 * firstParam means "a parameter was already written": true appends '&', false appends '?'. A
	 * null value is skipped and the flag passes through unchanged. An empty string is not null, so
	 * it still writes "subject=".
	 */
	private boolean appendParam(StringBuilder sb, String param, String value, boolean firstParam) {
		if (value == null) {
			return firstParam;
		} else {
			sb.append(firstParam ? '&' : '?');

			sb.append(param)
					.append('=')
					.append(Uri.encode(value));

			return true;
		}
	}

	private boolean appendListParam(StringBuilder sb, String paramName, Set addrList, boolean firstParam) {

		// An empty set writes nothing, not even the name, and leaves the flag unchanged.
		if (addrList.isEmpty()) {
			return firstParam;
		}

		sb.append(firstParam ? '&' : '?')
				.append(paramName)
				.append('=');

		appendAddresses(sb, addrList);

		return true;
	}

	private void appendAddresses(StringBuilder sb, Set addresses) {
		if (addresses.isEmpty()) {
			return;
		}

		Iterator i = addresses.iterator();
		for (; ; ) {
			sb.append(encodeAddress((String) i.next()));

			if (i.hasNext()) {
				sb.append(',');
			} else {
				break;
			}
		}
	}

	private void checkEmailAddress(String address) {
		requireNonNull(address);

		if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
			throw new IllegalArgumentException(
					"Argument is not a valid email address (according to Patterns.EMAIL_ADDRESS)");
		}
	}

	private void checkNoLineBreaks(String string) {
		boolean containsCR = string.indexOf('\r') != -1;
		boolean containsLF = string.indexOf('\n') != -1;

		if (containsCR || containsLF) {
			throw new IllegalArgumentException("Argument must not contain line breaks");
		}
	}

	private static Object requireNonNull(Object arg) {
		if (arg == null) {
			throw new IllegalArgumentException("Argument must not be null");
		}

		return arg;
	}

	private Uri buildMailtoUri() {

		StringBuilder sb = new StringBuilder(1024);

		sb.append("mailto:");

		// Recipients follow "mailto:" directly with no parameter name. With none, the URI becomes
		// e.g. "mailto:?subject=Hi".
		appendAddresses(sb, to);

		boolean hasParams = false;
		// The order is fixed as cc, bcc, subject, body. Whichever present one comes first gets
		// '?'.
		hasParams = appendListParam(sb, "cc", cc, hasParams);
		hasParams = appendListParam(sb, "bcc", bcc, hasParams);
		hasParams = appendParam(sb, "subject", subject, hasParams);
		hasParams = appendParam(sb, "body", body, hasParams);

		return Uri.parse(sb.toString());
	}

	/**
	 * Encode the local part and the domain of the address separately, so any
	 * special characters like + (plus sign) and space are kept within the
	 * intent while the '@' separator stays intact.
	 */
	static String encodeAddress(String input) {
		// lastIndexOf keeps any earlier '@' inside the local part. Without an '@', atIndex is -1
		// and substring throws. addTo's pattern check keeps such input out.
		int atIndex = input.lastIndexOf('@');

		String localPart = input.substring(0, atIndex);
		String rest = input.substring(atIndex + 1);

		return Uri.encode(localPart) + '@' + Uri.encode(rest);
	}

	/**
	 * Replaces all line breaks with CRLF ("\r\n"), so lines are properly
	 * formatted (CRLF separated).
	 */
	static String normalizeLineBreaks(String input) {
		// CRLF collapses to LF first so it is not doubled, then lone CR becomes LF, then every LF
		// becomes CRLF. For example, "a\r\nb\rc\n" becomes "a\r\nb\r\nc\r\n".
		return input.replaceAll("\r\n", "\n")
				.replace('\r', '\n')
				.replaceAll("\n", "\r\n");
	}

	public static EmailIntentBuilder create(Context context) {
		return new EmailIntentBuilder(context);
	}

	private void launch(Intent intent) {
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		startActivityLogged(context, intent);
	}

	/**
	 * Set the email body. The specified text will be normalized, which means
	 * all line breaks will be replaced with CRLF ("\r\n").
	 * <p/>
	 * Tab characters will not be replaced and HTML tags within the text will be
	 * encoded, just like any other special character (according to the URI
	 * encoding for <code>mailto</code>-schemes).
	 * <p/>
	 * Requires a non-null String (but it may be an empty string).
	 *
	 * @return This instance of {@link EmailIntentBuilder}, to allow chaining of
	 * calls.
	 * @throws IllegalArgumentException If the given text was <code>null</code>.
	 */
	public EmailIntentBuilder setBody(String text) {
		this.body = normalizeLineBreaks((String) requireNonNull(text));
		return this;
	}

	/**
	 * Build a fresh {@link Intent} which will (on demand) launch into a
	 * receiving email client, using the exact values specified in this instance
	 * of the {@link EmailIntentBuilder}.
	 * <p/>
	 * If needed, the {@link Intent#getData()} can be inspected to read the
	 * email uri which will be opened by the receiving app. It will contain all
	 * parameters (send list, subject, body, etc.) as defined by the rules for
	 * sending emails using the URI mailto-scheme.
	 * <p/>
	 * The intent will be prepared with the action {@link Intent#ACTION_SENDTO}.
	 *
	 * @return The {@link Intent}, ready to be launched
	 */
	public Intent buildIntent() {
		Uri mailtoUri = buildMailtoUri();

		return new Intent(Intent.ACTION_SENDTO, mailtoUri);
	}

	/**
	 * Launch an Intent to send this email, using {@link Context#startActivity}.
	 * <p/>
	 * This method will NOT throw any exceptions if no receiving application
	 * could handle the {@link Intent#ACTION_SENDTO} intent. It will behave
	 * gracefully instead and just return <code>false</code>.
	 *
	 * @return <code>true</code> if an activity could be found to handle this
	 * intent and launch was successful, <code>false</code> otherwise.
	 */
	public boolean send() {
		boolean isHandled = true;

		Intent intent = buildIntent();

		// Only ActivityNotFoundException is turned into false. Any other exception propagates to
		// the caller.
		try {
			launch(intent);
		} catch (ActivityNotFoundException e) {
			isHandled = false;
		}

		return isHandled;
	}

	/**
	 * Set the email subject. Must not contain line breaks. Requires a non-null
	 * String (but it may be an empty string).
	 *
	 * @return This instance of {@link EmailIntentBuilder}, to allow chaining of
	 * calls.
	 * @throws IllegalArgumentException If the given subject was
	 *                                  <code>null</code> or contained line breaks.
	 */
	public EmailIntentBuilder setSubject(String subject) {
		requireNonNull(subject);
		// The subject rejects line breaks, while the body has its line breaks normalized instead.
		checkNoLineBreaks(subject);

		this.subject = subject;

		return this;
	}

	/**
	 * Add an email address to receive the email message. You may call this
	 * method repetitively.
	 * <p/>
	 * The address is validated against {@link Patterns#EMAIL_ADDRESS}; when
	 * building the URI its local part and domain are encoded.
	 *
	 * @param email The receiver's email address
	 * @return This instance of {@link EmailIntentBuilder}, to allow chaining of
	 * calls.
	 * @throws IllegalArgumentException If the given email was <code>null</code>
	 *                                  or not a valid email.
	 */
	public EmailIntentBuilder addTo(String email) {
		checkEmailAddress(email);

		to.add(email);

		return this;
	}

	/**
	 * Logs the call and starts the activity, skipping a null intent.
	 */
	public static void startActivityLogged(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		// The log line is written even when the intent is null and nothing is started.
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

}
