/*
 * Runs a UAF operation: the client receives the message and channel bindings, and the inherited
 * execute starts the activity for a result or binds the service. Only the service-mode constructor
 * sets a callback, which receives the client's reply.
 */
package com.sec.android.fido.uaf.client.sdk.operation;

import android.app.Activity;
import android.content.Context;

import com.sec.android.fido.uaf.message.protocol.UafMessage;

class ProcessUafOperation extends AbstractOperation {
	private static final String TAG = ProcessUafOperation.class.getSimpleName();
	
	ProcessUafOperation(Activity activity, UafMessage message,String channelBindings) {
		super(activity, "UAF_OPERATION", message, channelBindings);
	}
	
	ProcessUafOperation(Context context, UafMessage message, String channelBindings, ResponseCallback responseCallback) {
		super(context, "UAF_OPERATION", message, channelBindings);
		
		setResponseCallback(responseCallback);
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
