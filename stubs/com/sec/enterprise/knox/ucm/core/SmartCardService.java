/*
 * Stand-in for the credential (smart-card) service and its card (a device, not rebuilt). The card
 * holds a PIN, a PUK and the tries left for each; the service answers the bundles the keyguard
 * reads: state 131 verified, 132 PIN needed (error 32 after a wrong PIN), 133 blocked (error 33
 * after a wrong PUK). The keyguard password it generates is derived from the storage and user.
 * A run registers it with the host's ServiceManager under "com.samsung.ucs.ucsservice".
 */
package com.sec.enterprise.knox.ucm.core;

import android.os.Bundle;

public class SmartCardService extends IUcmService.Stub {
    public static final String SERVICE = "com.samsung.ucs.ucsservice";
    private static final int TRIES = 3;
    public final String storage;
    private String mPin;
    private final String mPuk;
    public int pinTries = TRIES;
    public int pukTries = TRIES;

    public SmartCardService(String storage, String pin, String puk) {
        this.storage = storage;
        mPin = pin;
        mPuk = puk;
    }

    /** The keyguard password this service generates for a user. */
    public static String keyguardPassword(String storage, int userId) {
        return "ucm:" + storage + ":" + userId;
    }

    private Bundle answer(int state, int remaining, int error) {
        Bundle response = new Bundle();
        response.putInt("state", state);
        response.putInt("remainCnt", remaining);
        response.putInt("errorresponse", error);
        return response;
    }

    @Override
    public String getKeyguardStorageForCurrentUser(int userId) {
        return storage;
    }

    @Override
    public Bundle getAgentInfo(String uri) {
        Bundle info = new Bundle();
        info.putString("id", storage);
        info.putBoolean("isPUKSupported", mPuk != null);
        return info;
    }

    @Override
    public Bundle generateKeyguardPassword(int userId, String uri, Bundle options) {
        Bundle response = new Bundle();
        response.putString("stringresponse", keyguardPassword(storage, userId));
        return response;
    }

    @Override
    public Bundle getStatus(String uri) {
        Bundle status = pinTries > 0 ? answer(132, pinTries, 0) : answer(133, pukTries, 0);
        status.putInt("minPinLength", 4);
        status.putInt("maxPinLength", 8);
        status.putInt("minPukLength", 8);
        status.putInt("maxPukLength", 8);
        return status;
    }

    @Override
    public Bundle verifyPin(int userId, String uri, String pin, Bundle options) {
        if (pinTries == 0) {
            return answer(133, pukTries, 0);
        }
        if (mPin.equals(pin)) {
            pinTries = TRIES;
            return answer(131, pinTries, 0);
        }
        pinTries--;
        return pinTries == 0 ? answer(133, pukTries, 0) : answer(132, pinTries, 32);
    }

    @Override
    public Bundle verifyPuk(String uri, String puk, String newPin) {
        if (pukTries > 0 && mPuk != null && mPuk.equals(puk)) {
            mPin = newPin;
            pinTries = TRIES;
            pukTries = TRIES;
            return answer(131, pinTries, 0);
        }
        pukTries = Math.max(pukTries - 1, 0);
        return answer(133, pukTries, 33);
    }
}
