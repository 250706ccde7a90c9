/* Stand-in for Google UMP's ConsentRequestParameters (not served). */
package com.google.android.ump;

public class ConsentRequestParameters {
    private final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(ConsentDebugSettings debugSettings) { this.debugSettings = debugSettings; }

    public ConsentDebugSettings getConsentDebugSettings() { return debugSettings; }

    /**
     * Unlike UMP's builder, this stub has no setTagForUnderAgeOfConsent.
     */
    public static class Builder {
        private ConsentDebugSettings debugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) { debugSettings = settings; return this; }
        public ConsentRequestParameters build() { return new ConsentRequestParameters(debugSettings); }
    }
}
