/*
 * Stand-in for the Adrop ads SDK's interstitial ad (host program, not served).
 */
package io.adrop.ads.interstitial

import android.content.Context
import io.adrop.ads.model.AdropErrorCode

class AdropInterstitialAd(val context: Context?, val unitId: String) {
    var interstitialAdListener: AdropInterstitialAdListener? = null
}

interface AdropInterstitialAdListener {
    fun onAdDidPresentFullScreen(ad: AdropInterstitialAd) {}
    fun onAdDidDismissFullScreen(ad: AdropInterstitialAd) {}
    fun onAdFailedToShowFullScreen(ad: AdropInterstitialAd, errorCode: AdropErrorCode) {}
    fun onAdClicked(ad: AdropInterstitialAd) {}
    fun onAdImpression(ad: AdropInterstitialAd) {}
}
