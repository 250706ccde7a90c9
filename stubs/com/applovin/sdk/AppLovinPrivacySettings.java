/* Stand-in for AppLovin's privacy settings (not served): keeps the values set. */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static volatile Boolean hasUserConsent;
    private static volatile Boolean doNotSell;

    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean consent, Context context) { hasUserConsent = consent; }
    public static Boolean hasUserConsent(Context context) { return hasUserConsent; }
    public static void setDoNotSell(boolean value, Context context) { doNotSell = value; }
    public static Boolean isDoNotSell(Context context) { return doNotSell; }
}
