// Stand-in for Google Mobile Ads' AdError (not served here).
package com.google.android.gms.ads;

public class AdError {
    public static final String UNDEFINED_DOMAIN = "undefined";

    /**
     * Keeps none of its arguments, unlike the library's AdError.
     */
    public AdError(int code, String message, String domain) {
    }
}
