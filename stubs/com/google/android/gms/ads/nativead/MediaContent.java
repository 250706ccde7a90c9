/* Stand-in for Google Mobile Ads' MediaContent (not served). */
package com.google.android.gms.ads.nativead;

public class MediaContent {
    private final float aspectRatio;

    public MediaContent(float aspectRatio) { this.aspectRatio = aspectRatio; }

    public float getAspectRatio() { return aspectRatio; }
}
