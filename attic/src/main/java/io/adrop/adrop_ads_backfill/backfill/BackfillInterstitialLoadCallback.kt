/*
 * Handles the outcome of an interstitial load. On success it stores the ad on the adapter and
 * passes onSuccess a marker string plus an InterstitialShowHandler, which the caller invokes with
 * an Activity to show the ad. On failure it clears the stored ad and forwards AdMob's code and
 * message.
 */
package io.adrop.adrop_ads_backfill.backfill

import android.app.Activity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import io.adrop.ads.interstitial.AdropInterstitialAd

/**
 * LoadCallback 구현
 */
internal class BackfillInterstitialLoadCallback(
    private val adapter: BackfillInterstitialAdapter,
    private val targetAd: AdropInterstitialAd,
    private val onSuccess: (String, (Activity) -> Unit) -> Unit,
    private val onFailure: (Int, String) -> Unit
) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        // The ad is stored before onSuccess because the show handler shows the ad through
        // adapter.interstitialAd.
        adapter.interstitialAd = ad

        // 처리 핸들러를 만들어 onSuccess에 전달
        val showHandler = InterstitialShowHandler(adapter, ad, targetAd)
        onSuccess("<admob-interstitial />", showHandler)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        adapter.interstitialAd = null
        onFailure(loadAdError.code, loadAdError.message)
    }
}
