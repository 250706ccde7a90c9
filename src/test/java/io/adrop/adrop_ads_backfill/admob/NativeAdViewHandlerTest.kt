/*
 * Checks the native view handler the bridge holds after activation. When a backfilled AdMob native
 * ad is rendered into the host's AdropNativeAdView, the handler puts a NativeAdView between the
 * host view and its content. It maps the host's asset views onto that wrapper, puts a MediaView
 * inside the host media view and watches the ad. Destroying the view unwinds all of this. render
 * sets the ad and then advances the clock 200 ms, so the handler's delayed binding work runs. A
 * second test shows that an ad whose stored network ad is not an AdMob NativeAd is refused and the
 * view is left untouched.
 */
package io.adrop.adrop_ads_backfill.admob

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import io.adrop.adrop_ads_backfill.GOOD_UNIT
import io.adrop.adrop_ads_backfill.activatedLoader
import io.adrop.adrop_ads_backfill.idle
import io.adrop.ads.AdropBackfillBridge
import io.adrop.ads.backfill.BackfillConfig
import io.adrop.ads.nativeAd.AdropMediaView
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.nativeAd.AdropNativeAdListener
import io.adrop.ads.nativeAd.AdropNativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeAdViewHandlerTest {
    private lateinit var activity: Activity
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        activatedLoader()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** The host's native view: one content child holding the asset views, laid out at 320x200. */
    private fun hostView(): Pair<AdropNativeAdView, View> {
        val view = AdropNativeAdView(activity)
        val content = LinearLayout(activity)
        view.headlineView = TextView(activity).also { content.addView(it) }
        view.callToActionView = TextView(activity).also { content.addView(it) }
        view.mediaView = AdropMediaView(activity).also { content.addView(it) }
        view.addView(content)
        activity.setContentView(view)
        // The view is measured and laid out at a fixed 320 by 200, so the host view has a definite
        // size before the ad is set on it.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 320, 200)
        return view to content
    }

    private fun render(view: AdropNativeAdView, ad: AdropNativeAd) {
        view.setNativeAd(ad)
        // idleFor moves the looper clock forward 200 ms and runs the tasks that become due. Plain
        // idle would not reach tasks that are posted with a delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun backfilledNativeAdIsWrappedBoundClickedAndReleased() {
        val ad = AdropNativeAd(activity, "native")
        ad.listener = object : AdropNativeAdListener {
            override fun onAdImpression(ad: AdropNativeAd) { events += "impression" }
            override fun onAdClicked(ad: AdropNativeAd) { events += "click" }
        }
        // The failure callback records only the message. An empty events list before the clicks
        // therefore also shows that the load succeeded.
        AdropBackfillBridge.getLoader()!!.loadNative(BackfillConfig(mapOf("admob" to GOOD_UNIT)), ad, {}, { _, m -> events += m })
        idle()
        val (view, content) = hostView()
        render(view, ad)

        val wrapper = view.getChildAt(0) as NativeAdView
        // The host's content layout is now the wrapper's child, so the tree runs host view, then
        // NativeAdView, then content.
        assertSame(content, wrapper.getChildAt(0))
        assertSame(view.headlineView, wrapper.headlineView)
        assertSame(view.callToActionView, wrapper.callToActionView)
        assertTrue(view.mediaView!!.getChildAt(0) is MediaView)
        assertSame(AdropBackfillBridge.getBackfillNativeAd(ad), wrapper.nativeAd)
        assertSame(ad, view.watchedAd)

        // A click on the host view reaches the network ad. The listener sees the impression from
        // binding first, then the click.
        assertTrue(view.performClick())
        assertEquals(listOf("impression", "click"), events)

        view.destroy()
        assertTrue(wrapper.isDestroyed)
        // After destroy, the content is back as the host's only child. performClick now returns
        // false because no click listener is left on the host view.
        assertSame(content, view.getChildAt(0))
        assertEquals(1, view.childCount)
        assertFalse(view.performClick())
    }

    @Test
    fun aNativeAdWithoutAnAdMobAdIsRefused() {
        val ad = AdropNativeAd(activity, "native")
        // Stores a plain String as the backfill native ad, so canHandle sees something that is not
        // an AdMob NativeAd.
        AdropBackfillBridge.setBackfillNativeAd(ad, "not an AdMob ad")
        val (view, content) = hostView()
        assertFalse(AdropBackfillBridge.getNativeAdViewHandler()!!.canHandle(ad))
        render(view, ad)
        assertSame(content, view.getChildAt(0))
        assertEquals(1, view.childCount)
    }
}
