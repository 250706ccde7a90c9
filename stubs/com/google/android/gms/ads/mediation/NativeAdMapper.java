/* Stand-in for Google Mobile Ads' NativeAdMapper (not served): keeps the mapped assets. */
package com.google.android.gms.ads.mediation;

import android.view.View;
import com.google.android.gms.ads.nativead.NativeAd;
import java.util.List;
import java.util.Map;

public abstract class NativeAdMapper {
    private String headline, body, callToAction, advertiser, store, price;
    private Double starRating;
    private NativeAd.Image icon;
    private List<NativeAd.Image> images;
    private boolean overrideImpressionRecording, overrideClickHandling;

    public String getHeadline() { return headline; }
    public void setHeadline(String v) { headline = v; }
    public String getBody() { return body; }
    public void setBody(String v) { body = v; }
    public String getCallToAction() { return callToAction; }
    public void setCallToAction(String v) { callToAction = v; }
    public String getAdvertiser() { return advertiser; }
    public void setAdvertiser(String v) { advertiser = v; }
    public String getStore() { return store; }
    public void setStore(String v) { store = v; }
    public String getPrice() { return price; }
    public void setPrice(String v) { price = v; }
    public Double getStarRating() { return starRating; }
    public void setStarRating(Double v) { starRating = v; }
    public NativeAd.Image getIcon() { return icon; }
    public void setIcon(NativeAd.Image v) { icon = v; }
    public List<NativeAd.Image> getImages() { return images; }
    public void setImages(List<NativeAd.Image> v) { images = v; }
    public boolean getOverrideImpressionRecording() { return overrideImpressionRecording; }
    public void setOverrideImpressionRecording(boolean v) { overrideImpressionRecording = v; }
    public boolean getOverrideClickHandling() { return overrideClickHandling; }
    public void setOverrideClickHandling(boolean v) { overrideClickHandling = v; }

    public void trackViews(View containerView, Map<String, View> clickableAssetViews, Map<String, View> nonClickableAssetViews) {}
    public void untrackView(View view) {}
}
