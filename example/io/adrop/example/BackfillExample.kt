/*
 * The library's start, run under Robolectric: it plays the host SDK's part. It hands the bridge
 * the Application, activates the backfill, then asks the loader the bridge now holds for a banner,
 * a native, an interstitial (shown) and a rewarded ad (shown), once with a good AdMob unit and once
 * with a config lacking "admob", printing each result.
 *
 * Run: mvn -q -Pexample test
 */
package io.adrop.example

import android.app.Activity
import android.os.Looper
import io.adrop.adrop_ads_backfill.AdropBackfill
import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.backfill.BackfillConfig
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.interstitial.AdropInterstitialAd
import io.adrop.ads.interstitial.AdropInterstitialAdListener
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.rewardedAd.AdropRewardedAd
import io.adrop.ads.rewardedAd.AdropRewardedAdListener
import io.adrop.ads.rewardedAd.AdropServerSideVerificationOptions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackfillExample {
    @Test
    fun run() {
        // The bridge needs the Application before activate runs, because activate is what puts the
        // loader on the bridge. If no loader was installed, getLoader returns null and the `!!`
        // throws here.
        AdropBackfillBridge.setContext(RuntimeEnvironment.getApplication())
        AdropBackfill.activate()
        val loader = AdropBackfillBridge.getLoader()!!
        // setup() takes a real Activity through create, start and resume. The ad objects use it as
        // their context, and the show handlers present on it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each config maps a network name to its unit ID. The second config has no "admob" key, so
        // every format fails straight away with code 0 and the message "No backfill unit ID
        // found", without waiting on the looper.
        val configs = listOf(
            "good unit" to BackfillConfig(mapOf("admob" to "ca-app-pub-3940256099942544/6300978111")),
            "no admob" to BackfillConfig(mapOf("other" to "x"))
        )
        for ((label, config) in configs) {
            // A curried helper: failed("banner") returns a (code, message) callback that prints
            // with both this config's label and the format's name, so the four loads can be told
            // apart in the output.
            val failed = { format: String -> { code: Int, message: String -> println("[$label] $format failed: $code $message") } }
            loader.loadBanner(config, AdropBanner(activity, "banner"),
                { println("[$label] banner loaded: type=${it.type} creative=${it.creativeId}") }, failed("banner"))
            loader.loadNative(config, AdropNativeAd(activity, "native"),
                { println("[$label] native loaded: type=${it.type} headline=${it.headline} body=${it.body}") }, failed("native"))
            val interstitial = AdropInterstitialAd(activity, "interstitial")
            interstitial.interstitialAdListener = object : AdropInterstitialAdListener {
                override fun onAdDidPresentFullScreen(ad: AdropInterstitialAd) = println("[$label] interstitial presented")
                override fun onAdDidDismissFullScreen(ad: AdropInterstitialAd) = println("[$label] interstitial dismissed")
            }
            // The ad is shown from inside its own success callback, on the same activity. The
            // listener set above prints the present and dismiss events that follow.
            loader.loadInterstitial(config, interstitial, { result ->
                println("[$label] interstitial loaded: type=${result.adData.type}")
                result.showHandler(activity)
            }, failed("interstitial"))
            val rewarded = AdropRewardedAd(activity, "rewarded")
            rewarded.serverSideVerificationOptions = AdropServerSideVerificationOptions("user-1", "data")
            rewarded.rewardedAdListener = object : AdropRewardedAdListener {
                override fun onAdDidDismissFullScreen(ad: AdropRewardedAd) = println("[$label] rewarded dismissed")
            }
            loader.loadRewarded(config, rewarded, { result ->
                println("[$label] rewarded loaded: type=${result.adData.type}")
                // showHandler comes back with a generic function type. The rewarded one also takes
                // a reward callback of (type, amount), so it is cast before it is called. If the
                // handler has a different arity, the cast fails at run time.
                @Suppress("UNCHECKED_CAST")
                (result.showHandler as (Activity, (Int, Int) -> Unit) -> Unit)(activity) { type, amount ->
                    println("[$label] reward earned: type=$type amount=$amount")
                }
            }, failed("rewarded"))
            // Successful loads and shows finish through tasks posted to the main looper. Draining
            // it here makes this config's results print before the next config's loads begin.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
