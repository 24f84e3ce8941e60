/*
 * Holds the header fields shared by protocol messages and checks them in validate(), which throws
 * IllegalStateException on the first rule broken. upv and op are required, and op must be known to
 * Operation. appID, serverData and exts are checked only when present. RegistrationRequest calls
 * validate() on its header.
 */
package com.sec.android.fido.uaf.message.protocol;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.common.Version;

import java.util.List;

/**
 * No constructor or setter in this class assigns the fields, and only upv, op and appID can be
 * read back.
 */
public class OperationHeader implements Message {
    private Version upv;
    private String op;
    private String appID;
    private String serverData;
    private List<Extension> exts;

    public Version getUpv() {
        return upv;
    }

    public String getOp() {
        return op;
    }

    public String getAppId() {
        return appID;
    }

    @Override
    public void validate() {
        Preconditions.checkState(upv != null, "upv is NULL");
        upv.validate();

        Preconditions.checkState(op != null, "op is NULL");
        Preconditions.checkState(Operation.contains(op), "op isn't supported");

        // appID may be empty: a length from 0 through 512 passes, and 513 fails.
        if (appID != null) {
            Preconditions.checkState(Range.closed(0, 512).contains(appID.length()),
                    "Length of appID is invalid(cur:%d, max:512)", appID.length());
        }

        // Unlike appID, a present serverData must hold at least one character, so "" fails.
        if (serverData != null) {
            Preconditions.checkState(Range.closed(1, 1536).contains(serverData.length()),
                    "Length of serverData is invalid(cur:%d, max:1536)", serverData.length());
        }

        if (exts != null) {
            Preconditions.checkState(!exts.isEmpty(), "exts is EMPTY");

            for (Extension ext : exts) {
                Preconditions.checkState(ext != null, "exts has NULL");
                ext.validate();
            }
        }
    }

    @Override
    public String toString() {
        return "OperationHeader{" +
                "upv=" + upv +
                ", op='" + op + '\'' +
                ", appID='" + appID + '\'' +
                ", serverData='" + serverData + '\'' +
                ", exts=" + exts +
                '}';
    }
}
