/*
 * Assembles the final challenge values (application id, server challenge, facet id and channel
 * binding) and serialises them to JSON through GsonHelper. The Builder takes all four values at
 * once, and build() runs validate(), so every instance it returns satisfies these rules: appID and
 * facetID are non-null and 1 to 512 characters long, the challenge passes TypeValidator, and the
 * ChannelBinding is non-null and passes its own validate().
 */
package com.sec.android.fido.uaf.message.protocol;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.util.GsonHelper;
import com.sec.android.fido.uaf.message.util.TypeValidator;

public class FinalChallengeParams implements Message {

    private final String appID;
    private final String challenge;
    private final String facetID;
    private final ChannelBinding channelBinding;

    private FinalChallengeParams(Builder builder) {
        appID = builder.appID;
        challenge = builder.challenge;
        facetID = builder.facetID;
        channelBinding = builder.channelBinding;
    }

    public static Builder newBuilder(String appId, String challenge, String facetId, ChannelBinding channelBinding) {
        return new Builder(appId, challenge, facetId, channelBinding);
    }

    public String toJson() {
        return GsonHelper.toJson(this);
    }

    @Override
    public void validate() {
        // The null check must come first because the range check calls length(). An empty appID
        // fails the range's lower bound, since a length of 0 lies outside [1, 512].
        Preconditions.checkState(appID != null, "appID is NULL");
        Preconditions.checkState(Range.closed(1, 512).contains(appID.length()),
                "Length of appID is invalid(cur:%s, max:512)",
                appID.length()
        );

        Preconditions.checkState(challenge != null, "challenge is NULL");
        Preconditions.checkState(! challenge.isEmpty(), "challenge is EMPTY");
        // An IllegalArgumentException raised inside this check is reported as a base64url encoding
        // fault, while a false result from TypeValidator stays a checkState failure with the
        // length message.
        try {
            // NOTE: challenge is base64 encoded as websafe
            Preconditions.checkState(TypeValidator.isValidServerChallenge(challenge), "Length of raw challenge is invalid(min:8, max:64)");
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("challenge is NOT encoded as base64url");
        }

        Preconditions.checkState(facetID != null, "facetID is NULL");
        Preconditions.checkState(
                Range.closed(1, 512).contains(facetID.length()),
                "Length of facetID is invalid(cur:%s, max:512)",
                facetID.length()
        );

        // The ChannelBinding is required here even though each of its own fields is optional. A
        // binding built with no setters called satisfies both this null check and its validate().
        Preconditions.checkState(channelBinding != null, "tlsData is NULL");
        channelBinding.validate();
    }

    @Override
    public String toString() {
        return "FinalChallengeParams{" +
                "appID='" + appID + '\'' +
                ", challenge='" + challenge + '\'' +
                ", facetID='" + facetID + '\'' +
                ", tlsData=" + channelBinding +
                '}';
    }

    public static final class Builder {

        private String appID;
        private String challenge;
        private String facetID;
        private ChannelBinding channelBinding;

        private Builder(String appId, String challenge, String facetId, ChannelBinding channelBinding) {
            this.appID = appId;
            this.challenge = challenge;
            this.facetID = facetId;
            this.channelBinding = channelBinding;
        }

        /**
         * The object is constructed before validation, so validate() reads the same final fields
         * that callers will later see.
         */
        public FinalChallengeParams build() {
            FinalChallengeParams finalChallenge = new FinalChallengeParams(this);
            finalChallenge.validate();
            return finalChallenge;
        }
    }
}
