/*
 * Drives account requests end to end through MainActivity against ServerStandIn. startMain lets
 * the first start create the account and read the app config, and openPlayerName goes through
 * Settings to the name dialog. ServerStandIn's replyEmpty, stop and start switch what the server
 * does. Results are checked through values Utils stores and the fragments shown.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.fragments.PlayerName;
import com.quabetra.solitaire.stub.ServerStandIn;

import org.junit.Test;

/** The account's requests from their screens: first start (with the app config), player name, an empty reply, the server unavailable. */
public class AccountServerTest extends AppTestBase {

    @Test
    public void firstStartCreatesAccountAndNextStartReadsIt() {
        startMain();
        String userId = Utils.getUserId(), name = Utils.getUserName();
        assertTrue(Utils.hasAccount());
        assertFalse(name.isEmpty());
        // AppConfig's time stamp is written once the whole app config has been read.
        assertTrue(Utils.getLongPref("appconfig-lastrequested", 0) > 0);
        assertFalse(Utils.getPreferenceString("winAnimationSequence", "").isEmpty());

        // With the stored name cleared, the next start must bring back the same id and name.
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
        newInstall();
        main = startMain();
        // The new account gets a name of its own rather than the first player's.
        assertNotEquals("Alice_2", Utils.getUserName());
        dialog = openPlayerName(main);
        type(dialog, "Alice_2");
        // The same name typed on the second account leaves the save button disabled.
        assertFalse(dialog.requireView().findViewById(R.id.action_button).isEnabled());
    }

    @Test
    public void emptyReplyToSavingANameKeepsTheNameAndShowsTheError() {
        MainActivity main = startMain();
        String name = Utils.getUserName();
        PlayerName dialog = openPlayerName(main);
        type(dialog, "Bob_3");
        // From here the server answers with an empty body, and the Message dialog shows the status
        // code followed by an empty text.
        ServerStandIn.replyEmpty(true);
        tap(dialog, R.id.action_button);
        assertEquals(name, Utils.getUserName());
        // The failed save leaves the dialog open.
        assertTrue(dialog.isAdded());
        assertEquals("200: ", text(find(main, Message.class), R.id.msg_text));
    }

    @Test
    public void accountIsCreatedFromSettingsOnceTheServerIsBack() {
        ServerStandIn.stop();
        MainActivity main = startMain();
        assertFalse(Utils.hasAccount());

        ServerStandIn.start();
        // Opening Settings is what creates the account once the server is reachable again.
        tap(main, R.id.navbarSettings);
        assertTrue(Utils.hasAccount());
    }

    private static PlayerName openPlayerName(MainActivity main) {
        tap(main, R.id.navbarSettings);
        click(settingsRow(main, R.id.name, null));
        return find(main, PlayerName.class);
    }

    private static void type(Fragment dialog, String text) {
        // Settles so any request the typed text starts finishes before the button state is read.
        type(dialog, R.id.email_field, text);
        settle();
    }
}
