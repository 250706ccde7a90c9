/*
 * Routes backfill ad requests from the core SDK to partner providers. activate() must run first:
 * it registers the default AdMob provider and hands the singleton to the bridge as its loader.
 * Providers sit in a shared list keyed by providerKey. Each banner or native load pairs every
 * provider whose key appears in config.configs with its unit id, then loadFromProviders calls them
 * all and reports the first success, or one failure once every provider has failed.
 */
package io.adrop.adrop_ads_backfill

import android.content.Context
import io.adrop.adrop_ads_backfill.admob.AdMobBackfillProvider
import io.adrop.adrop_ads_backfill.admob.AdmobNativeAdViewHandler
import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.backfill.BackfillConfig
import io.adrop.ads.backfill.BackfillLoader
import io.adrop.ads.banner.AdropBanner
import io.adrop.ads.model.AdropAdData
import io.adrop.ads.nativeAd.AdropNativeAd
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * AdropAdsBackfill - 파트너 SDK backfill 로딩 모듈
 *
 * 사용법:
 *   AdropAdsBackfill.activate()  // 파트너 SDK 로딩 활성화
 *   AdropAdsBackfill.registerProvider(customProvider)  // 커스텀 provider 등록
 */
class AdropAdsBackfill private constructor() : BackfillLoader {

    companion object {
        /**
         * The single loader handed to the bridge; it also serves as the lock object in activate().
         */
        private val instance = AdropAdsBackfill()
        /**
         * A copy-on-write list lets loads iterate over a snapshot while registerProvider adds
         * entries from another thread.
         */
        private val providers = CopyOnWriteArrayList<BackfillProvider>()
        @Volatile
        private var activated = false

        /**
         * 파트너 SDK backfill 로딩 활성화
         */
        @JvmStatic
        fun activate() {
            // Fast path on the volatile flag; the second check inside the lock stops two racing
            // callers from both registering.
            if (activated) return
            synchronized(instance) {
                if (activated) return
                // 기본 AdMob provider 등록
                registerProvider(AdMobBackfillProvider())
                // 코어 SDK에 로더 등록
                AdropBackfillBridge.setLoader(instance)
                // Set last, so a thread that sees true finds the provider and loader already
                // registered.
                activated = true
            }
        }

        /**
         * 커스텀 provider 등록
         */
        @JvmStatic
        fun registerProvider(provider: BackfillProvider) {
            // A provider whose providerKey is already present is silently ignored, so the first
            // registration for a key wins and the bridge calls run only for new keys.
            if (providers.none { it.providerKey == provider.providerKey }) {
                providers.add(provider)
                // 코어 SDK에 provider type 등록
                AdropBackfillBridge.registerProviderType(provider.providerKey)

                // 네이티브 광고 핸들러 등록
                AdropBackfillBridge.registerNativeAdViewHandler(
                    AdmobNativeAdViewHandler()
                )
            }
        }

        private fun loadFromProviders(
            matchedProviders: ArrayList<Pair<BackfillProvider, String>>,
            providerInvoker: (BackfillProvider, String, (AdropAdData) -> Unit, (Int, String) -> Unit) -> Unit,
            onSuccess: (AdropAdData) -> Unit,
            onFailure: (Int, String) -> Unit
        ) {
            // With one provider, the caller's callbacks are passed straight through, so its own
            // error code and message reach the caller rather than the generic message.
            if (matchedProviders.size == 1) {
                // 단일 provider는 직접 호출
                val (provider, unitId) = matchedProviders.first()
                providerInvoker(provider, unitId, onSuccess, onFailure)
                return
            }

            // resolved makes sure onSuccess fires at most once, and failCount counts failures
            // across all providers.
            val resolved = AtomicBoolean(false)
            val failCount = AtomicInteger(0)
            val total = matchedProviders.size

            for ((provider, unitId) in matchedProviders) {
                providerInvoker(provider, unitId,
                    { adData ->
                        if (resolved.compareAndSet(false, true)) {
                            onSuccess(adData)
                        }
                    },
                    { _, _ ->
                        val count = failCount.incrementAndGet()
                        // With total 3, the first two failures do nothing and the third reports,
                        // unless a success has already resolved the request.
                        if (count == total && !resolved.get()) {
                            onFailure(0, "All backfill providers failed")
                        }
                    }
                )
            }
        }
    }

    override fun loadBanner(
        config: BackfillConfig,
        banner: AdropBanner,
        context: Context,
        onSuccess: (AdropAdData) -> Unit,
        onFailure: (errorCode: Int, errorMessage: String) -> Unit
    ) {
        // 설정된 provider 중 등록된 것들로 매칭
        val matchedProviders = ArrayList<Pair<BackfillProvider, String>>()
        for (p in providers) {
            // Providers with no unit id in the config are skipped; the matched order follows
            // registration order.
            val unitId = config.configs[p.providerKey] ?: continue
            matchedProviders.add(Pair(p, unitId))
        }

        // No match fails at once with code 0, and no provider is called.
        if (matchedProviders.isEmpty()) {
            onFailure.invoke(0, "No backfill provider configured")
            return
        }

        // 복수 provider 동시 요청, 최초 성공 시 채택
        loadFromProviders(matchedProviders, { provider, unitId, onAdLoaded, onAdFailed ->
            provider.loadBanner(unitId, banner, context, onAdLoaded, onAdFailed)
        }, onSuccess, onFailure)
    }

    override fun loadNative(
        config: BackfillConfig,
        nativeAd: AdropNativeAd,
        context: Context,
        onSuccess: (AdropAdData) -> Unit,
        onFailure: (errorCode: Int, errorMessage: String) -> Unit
    ) {
        // 네이티브 광고도 동일 방식으로 처리
        val matchedProviders = ArrayList<Pair<BackfillProvider, String>>()
        for (p in providers) {
            val unitId = config.configs[p.providerKey] ?: continue
            matchedProviders.add(Pair(p, unitId))
        }

        if (matchedProviders.isEmpty()) {
            onFailure.invoke(0, "No backfill provider configured")
            return
        }

        // 복수 provider 동시 요청, 최초 성공 시 채택
        loadFromProviders(matchedProviders, { provider, unitId, onAdLoaded, onAdFailed ->
            provider.loadNative(unitId, nativeAd, context, onAdLoaded, onAdFailed)
        }, { adData ->
            AdropBackfillBridge.setBackfillNativeAd(nativeAd, adData.providerNativeAd)
            onSuccess(adData)
        }, onFailure)
    }
}
