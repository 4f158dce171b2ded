/*
 * Application subclass that serves as a static hub for the app. onCreate sets the shared context,
 * main-thread Handler, sound helper, Firebase and debug flag, then preloads saved cardback and
 * background bitmaps. A busy counter tracks running work; when it returns to zero, queued
 * animation-complete listeners fire once, the board lays itself out again and card hints are
 * rescheduled. Hints run as a delayed Runnable that is cancelled before each reschedule. An EU
 * flag, fetched by checkEuUser, suppresses analytics and crash reporting.
 */
package com.quabetra.solitaire;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.quabetra.solitaire.activity.AbsBaseActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.fragments.WinningStats;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.helper.AnimationCompleteListener;
import com.quabetra.solitaire.helper.AppContext;
import com.quabetra.solitaire.helper.BitmapHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.helper.SoundHelper;
import com.quabetra.solitaire.server.CheckEuUser;
import com.quabetra.solitaire.server.ServerBase;
import com.quabetra.solitaire.view.GameBoard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class QuabetraApp extends Application {
    // Set in onCreateInternal and null before it, so getAppName, sendAnalyticsEvent and the hint
    // broadcast need onCreate to have run.
    private static Context appContext;
    private static GameBoard gameBoard;
    public static SoundHelper soundHelper;
    protected static Handler mainHandler;
    // Nesting depth of busy periods: beginBusy adds one and endBusy removes one, clamping at zero,
    // so the calls must pair.
    private static int busyCount = 0;
    // Stays false until the checkEuUser response arrives, so analytics and crash reports are sent
    // before then.
    private static boolean euUser;
    private static boolean noAds;
    private static boolean winningStatsEnabled = false;
    private static int euUserCode;
    private static int cardMoveCount = 0;
    private static int undoCount = 0;
    private static int hintCount = 0;

    public interface CheckEuUserCallback {
        void onCheckComplete();
    }

    // Posted by initializeCardHints after the hint delay. Exceptions are logged here so none
    // escapes to the main looper.
    private static final Runnable hintRunnable = () -> {
        try {
            Debugging.logDebug("QuabetraApp", "mHintRunnable.run()");
            Game activeGame = GameCache.getInstance().getActiveGame();
            if (activeGame != null)
                activeGame.showCardHints();
        } catch (Exception e) {
            Debugging.logException(e);
        }
    };

    // Listeners waiting for the app to stop being busy; each fires at most once and is then
    // dropped.
    private static final ArrayList<AnimationCompleteListener> animationListeners = new ArrayList<>();

    public static void removeAnimationCompleteListener(AnimationCompleteListener listener) {
        if (animationListeners.contains(listener)) {
            animationListeners.remove(listener);
        }
    }

    public static void removeFromHandler(final Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    // Forces the count to zero without notifying listeners or restarting hints, unlike endBusy.
    public static void resetBusy() {
        busyCount = 0;
    }

    public static void setWinningStatsEnabled(boolean winningStatsEnabled) {
        QuabetraApp.winningStatsEnabled = winningStatsEnabled;
    }

    public static void setGameBoard(GameBoard gameBoard) {
        QuabetraApp.gameBoard = gameBoard;
    }

    public static void setNoAds(boolean noAds) {
        // Saved to preferences so the setting is known as soon as the app opens:
        if(noAds)
            Utils.setBooleanPreference("noads", true);
        QuabetraApp.noAds = noAds;
    }

    public static void setUndoCount(int undoCount) {
        QuabetraApp.undoCount = undoCount;
    }

    public static void setCardMoveCount(int cardMoveCount) {
        QuabetraApp.cardMoveCount = cardMoveCount;
    }

    public static void setHintCount(int hintCount) {
        QuabetraApp.hintCount = hintCount;
    }

    static void setEuUserCode(int euUserCode) {
        QuabetraApp.euUserCode = euUserCode;
    }

    static void setEuUser(boolean euUser) {
        QuabetraApp.euUser = euUser;
    }


    // Duplicates are ignored, so a listener added twice still fires only once per idle point.
    public static void addAnimationCompleteListener(AnimationCompleteListener listener) {
        synchronized(animationListeners) {
            if (!animationListeners.contains(listener)) {
                animationListeners.add(listener);
            }
        }
    }

    // Drops any pending hint Runnable first, then clears hints already shown on the active game.
    public static void cancelCardHints() {
        Debugging.logDebug("QuabetraApp", "cancelCardHints()");
        removeFromHandler(hintRunnable);
        try {
            Game activeGame = GameCache.getInstance().getActiveGame();
            if (activeGame != null) activeGame.clearCardHints();
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }


    // The listener copies the EU flag and code from the finished request, then calls the optional
    // callback.
    public static void checkEuUser(final CheckEuUserCallback completionCallback) {
        RunnableHelper.runSafely(new CheckEuUser(new SimpleHttpListener() {
            @Override
            public void onResponse(ServerBase request, int errorCode) {
                CheckEuUser checkEuUser = (CheckEuUser) request;
                setEuUser(checkEuUser.getIsEu());
                setEuUserCode(checkEuUser.getEuCode());
                if(completionCallback != null)
                    completionCallback.onCheckComplete();
            }
        }));
    }


    // Example: after two beginBusy calls the count is 2. The first endBusy returns 1 and does
    // nothing else. The second returns 0, notifies listeners, lays out the board and restarts
    // hints. Any further call at zero repeats that idle work, and the board must have been set
    // with setGameBoard.
    public static int endBusy() {
        busyCount--;
        if (busyCount < 0)
            busyCount = 0; // prevents bad code from making busy count negative
        if (busyCount == 0) {
            notifyAnimationListeners();
            getGameBoard().requestLayout();
            initializeCardHints(); // ensure that hints/autoplay are restarted
        }
        return busyCount;
    }


    // Does nothing unless winning stats are enabled. The tag lookup stops a second WinningStats
    // dialog being added while one exists.
    public static void showWinningStats(AbsBaseActivity activity) {
        Debugging.logDebug("QuabetraApp", "doWinningStats() called");
        if (!isWinningStatsEnabled() || activity == null)
            return;
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("winning-stats");
        if (fragment == null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            WinningStats dialogFragment = new WinningStats();
            ft.add(dialogFragment, "winning-stats");
            ft.commitAllowingStateLoss();
        } else {
            Debugging.logDebug("QuabetraApp", "doWinningStats() fragment already shown");
        }
    }

    // The board counts as locked only while a drag is in progress, and as unlocked when no board
    // is set.
    public static boolean isBoardLocked() {
        if (gameBoard == null)
            return false;
        return gameBoard.isDragging();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static GameBoard getGameBoard() {
        return gameBoard;
    }

    public static String getAppName() {
        return getAppContext().getString(R.string.app_key);
    }

    public static int getCardMoveCount() {
        return cardMoveCount;
    }

    public static int beginBusy() {
        busyCount++;
        return busyCount;
    }

    // Hints are withheld until the welcome tutorial has been shown. Otherwise pending hints are
    // cancelled and, for a positive delay in seconds, posted again: a delay of 5 posts
    // hintRunnable 5000 ms later.
    public static void initializeCardHints() {
        Debugging.logDebug("QuabetraApp", "initializeCardHints()");
        if(!Utils.getBooleanPreference("welcome-shown", false)) {
            Debugging.logWarning("QuabetraApp", "Welcome tutorial not shown.");
            return;
        }
        cancelCardHints(); // cancel pending hints

        if (Preferences.getHintDelay() > 0)
            QuabetraApp.postDelayed(hintRunnable, Preferences.getHintDelay() * 1000);

        // If auto-play is on, broadcast a card-moved event:
        if (Preferences.isAutoplayHint() || Preferences.isAutoplayToWin()) {
            // setPackage limits delivery of this broadcast to receivers in this app's own package.
            Intent intent = new Intent("com.quabetra.solitaire.card_moved");
            intent.setPackage(appContext.getPackageName());
            QuabetraApp.getAppContext().sendBroadcast(intent);
        }
    }

    public static boolean isFullVersion() {
        return false;
    }

    public static boolean isBusy() {
        return busyCount > 0;
    }

    public static boolean isEuUser() {
        return euUser;
    }

    public static boolean isWinningStatsEnabled() {
        return winningStatsEnabled;
    }

    public static boolean isNoAds() {
        return noAds;
    }

    @Override
    public void onCreate() {
        // SafeDK hooks run before the app's own initialization
        Logger.d("SafeDK|SafeDK: App> Lcom/quabetra/solitaire/QuabetraApp;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        onCreateInternal(this);
    }

    // superOnCreate runs first, so Application.onCreate completes before any of the globals below
    // are assigned.
    public static void onCreateInternal(QuabetraApp app) {
        app.superOnCreate();
        // Define the app context and other global variables
        appContext = app;
        // A no-argument Handler binds to the current thread's Looper; onCreate runs on the main
        // thread, so later posts run on the UI thread.
        mainHandler = new Handler();
        soundHelper = new SoundHelper(app);

        FirebaseApp.initializeApp(app);
        AppContext.INSTANCE.setApp(app);

        // Initialize the debugging flag from resources:
        try {
            // If this lookup throws, enabled keeps its default of false and logging stays off.
            Debugging.enabled = app.getResources().getBoolean(R.bool.debugging_enabled);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Read 'noads' as early as possible.
        if(Utils.getBooleanPreference("noads", false))
            setNoAds(true);

        // Load each saved cardback into BitmapHelper by its id:
        for(int loop = 6; loop <= 12; loop++) {
            app.loadCardback(loop);
        }

        // Initialize the background image:
        File file = app.getFileStreamPath("app_background.png");
        if(file.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap backBmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            BitmapHelper.setSharedBitmap(backBmp);
        }
    }

    private void superOnCreate() {
        super.onCreate();
    }

    // Reads cardback<id>.png from the app's private files and stores the decoded bitmap under the
    // same id; for example, id 7 reads cardback7.png.
    private void loadCardback(int id) {
        File cardbackFile = getFileStreamPath("cardback" + id + ".png");
        if(cardbackFile.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap cardbackBmp = BitmapFactory.decodeFile(cardbackFile.getAbsolutePath(), opts);
            BitmapHelper.putResourceBitmap(id, cardbackBmp);
        }
    }

    public static void logAnalyticsEvent(String eventName, HashMap<String, String> params) {
        sendAnalyticsEvent(eventName, params);
    }

    // Events from EU users are dropped. Otherwise the country code is stored under "locale", which
    // overwrites any caller value in the caller's own map. Each entry becomes a Bundle string, and
    // spaces in the name become underscores, so "game won" is logged as game_won. Failures are
    // logged, not thrown.
    public static void sendAnalyticsEvent(String eventName, HashMap<String, String> params) {
        if(isEuUser()) // apply to all users in Europe
             return;
        try {
            if(params == null)
                params = new HashMap<>();
            params.put("locale", appContext.getResources().getConfiguration().locale.getCountry());
            Bundle bundle = new Bundle();
            for (String key : params.keySet()) {
                bundle.putString(key, params.get(key));
            }
            FirebaseAnalytics.getInstance(appContext).logEvent(eventName.replace(' ', '_'), bundle);
        } catch (Throwable e) {
            Debugging.logException(e);
        }
    }

    // The list is copied and cleared before the calls, so a listener can register again for the
    // next idle point without running twice in this pass. A listener that throws is logged, and
    // the others still run.
    public static void notifyAnimationListeners() {
        synchronized (animationListeners) {
            ArrayList<AnimationCompleteListener> copyList = new ArrayList<>(animationListeners); // copy so we can continuously modify the list
            animationListeners.clear();
            for(AnimationCompleteListener listener : copyList) {
                try {
                    listener.onAnimationComplete();
                } catch (Throwable e) {
                    Debugging.logError("QuabetraApp", e.getMessage());
                }
            }
        }
    }

    // Like postDelayed, this does nothing if onCreateInternal has not yet created the Handler.
    public static void post(final Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(runnable);
        }
    }

    public static void postDelayed(final Runnable runnable, int delayMillis) {
        if (mainHandler != null) {
            mainHandler.postDelayed(runnable, delayMillis);
        }
    }
}
