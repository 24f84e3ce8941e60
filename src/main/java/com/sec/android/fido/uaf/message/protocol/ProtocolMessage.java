/*
 * Gives every protocol message a way to expose its operation header.
 */
package com.sec.android.fido.uaf.message.protocol;

import com.sec.android.fido.uaf.message.Message;

public interface ProtocolMessage extends Message {
    OperationHeader getOperationHeader();
}
