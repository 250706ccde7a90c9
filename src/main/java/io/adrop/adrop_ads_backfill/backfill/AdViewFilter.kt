/*
 * A predicate object that embedAdMobBanner uses to find any child view that is an AdView.
 */
package io.adrop.adrop_ads_backfill.backfill

import android.view.View
import com.google.android.gms.ads.AdView

/**
 * AdView 필터링을 위한 내부 filter 객체
 */
internal object AdViewFilter : (View) -> Boolean {
    override fun invoke(view: View): Boolean = view is AdView
}
