/*
 * Wires the Adrop ads SDK to Google Mobile Ads as its backfill source. One activate call registers
 * the first provider and sets itself as the bridge's loader. It then installs bridge handlers for
 * banner teardown, consent, WebView setup and refresh settings, and starts Mobile Ads and the
 * refresh controller. The four load overrides take the unit ID stored under "admob" in the config
 * and pass the request to each registered provider. Each outcome is reported through the caller's
 * success or failure callback. The provider list and the initialized flag are the shared state;
 * only activate locks, and the load methods read the list without locking.
 */
package io.adrop.adrop_ads_backfill

import android.webkit.CookieManager
import androidx.annotation.Keep
import com.google.android.gms.ads.MobileAds
import io.adrop.adrop_ads_backfill.admob.AdMobBackfillProvider
import io.adrop.adrop_ads_backfill.admob.AdmobNativeAdViewHandler
import io.adrop.adrop_ads_backfill.backfill.BannerBackfillSession
import io.adrop.adrop_ads_backfill.backfill.BannerBackfillSessions
import io.adrop.adrop_ads_backfill.consent.AdropUMPConsentManager
import io.adrop.adrop_ads_backfill.refresh.BackfillLogger
import io.adrop.adrop_ads_backfill.refresh.BackfillRefreshConfig
import io.adrop.adrop_ads_backfill.refresh.RefreshController
import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.backfill.BackfillConfig
import io.adrop.ads.backfill.BackfillFullscreenAdResult
import io.adrop.ads.backfill.BackfillLoader
import io.adrop.ads.backfill.BackfillRewardedAdResult
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.interstitial.AdropInterstitialAd
import io.adrop.ads.model.AdropAdData
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.rewardedAd.AdropRewardedAd
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Kept as a singleton so the bridge can hold it as its loader; all state lives in the fields below
 * and lasts for the whole process.
 */
@Keep
object AdropBackfill : BackfillLoader {

    /**
     * Exposed as a plain static field for Java callers; it becomes true only when the banner
     * release handler was installed without throwing, and stays false before activation.
     */
    @JvmField
    var bannerTeardownSupported: Boolean = false
    /**
     * Volatile so the unlocked check at the top of activate sees a write made inside the lock on
     * another thread.
     */
    @Volatile
    private var initialized = false
    /**
     * Copy-on-write so the load methods can iterate it while registerProvider adds to it, without
     * a lock.
     */
    private val providers = CopyOnWriteArrayList<BackfillProvider>()

    /**
     * Safe to call repeatedly; the work runs once, and a second caller that arrives mid-activation
     * blocks on the lock and then returns.
     */
    @JvmStatic
    fun activate() {
        if (initialized) return
        synchronized(this) {
            // Rechecked under the lock because another thread may have finished activation between
            // the first check and acquiring the lock.
            if (initialized) return
            // Must run before the loader is set, so a bridge load never finds an empty provider
            // list.
            registerProvider(AdMobBackfillProvider())
            AdropBackfillBridge.setLoader(this)
            try {
                // On disposal the session from BannerBackfillSessions is released and then marked
                // disposed; otherwise only the session the bridge holds is released, and nothing
                // happens if that is missing or of another type.
                AdropBackfillBridge.setBannerReleaseHandler { banner, disposal ->
                    if (disposal) {
                        val session = BannerBackfillSessions.getSession(banner)
                        session.release(banner)
                        session.disposed = true
                    } else {
                        (AdropBackfillBridge.getBannerBackfillSession(banner) as? BannerBackfillSession)
                            ?.release(banner)
                    }
                }
                // Set only after the handler call returned, so a throw from the bridge call leaves
                // the flag false.
                bannerTeardownSupported = true
            } catch (_: Throwable) {
                // Any Throwable is swallowed here, as in the blocks below, so one failing bridge
                // call does not stop the remaining setup or the final flag write.
                bannerTeardownSupported = false
            }
            try {
                AdropBackfillBridge.setBackfillSdkVersion("1.12.1")
            } catch (_: Throwable) { }
            try {
                // This block catches only Error subclasses, unlike its neighbours.
                AdropBackfillBridge.setConsentManager(AdropUMPConsentManager)
            } catch (_: Error) { }
            try {
                // With no context Mobile Ads is never initialized here, and consent is not
                // propagated at startup.
                val ctx = AdropBackfillBridge.getContext()
                if (ctx != null) {
                    // The callback runs when Mobile Ads finishes initializing, not during
                    // activate.
                    MobileAds.initialize(ctx) { initStatus ->
                        for ((adapterClass, status) in initStatus.adapterStatusMap) {
                            // Logs one line per adapter, e.g. "Adapter X -> READY / ok /
                            // latency=12ms".
                            BackfillLogger.d(
                                "Adapter $adapterClass -> ${status.initializationState} / " +
                                    "${status.description} / latency=${status.latency}ms"
                            )
                        }
                        // Runs only after adapter initialization has completed, inside the same
                        // callback.
                        AdropUMPConsentManager.propagateConsentOnStartup(ctx)
                    }
                }
            } catch (_: Throwable) { }
            try {
                // Each WebView passed in gets JavaScript, DOM storage and autoplay without a
                // gesture turned on before it is registered with Mobile Ads.
                AdropBackfillBridge.setWebViewRegisterHandler { webView ->
                    val ws = webView.settings
                    ws.javaScriptEnabled = true
                    ws.domStorageEnabled = true
                    ws.mediaPlaybackRequiresUserGesture = false
                    // A cookie failure is contained so the WebView is still registered on the next
                    // line.
                    try {
                        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
                    } catch (_: Exception) { }
                    MobileAds.registerWebView(webView)
                }
            } catch (_: Throwable) { }
            try {
                // Forwards the enabled flag and both intervals unchanged; any checks on them are
                // up to BackfillRefreshConfig.
                AdropBackfillBridge.setRefreshConfigHandler { enabled, intervalSec, minIntervalSec ->
                    BackfillRefreshConfig.update(enabled, intervalSec, minIntervalSec)
                }
                // Skipped if installing the handler throws, because both calls share one try
                // block.
                RefreshController.start()
            } catch (_: Throwable) { }
            // Written last, so until every step above has run, a concurrent activate still waits
            // on the lock rather than returning early.
            initialized = true
        }
    }

