/*
 * Holds the AdMob views tied to one AdropBanner: the view in flight, the view on screen, and a
 * disposed flag. release cancels refresh for the banner, destroys both views, and then releases
 * the banner's refresh controller.
 */
package io.adrop.adrop_ads_backfill.backfill

import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import io.adrop.adrop_ads_backfill.refresh.RefreshBannerAdapter
import io.adrop.adrop_ads_backfill.refresh.RefreshController
import io.adrop.ads.banner.AdropBanner

class BannerBackfillSession {
    var shownAdView: AdView? = null
    var pendingAdView: AdView? = null
    var disposed: Boolean = false

    fun release(banner: AdropBanner) {
        try {
            RefreshBannerAdapter.cancelRefreshFor(banner)
        } catch (_: Throwable) {
        }
        // Refresh is cancelled first so that no new load starts while the existing views are
        // destroyed.
        pendingAdView?.let { destroyAdView(it) }
        pendingAdView = null
        shownAdView?.let { destroyAdView(it) }
        shownAdView = null
        try {
            RefreshController.release(banner)
        } catch (_: Throwable) {
        }
    }

    companion object {
        fun destroyAdView(view: AdView) {
            // The listener is replaced first, so no callback arrives during or after destruction;
            // the view is then detached from any parent and destroyed.
            view.adListener = object : AdListener() {}
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
    }
}
