/*
 * Stand-in for the device platform's carrier feature table: no carrier value is set.
 */
package com.sec.android.app;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public String getString(String feature) {
        return "";
    }
}
