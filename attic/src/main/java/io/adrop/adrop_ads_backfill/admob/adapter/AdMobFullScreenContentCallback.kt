/*
 * Forwards the full-screen events of a shown rewarded ad to the loader's mediation callback, and
 * skips them while that callback is null. Dismissal and show failure also clear loader.rewardedAd,
 * so a later showAd reports failure instead of showing the same ad again.
 */
package io.adrop.adrop_ads_backfill.admob.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class AdMobFullScreenContentCallback(
    private val loader: AdMobRewardedAdLoader
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        loader.rewardedAdCallback?.onAdClosed()
        loader.rewardedAd = null
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        loader.rewardedAdCallback?.onAdFailedToShow(adError)
        loader.rewardedAd = null
    }

    override fun onAdShowedFullScreenContent() {
        loader.rewardedAdCallback?.onAdOpened()
        // A single show event is reported as both an open and the start of the video, in that
        // order.
        loader.rewardedAdCallback?.onVideoStart()
    }

    override fun onAdClicked() {
        loader.rewardedAdCallback?.reportAdClicked()
    }

    override fun onAdImpression() {
        loader.rewardedAdCallback?.reportAdImpression()
    }
}
