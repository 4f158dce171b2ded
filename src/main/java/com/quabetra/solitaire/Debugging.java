/*
 * Gates Android logging behind a switch and a numeric level. Each method except logError checks
 * isLoggable, which passes only when enabled is true and logLevel is at least that method's level.
 * logException also reports to Crashlytics for users QuabetraApp does not mark as EU.
 */
package com.quabetra.solitaire;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Debugging {

    private static final int LOG_ERROR = 1;
    private static final int LOG_WARNING = 2;
    private static final int LOG_INFO = 3;
    private static final int LOG_DEBUG = 4;
    /**
     * The default of 6 exceeds every level constant (1 to 4), so once enabled is set all messages
     * pass; a value of 2 would keep only errors and warnings.
     */
    public static int logLevel = 6;

    public static boolean enabled;

    public static void logException(Throwable ex) {
        if(!QuabetraApp.isEuUser()) // for non-EU users, use Firebase.
            FirebaseCrashlytics.getInstance().recordException(ex);
        if(ex instanceof OutOfMemoryError)
            System.gc();
        if(isLoggable(LOG_ERROR))
            ex.printStackTrace();
    }
    /**
     * Unlike the other methods, this logs whether or not debugging is enabled.
     */
    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
    public static void logWarning(String tag, String message) {
        if(isLoggable(LOG_WARNING))
            Log.w(tag, message);
    }
    public static void logDebug(String tag, String message) {
        if(isLoggable(LOG_DEBUG))
            Log.d(tag, message);
    }
    public static void logInfo(String tag, String message) {
        if(isLoggable(LOG_INFO))
            Log.i(tag, message);
    }

    public static void logWarningVmError(String sTag, VirtualMachineError e) {
        if(isLoggable(LOG_WARNING))
            Log.w(sTag, e);
    }

    public static void logWarningWithThrowable(String sTag, Throwable e) {
        if(isLoggable(LOG_WARNING))
            Log.w(sTag, e);
    }

    public static boolean isLoggable(int level) {
        return enabled && logLevel >= level;
    }
}
