/*
 * Describes one context module entry: an id that must be a ContextId and a non-empty list of
 * ContextData, each validated in turn. Context.validate() runs this for every element of its
 * o2Context list.
 */
package com.sec.android.fido.uaf.message.transport.context;

import static com.google.common.base.Preconditions.checkState;

import com.sec.android.fido.uaf.message.Message;

import java.util.List;

/**
 * <p/>
 * OxygenContext is a structure that contains the following information.<br/>
 * - id : Oxygen module id.<br/>
 * - data : List of context data groups.
 *
 */
public class OxygenContext implements Message {
    private String id;
    private List<ContextData> data;

    @Override
    public void validate() {
        // Both null checks come before the isEmpty() calls, so a missing field fails with
        // IllegalStateException instead of NullPointerException.
        checkState(id != null, "id is NULL");
        checkState(data != null, "data is NULL");
        checkState(!id.isEmpty(), "id is EMPTY");
        checkState(!data.isEmpty(), "data is EMPTY");
        checkState(ContextId.contains(id), "id is NOT ContextId");

        for (ContextData contextData : data) {
            checkState(contextData != null, "data has NULL");
            contextData.validate();
        }
    }

    @Override
    public String toString() {
        return "OxygenContext{" +
                "id='" + id + '\'' +
                ", data=" + data +
                '}';
    }
}
