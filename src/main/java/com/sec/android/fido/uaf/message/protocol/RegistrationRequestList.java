/*
 * Wraps a list of registration requests that must be non-empty and free of nulls, with each
 * request valid and no two sharing a protocol version (upv). fromJson parses a JSON array with
 * GsonHelper, checks each element, then goes through the Builder. The Builder's build() runs
 * validate(), so no instance is returned unless the whole list passes. Parse failures surface as
 * IllegalArgumentException, and rule failures from validate() as IllegalStateException.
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

public class RegistrationRequestList implements Message {
    /**
     * Set only from the Builder, which holds either its own copy of the caller's list or null.
     */
    private final List<RegistrationRequest> uafRegRequest;

    private RegistrationRequestList(Builder builder) {
        this.uafRegRequest = builder.uafRegRequest;
    }

    public static Builder newBuilder(List<RegistrationRequest> request) {
        return new Builder(request);
    }

    public static RegistrationRequestList fromJson(String request) {
        // The anonymous TypeToken subclass keeps the generic element type, which a plain
        // List.class would lose.
        Type type = new TypeToken<List<RegistrationRequest>>() {
        }.getType();

        List<RegistrationRequest> regRequestList;

        try {
            regRequestList = GsonHelper.fromJson(request, type);
            // This IllegalArgumentException is not among the caught types, so it leaves the method
            // unwrapped.
            Preconditions.checkArgument(regRequestList != null, "gson.fromJson() return NULL");
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException
                e) {
            throw new IllegalArgumentException(e);
        }

        for (RegistrationRequest registrationRequest : regRequestList) {
            Preconditions.checkArgument(registrationRequest != null, "RegistrationRequest list has" +
                    " NULL");
            registrationRequest.validate();
        }

        // build() validates the list again and now also checks for duplicate versions.
        return RegistrationRequestList.newBuilder(regRequestList).build();
    }

    public List<RegistrationRequest> getRegistrationRequestList() {
        // Returns a read-only copy so callers cannot change the held list.
        return ImmutableList.copyOf(uafRegRequest);
    }

    @Override
    public void validate() {
        {
            Preconditions.checkState(uafRegRequest != null, "uafRegRequest is NULL");
            Preconditions.checkState(!uafRegRequest.isEmpty(), "uafRegRequest is EMPTY");

            // Membership uses Version's equals and hashCode. If two requests carry equal upv
            // values, the second add() returns false and the list is rejected.
            Set<Version> versions = new HashSet<>();

            for (RegistrationRequest registrationRequest : uafRegRequest) {
                Preconditions.checkState(registrationRequest != null, "uafRegRequest has NULL");
                // Validated first, so a request without a header fails here and not on its upv.
                registrationRequest.validate();
                if (!versions.add(registrationRequest.getOperationHeader().getUpv())) {
                    throw new IllegalStateException("duplicate versions");
                }
            }
        }
    }

    @Override
    public String toString() {
        return "UafRegistrationRequest{" +
                "uafRegRequest=" + uafRegRequest +
                '}';
    }

    public static final class Builder {
        private List<RegistrationRequest> uafRegRequest;

        private Builder(List<RegistrationRequest> uafRegRequest) {
            // A null list stays null here and is rejected by validate() when build() runs.
            if (uafRegRequest != null) {
                this.uafRegRequest = new ArrayList<>(uafRegRequest);
            }
        }

        public RegistrationRequestList build() {
            RegistrationRequestList registerRequest = new RegistrationRequestList(this);
            registerRequest.validate();
            return registerRequest;
        }
    }
}
