/*
 * Lists the known signature algorithm codes and checks a code against them.
 */
package com.sec.android.fido.uaf.message.registry;

import java.util.HashMap;
import java.util.Map;

public final class AuthenticationAlgorithm {
    /**
     * Keys are boxed Short, matching the parameter type of contains(), so a lookup finds them.
     */
    private static Map<Short, String> sAuthenticationAlgorithm = new HashMap<Short, String>();

    static {
        sAuthenticationAlgorithm.put((short) 1, "UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW");
        sAuthenticationAlgorithm.put((short) 2, "UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER");
        sAuthenticationAlgorithm.put((short) 3, "UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW");
        sAuthenticationAlgorithm.put((short) 4, "UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER");
        sAuthenticationAlgorithm.put((short) 5, "UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW");
        sAuthenticationAlgorithm.put((short) 6, "UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER");
    }

    public static boolean contains(Short algorithm) {
        // This is an exact key match, not a bit test: 1 through 6 pass, while 0 and 7 fail.
        return algorithm != null && sAuthenticationAlgorithm.containsKey(algorithm);
    }
}
