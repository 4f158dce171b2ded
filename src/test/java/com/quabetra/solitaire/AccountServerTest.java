package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.fragments.PlayerName;
import com.quabetra.solitaire.fragments.Settings;
import com.quabetra.solitaire.stub.ServerStandIn;

import org.junit.Test;

/** The account's requests from their screens: first start, player name, and the server unavailable. */
public class AccountServerTest extends AppTestBase {

    @Test
    public void firstStartCreatesAccountAndNextStartReadsIt() {
        startMain();
        String userId = Utils.getUserId(), name = Utils.getUserName();
        assertTrue(Utils.hasAccount());
        assertFalse(name.isEmpty());

        Utils.setUserName(null);
        startMain();
        assertEquals(userId, Utils.getUserId());
        assertEquals(name, Utils.getUserName());
    }

    @Test
    public void playerNameIsSavedAndThenTakenForAnotherPlayer() {
        MainActivity main = startMain();
        PlayerName dialog = openPlayerName(main);
        type(dialog, "Alice_2");
        assertTrue(dialog.requireView().findViewById(R.id.action_button).isEnabled());
        tap(dialog, R.id.action_button);
        assertEquals("Alice_2", Utils.getUserName());
        assertFalse(dialog.isAdded());

        // Another device's player asks for the same name.
        clearPrefs();
        main = startMain();
        assertNotEquals("Alice_2", Utils.getUserName());
        dialog = openPlayerName(main);
        type(dialog, "Alice_2");
        assertFalse(dialog.requireView().findViewById(R.id.action_button).isEnabled());
    }

    @Test
    public void accountIsCreatedFromSettingsOnceTheServerIsBack() {
        ServerStandIn.stop();
        MainActivity main = startMain();
        assertFalse(Utils.hasAccount());

        ServerStandIn.start();
        tap(main, R.id.navbarSettings);
        assertTrue(Utils.hasAccount());
    }

    private static void clearPrefs() {
        QuabetraApp.getAppContext().getSharedPreferences("solitaire", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static PlayerName openPlayerName(MainActivity main) {
        tap(main, R.id.navbarSettings);
        ListView list = find(main, Settings.class).requireView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.name) != null) row.performClick();
        }
        settle();
        return find(main, PlayerName.class);
    }

    private static void type(Fragment dialog, String text) {
        ((EditText) dialog.requireView().findViewById(R.id.email_field)).setText(text);
        settle();
    }

    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
