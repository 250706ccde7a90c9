/*
 * Keeps weak references to registered banner and native ads and reloads each one on a fixed
 * interval while it stays on screen, up to a capped number of refreshes. `addBanner` and
 * `addNativeAd` move onto the main thread and register an ad. Registration starts a 250 ms
 * visibility timer for that ad and a shared 1 s global timer. `checkVisibility` records
 * viewability changes and arms `pendingRefresh`; `tickRefreshCounter` counts seconds while it is
 * armed and calls `startRefresh`, which races a 3 s timeout against the load callback. Activity
 * and memory callbacks reset ad state and restart timers, and every timer task hops to the main
 * thread before touching ad state.
 */
package io.adrop.adrop_ads_backfill.refresh

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.AdSize
import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.nativeAd.AdropNativeAdView
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

internal object RefreshController {

    /**
     * Null whenever no global tick is scheduled; it is cleared when both ref lists empty out or
     * when `onMemoryWarning` runs, so `startGlobalTimerIfNeeded` can start it again.
     */
    private var globalTimer: Timer? = null
    /**
     * Bound to the main looper; used both to marshal timer work and to schedule the refresh
     * timeout in `startRefresh`.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Copy-on-write lists let the lifecycle and tick loops iterate while `checkVisibility` or
     * `purgeReleasedRefs` remove entries, without a concurrent-modification failure.
     */
    private val bannerRefs = CopyOnWriteArrayList<WeakBannerRef>()
    private val nativeAdRefs = CopyOnWriteArrayList<WeakNativeAdRef>()

    /**
     * Set by the first activity pause and cleared by the next resume; while true,
     * `checkVisibility` forces visibility to zero.
     */
    @Volatile
    private var inBackground: Boolean = false

    @Volatile
    private var lifecycleCallbacksRegistered: Boolean = false

    /**
     * Keys are `System.identityHashCode` of a native ad; `registerNativeAd` falls back to this map
     * when no external unit id is passed.
     */
    val externalIdsByAd = mutableMapOf<Int, String>()

