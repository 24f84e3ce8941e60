/*
 * Maps each matcher protection bit to its name, accepts a value only as a non-empty mix of the
 * three bits, and renders it via BitFields.
 */
package com.sec.android.fido.uaf.message.registry;

import com.sec.android.fido.uaf.message.util.BitFields;

import java.util.HashMap;
import java.util.Map;

public class MatcherProtection {
    static private Map<Short, String> sMatcherProtection = new HashMap<Short, String>();

    static {
        sMatcherProtection.put((short) 1, "MATCHER_PROTECTION_SOFTWARE");
        sMatcherProtection.put((short) 2, "MATCHER_PROTECTION_TEE");
        sMatcherProtection.put((short) 4, "MATCHER_PROTECTION_ON_CHIP");
    }

    public static boolean contains(Short matcherProtection) {
        // Bits 1, 2 and 4 sum to 7, so 1..7 passes, and 0 or 8 fails.
        return matcherProtection != null && 1 <= matcherProtection && matcherProtection < 8;
    }

    public static String stringValueOf(Short matcherProtection) {
        return matcherProtection != null ? BitFields.stringValueOf(sMatcherProtection,
                matcherProtection) : "";
    }
}
