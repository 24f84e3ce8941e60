/*
 * Stand-in for the fingerprint sensor's processor of the device's pass SDK (outside code, not this
 * project's). It checks the command it is given and answers a little-endian status: 0 when the
 * input is a well-formed "authnr" challenge command (tag 1, length, then that many bytes), 1 else.
 */
package com.samsung.android.sdk.pass.process;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpassFingerprintProcess {

    public SpassFingerprintProcess(Context context) {
    }

    public byte[] process(byte[] input, String target) {
        short status = 1;
        if (input != null && input.length >= 4 && "authnr".equals(target)) {
            ByteBuffer command = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
            if (command.getShort() == 1 && command.getShort() == command.remaining()) {
                status = 0;
            }
        }
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(status).array();
    }
}
