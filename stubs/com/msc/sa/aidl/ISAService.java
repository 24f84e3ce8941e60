/*
 * Stand-in for the account app's sign-in service (outside code, not this project's): the binder interface with only the
 * members this project calls; in-process only.
 */
package com.msc.sa.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISAService extends IInterface {
    String registerCallback(String clientId, String clientSecret, String packageName, ISACallback callback) throws RemoteException;

    void requestPasswordConfirmation(int requestId, String registrationCode, Bundle data) throws RemoteException;

    void unregisterCallback(String registrationCode) throws RemoteException;

    abstract class Stub extends Binder implements ISAService {
        public Stub() {
            attachInterface(this, "com.msc.sa.aidl.ISAService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ISAService asInterface(IBinder obj) {
            return obj == null ? null : (ISAService) obj.queryLocalInterface("com.msc.sa.aidl.ISAService");
        }
    }
}
