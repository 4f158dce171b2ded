/*
 * Static helpers that all reach the application context through context(), so none of them needs
 * an activity. Every setting and account value lives in one private preferences file, written with
 * apply(), which updates memory at once and saves to disk in the background. Screen queries read
 * the current metrics and configuration on each call, so they follow rotation and resizing. The
 * popup slot and restoringGame are plain static state shared by the whole app, and callers set and
 * clear them.
 */
package com.quabetra.solitaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.EmailIntentBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.UUID;

/**
 * App-wide helpers: the app's preferences and account values, screen facts, sound, toasts and
 * the bookkeeping of the popup on screen.
 */
public class Utils {
    /**
     * Holds whatever was last passed to setCurrentPopup. Nothing here clears it, so callers must
     * set null when the popup closes, or isPopupOpen keeps returning true.
     */
    private static DialogFragment currentPopup;

    // Set while a saved game is rebuilt; deals then skip their completion steps.
    public static boolean restoringGame;

    /**
     * The application context, so these helpers work from anywhere once the app has started, with
     * no activity at hand.
     */
    private static Context context() {
        return QuabetraApp.getAppContext();
    }

    /**
     * Every preference of the app goes through this one file. Looking it up on each call is cheap
     * because the platform caches the instance by name.
     */
    private static SharedPreferences prefs() {
        return context().getSharedPreferences("solitaire", Context.MODE_PRIVATE);
    }

    // Preferences

