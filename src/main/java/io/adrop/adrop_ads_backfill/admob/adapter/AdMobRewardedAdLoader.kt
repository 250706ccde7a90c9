/*
 * Adapts a Google Mobile Ads rewarded ad to the mediation rewarded interface, following the same
 * flow as the interstitial loader. AdMobRewardedAdLoadCallback stores the loaded ad, attaches a
 * FullScreenCallback and keeps the event callback returned by onSuccess. showAd then presents the
 * ad on an Activity with a reward listener. FullScreenCallback and onRewardEarned translate SDK
 * events into mediation calls, including the video start and completion signals that rewarded
 * mediation callbacks expect.
 */
package io.adrop.adrop_ads_backfill.admob.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdMobRewardedAdLoader(
    adConfiguration: MediationRewardedAdConfiguration,
    val adLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {

    private var rewardedAd: RewardedAd? = null
    private var adCallback: MediationRewardedAdCallback? = null

    /**
     * With no stored ad or a non-Activity context, this reports failure with code 0 and does not
     * show; if no event callback exists yet, nothing is reported.
     */
    override fun showAd(context: Context) {
        rewardedAd?.let { ad ->
            if (context is Activity) {
                ad.show(context) { rewardItem ->
                    onRewardEarned(rewardItem)
                }
            } else {
                adCallback?.onAdFailedToShow(
                    AdError(
                        0,
                        "Rewarded ad not ready or context is not Activity",
                        "com.google.android.gms.ads"
                    )
                )
            }
        } ?: run {
            adCallback?.onAdFailedToShow(
                AdError(
                    0,
                    "Rewarded ad not ready or context is not Activity",
                    "com.google.android.gms.ads"
                )
            )
        }
    }

    /**
     * Video completion is reported only together with an earned reward, always after
     * onUserEarnedReward, so a dismissal without a reward never sends onVideoComplete.
     */
    private fun onRewardEarned(rewardItem: RewardItem) {
        adCallback?.onUserEarnedReward(rewardItem)
        adCallback?.onVideoComplete()
    }

    class AdMobRewardedAdLoadCallback(
        private val loader: AdMobRewardedAdLoader
    ) : RewardedAdLoadCallback() {

        /**
         * A load failure is copied field by field, keeping code, message and domain, into the
         * AdError passed to onFailure.
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            val error = AdError(
                loadAdError.code,
                loadAdError.message,
                loadAdError.domain
            )
            loader.adLoadCallback.onFailure(error)
        }

        override fun onAdLoaded(ad: RewardedAd) {
            // The ad and its full-screen callback are set before onSuccess, so the loader can show
            // the ad as soon as mediation holds it.
            loader.rewardedAd = ad
            ad.fullScreenContentCallback = FullScreenCallback(loader)
            loader.adCallback = loader.adLoadCallback.onSuccess(loader)
        }
    }

    private class FullScreenCallback(
        private val loader: AdMobRewardedAdLoader
    ) : FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
            loader.adCallback?.onAdClosed()
            // Clearing the ad after dismissal or a show failure makes any later showAd report
            // failure rather than show it again.
            loader.rewardedAd = null
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            loader.adCallback?.onAdFailedToShow(adError)
            loader.rewardedAd = null
        }

        override fun onAdShowedFullScreenContent() {
            // Opening is reported first, and video start follows from the same event.
            loader.adCallback?.onAdOpened()
            loader.adCallback?.onVideoStart()
        }

        override fun onAdClicked() {
            loader.adCallback?.reportAdClicked()
        }

        override fun onAdImpression() {
            loader.adCallback?.reportAdImpression()
        }
    }
}
