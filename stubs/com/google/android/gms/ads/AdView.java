/*
 * Stand-in for Google Mobile Ads' AdView (not served): a real view that loads by the stand-in's
 * unit id rule, records an impression once it sits in a parent, and reports taps as clicks.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener = new AdListener() {};
    private boolean destroyed;

    public AdView(Context context) { super(context); }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public boolean isDestroyed() { return destroyed; }

    public void loadAd(AdRequest request) {
        if (adSize == null) throw new IllegalStateException("The ad size must be set before loadAd is called.");
        StandIn.post(() -> {
            if (destroyed) return;
            LoadAdError error = StandIn.check(adUnitId);
            if (error != null) {
                adListener.onAdFailedToLoad(error);
                return;
            }
            adListener.onAdLoaded();
            if (!destroyed && getParent() != null) adListener.onAdImpression();
        });
    }

    @Override public boolean performClick() {
        adListener.onAdClicked();
        return super.performClick();
    }

    public void destroy() { destroyed = true; }
}
