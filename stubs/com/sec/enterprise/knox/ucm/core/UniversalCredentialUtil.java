/*
 * Stand-in for the credential service's URI helper.
 */
package com.sec.enterprise.knox.ucm.core;

public final class UniversalCredentialUtil {
    public static String getUri(String storage, String alias) {
        return "ucm://" + storage + "/" + alias;
    }

    private UniversalCredentialUtil() {
    }
}