    /**
     * Double-checked locking registers the callbacks at most once. The flag is set before
     * registering, so a failed or skipped registration is never retried.
     */
    fun start() {
        if (lifecycleCallbacksRegistered) return
        synchronized(this) {
            if (lifecycleCallbacksRegistered) return
            lifecycleCallbacksRegistered = true

            try {
                val app = AdropBackfillBridge.getContext()
                // With no context, no callbacks are registered, yet the flag stays true.
                if (app != null) {
                    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                        override fun onActivityResumed(activity: Activity) {
                            // Only the first resume after a pause does this work, so moving
                            // between activities without a pause is ignored.
                            if (inBackground) {
                                inBackground = false

                                // Ads that expired while in background are refreshed right away
                                for (ref in bannerRefs) {
                                    val activeBanner = ref.bannerRef.get() ?: continue

                                    // A stale ad is refreshed at once if it is currently viewable
                                    // with an impression, or if it was never seen. A seen but
                                    // hidden stale ad is left for `checkVisibility`, which
                                    // refreshes it when it becomes visible again.
                                    if (ref.refreshState.isStale()) {
                                        if (ref.refreshState.impressionTracked && ref.refreshState.viewable) {
                                            BackfillLogger.log("[RefreshController] Visible banner expired on foreground: unitId=${activeBanner.unitId}")
                                            refreshExpiredAd(ref)
                                        } else if (!ref.refreshState.impressionTracked) {
                                            BackfillLogger.log("[RefreshController] Cached banner expired on foreground: unitId=${activeBanner.unitId}")
                                            refreshExpiredAd(ref)
                                        }
                                    }
                                }

                                for (ref in nativeAdRefs) {
                                    val activeNativeAd = ref.adRef.get() ?: continue

                                    if (ref.refreshState.isStale()) {
                                        if (ref.refreshState.impressionTracked && ref.refreshState.viewable) {
                                            BackfillLogger.log("[RefreshController] Visible native expired on foreground: unitId=${activeNativeAd.unitId}")
                                            refreshExpiredAd(ref)
                                        } else if (!ref.refreshState.impressionTracked) {
                                            BackfillLogger.log("[RefreshController] Cached native expired on foreground: unitId=${activeNativeAd.unitId}")
                                            refreshExpiredAd(ref)
                                        }
                                    }
                                }

                                // Refs whose ad or view was collected are purged first, so they
                                // get no new timers. Visibility timers are restarted only where
                                // they were nulled, for example by `onMemoryWarning`.
                                purgeReleasedRefs()
                                val allRefs = bannerRefs + nativeAdRefs
                                if (allRefs.isNotEmpty()) {
                                    startGlobalTimerIfNeeded()
                                    for (ref in allRefs) {
                                        if (ref.timer == null && ref.isAdAlive()) {
                                            startVisibilityTimer(ref)
                                        }
                                    }
                                }

                                BackfillLogger.log("[RefreshController] App entered foreground, checking visibility...")
                            }
                        }

                        // Mirrors the resume guard: only the first pause acts.
                        override fun onActivityPaused(activity: Activity) {
                            if (!inBackground) {
                                inBackground = true

                                // Visibility timers are not cancelled here; they keep firing but
                                // see zero visibility until resume.
                                for (ref in bannerRefs) {
                                    ref.refreshState.reset()
                                }
                                for (ref in nativeAdRefs) {
                                    ref.refreshState.reset()
                                }

                                BackfillLogger.log("[RefreshController] App entered background, all timers paused")
                            }
                        }

                        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                        override fun onActivityStarted(activity: Activity) {}
                        override fun onActivityStopped(activity: Activity) {}
                        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                        override fun onActivityDestroyed(activity: Activity) {}
                    })

                    // Both a low-memory call and any trim level at or above
                    // `TRIM_MEMORY_RUNNING_LOW` go to `onMemoryWarning`.
                    app.registerComponentCallbacks(object : ComponentCallbacks2 {
                        override fun onConfigurationChanged(newConfig: Configuration) {}
                        override fun onLowMemory() {
                            onMemoryWarning()
                        }
                        override fun onTrimMemory(level: Int) {
                            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                                onMemoryWarning()
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                // The exception is swallowed, and the registered flag stays true.
                BackfillLogger.log("[RefreshController] Failed to setup lifecycle callbacks")
            }

            BackfillLogger.log("[RefreshController] Initialized")
        }
    }

    /**
     * Reached via `addBanner` on the main thread. Registering the same instance again only updates
     * unit id, size, key and load time; counters and timers are left alone. A new banner is
     * admitted only under the 30-ad cap and only when refresh is enabled with a positive
     * `maxCount`.
     */
    fun registerBanner(banner: AdropBanner, admobUnitId: String, adSize: AdSize) {
        // Matching uses identity (===), so an equal but distinct banner counts as new.
        if (bannerRefs.any { it.bannerRef.get() === banner }) {
            val ref = bannerRefs.firstOrNull { it.bannerRef.get() === banner } ?: return
            ref.refreshState.adUnitId = admobUnitId
            ref.refreshState.adSize = adSize
            ref.refreshState.bannerKey = banner.txId
            ref.refreshState.loadedAtMillis = System.currentTimeMillis()
            BackfillLogger.log("[RefreshController] Banner already registered, updated state: unitId=${banner.unitId}")
            return
        }

        // Purging before counting keeps collected ads from using up cap slots.
        purgeReleasedRefs()

        val currentCount = bannerRefs.size + nativeAdRefs.size
        // The cap spans banners and natives together: 29 live refs admit one more, while 30 reject
        // it.
        if (currentCount >= 30) {
            BackfillLogger.log("[RefreshController] Max ad count exceeded: current=${bannerRefs.size + nativeAdRefs.size}, max=30, registration rejected")
            return
        }

        // Config values are read once at registration and travel with the ref.
        val config = RefreshConfigSnapshot(
            enabled = BackfillRefreshConfig.enabled,
            intervalMs = BackfillRefreshConfig.intervalMs,
            maxCount = BackfillRefreshConfig.maxCount
        )

        if (!config.enabled || config.maxCount <= 0) {
            BackfillLogger.log("[RefreshController] Refresh disabled, not registering banner: unitId=${banner.unitId}")
            return
        }

        val ref = WeakBannerRef(banner, config)
        ref.refreshState.adUnitId = admobUnitId
        ref.refreshState.adSize = adSize
        ref.refreshState.bannerKey = banner.txId
        ref.refreshState.loadedAtMillis = System.currentTimeMillis()

        bannerRefs.add(ref)
        startVisibilityTimer(ref)
        startGlobalTimerIfNeeded()

        BackfillLogger.log("[RefreshController] Banner registered: unitId=${banner.unitId}")
    }

    /**
     * The unit id comes from the argument or else from `externalIdsByAd`. A null or empty id skips
     * registration, since a refresh needs it.
     */
    fun registerNativeAd(ad: AdropNativeAd, view: AdropNativeAdView, externalUnitId: String?) {
        val adUnitId = externalUnitId ?: externalIdsByAd[System.identityHashCode(ad)]

        if (adUnitId.isNullOrEmpty()) {
            BackfillLogger.log("[RefreshController] Native ad registration skipped: externalUnitId is required for refresh")
            return
        }

        // On re-registration the view is swapped, `viewable` goes false and
        // `skipNextCounterReset` goes true. The next visible transition then resumes counting
        // without zeroing the counter, and a hide keeps the counter too.
        if (nativeAdRefs.any { it.adRef.get() === ad }) {
            val ref = nativeAdRefs.firstOrNull { it.adRef.get() === ad } ?: return
            ref.viewRef = WeakReference(view)
            ref.refreshState.bannerKey = ad.txId
            ref.refreshState.loadedAtMillis = System.currentTimeMillis()
            ref.refreshState.viewable = false
            ref.refreshState.skipNextCounterReset = true
            BackfillLogger.log("[RefreshController] Native ad already registered, updated state and view: unitId=${ad.unitId}")
            return
        }

        purgeReleasedRefs()

        val currentCount = bannerRefs.size + nativeAdRefs.size
        if (currentCount >= 30) {
            BackfillLogger.log("[RefreshController] Max ad count exceeded: current=${bannerRefs.size + nativeAdRefs.size}, max=30, native registration rejected")
            return
        }

        val config = RefreshConfigSnapshot(
            enabled = BackfillRefreshConfig.enabled,
            intervalMs = BackfillRefreshConfig.intervalMs,
            maxCount = BackfillRefreshConfig.maxCount
        )

        if (!config.enabled || config.maxCount <= 0) {
            BackfillLogger.log("[RefreshController] Refresh disabled, not registering native: unitId=${ad.unitId}")
            return
        }

        // The native ref also holds the view weakly; `purgeReleasedRefs` drops it when either the
        // ad or the view is collected.
        val ref = WeakNativeAdRef(ad, view, config, adUnitId)
        ref.refreshState.bannerKey = ad.txId
        ref.refreshState.loadedAtMillis = System.currentTimeMillis()

        nativeAdRefs.add(ref)
        startVisibilityTimer(ref)
        startGlobalTimerIfNeeded()

        BackfillLogger.log("[RefreshController] Native ad registered: unitId=${ad.unitId}")
    }

    // One-second tick that advances every ad's refresh counter on the main thread
    private fun startGlobalTimerIfNeeded() {
        // Only one global timer ever exists.
        if (globalTimer != null) return

        // A daemon timer thread only posts work to the main thread, so ref state is changed on the
        // main thread.
        val timer = Timer("RefreshControllerTimer", true)
        // The first tick comes after 1 s, then one every 1 s; each tick adds one second to every
        // armed ad's delay.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnMainThread {
                    purgeReleasedRefs()

                    for (ref in bannerRefs) {
                        tickRefreshCounter(ref)
                    }
                    for (ref in nativeAdRefs) {
                        tickRefreshCounter(ref)
                    }

                    // The timer stops itself once nothing is registered; a later registration or
                    // resume starts a new one.
                    if (bannerRefs.isEmpty() && nativeAdRefs.isEmpty()) {
                        globalTimer?.cancel()
                        globalTimer = null
                        BackfillLogger.log("[RefreshController] Global timer stopped")
                    }
                }
            }
        }, 1000, 1000)
        globalTimer = timer
        BackfillLogger.log("[RefreshController] Global timer started")
    }

    /**
     * Any earlier timer for this ref is cancelled first, so each ad has at most one visibility
     * poller, every 250 ms.
     */
    private fun startVisibilityTimer(ref: RefreshableAdRef) {
        ref.timer?.cancel()
        val timer = Timer("VisibilityTimer-${ref.unitId}", true)
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnMainThread { checkVisibility(ref) }
            }
        }, 250, 250)
        ref.timer = timer
    }

    /**
     * Runs on the main thread for each poll. It drops dead refs, handles reloads made outside this
     * controller, measures the on-screen fraction, then acts only when viewability flips.
     */
    private fun checkVisibility(ref: RefreshableAdRef) {
        // A collected ad stops its own poller and leaves its list.
        if (!ref.isAdAlive()) {
            ref.timer?.cancel()
            ref.timer = null
            when (ref) {
                is WeakBannerRef -> bannerRefs.remove(ref)
                is WeakNativeAdRef -> nativeAdRefs.remove(ref)
            }
            return
        }

        // A new txId means the ad was reloaded outside of this controller
        val currentTxId = ref.txId ?: ""
        // This needs no load in flight, a recorded key, and a non-empty current txId that differs
        // from it. A null txId becomes the empty string and never triggers.
        if (!ref.refreshState.loading &&
            ref.refreshState.bannerKey != null &&
            currentTxId.isNotEmpty() &&
            currentTxId != ref.refreshState.bannerKey) {

            // If the ad is no longer backfilled, tracking stops. If it is still backfilled, the
            // state is reset and the new txId is adopted as the key.
            if (!ref.isBackfilled) {
                BackfillLogger.log("[RefreshController] Ad changed to direct, unregistering: unitId=${ref.unitId}")
                BackfillLogger.log("[RefreshController] Unregistering: unitId=${ref.unitId}")
                ref.timer?.cancel()
                ref.timer = null
                when (ref) {
                    is WeakBannerRef -> bannerRefs.remove(ref)
                    is WeakNativeAdRef -> nativeAdRefs.remove(ref)
                }
                return
            } else {
                BackfillLogger.log("[RefreshController] txId changed, resetting state: unitId=${ref.unitId}")
                ref.refreshState.reset()
                ref.refreshState.bannerKey = currentTxId
                ref.refreshState.loadedAtMillis = System.currentTimeMillis()
            }
        }

        val viewForVisibility = ref.getView()
        // With no view, `viewable` stays unchanged and the poller keeps running.
        if (viewForVisibility == null) {
            BackfillLogger.log("[RefreshController] viewForVisibility is null: unitId=${ref.unitId}")
            return
        }

        var visiblePercentage: Float = 0f

        // The view must be attached, VISIBLE, have alpha above 0.01, and the app must be in the
        // foreground. Otherwise the percentage stays 0.
        if (viewForVisibility.isAttachedToWindow &&
            viewForVisibility.visibility == View.VISIBLE &&
            viewForVisibility.alpha > 0.01f &&
            !inBackground) {

            // Every ancestor must be visible and not transparent
            var allParentsVisible = true
            var parentView: View? = viewForVisibility.parent as? View
            // Walks every ancestor View; one hidden or near-transparent parent makes the ad count
            // as invisible.
            while (allParentsVisible && parentView != null) {
                if (parentView.visibility != View.VISIBLE || parentView.alpha <= 0.01f) {
                    allParentsVisible = false
                } else {
                    parentView = parentView.parent as? View
                }
            }

            if (allParentsVisible) {
                val visibleRect = Rect()
                // `getGlobalVisibleRect` returns false when no part of the view is on screen,
                // which leaves the percentage at 0.
                val didVisibleRectCalculation = viewForVisibility.getGlobalVisibleRect(visibleRect)

                if (didVisibleRectCalculation) {
                    // The percentage is visible area over full area. Example: a 320×50 view with
                    // 320×30 showing gives 9600/16000 = 0.6, which is viewable; 320×20 gives 0.4,
                    // which is not. A zero-size view stays at 0.
                    val visibleArea = visibleRect.width() * visibleRect.height()
                    val viewArea = viewForVisibility.width * viewForVisibility.height
                    if (viewArea > 0) {
                        visiblePercentage = visibleArea.toFloat() / viewArea.toFloat()
                    }
                }
            }
        }

        val wasViewable = ref.refreshState.viewable
        // The threshold is inclusive: exactly half visible counts as viewable.
        val isViewable: Boolean = visiblePercentage >= VIEWABILITY_THRESHOLD

        if (!isViewable && visiblePercentage > 0f) {
            BackfillLogger.log("[RefreshController] Low visibility: unitId=${ref.unitId}, percentage=${visiblePercentage * 100}%")
        } else if (visiblePercentage == 0f) {
            BackfillLogger.log("[RefreshController] Zero visibility: unitId=${ref.unitId}, attached=${viewForVisibility.isAttachedToWindow}, visibility=${viewForVisibility.visibility}, alpha=${viewForVisibility.alpha}, inBackground=${inBackground}")
        }

        // Stored on every poll, but only a change in viewability reaches the logic below.
        ref.refreshState.viewable = isViewable

        if (wasViewable == isViewable) {
            return
        }

        if (isViewable) {
            if (!ref.isAdAlive()) return

            val wasAlreadySeen = ref.refreshState.impressionTracked
            val isFirstTime = !wasAlreadySeen

            // Set on the first visible transition, so every later appearance takes the
            // already-seen branch.
            ref.refreshState.impressionTracked = true

            BackfillLogger.log("----------------------------------------")
            BackfillLogger.log("[RefreshController] 👁️ BECAME VISIBLE")
            BackfillLogger.log("[RefreshController]   unitId: ${ref.unitId}")
            BackfillLogger.log("[RefreshController]   isFirstTime: $isFirstTime")
            BackfillLogger.log("[RefreshController]   skipNextCounterReset: ${ref.refreshState.skipNextCounterReset}")
            BackfillLogger.log("[RefreshController]   count: ${ref.refreshState.refreshCount}/${ref.refreshState.config.maxCount}")
            BackfillLogger.log("[RefreshController]   status: ${ref.refreshState.status}")

            // `skipNextCounterReset` is set by a successful refresh or by native re-registration.
            // Here it re-arms counting without zeroing `refreshCount` or `refreshDelay`.
            if (ref.refreshState.skipNextCounterReset) {
                ref.refreshState.skipNextCounterReset = false
                ref.refreshState.pendingRefresh = true
                ref.refreshState.status = RefreshStatus.ACTIVE
                BackfillLogger.log("[RefreshController]   → Timer resumed (view replaced)")
                BackfillLogger.log("----------------------------------------")
            } else if (wasAlreadySeen) {
                // On reappearance, a stale ad refreshes at once. Otherwise the counter, delay and
                // load time restart and the status goes back to ACTIVE, so a COMPLETED ad gets a
                // new round of up to `maxCount` refreshes.
                if (ref.refreshState.isStale()) {
                    BackfillLogger.log("[RefreshController]   → Ad expired, immediate refresh")
                    BackfillLogger.log("----------------------------------------")
                    refreshExpiredAd(ref)
                } else {
                    val wasCompleted = ref.refreshState.status == RefreshStatus.COMPLETED
                    ref.refreshState.refreshCount = 0
                    ref.refreshState.refreshDelay = 0.0
                    ref.refreshState.status = RefreshStatus.ACTIVE
                    ref.refreshState.loadedAtMillis = System.currentTimeMillis()
                    ref.refreshState.pendingRefresh = true
                    BackfillLogger.log("[RefreshController]   → Counter RESET (was ${if (wasCompleted) "COMPLETED" else "active"})")
                    BackfillLogger.log("----------------------------------------")
                }
            } else {
                // First appearance: a stale ad refreshes at once, otherwise counting is armed.
                if (ref.refreshState.isStale()) {
                    BackfillLogger.log("[RefreshController]   → Ad expired, immediate refresh")
                    BackfillLogger.log("----------------------------------------")
                    refreshExpiredAd(ref)
                } else {
                    ref.refreshState.pendingRefresh = true
                    ref.refreshState.status = RefreshStatus.ACTIVE
                    // Used only for logging; integer division truncates, so 30500 ms logs as 30 s.
                    val intervalSeconds = ref.refreshState.config.intervalMs / 1000
                    val maxCount = ref.refreshState.config.maxCount
                    BackfillLogger.log("[RefreshController]   → ⏱️ TIMER STARTED (first time)")
                    BackfillLogger.log("[RefreshController]   interval: ${intervalSeconds}s, maxCount: $maxCount")
                    BackfillLogger.log("----------------------------------------")
                }
            }
        } else {
            if (!ref.isAdAlive()) return

            BackfillLogger.log("----------------------------------------")
            BackfillLogger.log("[RefreshController] 👁️ BECAME HIDDEN")
            BackfillLogger.log("[RefreshController]   unitId: ${ref.unitId}")
            BackfillLogger.log("[RefreshController]   skipNextCounterReset: ${ref.refreshState.skipNextCounterReset}")
            BackfillLogger.log("[RefreshController]   isRefreshInProgress: ${ref.refreshState.loading}")
            BackfillLogger.log("[RefreshController]   count: ${ref.refreshState.refreshCount}/${ref.refreshState.config.maxCount}")

            // A hide during a load is ignored, leaving `pendingRefresh` and the counter untouched
            // until the request resolves.
            if (ref.refreshState.loading) {
                BackfillLogger.log("[RefreshController]   → Ignoring (refresh in progress)")
                BackfillLogger.log("----------------------------------------")
                return
            }

            // The first hide after a `skipNextCounterReset` mark pauses counting, keeps the
            // counter and clears the flag, so the next hide does a full reset.
            if (ref.refreshState.skipNextCounterReset) {
                ref.refreshState.pendingRefresh = false
                ref.refreshState.skipNextCounterReset = false
                BackfillLogger.log("[RefreshController]   → Timer paused (counter preserved, flag reset)")
                BackfillLogger.log("----------------------------------------")
            } else {
                // A normal hide disarms counting and resets counter, delay and status to IDLE.
                ref.refreshState.pendingRefresh = false
                ref.refreshState.refreshCount = 0
                ref.refreshState.refreshDelay = 0.0
                ref.refreshState.status = RefreshStatus.IDLE
                BackfillLogger.log("[RefreshController]   → Counter RESET to 0")
                BackfillLogger.log("----------------------------------------")
            }
        }
    }

    /**
     * A fraction of the view's area, compared with >= in `checkVisibility`.
     */
    private const val VIEWABILITY_THRESHOLD = 0.5f

    /**
     * How long `startRefresh` waits before it counts a request as failed.
     */
    private const val REFRESH_TIMEOUT_MS = 3000L

    /**
     * Called once per global tick for each ad. It adds 1.0 to `refreshDelay` while armed and
     * starts a refresh once the delay reaches `intervalMs / 1000`. Example: 30000 ms fires on the
     * 30th armed tick, and 1500 ms fires on the 2nd tick, at a delay of 2.0.
     */
    private fun tickRefreshCounter(ref: RefreshableAdRef) {
        if (!ref.isAdAlive()) return
        if (!ref.refreshState.pendingRefresh) return
        if (!ref.refreshState.canRefresh()) return

        ref.refreshState.refreshDelay += 1.0

        if (ref.refreshState.refreshDelay < ref.refreshState.config.intervalMs.toDouble() / 1000.0) {
            return
        }

        if (!ref.isAdAlive()) return
        if (!ref.refreshState.canRefresh()) return

        // The delay is not reset on this path, so the first tick after the load clears starts a
        // refresh straight away.
        if (ref.refreshState.loading) {
            BackfillLogger.log("[RefreshController] Refresh skipped (in progress): unitId=${ref.unitId}")
            return
        }

        val admobUnitId = ref.admobUnitId
        // A missing AdMob id still uses up an attempt through `onRefreshFailed`.
        if (admobUnitId == null) {
            BackfillLogger.log("[RefreshController] No AdMob Unit ID found: unitId=${ref.unitId}")
            onRefreshFailed(ref, RefreshError.NoAdMobUnitId)
            return
        }

        // `loading` blocks overlapping refreshes, zeroing the delay starts the next interval, and
        // the fresh request id lets stale callbacks be recognised.
        ref.refreshState.loading = true
        ref.refreshState.status = RefreshStatus.REFRESHING
        ref.refreshState.refreshDelay = 0.0
        val currentRefreshId = UUID.randomUUID()
        ref.refreshState.requestId = currentRefreshId

        val currentCount = ref.refreshState.refreshCount
        val maxCount = ref.refreshState.config.maxCount
        val intervalSeconds = ref.refreshState.config.intervalMs / 1000

        BackfillLogger.log("========================================")
        BackfillLogger.log("[RefreshController] 🔄 REFRESH START")
        BackfillLogger.log("[RefreshController]   unitId: ${ref.unitId}")
        BackfillLogger.log("[RefreshController]   progress: $currentCount → ${currentCount + 1} / $maxCount")
        BackfillLogger.log("[RefreshController]   interval: ${intervalSeconds}s")
        BackfillLogger.log("========================================")

        startRefresh(ref, admobUnitId, currentRefreshId)
    }

    /**
     * Skips the interval wait and leaves `refreshDelay` as it is; otherwise it starts a request
     * like `tickRefreshCounter` does.
     */
    private fun refreshExpiredAd(ref: RefreshableAdRef) {
        if (!ref.isAdAlive()) return
        if (!ref.refreshState.canRefresh()) return

        val admobUnitId = ref.admobUnitId
        if (admobUnitId == null) {
            BackfillLogger.log("[RefreshController] No AdMob Unit ID found: unitId=${ref.unitId}")
            onRefreshFailed(ref, RefreshError.NoAdMobUnitId)
            return
        }

        ref.refreshState.loading = true
        ref.refreshState.status = RefreshStatus.REFRESHING
        val currentRefreshId = UUID.randomUUID()
        ref.refreshState.requestId = currentRefreshId

        BackfillLogger.log("[RefreshController] Immediate refresh (ad expired): unitId=${ref.unitId}")

        startRefresh(ref, admobUnitId, currentRefreshId)
    }

    // Whichever of the timeout or the load callback comes first wins; the request id drops stale results
    private fun startRefresh(ref: RefreshableAdRef, admobUnitId: String, currentRefreshId: UUID) {
        // Shared by the timeout and the load callback; `compareAndSet` lets only the first of them
        // act.
        val hasResolved = AtomicBoolean(false)

        // After 3 s on the main thread, the timeout fails the request unless the callback already
        // resolved it or a newer request id replaced it.
        mainHandler.postDelayed({
            if (!hasResolved.compareAndSet(false, true)) return@postDelayed
            if (ref.refreshState.requestId != currentRefreshId) return@postDelayed

            // The ref is asked to abandon this request id before the failure is counted.
            ref.cancelRequest(currentRefreshId)
            BackfillLogger.log("[RefreshController] Refresh timeout: unitId=${ref.unitId}")
            onRefreshFailed(ref, RefreshError.Timeout)
        }, REFRESH_TIMEOUT_MS)

        // A response arriving after the timeout, or belonging to an older request id, is dropped
        // without changing any state.
        ref.refreshAd(admobUnitId, currentRefreshId) { success, error ->
            if (!hasResolved.compareAndSet(false, true)) return@refreshAd

            if (ref.refreshState.requestId != currentRefreshId) {
                BackfillLogger.log("[RefreshController] Ignoring stale refresh response")
                return@refreshAd
            }

            if (success) {
                if (!ref.isAdAlive()) return@refreshAd

                // A success uses up one attempt and sets `skipNextCounterReset`, so the next
                // visibility change keeps the counter. It also clears `loading` and restarts the
                // load-time clock.
                ref.refreshState.refreshCount++
                ref.refreshState.skipNextCounterReset = true
                ref.refreshState.loading = false
                ref.refreshState.loadedAtMillis = System.currentTimeMillis()

                val currentCount = ref.refreshState.refreshCount
                val maxCount = ref.refreshState.config.maxCount

                // The ad is given a new unique txId of the form `backfill_<uuid>`.
                ref.updateTxId("backfill_${UUID.randomUUID()}")

                // Example with `maxCount` 3: the third counted attempt sets COMPLETED, and after
                // that `canRefresh` decides whether any more attempts run.
                if (currentCount >= maxCount) {
                    ref.refreshState.status = RefreshStatus.COMPLETED
                    BackfillLogger.log("========================================")
                    BackfillLogger.log("[RefreshController] ✅ REFRESH DONE (MAX REACHED)")
                    BackfillLogger.log("[RefreshController]   unitId: ${ref.unitId}")
                    BackfillLogger.log("[RefreshController]   completed: $currentCount / $maxCount (STOPPED)")
                    BackfillLogger.log("========================================")
                } else {
                    ref.refreshState.status = RefreshStatus.ACTIVE
                    BackfillLogger.log("========================================")
                    BackfillLogger.log("[RefreshController] ✅ REFRESH SUCCESS")
                    BackfillLogger.log("[RefreshController]   unitId: ${ref.unitId}")
                    BackfillLogger.log("[RefreshController]   completed: $currentCount / $maxCount")
                    BackfillLogger.log("========================================")
                }
            } else {
                onRefreshFailed(ref, error as? Exception)
            }
        }
    }

    /**
     * A failure uses up an attempt exactly as a success does, and clears `loading`. Unlike a
     * success, it neither sets `skipNextCounterReset` nor updates the load time.
     */
    private fun onRefreshFailed(ref: RefreshableAdRef, error: Exception?) {
        if (!ref.isAdAlive()) return

        ref.refreshState.refreshCount++
        ref.refreshState.loading = false

        val currentCount = ref.refreshState.refreshCount
        val maxCount = ref.refreshState.config.maxCount

        if (currentCount >= maxCount) {
            ref.refreshState.status = RefreshStatus.COMPLETED
            BackfillLogger.log("========================================")
            BackfillLogger.log("[RefreshController] ❌ REFRESH FAILED (MAX REACHED)")
            BackfillLogger.log("[RefreshController]   unitId: ${ref.unitId}")
            BackfillLogger.log("[RefreshController]   error: ${error?.message ?: "unknown"}")
            BackfillLogger.log("[RefreshController]   completed: $currentCount / $maxCount (STOPPED)")
            BackfillLogger.log("========================================")
        } else {
            ref.refreshState.status = RefreshStatus.ACTIVE
            BackfillLogger.log("========================================")
            BackfillLogger.log("[RefreshController] ❌ REFRESH FAILED")
            BackfillLogger.log("[RefreshController]   unitId: ${ref.unitId}")
            BackfillLogger.log("[RefreshController]   error: ${error?.message ?: "unknown"}")
            BackfillLogger.log("[RefreshController]   completed: $currentCount / $maxCount (will retry)")
            BackfillLogger.log("========================================")
        }
    }

    /**
     * Banners are dropped when the banner is collected, and natives when either the ad or the view
     * is; a removed ref's poller is cancelled.
     */
    private fun purgeReleasedRefs() {
        val beforeCount = bannerRefs.size
        bannerRefs.removeAll { ref ->
            val shouldRemove = ref.bannerRef.get() == null
            if (shouldRemove) {
                ref.timer?.cancel()
            }
            shouldRemove
        }
        val removedCount = beforeCount - bannerRefs.size
        if (removedCount > 0) {
            BackfillLogger.log("[RefreshController] Cleaned up $removedCount deallocated banner(s)")
        }

        val beforeCountNative = nativeAdRefs.size
        nativeAdRefs.removeAll { ref ->
            val shouldRemove = ref.adRef.get() == null || ref.viewRef.get() == null
            if (shouldRemove) {
                ref.timer?.cancel()
            }
            shouldRemove
        }
        val removedCountNative = beforeCountNative - nativeAdRefs.size
        if (removedCountNative > 0) {
            BackfillLogger.log("[RefreshController] Cleaned up $removedCountNative deallocated native ad(s)")
        }
    }

    /**
     * Resets every ref and stops all timers, then purges. Timers restart at once only in the
     * foreground; in the background, the next resume restarts them because each ref's timer is
     * null.
     */
    private fun onMemoryWarning() {
        BackfillLogger.log("[RefreshController] Memory warning received, pausing all timers")
        for (ref in bannerRefs) {
            ref.refreshState.reset()
            ref.timer?.cancel()
            ref.timer = null
        }
        for (ref in nativeAdRefs) {
            ref.refreshState.reset()
            ref.timer?.cancel()
            ref.timer = null
        }
        purgeReleasedRefs()

        globalTimer?.cancel()
        globalTimer = null
        BackfillLogger.log("[RefreshController] Global timer stopped")

        if (!inBackground) {
            val allRefs = bannerRefs + nativeAdRefs
            if (allRefs.isNotEmpty()) {
                startGlobalTimerIfNeeded()
                for (ref in allRefs) {
                    if (ref.isAdAlive()) {
                        startVisibilityTimer(ref)
                    }
                }
                BackfillLogger.log("[RefreshController] Timers restarted after foreground memory warning")
            }
        }
    }

    /**
     * Drops the banner's entry and stops its visibility poller; called when the banner is torn
     * down.
     */
    fun release(banner: AdropBanner) {
        val ref = bannerRefs.firstOrNull { it.bannerRef.get() === banner } ?: return
        ref.timer?.cancel()
        ref.timer = null
        bannerRefs.remove(ref)
    }

    /**
     * The public entry points marshal onto the main thread, so registration never overlaps ticks
     * or polls.
     */
    fun addBanner(banner: AdropBanner, admobUnitId: String, adSize: AdSize) {
        runOnMainThread { registerBanner(banner, admobUnitId, adSize) }
    }

    fun addNativeAd(ad: AdropNativeAd, view: AdropNativeAdView, externalUnitId: String?) {
        runOnMainThread { registerNativeAd(ad, view, externalUnitId) }
    }

    /**
     * Runs inline when already on the main looper, which keeps the call order synchronous;
     * otherwise it posts to the main handler.
     */
    private fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post { action() }
        }
    }
}
