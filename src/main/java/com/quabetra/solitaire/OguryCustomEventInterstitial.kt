/*
 * Connects a mediation interstitial request to the Ogury SDK. requestInterstitialAd reads the
 * asset key and ad unit from the server parameter, starts Ogury, then creates and loads an
 * interstitial. Each Ogury callback is passed on to the stored mediation listener, with Ogury
 * error codes mapped onto AdRequest codes. showInterstitial works on the ad that an earlier
 * request created.
 */
package com.quabetra.solitaire

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import com.ogury.core.OguryError
import com.ogury.ed.OguryInterstitialAd
import com.ogury.ed.OguryInterstitialAdListener
import com.ogury.sdk.Ogury
import com.ogury.sdk.OguryConfiguration

class OguryCustomEventInterstitial : CustomEventInterstitial {
    private lateinit var interstitialAd: OguryInterstitialAd
    private lateinit var customEventListener: CustomEventInterstitialListener

    override fun onDestroy() {
        Log.d("AdsHelper-Ogury", "AD:: onDestroy - OGURY")
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun requestInterstitialAd(context: Context, listener: CustomEventInterstitialListener, serverParameter: String?,
        mediationAdRequest: MediationAdRequest, customEventExtras: Bundle?) {
        Log.d("AdsHelper-Ogury", "AD:: requestInterstitialAd() - OGURY - serverParameter=$serverParameter")
        // A parse failure is kept here and only logged, so the request still goes ahead with
        // whatever key and unit values were set before the failure.
        var x: Throwable? = null
        var assetKey = ""
        var adUnit = ""
        try {
            serverParameter?.let {
                // Strips braces and double quotes, then splits on commas, so {"assetKey":"K","U"}
                // becomes assetKey:K,U and then the list [assetKey:K, U].
                val parts = it.replace("{", "").replace("}", "").replace("\"", "").split(",")
                Log.d("AdsHelper-Ogury", "AD:: OGURY - parsts=$parts")
                // Only a two-part list whose first part begins with the nine-character prefix
                // assetKey: is accepted. In the example, substring(9) gives K and the unit is U.
                // Any other shape leaves both values unchanged.
                if (parts.size == 2) {
                    if (parts[0].startsWith("assetKey:")) {
                        assetKey = parts[0].substring(9)
                        adUnit = parts[1]
                    }
                }
            }
        } catch (x2: Throwable) {
            x = x2
        }
        x?.let {Debugging.logDebug("AdsHelper-Ogury", it.message)}
        // Ogury is started with the parsed asset key on every request, before the ad is created.
        Ogury.start(OguryConfiguration.Builder(context, assetKey).build())
        // The listener is stored before load, so the callbacks below always find it set.
        customEventListener = listener
        interstitialAd = OguryInterstitialAd(context, adUnit)
        interstitialAd.setListener(object : OguryInterstitialAdListener {
            override fun onAdClicked() {
                Log.d("AdsHelper-Ogury", "AD:: onAdClicked - OGURY")
                QuabetraApp.logAnalyticsEvent("adClickOGURY", null)
                customEventListener.onAdClicked()
            }

            override fun onAdClosed() {
                Log.d("AdsHelper-Ogury", "AD:: onAdClosed - OGURY")
                customEventListener.onAdClosed()
            }

            override fun onAdDisplayed() {
                Log.d("AdsHelper-Ogury", "AD:: onAdDisplayed - OGURY")
                QuabetraApp.sendAnalyticsEvent("adDisplayedOGURY", null)
                customEventListener.onAdOpened()

            }

            override fun onAdError(error: OguryError) {
                Log.d("AdsHelper-Ogury", "AD:: onAdError - OGURY - error=${error.errorCode},  ${error.message}")
                // Ogury code 0 becomes a network error and codes 2008 or 2009 become no fill.
                // Every other code is reported as an internal error.
                val adError: AdError = when (error.errorCode) {
                    0 -> AdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "", (AdError.UNDEFINED_DOMAIN))
                    2008, 2009 -> AdError(AdRequest.ERROR_CODE_NO_FILL, "", (AdError.UNDEFINED_DOMAIN))
                    else -> AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "", (AdError.UNDEFINED_DOMAIN))
                }
                customEventListener.onAdFailedToLoad(adError)
            }

            override fun onAdLoaded() {
                Log.d("AdsHelper-Ogury", "AD:: onAdLoaded - OGURY")
                customEventListener.onAdLoaded()
            }
        })
        interstitialAd.load()
    }

    /**
     * Needs an earlier requestInterstitialAd call, because interstitialAd is lateinit and is
     * assigned only there.
     */
    override fun showInterstitial() {
        Log.d("AdsHelper-Ogury", "AD:: showInterstitial - OGURY")
        interstitialAd.show()
    }

    companion object {
    }
}
