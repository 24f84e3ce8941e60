/*
 * Host side (Robolectric), registered for every run in robolectric.properties: Robolectric's
 * DevicePolicyManager keeps no failure count and answers no (admin, userId) getter from its
 * policy. This keeps the count the platform keeps and answers those getters from the values
 * Robolectric's own setters hold.
 */
package com.samsung.knox.kss.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * Failed attempts are counted in one field shared by every user, because each userHandle argument
 * here is ignored, whereas the platform keeps a count per user; the user-taking policy getters
 * likewise answer only from what was set for the admin.
 */
@Implements(DevicePolicyManager.class)
public class ShadowKeyguardDevicePolicyManager extends ShadowDevicePolicyManager {
    private int mFailedAttempts;

    @Implementation
    protected void reportFailedPasswordAttempt(int userHandle) {
        mFailedAttempts++;
    }

    @Implementation
    protected void reportSuccessfulPasswordAttempt(int userHandle) {
        mFailedAttempts = 0;
    }

    @Implementation
    protected int getCurrentFailedPasswordAttempts() {
        return mFailedAttempts;
    }

    @Implementation
    protected int getPasswordQuality(ComponentName admin, int userHandle) {
        return getPasswordQuality(admin);
    }

    @Implementation
    protected int getPasswordMinimumLength(ComponentName admin, int userHandle) {
        return getPasswordMinimumLength(admin);
    }

    @Implementation
    protected int getPasswordMinimumLetters(ComponentName admin, int userHandle) {
        return getPasswordMinimumLetters(admin);
    }

    @Implementation
    protected int getPasswordMinimumLowerCase(ComponentName admin, int userHandle) {
        return getPasswordMinimumLowerCase(admin);
    }

    @Implementation
    protected int getPasswordMinimumUpperCase(ComponentName admin, int userHandle) {
        return getPasswordMinimumUpperCase(admin);
    }

    @Implementation
    protected int getPasswordMinimumNonLetter(ComponentName admin, int userHandle) {
        return getPasswordMinimumNonLetter(admin);
    }

    @Implementation
    protected int getPasswordMinimumNumeric(ComponentName admin, int userHandle) {
        return getPasswordMinimumNumeric(admin);
    }

    @Implementation
    protected int getPasswordMinimumSymbols(ComponentName admin, int userHandle) {
        return getPasswordMinimumSymbols(admin);
    }
}
