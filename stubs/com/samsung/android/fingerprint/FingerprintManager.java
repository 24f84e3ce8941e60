/*
 * Stand-in for the device platform's fingerprint service: a sensor, not rebuilt. It holds the
 * enrolled fingers and its registered clients. A run presents a finger to it; each client that is
 * identifying gets the events of a scan: 12 (capture started), then 13 (identify completed) with
 * result 0 for an enrolled finger, or -1 with status 12, image quality 0 and a feedback text,
 * followed by 16 (ready to identify again).
 */
package com.samsung.android.fingerprint;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class FingerprintManager {
    /** One sensor for each device (application) a run sets up. */
    private static final Map<Context, FingerprintManager> sSensors = new WeakHashMap<>();
    public final List<String> enrolledFingers = new ArrayList<>();
    private final Map<IBinder, IFingerprintClient> mClients = new HashMap<>();
    private final Set<IBinder> mIdentifying = new HashSet<>();

    public static FingerprintManager getInstance(Context context, int type) {
        return getInstance(context);
    }

    public static synchronized FingerprintManager getInstance(Context context) {
        return sSensors.computeIfAbsent(context.getApplicationContext(), device -> new FingerprintManager());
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
        mIdentifying.remove(token);
    }

    public String getFingerprintId(int index) {
        return index < enrolledFingers.size() ? enrolledFingers.get(index) : null;
    }

    public boolean isSensorReady() {
        return true;
    }

    public int identify(IBinder token, String appName) {
        if (!mClients.containsKey(token)) {
            return -1;
        }
        mIdentifying.add(token);
        return 0;
    }

    public void cancel(IBinder token) {
        mIdentifying.remove(token);
    }

    public boolean isIdentifying() {
        return !mIdentifying.isEmpty();
    }

    /** A finger touches the sensor. */
    public void present(String finger) throws RemoteException {
        for (IBinder token : new ArrayList<>(mIdentifying)) {
            mIdentifying.remove(token);
            IFingerprintClient client = mClients.get(token);
            FingerprintEvent capture = new FingerprintEvent();
            capture.eventId = 12;
            client.onFingerprintEvent(capture);
            FingerprintEvent completed = new FingerprintEvent();
            completed.eventId = 13;
            if (enrolledFingers.contains(finger)) {
                completed.eventResult = 0;
                completed.imageQuality = 1;
            } else {
                completed.eventResult = -1;
                completed.eventStatus = 12;
                completed.imageQualityFeedback = "No match";
            }
            client.onFingerprintEvent(completed);
            if (completed.eventResult != 0) {
                FingerprintEvent ready = new FingerprintEvent();
                ready.eventId = 16;
                client.onFingerprintEvent(ready);
            }
        }
    }
}
