/*
 * Stand-in for the device platform's enterprise password policy: the values an admin set, and
 * the checks of a new password against them.
 */
package android.app.enterprise;

import java.util.List;
import java.util.Map;

public class PasswordPolicy {
    public int changeRequested;
    public int passwordChangeTimeout;
    public int maximumFailedPasswordsForDeviceDisable;
    public boolean passwordVisibilityEnabled = true;
    public boolean screenLockPatternVisibilityEnabled = true;
    public int minimumCharacterChangeLength;
    public int maximumNumericSequenceLength;
    public int maximumCharacterSequenceLength;
    public int maximumCharacterOccurences;
    public String requiredPwdPattern;
    public List<String> forbiddenStrings;

    public void setPwdChangeRequested(int requested) {
        changeRequested = requested;
    }

    public int isChangeRequested() {
        return changeRequested;
    }

    public int getPasswordChangeTimeout() {
        return passwordChangeTimeout;
    }

    public int getMaximumFailedPasswordsForDeviceDisable() {
        return maximumFailedPasswordsForDeviceDisable;
    }

    public boolean isPasswordVisibilityEnabled() {
        return passwordVisibilityEnabled;
    }

    public boolean isScreenLockPatternVisibilityEnabled() {
        return screenLockPatternVisibilityEnabled;
    }

    public int getMinimumCharacterChangeLength() {
        return minimumCharacterChangeLength;
    }

    public int getMaximumNumericSequenceLength() {
        return maximumNumericSequenceLength;
    }

    public int getMaximumCharacterSequenceLength() {
        return maximumCharacterSequenceLength;
    }

    public int getMaximumCharacterOccurences() {
        return maximumCharacterOccurences;
    }

    /**
     * allAdmins is ignored here and the one stored value comes back; in the Knox API, true asks
     * for the setting combined over all admins rather than only the caller's.
     */
    public String getRequiredPwdPatternRestrictions(boolean allAdmins) {
        return requiredPwdPattern;
    }

    public List<String> getForbiddenStrings(boolean allAdmins) {
        return forbiddenStrings;
    }

    public boolean isPasswordPatternMatched(String password) {
        return requiredPwdPattern == null || password.matches(requiredPwdPattern);
    }

    public boolean hasForbiddenNumericSequence(String password) {
        return hasSequence(password, maximumNumericSequenceLength, true);
    }

    public boolean hasForbiddenCharacterSequence(String password) {
        return hasSequence(password, maximumCharacterSequenceLength, false);
    }

    public boolean hasForbiddenStringDistance(String password, Map<String, Integer> previous) {
        return false;
    }

    public boolean hasForbiddenData(String password) {
        if (forbiddenStrings != null) {
            for (String banned : forbiddenStrings) {
                if (password.toLowerCase().contains(banned.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasMaxRepeatedCharacters(String password) {
        if (maximumCharacterOccurences <= 0) {
            return false;
        }
        for (char c : password.toCharArray()) {
            if (password.chars().filter(x -> x == c).count() > maximumCharacterOccurences) {
                return true;
            }
        }
        return false;
    }

    /** True when the password holds a run of more than max consecutive digits or letters. */
    private static boolean hasSequence(String password, int max, boolean digits) {
        if (max <= 0) {
            return false;
        }
        int run = 1;
        for (int i = 1; i < password.length(); i++) {
            char prev = password.charAt(i - 1);
            char cur = password.charAt(i);
            boolean kind = digits ? Character.isDigit(cur) && Character.isDigit(prev)
                    : Character.isLetter(cur) && Character.isLetter(prev);
            run = kind && Math.abs(cur - prev) == 1 ? run + 1 : 1;
            if (run > max) {
                return true;
            }
        }
        return false;
    }
}
