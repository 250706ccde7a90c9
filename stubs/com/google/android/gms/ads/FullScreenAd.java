/*
 * Stand-in for Google Mobile Ads' full-screen ad behaviour (not served). Showing on a live
 * activity presents the ad and records an impression; the user's close comes on the main looper.
 * A finishing or destroyed activity, or a second show, fails to show.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class FullScreenAd {
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.fullScreenContentCallback = callback; }

    /** Returns whether the ad was presented. */
    protected boolean present(Activity activity) {
        FullScreenContentCallback cb = fullScreenContentCallback != null ? fullScreenContentCallback : new FullScreenContentCallback() {};
        if (shown || activity.isFinishing() || activity.isDestroyed()) {
            cb.onAdFailedToShowFullScreenContent(new AdError(1, shown ? "The ad has already been shown." : "The activity is not alive.", StandIn.DOMAIN));
            return false;
        }
        shown = true;
        cb.onAdShowedFullScreenContent();
        cb.onAdImpression();
        StandIn.post(cb::onAdDismissedFullScreenContent);
        return true;
    }
}
