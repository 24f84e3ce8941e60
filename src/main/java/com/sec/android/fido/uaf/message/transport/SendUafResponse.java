/*
 * Wraps a JSON-formatted UAF response, with an optional context string, for sending. newBuilder()
 * takes the required response, setContext() adds the context, build() validates, and toJson()
 * serializes through GsonHelper.
 */
package com.sec.android.fido.uaf.message.transport;

import static com.google.common.base.Preconditions.checkState;

import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.util.GsonHelper;

/**
 * <p/>
 * Sending the UAF response.
 */
public class SendUafResponse implements Message {
    private final String uafResponse;
    private final String context;

    private SendUafResponse(Builder builder) {
        uafResponse = builder.uafResponse;
        context = builder.context;
    }

    /**
     * The response is a Builder constructor argument, yet null is still accepted here and is only
     * rejected by validate() when build() runs.
     */
    public static Builder newBuilder(String uafResponse) {
        return new Builder(uafResponse);
    }

    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public void validate() {
        // The null check must run first, since isEmpty() on a null uafResponse would throw
        // NullPointerException instead of the IllegalStateException from checkState.
        checkState(uafResponse != null, "uafResponse is NULL");
        checkState(!uafResponse.isEmpty(), "uafResponse is EMPTY");

        // context is optional: null passes, but "" fails.
        if (context != null) {
            checkState(!context.isEmpty(), "context is EMPTY");
        }
    }

    @Override
    public String toString() {
        return "SendUafResponse{" +
                "uafResponse='" + uafResponse + '\'' +
                ", context='" + context + '\'' +
                '}';
    }

    public static final class Builder {
        private String uafResponse;
        private String context;

        /**
         * private constructor.
         *
         * @param uafResponse {@link String} of a JSON formatted UAFResponse.
         */
        private Builder(String uafResponse) {
            this.uafResponse = uafResponse;
            context = null;
        }

        public SendUafResponse build() {
            SendUafResponse sendUafResponse = new SendUafResponse(this);
            sendUafResponse.validate();
            return sendUafResponse;
        }

        /**
         * Sets the opaque context string provided by the RP.
         */
        public Builder setContext(String context) {
            this.context = context;
            return this;
        }
    }
}
