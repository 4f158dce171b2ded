package com.quabetra.solitaire.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Full-screen ad that promotes another app not yet installed, or falls back to the in-app purchase
 * offer.
 */
public class HouseAdActivity extends AppCompatActivity {
    private String targetPackage;

    /**
     * The activity always finishes after a click, even when launching fails and the exception is
     * logged.
     */
    private void onUpSellClick(View view) {
        try {
            QuabetraApp.logAnalyticsEvent("UpSellAdClick", null);
            if (!TextUtils.isEmpty(targetPackage)) {
                Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + targetPackage));
                // Opens the market only if some app resolves the URI. Otherwise it just logs,
                // avoiding an ActivityNotFoundException.
                if (marketIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(marketIntent);
                } else {
                    QuabetraApp.logAnalyticsEvent("UpSellAdClick-NoMarket", null);
                }
            } else { // no other app to promote: start the in-app purchase flow
                Intent iapIntent = new Intent("com.quabetra.solitaire.start_iap");
                // Limits the broadcast to receivers in this package.
                iapIntent.setPackage(this.getPackageName());
                this.sendBroadcast(iapIntent);
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }

        finish();
        this.overridePendingTransition(2130771999, 2130772003);
    }

    private void onCloseClick(View v) {
        finish();
        this.overridePendingTransition(2130771999, 2130772003);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QuabetraApp.logAnalyticsEvent("UpSellAdImpression", null);
        if (Utils.isNetworkAvailable(QuabetraApp.getAppContext())) {
            QuabetraApp.logAnalyticsEvent("UpSellAdImpressionGoodConnection", null);
        } else {
            QuabetraApp.logAnalyticsEvent("UpSellAdImpressionNoConnection", null);
        }

        // -1 is SCREEN_ORIENTATION_UNSPECIFIED, used when the caller passes no orientation.
        setRequestedOrientation(getIntent().getIntExtra("orientation", -1));
        // The no-title feature and the fullscreen flag must be requested before the content view
        // is set.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        super.onCreate(savedInstanceState);
        setContentView(2131427357);
        overridePendingTransition(2130772009, 2130771999);

        List<String> adTypes = new ArrayList<>();
        // "solitaire" is always present, so the list is never empty. It leaves targetPackage null,
        // and a click then starts the purchase flow.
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
        // The random pick happens only when at least one other app is missing. Each candidate has
        // equal odds, e.g. 1 in 3 with two candidates added.
        if (adTypes.size() > 1) {
            try {
                adType = adTypes.get((new Random()).nextInt(adTypes.size()));
            } catch (Exception ignored) {
            }
        }

        boolean isTablet = Utils.isTablet() || Utils.isLargeScreen();
        // The default image is the "solitaire" one. The switch overrides it for the other ad
        // types.
        int drawableId = isTablet ? 2131165470 : 2131165469;
        switch (adType) {
            case "letterpress":
                drawableId = isTablet ? 2131165473 : 2131165466;
                targetPackage = "com.quabetra.letterpress";
                break;
            case "klondike":
                drawableId = isTablet ? 2131165472 : 2131165465;
                targetPackage = "com.quabetra.klondike";
                break;
            case "spider":
                drawableId = isTablet ? 2131165475 : 2131165468;
                targetPackage = "com.quabetra.spider";
                break;
            case "2048":
                drawableId = isTablet ? 2131165471 : 2131165464;
                targetPackage = "com.gabrielecirulli.app2048";
        }

        ImageView houseAdView = findViewById(2131230791);
        houseAdView.setImageResource(drawableId);
        houseAdView.setOnClickListener(this::onUpSellClick);
        findViewById(2131230887).setOnClickListener(this::onCloseClick);
        // Immersive flags hide the system bars unless the status bar preference is on.
        if (!Preferences.isStatusBar())
            getWindow().getDecorView().setSystemUiVisibility(5894);
    }
}
