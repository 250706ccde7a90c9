/*
 * Stand-in for Google Mobile Ads' NativeAd (not served): assets for the loaded unit, plain
 * placeholder images, and impressions and clicks reported to the loader's AdListener.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.AdListener;
import java.util.Collections;
import java.util.List;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
        public abstract Uri getUri();
    }

    private static Image image(String uri, int color) {
        return new Image() {
            @Override public Drawable getDrawable() { return new ColorDrawable(color); }
            @Override public Uri getUri() { return Uri.parse(uri); }
        };
    }

    private final String adUnitId;
    private final int adChoicesPlacement;
    private final AdListener adListener;
    private final MediaContent mediaContent = new MediaContent(16f / 9f);
    private boolean destroyed;
    private boolean impressionRecorded;

    public NativeAd(Context context, String adUnitId, int adChoicesPlacement, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adChoicesPlacement = adChoicesPlacement;
        this.adListener = adListener;
    }

    /**
     * Assets here are fixed text built from the unit id, while the real ad returns what was
     * served.
     */
    public String getHeadline() { return "Native ad " + adUnitId; }
    public String getBody() { return "Served for unit " + adUnitId; }
    public String getCallToAction() { return "Open"; }
    public String getAdvertiser() { return "Stand-in advertiser"; }
    public Double getStarRating() { return 4.5; }
    public String getPrice() { return null; }
    public String getStore() { return null; }
    public Image getIcon() { return image("standin://" + adUnitId + "/icon", Color.BLUE); }
    public List<Image> getImages() { return Collections.singletonList(image("standin://" + adUnitId + "/image", Color.DKGRAY)); }
    public MediaContent getMediaContent() { return mediaContent; }
    public int getAdChoicesPlacement() { return adChoicesPlacement; }
    public boolean isDestroyed() { return destroyed; }

    void recordImpression() {
        if (destroyed || impressionRecorded) return;
        impressionRecorded = true;
        adListener.onAdImpression();
    }

    void recordClick() {
        if (!destroyed) adListener.onAdClicked();
    }

    public void destroy() { destroyed = true; }
}
