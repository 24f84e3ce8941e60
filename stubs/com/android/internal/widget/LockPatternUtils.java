/*
 * Stand-in for the device platform's lock settings helper (com.android.internal.widget, which the
 * host's android-all has in another form). It stores each user's lock (quality, password or
 * pattern, biometric and enterprise-identity flags) as the platform's lock storage would, and
 * checks a credential against what is stored. The build puts it in a copy of the android-all jar
 * that Robolectric loads (pom.xml). Requested minimums are the device policy's.
 */
package com.android.internal.widget;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LockPatternUtils {
    private static final Map<Integer, Integer> sQualities = new HashMap<>();
    private static final Map<Integer, String> sCredentials = new HashMap<>();
    private static final Map<Integer, Integer> sFingerprintLock = new HashMap<>();
    private static final Map<Integer, Integer> sBiometricLock = new HashMap<>();
    private static final Set<Integer> sEnterpriseIdentity = new HashSet<>();
    private final DevicePolicyManager mDpm;

    public LockPatternUtils(Context context) {
        mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * The savedPassword argument is ignored here and the new password is stored as given; the
     * platform passes savedPassword to the lock settings service as the current credential when it
     * replaces the lock.
     */
    public void saveLockPassword(String password, String savedPassword, int quality, int userId) {
        sQualities.put(userId, quality);
        sCredentials.put(userId, password);
    }

    /**
     * The platform checks through the lock settings service and can throw
     * RequestThrottledException after repeated failures; here the check is only a plain string
     * comparison with what saveLockPassword stored, and nothing is ever thrown.
     */
    public boolean checkPassword(String password, int userId) throws RequestThrottledException {
        return password != null && password.equals(sCredentials.get(userId));
    }

    public boolean checkPattern(List<LockPatternView.Cell> pattern, int userId) throws RequestThrottledException {
        return pattern != null && patternToString(pattern).equals(sCredentials.get(userId));
    }

    /** A pattern as stored: its cells' numbers (1 to 9, row by row), e.g. "1235". */
    private static String patternToString(List<LockPatternView.Cell> pattern) {
        StringBuilder text = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            text.append(cell.getRow() * 3 + cell.getColumn() + 1);
        }
        return text.toString();
    }

    public int getKeyguardStoredPasswordQuality(int userId) {
        Integer quality = sQualities.get(userId);
        return quality == null ? DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED : quality;
    }

    public int getRequestedPasswordQuality(int userId) {
        return mDpm.getPasswordQuality(null, userId);
    }

    public int getRequestedMinimumPasswordLength(int userId) {
        return mDpm.getPasswordMinimumLength(null, userId);
    }

    public int getRequestedPasswordMinimumLetters(int userId) {
        return mDpm.getPasswordMinimumLetters(null, userId);
    }

    public int getRequestedPasswordMinimumLowerCase(int userId) {
        return mDpm.getPasswordMinimumLowerCase(null, userId);
    }

    public int getRequestedPasswordMinimumUpperCase(int userId) {
        return mDpm.getPasswordMinimumUpperCase(null, userId);
    }

    public int getRequestedPasswordMinimumNumeric(int userId) {
        return mDpm.getPasswordMinimumNumeric(null, userId);
    }

    public int getRequestedPasswordMinimumSymbols(int userId) {
        return mDpm.getPasswordMinimumSymbols(null, userId);
    }

    public int getRequestedPasswordMinimumNonLetter(int userId) {
        return mDpm.getPasswordMinimumNonLetter(null, userId);
    }

    public boolean isFingerPrintLockscreen(int userId) {
        Integer set = sFingerprintLock.get(userId);
        return set != null && set != 0;
    }

    public void setFingerPrintLockscreen(boolean set, int userId) {
        sFingerprintLock.put(userId, set ? 1 : 0);
    }

    public void setFingerPrintLockscreen(int set, int userId) {
        sFingerprintLock.put(userId, set);
    }

    public int getBiometricLockscreen(int type, int userId) {
        Integer value = sBiometricLock.get(userId * 32 + type);
        return value == null ? 0 : value;
    }

    public void setBiometricLockscreen(int type, int value, int userId) {
        sBiometricLock.put(userId * 32 + type, value);
    }

    public void removeBiometricLockscreen(int type, int userId) {
        sBiometricLock.remove(userId * 32 + type);
    }

    public boolean isEnterpriseIdentityLockSet(int userId) {
        return sEnterpriseIdentity.contains(userId);
    }

    public void setEnterpriseIdentitySelected(boolean selected, int userId) {
        if (selected) {
            sEnterpriseIdentity.add(userId);
        } else {
            sEnterpriseIdentity.remove(userId);
        }
    }

    /**
     * This is fixed at true here; the platform reads the haptic feedback setting.
     */
    public boolean isTactileFeedbackEnabled() {
        return true;
    }

    /** Thrown by the platform when checks come too fast; never by this stand-in. */
    public static final class RequestThrottledException extends Exception {
        public RequestThrottledException(int timeoutMs) {
        }
    }
}
