/*
 * Calls AdMobAdapter's mediation entry points directly, without the bridge. Each load gets a
 * configuration whose "parameter" server value holds the unit ID, plus a load callback that
 * records "loaded" or "failed <message>". On success that callback returns a recorder proxy as the
 * event callback, and the recorder logs every call the adapter makes on it. One events list
 * therefore shows the ordered life cycle from load through show and close. idle drains the main
 * looper between steps because loads and shows complete on it.
 */
package io.adrop.adrop_ads_backfill.admob.adapter

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper
import io.adrop.adrop_ads_backfill.GOOD_UNIT
import io.adrop.adrop_ads_backfill.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AdMobAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private val adapter = AdMobAdapter()

    /** A mediation-side callback that records each call by method name. */
    private inline fun <reified T> recorder(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        events += method.name + (args?.firstOrNull()?.let { a -> if (a is AdError) " ${a.message}" else "" } ?: "")
        null
    } as T

    /** The mediation SDK's load callback: records the outcome and hands back the event callback. */
    private fun <A, C> loadCallback(eventCallback: C, onAd: (A) -> Unit = {}) = object : MediationAdLoadCallback<A, C> {
        // Returning the event callback follows the mediation contract: the adapter gets it back
        // from onSuccess and reports later events through it.
        override fun onSuccess(ad: A): C { events += "loaded"; onAd(ad); return eventCallback }
        override fun onFailure(error: AdError) { events += "failed ${error.message}" }
    }

    /**
     * A null unit is stored under "parameter" as null, so the adapter sees the ID as missing.
     */
    private fun params(unit: String?) = Bundle().apply { putString("parameter", unit) }

    @Test
    fun initializesAndReportsVersions() {
        adapter.initialize(activity, recorder<InitializationCompleteCallback>(), emptyList())
        assertEquals(listOf("onInitializationSucceeded"), events)
        // The adapter reports version 1.0.0.
        assertEquals(listOf(1, 0, 0), adapter.versionInfo.run { listOf(majorVersion, minorVersion, microVersion) })
    }

    @Test
    fun bannerLoadsAnAdViewOfTheRequestedSize() {
        var view: android.view.View? = null
        adapter.loadBannerAd(MediationBannerAdConfiguration(activity, params(GOOD_UNIT), AdSize.BANNER),
            loadCallback(recorder()) { view = it.view })
        idle()
        assertEquals(listOf("loaded"), events)
        assertEquals(AdSize.BANNER, (view as AdView).adSize)
    }

    @Test
    fun interstitialLoadsAndShows() {
        var ad: MediationInterstitialAd? = null
        adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(activity, params(GOOD_UNIT)),
            loadCallback(recorder<MediationInterstitialAdCallback>()) { ad = it })
        idle()
        ad!!.showAd(activity)
        idle()
        // This second show reuses an ad that has already been shown. It fails with the message
        // recorded at the end of the list instead of opening again.
        ad!!.showAd(activity)
        assertEquals(listOf("loaded", "onAdOpened", "reportAdImpression", "onAdClosed",
            "onAdFailedToShow Interstitial ad not ready or context is not Activity"), events)
    }

    @Test
    fun rewardedShowReportsVideoAndReward() {
        var ad: MediationRewardedAd? = null
        adapter.loadRewardedAd(MediationRewardedAdConfiguration(activity, params(GOOD_UNIT)),
            loadCallback(recorder<MediationRewardedAdCallback>()) { ad = it })
        idle()
        ad!!.showAd(activity)
        idle()
        // A rewarded show reports open, video start, impression, reward, video complete and close,
        // in that order.
        assertEquals(listOf("loaded", "onAdOpened", "onVideoStart", "reportAdImpression", "onUserEarnedReward",
            "onVideoComplete", "onAdClosed"), events)
    }

    @Test
    fun nativeLoadsAMapperWithTheAdsAssets() {
        var mapper: NativeAdMapper? = null
        adapter.loadNativeAdMapper(MediationNativeAdConfiguration(activity, params(GOOD_UNIT)),
            loadCallback(recorder()) { mapper = it })
        idle()
        assertEquals("Native ad $GOOD_UNIT", mapper!!.headline)
        // A delta of 0.0 makes this an exact comparison.
        assertEquals(4.5, mapper!!.starRating!!, 0.0)
        // The mapper handles clicks itself, which is why trackViews installs its own overlay view.
        assertTrue(mapper!!.overrideClickHandling)
        val container = android.widget.FrameLayout(activity)
        mapper!!.trackViews(container, emptyMap(), emptyMap())
        // trackViews adds exactly one child to the container.
        assertEquals(1, container.childCount)
        // Rebinding untracks and tracks again: the old overlay goes, one stays.
        mapper!!.untrackView(container)
        mapper!!.trackViews(container, emptyMap(), emptyMap())
        assertEquals(1, container.childCount)
    }

    @Test
    fun missingOrMalformedUnitIdsAreRefusedBeforeLoading() {
        // There are three bad inputs. A null unit fails with "Missing ad unit ID", while a
        // truncated ID and an ID with a trailing space both fail the format check.
        for (unit in listOf(null, "ca-app-pub-123", "$GOOD_UNIT ")) {
            adapter.loadBannerAd(MediationBannerAdConfiguration(activity, params(unit), AdSize.BANNER), loadCallback(recorder()))
            adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(activity, params(unit)), loadCallback(recorder()))
            adapter.loadRewardedAd(MediationRewardedAdConfiguration(activity, params(unit)), loadCallback(recorder()))
            adapter.loadNativeAdMapper(MediationNativeAdConfiguration(activity, params(unit)), loadCallback(recorder()))
        }
        // There is no idle call, so every refusal is synchronous. Four formats times three units
        // gives 4 "missing" failures (for null) followed by 8 "format" failures.
        assertEquals(List(4) { "failed Missing ad unit ID" } + List(8) { "failed Invalid ad unit ID format" }, events)
    }
}
