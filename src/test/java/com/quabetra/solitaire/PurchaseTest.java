/*
 * Uses BillingClient's static test-purchase hook to control what the app sees as owned. With no
 * purchase, Remove Ads only broadcasts the start_iap action and both no-ads flags stay off. With
 * the no-ads product set before startup, the app sets QuabetraApp.isNoAds and the "noads"
 * preference and acknowledges the purchase. The house-ad test installs four packages before
 * startup, then checks that New Game opens HouseAdActivity and that both of its buttons finish it.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quabetra.solitaire.activity.HouseAdActivity;
import com.quabetra.solitaire.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Remove Ads, the no-ads purchase and the house ad. */
public class PurchaseTest extends AppTestBase {

    /**
     * Runs after every test; the purchase is set through a static call, so without this reset it
     * would carry into later tests.
     */
    @After
    public void noPurchase() {
        BillingClient.setTestPurchase(null);
    }

    @Test
    public void removeAdsEndsCancelledAndStaysUnpaid() {
        MainActivity main = startMain();
        tap(main, R.id.navbarSettings);
        tapSetting(main, "removeAds");
        // Remove Ads is observed only through its broadcast, and no purchase follows it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.quabetra.solitaire.start_iap".equals(i.getAction())));
        assertFalse(QuabetraApp.isNoAds());
        assertFalse(Utils.getBooleanPreference("noads", false));
    }

    @Test
    public void testPurchaseIsAcknowledgedAndSetsNoAds() {
        // Set before startMain so the purchase check at startup finds the product.
        BillingClient.setTestPurchase("com.quabetra.solitaire.noads");
        startMain();
        assertTrue(QuabetraApp.isNoAds());
        assertTrue(Utils.getBooleanPreference("noads", false));
        // A one-element array lets the callback lambda store a result that the test reads after
        // settle().
        boolean[] acknowledged = new boolean[1];
        BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> acknowledged[0] = purchases.get(0).isAcknowledged());
        // settle() lets the asynchronous query deliver its callback before the assertion.
        settle();
        assertTrue(acknowledged[0]);
    }

    @Test
    public void newGameShowsHouseAdWhoseButtonsFinishIt() {
        // The packages are installed before startup so they are present when New Game picks the
        // ad.
        for (String app : new String[]{"com.quabetra.letterpress", "com.quabetra.klondike", "com.quabetra.spider", "com.gabrielecirulli.app2048"})
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo(app));
        MainActivity main = startMain();
        tap(main, R.id.navbarNewGame);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HouseAdActivity.class.getName(), started.getComponent().getClassName());

        // The activity is built twice from the same intent so that each exit is tested on its own:
        // the close button, and a tap on the ad image.
        HouseAdActivity ad = Robolectric.buildActivity(HouseAdActivity.class, started).setup().get();
        ad.findViewById(R.id.house_ad_close).performClick();
        assertTrue(ad.isFinishing());

        ad = Robolectric.buildActivity(HouseAdActivity.class, started).setup().get();
        tap(ad, R.id.house_ad_image);
        assertTrue(ad.isFinishing());
        // Tapping the ad does not grant no-ads.
        assertFalse(QuabetraApp.isNoAds());
    }

    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        return info;
    }
}
