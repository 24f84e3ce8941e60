/*
 * Parses and checks the RP context JSON. fromJson() lets GsonHelper fill the fields and then runs
 * validate(); Context.validate() relies on this to reject an rpContext string that does not parse.
 * Only token is checked, while userName, deviceId, registrationData and transactionData are
 * carried as given and may be null.
 */
package com.sec.android.fido.uaf.message.transport.context;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.transport.Token;
import com.sec.android.fido.uaf.message.util.GsonHelper;

/**
 * <p/>
 * RpContext is a structure that contains the following information.<br/>
 * - userName : RP user name.<br/>
 * - deviceId : Device ID.<br/>
 * - registrationData : Registration data.<br/>
 * - transactionData : Transaction data.<br/>
 * - token : The token type and value.
 *
 */
public class RpContext implements Message {
    private String userName;
    private String deviceId;
    private String registrationData;
    private String transactionData;
    private Token token;

    public static RpContext fromJson(String json) {
        RpContext rpContext = null;
        try {
            rpContext = GsonHelper.fromJson(json, RpContext.class);
        } catch (JsonSyntaxException | NullPointerException | ClassCastException | JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
        checkArgument(rpContext != null, "gson.fromJson() return NULL");
        rpContext.validate();
        return rpContext;
    }

    @Override
    public void validate() {
        // token is optional; when present, it needs a recognized TokenType and a non-empty value.
        if (token != null) {
            checkState(token != null, "token has NULL");
            token.validate();
        }
    }

    @Override
    public String toString() {
        return "RpContext{" +
                "userName='" + userName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", registrationData='" + registrationData + '\'' +
                ", transactionData='" + transactionData + '\'' +
                ", token=" + token +
                '}';
    }
}
