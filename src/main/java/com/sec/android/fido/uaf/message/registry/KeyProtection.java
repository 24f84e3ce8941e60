/*
 * Maps each key protection bit to its name, checks a value as a non-empty mix of those five bits,
 * and renders it via BitFields.
 */
package com.sec.android.fido.uaf.message.registry;

import com.sec.android.fido.uaf.message.util.BitFields;

import java.util.HashMap;
import java.util.Map;

public final class KeyProtection {
    static private Map<Short, String> sKeyProtection = new HashMap<Short, String>();

    static {
        sKeyProtection.put((short) 1, "KEY_PROTECTION_SOFTWARE");
        sKeyProtection.put((short) 2, "KEY_PROTECTION_HARDWARE");
        sKeyProtection.put((short) 4, "KEY_PROTECTION_TEE");
        sKeyProtection.put((short) 8, "KEY_PROTECTION_SECURE_ELEMENT");
        sKeyProtection.put((short) 16, "KEY_PROTECTION_REMOTE_HANDLE");
    }

    public static boolean contains(Short keyProtection) {
        // The bits 1, 2, 4, 8 and 16 sum to 31, so 1..31 passes; 0, 32 and negative shorts fail.
        return keyProtection != null && 1 <= keyProtection && keyProtection < 32;
    }

    public static String stringValueOf(Short keyProtection) {
        return keyProtection != null ? BitFields.stringValueOf(sKeyProtection, keyProtection) :
                "";
    }
}
