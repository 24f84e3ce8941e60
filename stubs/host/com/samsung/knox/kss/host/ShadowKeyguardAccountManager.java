/*
 * Host side (Robolectric), registered for every run in robolectric.properties: the keyguard looks
 * accounts up for the device owner (getAccountsByTypeAsUser), which Robolectric's AccountManager
 * does not answer. This answers it from the accounts Robolectric holds.
 */
package com.samsung.knox.kss.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class ShadowKeyguardAccountManager extends ShadowAccountManager {

    @Implementation
    protected Account[] getAccountsByTypeAsUser(String type, UserHandle userHandle) {
        return getAccountsByType(type);
    }
}
