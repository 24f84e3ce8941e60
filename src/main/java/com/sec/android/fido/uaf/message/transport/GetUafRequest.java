/*
 * Builds the outgoing request for fetching a UAF message. Callers set any of op, previousRequest
 * and context on the Builder, build() runs validate(), and toJson() turns the checked object into
 * JSON through the Gson from GsonHelper. All three fields are optional, so newBuilder().build()
 * with nothing set is valid.
 */
package com.sec.android.fido.uaf.message.transport;

import static com.google.common.base.Preconditions.checkState;

import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.protocol.Operation;
import com.sec.android.fido.uaf.message.util.GsonHelper;

/**
 * <p/>
 * Getting the UAF request.
 *
 */
public class GetUafRequest implements Message {
    /**
     * Null means unset; when set, it must be a value that Operation.contains accepts.
     */
    private final String op;
    private final String previousRequest;
    private final String context;

    private GetUafRequest(Builder builder) {
        op = builder.mOperation;
        previousRequest = builder.mPreviousRequest;
        context = builder.mContext;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }


    @Override
    public void validate() {
        // A null field passes and only a present value is checked, so an empty string fails with
        // IllegalStateException while an absent one does not; for example, setContext("") makes
        // build() throw.
        if (op != null) {
            checkState(Operation.contains(op), "op is NOT supported request");
        }

        if (previousRequest != null) {
            checkState(!previousRequest.isEmpty(), "previousRequest is EMPTY");
        }

        if (context != null) {
            checkState(!context.isEmpty(), "context is EMPTY");
        }
    }

    @Override
    public String toString() {
        return "GetUafRequest{" +
                "op='" + op + '\'' +
                ", previousRequest='" + previousRequest + '\'' +
                ", context='" + context + '\'' +
                '}';
    }

    public static final class Builder {
        private String mOperation = null;
        private String mPreviousRequest = null;
        private String mContext = null;

        /**
         * private constructor.
         */
        private Builder() {

        }

        public Builder setOperation(String operation) {
            mOperation = operation;
            return this;
        }

        public Builder setContext(String context) {
            mContext = context;
            return this;
        }

        public Builder setPreviousRequest(String previousRequest) {
            mPreviousRequest = previousRequest;
            return this;
        }

        /**
         * Creates a validated GetUafRequest.
         */
        public GetUafRequest build() {
            // Validation happens here, so no caller can get an instance that holds an empty string
            // or an unsupported op.
            GetUafRequest getUafRequest = new GetUafRequest(this);
            getUafRequest.validate();
            return getUafRequest;
        }
    }
}
