/*
 * Tests backfill refresh. loadRefreshableBanner turns refresh on through the bridge's refresh
 * config handler with a 7000 ms interval and a limit of 3. It then gives a banner a size and txId,
 * marks it as backfilled and loads it, after which RefreshController holds a weak reference to it.
 * registeredBanners reads that controller's private bannerRefs list by reflection. RefreshTest
 * covers clamping and persisting the config, release, a cancelled refresh, and loading with
 * refresh off. RefreshCycleTest runs a full pause, wait and resume cycle for a banner and a native
 * ad in a sandbox of its own.
 */
package io.adrop.adrop_ads_backfill.refresh

import android.app.Activity
import android.content.Context
import android.util.SizeF
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.AdView
import io.adrop.adrop_ads_backfill.GOOD_UNIT
import io.adrop.adrop_ads_backfill.activatedLoader
import io.adrop.adrop_ads_backfill.backfill.BannerBackfillSession
import io.adrop.adrop_ads_backfill.idle
import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.backfill.BackfillConfig
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.banner.AdropBannerListener
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.nativeAd.AdropNativeAdListener
import io.adrop.ads.nativeAd.AdropNativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.UUID

/** Loads a backfilled banner with refresh on, as the host does after the bridge's refresh config. */
private fun loadRefreshableBanner(activity: Activity, events: MutableList<String>): AdropBanner {
    val loader = activatedLoader()
    // 7000 ms is the smallest interval the config accepts, as configIsClampedAndPersisted shows.
    AdropBackfillBridge.getRefreshConfigHandler()!!(true, 7_000, 3)
    val banner = AdropBanner(activity, "banner")
    banner.adSize = SizeF(320f, 50f)
    banner.txId = "tx-1"
    banner.isBackfilled = true
    banner.listener = object : AdropBannerListener {
        override fun onAdReceived(banner: AdropBanner) { events += "received" }
    }
    loader.loadBanner(BackfillConfig(mapOf("admob" to GOOD_UNIT)), banner, { events += "loaded" }, { _, m -> events += m })
    idle()
    return banner
}

private fun registeredBanners(): List<*> =
    RefreshController::class.java.getDeclaredField("bannerRefs").apply { isAccessible = true }.get(RefreshController) as List<*>

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    @Test
    fun configIsClampedAndPersisted() {
        activatedLoader()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("io.adrop.BackfillRefreshConfig", Context.MODE_PRIVATE)
        BackfillRefreshConfig.update(true, 1_000, 50)
        // The interval of 1000 is raised to the 7000 floor, and the count of 50 is lowered to the
        // ceiling of 10. The clamped values are also what get written to the preferences.
        assertEquals(listOf(true, 7_000, 10), listOf(BackfillRefreshConfig.enabled, BackfillRefreshConfig.intervalMs, BackfillRefreshConfig.maxCount))
        assertEquals(7_000, prefs.getInt("refresh_interval", 0))
        assertEquals(10, prefs.getInt("refresh_maxCount", 0))
        BackfillRefreshConfig.update(null, 900_000, -1)
        // A null enabled flag becomes false. 900000 is lowered to the 300000 ceiling and -1 is
        // raised to 0, so intervals stay within 7000 to 300000 and counts within 0 to 10.
        assertEquals(listOf(false, 300_000, 0), listOf(BackfillRefreshConfig.enabled, BackfillRefreshConfig.intervalMs, BackfillRefreshConfig.maxCount))
        // The default passed here is true, so reading false proves that false was actually
        // written.
        assertFalse(prefs.getBoolean("refresh_enabled", true))
    }

    @Test
    fun releaseHandlerTearsDownTheBannerAndItsRefreshEntry() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = loadRefreshableBanner(activity, mutableListOf())
        val adView = banner.getChildAt(0) as AdView
        assertEquals(1, registeredBanners().size)
        // Release destroys the AdView, empties the banner, removes the banner from the refresh
        // list and marks its backfill session as disposed.
        AdropBackfillBridge.getBannerReleaseHandler()!!(banner, true)
        assertTrue(adView.isDestroyed)
        assertEquals(0, banner.childCount)
        assertTrue(registeredBanners().isEmpty())
        assertTrue((AdropBackfillBridge.getBannerBackfillSession(banner) as BannerBackfillSession).disposed)
    }

    @Test
    fun aRefreshCancelledBeforeItsPostedLoadRunsLoadsNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = loadRefreshableBanner(activity, mutableListOf())
        val shown = banner.getChildAt(0)
        val ref = registeredBanners().single() as WeakBannerRef
        // A refresh is identified by its request ID, so a later cancel can refer to that request.
        val requestId = UUID.randomUUID()
        var completed = false
        // The refresh timer asks from its own thread; the banner is released before the load runs.
        Thread { ref.refreshAd(GOOD_UNIT, requestId) { _, _ -> completed = true } }.apply { start(); join() }
        // The cancel arrives after refreshAd has returned but before its posted load runs. When
        // the looper drains, the original view remains the only child and the completion callback
        // never runs.
        ref.cancelRequest(requestId)
        idle()
        assertEquals(listOf(shown), (0 until banner.childCount).map { banner.getChildAt(it) })
        assertFalse(completed)
    }

    @Test
    fun refreshWithRefreshOffRegistersNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val loader = activatedLoader()
        AdropBackfillBridge.getRefreshConfigHandler()!!(false, 7_000, 3)
        val banner = AdropBanner(activity, "banner")
        loader.loadBanner(BackfillConfig(mapOf("admob" to GOOD_UNIT)), banner, {}, { _, _ -> })
        idle()
        // The banner still loads and shows its AdView.
        assertEquals(1, banner.childCount)
        // With refresh off, no registered reference points at this banner.
        assertTrue(registeredBanners().none { (it as WeakBannerRef).bannerRef.get() === banner })
    }
}

