/*
 * Maps each recognized numeric UAF status code to its name. contains() is the check that
 * ReturnUafRequest and ServerResponse use in validate(), and stringValueOf() supplies the name
 * printed by their toString().
 */
package com.sec.android.fido.uaf.message.transport;

import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * Status codes are analogous to HTTP error codes.
 *
 */
public final class UafStatusCode {
    private static Map<Integer, String> sUafStatusCode = new HashMap<>();

    static {
        sUafStatusCode.put(1200, "OK");
        sUafStatusCode.put(1202, "ACCEPTED");
        sUafStatusCode.put(1400, "BAD_REQUEST");
        sUafStatusCode.put(1401, "UNAUTHORIZED");
        sUafStatusCode.put(1403, "FORBIDDEN");
        sUafStatusCode.put(1404, "NOT_FOUND");
        sUafStatusCode.put(1408, "REQUEST_TIMEOUT");
        sUafStatusCode.put(1480, "UNKNOWN_AAID");
        sUafStatusCode.put(1481, "UNKNOWN_KEYID");
        sUafStatusCode.put(1490, "CHANNEL_BINDING_REFUSED");
        sUafStatusCode.put(1491, "REQUEST_INVALID");
        sUafStatusCode.put(1492, "UNACCEPTABLE_AUTHENTICATOR");
        sUafStatusCode.put(1493, "REVOKED_AUTHENTICATOR");
        sUafStatusCode.put(1494, "UNACCEPTABLE_KEY");
        sUafStatusCode.put(1495, "UNACCEPTABLE_ALGORITHM");
        sUafStatusCode.put(1496, "UNACCEPTABLE_ATTESTATION");
        sUafStatusCode.put(1497, "UNACCEPTABLE_CLIENT_CAPABILITIES");
        sUafStatusCode.put(1498, "UNACCEPTABLE_CONTENT");
        sUafStatusCode.put(1500, "INTERNAL_SERVER_ERROR");
    }

    public static boolean contains(Integer statusCode) {
        // Null is tested first, so an unset statusCode yields false without a map lookup.
        return statusCode != null && sUafStatusCode.containsKey(statusCode);
    }

    public static String stringValueOf(Integer statusCode) {
        // An unknown or null code gives an empty string rather than null; for example, 1401 gives
        // "UNAUTHORIZED" while 401 gives "", so toString() prints "statusCode=" for such codes.
        return (statusCode == null || !contains(statusCode)) ? "" : sUafStatusCode.get(statusCode);
    }
}
