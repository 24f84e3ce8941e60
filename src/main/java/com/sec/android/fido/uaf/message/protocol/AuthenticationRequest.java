/*
 * Represents one authentication request and exposes its header and server challenge to callers.
 * validate() checks the parts in a fixed order (header, challenge, optional transactions, then
 * policy) and stops at the first IllegalStateException. The header must carry the operation "Auth"
 * before its own validate() runs, and the nested Transaction and Policy objects validate
 * themselves.
 */
package com.sec.android.fido.uaf.message.protocol;

import com.google.common.base.Preconditions;
import com.sec.android.fido.uaf.message.common.Transaction;
import com.sec.android.fido.uaf.message.util.TypeValidator;

import java.util.List;

public class AuthenticationRequest implements ProtocolMessage {

    private OperationHeader header;
    private String challenge;
    private List<Transaction> transaction;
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
        // The op checks run before header.validate(), so a request that carries another operation
        // such as "Reg" is rejected with a message that states the expected value and the current
        // one.
        Preconditions.checkState(header != null, "header is NULL");
        Preconditions.checkState(header.getOp() != null, "header.op is NOT initialized");
        Preconditions.checkState(header.getOp().equals("Auth"), "header.op must be \"Auth\"(cur:%s)", header.getOp());
        header.validate();
        
        Preconditions.checkState(challenge != null, "challenge is NULL");
        Preconditions.checkState(! challenge.isEmpty(), "challenge is EMPTY");
        Preconditions.checkState(TypeValidator.isValidServerChallenge(challenge), "Length of raw challenge is invalid(min:8, max:64)");

        // Transactions are optional, but a list that is present must be non-empty, and each
        // element must be non-null and pass its own validate().
        if (transaction != null) {
            Preconditions.checkState(! transaction.isEmpty(), "transaction is EMPTY");

            for (Transaction curTransaction : transaction) {
                Preconditions.checkState(curTransaction != null, "transaction has NULL");
                curTransaction.validate();
            }
        }

        Preconditions.checkState(policy != null, "policy is NULL");
        policy.validate();
    }

    @Override
    public String toString() {
        return "AuthenticationRequest{" +
                "header=" + header +
                ", challenge='" + challenge + '\'' +
                ", transaction=" + transaction +
                ", policy=" + policy +
                '}';
    }
}
