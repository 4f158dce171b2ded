/*
 * Keeps one interstitial helper for the main screen, held by the companion. initialize creates the
 * helper and starts the first load. The listener callbacks track whether an ad is ready, reload
 * after an ad closes, and retry after a failure. showInterstitial shows the ready ad, or else the
 * house ad activity, no more often than the configured interval allows.
 */
package com.quabetra.solitaire.helper

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import com.quabetra.solitaire.Debugging
import com.quabetra.solitaire.OguryCustomEventInterstitial
import com.quabetra.solitaire.Utils
import com.quabetra.solitaire.activity.HouseAdActivity

/**
 * Interstitials for the main screen: an Ogury interstitial when one is loaded, else the house ad.
 */
class AdsHelper private constructor(private val activity: Activity) : CustomEventInterstitialListener {
    private val interstitial = OguryCustomEventInterstitial()
    private var loaded = false
    /**
     * Elapsed realtime of the last show; 0 means none yet, which lets the first call through.
     */
    private var lastShown = 0L

    private fun loadInterstitial() {
        // The first ad slot of the app config is the Ogury server parameter.
        interstitial.requestInterstitialAd(activity, this, adSlots.firstOrNull(), object : MediationAdRequest {}, null)
    }

    /** Returns whether an ad or the house ad was started. */
    fun showInterstitial(): Boolean {
        // The app config's minAdInterval (seconds) keeps ads apart.
        val now = SystemClock.elapsedRealtime()
        // With minAdInterval 90 and a show 60 s ago, 60000 < 90000, so nothing is shown. The
        // default of 0 never blocks.
        if (lastShown != 0L && now - lastShown < Utils.getIntPreference("minAdInterval", 0) * 1000L) return false
        lastShown = now
        if (loaded) {
            // Cleared before showing so the same ad is not shown twice; onAdClosed loads the next
            // one.
            loaded = false
            interstitial.showInterstitial()
        } else {
            // The house ad also counts as a show for the interval. It receives the activity's
            // current requested orientation.
            activity.startActivity(Intent(activity, HouseAdActivity::class.java)
                .putExtra("orientation", activity.requestedOrientation))
        }
        return true
    }

    // No consent SDK is served here and no ad is personalised, so there are no privacy options.
    fun isPrivacyOptionsRequired() = false

    fun showPrivacyOptionsForm() {
        Debugging.logDebug(TAG, "showPrivacyOptionsForm(), no form")
    }

    fun resetConsent() {
        Debugging.logDebug(TAG, "resetConsent(), nothing stored")
    }

    override fun onAdLoaded() {
        loaded = true
    }

    /**
     * Only the helper still held as instance retries, so a released helper stops. The default wait
     * is 60 s.
     */
    override fun onAdFailedToLoad(adError: AdError) {
        loaded = false
        // Tries again after the app config's adRetryInterval (seconds).
        Handler(Looper.getMainLooper()).postDelayed({ if (instance === this) loadInterstitial() },
            Utils.getIntPreference("adRetryInterval", 60) * 1000L)
    }

    override fun onAdClosed() {
        loadInterstitial()
    }

    override fun onAdOpened() {
    }

    override fun onAdClicked() {
    }

    companion object {
        private const val TAG = "AdsHelper"
        private var adSlots: List<String> = emptyList()

        var instance: AdsHelper? = null
            private set

        fun initialize(activity: Activity) {
            // Later calls are ignored while an instance exists, even when they pass another
            // activity.
            if (instance == null) {
                instance = AdsHelper(activity).also { it.loadInterstitial() }
            }
        }

        fun release() {
            // After release, the next initialize builds a new helper.
            instance?.interstitial?.onDestroy()
            instance = null
        }

        fun setAdSlots(slots: List<String>) {
            // Must be set before initialize to reach the first load. With no slots, the request
            // gets null.
            adSlots = slots
        }
    }
}
