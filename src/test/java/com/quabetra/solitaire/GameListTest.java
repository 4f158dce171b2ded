/*
 * Each test starts as a returning player and taps back on the main screen, which opens the game
 * list under the "popup" tag along with a "gamelist-message" Message. The tests find rows by their
 * text, open EditGameList and HtmlInfo from the list's buttons, and read the results from
 * GameCache and preferences. names() builds every adapter row to read its text, so it reflects
 * whatever filtering the adapter currently applies, such as hidden games or favorites only.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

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

    /**
     * Runs before every test: returningPlayer skips the first-run screens, and the back tap brings
     * up the game list that every test looks up by tag.
     */
    @Before
    public void openList() {
        returningPlayer();
        activity = startMain();
        tap(activity, R.id.back);
    }

    private ListView list(Fragment dialog, int id) {
        return dialog.requireView().findViewById(id);
    }

    /**
     * Passing null as convertView inflates each row fresh, so reading R.id.text follows the
     * adapter's current order and count exactly.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(text(list.getAdapter().getView(i, null, list), R.id.text));
        return names;
    }

    @Test
    public void tappingARowStartsThatGame() {
        Fragment dialog = shown(activity, "popup");
        assertTrue(dialog instanceof GameList);
        assertTrue(shown(activity, "gamelist-message") instanceof Message);
        ListView games = list(dialog, R.id.list_view);
        // 50 rows is the full list with nothing hidden; the edit test expects 49 after one game is
        // hidden.
        assertEquals(50, games.getCount());

        // row() finds the view whose R.id.text equals the name; clicking it closes the list and
        // starts that game.
        click(row(games, R.id.text, "FreeCell"));

        assertNull(shown(activity, GameList.class));
        assertEquals("FreeCell", text(activity, R.id.gameTitleText));
        // FreeCell is game type 8 here, and the cache's active type must agree with the active
        // game's own type.
        assertEquals(8, GameCache.getInstance().getActiveGameType());
        assertEquals(8, GameCache.getInstance().getActiveGame().getGameType());
        // A game started from the list is dealt with a WinningDeal deck.
        assertTrue(GameCache.getInstance().getActiveGame().getDeck() instanceof WinningDeal);
    }

    @Test
    public void editHidesAGameAndMarksAFavourite() {
        Fragment dialog = shown(activity, "popup");
        tap(dialog, R.id.btn_edit);
        Fragment edit = shown(activity, "edit-list");
        assertTrue(edit instanceof EditGameList);
        ListView rows = list(edit, R.id.gamelist);
        View yukon = row(rows, R.id.text, "Yukon");
        // The icon switch hides Yukon from the list, while the favorite star on Golf marks it as a
        // favourite.
        yukon.findViewById(R.id.iconSwitch).performClick();
        row(rows, R.id.text, "Golf").findViewById(R.id.favorite).performClick();
        // The list is read only after the edit dialog closes, when the hidden game is already gone
        // from it.
        tap(edit, R.id.close);

        assertNull(shown(activity, "edit-list"));
        List<String> names = names(list(dialog, R.id.list_view));
        assertFalse(names.contains("Yukon"));
        assertEquals(49, names.size());

        // Favorites sets prefShowFaves and narrows the list to marked games, so Golf stays and
        // FreeCell, never marked, drops out.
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
        assertEquals("How to Play", text(help, R.id.title));
        // The page is taken from the last loadDataWithBaseURL call recorded by Robolectric's
        // WebView shadow.
        String page = shadowOf((WebView) help.requireView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>How to Play</h1>"));
        // The template's {css-style} placeholder must be replaced before the page is loaded.
        assertFalse(page.contains("{css-style}"));
    }
}
