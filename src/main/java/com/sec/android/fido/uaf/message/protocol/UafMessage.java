/*
 * Carries a serialized protocol message plus optional extra data of any type, and converts to and
 * from JSON via GsonHelper. Both ways of making one, fromJson and Builder.build(), call
 * validate(). validate() only requires a non-empty uafProtocolMessage, and additionalData is never
 * checked. Parse failures are rethrown as IllegalArgumentException, and rule failures surface as
 * IllegalStateException.
 */
package com.sec.android.fido.uaf.message.protocol;

import com.google.common.base.Preconditions;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.util.GsonHelper;

public class UafMessage implements Message {
    private final String uafProtocolMessage;
    /**
     * Optional: it is null unless set through the Builder or present in the parsed JSON.
     */
    private final Object additionalData;

    private UafMessage(Builder builder) {
        this.uafProtocolMessage = builder.uafProtocolMessage;
        this.additionalData = builder.additionalData;
    }

    public static Builder newBuilder(String uafProtocolMessage) {
        return new Builder(uafProtocolMessage);
    }

    public static UafMessage fromJson(String uafResponseMessage) {
        UafMessage UafMessage;

        try {
            UafMessage = GsonHelper.fromJson(uafResponseMessage, UafMessage.class);
            // This check's IllegalArgumentException is outside the catch list, so it propagates
            // unwrapped.
            Preconditions.checkArgument(UafMessage != null, "gson.fromJson() return NULL");
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException
                e) {
            throw new IllegalArgumentException(e);
        }

        // The parsed object is checked here because it did not pass through the Builder.
        UafMessage.validate();

        return UafMessage;
    }

    public String getUafProtocolMessage() {
        return uafProtocolMessage;
    }

    public Object getAdditionalData() {
        return additionalData;
    }

    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public void validate() {
        Preconditions.checkState(uafProtocolMessage != null, "uafProtocolMessage is NULL");
        Preconditions.checkState(!uafProtocolMessage.isEmpty(), "uafProtocolMessage is EMPTY");
    }

    @Override
    public String toString() {
        return "UafMessage{" +
                "uafProtocolMessage='" + uafProtocolMessage + '\'' +
                ", additionalData=" + additionalData +
                '}';
    }

    public static final class Builder {
        private String uafProtocolMessage;
        private Object additionalData;

        private Builder(String uafProtocolMessage) {
            this.uafProtocolMessage = uafProtocolMessage;
            // additionalData starts null and changes only through setAdditionalData().
            this.additionalData = null;
        }

        public Builder setAdditionalData(Object additionalData) {
            this.additionalData = additionalData;
            return this;
        }

        public UafMessage build() {
            // Validating here means a null or empty protocol message throws IllegalStateException
            // at build() rather than later.
            UafMessage uafResponseMessage = new UafMessage(this);
            uafResponseMessage.validate();
            return uafResponseMessage;
        }
    }
}
