package com.quabetra.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.data.MatchCache;
import com.quabetra.solitaire.data.SyncManager;
import com.quabetra.solitaire.data.WinningDealsCache;
import com.quabetra.solitaire.fragments.Settings;
import com.quabetra.solitaire.helper.AdsHelper;
import com.quabetra.solitaire.stub.ServerStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** Base of the app's tests: the server stand-in runs, MainActivity starts as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startServer() throws Exception {
        ServerStandIn.start();
        // The app's statics outlive a test: each test starts as a new process would, without an
        // earlier test's caches, ad helper (holding its activity), no-ads purchase, busy count,
        // popup or last action (MainActivity's one action a second).
        for (Class<?> c : new Class<?>[] {GameCache.class, GameListCache.class, MatchCache.class, SyncManager.class, WinningDealsCache.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AdsHelper.Companion.release();
        QuabetraApp.setNoAds(false);
        QuabetraApp.resetBusy();
        Utils.setCurrentPopup(null);
        Field lastAction = MainActivity.class.getDeclaredField("lastActionTime");
        lastAction.setAccessible(true);
        lastAction.setLong(null, 0L);
    }

    /** The controller of the MainActivity startMain() started (to pause, resume or hand it a new intent). */
    protected static ActivityController<MainActivity> mainController;

    /** Starts MainActivity and lets it settle. */
    protected static MainActivity startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mainController.get();
        settle();
        return activity;
    }

    /** Idles the main looper while the app's background threads finish (30 s at most), then 3 s of looper time. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 30 && System.currentTimeMillis() < end) {
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                Thread.State state = t.getKey().getState();
                busy |= t.getKey() != Thread.currentThread() && state != Thread.State.WAITING
                        && state != Thread.State.TIMED_WAITING
                        && Arrays.toString(t.getValue()).contains("com.quabetra.solitaire.");
            }
            if (busy) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                quiet++;
            }
        }
    }

    /** Clicks the view with this id in the activity and settles. */
    protected static void tap(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The fragment (dialog) shown under this tag, or null. */
    protected static Fragment shown(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the view with this id in a fragment's view and settles. */
    protected static void tap(Fragment fragment, int id) {
        View view = fragment.requireView().findViewById(id);
        view.performClick();
        settle();
    }

    /** The first fragment of this class the activity shows, or null. */
    protected static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Clicks the Settings dialog's row with this tag (its setting name) and settles. */
    protected static void tapSetting(FragmentActivity activity, String tag) {
        ListView list = shown(activity, Settings.class).requireView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (tag.equals(row.getTag())) {
                row.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no Settings row " + tag);
    }
}
