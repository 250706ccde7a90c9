/*
 * Drives the backfill loader the way the host SDK does. activatedLoader gives the bridge the
 * Application, activates the library and fetches the loader. Each test then requests one or more
 * formats, drains the main looper with idle so that posted results run, and checks the returned
 * AdropAdData. The shared events list records listener calls and failures in the order they
 * arrive, so an assertion checks both which callbacks fired and their sequence. GOOD_UNIT, idle
 * and activatedLoader are reused by the other test files.
 */
package io.adrop.adrop_ads_backfill

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import io.adrop.adrop_ads_backfill.admob.AdmobNativeAdViewHandler
import io.adrop.adrop_ads_backfill.consent.AdropUMPConsentManager
import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.backfill.BackfillConfig
import io.adrop.ads.backfill.BackfillLoader
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.banner.AdropBannerListener
import io.adrop.ads.interstitial.AdropInterstitialAd
import io.adrop.ads.interstitial.AdropInterstitialAdListener
import io.adrop.ads.model.AdropAdData
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.rewardedAd.AdropRewardedAd
import io.adrop.ads.rewardedAd.AdropRewardedAdListener
import io.adrop.ads.rewardedAd.AdropServerSideVerificationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val GOOD_UNIT = "ca-app-pub-3940256099942544/6300978111"

/**
 * Runs what is queued on the main looper. Load results, listener events and show callbacks arrive
 * there, so most assertions come after a call to this.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Plays the host: gives the bridge this test's Application and activates the backfill. */
fun activatedLoader(): BackfillLoader {
    AdropBackfillBridge.setContext(RuntimeEnvironment.getApplication())
    AdropBackfill.activate()
    // activate is what installs the loader. Calling it again in every test's setUp re-points the
    // bridge at that test's Application.
    return AdropBackfillBridge.getLoader()!!
}

@RunWith(RobolectricTestRunner::class)
class BackfillLoadTest {
    private lateinit var loader: BackfillLoader
    private lateinit var activity: Activity
    private val admob = BackfillConfig(mapOf("admob" to GOOD_UNIT))
    private val events = mutableListOf<String>()
    /**
     * Each failure becomes one string, for example "fail 0 No backfill unit ID found". The
     * trailing Unit gives the lambda the Unit return type that the failure callback expects.
     */
    private val fail = { code: Int, message: String -> events += "fail $code $message"; Unit }

