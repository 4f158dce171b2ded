// Stand-in for Ogury's OguryInterstitialAdListener (not served here).
package com.ogury.ed;

import com.ogury.core.OguryError;

public interface OguryInterstitialAdListener {
    void onAdClicked();

    void onAdClosed();

    void onAdDisplayed();

    void onAdError(OguryError error);

    void onAdLoaded();
}
