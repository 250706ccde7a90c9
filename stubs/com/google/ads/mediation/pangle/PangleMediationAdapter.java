/* Stand-in for the Pangle mediation adapter (not served): keeps the consent values set. */
package com.google.ads.mediation.pangle;

public final class PangleMediationAdapter {
    private static volatile Integer gdprConsent;
    private static volatile Integer paConsent;

    private PangleMediationAdapter() {}

    public static void setGDPRConsent(int value) { gdprConsent = value; }
    public static Integer getGDPRConsent() { return gdprConsent; }
    public static void setPAConsent(int value) { paConsent = value; }
    public static Integer getPAConsent() { return paConsent; }
}
