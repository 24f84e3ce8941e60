/*
 * Stand-in for the account app's request service (a sign-in service, not rebuilt). It confirms a
 * password against the device owner's account of type com.osp.app.signin, the password the
 * host's AccountManager holds for it, and answers through the registered callback.
 * A run binds it to com.osp.app.signin/com.msc.sa.service.RequestService, e.g. with Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindService.
 */
package com.msc.sa.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;

import java.util.HashMap;
import java.util.Map;

public class RequestService extends Service {
    private final Map<String, ISACallback> mCallbacks = new HashMap<>();

    private final ISAService.Stub mBinder = new ISAService.Stub() {
        @Override
        public String registerCallback(String clientId, String clientSecret, String packageName, ISACallback callback) {
            String code = packageName + "#" + (mCallbacks.size() + 1);
            mCallbacks.put(code, callback);
            return code;
        }

        @Override
        public void requestPasswordConfirmation(int requestId, String registrationCode, Bundle data) throws RemoteException {
            AccountManager accounts = AccountManager.get(RequestService.this);
            Account[] owner = accounts.getAccountsByType("com.osp.app.signin");
            boolean confirmed = owner.length > 0 && data.getString("password", "").equals(accounts.getPassword(owner[0]));
            mCallbacks.get(registrationCode).onReceivePasswordConfirmation(requestId, confirmed, new Bundle());
        }

        @Override
        public void unregisterCallback(String registrationCode) {
            mCallbacks.remove(registrationCode);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
