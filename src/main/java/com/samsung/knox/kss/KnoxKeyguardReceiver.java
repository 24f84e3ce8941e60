/*
 * Turns broadcasts into start requests for KnoxKeyguardService, matched by action. Each request
 * carries an integer KnoxKeyguardEventFlag naming the event: 16 screen on, 32 screen off, 4
 * password reset, 8 home, 64 B2C reset, 1 UCM blocked. Password-reset and home broadcasts are
 * forwarded only when PersonaManager.getKeyguardShowState returns true for the calling user. Home
 * is also dropped while KnoxKeyguardViewHost.mIsFingerRegistration is set. The UCM broadcast is
 * forwarded only if its UCS_CSNAME extra equals the keyguard storage name that
 * checkUCMKeyguardStatus reads, and any other action is ignored.
 */
package com.samsung.knox.kss;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.secutil.Log;

import com.sec.enterprise.knox.ucm.core.IUcmService;

public class KnoxKeyguardReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The literal is the receiver of equals, so a null action fails every branch without
		// throwing. Each branch builds an explicit component intent, so the service is started
		// directly rather than resolved by action.
		if ("com.samsung.knox.kss.screenOn".equals(intent.getAction())) {
			Log.i("KnoxKeyguardReceiver", "receive onScreen_ON intent");
			Intent intent2 = new Intent();
			intent2.putExtra("KnoxKeyguardEventFlag", 16);
			intent2.setComponent(new ComponentName("com.samsung.knox.kss",
					"com.samsung.knox.kss.KnoxKeyguardService"));
			context.startService(intent2);
		} else if ("com.samsung.knox.kss.screenOff".equals(intent
				.getAction())) {
			Log.i("KnoxKeyguardReceiver", "receive onScreen_OFF intent");
			Intent intent2 = new Intent();
			intent2.putExtra("KnoxKeyguardEventFlag", 32);
			intent2.setComponent(new ComponentName("com.samsung.knox.kss",
					"com.samsung.knox.kss.KnoxKeyguardService"));
			context.startService(intent2);
		} else if ("com.samsung.knox.kss.PASSWORD_RESET".equals(intent
				.getAction())) {
			PersonaManager pm = (PersonaManager) context
					.getSystemService("persona");
			boolean mIsBlockMode = pm.getKeyguardShowState(UserHandle.myUserId());
			if (mIsBlockMode) {
				// forward the reset result and the first lock type to the keyguard service
				Log.d("KnoxKeyguardReceiver", "startservice");
				Intent intent2 = new Intent();
				intent2.putExtra("KnoxKeyguardEventFlag", 4);
				// Missing extras default to -1 for the lock type and 0 for the result, and both
				// are copied to the service under the same keys.
				int firstLockType = intent.getIntExtra("first_lock_type" ,-1);
				intent2.putExtra("first_lock_type" ,firstLockType);
				int resetResult = intent.getIntExtra("resetResult", 0);
				intent2.putExtra("resetResult", resetResult);
				intent2.setComponent(new ComponentName("com.samsung.knox.kss",
						"com.samsung.knox.kss.KnoxKeyguardService"));
				context.startService(intent2);
			}
		} else if ("com.samsung.knox.kss.KnoxKeyguardHomeButton".equals(intent
				.getAction())) {
			// HOME key is ignored while a fingerprint is being registered
			if (!KnoxKeyguardViewHost.mIsFingerRegistration) {
				Log.i("KnoxKeyguardReceiver", "receive HOME_BUTTON intent");
				PersonaManager pm = (PersonaManager) context
						.getSystemService("persona");
				boolean mIsKioskMode = pm.getKeyguardShowState(UserHandle.myUserId());
				if (mIsKioskMode) {
					Log.d("KnoxKeyguardReceiver", "startservice");
					Intent intent2 = new Intent();
					intent2.putExtra("KnoxKeyguardEventFlag", 8);
					intent2.setComponent(new ComponentName("com.samsung.knox.kss",
							"com.samsung.knox.kss.KnoxKeyguardService"));
					context.startService(intent2);
		        } 
	  		}
		} else if ("com.samsung.knox.kss.B2C_PASSWORD_RESET".equals(intent
				.getAction())) {
			Log.i("KnoxKeyguardReceiver", "b2c password reset case");
			PersonaManager persona = (PersonaManager)context.getSystemService("persona");
			Intent b2cIntent = new Intent();
			b2cIntent.putExtra("KnoxKeyguardEventFlag", 64);
			b2cIntent.setComponent(new ComponentName("com.samsung.knox.kss",
					"com.samsung.knox.kss.KnoxKeyguardService"));
			// An absent extra counts as failure, so the service always receives an explicit
			// isSuccess boolean.
			boolean b2cNotifyUnlockFlag = intent.getBooleanExtra("isresetsuccess", false);
			if (b2cNotifyUnlockFlag) {
				Log.d("KnoxKeyguardReceiver", "b2c pwd reset success case notify unlock");
				b2cIntent.putExtra("isSuccess", true);
		    } else {
		    	Log.d("KnoxKeyguardReceiver", "b2c pwd reset out of container");
		    	b2cIntent.putExtra("isSuccess", false);
		    }
			context.startService(b2cIntent);	
		}else if("com.samsung.ucs.ucsservice.stateblocked".equalsIgnoreCase(intent.getAction())){
			Log.i("KnoxKeyguardReceiver", "UCM_STATE_BLOCKED_ACTION");
			// only react when the blocked plugin is the keyguard storage of the current user
			String keguard_csname = checkUCMKeyguardStatus();
			String changePlugincsname = intent.getStringExtra("UCS_CSNAME");
			// The helper already maps empty and "none" to null, so in practice only a null result
			// skips the branch.
			if (keguard_csname != null && !keguard_csname.equals("") && !keguard_csname.equals("none")) {
				if(changePlugincsname != null && changePlugincsname.equals(keguard_csname)){
					Log.d("KnoxKeyguardReceiver", "com.samsung.ucs.ucsservice.stateblocked intent!");
					// The state is only logged; the service gets flag 1 without it.
					int currentState = intent.getIntExtra("UCS_STATE", 0);
					Log.d("KnoxKeyguardReceiver", "UCM state -> " + currentState);
					Intent intent2 = new Intent();
					intent2.putExtra("KnoxKeyguardEventFlag", 1);
					intent2.setComponent(new ComponentName("com.samsung.knox.kss", "com.samsung.knox.kss.KnoxKeyguardService"));
					context.startService(intent2);
				}  
			}
		}
	}

	
	/**
	 * Resolves the UCM binder and asks it for the keyguard storage name of the calling user.
	 * Returns null when the service is missing, the call throws RemoteException (printed and
	 * swallowed), or the name is null, "" or "none". For example "none" gives null, while any
	 * other non-empty name is returned unchanged.
	 */
	private String checkUCMKeyguardStatus() {
		String csname = null;
		String keguard_csname = null;
		IUcmService iUCMService = IUcmService.Stub.asInterface(ServiceManager.getService("com.samsung.ucs.ucsservice"));
		if (iUCMService == null) {
			Log.d("KnoxKeyguardReceiver", "failed to get UCM service");
		} else {
			try {
				int userId = UserHandle.myUserId();
				keguard_csname = iUCMService.getKeyguardStorageForCurrentUser(userId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (!(keguard_csname == null || keguard_csname.equals("") || keguard_csname.equals("none"))) {
			csname = keguard_csname;
		}
		return csname;
	}

}
