/*
 * Loads an AdMob interstitial for an AdropInterstitialAd, and on success hands the caller a marker
 * string plus a function that shows the ad in a given Activity, rather than showing it right away.
 * Loading runs on the main thread and fails early with the internal error code when the target has
 * no context. Showing saves the window's status bar colour into a shared field and makes the bar
 * transparent. A full-screen callback then restores the colour on dismissal or on a show failure,
 * and forwards every event to the target's listener.
 */
package io.adrop.adrop_ads_backfill.backfill

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import io.adrop.ads.interstitial.AdropInterstitialAd
import io.adrop.ads.model.AdropErrorCode

/**
 * AdMob SDK를 사용하여 광고를 보충(backfill)하는 Interstitial 광고 Adapter
 */
internal class BackfillInterstitialAdapter {
    /**
     * A single slot, so a second show that starts before the first is dismissed overwrites the
     * colour that the first show saved.
     */
    private var previousStatusBarColor: Int = 0

    fun loadAdMobInterstitial(
        admobUnitId: String,
        targetInterstitialAd: AdropInterstitialAd,
        onSuccess: (String, (Activity) -> Unit) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        // 메인 스레드 보장
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                loadAdMobInterstitial(admobUnitId, targetInterstitialAd, onSuccess, onFailure)
            }
            return
        }

        // The enum ordinal is used as the numeric error code.
        val context = targetInterstitialAd.context ?: run {
            onFailure(AdropErrorCode.ERROR_CODE_INTERNAL.ordinal, "Context is null")
            return
        }

        // AdMob Interstitial 광고 로드
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(context, admobUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                // onSuccess 콜백 호출 (markup과 함께)
                onSuccess("<admob-interstitial />") { activity ->
                        showAd(ad, targetInterstitialAd, activity)
                    }
            }

            // Shows the ad this load delivered; its callback below reports the outcome.
            private fun showAd(ad: InterstitialAd, targetInterstitialAd: AdropInterstitialAd, activity: Activity) {
                // 상태바 색상 투명으로 변경
                this@BackfillInterstitialAdapter.previousStatusBarColor = activity.window.statusBarColor
                // The current colour must be captured before it is overwritten so that both exit
                // paths can restore it.
                activity.window.statusBarColor = Color.TRANSPARENT

                // Installed right before show, so the events of this presentation are tied to this
                // activity and this target.
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // 상태바 색상 복원
                        activity.window.statusBarColor = this@BackfillInterstitialAdapter.previousStatusBarColor

                        targetInterstitialAd.interstitialAdListener?.onAdDidDismissFullScreen(targetInterstitialAd)
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // 상태바 색상 복원
                        activity.window.statusBarColor = this@BackfillInterstitialAdapter.previousStatusBarColor

                        // The AdMob error details are dropped here; the listener always receives
                        // ERROR_CODE_INTERNAL.
                        targetInterstitialAd.interstitialAdListener?.onAdFailedToShowFullScreen(
                            targetInterstitialAd,
                            AdropErrorCode.ERROR_CODE_INTERNAL
                        )
                    }

                    override fun onAdShowedFullScreenContent() {
                        targetInterstitialAd.interstitialAdListener?.onAdDidPresentFullScreen(targetInterstitialAd)
                    }

                    override fun onAdClicked() {
                        targetInterstitialAd.interstitialAdListener?.onAdClicked(targetInterstitialAd)
                    }

                    override fun onAdImpression() {
                        targetInterstitialAd.interstitialAdListener?.onAdImpression(targetInterstitialAd)
                    }
                }
                // AdMob 광고 표시
                ad.show(activity)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                onFailure(loadAdError.code, loadAdError.message)
            }
        })
    }
}
