/*
 * Loads one AdMob native ad for an AdropNativeAd and delivers its assets as BackfillNativeAdData.
 * The load runs on the main thread, and the target's preferred AdChoices corner is mapped onto the
 * matching AdMob option. A loaded ad flows through forNativeAd into deliverNativeAd, which keeps
 * it in the nativeAd field after destroying the one held before it. Load failures, impressions and
 * clicks reach the caller or the target's listener through the AdListener.
 */
package io.adrop.adrop_ads_backfill.backfill

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.adrop.adrop_ads_backfill.model.BackfillNativeAdData
import io.adrop.ads.nativeAd.AdropAdChoicesPosition
import io.adrop.ads.nativeAd.AdropNativeAd

/**
 * AdMob SDK를 사용하여 광고를 보충(backfill)하는 Native 광고 Adapter
 */
internal class BackfillNativeAdapter {
    /**
     * At most one native ad is kept alive per adapter.
     */
    private var nativeAd: NativeAd? = null

    fun loadAdMobNative(
        admobUnitId: String,
        targetNativeAd: AdropNativeAd,
        onSuccess: (BackfillNativeAdData) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        // 메인 스레드 보장
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                loadAdMobNative(admobUnitId, targetNativeAd, onSuccess, onFailure)
            }
            return
        }

        val context = targetNativeAd.context
        val adLoader = AdLoader.Builder(context, admobUnitId)
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(
                        when (targetNativeAd.preferredAdChoicesPosition) {
                            // The when expression covers all four enum values, so adding a new
                            // position needs a new branch here before this will compile.
                            AdropAdChoicesPosition.TOP_LEFT -> NativeAdOptions.ADCHOICES_TOP_LEFT
                            AdropAdChoicesPosition.TOP_RIGHT -> NativeAdOptions.ADCHOICES_TOP_RIGHT
                            AdropAdChoicesPosition.BOTTOM_RIGHT -> NativeAdOptions.ADCHOICES_BOTTOM_RIGHT
                            AdropAdChoicesPosition.BOTTOM_LEFT -> NativeAdOptions.ADCHOICES_BOTTOM_LEFT
                        }
                    )
                    .build()
            )
            .forNativeAd { nativeAd ->
                deliverNativeAd(onSuccess, nativeAd)
            }
            .withAdListener(object : AdListener() {
                // AdMob's error code and message are passed through unchanged.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    onFailure(loadAdError.code, loadAdError.message)
                }

                override fun onAdImpression() {
                    targetNativeAd.listener?.onAdImpression(targetNativeAd)
                }

                override fun onAdClicked() {
                    targetNativeAd.listener?.onAdClicked(targetNativeAd)
                }
            })
            .build()

        try {
            val adRequest = AdRequest.Builder().build()
            adLoader.loadAd(adRequest)
        } catch (e: Exception) {
            // Only synchronous exceptions from building the request or starting the load end up
            // here, reported with code 0.
            onFailure(0, e.message ?: "Unknown error")
        }
    }

    private fun deliverNativeAd(
        onSuccess: (BackfillNativeAdData) -> Unit,
        nativeAd: NativeAd
    ) {
        // Destroys the previous ad before replacing it, so data delivered earlier refers to a
        // destroyed ad and should not keep being used.
        this.nativeAd?.destroy()
        this.nativeAd = nativeAd
        // 이미지 URI 추출
        val mainImageUrl = nativeAd.images.firstOrNull()?.uri?.toString()

        // The creative is the first image's URI when there is one, otherwise a fixed marker string;
        // coverUrl is derived the same way, and absent assets stay null.
        val backfillNativeAdData = BackfillNativeAdData(
            providerNativeAd = nativeAd,
            creative = mainImageUrl ?: "<admob-native-loaded />",
            headline = nativeAd.headline,
            body = nativeAd.body,
            advertiser = nativeAd.advertiser,
            callToAction = nativeAd.callToAction,
            iconUrl = nativeAd.icon?.uri?.toString(),
            coverUrl = nativeAd.images.firstOrNull()?.uri?.toString(),
            starRating = nativeAd.starRating,
            price = nativeAd.price,
            store = nativeAd.store
        )
        onSuccess(backfillNativeAdData)
    }
}
