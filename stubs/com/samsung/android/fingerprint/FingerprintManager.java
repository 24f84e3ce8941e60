/*
 * Stand-in for the device platform's fingerprint service: a sensor, not rebuilt. It holds the
 * enrolled fingers and its registered clients.
 */
package com.samsung.android.fingerprint;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FingerprintManager {
    private static final FingerprintManager sInstance = new FingerprintManager();
    public final List<String> enrolledFingers = new ArrayList<>();
    private final Map<IBinder, IFingerprintClient> mClients = new HashMap<>();

    public static FingerprintManager getInstance(Context context, int type) {
        return sInstance;
    }

    public static FingerprintManager getInstance(Context context) {
        return sInstance;
    }

    public static int getSensorType() {
        return 1;
    }

    public int getEnrolledFingers() {
        return enrolledFingers.size();
    }

    public boolean notifyEnrollBegin() {
        return true;
    }

    public IBinder registerClient(IFingerprintClient client, Bundle options) {
        IBinder token = new Binder();
        mClients.put(token, client);
        return token;
    }

    public void unregisterClient(IBinder token) {
        mClients.remove(token);
    }

    public String getFingerprintId(int index) {
        return index < enrolledFingers.size() ? enrolledFingers.get(index) : null;
    }

    public boolean isSensorReady() {
        return true;
    }

    public int identify(IBinder token, String appName) {
        return mClients.containsKey(token) ? 0 : -1;
    }

    public void cancel(IBinder token) {
    }
}
