/*
 * Operations are configured with setRequestCode, then execute reports whether launching began.
 */
package com.sec.android.fido.uaf.client.sdk.operation;

public interface Operation {
    Operation setRequestCode(int requestCode);

    boolean execute();
}
