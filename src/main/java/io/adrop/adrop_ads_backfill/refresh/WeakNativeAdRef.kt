/*
 * Adapts a weakly held AdropNativeAd and its AdropNativeAdView to RefreshableAdRef and hands
 * refreshes to RefreshNativeAdapter. The AdMob unit id is passed in directly rather than read from
 * refreshState. The ad counts as alive only while both the ad and the view exist.
 */
package io.adrop.adrop_ads_backfill.refresh

import android.view.View
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.nativeAd.AdropNativeAdView
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.UUID

class WeakNativeAdRef(
    ad: AdropNativeAd,
    view: AdropNativeAdView,
    config: RefreshConfigSnapshot,
    override val admobUnitId: String?,
) : RefreshableAdRef {

    val adRef: WeakReference<AdropNativeAd> = WeakReference(ad)
    var viewRef: WeakReference<AdropNativeAdView> = WeakReference(view)

    override val refreshState: BannerRefreshState = BannerRefreshState(config)

    override var timer: Timer? = null

    override val txId: String?
        get() = adRef.get()?.txId

    override val unitId: String?
        get() = adRef.get()?.unitId

    /**
     * Both references are required because a refresh needs the ad and the view.
     */
    override fun isAdAlive(): Boolean = adRef.get() != null && viewRef.get() != null

    override val isBackfilled: Boolean
        get() = adRef.get()?.isBackfilled ?: false

    /**
     * When the view is GONE or INVISIBLE, the method returns its parent View if it has one, and
     * otherwise the view itself.
     */
    override fun getView(): View? {
        val view = viewRef.get() ?: return null
        return if (view.visibility == View.GONE || view.visibility == View.INVISIBLE) {
            view.parent as? View ?: view
        } else {
            view
        }
    }

    override fun refreshAd(admobUnitId: String, requestId: UUID, completion: (Boolean, Any?) -> Unit) {
        val ad = adRef.get()
        val view = viewRef.get()

        // Both references must still resolve; otherwise completion is called at once with
        // InvalidState.
        if (ad != null && view != null) {
            RefreshNativeAdapter.requestRefresh(
                admobUnitId = admobUnitId,
                targetNativeAd = ad,
                targetNativeAdView = view,
                requestId = requestId,
                completion = completion,
            )
        } else {
            completion(false, RefreshError.InvalidState)
        }
    }

    /**
     * Reads the ad's current txId into refreshState.bannerKey, which becomes null if the ad has
     * been collected.
     */
    override fun updateTxId(newTxId: String) {
        refreshState.bannerKey = adRef.get()?.txId
    }

    /**
     * Removing the entry makes RefreshNativeAdapter's callbacks find nothing, so the completion
     * for this request never runs.
     */
    override fun cancelRequest(requestId: UUID) {
        val keyString = requestId.toString()
        RefreshNativeAdapter.pendingLoads.remove(keyString)
        BackfillLogger.log("[RefreshNativeAdapter] Request cancelled: requestId=$keyString")
    }
}
