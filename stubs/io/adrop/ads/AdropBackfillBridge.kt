/*
 * Stand-in for the Adrop ads SDK's backfill bridge (the host program, not served). It only keeps
 * what the backfill library registers on it, so the host's part can be played by an example or a
 * test: the loader, handlers, consent manager and per-ad backfill state.
 */
package io.adrop.ads

import android.app.Application
import android.webkit.WebView
import io.adrop.ads.backfill.BackfillLoader
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.consent.AdropConsentManager
import io.adrop.ads.model.AdropAdData
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.nativeAd.AdropNativeAdViewHandler
import java.util.Collections
import java.util.WeakHashMap

object AdropBackfillBridge {
    private var application: Application? = null
    private var backfillLoader: BackfillLoader? = null
    private var releaseHandler: ((AdropBanner, Boolean) -> Unit)? = null
    private var webViewHandler: ((WebView) -> Unit)? = null
    private var refreshHandler: ((Boolean?, Int?, Int?) -> Unit)? = null
    private var consent: AdropConsentManager? = null
    private var nativeHandler: AdropNativeAdViewHandler? = null
    private val bannerSessions = Collections.synchronizedMap(WeakHashMap<AdropBanner, Any?>())
    private val backfillNativeAds = Collections.synchronizedMap(WeakHashMap<AdropNativeAd, Any?>())

    val providerTypes = mutableSetOf<String>()
    var backfillSdkVersion: String? = null
        private set

    fun setContext(context: Application?) { application = context }
    fun getContext(): Application? = application
    fun setLoader(loader: BackfillLoader) { backfillLoader = loader }
    fun getLoader(): BackfillLoader? = backfillLoader
    fun setBackfillSdkVersion(version: String) { backfillSdkVersion = version }
    fun registerProviderType(type: String) { providerTypes.add(type) }

    fun setBannerReleaseHandler(handler: (AdropBanner, Boolean) -> Unit) { releaseHandler = handler }
    fun getBannerReleaseHandler(): ((AdropBanner, Boolean) -> Unit)? = releaseHandler
    fun getBannerBackfillSession(banner: AdropBanner): Any? = bannerSessions[banner]
    fun setBannerBackfillSession(banner: AdropBanner, session: Any?) { bannerSessions[banner] = session }

    fun setConsentManager(manager: AdropConsentManager) { consent = manager }
    fun getConsentManager(): AdropConsentManager? = consent
    fun setWebViewRegisterHandler(handler: (WebView) -> Unit) { webViewHandler = handler }
    fun getWebViewRegisterHandler(): ((WebView) -> Unit)? = webViewHandler
    fun setRefreshConfigHandler(handler: (Boolean?, Int?, Int?) -> Unit) { refreshHandler = handler }
    fun getRefreshConfigHandler(): ((Boolean?, Int?, Int?) -> Unit)? = refreshHandler

    fun registerNativeAdViewHandler(handler: AdropNativeAdViewHandler) { nativeHandler = handler }
    fun getNativeAdViewHandler(): AdropNativeAdViewHandler? = nativeHandler
    fun getBackfillNativeAd(ad: AdropNativeAd): Any? = backfillNativeAds[ad]
    fun setBackfillNativeAd(ad: AdropNativeAd, providerAd: Any?) { backfillNativeAds[ad] = providerAd }

    /** The host takes refreshed data only for an ad that is still backfilled; it becomes the ad's data and txId. */
    fun updateNativeAdData(ad: AdropNativeAd, data: AdropAdData): Boolean {
        if (!ad.isBackfilled) return false
        ad.adData = data
        ad.txId = data.id
        return true
    }
}
