/*
 * Defers a banner load until layout. loadAdMobBanner registers it when the banner is attached but
 * has no size, and it loads with the stored unit id and callbacks.
 */
package io.adrop.adrop_ads_backfill.backfill

import android.view.ViewTreeObserver
import io.adrop.ads.banner.AdropBanner

/**
 * 글로벌 레이아웃 리스너 (배너가 attach되었지만 크기가 0인 경우)
 */
internal class BackfillBannerLayoutListener(
    private val banner: AdropBanner,
    private val adapter: BackfillBannerAdapter,
    private val admobUnitId: String,
    private val onSuccess: (String) -> Unit,
    private val onFailure: (Int, String) -> Unit
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * The listener removes itself before loading because global layout can fire many times, so
     * only one load is started.
     */
    override fun onGlobalLayout() {
        // 리스너 제거
        banner.viewTreeObserver.removeOnGlobalLayoutListener(this)
        
        // 이제 크기가 결정되었으므로 로드
        adapter.loadAdMobBannerInternal(admobUnitId, banner, onSuccess, onFailure)
    }
}
