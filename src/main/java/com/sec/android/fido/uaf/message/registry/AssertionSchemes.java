/*
 * Answers whether a string names a known assertion scheme by exact, case-sensitive match against a
 * one-entry set; null returns false.
 */
package com.sec.android.fido.uaf.message.registry;

import java.util.HashSet;
import java.util.Set;

public final class AssertionSchemes {
    private static Set<String> sAssertionSchemes = new HashSet<String>();

    static {
        sAssertionSchemes.add("UAFV1TLV");
    }

    public static boolean contains(String assertionScheme) {
        return sAssertionSchemes.contains(assertionScheme);
    }
}
