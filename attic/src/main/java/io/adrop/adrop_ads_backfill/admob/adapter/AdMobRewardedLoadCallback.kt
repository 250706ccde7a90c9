/*
 * Receives the outcome of a rewarded ad load and passes it to the loader. A failure is copied into
 * an AdError for onFailure; a success stores the ad, attaches the full-screen callback and
 * registers the loader through onSuccess.
 */
package io.adrop.adrop_ads_backfill.admob.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdMobRewardedLoadCallback(
    private val loader: AdMobRewardedAdLoader
) : RewardedAdLoadCallback() {

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        val admobError = AdError(loadAdError.code, loadAdError.message, loadAdError.domain)
        loader.callback.onFailure(admobError)
    }

    override fun onAdLoaded(ad: RewardedAd) {
        loader.rewardedAd = ad
        ad.fullScreenContentCallback = AdMobFullScreenContentCallback(loader)
        // The full-screen callback's forwards are skipped until this assignment stores the
        // callback that onSuccess returns.
        loader.rewardedAdCallback = loader.callback.onSuccess(loader)
    }
}
