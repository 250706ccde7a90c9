/*
 * Abstracts a weakly held banner or native ad. A refresh scheduler can query its liveness, state
 * and view, start or cancel a refresh, and keep a timer.
 */
package io.adrop.adrop_ads_backfill.refresh

import android.view.View
import java.util.Timer
import java.util.UUID

interface RefreshableAdRef {
    val txId: String?
    val unitId: String?
    val isBackfilled: Boolean
    val refreshState: BannerRefreshState
    val admobUnitId: String?
    var timer: Timer?

    fun refreshAd(admobUnitId: String, requestId: UUID, completion: (Boolean, Any?) -> Unit)
    fun updateTxId(newTxId: String)
    fun cancelRequest(requestId: UUID)
    fun getView(): View?
    fun isAdAlive(): Boolean
}
