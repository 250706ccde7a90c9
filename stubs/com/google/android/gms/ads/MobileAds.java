/*
 * Stand-in for Google Mobile Ads' MobileAds entry point (not served): initialization answers on
 * the main looper with one ready adapter, and registered WebViews are kept.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MobileAds {
    private static final List<WebView> registeredWebViews = new ArrayList<>();

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = System.currentTimeMillis();
        StandIn.post(() -> listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap(
            MobileAds.class.getName(),
            new AdapterStatus(AdapterStatus.State.READY, "ok", (int) (System.currentTimeMillis() - start))))));
    }

    public static void registerWebView(WebView webView) { registeredWebViews.add(webView); }

    public static List<WebView> getRegisteredWebViews() { return registeredWebViews; }

    /**
     * Always 24.0.0 in this stub, while the real call reports the linked SDK's version.
     */
    public static VersionInfo getVersion() { return new VersionInfo(24, 0, 0); }
}
