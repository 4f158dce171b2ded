// Stand-in for Ogury's OguryInterstitialAd (not served here): no ad is ever filled.
package com.ogury.ed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ogury.core.OguryError;

public class OguryInterstitialAd {
    private OguryInterstitialAdListener listener;

    public OguryInterstitialAd(Context context, String adUnitId) {
    }

    public void setListener(OguryInterstitialAdListener listener) {
        this.listener = listener;
    }

    // Each load ends in the no-fill error (2008) on the main thread.
    public void load() {
        final OguryInterstitialAdListener l = listener;
        if (l != null)
            new Handler(Looper.getMainLooper()).post(() -> l.onAdError(new OguryError(2008, "No ad to show")));
    }

    // Nothing is ever loaded, so there is nothing to show.
    public void show() {
    }
}
