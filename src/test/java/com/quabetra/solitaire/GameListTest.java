package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.WinningDeal;
import com.quabetra.solitaire.fragments.EditGameList;
import com.quabetra.solitaire.fragments.GameList;
import com.quabetra.solitaire.fragments.HtmlInfo;
import com.quabetra.solitaire.fragments.Message;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The game list: Games on the sub-bar, a row, Edit, Favorites and Help. */
public class GameListTest extends AppTestBase {
    private MainActivity activity;

    @Before
    public void openList() {
        Utils.setBooleanPreference("welcome-shown", true);
        Utils.setBooleanPreference("whatsnew-shown-60", true);
        Utils.setBooleanPreference("whatsnew-shown-6022", true);
        activity = startMain();
        tap(activity, R.id.back);
    }

    private ListView list(Fragment dialog, int id) {
        return dialog.requireView().findViewById(id);
    }

    /** The row showing this game's name, as the list builds it. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) return row;
        }
        return null;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        return names;
    }

    @Test
    public void tappingARowStartsThatGame() {
        Fragment dialog = shown(activity, "popup");
        assertTrue(dialog instanceof GameList);
        assertTrue(shown(activity, "gamelist-message") instanceof Message);
        ListView games = list(dialog, R.id.list_view);
        assertEquals(50, games.getCount());

        row(games, "FreeCell").performClick();
        settle();

        assertNull(shown(activity, GameList.class));
        assertEquals("FreeCell", ((TextView) activity.findViewById(R.id.gameTitleText)).getText().toString());
        assertEquals(8, GameCache.getInstance().getActiveGameType());
        assertEquals(8, GameCache.getInstance().getActiveGame().getGameType());
        assertTrue(GameCache.getInstance().getActiveGame().getDeck() instanceof WinningDeal);
    }

    @Test
    public void editHidesAGameAndMarksAFavourite() {
        Fragment dialog = shown(activity, "popup");
        tap(dialog, R.id.btn_edit);
        Fragment edit = shown(activity, "edit-list");
        assertTrue(edit instanceof EditGameList);
        ListView rows = list(edit, R.id.gamelist);
        View yukon = row(rows, "Yukon");
        yukon.findViewById(R.id.iconSwitch).performClick();
        row(rows, "Golf").findViewById(R.id.favorite).performClick();
        tap(edit, R.id.close);

        assertNull(shown(activity, "edit-list"));
        List<String> names = names(list(dialog, R.id.list_view));
        assertFalse(names.contains("Yukon"));
        assertEquals(49, names.size());

        tap(dialog, R.id.btn_favorites);
        assertTrue(Utils.getBooleanPreference("prefShowFaves", false));
        assertTrue(names(list(dialog, R.id.list_view)).contains("Golf"));
        assertFalse(names(list(dialog, R.id.list_view)).contains("FreeCell"));
    }

    @Test
    public void helpShowsHowToPlay() {
        tap(shown(activity, "popup"), R.id.btn_help);
        Fragment help = shown(activity, "help");
        assertTrue(help instanceof HtmlInfo);
        assertEquals("How to Play", ((TextView) help.requireView().findViewById(R.id.title)).getText().toString());
        String page = shadowOf((WebView) help.requireView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>How to Play</h1>"));
        assertFalse(page.contains("{css-style}"));
    }
}
