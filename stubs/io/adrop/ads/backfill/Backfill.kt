/*
 * Stand-in for the Adrop ads SDK's backfill contract (host program, not served): the config the
 * host hands to the loader, the loader interface it calls, and the results it shows.
 */
package io.adrop.ads.backfill

import android.app.Activity
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.interstitial.AdropInterstitialAd
import io.adrop.ads.model.AdropAdData
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.rewardedAd.AdropRewardedAd

class BackfillConfig(val configs: Map<String, String>)

class BackfillFullscreenAdResult(val adData: AdropAdData, val showHandler: (Activity) -> Unit)

/** showHandler is a (Activity, (Int, Int) -> Unit) -> Unit that the host casts back. */
class BackfillRewardedAdResult(val adData: AdropAdData, val showHandler: Any)

interface BackfillLoader {
    fun loadBanner(config: BackfillConfig, banner: AdropBanner, onSuccess: (AdropAdData) -> Unit, onFailure: (Int, String) -> Unit)
    fun loadNative(config: BackfillConfig, nativeAd: AdropNativeAd, onSuccess: (AdropAdData) -> Unit, onFailure: (Int, String) -> Unit)
    fun loadInterstitial(config: BackfillConfig, interstitialAd: AdropInterstitialAd, onSuccess: (BackfillFullscreenAdResult) -> Unit, onFailure: (Int, String) -> Unit)
    fun loadRewarded(config: BackfillConfig, rewardedAd: AdropRewardedAd, onSuccess: (BackfillRewardedAdResult) -> Unit, onFailure: (Int, String) -> Unit)
}
