package com.quabetra.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.data.MatchCache;
import com.quabetra.solitaire.data.MatchDetails;
import com.quabetra.solitaire.data.SyncManager;
import com.quabetra.solitaire.data.WinningDealsCache;
import com.quabetra.solitaire.fragments.Settings;
import com.quabetra.solitaire.game.Card;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.game.Stack;
import com.quabetra.solitaire.helper.AdsHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.MatchPlayCreateMatch;
import com.quabetra.solitaire.stub.ServerStandIn;
import com.quabetra.solitaire.view.GameBoard;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

/** Base of the app's tests: the server stand-in runs, MainActivity starts as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The MainActivity a test started and plays on. */
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        ServerStandIn.start();
        // The app's statics outlive a test: each test starts as a new process would, without an
        // earlier test's caches, ad helper (holding its activity), no-ads purchase, busy count,
        // popup or last action (MainActivity's one action a second).
        restartProcess();
        AdsHelper.Companion.release();
        QuabetraApp.setNoAds(false);
        QuabetraApp.resetBusy();
        Field lastAction = MainActivity.class.getDeclaredField("lastActionTime");
        lastAction.setAccessible(true);
        lastAction.setLong(null, 0L);
    }

    /** The app's process singletons dropped and no popup, as when Android starts the app anew. */
    protected static void restartProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {GameCache.class, GameListCache.class, MatchCache.class, SyncManager.class, WinningDealsCache.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Utils.setCurrentPopup(null);
    }

    /** The process restarted and the app's preferences and files cleared, as on a new device. */
    protected static void newInstall() throws Exception {
        restartProcess();
        QuabetraApp.getAppContext().getSharedPreferences("solitaire", Context.MODE_PRIVATE).edit().clear().commit();
        for (File f : QuabetraApp.getAppContext().getFilesDir().listFiles()) f.delete();
    }

    /** A returning player's start: the tutorial and What's New already seen. */
    protected static void returningPlayer() {
        Utils.setBooleanPreference("welcome-shown", true);
        Utils.setBooleanPreference("whatsnew-shown-60", true);
        Utils.setBooleanPreference("whatsnew-shown-6022", true);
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

    /** Starts MainActivity on this game type, the game last played. */
    protected static MainActivity startMain(int gameType) {
        Utils.saveIntPreference("activeGameType", gameType);
        return startMain();
    }

    /** Starts, as Android would, the activity this one last started. */
    protected static <T extends Activity> T startNext(Class<T> type, Activity from) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The user leaves the interstitial a new deal may bring up and is back on the board. */
    protected static void backFromAd() {
        mainController.pause().resume();
        settle();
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

    /** Lets more than a second of the wall clock pass: the stats count no game shorter than a second. */
    protected static void playAWhile() {
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Clicks the view and settles. */
    protected static void click(View view) {
        view.performClick();
        settle();
    }

    /** Clicks the view with this id in the activity and settles. */
    protected static void tap(FragmentActivity activity, int id) {
        click(activity.findViewById(id));
    }

    /** The fragment (dialog) shown under this tag, or null. */
    protected static Fragment shown(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the view with this id in a fragment's view and settles. */
    protected static void tap(Fragment fragment, int id) {
        click(fragment.requireView().findViewById(id));
    }

    /** Types this text into the EditText with this id in a fragment's view. */
    protected static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.requireView().findViewById(id)).setText(text);
    }

    /** Taps the card, on its uncovered top edge. */
    protected static void tap(Card card) {
        touch(card.getX() + card.getWidth() / 2f, card.getY() + 2, 0, 0);
    }

    /** Taps the stack's top card, or its placeholder when it is empty. */
    protected static void tap(Stack stack) {
        if (stack.lastCard != null) tap(stack.lastCard);
        else touch(stack.placeholder.getX() + stack.placeholder.getWidth() / 2f, stack.placeholder.getY() + 2, 0, 0);
    }

    /** Touches the game board at (x, y) and lifts the finger (dx, dy) further on, dragging in ten steps; settles. */
    protected static void touch(float x, float y, float dx, float dy) {
        GameBoard board = QuabetraApp.getGameBoard();
        long down = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        int moves = dx == 0 && dy == 0 ? 0 : 10;
        for (int i = 1; i <= moves; i++)
            board.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    /** The first fragment of this class the activity shows, or null. */
    protected static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The shown fragment of this class; fails when there is none. */
    protected static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        T f = shown(activity, type);
        if (f == null || !f.isAdded()) throw new AssertionError(type.getSimpleName() + " not shown");
        return f;
    }

    /** The view as it draws itself (native graphics only). */
    protected static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The text of the TextView with this id. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Fragment fragment, int id) {
        return text(fragment.requireView(), id);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first row, built by the list's own adapter, that matches. */
    protected static View row(ListView list, Predicate<View> match) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (match.test(row)) return row;
        }
        throw new AssertionError("no such row");
    }

    /** The row with a view of this id showing this text (any text if null). */
    protected static View row(ListView list, int id, String text) {
        return row(list, row -> {
            View v = row.findViewById(id);
            return v != null && (text == null || text.contentEquals(((TextView) v).getText()));
        });
    }

    /** The Settings dialog's row with a view of this id showing this text (any text if null). */
    protected static View settingsRow(FragmentActivity activity, int id, String text) {
        return row(find(activity, Settings.class).requireView().findViewById(R.id.list), id, text);
    }

    /** Clicks the Settings dialog's row with this tag (its setting name) and settles. */
    protected static void tapSetting(FragmentActivity activity, String tag) {
        click(row(find(activity, Settings.class).requireView().findViewById(R.id.list), row -> tag.equals(row.getTag())));
    }

    /** The amount the Stats dialog shows for this label. */
    protected static String stat(Fragment stats, String label) {
        return text(row(stats.requireView().findViewById(R.id.list_view), R.id.text, label), R.id.amount);
    }

    /** A match of the active game's deal, created on the server as Create Match creates it. */
    protected static MatchDetails createMatch() {
        Game game = GameCache.getInstance().getActiveGame();
        MatchDetails details = new MatchDetails();
        details.matchLength = 60;
        details.gameName = Game.getGameName(game.getGameType());
        details.signature = game.getDeck().signatureText();
        details.winningIntro = details.cwLineOne = details.cwLineTwo = "";
        MatchPlayCreateMatch request = new MatchPlayCreateMatch(details, new SimpleHttpListener());
        RunnableHelper.runSafely(request);
        settle();
        return request.getMatch();
    }
}
