/*
 * Holds a table of tag codes and their names, plus the subset of codes that mark an attestation
 * type. It answers whether a tag is in that subset.
 */
package com.sec.android.fido.uaf.message.registry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TagType {
    /**
     * Keys are Short to match Short lookups, and each code here is below 0x7FFF, so the casts keep
     * every key positive.
     */
    private static Map<Short, String> sTagType = new HashMap<Short, String>();
    /**
     * Read only by containAttestationType; the table of names is not consulted there.
     */
    private static Set<Short> sAttestationType = new HashSet<Short>();

    static {
        sTagType.put((short) 0x3E01, "TAG_UAFV1_REG_ASSERTION");
        sTagType.put((short) 0x3E02, "TAG_UAFV1_AUTH_ASSERTION");
        sTagType.put((short) 0x3E03, "TAG_UAFV1_KRD");
        sTagType.put((short) 0x3E04, "TAG_UAFV1_SIGNED_DATA");

        sTagType.put((short) 0x2E05, "TAG_ATTESTATION_CERT");
        sTagType.put((short) 0x2E06, "TAG_SIGNATURE");
        sTagType.put((short) 0x3E07, "TAG_ATTESTATION_BASIC_FULL");
        sTagType.put((short) 0x3E08, "TAG_ATTESTATION_BASIC_SURROGATE");

        sTagType.put((short) 0x2E09, "TAG_KEYID");
        sTagType.put((short) 0x2E0A, "TAG_FINAL_CHALLENGE");
        sTagType.put((short) 0x2E0B, "TAG_AAID");
        sTagType.put((short) 0x2E0A, "TAG_FINAL_CHALLENGE");
        sTagType.put((short) 0x2E0C, "TAG_PUB_KEY");
        sTagType.put((short) 0x2E0D, "TAG_COUNTERS");
        sTagType.put((short) 0x2E0E, "TAG_ASSERTION_INFO");
        sTagType.put((short) 0x2E0F, "TAG_AUTHENTICATOR_NONCE");
        sTagType.put((short) 0x2E10, "TAG_TRANSACTION_CONTENT_HASH");

        sTagType.put((short) 0x3E11, "TAG_EXTENSION_1");
        sTagType.put((short) 0x3E12, "TAG_EXTENSION_2");
        sTagType.put((short) 0x2E13, "TAG_EXTENSION_ID");
        sTagType.put((short) 0x2E14, "TAG_EXTENSION_DATA");

        // The attestation types are the two basic attestation tags; the certificate tag is not one.
        sAttestationType.add((short) 0x3E07);
        sAttestationType.add((short) 0x3E08);
    }

    /**
     * Exact match against the two attestation tags. null returns false.
     */
    public static boolean containAttestationType(Short tagID) {
        // A code from the names table that is not in the set, such as 0x2E05, returns false.
        return tagID != null && sAttestationType.contains(tagID);
    }
}