    public static boolean getBooleanPreference(String key, boolean defaultValue) {
        // Reading a key stored under another type throws ClassCastException, so each key must
        // always keep one type across all these getters.
        return prefs().getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getIntPreference(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void saveIntPreference(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLongPref(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void setLongPref(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloatPref(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    public static void putFloatPref(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static String getPreferenceString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    // A null value removes the key.
    public static void setPrefString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    // Account values

    public static String getUserId() {
        // Returns an empty string, not null, when no user is stored.
        return getPreferenceString("userId", "");
    }

    public static void setUserId(String userId) {
        setPrefString("userId", userId);
    }

    public static String getUserName() {
        return getPreferenceString("userName", "");
    }

    public static void setUserName(String userName) {
        setPrefString("userName", userName);
    }

    // The password is also the validation code that support requests carry.
    public static String getPassword() {
        return getPreferenceString("password", "");
    }

    public static void storePassword(String password) {
        setPrefString("password", password);
    }

    public static String generatePassword() {
        // A random UUID with its four hyphens removed, so always 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * True once any non-empty password has been stored; the user id and name are not checked.
     */
    public static boolean hasAccount() {
        return !isNullOrEmpty(getPassword());
    }

    // Made once per install.
    public static String getClientId() {
        // The null default tells a missing id apart from a stored one. The first call stores a new
        // 36-character UUID, and every later call returns that same value.
        String clientId = getPreferenceString("clientId", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            setPrefString("clientId", clientId);
        }
        return clientId;
    }

    public static String getServerUrl() {
        return context().getString(R.string.server_url);
    }

    private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
        return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
    }

    public static String getVersionName() {
        try {
            return packageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode() {
        try {
            return packageInfo().versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // Screen facts

    private static DisplayMetrics metrics() {
        return context().getResources().getDisplayMetrics();
    }

    private static Configuration configuration() {
        return context().getResources().getConfiguration();
    }

    private static int screenSize() {
        // The mask keeps only the size bits of screenLayout, which isSmallScreen, isMediumScreen
        // and isLargeScreen compare against.
        return configuration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static int dpToPixels(double dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 5 dp at density
        // 2.75 is 13.75, plus 0.5 is 14.25, giving 14.
        return (int) (dp * metrics().density + 0.5);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int getScreenWidthDp() {
        return configuration().screenWidthDp;
    }

    public static boolean isTablet() {
        // smallestScreenWidthDp is the shorter side, so the answer does not change with rotation.
        // Since 720 is above 600, every large tablet is also a tablet.
        return configuration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLargeTablet() {
        return configuration().smallestScreenWidthDp >= 720;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static boolean isLandscape() {
        return configuration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait() {
        return configuration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isSmallScreen() {
        return screenSize() == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isMediumScreen() {
        return screenSize() == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isLargeScreen() {
        // At least SIZE_LARGE, so extra-large screens count as large too.
        return screenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isShortScreen() {
        // Uses the height in the current orientation, so the answer can change when the device
        // rotates.
        return configuration().screenHeightDp < 600;
    }

    // False when the system animator scale is off.
    public static boolean isAnimationEnabled() {
        // areAnimatorsEnabled exists only from API 26; on older systems animation is taken as on.
        return Build.VERSION.SDK_INT < 26 || android.animation.ValueAnimator.areAnimatorsEnabled();
    }

    public static boolean isRestoringGame() {
        return restoringGame;
    }

    public static void lockOrientation(Activity activity, boolean lock) {
        // Either the caller's lock or the lock setting keeps the current orientation. The activity
        // may rotate only when both are off.
        activity.setRequestedOrientation(lock || Preferences.isLockOrientation()
                ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // Hides the system bars unless showBars is set or the status bar setting is on.
    public static void updateSystemUi(Activity activity, boolean showBars) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                showBars || Preferences.isStatusBar() ? View.SYSTEM_UI_FLAG_VISIBLE : 5894);
    }

    // Network

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // When the setting is absent, the default 0 counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    // Sound, messages and animation

    public static void playSound(int rawId) {
        // Silent when sound is off in the settings, or before the app has created its soundHelper.
        if (Preferences.isSoundEnabled() && QuabetraApp.soundHelper != null)
            QuabetraApp.soundHelper.playSound(rawId);
    }

    public static void showMessage(int stringId) {
        Toast.makeText(context(), stringId, Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(String title, String message, Activity activity, DialogInterface.OnClickListener listener) {
        // With a null listener, the OK button only dismisses the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    // A short pulse of the view's scale.
    public static void animateSelection(final View view) {
        // Two phases of 100 ms each: up to 115%, then, from the end action, back to normal size,
        // 200 ms in all.
        view.animate().scaleX(1.15f).scaleY(1.15f).setDuration(100)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(100));
    }

    // Mails the device log to support.
    public static void sendLogs(Activity activity) throws IOException {
        // logcat -d dumps the current log and exits, so the read ends when the process closes its
        // output. An IOException from starting the process reaches the caller.
        String log = readStreamAsString(Runtime.getRuntime().exec("logcat -d").getInputStream());
        // The subject carries the version name, so the log can be matched to a build.
        EmailIntentBuilder.create(activity)
                .addTo("support@mail.example")
                .setSubject("Logs, version " + getVersionName())
                .setBody(log)
                .send();
    }

    // Popup bookkeeping

    public static void setCurrentPopup(DialogFragment popup) {
        currentPopup = popup;
    }

    public static DialogFragment getCurrentPopup() {
        return currentPopup;
    }

    public static boolean isPopupOpen() {
        // Reflects only what setCurrentPopup was last given.
        return currentPopup != null;
    }

    // Text and time

    public static boolean isNullOrEmpty(CharSequence text) {
        // True for null as well as for zero-length text.
        return TextUtils.isEmpty(text);
    }

    public static boolean isValidEmail(String email) {
        // Null is rejected before the pattern runs.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            // A failed lookup is taken as not installed; the package info itself is discarded.
            context().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Reads the whole stream as UTF-8 and closes it.
    public static String readStreamAsString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies each filled part of the 8 KB buffer into the growing output, and stops when
            // read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Closed in finally, so the stream is closed even when a read fails.
            in.close();
        }
    }

    // Seconds as the stats show them: 75 gives "1:15", 3675 gives "1:01:15".
    public static String formatDuration(int seconds) {
        // Hours are not capped, and minutes are unpadded when there are no hours: 59 gives "0:59"
        // and 3600 gives "1:00:00".
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    public static boolean isSameDay(long time1, long time2) {
        // Both times are read in the default time zone and compared on year and day of year. For
        // example, 23:59 and 00:01 the next day give false, though they are two minutes apart.
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
