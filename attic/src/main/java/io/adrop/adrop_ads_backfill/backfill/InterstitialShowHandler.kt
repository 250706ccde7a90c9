/*
 * Shows a loaded interstitial on a given Activity. It saves the current status bar color on the
 * adapter, makes the bar transparent, attaches a full-screen callback and then shows the ad.
 */
package io.adrop.adrop_ads_backfill.backfill

import android.app.Activity
import android.graphics.Color
import com.google.android.gms.ads.interstitial.InterstitialAd
import io.adrop.ads.interstitial.AdropInterstitialAd

/**
 * 광고를 실제로 표시하는 핸들러
 */
internal class InterstitialShowHandler(
    private val adapter: BackfillInterstitialAdapter,
    private val interstitialAd: InterstitialAd,
    private val targetInterstitialAd: AdropInterstitialAd
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // Status bar 색상 저장 및 변경
        adapter.savedStatusBarColor = activity.window.statusBarColor
        // The original color is saved on the adapter before this line overwrites it.
        activity.window.statusBarColor = Color.TRANSPARENT

        // 전체화면 광고 콜백 등록
        interstitialAd.fullScreenContentCallback = BackfillInterstitialFullScreenCallback(
            activity, adapter, targetInterstitialAd
        )

        // 광고 표시
        adapter.interstitialAd?.show(activity)
    }
}
