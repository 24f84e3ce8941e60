package com.sec.android.fido.uaf.message.transport;

import java.util.HashSet;
import java.util.Set;

/**
 * <p/>
 * Recognized token type.
 *
 */
public final class TokenType {
    /**
     * This set is filled once in the static block. contains() needs an exact, case-sensitive match
     * and returns false for null.
     */
    private static Set<String> request = new HashSet<>();

    static {
        request.add("HTTP_COOKIE");
        request.add("OAUTH");
        request.add("OAUTH2");
        request.add("SAML1_1");
        request.add("SAML2");
        request.add("JWT");
        request.add("OPENID_CONNECT");
    }

    public static boolean contains(String tokenType) {
        return request.contains(tokenType);
    }
}
