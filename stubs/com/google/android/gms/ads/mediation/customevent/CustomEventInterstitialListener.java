// Stand-in for Google Mobile Ads' CustomEventInterstitialListener (not served here).
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.AdError;

public interface CustomEventInterstitialListener {
    void onAdClicked();

    void onAdClosed();

    void onAdOpened();

    void onAdFailedToLoad(AdError adError);

    void onAdLoaded();
}
