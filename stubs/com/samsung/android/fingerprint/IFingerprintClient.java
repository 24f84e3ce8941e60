/*
 * Stand-in for the fingerprint service's client callback (outside code, not this project's): the binder interface with only the
 * members this project calls; in-process only.
 */
package com.samsung.android.fingerprint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFingerprintClient extends IInterface {
    void onFingerprintEvent(FingerprintEvent event) throws RemoteException;

    abstract class Stub extends Binder implements IFingerprintClient {
        public Stub() {
            attachInterface(this, "com.samsung.android.fingerprint.IFingerprintClient");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
