/*
 * Each test walks the e-mail safeguard flow in the Settings dialog against ServerStandIn: step 1
 * sends an address, which is kept as pending; step 2 waits for the e-mailed link or a typed code;
 * the connected screen removes a linked address. openSafeguard opens Settings, taps the safeguard
 * row and checks that the dialog for the current state is the expected one. The link is followed
 * as Android would, by starting a new MainActivity with an ACTION_VIEW intent.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.fragments.SafeguardConnected;
import com.quabetra.solitaire.fragments.SafeguardStep1;
import com.quabetra.solitaire.fragments.SafeguardStep2;
import com.quabetra.solitaire.stub.ServerStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Safeguarding the account with an e-mail address: steps 1 and 2, the e-mail's link, and removing it. */
public class SafeguardServerTest extends AppTestBase {

    @Test
    public void emailIsLinkedByTheVerifyLinkAndRemovedFromConnected() {
        MainActivity main = startMain();
        Fragment step1 = openSafeguard(main, SafeguardStep1.class);
        type(step1, R.id.email_edit, "amy@mail.example");
        tap(step1, R.id.send_button);
        // Sending closes step 1 and opens step 2, and the address waits as pending until it is
        // verified.
        assertFalse(step1.isAdded());
        find(main, SafeguardStep2.class);
        assertEquals("amy@mail.example", Preferences.getPendingEmail());

        // The user opens the link of the e-mail.
        Uri link = Uri.parse(ServerStandIn.lastMailLink());
        // Opening the link moves the pending address to the player's e-mail and empties the
        // pending one.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        settle();
        assertEquals("amy@mail.example", Preferences.getPlayerEmail());
        assertEquals("", Preferences.getPendingEmail());

        // Step 2 is still open after the link and must be closed before Settings can open again.
        tap(find(main, SafeguardStep2.class), R.id.cancel_button);
        Fragment connected = openSafeguard(main, SafeguardConnected.class);
        tap(connected, R.id.remove_email_btn);
        // Removing asks for confirmation first; button1 confirms it.
        tap(find(main, Message.class), R.id.button1);
        assertEquals("", Preferences.getPlayerEmail());
        assertFalse(connected.isAdded());
    }

    @Test
    public void step2ClosedBeforeTheLinksAutoSubmitSendsNothing() {
        // A pending address puts the flow at step 2 when the link arrives.
        Preferences.setPendingEmail("amy@mail.example");
        startMain();
        // Cancelled as soon as the link has opened it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("quabetra://verifyemail?linkid=ZZZZ9999"))).create().start().get();
        tap(find(main, SafeguardStep2.class), R.id.cancel_button);
        assertNull(shown(main, Message.class));
        assertEquals("amy@mail.example", Preferences.getPendingEmail());
    }

    @Test
    public void invalidEmailIsRefusedBeforeAnyRequest() {
        MainActivity main = startMain();
        Fragment step1 = openSafeguard(main, SafeguardStep1.class);
        // An address with no domain is refused in the app: the error shows and step 1 stays open.
        type(step1, R.id.email_edit, "amy@");
        tap(step1, R.id.send_button);
        assertEquals(main.getString(R.string.error_invalid_email), text(find(main, Message.class), R.id.msg_text));
        assertTrue(step1.isAdded());
    }

    @Test
    public void unknownCodeShowsTheServersError() {
        Preferences.setPendingEmail("amy@mail.example");
        MainActivity main = startMain();
        Fragment step2 = openSafeguard(main, SafeguardStep2.class);
        type(step2, R.id.email_edit, "ZZZZ9999");
        tap(step2, R.id.submit_button);
        // The server's error text ends with its code, and no address gets linked.
        assertTrue(text(find(main, Message.class), R.id.msg_text).endsWith("Code: 104"));
        assertEquals("", Preferences.getPlayerEmail());
    }

    /**
     * find fails if a different step is shown, so the returned class doubles as a check of the
     * flow's state.
     */
    private static <T extends Fragment> T openSafeguard(MainActivity main, Class<T> type) {
        tap(main, R.id.navbarSettings);
        click(settingsRow(main, R.id.text, main.getString(R.string.settings_safeguard)));
        return find(main, type);
    }
}
