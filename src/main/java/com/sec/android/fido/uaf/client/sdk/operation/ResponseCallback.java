package com.sec.android.fido.uaf.client.sdk.operation;

import android.content.Intent;

/**
 * Called on the main thread, because responses are posted to the main looper.
 */
public interface ResponseCallback {
	/**
	 * Result callback method for operation.
	 * 
	 * @param intent Response intent from the FIDO client, or null if the service disconnected.
	 * @param requestCode Request code set on the operation.
	 */
	void onReceived(Intent intent, int requestCode);
}
