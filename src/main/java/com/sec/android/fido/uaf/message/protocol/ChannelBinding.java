/*
 * Carries optional channel-binding values and serialises them to JSON through GsonHelper.
 * Instances come only from the Builder, whose build() runs validate() before returning. Any of the
 * four string fields may be left unset, but a field that is set must be non-empty and must decode
 * as base64url; the first failure throws IllegalStateException. FinalChallengeParams validates its
 * ChannelBinding again as part of its own checks.
 */
package com.sec.android.fido.uaf.message.protocol;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.util.GsonHelper;

public class ChannelBinding implements Message {

    /**
     * All four fields are final and are copied from the Builder once, so an instance keeps exactly
     * the values it was validated with.
     */
    private final String serverEndPoint;
    private final String tlsServerCertificate;
    private final String tlsUnique;
    private final String cid_pubkey;

    private ChannelBinding(Builder builder) {
        serverEndPoint = builder.serverEndPoint;
        tlsServerCertificate = builder.tlsServerCertificate;
        tlsUnique = builder.tlsUnique;
        cid_pubkey = builder.cid_pubkey;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Serialises the stored fields through the shared GsonHelper; validate() is not run again
     * here.
     */
    public String toJson() {
        return GsonHelper.toJson(this);
    }

    public void validate() {
        // An unset value passes without checks, while a field set to an empty string fails with
        // "EMPTIED" rather than being treated as unset.
        if (serverEndPoint != null) {
            Preconditions.checkState(! serverEndPoint.isEmpty(), "serverEndPoint is EMPTIED");
            try {
                // The decoded bytes are discarded because decoding only proves the format. Guava's
                // IllegalArgumentException for bad input is rethrown as IllegalStateException to
                // match the other checks.
                BaseEncoding.base64Url().decode(serverEndPoint);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("serverEndPoint is NOT encoded as base64url");
            }
        }

        if (tlsServerCertificate != null) {
            Preconditions.checkState(! tlsServerCertificate.isEmpty(), "tlsServerCertificate is EMPTIED");
            try {
                BaseEncoding.base64Url().decode(tlsServerCertificate);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("tlsServerCertificate is NOT encoded as base64url");
            }
        }

        if (tlsUnique != null) {
            Preconditions.checkState(! tlsUnique.isEmpty(), "tlsUnique is EMPTIED");
            try {
                BaseEncoding.base64Url().decode(tlsUnique);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("tlsUnique is NOT encoded as base64url");
            }
        }

        if (cid_pubkey != null) {
            Preconditions.checkState(! cid_pubkey.isEmpty(), "cid_pubkey is EMPTIED");
            try {
                BaseEncoding.base64Url().decode(cid_pubkey);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("cid_pubkey is NOT encoded as base64url");
            }
        }
    }

    @Override
    public String toString() {
        return "TlsData{" +
                "serverEndPoint='" + serverEndPoint + '\'' +
                ", tlsServerCertificate='" + tlsServerCertificate + '\'' +
                ", tlsUnique='" + tlsUnique + '\'' +
                ", cid_pubkey='" + cid_pubkey + '\'' +
                '}';
    }

    public static final class Builder {

        /**
         * The fields start as null, so leaving a setter uncalled leaves that value out, which
         * validate() accepts.
         */
        private String serverEndPoint = null;
        private String tlsServerCertificate = null;
        private String tlsUnique = null;
        private String cid_pubkey = null;

        private Builder() {
            // Empty.
        }

        public Builder setServerEndPoint(String serverEndPoint) {
            this.serverEndPoint = serverEndPoint;
            return this;
        }

        public Builder setTlsServerCertificate(String tlsServerCertificate) {
            this.tlsServerCertificate = tlsServerCertificate;
            return this;
        }

        public Builder setTlsUnique(String tlsUnique) {
            this.tlsUnique = tlsUnique;
            return this;
        }

        public Builder setCidPubkey(String cid_pubkey) {
            this.cid_pubkey = cid_pubkey;
            return this;
        }

        /**
         * Validation happens inside build(), so a value that is not base64url fails here rather
         * than later when the ChannelBinding is serialised or checked by FinalChallengeParams.
         */
        public ChannelBinding build() {
            ChannelBinding tlsData = new ChannelBinding(this);
            tlsData.validate();
            return tlsData;
        }
    }
}
