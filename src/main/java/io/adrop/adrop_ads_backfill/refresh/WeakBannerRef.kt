/*
 * Adapts one AdropBanner to the refresh interface while holding it weakly. Every banner-derived
 * property reads through the reference and becomes null or false once the banner is collected.
 * Refresh loads are delegated to RefreshBannerAdapter using the size kept in the refresh state,
 * and cancellation forwards the request id's string form.
 */
package io.adrop.adrop_ads_backfill.refresh

import android.view.View
import com.google.android.gms.ads.AdSize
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

    private val bannerRef: WeakReference<AdropBanner> = WeakReference(banner)

    override val state: BannerRefreshState = BannerRefreshState(config)

    override var timer: Timer? = null

    override val unitId: String?
        get() = bannerRef.get()?.unitId

    override val txId: String?
        get() = bannerRef.get()?.txId

    override val isAlive: Boolean
        get() = bannerRef.get() != null

    override val isBackfilled: Boolean
        get() = bannerRef.get()?.isBackfilled ?: false

    override val view: View?
        get() = bannerRef.get()

    override val refreshId: String?
        get() = state.refreshId

    override fun requestRefresh(
        admobUnitId: String,
        requestId: UUID,
        completion: (Boolean, Exception?) -> Unit
    ) {
        val banner = bannerRef.get()
        // adSize is stored untyped in the state, so a null or non-AdSize value leads to an
        // immediate InvalidState failure instead of a load.
        val adSize = state.adSize as? AdSize
        if (banner != null && adSize != null) {
            RefreshBannerAdapter.requestRefresh(admobUnitId, banner, adSize, requestId, completion)
            return
        }
        // Called synchronously on the caller's thread, unlike adapter completions, which are
        // posted to the main thread.
        completion(false, RefreshError.InvalidState)
    }

    override fun onRefreshed(newTxId: String) {
        val banner = bannerRef.get() ?: return
        state.currentTxId = banner.txId
        // Announces the refreshed ad to the banner's listener; nothing happens once the banner has
        // been collected.
        banner.listener?.onAdReceived(banner)
    }

    override fun cancelRefresh(requestId: UUID) {
        RefreshBannerAdapter.cancelRequest(requestId.toString())
    }
}
