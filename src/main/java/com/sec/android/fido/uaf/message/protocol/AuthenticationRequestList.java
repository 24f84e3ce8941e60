/*
 * Wraps the list of authentication requests in one message, either parsed from JSON or built from
 * a caller's list. Both fromJson and the Builder end in build(), which runs validate(). As a
 * result, every instance they return holds a non-empty list with no null entries and at most one
 * request per protocol version. Parsing faults come out as IllegalArgumentException and rule
 * breaks as IllegalStateException, except that a null element found in fromJson is an
 * IllegalArgumentException.
 */
package com.sec.android.fido.uaf.message.protocol;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.common.Version;
import com.sec.android.fido.uaf.message.util.GsonHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthenticationRequestList implements Message {

    /**
     * Set only from the Builder's copy of the caller's list, so later changes to the caller's list
     * do not reach this object.
     */
    private final List<AuthenticationRequest> uafAuthRequest;

    private AuthenticationRequestList(Builder builder) {
        uafAuthRequest = builder.uafAuthRequest;
    }

    public static Builder newBuilder(List<AuthenticationRequest> uafAuthRequest) {
        return new Builder(uafAuthRequest);
    }

    /**
     * Returns a new immutable copy on each call, so callers cannot change the stored list through
     * the result.
     */
    public List<AuthenticationRequest> getAuthenticationRequestList() {
        return ImmutableList.copyOf(uafAuthRequest);
    }

    /**
     * Parses and validates a list of authentication requests.
     * @param jsonStr Json string to convert to AuthenticationRequestList object.
     * @return AuthenticationRequestList object.
     */
    public static AuthenticationRequestList fromJson(String jsonStr) {

        // The TypeToken captures the generic element type, so the parser produces
        // AuthenticationRequest elements rather than untyped maps.
        final Type type = new TypeToken<List<AuthenticationRequest>>(){}.getType();
        List<AuthenticationRequest> retAuthenticationRequestList;
        // Syntax, I/O, cast and null-pointer faults from parsing are rethrown as
        // IllegalArgumentException with the cause wrapped, and a null parse result fails
        // checkArgument. Callers therefore see one exception type for unusable input.
        try {
            retAuthenticationRequestList = GsonHelper.fromJson(jsonStr, type);
            Preconditions.checkArgument(retAuthenticationRequestList != null, "gson.fromJson() return NULL");
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }

        // Each element is checked here, and build() checks them again along with the list-level
        // rules. An empty parsed list passes this loop and is then rejected by build().
        for (AuthenticationRequest authenticationRequest : retAuthenticationRequestList) {
            Preconditions.checkArgument(authenticationRequest != null, "AuthenticationRequest list has NULL");
            authenticationRequest.validate();
        }

        return newBuilder(retAuthenticationRequestList).build();
    }

    @Override
    public void validate() {

        Preconditions.checkState(uafAuthRequest != null, "mUafAuthRequest is NULL");
        Preconditions.checkState(! uafAuthRequest.isEmpty(), "mUafAuthRequest is EMPTY");

        // Versions are compared through Version's equals and hashCode in a HashSet. If two
        // requests have headers with the same upv, the second add returns false and the list is
        // rejected before that request is validated.
        Set<Version> registeredVersionSet = new HashSet<Version>();
        for (AuthenticationRequest authenticationRequest : uafAuthRequest) {
            Preconditions.checkState(authenticationRequest != null, "mUafAuthRequest has NULL");

            // Each protocol version may appear only once
            if (! registeredVersionSet.add(authenticationRequest.getOperationHeader().getUpv())) {
                throw new IllegalStateException("duplicate versions");
            }

            authenticationRequest.validate();
        }
    }

    @Override
    public String toString() {
        return "UafAuthRequest{" +
                "mUafAuthRequest=" + uafAuthRequest +
                '}';
    }

    public static final class Builder {

        private List<AuthenticationRequest> uafAuthRequest;

        /**
         * A null list is kept as null instead of being copied, so validate() reports it as NULL
         * during build().
         */
        private Builder(List<AuthenticationRequest> authenticationRequestList) {
            if (authenticationRequestList != null) {
                uafAuthRequest = new ArrayList<AuthenticationRequest>(authenticationRequestList);
            }
        }

        /**
         * Validation runs before the object is returned, so build() never hands out an instance
         * whose list breaks the rules.
         */
        public AuthenticationRequestList build() {
            AuthenticationRequestList authenticationRequestList = new AuthenticationRequestList(this);
            authenticationRequestList.validate();
            return authenticationRequestList;
        }
    }
}
