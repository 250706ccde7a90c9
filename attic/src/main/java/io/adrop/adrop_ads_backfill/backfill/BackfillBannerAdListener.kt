/*
 * Bridges the AdMob events of one AdView to the Adrop side. A successful load embeds the AdView
 * into the banner and then calls onSuccess with a fixed marker string. Failures pass AdMob's code
 * and message to onFailure, and impressions and clicks go to the banner's listener if it has one.
 */
package io.adrop.adrop_ads_backfill.backfill

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import io.adrop.ads.banner.AdropBanner

/**
 * AdMob AdListener를 위한 별도 클래스
 */
internal class BackfillBannerAdListener(
    private val banner: AdropBanner,
    private val adView: AdView,
    private val onSuccess: (String) -> Unit,
    private val onFailure: (Int, String) -> Unit,
    private val adapterInstance: BackfillBannerAdapter
) : AdListener() {
    override fun onAdLoaded() {
        // 기존 AdView를 제거하고 새 AdView를 배너에 추가
        adapterInstance.embedAdMobBanner(adView, banner)
        
        // This runs only after embedding, so the AdView is already a child of the banner when
        // success is reported.
        onSuccess("<admob-banner-embedded />")
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        this.onFailure(error.code, error.message)
    }

    override fun onAdImpression() {
        banner.listener?.onAdImpression(banner)
    }

    override fun onAdClicked() {
        banner.listener?.onAdClicked(banner)
    }
}
