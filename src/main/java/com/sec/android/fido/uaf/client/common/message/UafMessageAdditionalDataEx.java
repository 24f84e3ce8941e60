/*
 * An immutable message holding a server challenge string and a local challenge string, assembled
 * through its Builder and turned into JSON by GsonHelper. build() creates the instance from the
 * builder's current values and then calls validate, which checks nothing, so either field may stay
 * null.
 */
package com.sec.android.fido.uaf.client.common.message;

import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.util.GsonHelper;

public class UafMessageAdditionalDataEx implements Message {
    private final String serverChallengeData;
    private final String localChallangeData;

    private UafMessageAdditionalDataEx(Builder builder) {
        serverChallengeData = builder.serverChallengeData;
        localChallangeData = builder.localChallangeData;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public void validate() {
    }

    @Override
    public String toString() {
        return "UafMessageAdditionalDataEx{" +
                "serverChallengeData='" + serverChallengeData + '\'' +
                ", localChallangeData=" + localChallangeData +
                '}';
    }

    /**
     * Fields start as null and each setter returns the same builder for chaining; one builder can
     * build several messages, each taking the values current at that call.
     */
    public static final class Builder {
        private String serverChallengeData = null;
        private String localChallangeData = null;

        private Builder() {
        }

        public Builder setServerChallengeData(String serverChallengeData) {
            this.serverChallengeData = serverChallengeData;
            return this;
        }

        public Builder setLocalChallangeData(String localChallangeData) {
            this.localChallangeData = localChallangeData;
            return this;
        }

        public UafMessageAdditionalDataEx build() {
            UafMessageAdditionalDataEx message = new UafMessageAdditionalDataEx(this);
            message.validate();
            return message;
        }
    }
}