    @Before
    fun setUp() {
        loader = activatedLoader()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun activateInstallsEverythingOnTheBridge() {
        // The AdropBackfill object is itself the loader the bridge hands out.
        assertSame(AdropBackfill, loader)
        assertTrue("admob" in AdropBackfillBridge.providerTypes)
        assertTrue(AdropBackfillBridge.getNativeAdViewHandler() is AdmobNativeAdViewHandler)
        assertEquals("1.12.1", AdropBackfillBridge.backfillSdkVersion)
        assertSame(AdropUMPConsentManager, AdropBackfillBridge.getConsentManager())
        assertTrue(AdropBackfill.bannerTeardownSupported && AdropBackfillBridge.getBannerReleaseHandler() != null)
        assertTrue(AdropBackfillBridge.getWebViewRegisterHandler() != null && AdropBackfillBridge.getRefreshConfigHandler() != null)
    }

    @Test
    fun bannerEmbedsAnAdViewAndForwardsImpressions() {
        val banner = AdropBanner(activity, "banner")
        banner.listener = object : AdropBannerListener {
            override fun onAdImpression(banner: AdropBanner) { events += "impression" }
        }
        var data: AdropAdData? = null
        loader.loadBanner(admob, banner, { data = it }, fail)
        idle()
        // The type codes asserted in this file are 1 for banner, 4 for native, 2 for interstitial
        // and 3 for rewarded.
        assertEquals(1, data!!.type)
        assertEquals("admob", data!!.backfillAdNetwork)
        // The loaded AdView is placed into the banner as its first child.
        val adView = banner.getChildAt(0) as AdView
        assertEquals(GOOD_UNIT, adView.adUnitId)
        // An impression from the network view reaches the host's banner listener.
        assertEquals(listOf("impression"), events)
    }

    @Test
    fun nativeFillsTheFieldsAndAttachesTheNetworkAd() {
        val nativeAd = AdropNativeAd(activity, "native")
        var data: AdropAdData? = null
        loader.loadNative(admob, nativeAd, { data = it }, fail)
        idle()
        val networkAd = AdropBackfillBridge.getBackfillNativeAd(nativeAd) as NativeAd
        assertEquals(4, data!!.type)
        // The network's NativeAd is both stored on the bridge for the native ad and exposed in the
        // ad data. Later assertions copy its headline, call to action and first image URI into the
        // ad data fields.
        assertSame(networkAd, data!!.providerNativeAd)
        assertEquals(networkAd.headline, data!!.headline)
        assertEquals(networkAd.callToAction, data!!.callToAction)
        assertEquals(networkAd.images[0].uri.toString(), data!!.coverUrl)
        // For native ads, the creative ID is taken from the cover image URL.
        assertEquals(data!!.coverUrl, data!!.creativeId)
    }

    @Test
    fun interstitialShowsFiresEventsAndRestoresTheStatusBar() {
        val ad = AdropInterstitialAd(activity, "interstitial")
        ad.interstitialAdListener = object : AdropInterstitialAdListener {
            override fun onAdDidPresentFullScreen(ad: AdropInterstitialAd) { events += "present" }
            override fun onAdImpression(ad: AdropInterstitialAd) { events += "impression" }
            override fun onAdDidDismissFullScreen(ad: AdropInterstitialAd) { events += "dismiss" }
            override fun onAdFailedToShowFullScreen(ad: AdropInterstitialAd, errorCode: AdropErrorCode) { events += "not shown" }
        }
        // A known color is set so the test can watch it turn transparent while the ad is showing
        // and come back after dismissal.
        activity.window.statusBarColor = Color.RED
        var show: ((Activity) -> Unit)? = null
        loader.loadInterstitial(admob, ad, { result ->
            assertEquals(2, result.adData.type)
            show = result.showHandler
            result.showHandler(activity)
            // This check runs inside the success callback, while the ad is still presented.
            assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        }, fail)
        idle()
        // Once the looper drains, the full show cycle has run in order: present, impression,
        // dismiss.
        assertEquals(listOf("present", "impression", "dismiss"), events)
        assertEquals(Color.RED, activity.window.statusBarColor)
        // Shown again after dismissal: the used ad refuses, and the status bar comes back.
        show!!(activity)
        // A second show does not present again. It reports a failure to show, and it still leaves
        // the original color in place.
        assertEquals("not shown", events.last())
        assertEquals(Color.RED, activity.window.statusBarColor)
    }

    @Test
    fun rewardedShowReportsTheReward() {
        val ad = AdropRewardedAd(activity, "rewarded")
        // The custom data is null here. Only the user ID is passed for verification.
        ad.serverSideVerificationOptions = AdropServerSideVerificationOptions("user-1", null)
        ad.rewardedAdListener = object : AdropRewardedAdListener {
            override fun onAdDidDismissFullScreen(ad: AdropRewardedAd) { events += "dismiss" }
        }
        activity.window.statusBarColor = Color.BLUE
        loader.loadRewarded(admob, ad, { result ->
            assertEquals(3, result.adData.type)
            @Suppress("UNCHECKED_CAST")
            (result.showHandler as (Activity, (Int, Int) -> Unit) -> Unit)(activity) { type, amount ->
                events += "reward $type $amount"
            }
        }, fail)
        idle()
        // The reward is reported with type 0 and amount 1, before the dismiss event. The status
        // bar color is restored afterwards.
        assertEquals(listOf("reward 0 1", "dismiss"), events)
        assertEquals(Color.BLUE, activity.window.statusBarColor)
    }

    @Test
    fun aConfigWithoutAdmobFailsEveryFormatAtOnce() {
        val none = BackfillConfig(mapOf("other" to GOOD_UNIT))
        loader.loadBanner(none, AdropBanner(activity, "b"), { events += "ok" }, fail)
        loader.loadNative(none, AdropNativeAd(activity, "n"), { events += "ok" }, fail)
        loader.loadInterstitial(none, AdropInterstitialAd(activity, "i"), { events += "ok" }, fail)
        loader.loadRewarded(none, AdropRewardedAd(activity, "r"), { events += "ok" }, fail)
        // There is no idle before this check. A config without an "admob" key fails synchronously
        // in all four formats, with code 0.
        assertEquals(List(4) { "fail 0 No backfill unit ID found" }, events)
    }

    @Test
    fun aLoadErrorPassesItsCodeAndMessageThrough() {
        val bad = BackfillConfig(mapOf("admob" to "bad-unit"))
        val banner = AdropBanner(activity, "b")
        loader.loadBanner(bad, banner, { events += "ok" }, fail)
        loader.loadNative(bad, AdropNativeAd(activity, "n"), { events += "ok" }, fail)
        loader.loadInterstitial(bad, AdropInterstitialAd(activity, "i"), { events += "ok" }, fail)
        loader.loadRewarded(bad, AdropRewardedAd(activity, "r"), { events += "ok" }, fail)
        idle()
        // An invalid unit fails only after the looper runs, with code 1 and the bad unit ID in the
        // message. The banner is left without a child view.
        assertEquals(List(4) { "fail 1 Invalid ad unit ID: bad-unit" }, events)
        assertEquals(0, banner.childCount)
    }

    @Test
    fun interstitialWithoutContextFailsWithTheInternalCode() {
        loader.loadInterstitial(admob, AdropInterstitialAd(null, "i"), { events += "ok" }, fail)
        loader.loadRewarded(admob, AdropRewardedAd(null, "r"), { events += "ok" }, fail)
        // A full-screen ad with a null context fails synchronously, with code 1, before any
        // request is made.
        assertEquals(List(2) { "fail 1 Context is null" }, events)
    }
}
