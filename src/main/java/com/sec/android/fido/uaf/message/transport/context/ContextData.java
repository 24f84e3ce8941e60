package com.sec.android.fido.uaf.message.transport.context;

import static com.google.common.base.Preconditions.checkState;

import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.common.Version;

/**
 * <p/>
 * ContextData is a structure that contains the following information.<br/>
 * - version : Version of structure.<br/>
 * - data : The context data.
 *
 */
public class ContextData implements Message {
    private String data;
    private Version version;

    @Override
    public void validate() {
        // The null checks run before isEmpty() and version.validate(), so a missing field fails
        // with its own message rather than a NullPointerException.
        checkState(version != null, "version is NULL");
        checkState(data != null, "data is NULL");
        checkState(!data.isEmpty(), "data is EMPTY");

        version.validate();
    }

    @Override
    public String toString() {
        return "ContextData{" +
                "version=" + version +
                ", data='" + data + '\'' +
                '}';
    }
}