    /**
     * Only the first provider ever added is kept; each later call returns without changing the
     * list or touching the bridge.
     */
    @JvmStatic
    fun registerProvider(provider: BackfillProvider) {
        // Providers are unique per type; every provider is of the "admob" type.
        if (providers.isNotEmpty()) {
            return
        }
        providers.add(provider)
        // The type registration and native view handler are installed once, together with the
        // single accepted provider.
        AdropBackfillBridge.registerProviderType("admob")
        AdropBackfillBridge.registerNativeAdViewHandler(AdmobNativeAdViewHandler())
    }

    /**
     * Every provider is matched with the same "admob" entry, so the result is empty when that key
     * is absent, e.g. configs {"admob": "u1"} gives [(provider, "u1")].
     */
    private fun getMatchingProviders(config: BackfillConfig): List<Pair<BackfillProvider, String>> {
        val result = mutableListOf<Pair<BackfillProvider, String>>()
        for (provider in providers) {
            val unitId = config.configs["admob"] ?: continue
            result.add(provider to unitId)
        }
        return result
    }

    /**
     * Callers check that the list is non-empty first; an empty list would reach the loop, start no
     * load and never call back.
     */
    private fun loadFromProviders(
        matchingProviders: List<Pair<BackfillProvider, String>>,
        load: (BackfillProvider, String, (AdropAdData) -> Unit, (Int, String) -> Unit) -> Unit,
        onSuccess: (AdropAdData) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        // With one provider its own error code and message pass straight through to onFailure.
        if (matchingProviders.size == 1) {
            val (provider, unitId) = matchingProviders.first()
            load(provider, unitId, onSuccess, onFailure)
        } else {
            // With several providers the first success wins and later successes are dropped.
            val winner = AtomicBoolean(false)
            val failCount = AtomicInteger(0)
            val totalProviders = matchingProviders.size

            for ((provider, unitId) in matchingProviders) {
                load(provider, unitId,
                    { adData ->
                        if (winner.compareAndSet(false, true)) {
                            onSuccess(adData)
                        }
                    },
                    { _, _ ->
                        if (failCount.incrementAndGet() == totalProviders && !winner.get()) {
                            // Failure is reported only once every provider has failed, with code 0
                            // and a generic message. For example, three providers failing in turn
                            // report on the third failure, and only if none succeeded meanwhile.
                            onFailure(0, "Backfill provider ad load failed")
                        }
                    }
                )
            }
        }
    }

