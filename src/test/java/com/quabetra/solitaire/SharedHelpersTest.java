package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.fragments.GameStats;
import com.quabetra.solitaire.fragments.Settings;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** Preferences, the gamelist.xml cache and the stats' time format as the app joins them. */
public class SharedHelpersTest extends AppTestBase {

    @Test
    public void settingsScreenWritesWhatMainActivityReads() throws Exception {
        restartProcess();
        MainActivity main = startMain();
        tap(main, R.id.navbarSettings);
        ListView list = find(main, Settings.class).requireView().findViewById(R.id.list);

        row(list, "Disable Undo Button").findViewById(R.id.account_switch).performClick();
        row(list, main.getString(R.string.settings_time)).findViewById(R.id.account_switch).performClick();
        settle();

        assertFalse(main.findViewById(R.id.navbarUndo).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.time).getVisibility());
    }

    @Test
    public void recordedStatsComeBackFromGamelistXmlAfterRestart() throws Exception {
        restartProcess();
        Utils.setBooleanPreference("prefSyncStatsEnabled", false);
        int type = GameCache.getInstance().getActiveGameType();
        // As Game.endGame records a won game of 75 s and a lost one of an hour.
        com.quabetra.solitaire.data.GameStats recorded = GameListCache.getInstance().findItemById(type).getStats();
        recorded.recordResult(40, 75, 500, 0, true, false);
        recorded.recordResult(90, 3600, -20, 0, false, false);
        settle();

        restartProcess();
        MainActivity main = startMain();
        tap(main, R.id.navbarStats);
        Map<String, String> shown = stats(find(main, GameStats.class).requireView().findViewById(R.id.list_view));
        assertEquals("2", shown.get(main.getString(R.string.stat_played)));
        assertEquals("1:01:15", shown.get(main.getString(R.string.stat_total_time)));
        assertEquals("1:15", shown.get(main.getString(R.string.stat_fastest)));
    }

    /** The app's process singletons dropped, as when Android starts the app anew. */
    private static void restartProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {GameCache.class, GameListCache.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Utils.setCurrentPopup(null);
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The row of the list whose text is this label, built by the list's own adapter. */
    private static View row(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.text);
            if (text != null && label.contentEquals(text.getText())) return row;
        }
        throw new AssertionError("no row " + label);
    }

    private static Map<String, String> stats(ListView list) {
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.getId() == R.id.stat_item)
                shown.put(((TextView) row.findViewById(R.id.text)).getText().toString(),
                        ((TextView) row.findViewById(R.id.amount)).getText().toString());
        }
        return shown;
    }
}
