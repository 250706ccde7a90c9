/*
 * Adapts one AdropBanner to the refresh interface while holding it weakly. Every banner-derived
 * property reads through the reference and becomes null or false once the banner is collected.
 * Refresh loads are delegated to RefreshBannerAdapter using the unit id and size kept in the
 * refresh state, and cancellation forwards the request id's string form.
 */
package io.adrop.adrop_ads_backfill.refresh

import android.view.View
import io.adrop.ads.banner.AdropBanner
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.UUID

/**
 * [RefreshableAdRef] implementation backed by a [WeakReference] to an
 * [AdropBanner], holding the banner's [BannerRefreshState] and refresh
 * [Timer]. The banner itself can be garbage-collected while this ref exists.
 */
class WeakBannerRef(
    banner: AdropBanner,
    config: RefreshConfigSnapshot
) : RefreshableAdRef {

    val bannerRef: WeakReference<AdropBanner> = WeakReference(banner)

    override val refreshState: BannerRefreshState = BannerRefreshState(config)

    override var timer: Timer? = null

    override val unitId: String?
        get() = bannerRef.get()?.unitId

    override val txId: String?
        get() = bannerRef.get()?.txId

    override val admobUnitId: String?
        get() = refreshState.adUnitId

    override fun isAdAlive(): Boolean = bannerRef.get() != null

    override val isBackfilled: Boolean
        get() = bannerRef.get()?.isBackfilled ?: false

    override fun getView(): View? = bannerRef.get()

    override fun refreshAd(
        admobUnitId: String,
        requestId: UUID,
        completion: (Boolean, Any?) -> Unit
    ) {
        val banner = bannerRef.get()
        // A null adSize in the state leads to an immediate InvalidState failure instead of a load.
        val adSize = refreshState.adSize
        if (banner != null && adSize != null) {
            RefreshBannerAdapter.requestRefresh(admobUnitId, banner, adSize, requestId, completion)
            return
        }
        // Called synchronously on the caller's thread, unlike adapter completions, which are
        // posted to the main thread.
        completion(false, RefreshError.InvalidState)
    }

    override fun updateTxId(newTxId: String) {
        val banner = bannerRef.get() ?: return
        // The host keeps the banner's own txId across a refresh, so it stays the key that
        // RefreshController compares against.
        refreshState.bannerKey = banner.txId
        // Announces the refreshed ad to the banner's listener; nothing happens once the banner has
        // been collected.
        banner.listener?.onAdReceived(banner)
    }

    override fun cancelRequest(requestId: UUID) {
        RefreshBannerAdapter.cancelRequest(requestId.toString())
    }
}
