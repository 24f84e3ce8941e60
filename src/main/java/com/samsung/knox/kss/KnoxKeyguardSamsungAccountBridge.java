/*
 * Activity that checks the container's stored Samsung account against the device owner's account
 * before letting KnoxKeyguardService set a new password. onCreate loads the persona and a
 * background image. The first onResume then launches either validation (request 12345) or
 * add-account (12346) as the owner user, or shows a mismatch dialog. onActivityResult writes a
 * usage log; on success it starts the service with flag 144 after one second. On failure it calls
 * onKeyguardBackPressed unless the activity was opened from the forgot button. mIsDialogShown is
 * shared by all these paths: while the dialog is up the activity is not finished, and the dialog's
 * OK button finishes it instead.
 */
package com.samsung.knox.kss;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public class KnoxKeyguardSamsungAccountBridge extends Activity {
	
	/**
	 * Read from the launching intent. It selects the log tag (SAFR versus SAFL) and, on a failed
	 * result, skips onKeyguardBackPressed.
	 */
	private boolean isFromForgotButton = false;
	private PersonaInfo personaInfo = null;
	private PersonaManager mPm = null;
	private String mSaccount = null;
	private AlertDialog mAlertDialog = null;
	/**
	 * True from the moment the mismatch dialog is built until its OK handler runs. The delayed
	 * runnables and the failure path read it so they do not finish the activity beneath the
	 * dialog.
	 */
	private boolean mIsDialogShown = false;
	/**
	 * Despite its name, becomes true after the first onResume, so the account check and launches
	 * run once. Later resumes, such as returning from the launched activity, skip them.
	 */
	private boolean mIsThisFirstResume = false;
	private ImageView mKeyguardBackground;

	private AccountManager mManager;
	/**
	 * Refreshed on every verifySamsungAccountID call; onResume reads its length, so the verify
	 * call must come first.
	 */
	private Account[] mSamsungAccounts;

	private int mDialogTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("KnoxKeyguardSamsungAccountBridge", "onCreate");
		this.setContentView(R.layout.activity_background_only);
		mPm = (PersonaManager) getSystemService("persona");
		personaInfo = mPm.getPersonaInfo(UserHandle.myUserId());

		isFromForgotButton = getIntent().getBooleanExtra("isFromForgotButton",
				false);

		mManager = AccountManager.get(this);

		mKeyguardBackground = (ImageView) findViewById(R.id.knoxBGOnly);
		
		UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
		UserInfo ui= um.getUserInfo(personaInfo.id);
		
		String Knoxname ="KNOX";
		// Falls back to "KNOX" when the user has no name. When ui is null the image branch below
		// is skipped entirely.
		if(ui != null && ui.name != null){
			Knoxname = ui.name;
		}
		try {
			// background images are taken from the setup wizard client package
			Resources other = this.getPackageManager()
					.getResourcesForApplicationAsUser("com.sec.knox.knoxsetupwizardclient", 0);
			if(ui!=null){
				// "KNOX" maps to knox_bg_01 and "KNOX II" to knox_bg_02. Any other name with
				// persona id 150 or more maps to sf_bg. Other ids keep the layout's default image.
				if ("KNOX".equals(Knoxname)) {
					int resid = other.getIdentifier("knox_bg_01", "drawable",
							"com.sec.knox.knoxsetupwizardclient");
					Drawable slide_background = other.getDrawable(resid);
					mKeyguardBackground.setImageDrawable(slide_background);
					mKeyguardBackground.setScaleType(ScaleType.CENTER_CROP);
				}else if ("KNOX II".equals(Knoxname)) {
					int resid = other.getIdentifier("knox_bg_02", "drawable",
							"com.sec.knox.knoxsetupwizardclient");
					Drawable slide_background = other.getDrawable(resid);
					mKeyguardBackground.setImageDrawable(slide_background);
					mKeyguardBackground.setScaleType(ScaleType.CENTER_CROP);
				}else if(personaInfo.id >= 150){
					int resid = other.getIdentifier("sf_bg", "drawable",
							"com.sec.knox.knoxsetupwizardclient");
					Drawable slide_background = other.getDrawable(resid);
					mKeyguardBackground.setImageDrawable(slide_background);
					mKeyguardBackground.setScaleType(ScaleType.CENTER_CROP);
				}
			}
		} catch (Exception e) {
			// Any failure loading the other package's resources is logged, and the default
			// background stays.
			Log.d("KnoxKeyguardSamsungAccountBridge", "exception:" + e);
			e.printStackTrace();
		}
		mDialogTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!mIsThisFirstResume){
			mIsThisFirstResume = true;
			Log.d("KnoxKeyguardSamsungAccountBridge", "onResume");
			try {
				// Verification runs first because it also fills mSamsungAccounts, which the else
				// branch tests.
				if (verifySamsungAccountID()) {
					// matching account: ask the owner to validate it
					Intent intent = new Intent();
					intent.setClassName("com.osp.app.signin",
							"com.osp.app.signin.UserValidateCheck");
					intent.putExtra("OSP_VER", "OSP_02");
					intent.putExtra("MODE", "REMOTE_CONTROLS");
					// Launched as the owner user because the compared account list is read from
					// the owner.
					startActivityForResultAsUser(intent, 12345,
							new UserHandle(UserHandle.USER_OWNER));
				} else {
					// No owner account leads to the add-account flow; one or more accounts that do
					// not match lead to the warning dialog.
					if (mSamsungAccounts.length == 0) {
						// no account on the owner: ask to add one
						String packageName = getPackageName();
						Intent intent = new Intent(
								"com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
						intent.putExtra("client_id", "YOUR_CLIENT_ID");
						intent.putExtra("client_secret",
								"YOUR_CLIENT_SECRET");
						intent.putExtra("mypackage", packageName);
						intent.putExtra("OSP_VER", "OSP_02");
						intent.putExtra("MODE", "ADD_ACCOUNT");
						startActivityForResultAsUser(intent, 12346,
								new UserHandle(UserHandle.USER_OWNER));
					} else if (mSamsungAccounts.length > 0) {
						showAccountNotMatchDialog();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("KnoxKeyguardSamsungAccountBridge", "resultCode = " + resultCode + "/requestCode = " + requestCode);
		// Built up front, but the service is started only from the success runnables.
		Intent intent = new Intent(this, KnoxKeyguardService.class);
		if (resultCode == Activity.RESULT_OK) {
			Log.d("KnoxKeyguardSamsungAccountBridge", "RESULT_OK from Samsung Account");

			if(isFromForgotButton) {
				Utils.insertLog(this, "com.samsung.knox.kss",
						"SAFR");
			} else {
				Utils.insertLog(this, "com.samsung.knox.kss",
						"SAFL");
			}
			switch (requestCode) {
			case 12345:
				// Flag 144 is the request the runnable logs as
				// FLAG_KNOX_KEYGUARD_SET_NEW_PASSWORD.
				intent.putExtra("KnoxKeyguardEventFlag", 144);
				
				// start the keyguard service after a short delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d("KnoxKeyguardSamsungAccountBridge", "startService FLAG_KNOX_KEYGUARD_SET_NEW_PASSWORD");
						startService(intent);
						if(!mIsDialogShown) {
							finish();
						}
					}
				}, 1000);
				
				break;
			case 12346:
				// After an account is added it is verified again, since the new account may still
				// differ from the container's, which shows the dialog.
				if (verifySamsungAccountID()) {

					intent.putExtra("KnoxKeyguardEventFlag", 144);
					
					// start the keyguard service after a short delay
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d("KnoxKeyguardSamsungAccountBridge", "startService FLAG_KNOX_KEYGUARD_SET_NEW_PASSWORD");
							startService(intent);
							if(!mIsDialogShown) {
								finish();
							}
						}
					}, 1000);
					
				} else {
					showAccountNotMatchDialog();
				}
				break;
				
			default:
				break;
			}
		} else if (resultCode == 1) {
			// A result of 1 takes no action here; because it is not RESULT_OK, the activity
			// finishes below unless the dialog is up.
			switch (requestCode) {
			case 12345:
				break;
			default:
				break;
			}
		} else {
			Log.d("KnoxKeyguardSamsungAccountBridge",
					"RESULT_NOT_OK from Samsung Account");
			// When opened from the forgot button, a failure returns without notifying
			// PersonaManager.
			if(!isFromForgotButton) {
				mPm.onKeyguardBackPressed(UserHandle.myUserId());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		
		// Successful results finish from the delayed runnable instead, so only non-OK results
		// finish here.
		if(resultCode != Activity.RESULT_OK && !mIsDialogShown) {
			finish();
		}
	}

	/**
	 * Returns true only when the container's stored account is non-empty and equals the name of
	 * the first owner account of type com.osp.app.signin. For example, stored "acct1" with owner
	 * accounts [acct1] gives true. An empty stored name, no owner accounts, or [acct2, acct1] give
	 * false, since only index 0 is compared.
	 */
	private boolean verifySamsungAccountID() {
		boolean ret = false;

		mSaccount = mPm.getPersonaSamsungAccount(getUserId());
		mSamsungAccounts = mManager.getAccountsByTypeAsUser("com.osp.app.signin",
				UserHandle.OWNER);

		if (!"".equals(mSaccount) && mSamsungAccounts.length > 0) {
			if (mSaccount.equals(mSamsungAccounts[0].name)) {
				ret = true;
			}
		} else {
			ret = false;
		}

		Log.d("KnoxKeyguardSamsungAccountBridge", "verifySamsungAccountID return  = " + ret);
		return ret;
	}

	private void showAccountNotMatchDialog() {
		// Set before the dialog is built so that pending runnables and onActivityResult skip
		// finish.
		mIsDialogShown = true;
		AlertDialog.Builder b = new AlertDialog.Builder(this, mDialogTheme);
		b.setTitle(R.string.Warning);
		b.setMessage(R.string.Warning_text);
		b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
			
			// OK reports a back press to PersonaManager for this user, clears the flag and then
			// finishes the activity.
			public void onClick(DialogInterface dialog, int arg1) {
				
				mPm.onKeyguardBackPressed(UserHandle.myUserId());
				dialog.dismiss();
				mIsDialogShown = false;
				finish();
			}
		});
		
		mAlertDialog = b.create();
		if (!(this instanceof Activity)) {
			mAlertDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.show();
	}

}
