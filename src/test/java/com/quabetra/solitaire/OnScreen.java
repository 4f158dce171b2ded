package com.quabetra.solitaire;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.data.MatchCache;
import com.quabetra.solitaire.data.SyncManager;
import com.quabetra.solitaire.data.WinningDealsCache;

/** What the server tests look up on screen, and a new install of the app. */
final class OnScreen {

    /** The app's process singletons dropped, its preferences and files cleared, as on a new device. */
    static void newInstall() throws Exception {
        for (Class<?> c : new Class<?>[] {GameCache.class, GameListCache.class, MatchCache.class, SyncManager.class, WinningDealsCache.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Utils.setCurrentPopup(null);
        QuabetraApp.getAppContext().getSharedPreferences("solitaire", Context.MODE_PRIVATE).edit().clear().commit();
        for (java.io.File f : QuabetraApp.getAppContext().getFilesDir().listFiles()) f.delete();
    }

    /** The shown fragment of this type. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The row, built by the list's own adapter, with a view of this id showing this text (any text if null). */
    static View row(ListView list, int id, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View v = row.findViewById(id);
            if (v != null && (text == null || text.contentEquals(((TextView) v).getText()))) return row;
        }
        throw new AssertionError("no row with " + text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
