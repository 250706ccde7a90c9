/*
 * Holds the process-wide banner refresh settings, loads them from SharedPreferences when the
 * object is first touched, and rewrites them on every update call. The three fields are volatile,
 * so a value written by update on one thread is visible to readers on other threads. When the
 * bridge has no context, the settings live only in memory.
 */
package io.adrop.adrop_ads_backfill.refresh

import android.content.Context
import android.content.SharedPreferences
import io.adrop.ads.AdropBackfillBridge

/**
 * Configuration manager for Backfill provider refresh settings.
 * Persisted in SharedPreferences.
 */
object BackfillRefreshConfig {
    @Volatile
    var enabled: Boolean = false

    @Volatile
    var intervalMs: Int = 30000 // 30 seconds default

    @Volatile
    var maxCount: Int = 3 // 3 refreshes default

    /**
     * Re-evaluated on each access; yields null if the bridge has no context or the lookup throws,
     * and then loading and saving are skipped.
     */
    private val prefs: SharedPreferences?
        get() = try {
            AdropBackfillBridge.getContext()?.getSharedPreferences(
                "io.adrop.BackfillRefreshConfig",
                Context.MODE_PRIVATE
            )
        } catch (e: Exception) {
            null
        }

    init {
        // Load from SharedPreferences
        prefs?.let {
            enabled = it.getBoolean("refresh_enabled", false)
            // Stored values of zero or below, including absent keys, fall back to the 30000 ms and
            // 3 defaults; stored values are not clamped here.
            intervalMs = it.getInt("refresh_interval", 0)
                .let { v -> if (v > 0) v else 30000 }
            maxCount = it.getInt("refresh_maxCount", 0)
                .let { v -> if (v > 0) v else 3 }
        }
    }

    /// Updates the refresh configuration.
    ///
    /// - Parameters:
    ///   - enabled: Whether auto-refresh is enabled (default: false)
    ///   - intervalMs: Refresh interval in milliseconds (default: 30000)
    ///   - maxCount: Maximum refresh count (default: 3)
    fun update(enabled: Boolean?, intervalMs: Int?, maxCount: Int?) {
        this.enabled = enabled ?: false
        // Clamp interval to 7s ~ 5min
        this.intervalMs = (intervalMs ?: 30000).coerceIn(7_000, 300_000)
        this.maxCount = (maxCount ?: 3).coerceIn(0, 10)

        // Persist to SharedPreferences
        prefs?.edit()?.apply {
            putBoolean("refresh_enabled", this@BackfillRefreshConfig.enabled)
            putInt("refresh_interval", this@BackfillRefreshConfig.intervalMs)
            putInt("refresh_maxCount", this@BackfillRefreshConfig.maxCount)
            apply()
        }

        BackfillLogger.log(
            "[BackfillRefreshConfig] Updated: enabled=${this.enabled}, interval=${this.intervalMs}ms, maxCount=${this.maxCount}"
        )
    }
}
