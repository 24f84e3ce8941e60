/*
 * Keeps the fixed set of operation names "Reg", "Auth" and "Dereg", which the static initialiser
 * fills once, and answers membership through contains(). The check is case-sensitive and returns
 * false for null and for any other string.
 */
package com.sec.android.fido.uaf.message.protocol;

import java.util.HashSet;
import java.util.Set;

/**
 * Set of known operation types
 */
public final class Operation {

    private static Set<String> operationType = new HashSet<String>();
    static {
        operationType.add("Reg");
        operationType.add("Auth");
        operationType.add("Dereg");
    }

    public static boolean contains(String str) {
        return operationType.contains(str);
    }
}
