/*
 * Plain JUnit tests of the UAF message model: parsing with fromJson, building with builders and
 * toJson, and the checks each performs. Text that is not JSON, that maps to null or that has a
 * wrongly typed field raises IllegalArgumentException. Well-formed JSON that breaks a field rule
 * raises IllegalStateException. Requests start from valid UafJson texts, and regWith changes one
 * field at a time so that each failure points at that field. The tests also cover Version
 * ordering, registry and BitFields name lookups, and TypeValidator's format and range checks.
 */
package com.sec.android.fido.uaf.message;

import static com.sec.android.fido.uaf.UafJson.CHALLENGE;
import static com.sec.android.fido.uaf.UafJson.authRequest;
import static com.sec.android.fido.uaf.UafJson.header;
import static com.sec.android.fido.uaf.UafJson.policy;
import static com.sec.android.fido.uaf.UafJson.regRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sec.android.fido.uaf.message.common.Version;
import com.sec.android.fido.uaf.message.protocol.AuthenticationRequestList;
import com.sec.android.fido.uaf.message.protocol.ChannelBinding;
import com.sec.android.fido.uaf.message.protocol.FinalChallengeParams;
import com.sec.android.fido.uaf.message.protocol.RegistrationRequestList;
import com.sec.android.fido.uaf.message.protocol.UafMessage;
import com.sec.android.fido.uaf.message.registry.AttachmentHint;
import com.sec.android.fido.uaf.message.registry.TcDisplay;
import com.sec.android.fido.uaf.message.registry.UserVerification;
import com.sec.android.fido.uaf.message.transport.GetUafRequest;
import com.sec.android.fido.uaf.message.transport.ReturnUafRequest;
import com.sec.android.fido.uaf.message.transport.SendUafResponse;
import com.sec.android.fido.uaf.message.transport.ServerResponse;
import com.sec.android.fido.uaf.message.transport.UafStatusCode;
import com.sec.android.fido.uaf.message.transport.context.Context;
import com.sec.android.fido.uaf.message.util.BitFields;
import com.sec.android.fido.uaf.message.util.TypeValidator;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class MessageModelTest {

    private static String list(String... requests) {
        return "[" + String.join(",", requests) + "]";
    }

    /**
     * JsonObject.add replaces an existing member, so only the named field of a valid 1.0 Reg
     * request differs from the base request.
     */
    private static String regWith(String field, String value) {
        JsonObject request = JsonParser.parseString(regRequest(0)).getAsJsonObject();
        request.add(field, JsonParser.parseString(value));
        return list(request.toString());
    }

    @Test
    public void requestLists_parseAndValidate() {
        // Requests for versions 1.0 and 1.1 can share one list.
        RegistrationRequestList reg = RegistrationRequestList.fromJson(list(regRequest(0), regRequest(1)));
        assertEquals(2, reg.getRegistrationRequestList().size());
        assertEquals(CHALLENGE, reg.getRegistrationRequestList().get(0).getServerChallenge());
        // Version equality is by value, so a freshly built 1.1 matches the parsed upv.
        assertEquals(Version.newBuilder(1, 1).build(),
                reg.getRegistrationRequestList().get(1).getOperationHeader().getUpv());

        // A transaction with a content type and base64url content is accepted on an authentication
        // request.
        String transaction = "[{\"contentType\":\"text/plain\",\"content\":\"SGk\"}]";
        JsonObject auth = JsonParser.parseString(authRequest(0)).getAsJsonObject();
        auth.add("transaction", JsonParser.parseString(transaction));
        // The JSON key appID is read by getAppId.
        assertEquals("https://rp.test/facets", AuthenticationRequestList.fromJson(list(auth.toString()))
                .getAuthenticationRequestList().get(0).getOperationHeader().getAppId());
    }

    @Test
    public void requestLists_rejectBadInput() {
        // input that does not parse, or parses to nothing, is an argument error
        assertThrows(IllegalArgumentException.class, () -> RegistrationRequestList.fromJson("{"));
        // The literal null parses but maps to no list, so it counts as an argument error like
        // malformed text.
        assertThrows(IllegalArgumentException.class, () -> RegistrationRequestList.fromJson("null"));
        // A list whose only element is null, and an object where an array is expected, are
        // argument errors too.
        assertThrows(IllegalArgumentException.class, () -> RegistrationRequestList.fromJson("[null]"));
        assertThrows(IllegalArgumentException.class, () -> AuthenticationRequestList.fromJson("{}"));
        // an empty list, a repeated version, a request of another operation
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson("[]"));
        // Two requests with the same version 1.0 in one list are rejected.
        assertThrows(IllegalStateException.class, () -> AuthenticationRequestList.fromJson(list(authRequest(0), authRequest(0))));
        // An Auth request inside a registration list is rejected.
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(list(authRequest(0))));
        // A request holding only a header, with no challenge, username or policy, is rejected.
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(
                list("{\"header\":" + header("Reg", 0) + "}")));
        // field rules of the request, its header, policy and criteria
        String tooLong = "\"" + new String(new char[129]).replace('\0', 'a') + "\"";
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(regWith("username", tooLong)));
        // A four-character challenge is rejected, while the 43-character CHALLENGE passes.
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(regWith("challenge", "\"AAAA\"")));
        // A header with an empty serverData is rejected.
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(
                regWith("header", "{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"serverData\":\"\"}")));
        // A header extension carrying only id and data is rejected.
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(
                regWith("header", "{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"exts\":[{\"id\":\"x\",\"data\":\"AA\"}]}")));
        // A policy with no accepted list, or with an accepted list holding an empty set, is
        // rejected.
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(regWith("policy", "{}")));
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(regWith("policy", "{\"accepted\":[[]]}")));
        // The AAID must have four hex digits on each side of '#', so "15#1" fails.
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(
                regWith("policy", "{\"accepted\":[[{\"aaid\":[\"15#1\"]}]]}")));
        // An authentication algorithm value of 9 in the match criteria is rejected.
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(
                regWith("policy", "{\"accepted\":[[{\"authenticationAlgorithms\":[9]}]]}")));
        assertThrows(IllegalStateException.class, () -> RegistrationRequestList.fromJson(
                regWith("policy", "{\"accepted\":[[{\"attestationTypes\":[15879]}]],\"disallowed\":[{\"keyProtection\":32}]}")));
        JsonObject auth = JsonParser.parseString(authRequest(0)).getAsJsonObject();
        // "*" is not a base64url character, so the transaction content fails.
        auth.add("transaction", JsonParser.parseString("[{\"contentType\":\"text/plain\",\"content\":\"*\"}]"));
        assertThrows(IllegalStateException.class, () -> AuthenticationRequestList.fromJson(list(auth.toString())));
    }

    @Test
    public void uafMessage_roundTripsAndNeedsItsProtocolMessage() {
        // toJson followed by fromJson keeps both the protocol message and the additional data.
        UafMessage message = UafMessage.newBuilder("[{}]").setAdditionalData("extra").build();
        UafMessage read = UafMessage.fromJson(message.toJson());
        assertEquals("[{}]", read.getUafProtocolMessage());
        assertEquals("extra", read.getAdditionalData());

        // A missing or empty protocol message breaks a field rule, while null input and a JSON
        // array are argument errors.
        assertThrows(IllegalStateException.class, () -> UafMessage.fromJson("{}"));
        assertThrows(IllegalStateException.class, () -> UafMessage.newBuilder("").build());
        assertThrows(IllegalArgumentException.class, () -> UafMessage.fromJson(null));
        assertThrows(IllegalArgumentException.class, () -> UafMessage.fromJson("[1]"));
    }

    @Test
    public void transportMessages_buildAndValidate() {
        String rp = "{\"userName\":\"alice\",\"token\":{\"type\":\"OAUTH2\",\"value\":\"t\"}}";
        // The first argument is null, so only the relying-party part, holding a user name and an
        // OAUTH2 token, makes up the context.
        String context = Context.newBuilder(null, rp).build().toJson();
        // The context is put into GetUafRequest as a string and comes back as that same string.
        JsonObject get = JsonParser.parseString(GetUafRequest.newBuilder().setOperation("Auth").setContext(context)
                .build().toJson()).getAsJsonObject();
        assertEquals("Auth", get.get("op").getAsString());
        assertEquals(context, get.get("context").getAsString());
        // A response built from "[]" alone serializes to only the uafResponse field.
        assertEquals("{\"uafResponse\":\"[]\"}", SendUafResponse.newBuilder("[]").build().toJson());

        // Status 1202 with a lifetime of 0 is valid, so 0 lies within the allowed lifetime range.
        ReturnUafRequest answer = ReturnUafRequest.fromJson("{\"statusCode\":1202,\"op\":\"Dereg\",\"lifetimeMillis\":0}");
        assertEquals(1202, answer.getStatusCode());
        // The additional token list and the location are both read from the server response.
        ServerResponse response = ServerResponse.fromJson(
                "{\"statusCode\":1200,\"additionalTokens\":[{\"type\":\"JWT\",\"value\":\"v\"}],\"location\":\"/next\"}");
        assertEquals("/next", response.getLocation());
        assertEquals(1, response.getAdditionalTokenList().size());

        // Enroll is not an accepted operation, and an empty context is rejected.
        assertThrows(IllegalStateException.class, () -> GetUafRequest.newBuilder().setOperation("Enroll").build());
        assertThrows(IllegalStateException.class, () -> GetUafRequest.newBuilder().setContext("").build());
        // A null uafResponse fails when build() runs, not when the builder is created.
        assertThrows(IllegalStateException.class, () -> SendUafResponse.newBuilder(null).build());
        // Rule failures: a missing statusCode, a negative lifetime, and an unknown op.
        assertThrows(IllegalStateException.class, () -> ReturnUafRequest.fromJson("{\"op\":\"Reg\"}"));
        assertThrows(IllegalStateException.class, () -> ReturnUafRequest.fromJson("{\"statusCode\":1200,\"lifetimeMillis\":-1}"));
        assertThrows(IllegalStateException.class, () -> ReturnUafRequest.fromJson("{\"statusCode\":1200,\"op\":\"Login\"}"));
        // A string where the status number belongs is a type error, so it is an argument error,
        // not a rule error.
        assertThrows(IllegalArgumentException.class, () -> ReturnUafRequest.fromJson("{\"statusCode\":\"x\"}"));
        // An empty additionalTokens list, or a token type of KERBEROS, is rejected.
        assertThrows(IllegalStateException.class, () -> ServerResponse.fromJson("{\"statusCode\":1200,\"additionalTokens\":[]}"));
        assertThrows(IllegalStateException.class, () -> ServerResponse.fromJson(
                "{\"statusCode\":1200,\"additionalTokens\":[{\"type\":\"KERBEROS\",\"value\":\"v\"}]}"));
    }

    @Test
    public void contexts_needOneValidPart() {
        // The rp context must be present and non-empty; text that is not JSON is an argument
        // error.
        assertThrows(IllegalStateException.class, () -> Context.newBuilder(null, null).build());
        assertThrows(IllegalStateException.class, () -> Context.newBuilder(null, "").build());
        assertThrows(IllegalArgumentException.class, () -> Context.newBuilder(null, "{bad").build());
        // A token without a value is rejected, and an empty list paired with an empty rp object is
        // rejected as well.
        assertThrows(IllegalStateException.class, () -> Context.newBuilder(null, "{\"token\":{\"type\":\"JWT\"}}").build());
        assertThrows(IllegalStateException.class, () -> Context.newBuilder(Arrays.asList(), "{}").build());
    }

    @Test
    public void challengeParams_andChannelBinding() {
        // Twenty bytes in unpadded standard base64 come to 27 characters after the apk-key-hash
        // prefix.
        String facet = "android:apk-key-hash:" + BaseEncoding.base64().omitPadding().encode(new byte[20]);
        ChannelBinding none = ChannelBinding.newBuilder().build();
        JsonObject params = JsonParser.parseString(FinalChallengeParams.newBuilder("https://rp.test", CHALLENGE, facet, none)
                .build().toJson()).getAsJsonObject();
        assertEquals(facet, params.get("facetID").getAsString());
        // A channel binding with no fields set serializes to an empty object.
        assertEquals("{}", params.get("channelBinding").toString());
        // Three bytes encode to four base64url characters with no padding.
        String unique = BaseEncoding.base64Url().encode(new byte[] {1, 2, 3});
        ChannelBinding tls = ChannelBinding.newBuilder().setTlsUnique(unique).build();
        assertEquals(unique, JsonParser.parseString(tls.toJson()).getAsJsonObject().get("tlsUnique").getAsString());
        // An empty serverEndPoint is rejected when build() runs.
        assertThrows(IllegalStateException.class, () -> ChannelBinding.newBuilder().setServerEndPoint("").build());

        // Rejected in turn: an empty app ID, a four-character challenge, a null facet ID, and a
        // null channel binding.
        assertThrows(IllegalStateException.class, () -> FinalChallengeParams.newBuilder("", CHALLENGE, facet, none).build());
        assertThrows(IllegalStateException.class, () -> FinalChallengeParams.newBuilder("a", "AAAA", facet, none).build());
        assertThrows(IllegalStateException.class, () -> FinalChallengeParams.newBuilder("a", CHALLENGE, null, none).build());
        assertThrows(IllegalStateException.class, () -> FinalChallengeParams.newBuilder("a", CHALLENGE, facet, null).build());
    }

    @Test
    public void version_comparesAndChecksItsRange() {
        Version v10 = Version.newBuilder(1, 0).build();
        assertEquals(v10, Version.newBuilder(1, 0).build());
        assertEquals(v10.hashCode(), Version.newBuilder(1, 0).build().hashCode());
        assertNotEquals(v10, Version.newBuilder(0, 1).build());
        // Comparing 1.2 with 1.0 gives 2, so compareTo returns a magnitude, not only a sign.
        assertEquals(2, Version.newBuilder(1, 2).build().compareTo(v10));
        // 0.9 sorts before 1.0, so the major version is compared before the minor.
        assertTrue(Version.newBuilder(0, 9).build().compareTo(v10) < 0);
        // A major version of 40000 fails the range check when build() runs.
        assertThrows(IllegalStateException.class, () -> Version.newBuilder(40000, 0).build());
    }

    @Test
    public void registries_nameTheirValues() {
        // 6 has bits 2 and 4 set and names two flags joined by '|'; their order is not fixed, so
        // the names are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("USER_VERIFY_FINGERPRINT", "USER_VERIFY_PASSCODE")),
                new HashSet<>(Arrays.asList(UserVerification.stringValueOf(6).split("\\|"))));
        // A null value has no name and gives an empty string.
        assertEquals("", UserVerification.stringValueOf(null));
        // Transaction-confirmation display 0 has its own name, NONE.
        assertEquals("TRANSACTION_CONFIRMATION_DISPLAY_NONE", TcDisplay.stringValueOf((short) 0));
        assertEquals("ATTACHMENT_HINT_NFC", AttachmentHint.stringValueOf(16));
        // 512 is not a known attachment hint.
        assertFalse(AttachmentHint.contains(512));
        assertEquals("OK", UafStatusCode.stringValueOf(1200));
        // 1201 has no name, so it gives an empty string, and null is not a known status code.
        assertEquals("", UafStatusCode.stringValueOf(1201));
        assertFalse(UafStatusCode.contains(null));
    }

    @Test
    public void bitFields_nameOnlyKeysWhoseBitsAreAllSet() {
        // Key 3 covers bits 1 and 2, so it is named only when both of those bits are set.
        Map<Integer, String> names = ImmutableMap.of(1, "A", 3, "AB", 4, "C");
        // Value 1 sets only bit 1, so key 3 is not named and only A appears.
        assertEquals("A", BitFields.stringValueOf(names, 1));
        assertEquals(new HashSet<>(Arrays.asList("A", "AB", "C")),
                new HashSet<>(Arrays.asList(BitFields.stringValueOf(names, 7).split("\\|"))));
        // Bit 8 matches no key, so the result is an empty string, not null.
        assertEquals("", BitFields.stringValueOf(names, 8));
    }

    @Test
    public void typeValidator_checksFormatsAndRanges() {
        // An AAID is four hex digits, '#', then four hex digits, and either letter case is
        // accepted; '-' in place of '#' fails.
        assertTrue(TypeValidator.isValidAaid("ABCD#00ef"));
        assertFalse(TypeValidator.isValidAaid("ABCD-0001"));
        // A 32-byte key ID passes and a 31-byte one fails; text that is not base64url fails too.
        assertTrue(TypeValidator.isValidKeyId(BaseEncoding.base64Url().encode(new byte[32])));
        assertFalse(TypeValidator.isValidKeyId(BaseEncoding.base64Url().encode(new byte[31])));
        assertFalse(TypeValidator.isValidKeyId("%%%"));
        // A 64-byte challenge passes and a 65-byte one fails.
        assertTrue(TypeValidator.isValidServerChallenge(BaseEncoding.base64Url().encode(new byte[64])));
        assertFalse(TypeValidator.isValidServerChallenge(BaseEncoding.base64Url().encode(new byte[65])));
        // An octet is 0 to 255, so -1 fails; 65536 is one past the unsigned short range.
        assertTrue(TypeValidator.isOctet((short) 255));
        assertFalse(TypeValidator.isOctet((short) -1));
        assertFalse(TypeValidator.isUnsignedShort(65536));
        // 4294967295 is 2^32 - 1, the top of the range accepted here, and 2^32 is rejected.
        assertTrue(TypeValidator.isUnsignedLong(4294967295L));
        assertFalse(TypeValidator.isUnsignedLong(4294967296L));
    }
}
