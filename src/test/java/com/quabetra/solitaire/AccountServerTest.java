package com.quabetra.solitaire;

import static com.quabetra.solitaire.OnScreen.find;
import static com.quabetra.solitaire.OnScreen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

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
    public void playerNameIsSavedAndThenTakenForAnotherPlayer() throws Exception {
        MainActivity main = startMain();
        PlayerName dialog = openPlayerName(main);
        type(dialog, "Alice_2");
        assertTrue(dialog.requireView().findViewById(R.id.action_button).isEnabled());
        tap(dialog, R.id.action_button);
        assertEquals("Alice_2", Utils.getUserName());
        assertFalse(dialog.isAdded());

        // Another device's player asks for the same name.
        OnScreen.newInstall();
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

    private static PlayerName openPlayerName(MainActivity main) {
        tap(main, R.id.navbarSettings);
        row(find(main, Settings.class).requireView().findViewById(R.id.list), R.id.name, null).performClick();
        settle();
        return find(main, PlayerName.class);
    }

    private static void type(Fragment dialog, String text) {
        ((EditText) dialog.requireView().findViewById(R.id.email_field)).setText(text);
        settle();
    }
}
