/*
 * Parses and checks the JSON reply that carries a UAF request back. fromJson() lets Gson fill the
 * fields and then runs validate(), and the getters expose the result. Only statusCode is required;
 * uafRequest, op and lifetimeMillis may be absent, but when present they must be non-empty, a
 * known Operation, or non-negative.
 */
package com.sec.android.fido.uaf.message.transport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.protocol.Operation;
import com.sec.android.fido.uaf.message.util.GsonHelper;

/**
 * <p/>
 * UAF request that returns the server after URL transport.
 *
 */
public class ReturnUafRequest implements Message {
    /**
     * Boxed so a missing JSON key stays null and validate() can reject it; the value must also be
     * a code listed in UafStatusCode, so 1200 passes and 200 does not.
     */
    private Integer statusCode;
    private String uafRequest;
    private String op;
    private Long lifetimeMillis;

    @Override
    public void validate() {
        checkState(statusCode != null, "statusCode is NULL");
        checkState(UafStatusCode.contains(statusCode),
                "statusCode is invalid(" + statusCode + ").");

        if (uafRequest != null) {
            checkState(!uafRequest.isEmpty(), "uafRequest is EMPTY");
        }

        if (op != null) {
            checkState(Operation.contains(op), "op is invalid(" + op + ")");
        }

        if (lifetimeMillis != null) {
            checkState(lifetimeMillis >= 0, "lifetimeMillis is invalid(" + lifetimeMillis + ").");
        }
    }

    public static ReturnUafRequest fromJson(String json) {
        ReturnUafRequest returnUafRequest = null;
        try {
            returnUafRequest = GsonHelper.getGson().fromJson(json, ReturnUafRequest.class);
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        checkArgument(returnUafRequest != null, "gson.fromJson() return NULL");
        returnUafRequest.validate();
        return returnUafRequest;
    }

    /**
     * Unboxes statusCode; for an instance from fromJson(), validate() has already ruled out null.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public String getUafRequest() {
        return uafRequest;
    }

    public String getOperation() {
        return op;
    }

    public Long getLifetimeMillis() {
        return lifetimeMillis;
    }


    @Override
    public String toString() {
        return "ReturnUafRequest{" +
                "statusCode=" + UafStatusCode.stringValueOf(statusCode) +
                ", uafRequest='" + uafRequest + '\'' +
                ", op='" + op + '\'' +
                ", lifetimeMillis=" + lifetimeMillis +
                '}';
    }
}
