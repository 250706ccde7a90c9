/*
 * Loads an AdMob banner into an AdropBanner view and embeds it there, reporting the outcome
 * through onSuccess or onFailure. loadAdMobBanner moves to the main thread and waits for layout
 * when needed, then loadAdMobBannerInternal picks a size, builds an AdView and starts the request.
 * When AdropBackfill.bannerTeardownSupported is true, the banner's BannerBackfillSession tracks
 * the in-flight AdView as pendingAdView and the displayed one as shownAdView, so stale or late
 * loads are dropped. Otherwise, older AdView children are removed straight from the banner when a
 * new one loads.
 */
package io.adrop.adrop_ads_backfill.backfill

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import io.adrop.adrop_ads_backfill.AdropBackfill
import io.adrop.ads.banner.AdropBanner

class BackfillBannerAdapter {

    fun loadAdMobBanner(
        admobUnitId: String,
        targetBanner: AdropBanner,
        onSuccess: (String, AdSize) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        // Off the main thread, the same call is re-posted to the main looper and this invocation
        // returns, so view access and AdView creation below always run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                loadAdMobBanner(admobUnitId, targetBanner, onSuccess, onFailure)
            }
            return
        }

        // Fetching the session here creates it early if the banner has none yet; any failure is
        // swallowed and loading continues.
        if (AdropBackfill.bannerTeardownSupported) {
            try {
                BannerBackfillSessions.getSession(targetBanner)
            } catch (_: Throwable) {
            }
        }

        // An explicit adSize needs no measured dimensions, so loading starts at once.
        if (targetBanner.adSize != null) {
            loadAdMobBannerInternal(admobUnitId, targetBanner, onSuccess, onFailure)
        } else {
            targetBanner.run {
                // A detached view cannot be measured, so loading starts now; unless its width and
                // height are already positive, the size falls back to AdSize.BANNER.
                if (parent == null) {
                    loadAdMobBannerInternal(admobUnitId, targetBanner, onSuccess, onFailure)
                } else if (width != 0 && height != 0) {
                    loadAdMobBannerInternal(admobUnitId, targetBanner, onSuccess, onFailure)
                } else {
                    // Attached but not measured yet: wait for the first layout pass
                    viewTreeObserver.addOnGlobalLayoutListener(
                        object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                // Removing the listener first makes it fire only once, so a later
                                // layout pass cannot start a second load.
                                viewTreeObserver.removeOnGlobalLayoutListener(this)
                                loadAdMobBannerInternal(admobUnitId, targetBanner, onSuccess, onFailure)
                            }
                        }
                    )
                }
            }
        }
    }

    private fun loadAdMobBannerInternal(
        adUnitId: String,
        banner: AdropBanner,
        onSuccess: (String, AdSize) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        // Size priority: explicit adSize if both sides are positive, else measured pixels
        // converted to dp, else AdSize.BANNER.
        val adSize: AdSize = run {
            val explicitSize = banner.adSize
            if (explicitSize != null) {
                val w = explicitSize.width.toInt()
                val h = explicitSize.height.toInt()
                if (w > 0 && h > 0) return@run AdSize(w, h)
            }
            val w = banner.width
            val h = banner.height
            if (w > 0 && h > 0) {
                // A view of 360x150 px at density 3.0 gives AdSize(120, 50).
                val density = banner.context.resources.displayMetrics.density
                AdSize((w / density).toInt(), (h / density).toInt())
            } else {
                AdSize.BANNER
            }
        }

        // AdViews come from adViewFactory rather than a direct constructor call.
        val adView = adViewFactory(banner.context)
        adView.adUnitId = adUnitId
        adView.setAdSize(adSize)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (AdropBackfill.bannerTeardownSupported) {
                    try {
                        val session = BannerBackfillSessions.getSession(banner)
                        // The banner was torn down while this request was in flight, so the new
                        // AdView is destroyed instead of attached.
                        if (session.disposed) {
                            BannerBackfillSession.destroyAdView(adView)
                            return
                        }
                        // A newer request has replaced this one as pending and already destroyed
                        // it, so this late result is ignored.
                        if (session.pendingAdView !== adView) return
                        // The pending view becomes the shown view, and the view it replaces is
                        // destroyed.
                        val previous = session.shownAdView
                        if (previous != null) {
                            BannerBackfillSession.destroyAdView(previous)
                        }
                        session.shownAdView = adView
                        session.pendingAdView = null
                    } catch (_: Throwable) {
                    }
                }
                if (!AdropBackfill.bannerTeardownSupported) {
                    // Old AdViews are collected first and removed afterwards, because removing
                    // children while indexing through them would skip some.
                    val toDestroy = mutableListOf<AdView>()
                    for (i in 0 until banner.childCount) {
                        val child = banner.getChildAt(i)
                        if (child is AdView && child !== adView) {
                            toDestroy.add(child)
                        }
                    }
                    for (old in toDestroy) {
                        // Swapping in an empty listener stops the old view's callbacks from
                        // reaching the banner after removal.
                        old.adListener = object : AdListener() {}
                        banner.removeView(old)
                        old.destroy()
                    }
                }
                // The ad fills the banner and is centred within it.
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                params.gravity = Gravity.CENTER
                banner.addView(adView, params)
                banner.requestLayout()
                // The marker string and the size that was actually requested go back to the
                // caller.
                onSuccess("<admob-banner-embedded />", adSize)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                if (AdropBackfill.bannerTeardownSupported) {
                    try {
                        val session = BannerBackfillSessions.getSession(banner)
                        // The AdView is destroyed and cleared only if it is still the pending one,
                        // so a newer request is never touched.
                        if (session.pendingAdView === adView) {
                            BannerBackfillSession.destroyAdView(adView)
                            session.pendingAdView = null
                        }
                    } catch (_: Throwable) {
                    }
                }
                // The failure is reported whether or not this AdView was still pending.
                onFailure(error.code, error.message)
            }

            override fun onAdImpression() {
                // Impressions and clicks are passed on to the banner's own listener, if one is
                // set.
                banner.listener?.onAdImpression(banner)
            }

            override fun onAdClicked() {
                banner.listener?.onAdClicked(banner)
            }
        }
        // The AdView is recorded as pending before loadAd, so the callbacks above can tell current
        // loads from stale ones.
        if (AdropBackfill.bannerTeardownSupported) {
            try {
                val session = BannerBackfillSessions.getSession(banner)
                if (session.disposed) {
                    BannerBackfillSession.destroyAdView(adView)
                    // On a disposed session, no request is made and neither onSuccess nor
                    // onFailure runs.
                    return
                }
                val prev = session.pendingAdView
                // An older in-flight AdView is destroyed, and its empty listener keeps its result
                // from arriving.
                if (prev != null && prev !== adView) {
                    BannerBackfillSession.destroyAdView(prev)
                }
                session.pendingAdView = adView
            } catch (_: Throwable) {
            }
        }
        try {
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            // A synchronous exception from building or starting the request is reported with code
            // 0.
            onFailure(0, e.message ?: "Unknown error")
        }
    }

    internal val adViewFactory: (Context) -> AdView = { AdView(it) }
}
