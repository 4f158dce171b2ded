/*
 * Builds and launches Android share intents, in two groups. One group promotes the app using texts
 * from string resources; the other shares a finished match using a MatchDetails object.
 * showShareDialog lists the available targets and maps the tapped index to the package-private
 * shareBy* wrappers, which forward to private builders for Facebook, Twitter, email, SMS or the
 * system chooser. The match methods build similar intents from the match fields and launch them
 * with request code 100. Every launch passes through startActivitySafely or
 * startActivityForResultSafely, which log a fixed debug line and skip null intents; most builders
 * catch exceptions and hand them to Debugging.logException.
 */
package com.quabetra.solitaire.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Telephony;
import android.text.Html;
import android.util.Base64;

import com.safedk.android.utils.Logger;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.data.MatchDetails;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ShareHelper {

    /**
     * Unlike the other wrappers, this one sends a prepared email to a fixed recipient rather than
     * offering a share target.
     */
    static void shareByEmail(Activity activity, int subjectStringResId, int textStringResId) {
        sendFeedbackEmail(activity, subjectStringResId, textStringResId);
    }

    static void shareByFacebook(Activity activity, int subjectStringResId, int textStringResId) {
        launchFacebookShare(activity, subjectStringResId, textStringResId);
    }

    static void shareByChooser(Activity activity, int subjectStringResId, int textStringResId) {
        sendChooserIntent(activity, subjectStringResId, textStringResId);
    }

    static void shareBySms(Activity activity, int subjectStringResId, int textStringResId) {
        sendSmsIntent(activity, subjectStringResId, textStringResId);
    }

    static void shareByTwitter(Activity activity, int subjectStringResId, int textStringResId, int tweetStringResId) {
        sendTwitterIntent(activity, subjectStringResId, textStringResId, tweetStringResId);
    }

    public static boolean hasFacebookApp(Activity activity) {
        // Finds any activity accepting plain-text ACTION_SEND whose lowercased package name starts
        // with the Facebook app prefix. An empty activity list leaves the result false.
        boolean result = false;
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        List<ResolveInfo> resolvedActivityList = activity.getPackageManager().queryIntentActivities(sharingIntent, 0);
        for (ResolveInfo info : resolvedActivityList) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                result = true;
                sharingIntent.setPackage(info.activityInfo.packageName);
                break;
            }
        }

        return result;
    }

    public static void showShareDialog(final Activity activity) {
        try {
            // The Facebook check runs once, when the dialog is built, and the click listener
            // reuses its result.
            final boolean hasFacebook = hasFacebookApp(activity);
            CharSequence[] items = null;

            // The two arrays differ only by the leading "Facebook" entry, and their order must
            // match the switch cases below; reordering either breaks the mapping.
            if (hasFacebook) {
                items = new CharSequence[] { "Facebook", "Twitter", "Email", "SMS", "All Share Options" };
            } else {
                items = new CharSequence[] { "Twitter", "Email", "SMS", "All Share Options" };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.menu_share_on);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        // without Facebook the list starts at "Twitter"
                        if (!hasFacebook)
                                item++;

                        // Worked mapping: without Facebook, tapping "Email" gives index 1, which
                        // is shifted to 2 and reaches shareByEmail. With Facebook, the same entry
                        // is already index 2.
                        switch (item) {
                            case 0:
                                shareByFacebook(activity, R.string.share_subject, R.string.share_text);
                                break;
                            case 1:
                                shareByTwitter(activity, R.string.share_subject, R.string.share_text, R.string.share_tweet);
                                break;
                            case 2:
                                shareByEmail(activity, R.string.share_subject, R.string.share_text);
                                break;
                            case 3:
                                shareBySms(activity, R.string.share_subject, R.string.share_text);
                                break;
                            case 4:
                                shareByChooser(activity, R.string.share_subject, R.string.share_text);
                                break;
                            default:
                                break;
                        }
                        // The dialog is dismissed only after the launch returns; if the launch
                        // throws, the catch logs the exception and skips the dismiss.
                        dialog.dismiss();
                    } catch (Exception ex) {
                        // This catch also covers sendFeedbackEmail, sendChooserIntent,
                        // sendSmsIntent and sendTwitterIntent, which have no try blocks of their
                        // own.
                        Debugging.logException(ex);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Debugging.logException(ex);
        }
    }

    public static void shareMatchAsHtmlEmail(MatchDetails matchDetails, Activity activity) {
        if (matchDetails != null) {
            try {
                // Loads the match image from the app assets and re-encodes it as a JPEG at quality
                // 100, then as Base64, so it can be inlined in the HTML as a data URI.
                Bitmap bm = BitmapFactory.decodeStream(QuabetraApp.getAppContext().getAssets().open("matchplay.png"));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object   
                byte[] byteArrayImage = baos.toByteArray();
                String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT); 

                String template = "<table style=\"border:1px solid gray;padding:8px;\"><tbody><tr><td colspan=\"2\"><div>{bodytext}</div><p>{calltoaction}<div style=\"font-size:10pt\"><a href=\"{matchurl}\">{matchurl}</a></div></p></td></tr><tr valign=\"bottom\"><td colspan=\"2\" width=\"200\"><div align=\"center\"><img alt=\"embedded image\" src=\"data:image/png;base64,{image}\" style=\"width:180px;height:180px;padding-right:8px;\"/></div></td></tr></tbody></table><div style=\"font-size:10pt\"><p align=\"right\">Sent via <a href=\"http://acmecards.example\">Acme Cards</a></p></div>";
                // String.replace substitutes every occurrence, so both {matchurl} slots receive
                // the link. A null callToAction or matchUrl makes replace throw
                // NullPointerException, which ends the method without launching anything.
                String html = template.replace("{bodytext}", matchDetails.line1 + " " + matchDetails.line2).replace("{calltoaction}", matchDetails.callToAction).replace("{matchurl}", matchDetails.matchUrl).replace("{image}", encodedImage);

                Intent email = new Intent(android.content.Intent.ACTION_SEND);  
                email.setType("message/rfc822");
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, matchDetails.subject);
                // Html.fromHtml turns the markup into styled text, so mail apps receive formatting
                // rather than raw tags.
                email.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(html));

                // The chooser lets the user pick any app handling the message/rfc822 type.
                startActivityForResultSafely(activity, Intent.createChooser(email, activity.getString(R.string.share_by_choose)), 100);
            } catch (Exception ex) {
            }
        }
    }

    public static void shareMatchOnFacebook(MatchDetails matchDetails, Activity activity) {
        if (matchDetails != null) {
            try {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, matchDetails.matchUrl);
                boolean found = false;
                // Uses the same package-prefix lookup as hasFacebookApp, but here the matching
                // package is set on the intent that is actually sent.
                List<ResolveInfo> resolvedActivityList = activity.getPackageManager().queryIntentActivities(share, 0);
                for (ResolveInfo info : resolvedActivityList) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                        share.setPackage(info.activityInfo.packageName);
                        found = true;
                        break;
                    }
                }

                // no Facebook app installed, fall back to the web sharer
                if (!found) {
                    // The match URL is appended as-is to the web sharer's u parameter.
                    String url = "https://www.facebook.com/sharer/sharer.php?u=" + matchDetails.matchUrl;
                    share = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }

                // Request code 100 is shared by all match-sharing launches.
                startActivityForResultSafely(activity, share, 100);
            } catch (Exception ex) {
                Debugging.logException(ex);
            }
        }
    }

    public static void shareMatchAsText(MatchDetails matchDetails, Activity activity) {
        if (matchDetails != null) {
            try {
                // Body format is "subject. line1 line3", a blank line, then the URL. line2, used
                // by the HTML version, is left out here.
                String body = matchDetails.subject + ". " + matchDetails.line1 + " " + matchDetails.line3 + "\n\n" + matchDetails.matchUrl;

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, matchDetails.subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                startActivityForResultSafely(activity, Intent.createChooser(emailIntent, activity.getString(R.string.share_by_choose)), 100);
            } catch (Exception ex) {
                Debugging.logException(ex);
            }
        }
    }

    public static void shareMatchBySms(MatchDetails matchDetails, Activity activity) {
        if (matchDetails != null) {
            try {
                String body = matchDetails.subject + ". " + matchDetails.line1 + " " + matchDetails.line3 + "\n\n" + matchDetails.matchUrl;
                Intent smsIntent = new Intent(android.content.Intent.ACTION_SEND);
                try {
                    // The default SMS app lookup has its own try, so a failure there only drops
                    // the package targeting and the chooser still opens.
                    String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(activity);
                    if (defaultSmsPackage != null)
                        smsIntent.setPackage(defaultSmsPackage);
                } catch (Exception ignore) {
                }

                smsIntent.setType("image/png");
                // The text travels in the "sms_body" extra rather than EXTRA_TEXT.
                smsIntent.putExtra("sms_body", body); 

                startActivityForResultSafely(activity, Intent.createChooser(smsIntent, activity.getString(R.string.share_by_choose)), 100);
            } catch (Exception ex) {
                Debugging.logException(ex);
            }
        }
    }

    public static void shareMatchOnTwitter(MatchDetails matchDetails, Activity activity) {
        if (matchDetails != null) {
            try {
                String tweet = matchDetails.subject + ". " + matchDetails.line1 + " " + matchDetails.line3 + "\n" + matchDetails.matchUrl;
                Intent twitter = new Intent(Intent.ACTION_VIEW);
                twitter.putExtra(Intent.EXTRA_SUBJECT, matchDetails.subject);
                twitter.putExtra(Intent.EXTRA_TEXT, tweet);
                try {
                    // getPackageInfo throws when the Twitter app is not installed; that exception
                    // selects the web-intent branch instead of the app's composer activity.
                    activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
                    twitter.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
                } catch (Exception ex) {
                    // In the web fallback the URL goes in the url parameter, so the text is
                    // rebuilt without it and appended unencoded after text=.
                    tweet = matchDetails.subject + ". " + matchDetails.line1 + " " + matchDetails.line3;
                    String twitterUrl = "http://www.twitter.com/intent/tweet?url={url}&text=" + tweet;
                    twitter.setData(Uri.parse(twitterUrl.replace("{url}", matchDetails.matchUrl)));
                }

                startActivityForResultSafely(activity, twitter, 100);
            } catch (Exception ex) {
                Debugging.logException(ex);
            }
        }
    }

    private static void sendFeedbackEmail(Activity activity, int subjectStringResId, int textStringResId) {
        // Logs the analytics event before any email is built, so it is recorded even if the send
        // later fails.
        QuabetraApp.logAnalyticsEvent("sharedApp", null);

        String text = activity.getString(textStringResId);
        // Any exception from building or sending propagates to the caller.
        EmailIntentBuilder.create(activity)
                .addTo("support@acmecards.example")
                .setSubject(activity.getString(subjectStringResId))
                .setBody(text)
                .send();
    }

    private static void launchFacebookShare(Activity activity, int subjectStringResId, int textStringResId) {
        try {
            // Chooses the store link by QuabetraApp.isFullVersion, then reuses the same Facebook
            // lookup and web fallback as shareMatchOnFacebook.
            String matchUrl = "https://play.google.com/store/apps/details?id=com.acmecards.klondike";
            if (QuabetraApp.isFullVersion())
                matchUrl = "http://www.amazon.com/gp/mas/dl/android?p=com.acmecards.klondike";

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, matchUrl);

            boolean found = false;
            List<ResolveInfo> resolvedActivityList = activity.getPackageManager().queryIntentActivities(share, 0);
            for (ResolveInfo info : resolvedActivityList) {
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }

            // no Facebook app installed, fall back to the web sharer
            if (!found) {
                String url = "https://www.facebook.com/sharer/sharer.php?u=" + matchUrl;
                share = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            // App-promotion launches use startActivity with no request code, unlike the match
            // methods.
            startActivitySafely(activity, share);
        } catch (Exception ex) {
            Debugging.logException(ex);
        }
    }

    private static void sendChooserIntent(Activity activity, int subjectStringResId, int textStringResId) {
        String text = activity.getString(textStringResId);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectStringResId));
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        // The chooser is titled with the menu_share_on resource, while match sharing uses
        // share_by_choose.
        startActivitySafely(activity, Intent.createChooser(emailIntent, activity.getString(R.string.menu_share_on)));
    }

    private static void sendSmsIntent(Activity activity, int subjectStringResId, int textStringResId) {
        String text = activity.getString(textStringResId);

        Intent smsIntent = new Intent(android.content.Intent.ACTION_SEND);
        try {
            // Same default-SMS targeting as shareMatchBySms, with text taken from a resource
            // instead of match fields.
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(activity);
            if (defaultSmsPackage != null)
                smsIntent.setPackage(defaultSmsPackage);
        } catch (Exception ignore) {
        }

        smsIntent.setType("image/png");
        smsIntent.putExtra("sms_body", text);

        startActivitySafely(activity, Intent.createChooser(smsIntent, activity.getString(R.string.menu_share_on)));
    }

    private static void sendTwitterIntent(Activity activity, int subjectStringResId, int textStringResId, int tweetStringResId) {
        // When the Twitter app is installed, the composer receives the share_text resource; only
        // the web fallback uses the separate tweet resource.
        String text = activity.getString(textStringResId);

        Intent twitter = new Intent(Intent.ACTION_VIEW);
        twitter.putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectStringResId));
        twitter.putExtra(Intent.EXTRA_TEXT, text);

        try {
            activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
            twitter.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
        } catch (Exception ex) {
            String tweet = activity.getString(tweetStringResId);

            // The store link is picked by full-version status and becomes the url parameter of the
            // web intent.
            String matchUrl = "https://play.google.com/store/apps/details?id=com.acmecards.spider";
            if (QuabetraApp.isFullVersion())
                matchUrl = "http://www.amazon.com/gp/mas/dl/android?p=com.acmecards.spider";

            String twitterUrl = "http://www.twitter.com/intent/tweet?url={url}&text=" + tweet;
            twitter.setData(Uri.parse(twitterUrl.replace("{url}", matchUrl)));
        }

        startActivitySafely(activity, twitter);
    }

    public static void startActivityForResultSafely(Activity activity, Intent intent, int code) {
        // The fixed debug line is logged before the null check, so it appears even when nothing is
        // launched.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null)
            return;

        // Failures from startActivityForResult are not caught here; the callers' try blocks log
        // them.
        activity.startActivityForResult(intent, code);
    }

    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        // A launch failure propagates to the caller; the app-promotion builders have no try
        // blocks, so the dialog listener's catch handles it.
        activity.startActivity(intent);
    }
}
