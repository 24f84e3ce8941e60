/*
 * Checks an authenticator policy and throws IllegalStateException on the first broken rule.
 * accepted is a required list of criteria lists, and disallowed is an optional flat list. Each
 * MatchCriteria found is checked by its own validate().
 */
package com.sec.android.fido.uaf.message.protocol;

import com.google.common.base.Preconditions;
import com.sec.android.fido.uaf.message.Message;

import java.util.List;

public class Policy implements Message {
    private List<List<MatchCriteria>> accepted;
    private List<MatchCriteria> disallowed;

    @Override
    public void validate() {
        Preconditions.checkState(accepted != null, "accepted is NULL");

        // An empty outer accepted list passes, since the loop body never runs; only each inner
        // list must be non-empty.
        for (List<MatchCriteria> criteriaList : accepted) {
            Preconditions.checkState(criteriaList != null, "accepted has NULL criteria list");
            Preconditions.checkState(!criteriaList.isEmpty(), "accepted has EMPTY criteria list");

            for (MatchCriteria criteria : criteriaList) {
                Preconditions.checkState(criteria != null, "Criteria list of accepted has NULL " +
                        "criteria");
                criteria.validate();
            }
        }

        // disallowed may be absent, but if given it needs at least one entry and no null entries.
        if (disallowed != null) {
            Preconditions.checkState(!disallowed.isEmpty(), "disallowed is EMPTY");

            for (MatchCriteria criteria : disallowed) {
                Preconditions.checkState(criteria != null, "disallowed has NULL criteria");
                criteria.validate();
            }
        }
    }

    @Override
    public String toString() {
        return "Policy{" +
                "accepted=" + accepted +
                ", disallowed=" + disallowed +
                '}';
    }
}
