/*
 * A read-only SDK wrapper around the transport-layer ReturnUafRequest of the same simple name; it
 * exposes only the request string, while toString also shows the status, operation and lifetime.
 */
package com.sec.android.fido.uaf.client.sdk;

import com.google.common.base.Preconditions;
import com.sec.android.fido.uaf.message.transport.UafStatusCode;

public class ReturnUafRequest {
    private final com.sec.android.fido.uaf.message.transport.ReturnUafRequest returnUafRequest;

    /**
     * Package-private, so only this package creates it; a null argument fails with
     * IllegalArgumentException, so the getters never need a null check.
     */
    ReturnUafRequest(com.sec.android.fido.uaf.message.transport.ReturnUafRequest returnUafRequest) {
        Preconditions.checkArgument(returnUafRequest != null, "returnUafRequest is null");
        this.returnUafRequest = returnUafRequest;
    }

    public String getUafRequest() {
        return returnUafRequest.getUafRequest();
    }

    @Override
    public String toString() {
        // The status code is shown as text through UafStatusCode.stringValueOf instead of as the
        // raw number.
        return "ReturnUafRequest{" +
                "statusCode=" + UafStatusCode.stringValueOf(returnUafRequest.getStatusCode()) +
                ", uafRequest='" + returnUafRequest.getUafRequest() + '\'' +
                ", op='" + returnUafRequest.getOperation() + '\'' +
                ", lifetimeMillis=" + returnUafRequest.getLifetimeMillis() +
                '}';
    }
}
