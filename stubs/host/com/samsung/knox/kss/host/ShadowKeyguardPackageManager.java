/*
 * Host side (Robolectric), registered for every run in robolectric.properties: the keyguard reads
 * another app's resources for the device owner (getResourcesForApplicationAsUser), which
 * Robolectric answers with null. This answers it as Robolectric answers getResourcesForApplication.
 */
package com.samsung.knox.kss.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowKeyguardPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected Resources getResourcesForApplicationAsUser(String packageName, int userId)
            throws PackageManager.NameNotFoundException {
        return getResourcesForApplication(packageName);
    }
}
