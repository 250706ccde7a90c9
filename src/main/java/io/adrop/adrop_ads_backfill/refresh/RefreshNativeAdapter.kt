/*
 * Loads a replacement AdMob native ad and swaps its content into an existing AdropNativeAd and its
 * view, running the load on the main thread. requestRefresh moves to the main looper when needed,
 * and performLoad builds an AdLoader and stores a LoadContext in pendingLoads under the request
 * UUID string. Either the loaded-ad callback or the failure listener takes that entry out of the
 * map. Whoever removes the entry owns the request, so completion runs at most once, and a request
 * removed elsewhere is ignored when its result arrives. The target ad and view are held weakly, so
 * a pending load does not keep them alive.
 */
package io.adrop.adrop_ads_backfill.refresh

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.model.AdropAdData
import io.adrop.ads.nativeAd.AdropAdChoicesPosition
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.nativeAd.AdropNativeAdView
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object RefreshNativeAdapter {

    /**
     * Used to post work onto the main thread when requestRefresh is called from another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Shared with WeakNativeAdRef.cancelRequest, which removes entries so that a late result is
     * dropped; keys are always requestId.toString().
     */
    val pendingLoads = ConcurrentHashMap<String, LoadContext>()

    /**
     * Per-request state kept from load start until a callback or cancellation removes it from
     * pendingLoads.
     */
    class LoadContext(
        val loader: AdLoader,
        targetNativeAd: AdropNativeAd,
        targetNativeAdView: AdropNativeAdView,
        val requestId: UUID,
        val originalTxId: String,
        val completion: (Boolean, Any?) -> Unit,
    ) {
        // Weak references, so a collected ad or view is detected in handleNativeAdLoaded instead
        // of being kept alive by the pending load.
        val targetAd: WeakReference<AdropNativeAd> = WeakReference(targetNativeAd)
        val targetView: WeakReference<AdropNativeAdView> = WeakReference(targetNativeAdView)
    }

    fun requestRefresh(
        admobUnitId: String,
        targetNativeAd: AdropNativeAd,
        targetNativeAdView: AdropNativeAdView,
        requestId: UUID,
        completion: (Boolean, Any?) -> Unit,
    ) {
        val requestKey = requestId.toString()

        // When called off the main thread, the load is posted and starts later, so requestRefresh
        // returns before loading begins.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            performLoad(requestKey, admobUnitId, targetNativeAd, targetNativeAdView, requestId, completion)
        } else {
            mainHandler.post {
                performLoad(requestKey, admobUnitId, targetNativeAd, targetNativeAdView, requestId, completion)
            }
        }
    }

    private fun performLoad(
        requestKey: String,
        admobUnitId: String,
        targetAd: AdropNativeAd,
        targetView: AdropNativeAdView,
        requestId: UUID,
        completion: (Boolean, Any?) -> Unit,
    ) {
        // Captured before the network round trip so handleNativeAdLoaded can tell whether the ad
        // was replaced meanwhile.
        val originalTxId = targetAd.txId

        // Map AdropAdChoicesPosition to NativeAdOptions constant
        val adChoicesPosition = when (targetAd.preferredAdChoicesPosition) {
            AdropAdChoicesPosition.TOP_LEFT -> NativeAdOptions.ADCHOICES_TOP_LEFT
            AdropAdChoicesPosition.TOP_RIGHT -> NativeAdOptions.ADCHOICES_TOP_RIGHT
            AdropAdChoicesPosition.BOTTOM_LEFT -> NativeAdOptions.ADCHOICES_BOTTOM_LEFT
            AdropAdChoicesPosition.BOTTOM_RIGHT -> NativeAdOptions.ADCHOICES_BOTTOM_RIGHT
        }

        val options = NativeAdOptions.Builder()
            .setAdChoicesPlacement(adChoicesPosition)
            .build()

        // The view's context is the Android context the loader needs.
        val loader = AdLoader.Builder(targetView.context, admobUnitId)
            .withNativeAdOptions(options)
            .forNativeAd { nativeAd -> handleNativeAdLoaded(requestKey, nativeAd) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // remove returns null if the request was already finished or cancelled, and
                    // then nothing is reported.
                    pendingLoads.remove(requestKey)?.let { context ->
                        BackfillLogger.log("[RefreshNativeAdapter] Refresh failed: ${error.message}")
                        context.completion(false, Exception(error.message))
                    }
                }

                // Impressions and clicks of the new AdMob ad are forwarded to the existing
                // AdropNativeAd's listener.
                override fun onAdImpression() {
                    targetAd.listener?.onAdImpression(targetAd)
                }

                override fun onAdClicked() {
                    targetAd.listener?.onAdClicked(targetAd)
                }
            })
            .build()

        // The entry must exist before loadAd, because both callbacks look it up by requestKey and
        // do nothing when it is missing.
        pendingLoads[requestKey] = LoadContext(
            loader = loader,
            targetNativeAd = targetAd,
            targetNativeAdView = targetView,
            requestId = requestId,
            originalTxId = originalTxId,
            completion = completion,
        )

        try {
            loader.loadAd(AdRequest.Builder().build())
            BackfillLogger.log("[RefreshNativeAdapter] Loading refresh ad: admobUnitId=$admobUnitId")
        } catch (e: Exception) {
            pendingLoads.remove(requestKey)
            completion(false, e)
        }
    }

    /**
     * Receives the loaded NativeAd. It finishes the request with exactly one completion call,
     * unless the request has already been removed from pendingLoads.
     */
    private fun handleNativeAdLoaded(requestKey: String, nativeAd: NativeAd) {
        // A missing entry means the request was cancelled or already completed, so no completion
        // is sent.
        val context = pendingLoads.remove(requestKey) ?: return

        val resolvedAd = context.targetAd.get()
        val resolvedView = context.targetView.get()

        // If either weak target has been collected, nothing can show the ad, so it is destroyed
        // and the refresh fails.
        if (resolvedAd == null || resolvedView == null) {
            BackfillLogger.log("[RefreshNativeAdapter] Target native ad or view deallocated")
            nativeAd.destroy()
            context.completion(false, RefreshError.BannerDeallocated)
            return
        }

        // TOCTOU check: verify ad wasn't replaced during network delay
        val currentTxIdAfterDelay = resolvedAd.txId
        // For example, if txId was "a" at load start and another load set it to "b", the result is
        // discarded with AdReplacedDuringRefresh.
        if (currentTxIdAfterDelay != context.originalTxId) {
            BackfillLogger.log("[RefreshNativeAdapter] txId changed during refresh (original: ${context.originalTxId}, current: $currentTxIdAfterDelay), discarding result")
            nativeAd.destroy()
            context.completion(false, RefreshError.AdReplacedDuringRefresh)
            return
        }

        BackfillLogger.log("[RefreshNativeAdapter] AdMob native received for refresh")

        // A fresh id with a "backfill_" prefix, used as the id of the new ad data.
        val newTxId = "backfill_${UUID.randomUUID()}"
        // coverUrl takes the first image URI, and the NativeAd itself is carried in
        // providerNativeAd.
        val newAdData = AdropAdData(
            id = newTxId,
            creativeId = "<admob-native-refreshed />",
            headline = nativeAd.headline,
            body = nativeAd.body,
            advertiser = nativeAd.advertiser,
            callToAction = nativeAd.callToAction,
            iconUrl = nativeAd.icon?.uri?.toString(),
            coverUrl = nativeAd.images.firstOrNull()?.uri?.toString(),
            starRating = nativeAd.starRating,
            price = nativeAd.price,
            store = nativeAd.store,
            backfillAdNetwork = "admob",
            providerNativeAd = nativeAd
        )

        // Replace the native ad's data with the refreshed AdMob content
        val adDataUpdated = AdropBackfillBridge.updateNativeAdData(resolvedAd, newAdData)

        // Only after the data update succeeds does the code attach the backfill ad, re-render the
        // view and fire onAdReceived, in that order.
        if (!adDataUpdated) {
            BackfillLogger.log("[RefreshNativeAdapter] Failed to update native ad data")
            nativeAd.destroy()
            context.completion(false, RefreshError.AdResConversionFailed)
            return
        }

        // Attach the new AdMob native ad as the backfill ad
        AdropBackfillBridge.setBackfillNativeAd(resolvedAd, nativeAd)

        // Re-render view with updated data
        resolvedView.setNativeAd(resolvedAd)

        // Fire callback
        resolvedAd.listener?.onAdReceived(resolvedAd)

        BackfillLogger.log("[RefreshNativeAdapter] Refresh success: newTxId=$newTxId")
        // A successful refresh always reports true with a null error value.
        context.completion(true, null)
    }
}
