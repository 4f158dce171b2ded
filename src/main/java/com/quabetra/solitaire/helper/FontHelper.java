/*
 * Supplies three lazily loaded Typeface objects, read from the app's font assets through the
 * application context. Each one is cached in a static field after its first successful load. A
 * failed load logs a warning and falls back to Typeface.DEFAULT without caching, so the next call
 * tries the asset again.
 */
package com.quabetra.solitaire.helper;

import android.graphics.Typeface;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;

public class FontHelper {
    /**
     * Each field stays null until its first successful load.
     */
    private static Typeface regularTypeface, boldTypeface, mediumTypeface;

    public static Typeface getBoldTypeface() {
        if (boldTypeface == null) {
            try {
                boldTypeface = Typeface.createFromAsset(QuabetraApp.getAppContext().getResources().getAssets(), "fonts/HelveticaNeueLTStd-Bd.otf");
            } catch (Exception e) {
                Debugging.logWarningWithThrowable("FontHelper", e);
                return Typeface.DEFAULT;
            }
        }
        return boldTypeface;
    }

    public static Typeface getMediumTypeface() {
        if (mediumTypeface == null) {
            try {
                mediumTypeface = Typeface.createFromAsset(QuabetraApp.getAppContext().getResources().getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");
            } catch (Exception e) {
                Debugging.logWarningWithThrowable("FontHelper", e);
                return Typeface.DEFAULT;
            }
        }
        return mediumTypeface;
    }

    public static Typeface getRegularTypeface() {
        // In the full version the regular face is always the system default, and the asset is
        // never loaded or cached.
        if (QuabetraApp.isFullVersion()) {
            return Typeface.DEFAULT;
        }
        if (regularTypeface == null) {
            try {
                regularTypeface = Typeface.createFromAsset(QuabetraApp.getAppContext().getResources().getAssets(), "fonts/HelveticaNeueRegular.ttf");
            } catch (Exception e) {
                Debugging.logWarningWithThrowable("FontHelper", e);
                return Typeface.DEFAULT;
            }
        }
        return regularTypeface;
    }
}
