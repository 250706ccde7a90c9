/*
 * Holds the mutable per-banner refresh bookkeeping next to an immutable RefreshConfigSnapshot, and
 * the limits that canRefresh checks come only from that snapshot. canRefresh combines those limits
 * with the counters and the loading flag, isStale reads the load timestamp, and reset clears the
 * per-creative state.
 */
package io.adrop.adrop_ads_backfill.refresh

import com.google.android.gms.ads.AdSize
import java.util.UUID

/**
 * Tracks refresh state and accounting for a single banner.
 */
class BannerRefreshState(
    /** Snapshot of the refresh configuration used to build this state. */
    val config: RefreshConfigSnapshot
) {
    // region Refresh measurement
    /** Number of refreshes performed. */
    var refreshCount: Int = 0

    /** Applied delay for the most recent/pending refresh. */
    var refreshDelay: Double = 0.0
    // endregion

    // region Request state
    /** `true` while a refresh request is in flight. */
    var loading: Boolean = false

    /** Timestamp (ms since epoch) of the last successful ad load, used for staleness. */
    var loadedAtMillis: Long? = null

    /** UUID identifying the currently in-flight request. */
    var requestId: UUID? = null
    // endregion

    // region Observation state
    /** Last known ad size. */
    var adSize: AdSize? = null

    /** `true` while the banner is considered to be on screen. */
    var viewable: Boolean = false

    /** `true` once an impression has been recorded for the current creative. */
    var impressionTracked: Boolean = false

    /** `true` while a refresh is pending. */
    var pendingRefresh: Boolean = false

    /** 현재 새로고침 상태 */
    var status: RefreshStatus = RefreshStatus.IDLE

    /** 최근 요청에 사용된 provider identifier */
    var adUnitId: String? = null

    /** 현재 등록 중인 배너 키 */
    var bannerKey: String? = null

    /** 다음 카운터 초기화를 건너뛸지 여부 */
    var skipNextCounterReset: Boolean = false

    // endregion

    /** Resets per-creative state when a fresh creative is accepted. */
    fun reset() {
        // loadedAtMillis, adSize, adUnitId and bannerKey are left untouched, so staleness is still
        // measured from the last successful load.
        refreshCount = 0
        refreshDelay = 0.0
        loading = false
        requestId = null
        pendingRefresh = false
        viewable = false
        impressionTracked = false
        skipNextCounterReset = false
        status = RefreshStatus.IDLE
    }

    /**
     * `true` when the last successful load is older than 10 minutes.
     */
    fun isStale(): Boolean {
        val loadedAt = loadedAtMillis ?: return false
        // The comparison is strictly greater than 600000 ms: a load exactly 10 minutes old is not
        // stale, and a missing timestamp is never stale.
        return System.currentTimeMillis() - loadedAt > 10 * 60 * 1000
    }

    /** `true` when another refresh may be scheduled. */
    fun canRefresh(): Boolean {
        // Example: with enabled true, maxCount 3 and refreshCount 3 this returns false; viewable,
        // pendingRefresh and skipNextCounterReset are not consulted here.
        if (!config.enabled) return false
        if (config.maxCount <= 0) return false
        if (refreshCount >= config.maxCount) return false
        if (loading) return false
        return true
    }
}
