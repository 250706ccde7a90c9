/*
 * Reloads an AdMob banner in place inside an existing AdropBanner. Each request is first recorded
 * in a shared map keyed by its id string, and is then loaded on the main thread into a new hidden
 * AdView that is added to the banner. When the ad loads, the new view replaces the old one, either
 * through the banner's backfill session or by removing the banner's other AdView children, and is
 * then shown. A request leaves the map either through cancellation, which destroys its AdView
 * without calling back, or through completeRequest, which posts the result; whichever runs first
 * wins.
 */
package io.adrop.adrop_ads_backfill.refresh

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import io.adrop.adrop_ads_backfill.AdropBackfill
import io.adrop.adrop_ads_backfill.backfill.BannerBackfillSession
import io.adrop.adrop_ads_backfill.backfill.BannerBackfillSessions
import io.adrop.ads.banner.AdropBanner
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Inline Adaptive Banner Refresh Adapter for backfill.
 *
 * Uses Google Mobile Ads SDK's AdView to reload AdMob Banner ads
 * in-place within an existing AdropBanner view.
 *
 * Thread Safety:
 * - All pendingRequests access is via ConcurrentHashMap.
 * - Refresh loads and completion callbacks run on the main thread
 *   (dispatched through the main-thread Handler when needed).
 */
object RefreshBannerAdapter {

    /**
     * Posts work to the main looper. It moves loads off background callers and delivers every
     * completion asynchronously, even when the caller is already on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A pending refresh request stored in the queue.
     */
    private class RefreshRequest(
        val requestId: String,
        val admobUnitId: String,
        banner: AdropBanner,
        val adSize: AdSize,
        val completion: (Boolean, Exception?) -> Unit
    ) {
        // The reference is weak so that a pending request does not keep a banner alive. A null
        // here makes performRefreshLoad fail with BannerDeallocated and lets cancelRefreshFor drop
        // the request.
        val bannerRef: WeakReference<AdropBanner> = WeakReference(banner)

        /**
         * The AdView created for this request, kept so that cancellation
         * can detach and destroy it.
         */
        var adView: AdView? = null
    }

    /**
     * Pending refresh requests, keyed by requestId for cancellation.
     */
    private val pendingRequests = ConcurrentHashMap<String, RefreshRequest>()

    /**
     * Factory for creating AdView instances.
     */
    val bannerViewFactory: (Context) -> AdView = { ctx -> AdView(ctx) }