    /**
     * Same first-success and all-failed rules as loadFromProviders, for interstitial results.
     */
    private fun loadFullscreenFromProviders(
        matchingProviders: List<Pair<BackfillProvider, String>>,
        load: (BackfillProvider, String, (BackfillFullscreenAdResult) -> Unit, (Int, String) -> Unit) -> Unit,
        onSuccess: (BackfillFullscreenAdResult) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        if (matchingProviders.size == 1) {
            val (provider, unitId) = matchingProviders.first()
            load(provider, unitId, onSuccess, onFailure)
        } else {
            val winner = AtomicBoolean(false)
            val failCount = AtomicInteger(0)
            val totalProviders = matchingProviders.size

            for ((provider, unitId) in matchingProviders) {
                load(provider, unitId,
                    { result ->
                        if (winner.compareAndSet(false, true)) {
                            onSuccess(result)
                        }
                    },
                    { _, _ ->
                        if (failCount.incrementAndGet() == totalProviders && !winner.get()) {
                            onFailure(0, "Backfill provider ad load failed")
                        }
                    }
                )
            }
        }
    }

    /**
     * Same first-success and all-failed rules as loadFromProviders, for rewarded results.
     */
    private fun loadRewardedFromProviders(
        matchingProviders: List<Pair<BackfillProvider, String>>,
        load: (BackfillProvider, String, (BackfillRewardedAdResult) -> Unit, (Int, String) -> Unit) -> Unit,
        onSuccess: (BackfillRewardedAdResult) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        if (matchingProviders.size == 1) {
            val (provider, unitId) = matchingProviders.first()
            load(provider, unitId, onSuccess, onFailure)
        } else {
            val winner = AtomicBoolean(false)
            val failCount = AtomicInteger(0)
            val totalProviders = matchingProviders.size

            for ((provider, unitId) in matchingProviders) {
                load(provider, unitId,
                    { result ->
                        if (winner.compareAndSet(false, true)) {
                            onSuccess(result)
                        }
                    },
                    { _, _ ->
                        if (failCount.incrementAndGet() == totalProviders && !winner.get()) {
                            onFailure(0, "Backfill provider ad load failed")
                        }
                    }
                )
            }
        }
    }

    /**
     * The cast assumes each registered provider is an AdMobBackfillProvider; any other type would
     * throw here.
     */
    override fun loadBanner(
        config: BackfillConfig,
        banner: AdropBanner,
        onSuccess: (AdropAdData) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        val matchingProviders = getMatchingProviders(config)
        if (matchingProviders.isEmpty()) {
            // Reported without contacting any provider when the config has no "admob" entry.
            onFailure(0, "No backfill unit ID found")
            return
        }
        loadFromProviders(matchingProviders,
            { provider, unitId, success, failure ->
                (provider as AdMobBackfillProvider).loadBanner(unitId, banner, success, failure)
            },
            onSuccess,
            onFailure
        )
    }

    /**
     * Same lookup and failure path as loadBanner, with an extra success step.
     */
    override fun loadNative(
        config: BackfillConfig,
        nativeAd: AdropNativeAd,
        onSuccess: (AdropAdData) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        val matchingProviders = getMatchingProviders(config)
        if (matchingProviders.isEmpty()) {
            onFailure(0, "No backfill unit ID found")
            return
        }
        loadFromProviders(matchingProviders,
            { provider, unitId, success, failure ->
                (provider as AdMobBackfillProvider).loadNative(unitId, nativeAd, success, failure)
            },
            { adData ->
                // The provider's native ad is attached to the Adrop native ad before the caller's
                // onSuccess runs, so the caller sees the two already linked.
                AdropBackfillBridge.setBackfillNativeAd(nativeAd, adData.providerNativeAd)
                onSuccess(adData)
            },
            onFailure
        )
    }

    /**
     * Same lookup, no-unit failure and provider cast as loadBanner, using the fullscreen result
     * type.
     */
    override fun loadInterstitial(
        config: BackfillConfig,
        interstitialAd: AdropInterstitialAd,
        onSuccess: (BackfillFullscreenAdResult) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        val matchingProviders = getMatchingProviders(config)
        if (matchingProviders.isEmpty()) {
            onFailure(0, "No backfill unit ID found")
            return
        }
        loadFullscreenFromProviders(matchingProviders,
            { provider, unitId, success, failure ->
                (provider as AdMobBackfillProvider).loadInterstitial(unitId, interstitialAd, success, failure)
            },
            onSuccess,
            onFailure
        )
    }

    /**
     * Same lookup, no-unit failure and provider cast as loadBanner, using the rewarded result
     * type.
     */
    override fun loadRewarded(
        config: BackfillConfig,
        rewardedAd: AdropRewardedAd,
        onSuccess: (BackfillRewardedAdResult) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        val matchingProviders = getMatchingProviders(config)
        if (matchingProviders.isEmpty()) {
            onFailure(0, "No backfill unit ID found")
            return
        }
        loadRewardedFromProviders(matchingProviders,
            { provider, unitId, success, failure ->
                (provider as AdMobBackfillProvider).loadRewarded(unitId, rewardedAd, success, failure)
            },
            onSuccess,
            onFailure
        )
    }
}
