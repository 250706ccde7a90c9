/*
 * Stand-in for Google Mobile Ads' AdLoader (not served): a native load by the stand-in's unit id
 * rule. A loaded native ad reports its impressions and clicks to the loader's AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener onLoaded;
    private final AdListener adListener;
    private final NativeAdOptions options;

    private AdLoader(Builder b) {
        context = b.context;
        adUnitId = b.adUnitId;
        onLoaded = b.onLoaded;
        adListener = b.adListener;
        options = b.options;
    }

    /**
     * The request is ignored in this stub, unlike the real loader, which sends it with the load.
     */
    public void loadAd(AdRequest request) {
        StandIn.post(() -> {
            LoadAdError error = StandIn.check(adUnitId);
            if (error != null) {
                adListener.onAdFailedToLoad(error);
                return;
            }
            int adChoices = options != null ? options.getAdChoicesPlacement() : NativeAdOptions.ADCHOICES_TOP_RIGHT;
            if (onLoaded != null) onLoaded.onNativeAdLoaded(new NativeAd(context, adUnitId, adChoices, adListener));
            adListener.onAdLoaded();
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onLoaded;
        private AdListener adListener = new AdListener() {};
        private NativeAdOptions options;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) { onLoaded = listener; return this; }
        public Builder withAdListener(AdListener listener) { adListener = listener; return this; }
        public Builder withNativeAdOptions(NativeAdOptions nativeAdOptions) { options = nativeAdOptions; return this; }
        public AdLoader build() { return new AdLoader(this); }
    }
}
