/*
 * Stand-in for the credential (smart-card) service (outside code, not this project's): the binder interface with only the
 * members this project calls; in-process only.
 */
package com.sec.enterprise.knox.ucm.core;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IUcmService extends IInterface {
    String getKeyguardStorageForCurrentUser(int userId) throws RemoteException;

    Bundle getAgentInfo(String uri) throws RemoteException;

    Bundle generateKeyguardPassword(int userId, String uri, Bundle options) throws RemoteException;

    Bundle verifyPin(int userId, String uri, String pin, Bundle options) throws RemoteException;

    Bundle getStatus(String uri) throws RemoteException;

    Bundle verifyPuk(String uri, String puk, String newPin) throws RemoteException;

    abstract class Stub extends Binder implements IUcmService {
        public Stub() {
            attachInterface(this, "com.sec.enterprise.knox.ucm.core.IUcmService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Only finds an in-process service: generated AIDL code wraps a remote binder in a proxy,
         * but here such a binder gives null.
         */
        public static IUcmService asInterface(IBinder obj) {
            return obj == null ? null : (IUcmService) obj.queryLocalInterface("com.sec.enterprise.knox.ucm.core.IUcmService");
        }
    }
}
