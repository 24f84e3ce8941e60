/*
 * Maps each user verification bit to its name, checks a value as a non-empty mix of the eleven
 * bits, and renders it via BitFields.
 */
package com.sec.android.fido.uaf.message.registry;

import com.sec.android.fido.uaf.message.util.BitFields;

import java.util.HashMap;
import java.util.Map;

public final class UserVerification {
    private static Map<Integer, String> sAuthenticationFactor = new HashMap<Integer, String>();

    static {
        sAuthenticationFactor.put(1, "USER_VERIFY_PRESENCE");
        sAuthenticationFactor.put(2, "USER_VERIFY_FINGERPRINT");
        sAuthenticationFactor.put(4, "USER_VERIFY_PASSCODE");
        sAuthenticationFactor.put(8, "USER_VERIFY_VOICEPRINT");
        sAuthenticationFactor.put(16, "USER_VERIFY_FACEPRINT");
        sAuthenticationFactor.put(32, "USER_VERIFY_LOCATION");
        sAuthenticationFactor.put(64, "USER_VERIFY_EYEPRINT");
        sAuthenticationFactor.put(128, "USER_VERIFY_PATTERN");
        sAuthenticationFactor.put(256, "USER_VERIFY_HANDPRINT");
        sAuthenticationFactor.put(512, "USER_VERIFY_NONE");
        sAuthenticationFactor.put(1024, "USER_VERIFY_ALL");
    }

    public static boolean contains(Integer userVerify) {
        // The eleven bits 1 through 1024 sum to 2047, so 1..2047 passes and 0 or 2048 fails. The
        // range test allows any combination, for example 514 = 512 + 2.
        return userVerify != null && 1 <= userVerify && userVerify < 2048;
    }

    public static String stringValueOf(Integer userVerify) {
        if (userVerify == null) {
            // null gives an empty string, as in the other registry classes.
            return "";
        } else {
            return BitFields.stringValueOf(sAuthenticationFactor, userVerify);
        }
    }
}
