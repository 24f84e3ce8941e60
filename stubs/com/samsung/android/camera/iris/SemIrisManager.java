/*
 * Stand-in for the device platform's iris sensor: a device, not rebuilt. No iris is enrolled and
 * authentication reports nothing.
 */
package com.samsung.android.camera.iris;

import android.content.Context;
import android.os.CancellationSignal;
import android.view.View;

public class SemIrisManager {
    public boolean enrolled;

    public static SemIrisManager getSemIrisManager(Context context) {
        return new SemIrisManager();
    }

    public boolean hasEnrolledIrises() {
        return enrolled;
    }

    public void setIrisViewType(int type) {
    }

    /**
     * On a device the sensor reports each attempt through the callback; this body never calls it,
     * so no callback method runs.
     */
    public void authenticate(Object crypto, CancellationSignal cancel, int flags, AuthenticationCallback callback,
            Object handler, int userId, Object bundle, View preview) {
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }

    public static class AuthenticationResult {
    }
}
