/*
 * Adapts a Google Mobile Ads interstitial to the mediation interstitial interface. When
 * AdMobInterstitialAdLoadCallback receives an ad, it stores the ad on the loader, attaches a
 * FullScreenCallback and passes the loader to the mediation success callback, keeping the event
 * callback that call returns. showAd later presents the stored ad on an Activity, and FullScreenCallback forwards
 * full-screen lifecycle events to that event callback. The stored ad and the event callback are
 * mutable state shared by all three types.
 */
package io.adrop.adrop_ads_backfill.admob.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration

class AdMobInterstitialAdLoader(
    adConfiguration: MediationInterstitialAdConfiguration,
    val adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
) : MediationInterstitialAd {

    private var interstitialAd: InterstitialAd? = null
    private var adCallback: MediationInterstitialAdCallback? = null

    /**
     * Without a stored ad or an Activity context, this reports failure with code 0 instead of
     * showing; if onSuccess has not yet returned a callback, adCallback is null and the failure is
     * dropped silently.
     */
    override fun showAd(context: Context) {
        interstitialAd?.let { ad ->
            if (context is Activity) {
                ad.show(context)
            } else {
                adCallback?.onAdFailedToShow(
                    AdError(
                        0,
                        "Interstitial ad not ready or context is not Activity",
                        "com.google.android.gms.ads"
                    )
                )
            }
        } ?: run {
            adCallback?.onAdFailedToShow(
                AdError(
                    0,
                    "Interstitial ad not ready or context is not Activity",
                    "com.google.android.gms.ads"
                )
            )
        }
    }

    /**
     * Receives the load result for this loader; a failure is copied into an AdError with the same
     * code, message and domain before it reaches onFailure.
     */
    class AdMobInterstitialAdLoadCallback(
        private val loader: AdMobInterstitialAdLoader
    ) : InterstitialAdLoadCallback() {

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            val error = AdError(
                loadAdError.code,
                loadAdError.message,
                loadAdError.domain
            )
            loader.adLoadCallback.onFailure(error)
        }

        override fun onAdLoaded(ad: InterstitialAd) {
            // The ad is stored and its full-screen callback attached before onSuccess, so the
            // loader can already show the ad when mediation receives it; the callback onSuccess
            // returns then receives all later events.
            loader.interstitialAd = ad
            ad.fullScreenContentCallback = FullScreenCallback(loader)
            loader.adCallback = loader.adLoadCallback.onSuccess(loader)
        }
    }

    private class FullScreenCallback(
        private val loader: AdMobInterstitialAdLoader
    ) : FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
            loader.adCallback?.onAdClosed()
            // Clearing the ad after dismissal or a show failure makes any later showAd report
            // failure rather than show the same ad again.
            loader.interstitialAd = null
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            loader.adCallback?.onAdFailedToShow(adError)
            loader.interstitialAd = null
        }

        /**
         * Opened, clicked and impression events are only forwarded and leave the stored ad in
         * place.
         */
        override fun onAdShowedFullScreenContent() {
            loader.adCallback?.onAdOpened()
        }

        override fun onAdClicked() {
            loader.adCallback?.reportAdClicked()
        }

        override fun onAdImpression() {
            loader.adCallback?.reportAdImpression()
        }
    }
}
