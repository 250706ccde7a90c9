/* Stand-in for Vungle's privacy settings (not served): keeps the value set. */
package com.vungle.ads;

public final class VunglePrivacySettings {
    private static volatile Boolean ccpaStatus;

    private VunglePrivacySettings() {}

    public static void setCCPAStatus(boolean optIn) { ccpaStatus = optIn; }
    public static Boolean getCCPAStatus() { return ccpaStatus; }
}
