/*
 * Stand-in for Google UMP (not served). The request settles the status from the geography
 * (the debug geography, or outside the EEA when none is set): EEA and regulated US states need
 * consent, elsewhere it is not required. The form, shown only when consent is required, takes
 * the user's answer from userConsents, writes the IAB TCF keys a real CMP writes into the app's
 * default preferences and settles the status to OBTAINED. State lives in the app's preferences.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    /** The answer the user gives on the consent form. */
    public static volatile boolean userConsents = true;

    private UserMessagingPlatform() {}

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }

    private static SharedPreferences tcf(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                 OnConsentInfoUpdateSuccessListener onSuccess,
                                                 OnConsentInfoUpdateFailureListener onFailure) {
                ConsentDebugSettings debug = params.getConsentDebugSettings();
                int geography = debug == null ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED : debug.getDebugGeography();
                boolean eea = geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
                boolean required = eea || geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE;
                post(() -> {
                    int status = getConsentStatus();
                    if (!required) status = ConsentStatus.NOT_REQUIRED;
                    else if (status != ConsentStatus.OBTAINED) status = ConsentStatus.REQUIRED;
                    state(app).edit().putInt("status", status).putBoolean("eea", eea).commit();
                    tcf(app).edit().putInt("IABTCF_gdprApplies", eea ? 1 : 0).commit();
                    onSuccess.onConsentInfoUpdateSuccess();
                });
            }

            @Override
            public int getConsentStatus() { return state(app).getInt("status", ConsentStatus.UNKNOWN); }

            @Override
            public boolean canRequestAds() {
                int status = getConsentStatus();
                return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
            }

            @Override
            public void reset() {
                state(app).edit().clear().commit();
                tcf(app).edit().remove("IABTCF_gdprApplies").remove("IABTCF_PurposeConsents").commit();
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> {
            if (getConsentInformation(activity).getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
                listener.onConsentFormDismissed(null);
                return;
            }
            Context app = activity.getApplicationContext();
            tcf(app).edit().putString("IABTCF_PurposeConsents", userConsents ? "1111111111" : "0000000000").commit();
            state(app).edit().putInt("status", ConsentInformation.ConsentStatus.OBTAINED).commit();
            listener.onConsentFormDismissed(null);
        });
    }
}
