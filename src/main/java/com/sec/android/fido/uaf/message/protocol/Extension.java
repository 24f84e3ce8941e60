/*
 * Describes one protocol extension. validate() requires an id of 1 to 32 characters, data that
 * decodes as base64url and a non-null fail_if_unknown flag, and throws IllegalStateException at
 * the first violation.
 */
package com.sec.android.fido.uaf.message.protocol;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.google.common.io.BaseEncoding;
import com.sec.android.fido.uaf.message.Message;

public class Extension implements Message {

    private String id;
    private String data;
    private Boolean fail_if_unknown;

    @Override
    public void validate() {
        Preconditions.checkState(id != null, "id is NULL");
        Preconditions.checkState(! id.isEmpty(), "id is EMPTY");
        // Range.closed is inclusive at both ends. Because an empty id already fails the line
        // above, this check only rejects ids longer than 32 characters, for example a 33-character
        // id.
        Preconditions.checkState(
                Range.closed(1, 32).contains(id.length()),
                "Length of id is invalid(cur:%s, max:32)",
                id.length()
        );

        Preconditions.checkState(data != null, "data is NULL");
        // An empty data string is accepted because it decodes to zero bytes; decoding only checks
        // the format, and the bytes are dropped.
        try {
            BaseEncoding.base64Url().decode(data);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("data is NOT encoded as base64url");
        }

        Preconditions.checkState(fail_if_unknown != null, "fail_if_unknown is NULL");
    }

    @Override
    public String toString() {
        return "Extension{" +
                "id='" + id + '\'' +
                ", data='" + data + '\'' +
                ", fail_if_unknown=" + fail_if_unknown +
                '}';
    }
}
