/*
 * A read-only SDK wrapper around the transport-layer ServerResponse that exposes only the numeric
 * status code. Its toString also renders the description, additional tokens, location, post data
 * and any new UAF request.
 */
package com.sec.android.fido.uaf.client.sdk;

import com.google.common.base.Preconditions;
import com.sec.android.fido.uaf.message.transport.UafStatusCode;

public class ServerResponse {
    private final com.sec.android.fido.uaf.message.transport.ServerResponse serverResponse;
    private static final String TAG = ServerResponse.class.getSimpleName();

    /**
     * Package-private; a null argument fails with IllegalArgumentException from Preconditions, so
     * the getters dereference the wrapped object without checks.
     */
    ServerResponse(com.sec.android.fido.uaf.message.transport.ServerResponse serverResponse) {
        Preconditions.checkArgument(serverResponse != null, "serverResponse is null");
        this.serverResponse = serverResponse;
    }

    /**
     * Returns the raw numeric code; toString passes the same value through
     * UafStatusCode.stringValueOf to show it as text.
     */
    public int getStatusCode() {
        return serverResponse.getStatusCode();
    }

    @Override
    public String toString() {
        return "ServerResponse{" +
                "statusCode=" + UafStatusCode.stringValueOf(serverResponse.getStatusCode()) +
                ", description='" + serverResponse.getDescription() + '\'' +
                ", additionalTokens=" + serverResponse.getAdditionalTokenList() +
                ", location='" + serverResponse.getLocation() + '\'' +
                ", postData='" + serverResponse.getPostData() + '\'' +
                ", newUAFRequest='" + serverResponse.getNewUafRequest() + '\'' +
                '}';
    }
}
