/*
 * Stand-in for the device platform's feature table: no optional feature is enabled.
 */
package com.samsung.android.feature;

public class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String feature) {
        return false;
    }
}
