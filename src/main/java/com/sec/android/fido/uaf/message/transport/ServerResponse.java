/*
 * Parses the server's JSON reply to a transport request and checks it before use. fromJson() fills
 * the fields through GsonHelper, validate() enforces the rules, and the getters hand out the
 * values. statusCode is required and must be a known UafStatusCode. Every other field is optional,
 * but an optional string that is present must be non-empty, and additionalTokens, when present,
 * must be a non-empty list of valid Tokens.
 */
package com.sec.android.fido.uaf.message.transport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.util.GsonHelper;

import java.util.List;

/**
 * <p/>
 * Server's responses to the processing URL request.
 *
 */
public class ServerResponse implements Message {
    private Integer statusCode;
    private String description;
    /**
     * Filled by Gson from the JSON array; each element is checked by Token.validate(), which
     * requires a TokenType name and a non-empty value.
     */
    private List<Token> additionalTokens;
    private String location;
    private String postData;
    private String newUAFRequest;

    public static ServerResponse fromJson(final String json) {
        ServerResponse serverResponse = null;

        try {
            serverResponse = GsonHelper.fromJson(json, ServerResponse.class);
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        // A null result from Gson is reported here as IllegalArgumentException rather than causing
        // a NullPointerException in validate().
        checkArgument(serverResponse != null, "gson.fromJson() return NULL");
        serverResponse.validate();
        return serverResponse;
    }

    @Override
    public void validate() {
        checkState(statusCode != null, "statusCode is NULL");
        checkState(UafStatusCode.contains(statusCode),
                "statusCode is invalid(" + statusCode + ").");

        if (description != null) {
            checkState(!description.isEmpty(), "description is EMPTY");
        }

        if (additionalTokens != null) {
            checkState(!additionalTokens.isEmpty(), "additionalTokens is EMPTY");

            // A null element, such as one from a JSON array like [null], is rejected before
            // token.validate() is called on it.
            for (Token token : additionalTokens) {
                checkState(token != null, "additionalTokens has NULL");
                token.validate();
            }
        }

        if (location != null) {
            checkState(!location.isEmpty(), "location is EMPTY");
        }

        if (postData != null) {
            checkState(!postData.isEmpty(), "postData is EMPTY");
        }

        if (newUAFRequest != null) {
            checkState(!newUAFRequest.isEmpty(), "newUAFRequest is EMPTY");
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getDescription() {
        return description;
    }

    public List<Token> getAdditionalTokenList() {
        // Returns a fresh ImmutableList copy so callers cannot change the stored list, and null
        // stays null. ImmutableList.copyOf throws on null elements, which validate() has already
        // excluded for instances from fromJson().
        return additionalTokens == null ? null : ImmutableList.copyOf(additionalTokens);
    }

    public String getLocation() {
        return location;
    }

    public String getPostData() {
        return postData;
    }

    public String getNewUafRequest() {
        return newUAFRequest;
    }

    @Override
    public String toString() {
        return "ServerResponse{" +
                "statusCode=" + UafStatusCode.stringValueOf(statusCode) +
                ", description='" + description + '\'' +
                ", additionalTokens=" + additionalTokens +
                ", location='" + location + '\'' +
                ", postData='" + postData + '\'' +
                ", newUAFRequest='" + newUAFRequest + '\'' +
                '}';
    }
}
