/*
 * Holds the fixed set of token type names and answers membership for Token.validate(). Matching is
 * exact and case-sensitive, so "jwt" is rejected while "JWT" passes, and null returns false.
 */
package com.sec.android.fido.uaf.message.transport;

import java.util.HashSet;
import java.util.Set;

/**
 * <p/>
 * Recognized token type.
 *
 */
public final class TokenType {
    private static Set<String> sTokenType = new HashSet<>();

    static {
        sTokenType.add("HTTP_COOKIE");
        sTokenType.add("OAUTH");
        sTokenType.add("OAUTH2");
        sTokenType.add("SAML1_1");
        sTokenType.add("SAML2");
        sTokenType.add("JWT");
        sTokenType.add("OPENID_CONNECT");
    }

    public static boolean contains(String tokenType) {
        return sTokenType.contains(tokenType);
    }
}
