/*
 * Holds a transaction to show to the user and checks it. Content type and content must be
 * non-empty, and content must be base64url that decodes to at least one byte. An optional PNG
 * display descriptor is checked in turn.
 */
package com.sec.android.fido.uaf.message.common;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.metadata.statement.DisplayPngCharacteristicsDescriptor;

public class Transaction implements Message {
    private String contentType;
    private String content;
    private DisplayPngCharacteristicsDescriptor tcDisplayPNGCharacteristics;

    public void validate() {
        Preconditions.checkState(contentType != null, "contentType is NULL");
        Preconditions.checkState(contentType.isEmpty() != true, "contentType is EMPTY");

        Preconditions.checkState(content != null, "content is NULL");
        Preconditions.checkState(content.isEmpty() != true, "content is EMPTY");
        // Only the decoder's IllegalArgumentException becomes the base64url error; the length
        // check's IllegalStateException passes through with its own message.
        try {
            byte[] decoded = BaseEncoding.base64Url().decode(content);
            Preconditions.checkState(1 <= decoded.length, "Length of decoded content is smaller than 1(%d)",
                    decoded.length);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("content is NOT encoded as base64url");
        }

        if (tcDisplayPNGCharacteristics != null) {
            tcDisplayPNGCharacteristics.validate();
        }
    }

    @Override
    public String toString() {
        return "Transaction{" +
                "contentType='" + contentType + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
