/*
 * Builds the JSON texts the tests pass to the UAF library, all sharing one app ID, one policy and
 * one challenge. header and policy are joined by plain string concatenation into registration and
 * authentication requests. uafMessage then stores a list of those requests as a string property,
 * and returnUafRequest stores that result as a string again beside status 1200. Each layer
 * therefore holds the previous one as escaped JSON text rather than as a nested object.
 */
package com.sec.android.fido.uaf;

import com.google.common.io.BaseEncoding;
import com.google.gson.JsonObject;

/** Builds the UAF JSON texts the tests feed to the library. */
public final class UafJson {
    /**
     * 32 bytes in unpadded base64url come to 43 characters, and every request built here carries
     * this same value.
     */
    public static final String CHALLENGE = BaseEncoding.base64Url().omitPadding().encode(new byte[32]);

    public static String header(String op, int minor) {
        return "{\"upv\":{\"major\":1,\"minor\":" + minor + "},\"op\":\"" + op
                + "\",\"appID\":\"https://rp.test/facets\"}";
    }

    public static String policy() {
        return "{\"accepted\":[[{\"aaid\":[\"0015#0001\"],\"userVerification\":2}]]}";
    }

    public static String regRequest(int minor) {
        return "{\"header\":" + header("Reg", minor) + ",\"challenge\":\"" + CHALLENGE
                + "\",\"username\":\"alice\",\"policy\":" + policy() + "}";
    }

    public static String authRequest(int minor) {
        return "{\"header\":" + header("Auth", minor) + ",\"challenge\":\"" + CHALLENGE
                + "\",\"policy\":" + policy() + "}";
    }

    /** A UafMessage JSON whose protocol message is the given JSON text. */
    public static String uafMessage(String protocolMessage) {
        JsonObject message = new JsonObject();
        // addProperty stores the argument as a JSON string, so any JSON inside it is escaped and
        // must be parsed a second time to be read.
        message.addProperty("uafProtocolMessage", protocolMessage);
        return message.toString();
    }

    /** A relying party's ReturnUafRequest answer carrying the given UafMessage JSON. */
    public static String returnUafRequest(String op, String uafMessage) {
        JsonObject answer = new JsonObject();
        answer.addProperty("statusCode", 1200);
        answer.addProperty("uafRequest", uafMessage);
        answer.addProperty("op", op);
        answer.addProperty("lifetimeMillis", 60000);
        return answer.toString();
    }

    private UafJson() {
    }
}
