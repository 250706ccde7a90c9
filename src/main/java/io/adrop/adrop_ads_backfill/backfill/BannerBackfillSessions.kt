/*
 * Returns the banner's BannerBackfillSession stored through AdropBackfillBridge, and creates and
 * stores a new one when none exists.
 */
package io.adrop.adrop_ads_backfill.backfill

import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.banner.AdropBanner

internal object BannerBackfillSessions {
    fun getSession(banner: AdropBanner): BannerBackfillSession {
        val existing = AdropBackfillBridge.getBannerBackfillSession(banner)
        // A stored value of any other type is replaced with a new session.
        if (existing is BannerBackfillSession) return existing
        val created = BannerBackfillSession()
        AdropBackfillBridge.setBannerBackfillSession(banner, created)
        return created
    }
}
