/*
 * Stand-in for the device platform's account-check callback (outside code, not this project's): the binder interface with only the
 * members this project calls; in-process only.
 */
package android.content;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISAccountCallback extends IInterface {
    void sAccountCallback(boolean matched) throws RemoteException;

    abstract class Stub extends Binder implements ISAccountCallback {
        public Stub() {
            attachInterface(this, "android.content.ISAccountCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
