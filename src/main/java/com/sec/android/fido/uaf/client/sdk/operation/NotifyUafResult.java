/*
 * Tells the FIDO client how a UAF operation completed, sending the response code and message
 * without expecting a reply. Activity mode uses plain startActivity, and service mode binds with
 * replies muted, as no callback is ever set here.
 */
package com.sec.android.fido.uaf.client.sdk.operation;

import android.app.Activity;
import android.content.Context;

import com.sec.android.fido.uaf.message.protocol.UafMessage;

class NotifyUafResult extends AbstractOperation {
    private static final String TAG = NotifyUafResult.class.getSimpleName();

    NotifyUafResult(Activity activity, int responseCode, UafMessage message) {
        super(activity, "UAF_OPERATION_COMPLETION_STATUS", message, responseCode);
    }

    NotifyUafResult(Context ctx, int responseCode, UafMessage message) {
        super(ctx, "UAF_OPERATION_COMPLETION_STATUS", message, responseCode);
    }

    @Override
    public boolean execute() {
        return startActivity();
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
