/*
 * Starts a fresh main activity, pages through the tutorial and checks that closing it records the
 * welcome flag and applies the default card look. A second test sets the welcome flag first, so
 * startup shows WhatsNew instead of the tutorial. Both use AppTestBase helpers such as startMain,
 * shown, click and tap, and depend on the welcome flag being unset unless the test sets it.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.*;

import androidx.viewpager.widget.ViewPager;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.fragments.Tutorial;
import com.quabetra.solitaire.fragments.WhatsNew;

import org.junit.Test;

/** The first-run tutorial and the What's New popup of an upgrade. */
public class FirstRunTest extends AppTestBase {

    @Test
    public void tutorialPagesThroughAndAppliesTheDefaultLook() {
        MainActivity main = startMain();
        Tutorial tutorial = shown(main, Tutorial.class);
        ViewPager pager = tutorial.requireView().findViewById(R.id.tutorial_pager);
        // Each of the five pages must be current before its tagged view is clicked, so a click
        // that fails to advance breaks the next iteration's assertEquals; the click on the last
        // page closes the tutorial.
        for (int page = 0; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            click(pager.findViewWithTag(Integer.toString(page)));
        }
        assertNull(shown(main, Tutorial.class));
        assertTrue(Utils.getBooleanPreference("welcome-shown", false));
        // Card set 6 and card back 1 are what finishing the tutorial leaves in Preferences.
        assertEquals(6, Preferences.getCardSet());
        assertEquals(1, Preferences.getCardBack());
        // A first run shows only the tutorial, never WhatsNew after it.
        assertNull(shown(main, WhatsNew.class));
    }

    @Test
    public void upgradeShowsWhatsNewOnceUntilClosed() {
        // Marking the welcome as shown makes this launch take the upgrade path rather than the
        // first run.
        Utils.setBooleanPreference("welcome-shown", true);
        MainActivity main = startMain();
        assertNull(shown(main, Tutorial.class));
        WhatsNew whatsNew = shown(main, WhatsNew.class);
        // Both what's-new keys are already written while the popup is showing, before it is
        // closed, so it appears only once.
        assertTrue(Utils.getBooleanPreference("whatsnew-shown-6022", false));
        assertTrue(Utils.getBooleanPreference("whatsnew-shown-60", false));
        tap(whatsNew, R.id.dlg_close);
        assertNull(shown(main, WhatsNew.class));
    }
}
