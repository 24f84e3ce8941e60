package com.sec.android.fido.uaf.client.sdk.operation;

import android.app.Activity;
import android.content.Context;

import com.sec.android.fido.uaf.message.protocol.UafMessage;

/**
 * Factory for operations. Activity overloads go to the client activity, and Context overloads bind
 * to the client service.
 */
public final class Operations {
    /**
     * Create new NotifyUafResult operation
     *
     * @param activity this parameter is applied for Activity mode.
     * @param responseCode Response code passed to the FIDO client.
     * @param message Operation message.
     * @return NotifyUafResult operation.
     */
    public static Operation newNotifyUafResult(Activity activity, int responseCode, UafMessage message) {
        // Neither notify variant returns a response to the caller.
        return new NotifyUafResult(activity, responseCode, message);
    }

    /**
     * Create new NotifyUafResult operation
     *
     * @param context this parameter is applied for Service mode.
     * @param responseCode Response code passed to the FIDO client.
     * @param message Operation message.
     * @return NotifyUafResult operation.
     */
    public static Operation newNotifyUafResult(Context context, int responseCode, UafMessage message) {
        return new NotifyUafResult(context, responseCode, message);
    }

    /**
     * Create new ProcessUafOperation for Service mode
     *
     * @param context this parameter is applied for Service mode.
     * @param message Operation message.
     * @param channelBindings The Channel Bindings is a constructed token binding
     * @param responseCallback callback result.
     * @return ProcessUafOperation operation.
     */
    public static Operation newProcessUafOperation(Context context, UafMessage message, String channelBindings, ResponseCallback responseCallback) {
        // Only service mode takes a callback. In activity mode the result comes back through the
        // activity's onActivityResult with the request code.
        return new ProcessUafOperation(context, message, channelBindings, responseCallback);
    }

    /**
     * Create new ProcessUafOperation for Activity mode
     *
     * @param activity this parameter is applied for Activity mode.
     * @param message Operation message.
     * @param channelBindings The Channel Bindings is a constructed token binding
     * @return ProcessUafOperation operation.
     */
    public static Operation newProcessUafOperation(Activity activity, UafMessage message, String channelBindings) {
        return new ProcessUafOperation(activity, message, channelBindings);
    }
}