/**
 * Its own sandbox (the library's classes instrumented, so their clock is Robolectric's), so that
 * activate's lifecycle tracking is registered on this test's Application: keep one test here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.adrop.adrop_ads_backfill"])
class RefreshCycleTest {
    /**
     * Flow: both ads load and the native ad is bound to a view. Then the activity pauses, eleven
     * minutes pass and it resumes, after which both ads must have been replaced in place.
     */
    @Test
    fun expiredBannerAndNativeAdAreRefreshedInPlaceOnReturnToForeground() {
        val events = mutableListOf<String>()
        val controller: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val banner = loadRefreshableBanner(activity, events)
        // The first AdView is kept so the test can check that it was destroyed and replaced.
        val first = banner.getChildAt(0) as AdView

        val nativeAd = AdropNativeAd(activity, "native")
        nativeAd.isBackfilled = true
        nativeAd.listener = object : AdropNativeAdListener {
            override fun onAdReceived(ad: AdropNativeAd) { events += "native received" }
        }
        AdropBackfillBridge.getLoader()!!.loadNative(BackfillConfig(mapOf("admob" to GOOD_UNIT)), nativeAd, {}, { _, m -> events += m })
        idle()
        val firstNative = AdropBackfillBridge.getBackfillNativeAd(nativeAd) as NativeAd
        val nativeView = AdropNativeAdView(activity)
        nativeView.addView(TextView(activity))
        activity.setContentView(nativeView)
        nativeView.layout(0, 0, 320, 200)
        nativeView.setNativeAd(nativeAd)
        // As in the native view tests, 200 ms lets the handler's delayed binding run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

        controller.pause()
        // Eleven minutes of simulated time pass while the activity is paused. The refresh is then
        // expected once the activity returns to the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        controller.resume()
        idle()

        val second = banner.getChildAt(0) as AdView
        assertEquals(1, banner.childCount)
        assertNotSame(first, second)
        assertTrue(first.isDestroyed)
        // The replacement AdView is the banner's only child and is visible. The old one has been
        // destroyed.
        assertEquals(View.VISIBLE, second.visibility)
        assertNotSame(firstNative, AdropBackfillBridge.getBackfillNativeAd(nativeAd))
        assertEquals("<admob-native-refreshed />", nativeAd.adData!!.creativeId)
        // The refreshed native ad takes a new creative ID, and its txId is set to the new ad
        // data's id.
        assertEquals(nativeAd.adData!!.id, nativeAd.txId)
        // The first loads report only through the loader callbacks, so "loaded" comes from the
        // banner's initial load. The two "received" listener events come from the refreshes, the
        // native ad's first and then the banner's.
        assertEquals(listOf("loaded", "native received", "received"), events)
    }
}
