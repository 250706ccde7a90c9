/*
 * Stand-in for Google Mobile Ads' NativeAdView (not served): a real view that keeps its asset
 * views, records the bound ad's impression and reports a tap inside it as the ad's click.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, advertiserView, iconView, imageView;
    private MediaView mediaView;
    private NativeAd nativeAd;
    private boolean destroyed;

    public NativeAdView(Context context) { super(context); }

    public View getHeadlineView() { return headlineView; }
    public void setHeadlineView(View v) { headlineView = v; }
    public View getBodyView() { return bodyView; }
    public void setBodyView(View v) { bodyView = v; }
    public View getCallToActionView() { return callToActionView; }
    public void setCallToActionView(View v) { callToActionView = v; }
    public View getAdvertiserView() { return advertiserView; }
    public void setAdvertiserView(View v) { advertiserView = v; }
    public View getIconView() { return iconView; }
    public void setIconView(View v) { iconView = v; }
    public View getImageView() { return imageView; }
    public void setImageView(View v) { imageView = v; }
    public MediaView getMediaView() { return mediaView; }
    public void setMediaView(MediaView v) { mediaView = v; }
    public NativeAd getNativeAd() { return nativeAd; }
    public boolean isDestroyed() { return destroyed; }

    /**
     * Records the impression at once, while the real view waits until the ad shows on screen.
     */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (ad != null && !destroyed) ad.recordImpression();
    }

    /**
     * Any tap counts as a click here, while the real view counts only taps on asset views.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        if (nativeAd == null || destroyed) return handled;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) nativeAd.recordClick();
        return true;
    }

    public void destroy() {
        destroyed = true;
        nativeAd = null;
    }
}
