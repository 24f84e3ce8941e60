/*
 * Background service that owns the container keyguard host view and reacts to event flags sent in
 * start intents. onStartCommand reads "KnoxKeyguardEventFlag" and creates, updates or drops
 * mViewHost. Whenever mViewHost is null after a flag is handled, the service tells PersonaManager
 * the keyguard is hidden, turns ADB back on if it had turned it off, and stops itself, except in
 * kiosk or lock-task mode. On non-eng builds with ADB on, it turns ADB off while the keyguard is
 * shown. The process is marked important from onCreate until onDestroy.
 */
package com.samsung.knox.kss;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

public class KnoxKeyguardService extends Service {
    protected KnoxKeyguardViewHost mViewHost = null;
    private Intent mIntent;
    private PersonaManager mPm;
    /**
     * Remembers that ADB was on at start on a non-eng build, so that later paths turn it back on.
     */
    private boolean mIsAdbEnabled = false;
    /**
     * Latches only when the ADB case is found; if ADB was off, the check runs again on the next
     * start.
     */
    private boolean mOnStarted = false;

    /**
     * The same token is used to set and clear the process's importance.
     */
    final IBinder mForegroundToken = new Binder();
    IActivityManager mAm = ActivityManagerNative.getDefault();

    public void onCreate() {
        setProcessForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        Log.d("KnoxKeyguardService", " keyguard service destroyed");
        super.onDestroy();
        mViewHost = null;
        setProcessForeground(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, such as a sticky restart, is ignored and leaves all state as it was.
        if (intent == null) return Service.START_STICKY_COMPATIBILITY;

        if (!mOnStarted) {
            if (!"eng".equals(Build.TYPE) &&
                      Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0) {
                mIsAdbEnabled = true;
                mOnStarted = true;
                Log.d("KnoxKeyguardService", "it is not ENG binary and ADB Enabled");
            }
        }

        if(mPm == null){
            mPm = (PersonaManager)getSystemService("persona");
        }

        // A missing extra gives -1, which reaches the default branch; the null-host block below
        // may then stop the service.
        int flag = intent.getIntExtra("KnoxKeyguardEventFlag", -1);
        Log.d("KnoxKeyguardService", "onStartCommand with flag 0x" + Integer.toHexString(flag));

        switch (flag) {
            /**
             * KnoxKeyguard is brought after lock
             */
            case 1:
                // An existing host is only logged and then replaced; the intent is kept for
                // onConfigurationChanged.
                if (mViewHost != null) {
                    Log.w("KnoxKeyguardService", "mViewHost is not null. Do you want to create new viewHost without cleaning up?");
                }
                mIntent = intent;
                mViewHost = new KnoxKeyguardViewHost(this);
                mViewHost.reset(intent);
                mPm.notifyKeyguardShow(UserHandle.myUserId(), true);
                if (mIsAdbEnabled) {
                    // ADB stays off while the keyguard is shown; flag 128 and the stop path below
                    // turn it back on.
                    Settings.Secure.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
                }
                if (intent.getBooleanExtra("isMoveToKnox", false)) {
                    Log.d("KnoxKeyguardService", "move to knox case");
                    mViewHost.mIsMoveToKnox = true;
                }
                if (intent.getBooleanExtra("isLaunchedFromNotification", false)) {
                    Log.d("KnoxKeyguardService", "notification case");
                    mViewHost.mIsFromNotification = true;
                }
                break;

            /**
             * KnoxKeyguard is dismissed after unlock
             */
            case 2:

                if (mViewHost == null) {
                    Log.d("KnoxKeyguardService", "mViewHost is null in FLAG_DISMISS_KNOX_KEYGUARD");
                } else {
                    mViewHost.finishLockScreen();
                }
                break;

            // screen off
            case 32:
                if (mViewHost != null) {
                    Log.d("KnoxKeyguardService", " keyguard service screen off receive, remove all dialogs");
                    mViewHost.sendScreenOff();
                }
                break;

            // screen on
            case 16:
                if (mViewHost != null) {
                    Log.d("KnoxKeyguardService", " keyguard service screen on receive, remove all dialogs");
                    mViewHost.sendScreenOn();
                }
                break;

            // home button
            case 8:
                if (mViewHost != null) {
                    // The home button leaves the container only when the fingerprint view is not
                    // shown.
                    if(!mViewHost.mShowFingerView){
                        Log.d("KnoxKeyguardService", " keyguard service home button receive, outofcontainer");
                        mViewHost.mIsMoveToKnox = false;
                        mViewHost.outOfContainer();
                    }
                    else{
                        Log.d("KnoxKeyguardService", " keyguard service home button receive, showfingerview");
                    }
                }
                break;

            /**
             * Terminate KnoxKeyguardService.
             */
            case 128:
                // After the host is cleared, the null-host block below also runs, notifying hidden
                // and restoring ADB again before stopping.
                mPm.notifyKeyguardShow(UserHandle.myUserId(), false);
                mViewHost = null;
                if (mIsAdbEnabled) {
                    Settings.Secure.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 1);
                }
                break;

            // reset result
            case 4:
                if (mViewHost != null) {
                    int myUserId = UserHandle.myUserId();
                    // The reset result is applied only while the container is locked or has a
                    // password-change request; the extras default to -1 for the lock type and 0
                    // for the result.
                    if (mPm.getStateManager(myUserId).inState(PersonaState.LOCKED) ||
                            mPm.getStateManager(myUserId).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST)) {
                        mViewHost.setExtraLocktype(intent.getIntExtra("first_lock_type", -1));
                        mViewHost.onResetResult(intent.getIntExtra("resetResult", 0));
                    }
                }
                break;

            // choose lock password
            case 144:
                if (mViewHost != null) {
                    Log.d("KnoxKeyguardService", "set new password via callChooseLockPassword()");
                    mViewHost.dismissKeyguardForSecureFolder(true, KnoxKeyguardViewHost.getLockType("RESETSUCCESS"));
                }
                break;
            // password reset result
            case 64:
                Log.d("KnoxKeyguardService", " b2c pwd reset case service");
                if(mViewHost == null) {
                    // A host may be created here without reset so that the password-reset result
                    // can still be delivered.
                    mViewHost = new KnoxKeyguardViewHost(this);
                }
                boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
                if(isSuccess) {
                    mViewHost.notifyUnlock();
                } else {
                    mViewHost.outOfContainer();
                }
                break;

            default:
                Log.e("KnoxKeyguardService", "invalid keyguard flag");
                break;
        }

