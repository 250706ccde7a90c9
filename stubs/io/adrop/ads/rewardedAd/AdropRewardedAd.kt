/*
 * Stand-in for the Adrop ads SDK's rewarded ad (host program, not served).
 */
package io.adrop.ads.rewardedAd

import android.content.Context
import io.adrop.ads.model.AdropErrorCode

class AdropServerSideVerificationOptions(val userId: String?, val customData: String?)

class AdropRewardedAd(val context: Context?, val unitId: String) {
    var rewardedAdListener: AdropRewardedAdListener? = null
    var serverSideVerificationOptions: AdropServerSideVerificationOptions? = null
}

interface AdropRewardedAdListener {
    fun onAdDidPresentFullScreen(ad: AdropRewardedAd) {}
    fun onAdDidDismissFullScreen(ad: AdropRewardedAd) {}
    fun onAdFailedToShowFullScreen(ad: AdropRewardedAd, errorCode: AdropErrorCode) {}
    fun onAdClicked(ad: AdropRewardedAd) {}
    fun onAdImpression(ad: AdropRewardedAd) {}
}
