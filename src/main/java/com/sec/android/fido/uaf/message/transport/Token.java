package com.sec.android.fido.uaf.message.transport;

import static com.google.common.base.Preconditions.checkState;

import com.sec.android.fido.uaf.message.Message;

/**
 * <p/>
 * Token is a structure that contains the following information.
 * - type : Type of token.
 * - value : Token value.
 *
 */
public class Token implements Message {
    /**
     * There is no constructor or setter. These fields are filled by Gson as part of the enclosing
     * message.
     */
    private String type;
    private String value;

    @Override
    public void validate() {
        // The type must exactly match a TokenType name, case included. The value must be non-null
        // and non-empty.
        checkState(type != null, "type is NULL.");
        checkState(TokenType.contains(type), "type is invalid(" + type + ")");

        checkState(value != null, "value is NULL.");
        checkState(!value.isEmpty(), "value is EMPTY.");
    }

    @Override
    public String toString() {
        return "Token{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
