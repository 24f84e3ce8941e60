package com.sec.android.fido.uaf.message;

import java.io.Serializable;

/**
 * Common type for UAF message objects: each one is Serializable and checks its own fields.
 */
public interface Message extends Serializable {
    /**
     * Checks the message's fields and throws IllegalStateException when one is missing or invalid.
     */
    void validate();
}
