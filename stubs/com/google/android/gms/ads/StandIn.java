/*
 * Stand-in for Google Mobile Ads (not served): the shared load rule of this stand-in. A unit id
 * of the form ca-app-pub-<digits>/<digits> loads; any other fails with a load error. Answers
 * arrive on the main looper, as the real SDK's do.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class StandIn {
    public static final String DOMAIN = "com.google.android.gms.ads";

    private StandIn() {}

    /** Null when the unit id loads, else the error the load fails with. */
    public static LoadAdError check(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return new LoadAdError(1, "Missing ad unit ID", DOMAIN);
        }
        if (!adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
            return new LoadAdError(1, "Invalid ad unit ID: " + adUnitId, DOMAIN);
        }
        return null;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
