package com.quabetra.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quabetra.solitaire.stub.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The start command: runs the app under Robolectric as Android would, applies the user's steps
 * from -Dsteps (separated by ';') and prints the screen after each.
 * mvn -q test -Dtest=Start -Dsteps="tap:navbarSettings"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
    private int shots;

    @Test
    public void start() throws Exception {
        ServerStandIn.start();
        open(new ShadowActivity.IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1));
        settle();
        show("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            perform(step.trim());
            settle();
            show(step.trim());
        }
    }

    private void perform(String step) throws Exception {
        String verb = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
        String arg = step.substring(Math.min(step.length(), verb.length() + 1));
        String[] kv = arg.split("=", 2);
        switch (verb) {
            case "tap":
                View v = find(kv[0]);
                if (kv.length == 2) clickRow((AdapterView<?>) v, kv[1]);
                else if (!v.isEnabled()) System.out.println("(" + kv[0] + " is disabled)");
                else v.performClick();
                break;
            case "type":
                TextView field = (TextView) find(kv[0]);
                field.requestFocus();
                field.setText(kv[1]);
                break;
            case "tapxy":
            case "drag":
                String[] xy = arg.split(",");
                float[] p = new float[4];
                for (int i = 0; i < 4; i++) p[i] = Float.parseFloat(xy[i < xy.length ? i : i - 2].trim());
                touch(p[0], p[1], p[2], p[3], verb.equals("drag") ? 10 : 0);
                break;
            case "back":
                View top = windows().get(windows().size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /** The first shown view with this id name, searching the windows topmost first. */
    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), id);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view shown with id " + name);
    }

    private View find(View v, int id) {
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private void clickRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            int shown = i - list.getFirstVisiblePosition();
            View row = shown >= 0 && shown < list.getChildCount() ? list.getChildAt(shown) : list.getAdapter().getView(i, null, list);
            StringBuilder texts = new StringBuilder("\n");
            describe(row, "", texts);
            if (texts.toString().contains(" \"" + text + "\"")) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new IllegalArgumentException("no row \"" + text + "\"");
    }

    /** A touch at board coordinates (the gameboard view's, or the window's where there is none). */
    private void touch(float x1, float y1, float x2, float y2, int moves) {
        List<View> roots = windows();
        View root = roots.get(roots.size() - 1);
        int[] board = new int[2], window = new int[2];
        int boardId = app.getResources().getIdentifier("gameboard", "id", app.getPackageName());
        for (View r : roots) if (find(r, boardId) != null) find(r, boardId).getLocationOnScreen(board);
        root.getLocationOnScreen(window);
        float dx = board[0] - window[0], dy = board[1] - window[1];
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1 + dx, y1 + dy, 0));
        for (int i = 1; i <= moves; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / moves + dx, y1 + (y2 - y1) * i / moves + dy, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2 + dx, y2 + dy, 0));
    }

    /** Idles the main looper and waits (30 s at most) while threads run the app's code; then 3 s more of looper time. */
    private void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 30; ) {
            List<Thread> busy = new ArrayList<>();
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                if (t.getKey() != Thread.currentThread() && t.getKey().getState() != Thread.State.WAITING && t.getKey().getState() != Thread.State.TIMED_WAITING
                        && Arrays.toString(t.getValue()).contains(app.getPackageName() + ".")) busy.add(t.getKey());
            if (busy.isEmpty()) {
                main.idleFor(Duration.ofMillis(100));
                quiet++;
            } else if (System.currentTimeMillis() > end) {
                System.out.println("(still busy: " + busy + ")");
                return;
            } else {
                main.idle();
                Thread.sleep(10);
                quiet = 0;
            }
            follow();
        }
    }

    /** Starts the activities the app asked for, and returns from those that finished. */
    private void follow() throws Exception {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null) open(next);
        while (activities.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = activities.remove(activities.size() - 1);
            ShadowActivity.IntentForResult started = starts.remove(starts.size() - 1);
            done.pause();
            if (started.requestCode >= 0)
                shadowOf(top()).receiveResult(started.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            activities.get(activities.size() - 1).restart().resume();
            done.stop().destroy();
            System.out.println("<- " + top().getClass().getSimpleName());
        }
    }

    /** Starts the app's activity that this intent resolves to. */
    private void open(ShadowActivity.IntentForResult start) throws Exception {
        ResolveInfo target = app.getPackageManager().resolveActivity(start.intent, 0);
        if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("(no activity of the app takes " + start.intent + ")");
            return;
        }
        Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (below != null) below.pause();
        activities.add(Robolectric.buildActivity(type, start.intent).setup());
        starts.add(start);
        if (below != null) below.saveInstanceState(new Bundle()).stop();
        System.out.println("-> " + type.getSimpleName());
    }

    private Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** The shown windows of the top activity (its own, its dialogs and popups), topmost last. */
    private List<View> windows() {
        Window w = top().getWindow();
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            IBinder token = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
            if (root.isShown() && (token == w.getAttributes().token || token == w.getDecorView().getWindowToken())) shown.add(root);
        }
        return shown;
    }

    private void show(String step) throws Exception {
        System.out.println("== " + step + (top().isFinishing() ? " (" + top().getClass().getSimpleName() + " finished)" : ""));
        for (View root : windows()) {
            StringBuilder out = new StringBuilder();
            describe(root, "  ", out);
            System.out.println("window " + windowName(root) + out);
            if (root.getWidth() == 0 || root.getHeight() == 0) continue;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String path = "target/screen-" + ++shots + ".png";
            try (FileOutputStream png = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("  png: " + path);
        }
    }

    private String windowName(View root) {
        if (root == top().getWindow().getDecorView()) return top().getClass().getSimpleName();
        String name = top() instanceof FragmentActivity ? dialogName(((FragmentActivity) top()).getSupportFragmentManager(), root) : null;
        return name != null ? name : String.valueOf(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle());
    }

    private String dialogName(FragmentManager fragments, View root) {
        for (Fragment f : fragments.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().getWindow().getDecorView() == root) return f.getClass().getSimpleName();
            String name = f.isAdded() ? dialogName(f.getChildFragmentManager(), root) : null;
            if (name != null) return name;
        }
        return null;
    }

    /** Each shown view with an id name or a text, indented under the nearest such view above it. */
    private void describe(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder();
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (android.content.res.Resources.NotFoundException ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            line.append(" \"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
        if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof AbsSeekBar) line.append(" [").append(((AbsSeekBar) v).getProgress()).append('/').append(((AbsSeekBar) v).getMax()).append(']');
        if (line.length() > 0) {
            out.append('\n').append(indent).append(v.getClass().getSimpleName()).append(line);
            indent += "  ";
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            describe(((ViewGroup) v).getChildAt(i), indent, out);
    }
}
