/*
 * Shows a full-screen promotional image and logs impression and click events. The ad is chosen at
 * random between a default solitaire ad and ads for listed apps that are not installed on the
 * device. Tapping the image opens the store page of the chosen package, or broadcasts the in-app
 * purchase action to this app when no package was set. The image and the close button both finish
 * the screen with a slide-down transition.
 */
package com.quabetra.solitaire.activity;

import com.quabetra.solitaire.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HouseAdActivity extends AppCompatActivity {
    /**
     * Set only when a non-solitaire ad is picked; for the solitaire ad it stays null, and a click
     * goes to the purchase broadcast.
     */
    private String targetPackage;

    private void onUpSellClick(View view) {
        try {
            QuabetraApp.logAnalyticsEvent("UpSellAdClick", null);
            if (!TextUtils.isEmpty(targetPackage)) {
                Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + targetPackage));
                // When no installed app handles market URIs, resolveActivity returns null; then
                // only an analytics event is logged, and the screen still finishes.
                if (marketIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(marketIntent);
                } else {
                    QuabetraApp.logAnalyticsEvent("UpSellAdClick-NoMarket", null);
                }
            } else { // no other app to promote: start the in-app purchase flow
                Intent iapIntent = new Intent("com.quabetra.solitaire.start_iap");
                iapIntent.setPackage(this.getPackageName());
                this.sendBroadcast(iapIntent);
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }

        finish();
        this.overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
    }

    private void onCloseClick(View v) {
        finish();
        this.overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QuabetraApp.logAnalyticsEvent("UpSellAdImpression", null);
        if (Utils.isNetworkAvailable(QuabetraApp.getAppContext())) {
            QuabetraApp.logAnalyticsEvent("UpSellAdImpressionGoodConnection", null);
        } else {
            QuabetraApp.logAnalyticsEvent("UpSellAdImpressionNoConnection", null);
        }

        // Applies the caller's "orientation" extra, or -1 when the extra is missing.
        setRequestedOrientation(getIntent().getIntExtra("orientation", -1));
        // These window requests come before setContentView, which requestWindowFeature requires.
        requestWindowFeature(1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_ad);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);

        // "solitaire" is always a candidate, and each other app is added only if its package is
        // missing. With every listed app installed, the list has one entry and the solitaire ad is
        // shown.
        List<String> adTypes = new ArrayList<>();
        adTypes.add("solitaire");
        if (!Utils.isPackageInstalled("com.quabetra.letterpress")) {
            adTypes.add("letterpress");
        }

        if (!Utils.isPackageInstalled("com.quabetra.klondike")) {
            adTypes.add("klondike");
        }

        if (!Utils.isPackageInstalled("com.quabetra.spider")) {
            adTypes.add("spider");
        }

        if (!Utils.isPackageInstalled("com.gabrielecirulli.app2048")) {
            adTypes.add("2048");
        }

        String adType = "solitaire";
        // With three candidates, nextInt(3) picks index 0, 1 or 2 with equal chance. Any exception
        // leaves the solitaire default.
        if (adTypes.size() > 1) {
            try {
                adType = adTypes.get((new Random()).nextInt(adTypes.size()));
            } catch (Exception ignored) {
            }
        }

        boolean isTablet = Utils.isTablet() || Utils.isLargeScreen();
        // A tablet or large screen selects the tablet artwork. The solitaire drawable is the
        // default and has no case in the switch.
        int drawableId = isTablet ? R.drawable.ad_solitaire_tablet : R.drawable.ad_solitaire_phone;
        switch (adType) {
            case "letterpress":
                drawableId = isTablet ? R.drawable.ad_letterpress_tablet : R.drawable.ad_letterpress_phone;
                targetPackage = "com.quabetra.letterpress";
                break;
            case "klondike":
                drawableId = isTablet ? R.drawable.ad_klondike_tablet : R.drawable.ad_klondike_phone;
                targetPackage = "com.quabetra.klondike";
                break;
            case "spider":
                drawableId = isTablet ? R.drawable.ad_spider_tablet : R.drawable.ad_spider_phone;
                targetPackage = "com.quabetra.spider";
                break;
            case "2048":
                drawableId = isTablet ? R.drawable.ad_2048_tablet : R.drawable.ad_2048_phone;
                targetPackage = "com.gabrielecirulli.app2048";
        }

        ImageView houseAdView = findViewById(R.id.house_ad_image);
        houseAdView.setImageResource(drawableId);
        houseAdView.setOnClickListener(this::onUpSellClick);
        findViewById(R.id.house_ad_close).setOnClickListener(this::onCloseClick);
        // Extra system UI visibility flags are applied to the decor view only when the status-bar
        // preference is off.
        if (!Preferences.isStatusBar())
            getWindow().getDecorView().setSystemUiVisibility(5894);
    }
}
