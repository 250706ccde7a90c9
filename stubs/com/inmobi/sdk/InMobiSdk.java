/* Stand-in for the InMobi SDK (not served): keeps the GDPR consent object set. */
package com.inmobi.sdk;

import org.json.JSONObject;

public final class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";
    private static volatile JSONObject gdprConsent;

    private InMobiSdk() {}

    public static void updateGDPRConsent(JSONObject consent) { gdprConsent = consent; }
    public static JSONObject getGDPRConsent() { return gdprConsent; }
}