    /**
     * Loads the AdMob banner unit [admobUnitId] into a new AdView inside
     * [targetBanner]. The load runs on the main thread.
     *
     * [completion] is called on the main thread with the result, unless the
     * request is cancelled first.
     *
     * @param admobUnitId    The AdMob ad unit ID
     * @param targetBanner   The AdropBanner to refresh (held via WeakReference internally)
     * @param adSize         The AdSize for the new AdView
     * @param requestId      UUID identifying this refresh request (for cancellation)
     * @param completion     Called with (success, error) on main thread
     */
    fun requestRefresh(
        admobUnitId: String,
        targetBanner: AdropBanner,
        adSize: AdSize,
        requestId: UUID,
        completion: (Boolean, Exception?) -> Unit
    ) {
        // The UUID's string form is the map key, so cancelRequest must be given the same
        // toString() value.
        val idString = requestId.toString()
        val request = RefreshRequest(
            requestId = idString,
            admobUnitId = admobUnitId,
            banner = targetBanner,
            adSize = adSize,
            completion = completion
        )
        // Store for cancellation
        pendingRequests[idString] = request

        // When the caller is already on the main thread, the load runs synchronously. Otherwise it
        // is posted, and since the request is already in the map it can be cancelled before the
        // load starts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            performRefreshLoad(request)
        } else {
            mainHandler.post { performRefreshLoad(request) }
        }
    }

    /**
     * Cancels all pending requests targeting [banner], or whose banner has
     * already been garbage-collected, and destroys any AdView created for
     * them. Their completions are not invoked.
     *
     * @param banner The banner whose pending requests should be cancelled
     */
    fun cancelRefreshFor(banner: AdropBanner) {
        // Walks the ConcurrentHashMap directly. Its weakly consistent iterator allows removal
        // during the walk without a ConcurrentModificationException.
        val iterator = pendingRequests.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val requestBanner = entry.value.bannerRef.get()
            // The match is by identity, so only this exact banner instance matches. Requests whose
            // banners were collected are also pruned whenever any banner is cancelled.
            if (requestBanner === banner || requestBanner == null) {
                iterator.remove()
                // Destroy any in-flight AdView created for this request
                entry.value.adView?.let { detachAndDestroy(it) }
            }
        }
    }

    /**
     * Cancels the pending request with [requestId] and destroys its AdView.
     * The completion is not invoked.
     */
    fun cancelRequest(requestId: String) {
        // Returns silently for unknown, already completed or already cancelled ids.
        val request = pendingRequests.remove(requestId) ?: return
        request.adView?.let { detachAndDestroy(it) }
        BackfillLogger.d("[RefreshBannerAdapter] Request cancelled: requestId=$requestId")
    }

    /**
     * Performs the actual refresh: creates a new, invisible `AdView` inside
     * the target `AdropBanner`, loads the specified AdMob Banner unit into it
     * and reveals it once the ad has loaded.
     *
     * Load failures and exceptions from `loadAd` are forwarded to the
     * request's completion.
     */
    private fun performRefreshLoad(request: RefreshRequest) {
        // A request cancelled before its posted load ran has left the map: nothing is loaded.
        if (pendingRequests[request.requestId] !== request) return
        // Re-reads the weak reference because, when the load was posted, the banner may have been
        // collected between requestRefresh and now.
        val banner = request.bannerRef.get()
        if (banner == null) {
            completeRequest(
                request.requestId, false,
                RefreshError.BannerDeallocated
            )
            return
        }

        val context = banner.context
        // The view is built from the banner's own context through the factory.
        val adView = bannerViewFactory(context)
        adView.adUnitId = request.admobUnitId
        adView.adSize = request.adSize

        // Keep the AdView invisible until the load succeeds so the old
        // backfill ad stays visible if the refresh fails.
        adView.visibility = View.INVISIBLE

        // Callbacks arrive on the main thread. Every path through onAdLoaded and onAdFailedToLoad
        // ends in completeRequest, except the collected-banner path, which only destroys the view.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                val resolvedBanner = request.bannerRef.get()
                if (resolvedBanner == null) {
                    // Banner was deallocated while ad was loading.
                    detachAndDestroy(adView)
                    return
                }

                // Hand the new AdView to the banner's backfill session.
                // true: the session took it over and the previously shown AdView was destroyed.
                // false: the session is disposed; the new AdView has been destroyed.
                // null: no session available, fall through to the manual swap.
                val backfillSessionResult: Boolean? = if (AdropBackfill.bannerTeardownSupported) {
                    // Any exception from the session lookup or the swap becomes null via
                    // getOrNull, so a failing session falls back to the manual child scan below.
                    runCatching {
                        val session = BannerBackfillSessions.getSession(resolvedBanner)
                        if (session.disposed) {
                            BannerBackfillSession.destroyAdView(adView)
                            false // stop
                        } else {
                            // Clears the session's pending slot only if it holds this very view,
                            // leaving any other pending view untouched.
                            if (session.pendingAdView === adView) {
                                session.pendingAdView = null
                            }
                            val previousAdView = session.shownAdView
                            // Skips destruction when the view being installed is already recorded
                            // as shown.
                            if (previousAdView != null && previousAdView !== adView) {
                                BannerBackfillSession.destroyAdView(previousAdView)
                            }
                            session.shownAdView = adView
                            true // continue
                        }
                    }.getOrNull()
                } else {
                    null
                }
                // If session is disposed, stop here — AdView already destroyed.
                if (backfillSessionResult == false) {
                    // Reported as a failure with a null error, which distinguishes a disposed
                    // session from a load error.
                    completeRequest(request.requestId, false, null)
                    return
                }

                // Without a session, collect the banner's other AdViews so they
                // can be replaced by the new one.
                val oldAdViews = if (backfillSessionResult == null) {
                    // The old views are collected into a list first because detachAndDestroy
                    // removes children, which would shift indices during this loop. For example,
                    // children [oldAdView, label, newAdView] yield [oldAdView].
                    val found = mutableListOf<AdView>()
                    val count = resolvedBanner.childCount
                    for (i in 0 until count) {
                        val child = resolvedBanner.getChildAt(i)
                        if (child is AdView && child !== adView) {
                            found.add(child)
                        }
                    }
                    found
                } else {
                    null // backfill session handled the swap
                }

                // Remove and destroy each old AdView before revealing the new one.
                oldAdViews?.forEach { old ->
                    detachAndDestroy(old)
                }

                // Reveal the newly loaded ad
                adView.visibility = View.VISIBLE

                // Request a layout pass so the revealed ad is measured and drawn.
                resolvedBanner.requestLayout()

                BackfillLogger.d("[RefreshBannerAdapter] Refresh ad loaded successfully")
                // Success is reported whether the swap went through the session or through the
                // manual path.
                completeRequest(request.requestId, true, null)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // The failed view is removed from the banner, and the previously shown ad stays in
                // place because it was never hidden.
                detachAndDestroy(adView)
                BackfillLogger.d("[RefreshBannerAdapter] Refresh ad failed: ${error.message}")
                completeRequest(request.requestId, false, Exception(error.message))
            }

            // Forward impression + click to the banner's listener.
            override fun onAdImpression() {
                // Uses the banner captured when the load began, not the weak reference, and passes
                // it to the banner's listener as the source.
                banner.listener?.onAdImpression(banner)
            }

            override fun onAdClicked() {
                banner.listener?.onAdClicked(banner)
            }
        }

        // Store adView in pending request so cancellation can find it.
        request.adView = adView

        // Full-size and centred, so an ad smaller than the banner sits in the middle.
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER
        }
        // Added before loading, so the banner briefly holds both the old ad and the hidden new
        // one.
        banner.addView(adView, layoutParams)

        // Load the ad. Exceptions are forwarded via the request's completion.
        try {
            adView.loadAd(AdRequest.Builder().build())
            BackfillLogger.d("[RefreshBannerAdapter] Loading refresh ad: unitId=${request.admobUnitId}")
        } catch (e: Exception) {
            // Completes with the thrown exception. The request leaves the map, so completeRequest
            // ignores any later listener callback for it.
            completeRequest(request.requestId, false, e)
        }
    }

    /**
     * Removes the request from the pending map and posts its completion to
     * the main thread. Does nothing if the request was already completed or
     * cancelled.
     */
    private fun completeRequest(requestId: String, success: Boolean, error: Exception?) {
        // Removal from the concurrent map is the single point that decides completion, so a second
        // completion, or one arriving after cancellation, returns here.
        val request = pendingRequests.remove(requestId) ?: return
        // Always posted, even from the main thread, so the completion never runs inside the ad
        // listener callback or the caller's stack.
        mainHandler.post {
            request.completion(success, error)
        }
    }

    /**
     * Replaces the AdView's listener with a no-op one, removes the AdView
     * from its FrameLayout parent and destroys it.
     */
    private fun detachAndDestroy(adView: AdView) {
        // Swapping in an empty listener first stops further callbacks from this view reaching the
        // request's completion or the banner listener.
        adView.adListener = object : AdListener() {}
        val parent = adView.parent
        // A view with any other type of parent is destroyed without being removed.
        if (parent is FrameLayout) {
            parent.removeView(adView)
        }
        adView.destroy()
    }
}