        // A null host means nothing is on screen, so the service cleans up and stops, unless kiosk
        // or lock-task mode is on, in which case it keeps running.
        if (mViewHost == null) {
            Log.d("KnoxKeyguardService", "mViewHost is null");
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (PersonaManager.isKioskModeEnabled(this) || am.isInLockTaskMode()) {
                    Log.e("KnoxKeyguardService", "Exceptional case handling - Kiosk Mode won't stop the knox keyguard service");
               }else{
                 mPm.notifyKeyguardShow(UserHandle.myUserId(), false);
                 if (mIsAdbEnabled) {
                      Settings.Secure.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 1);
                 }
                 stopSelf();
               }
        }

        // This return mode allows a restart with a null intent, which the first check handles.
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("KnoxKeyguardService", "onconfigurationChanged");
        // Relayout happens only while the host is locked and its key-event view is visible, using
        // the intent saved by the last flag-1 start.
        if (mViewHost != null && mViewHost.mLocked && mViewHost.mKeyEventHandler.getVisibility() == View.VISIBLE) {
            mViewHost.handleConfigurationChanged(mIntent, newConfig);
        }
        return;
    }
    private void setProcessForeground(boolean isForeground) {
        Log.d("KnoxKeyguardService", "KnoxKeyguardService - setProcessForeground, "
                + "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        // On API levels below JELLY_BEAN_MR2 this does nothing; a remote failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                mAm.setProcessImportant(mForegroundToken, android.os.Process.myPid(), isForeground, "KnoxKeyguardService");
                Log.i("KnoxKeyguardService", "KnoxKeyguardService - setProcessForeground, " + isForeground + " of JB_MR2 complete ");

            } catch (RemoteException e) {
                Log.w("KnoxKeyguardService", "setProcessForeground, RemoteException", e);
            }
        }
    }
}
