/*
 * Stand-in for the FIDO client app's UAF service (another program on the device, not this
 * project). It keeps each request it is given and answers it at once through the listener with a
 * result intent built from that request: errorCode 0, the client's component name, the result
 * type for a UAF_OPERATION (the request's own type otherwise) and the request's message.
 * A run binds it to the client's component name, e.g. with Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindService.
 */
package com.sec.android.fido.uaf.client;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import org.braderix.aidl.IUAFOperation;
import org.braderix.aidl.IUAFResponseListener;

import java.util.ArrayList;
import java.util.List;

public class OxygenUafService extends Service {
    private final List<Intent> mRequests = new ArrayList<>();

    private final IUAFOperation.Stub mBinder = new IUAFOperation.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void process(Intent uafRequest, IUAFResponseListener uafCallback) throws RemoteException {
            mRequests.add(uafRequest);
            String type = uafRequest.getStringExtra("UAFIntentType");
            Intent result = new Intent();
            result.putExtra("componentName",
                    new ComponentName("com.sec.android.fido.uaf.client", OxygenUafService.class.getName()).toString());
            result.putExtra("UAFIntentType", "UAF_OPERATION".equals(type) ? "UAF_OPERATION_RESULT" : type);
            result.putExtra("errorCode", (short) 0);
            result.putExtra("message", uafRequest.getStringExtra("message"));
            uafCallback.onResult(result);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public List<Intent> getRequests() {
        return mRequests;
    }
}
