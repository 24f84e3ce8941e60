/*
 * Static device and feature checks plus a usage-log broadcast. isVZWPhone combines the sales code
 * from readOMCSalesCode, the device type tested by isTablet and the default locale.
 * readOMCSalesCode tries three system properties in turn and never returns null. insertLog
 * broadcasts only when the survey-mode feature flag, read once when the class loads, is enabled.
 */
package com.samsung.knox.kss;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemProperties;

import com.samsung.android.feature.FloatingFeature;

import java.util.Locale;

public class Utils {

    /**
     * Read once when the class loads, so later property changes are not seen.
     */
    public static String mDeviceType = SystemProperties.get("ro.build.characteristics");

    /**
     * Check VZW phone
     *
     * @return true if condition filfilled
     */
    public static boolean isVZWPhone(Context mcontext) {
        String mMSL = readOMCSalesCode();
        // True only for that exact code on a non-tablet whose default locale is exactly en_US;
        // en_GB, for example, gives false.
        if (mMSL != null && "VZW".equals(mMSL)) {
            if (isTablet(mcontext)) {
                return false; // not support tablet
            } else if (Locale.getDefault().toString().equals("en_US")){
                return true;
            }
        }
        return false;
    }

    public static boolean isTablet(Context context) {
        // Substring match, so a value such as "tablet,nosdcard" counts as a tablet.
        if (mDeviceType != null && mDeviceType.length() > 0) {
            return mDeviceType.contains("tablet");
        }
        if (mDeviceType != null) {
            return mDeviceType.contains("tablet");
        }
        return false;
    }

    /**
     * read from OMCNW
     *
     * @return The OMC sales code
     */
    public static String readOMCSalesCode() {

        // OMCNW sales code
        String omcSalesCode = "";
        try {
            // The first non-empty property wins. An exception keeps whatever value was assigned
            // last, and the check below turns a null into "".
            omcSalesCode = SystemProperties.get("persist.omc.sales_code");
            if ("".equals(omcSalesCode) || omcSalesCode == null) {
                omcSalesCode = SystemProperties.get("ro.csc.sales_code");

                if ("".equals(omcSalesCode) || omcSalesCode == null) {
                    omcSalesCode = SystemProperties.get("ril.sales_code");
                }
            }
        } catch (Exception e) {
        }

        if (omcSalesCode == null) {
            omcSalesCode = "";
        }
        return omcSalesCode;
    }

    public static boolean isVoiceCapable(Context context) {
        // Reads the framework's config_voice_capable boolean by resource name rather than by a
        // compiled ID.
        return context
                .getResources()
                .getBoolean(
                        Resources
                                .getSystem()
                                .getIdentifier(
                                        "config_voice_capable",
                                        "bool",
                                        "android"));
    }

    /**
     * Constant false, so callers always treat iris as unsupported; the same holds for fingerprint
     * below.
     */
    public static boolean isSupportIris() {
        return false;
    }

    public static boolean isSupportFingerprint() {
        return false;
    }

    public static void insertLog(Context context, String appID, String feature) {
        // Does nothing when survey mode is off or context is null. The two values travel as a
        // ContentValues extra named "data", and the broadcast is limited to the one package set on
        // the intent.
        if (isSurveyModeEnabled && context != null) {
            ContentValues cv=new ContentValues();
            cv.put("app_id", appID);
            cv.put("feature",feature);
            Intent i = new Intent();
            i.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
            i.putExtra("data", cv);
            i.setPackage("com.samsung.android.providers.context");
            context.sendBroadcast(i);
        }
    }

    /**
     * Evaluated during class initialization, so insertLog sees a fixed value for the life of the
     * process.
     */
    public static final boolean isSurveyModeEnabled = FloatingFeature.getInstance()
            .getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");
}
