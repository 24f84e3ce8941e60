/*
 * Checks a registration request in four steps: header, challenge, username, then policy. Each step
 * throws IllegalStateException on its first broken rule. The header and policy steps hand on to
 * OperationHeader.validate() and Policy.validate(). The header and the server challenge can be
 * read back.
 */
package com.sec.android.fido.uaf.message.protocol;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.sec.android.fido.uaf.message.util.TypeValidator;

public class RegistrationRequest implements ProtocolMessage {
    private OperationHeader header;
    private String challenge;
    private String username;
    private Policy policy;

    @Override
    public OperationHeader getOperationHeader() {
        return header;
    }

    public String getServerChallenge() {
        return challenge;
    }

    @Override
    public void validate() {
        // header
        {
            Preconditions.checkState(header != null, "header is NULL");
            // op is read before header.validate() runs, so a null op must be caught here, or
            // equals() below would throw a NullPointerException instead.
            Preconditions.checkState(header.getOp() != null, "header.op is NOT initialized");
            // The match is case-sensitive, so "reg" fails here before the header's own checks run.
            Preconditions.checkState(header.getOp().equals("Reg"),
                    "header.op must be \"Reg\"(cur:%s)",
                    header.getOp());
            header.validate();
        }

        // challenge
        {
            Preconditions.checkState(challenge != null, "challenge is NULL");
            Preconditions.checkState(!challenge.isEmpty(), "challenge is EMPTY");
            // Beyond being non-empty, what counts as a valid challenge is left to
            // TypeValidator.isValidServerChallenge.
            Preconditions.checkState(TypeValidator.isValidServerChallenge(challenge),
                    "Length of raw challenge is invalid(min:8, max:64)");
        }

        // username
        {
            Preconditions.checkState(username != null, "username is NULL");
            // Length counts UTF-16 chars, so 1 to 128 passes and an empty name fails.
            Preconditions.checkState(Range.closed(1, 128).contains(username.length()),
                    "Length of username is invalid(cur:%s, max:128)", username.length());
        }

        // policy
        {
            Preconditions.checkState(policy != null, "policy is NULL");
            policy.validate();
        }
    }

    @Override
    public String toString() {
        return "RegisterRequest{" +
                "header=" + header +
                ", challenge='" + challenge + '\'' +
                ", username='" + username + '\'' +
                ", policy=" + policy +
                '}';
    }

}
