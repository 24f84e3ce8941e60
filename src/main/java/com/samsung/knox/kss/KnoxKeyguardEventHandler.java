/*
 * Root layout of the Knox keyguard window, catching input before its child views get it. A
 * back-key press picks one of three paths from the host's fields: switch to the fingerprint view,
 * clear a kiosk iris state and reset, or leave the container through outOfContainer. Touches
 * report user activity to PowerManager, at most once per WAKEUP_BLOCK_DURATION; a Handler message
 * clears the block flag. On gaining window focus it hides the soft keyboard unless an
 * alphabetic-or-stronger password is shown without the finger view. Host fields are read and
 * written directly, so the host must be set up before events arrive.
 */
package com.samsung.knox.kss;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.samsung.android.fingerprint.FingerprintManager;

public class KnoxKeyguardEventHandler extends RelativeLayout {

	private final KnoxKeyguardViewHost mViewHost;
	private Context mContext;
	private PowerManager mPowerManager = null;
	/**
	 * True from a userActivity report until the delayed unblock message arrives; only
	 * mUnblockWakeupHandler clears it.
	 */
	private boolean mIsWakeupBlocked = false;
	// Touch events report user activity at most once per this interval (ms).
	private final int WAKEUP_BLOCK_DURATION = 1000;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this view; any message
	 * clears the flag, whatever its what value.
	 */
	private Handler mUnblockWakeupHandler = new Handler(){
		public void handleMessage(Message msg){
			mIsWakeupBlocked = false;
		}
	};
	
	public KnoxKeyguardEventHandler(Context context, KnoxKeyguardViewHost viewHost) {
		super(context);
		mViewHost = viewHost;
		mContext = context;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only back-key down is handled here; key up and all other keys go straight to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Log.i("KnoxLockKeyEventHandler", " dispatch " + event);
			if(mViewHost != null) {
                            Configuration conf = mContext.getResources().getConfiguration();
                            // The finger path needs all of these: two-step off, finger view not
                            // yet shown, finger lockscreen active on the persona, keyboard not
                            // exposed (hidden or undefined), and quality 397312 or finger as a
                            // supplement.
                            if(!KnoxKeyguardViewHost.mIsTwoStepEnabled && !mViewHost.mShowFingerView && mViewHost.mPm.isFingerLockscreenActivated() && conf.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO && (mViewHost.mActiveQuality == 397312
                                    || mViewHost.mIsFingerAsSupplement)) {
        			        FingerprintManager mFPM = FingerprintManager.getInstance(mContext, 2);
        			        // With no enrolled fingers there is nothing to match, so it leaves the
        			        // container and consumes the event.
        			        if(mFPM.getEnrolledFingers() == 0) {
        			            mViewHost.outOfContainer();
        				        return true;
        			        }
                                    mViewHost.mShowFingerView = true;
    				    // The current security view is finished and dropped before reset, so the
    				    // reset does not start with the old view.
    				    if(mViewHost.mKeyguardSecurityView != null) {
                                        mViewHost.mKeyguardSecurityView.notifyFinish();
				        mViewHost.mKeyguardSecurityView = null;
                                    }
                                    mViewHost.reset(null);
                                    // Returns false without calling super, so this back press
                                    // never reaches the child views.
                                    return false;
                                } else if (mViewHost.mIsKioskModeEnabled && (mViewHost.mIsToggleButtonPushed || mViewHost.mIsEyeSafetyTimeoutOccured
                                    || mViewHost.mIrisAuthenticationErrorOccured)) {
                                    // All three kiosk flags are cleared together, whichever one
                                    // triggered this branch.
                                    mViewHost.mIsEyeSafetyTimeoutOccured = false;
                                    mViewHost.mIrisAuthenticationErrorOccured = false;
                                    mViewHost.mIsToggleButtonPushed = false;
                                    mViewHost.removeSecurityView();
                                    mViewHost.reset(null);
                                    return false;
                                }
                            // Every other case leaves the container and then still falls through
                            // to super.
                            mViewHost.outOfContainer();
			} else {
			    Log.d("KnoxLockKeyEventHandler", "backKey but mViewHost is null");
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Fetched lazily in onWindowFocusChanged and reused after that.
	 */
	FingerprintManager mFPM;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Example: a touch at 0 ms reports activity; touches at 200 and 900 ms are skipped; the
	    // message at 1000 ms clears the flag, so the next touch reports again.
	    if(!mIsWakeupBlocked){
               if(mPowerManager == null)
			mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		mIsWakeupBlocked = true;
		// The second argument, true, is userActivity's noChangeLights flag.
		mPowerManager.userActivity(SystemClock.uptimeMillis(), true);
		mUnblockWakeupHandler.sendEmptyMessageDelayed(0, WAKEUP_BLOCK_DURATION);
	    }
            return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus && mViewHost != null) {
	         if (mFPM == null)
		    mFPM = FingerprintManager.getInstance(mContext, 2);
	         // Stops here if no manager was obtained, because the next condition calls mFPM in
	         // exactly this quality case.
	         if (mViewHost.mActiveQuality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC && mFPM == null)
		    return;
		 // Example: alphabetic quality, finger view off and two-step off returns here, so the
		 // keyboard stays. Two-step with no enrolled fingers does not return here, and the
		 // keyboard is hidden.
		 if ((mViewHost.mActiveQuality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC && mViewHost.mShowFingerView == false &&
	         !(KnoxKeyguardViewHost.mIsTwoStepEnabled && mFPM.getEnrolledFingers() == 0))) {
		     return;
		 }
		 // Reached for qualities below alphabetic, or when the finger view is showing.
		 InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		 Log.d("KnoxLockKeyEventHandler", "forceHideSoftInput");
		 imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
	}
}
