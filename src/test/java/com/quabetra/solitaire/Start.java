/*
 * Runs the app's launch activity under Robolectric, then replays steps from the steps system
 * property, printing each screen as text and writing changed windows as PNGs under target. start
 * opens the launcher intent, then for each step calls perform, settles and prints. perform sends
 * real touch and key events to the topmost window, so input goes through the app's own handlers.
 * activities and starts are kept in step as a back stack: open pushes onto both, and follow pops
 * finished activities and hands their results to the one below. An IllegalArgumentException from a
 * step ends the run with its message instead of failing the test.
 */
package com.quabetra.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.fragment.app.*;

import com.quabetra.solitaire.game.Card;
import com.quabetra.solitaire.game.Placeholder;
import com.quabetra.solitaire.stub.ServerStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command (README, "Start"): runs the app under Robolectric as Android would on a 360x640 dp
 * phone, applies the user's steps from -Dsteps (separated by ';') and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The back stack, with the top activity last. starts holds the intent that opened each
     * activity at the same index, so follow can return that activity's result.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
    /**
     * The last text printed for each window root, so that show prints and draws only windows that
     * changed.
     */
    private final Map<View, String> printed = new HashMap<>();
    /**
     * Counts the PNGs written, numbering screen-N.png from 1.
     */
    private int shots;
    /**
     * The URI a gallery answer carries. pick registers it to stream the bytes of photo.
     */
    private static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");
    private File photo; // the image a gallery answers a photo pick with, once pick: has set it
    private String shared = ""; // the texts of the last intent the app handed to another app

    @BeforeClass // before the app's onCreate, so that all its requests find the server stand-in
    public static void server() {
        ServerStandIn.start();
    }

    @Test
    public void start() throws Exception {
        // The launch is the first step, named start, so one screen prints even without -Dsteps.
        // Blank entries from stray separators are skipped.
        for (String step : ("start;" + System.getProperty("steps", "")).split(";")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("== " + step.trim());
            try {
                // Only the first step finds no activity yet. A requestCode of -1 marks the launch
                // as a start that returns no result.
                if (activities.isEmpty()) open(new ShadowActivity.IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1));
                else perform(step.trim());
            } catch (IllegalArgumentException e) {
                System.out.println("(" + e.getMessage() + "; the steps stop here)");
                return;
            }
            settle();
            // A finishing top activity means the last one has closed, because follow only pops
            // while more than one activity remains.
            if (top().isFinishing()) {
                System.out.println("(" + top().getClass().getSimpleName() + " finished: the app is closed)");
                return;
            }
            show();
        }
    }

    private void perform(String step) throws Exception {
        // Splits the step into a verb and the text after its first colon (empty if there is none).
        // For example, tap:list=Card Speed/seekbar gives verb tap and kv {list, Card
        // Speed/seekbar}.
        String verb = step.replaceAll(":.*", ""), arg = step.substring(Math.min(step.length(), verb.length() + 1));
        String[] kv = arg.split("=", 2);
        // Only tap and type name a view by id. The other verbs act on the topmost window.
        View top = windows().get(windows().size() - 1), v = verb.matches("tap|type") ? find(kv[0]) : top;
        // tap:list=text taps the row showing that text in an AdapterView. A part after the last
        // slash names a view id inside the row to tap instead.
        if (verb.equals("tap") && kv.length == 2) {
            if (!(v instanceof AdapterView)) throw new IllegalArgumentException(kv[0] + " is no list");
            int slash = kv[1].lastIndexOf('/');
            clickRow((AdapterView<?>) v, slash < 0 ? kv[1] : kv[1].substring(0, slash), slash < 0 ? 0 : id(kv[1].substring(slash + 1), app.getPackageName()));
        } else if (verb.equals("tap") && !v.isEnabled()) {
            System.out.println("(" + kv[0] + " is disabled)");
        } else if (verb.equals("tap")) {
            v.performClick();
        } else if (verb.equals("type") && v instanceof TextView) {
            // Focus comes first, as a tap into the field would give it. type:id with no = clears
            // the text.
            v.requestFocus();
            ((TextView) v).setText(kv.length == 2 ? kv[1] : "");
        } else if (verb.matches("tapxy|drag|hold")) { // at the board's coordinates when the top window shows it, else at the window's
            View board = find(top, R.id.gameboard);
            int[] at = new int[2];
            if (board != null) board.getLocationInWindow(at);
            String[] xy = arg.split(",");
            float[] p = new float[4];
            // Fills four coordinates by cycling the given ones, so tapxy:10,20 yields 10,20,10,20.
            // x gets the board's window x added and y its window y, so arguments are board
            // coordinates (window coordinates when no board shows).
            for (int i = 0; i < 4; i++) p[i] = Float.parseFloat(xy[i % xy.length].trim()) + at[i % 2];
            // Only drag moves, in 10 steps. hold keeps the finger down past the long-press
            // timeout, and a plain tap lasts 16 ms.
            touch(top, p[0], p[1], p[2], p[3], verb.equals("drag") ? 10 : 0, verb.equals("hold") ? ViewConfiguration.getLongPressTimeout() + 100 : 16);
        } else if (verb.equals("rotate")) { // turns the phone, unless the activity keeps its orientation
            int o = top().getRequestedOrientation();
            if (o == ActivityInfo.SCREEN_ORIENTATION_LOCKED || o == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                throw new IllegalArgumentException(top().getClass().getSimpleName() + " keeps its orientation");
            // Flips the qualifier between land and port, then gives every activity in the stack
            // the new configuration.
            RuntimeEnvironment.setQualifiers(app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "+land" : "+port");
            for (ActivityController<? extends Activity> a : activities) a.configurationChange(app.getResources().getConfiguration()).visible();
        } else if (verb.equals("link")) { // a link tapped in another app, or in the last e-mail, or in the last share
            Matcher link = Pattern.compile("[a-z][a-z0-9+.-]*://\\S+").matcher(shared);
            // link:mail takes the link from the last e-mail ServerStandIn recorded, and
            // link:shared takes the first URL in the last share's texts. Any other argument is the
            // URL itself.
            String url = arg.equals("mail") ? ServerStandIn.lastMailLink() : !arg.equals("shared") ? arg : link.find() ? link.group() : null;
            if (url == null) throw new IllegalArgumentException("no link in the last " + (arg.equals("mail") ? "e-mail" : "share"));
            // A browsable VIEW intent, as a link tapped outside the app would send.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
            for (ActivityController<? extends Activity> a : activities) { // a singleTask activity that runs takes it in onNewIntent
                // Only a running activity that the link resolves to, and that is singleTask,
                // receives it here. Every other case opens a new activity below.
                if (target == null || target.activityInfo.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK || !a.get().getClass().getName().equals(target.activityInfo.name)) continue;
                // The activities above it are finished, and follow pops them, so it is on top when
                // onNewIntent runs.
                for (int i = activities.indexOf(a) + 1; i < activities.size(); i++) activities.get(i).get().finish();
                follow();
                a.newIntent(view);
                return;
            }
            open(new ShadowActivity.IntentForResult(view, -1));
        } else if (verb.equals("pick")) { // from now on a gallery answers a photo pick with this file, as a gallery app would
            photo = new File(arg);
            if (!photo.isFile()) throw new IllegalArgumentException("no file " + arg);
            // A resolve entry for an image ACTION_PICK lets the app find a gallery. open answers
            // the pick itself instead of starting it, because the entry's package is not the
            // app's.
            ResolveInfo gallery = new ResolveInfo();
            gallery.activityInfo = new ActivityInfo();
            gallery.activityInfo.packageName = "gallery";
            gallery.activityInfo.name = "Gallery";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
            // Each read of PHOTO opens the current file. The IOException is wrapped because the
            // supplier cannot throw checked exceptions.
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(PHOTO, () -> {
                try {
                    return new FileInputStream(photo);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } else if (verb.equals("back")) {
            // A down event, then an up event, on the top window's root, so a dialog gets back as
            // well as the activity.
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else throw new IllegalArgumentException("no such step: " + step);
    }

    /** The first shown view with this id name in the windows a touch reaches, topmost first. */
    private View find(String name) {
        // Searches roots from the topmost down. The id is looked up in the app's package first,
        // then in android's for framework views.
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), id(name, app.getPackageName()));
            if (v == null) v = find(roots.get(i), id(name, "android"));
            if (v != null) return v;
            // A window with neither flag set takes all touches, so the search stops there and a
            // view behind a modal window counts as missing.
            int passes = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            if ((((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags & passes) == 0)
                throw new IllegalArgumentException("no view " + name + " in window " + windowName(roots.get(i)));
        }
        throw new IllegalArgumentException("no view " + name);
    }

    private int id(String name, String pkg) {
        return app.getResources().getIdentifier(name, "id", pkg);
    }

    private View find(View v, int id) {
        // Depth-first search that checks a view before its children and never enters a hidden
        // group.
        for (int i = 0; v.isShown() && v.getId() != id && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (find(((ViewGroup) v).getChildAt(i), id) != null) return find(((ViewGroup) v).getChildAt(i), id);
        return v.isShown() && v.getId() == id ? v : null;
    }

    /** Scrolls to the first row showing this text that takes a tap, and taps it (or its control, or its view id), as a user would. */
    private void clickRow(AdapterView<?> list, String text, int id) {
        // With an item click listener and no id, the row itself is the target, because the list
        // handles its taps. Otherwise the row must hold a clickable view or the named id.
        boolean rows = list.getOnItemClickListener() != null && id == 0;
        for (int i = 0; i < list.getCount(); i++) {
            StringBuilder texts = new StringBuilder();
            // Rows are built apart from the list to find the index, because the list only has
            // children for rows on screen.
            View view = list.getAdapter().getView(i, null, list);
            describe(view, "", texts);
            // describe prints texts in quotes, so this match needs the text to equal a whole
            // TextView's text.
            if (!texts.toString().contains(" \"" + text + "\"") || !rows && (id == 0 ? clickable(view) : view.findViewById(id)) == null) continue;
            // setSelection scrolls row i into view. After idling, the child at i minus the first
            // visible position is the row on screen.
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View row = list.getChildAt(i - list.getFirstVisiblePosition()), target = rows ? row : id == 0 ? clickable(row) : row.findViewById(id);
            int[] at = new int[2];
            target.getLocationInWindow(at);
            // Touches the target's centre in window coordinates, dispatched to the row's root, so
            // both the list and the row see a real tap.
            touch(row.getRootView(), at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f, 0, 0, 0, 16);
            return;
        }
        throw new IllegalArgumentException("no row \"" + text + "\" that takes a tap");
    }

    private View clickable(View v) {
        // Returns the view itself if it is clickable, otherwise its first clickable descendant,
        // depth-first.
        for (int i = 0; !v.isClickable() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (clickable(((ViewGroup) v).getChildAt(i)) != null) return clickable(((ViewGroup) v).getChildAt(i));
        return v.isClickable() ? v : null;
    }

    /** A touch at this point of the window, moved in steps to x2,y2 when dragged, each step (or the hold) lasting pause ms. */
    private void touch(View root, float x, float y, float x2, float y2, int moves, long pause) {
        long down = SystemClock.uptimeMillis();
        // Sends moves plus 2 events: a down, then moves move events, then an up. With moves 10,
        // step i moves to fraction i/10, and the up at i 11 stays at fraction 1, on x2,y2. With
        // moves 0, the up comes at x,y after one pause, making a tap or a hold.
        for (int i = 0; i <= moves + 1; i++) {
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pause));
            float f = moves == 0 ? 0 : Math.min(i, moves) / (float) moves;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + (x2 - x) * f, y + (y2 - y) * f, 0));
        }
    }

    /** Idles the main looper while threads run the app's code (30 s at most), then 3 s more drawn as frames,
     *  taking at least 1 s of real time as a user's pause between taps. */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Each round also runs follow, so activities started or finished while settling are
        // handled. Thirty quiet rounds in a row end the wait.
        for (int quiet = 0; quiet < 30; follow()) {
            List<Thread> busy = new ArrayList<>();
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                if (t.getKey() != Thread.currentThread() && t.getKey().getState() != Thread.State.WAITING && t.getKey().getState() != Thread.State.TIMED_WAITING
                        && Arrays.toString(t.getValue()).contains(app.getPackageName() + ".")) busy.add(t.getKey());
            // Once 30 s have passed with a thread still busy, the wait ends and names the threads.
            // The screen is printed anyway.
            if (!busy.isEmpty() && System.currentTimeMillis() > end) {
                System.out.println("(still busy: " + busy + ")");
                return;
            }
            // A quiet round advances the looper 100 ms and draws every window. A busy round runs
            // only what is already due and resets the quiet count.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(busy.isEmpty() ? 100 : 0));
            if (busy.isEmpty()) for (View root : windows()) draw(root);
            // Thirty quiet rounds of 35 ms each take at least 1050 ms of real time.
            Thread.sleep(busy.isEmpty() ? 35 : 10);
            quiet = busy.isEmpty() ? quiet + 1 : 0;
        }
    }

    /** Starts the activities the app asked for, and returns from those that finished. */
    private void follow() throws Exception {
        // Opens each activity the top asked for, in turn. Opening changes the top, so the loop
        // then drains the new top's requests.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) open(next);
        // Pops finished activities off both stacks. The one below restarts and resumes before the
        // finished one stops and is destroyed.
        while (activities.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = activities.remove(activities.size() - 1);
            ShadowActivity.IntentForResult started = starts.remove(starts.size() - 1);
            done.pause();
            // A result goes back only when the activity was started with a request code of 0 or
            // more.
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
        // Once pick has set a photo, an image pick gets RESULT_OK with PHOTO straight away, and no
        // activity opens.
        if (target != null && photo != null && Intent.ACTION_PICK.equals(start.intent.getAction())) {
            System.out.println("(the gallery answers with " + photo + ")");
            shadowOf(top()).receiveResult(start.intent, Activity.RESULT_OK, new Intent().setData(PHOTO));
            return;
        }
        // An intent that resolves to nothing, or to another app, is printed in full instead.
        // shared is emptied first so that it ends up holding only this intent's texts.
        if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
            shared = "";
            System.out.println("(no activity of the app takes " + full(start.intent) + ")");
            return;
        }
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        // The activity below pauses before setup creates, starts and resumes the new one. Only
        // then does it save its state and stop.
        if (below != null) below.pause();
        activities.add(Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), start.intent).setup());
        starts.add(start);
        if (below != null) below.saveInstanceState(new Bundle()).stop();
        System.out.println("-> " + top().getClass().getSimpleName());
    }

    /** An intent as the app that takes it receives it: action, data, type and text extras (kept in shared), and the intent a chooser wraps. */
    private String full(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) s.append(" data=").append(intent.getDataString());
        if (intent.getType() != null) s.append(" type=").append(intent.getType());
        // Extras are walked in sorted key order so the output is the same from run to run. String
        // arrays are joined, nested intents print in braces, and other non-text values are
        // skipped.
        for (String key : intent.getExtras() == null ? new TreeSet<String>() : new TreeSet<>(intent.getExtras().keySet())) {
            Object value = intent.getExtras().get(key);
            if (value instanceof String[]) value = String.join(", ", (String[]) value);
            if (value instanceof Intent) s.append(' ').append(key).append("={").append(full((Intent) value)).append('}');
            if (!(value instanceof CharSequence)) continue;
            s.append(' ').append(key).append("=\"").append(value.toString().replace("\n", "\\n")).append('"');
            shared += value + "\n";
        }
        return s.toString();
    }

    private Activity top() {
        // Needs at least one open activity, which the launch step provides when the launch intent
        // resolves.
        return activities.get(activities.size() - 1).get();
    }

    /** The shown windows of the top activity (its own, its dialogs and popups), topmost (by type) last. */
    private List<View> windows() {
        Window w = top().getWindow();
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Object token = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
            // A root belongs to the top activity when its token is the activity window's token, or
            // the decor view's window token that the activity's dialogs and popups carry.
            if (root.isShown() && (token == w.getAttributes().token || token == w.getDecorView().getWindowToken())) shown.add(root);
        }
        // The sort is stable, so windows of equal type keep the window manager's order, and higher
        // types come last.
        shown.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        return shown;
    }

    /** Prints each window (or that it is unchanged since it was last printed) and writes a PNG of it. */
    private void show() throws Exception {
        for (View root : windows()) {
            StringBuilder out = new StringBuilder();
            describe(root, "  ", out);
            // put returns the text printed last time for this root. Equal text means the window is
            // unchanged, so no PNG is written.
            boolean same = out.toString().equals(printed.put(root, out.toString()));
            System.out.println("window " + windowName(root) + (same ? " (unchanged)" : out));
            if (same) continue;
            try (FileOutputStream png = new FileOutputStream("target/screen-" + ++shots + ".png")) {
                draw(root).compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("  png: target/screen-" + shots + ".png");
        }
    }

    /** Draws a window as the screen would (which also runs its views' scrolling). */
    private Bitmap draw(View root) {
        // Each side is at least 1 px, because a bitmap cannot have a zero size and a window not
        // laid out yet measures 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private String windowName(View root) {
        // The activity's own window is named by the activity class, a dialog fragment's window by
        // the fragment class, and any other window by its layout title.
        if (root == top().getWindow().getDecorView()) return top().getClass().getSimpleName();
        for (Fragment f : top() instanceof FragmentActivity ? ((FragmentActivity) top()).getSupportFragmentManager().getFragments() : new ArrayList<Fragment>())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().getWindow().getDecorView() == root)
                return f.getClass().getSimpleName();
        return String.valueOf(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle());
    }

    /** Each view on screen with an id name, a text or a state, indented under the nearest such view above it. */
    private void describe(View v, String indent, StringBuilder out) {
        // (a web view measures 0x0 here, its page unmeasured)
        if (v.getVisibility() != View.VISIBLE || !(v instanceof WebView) && v.isAttachedToWindow() && !v.getGlobalVisibleRect(new Rect())
                || v instanceof TextView && !(v instanceof EditText || v instanceof CompoundButton) && ((TextView) v).getText().length() == 0) return;
        // Runtime-generated ids have a zero top byte and no resource name, so only resource ids
        // print as #name.
        StringBuilder line = new StringBuilder(v.getId() != View.NO_ID && v.getId() >>> 24 != 0 ? " #" + name(v.getId()) : "");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) line.append(" \"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
        // An image prints as the resource it was created from, or as its intrinsic size otherwise.
        // A BitmapDrawable without a bitmap counts as no image.
        Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null) d = null;
        int image = d != null ? shadowOf(d).getCreatedFromResId() : 0;
        if (image > 0) line.append(" [").append(name(image)).append(']');
        else if (d != null) line.append(" [image ").append(d.getIntrinsicWidth()).append('x').append(d.getIntrinsicHeight()).append(']');
        if (v instanceof WebView) line.append(' ').append(page((WebView) v));
        if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof AbsSeekBar) line.append(" [").append(((AbsSeekBar) v).getProgress()).append('/').append(((AbsSeekBar) v).getMax()).append(']');
        // A view is marked faded when it is partly transparent, but only if it has something else
        // to print.
        if (line.length() > 0 && v.getAlpha() < 1) line.append(" (faded)");
        if (line.length() > 0) out.append('\n').append(indent).append(v.getClass().getSimpleName()).append(line);
        // Children are indented only under a printed view, so layouts that print nothing add no
        // depth.
        if (line.length() > 0) indent += "  ";
        // The board is printed as piles rather than as its card views.
        if (v.getClass().getSimpleName().equals("GameBoard")) describeBoard((ViewGroup) v, indent, out);
        else for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), indent, out);
    }

    private String name(int resId) {
        try {
            // Falls back to the id in hex when the resources have no entry for it.
            return app.getResources().getResourceEntryName(resId);
        } catch (android.content.res.Resources.NotFoundException e) {
            return Integer.toHexString(resId);
        }
    }

    /** A web view's page as text (its first 200 characters), or its address. */
    private String page(WebView web) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        // Without loaded HTML, the last URL is returned, or "null" if none was loaded.
        if (data == null) return String.valueOf(shadowOf(web).getLastLoadedUrl());
        // Drops style blocks, then turns every tag into a space and collapses whitespace. For
        // example, <p>Hi</p>\n<b>there</b> becomes Hi there.
        String text = data.data.replaceAll("(?s)<style.*?</style>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return "\"" + (text.length() > 200 ? text.substring(0, 200) + "…" : text) + "\"";
    }

    /** The board's piles, one a line: the cards bottom up (## face down, ##×n for n) and where a tap reaches each, in board px. */
    private void describeBoard(ViewGroup board, String indent, StringBuilder out) {
        for (int i = 0; i < board.getChildCount(); i++) {
            // Only placeholders holding a stack are piles. Each stack is a chain of cards from
            // firstCard through nextCard.
            if (!(board.getChildAt(i) instanceof Placeholder) || ((Placeholder) board.getChildAt(i)).getStack() == null) continue;
            Card c = ((Placeholder) board.getChildAt(i)).getStack().firstCard;
            StringBuilder line = new StringBuilder(c == null ? "empty" + at(board.getChildAt(i), null) : "");
            // down counts a run of face-down cards. A face-down card followed by another face-down
            // one is skipped, so the run prints once with its count. For example, three cards face
            // down, then a shown rank 7 of suit 4, print as ##×3 7♥.
            for (int down = 0; c != null; c = c.nextCard) {
                boolean up = c.faceState == Card.SHOWN;
                down = up ? 0 : down + 1;
                if (c.nextCard != null && !up && c.nextCard.faceState != Card.SHOWN) continue;
                String point = at(c, c.nextCard);
                // Rank and suit count from 1, so rank 1 prints as A and suit 1 as ♠.
                line.append(up ? "A23456789TJQK".charAt(c.rank - 1) + "♠♣♦♥".substring(c.suit - 1, c.suit) : down > 1 ? "##×" + down : "##")
                        .append(c.nextCard != null && point.equals(at(c.nextCard, c.nextCard.nextCard)) ? " " : point + " ");
            }
            out.append('\n').append(indent).append(line.toString().trim());
        }
    }

    /** The middle of what the card lying over this card (or placeholder) leaves shown of it. */
    private String at(View v, View over) {
        float x = v.getX() + v.getWidth() / 2f, y = v.getY() + v.getHeight() / 2f;
        // With the covering card lower, y is the middle of the strip left uncovered. For example,
        // a card at y 100 with height 80, covered from y 130, gives y 100 + 30/2 = 115. A cover to
        // the right does the same across x. Without a cover, the point is the view's centre.
        if (over != null && over.getY() > v.getY()) y = v.getY() + Math.min(v.getHeight(), over.getY() - v.getY()) / 2;
        else if (over != null && over.getX() > v.getX()) x = v.getX() + Math.min(v.getWidth(), over.getX() - v.getX()) / 2;
        return "@" + Math.round(x) + "," + Math.round(y);
    }
}
