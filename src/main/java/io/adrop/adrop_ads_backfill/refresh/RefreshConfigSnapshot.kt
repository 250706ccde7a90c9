/*
 * Immutable copy of the enabled flag, the interval and the maxCount limit for one banner.
 */
package io.adrop.adrop_ads_backfill.refresh

/**
 * Refresh configuration snapshot used by a [BannerRefreshState].
 */
data class RefreshConfigSnapshot(
    val enabled: Boolean,
    val intervalMs: Int,
    val maxCount: Int
)
