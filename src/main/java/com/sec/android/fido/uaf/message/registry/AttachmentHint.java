/*
 * Maps each single-bit attachment hint to its name and checks that a hint value is a non-empty
 * combination of the nine known bits. It turns a value into text by passing that map to BitFields.
 */
package com.sec.android.fido.uaf.message.registry;

import com.sec.android.fido.uaf.message.util.BitFields;

import java.util.HashMap;
import java.util.Map;

public final class AttachmentHint {
    static private Map<Integer, String> sAttachmentHint = new HashMap<Integer, String>();

    static {
        sAttachmentHint.put(1, "ATTACHMENT_HINT_INTERNAL");
        sAttachmentHint.put(2, "ATTACHMENT_HINT_EXTERNAL");
        sAttachmentHint.put(4, "ATTACHMENT_HINT_WIRED");
        sAttachmentHint.put(8, "ATTACHMENT_HINT_WIRELESS");
        sAttachmentHint.put(16, "ATTACHMENT_HINT_NFC");
        sAttachmentHint.put(32, "ATTACHMENT_HINT_BLUETOOTH");
        sAttachmentHint.put(64, "ATTACHMENT_HINT_NETWORK");
        sAttachmentHint.put(128, "ATTACHMENT_HINT_READY");
        sAttachmentHint.put(256, "ATTACHMENT_HINT_WIFI_DIRECT");
    }

    public static boolean contains(Integer attachmentHint) {
        // The nine bits 1 through 256 sum to 511, so any mix of them fits 1..511; 0 and 512 fail.
        return attachmentHint != null && 1 <= attachmentHint && attachmentHint < 512;
    }

    public static String stringValueOf(Integer attachmentHints) {
        return attachmentHints != null ? BitFields.stringValueOf(sAttachmentHint, attachmentHints) :
                "";
    }
}
