/*
 * Drives fingerprint unlock on a container keyguard. A fingerprint client registered with the
 * fingerprint service receives sensor events on a binder thread and forwards them to a Handler,
 * where handleMessage turns them into animations, error text, retries or an unlock. start() and
 * stop() bracket each registration and are triggered by window focus, attachment, screen-on and
 * delayed handler messages, with mIsRunning preventing a second start. When a FIDO relying-party
 * context exists, a UAF request is first fetched from a server on a worker thread, and a matched
 * finger then runs UAF authentication whose server reply decides the unlock.
 */
package com.samsung.knox.kss;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersonaManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.AttributeSet;
import android.util.GeneralUtil;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.interpolator.SineEaseInOut;
import android.view.animation.interpolator.SineIn33;
import android.view.animation.interpolator.SineInOut33;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.android.fingerprint.IFingerprintClient;
import com.sec.android.fido.uaf.client.sdk.ReturnUafRequest;
import com.sec.android.fido.uaf.client.sdk.ServerResponse;
import com.sec.android.fido.uaf.client.sdk.UafClient;
import com.sec.android.fido.uaf.client.sdk.operation.ResponseCallback;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.ContainerConfigurationPolicy;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * This view is the one that is shown as the biometric security (Spass) input mechanism in the Knox Mode keyguard
 *
 */
public class KnoxKeyguardFingerprintView extends KnoxKeyguardSecurityView implements Handler.Callback {

	/**
	 * the instance of Persona Manager.
	 */
	private PersonaManager mPm = null;
	/**
	 * the instance of Device Policy Manager.
	 */
	private DevicePolicyManager mDpm;
	/**
	 * the instance of Fingerprint manager.
	 */
	private FingerprintManager mFm;
	/**
	 * the instance of Fingerprint event.
	 */
	private FingerprintEvent mEvent = null;

	private TextView mIdentifyText = null;
	private TextView mToggleButton = null;
	private TextView mStatusText = null;
	private ImageView mStatusImage = null;

	/**
	 * Last display rotation read, one of the Surface.ROTATION_* values once set; -1 means not yet
	 * read, which updateAnimationView handles through its default branch like ROTATION_0.
	 */
	private int mCurrentOrientation = -1;

	/**
	 * Read once in onFinishInflate; in a kiosk container a status-4 event schedules a restart
	 * instead of showing the timeout text.
	 */
	private boolean mIsKioskContainer = false;
	private boolean mIsVerificationFailed = false;
	/**
	 * True for the touch sensor type; such a sensor must see message 16 before startIdentify sends
	 * a new identify, and it is exempt from the timeout and limit blocks in registerClient and
	 * notifyFinish.
	 */
	private boolean mIsTouchTypeSensor = false;
	/**
	 * Starts true so the first identify can run; startFailedAnimation clears it for touch sensors
	 * and message 16 sets it again.
	 */
	private boolean mEventIdentifyCompleted = true;
	//To not register fingerprint client if either biometric retry limit is exceeded or if fingerprint time out happened.
	private boolean isBiometricLimitReached = false;
	/**
	 * Set by a status-4 event in a non-kiosk container and not cleared in this class, so later
	 * registerClient calls refuse to register for non-touch sensors.
	 */
	private boolean isTimedout = false;

	/**
	 * Static, so it is shared by every instance of this view; each onFinishInflate rebinds it to
	 * the view in its own layout.
	 */
	protected static ImageView mAnimationView;
	private KeyguardManager mKeyguardManager;
	/**
	 * Holds the most recently launched orientation task; a new task is created on every
	 * orientation callback.
	 */
	protected AsyncTask<Void, Void, Void> mUpdateOrientationTask;
	private OrientationEventListener mOrientationEventListener;
	/**
	 * Layout params of mStatusText, taken once after inflation and changed in place by
	 * setStatusTextMargin and setErrorCaseText; stays null if the status text view is absent.
	 */
	private RelativeLayout.LayoutParams lp = null; // Layout Parameter of status
													// text

	private Context mContext;
	/**
	 * True between start() and stop(); start() does nothing while it is set, and notifyFinish sets
	 * it after stopping so that later start() calls stay blocked.
	 */
	private volatile boolean mIsRunning;

	/**
	 * Set inside registerClient before the manager is obtained, then overwritten in start() with
	 * the registration result; startIdentify requires it and stop() unregisters only when it is
	 * set.
	 */
	private boolean mIsRegisteredClient;

	/**
	 * Static frame animation shared across instances; it is stopped wherever the status image is
	 * hidden.
	 */
	protected static AnimationDrawable mErrorAnimation;
	private Animation mStandbyAnim;
	private Animation mAffordanceAnim, mFadeOutAnim, mFadeInAnim, mErrorTextEnterAnim, mErrorTextExitAnim;
	/**
	 * Created on the thread that runs onFinishInflate, with this view as callback; every
	 * fingerprint event and every delayed retry passes through it, so the UI work happens in
	 * handleMessage.
	 */
	private Handler mHandler;

	/**
	 * Reset to 0 when a scan starts (message 12) and taken from the event only for status 12;
	 * passed on to setErrorCaseText.
	 */
	private int mImageQuality;
	private boolean mIsCaptured;

	/**
	 * Pixel sizes converted from dp with rounding: at density 2.0, 20dp gives (int)(40 + 0.5) = 40
	 * px and 102dp gives 204 px. The 20dp and 32dp values are computed again in onFinishInflate.
	 */
	private int mMargin_20dp = (int) (20 * getContext().getResources().getDisplayMetrics().density + 0.5f);
	private int mMargin_32dp = (int) (32 * getContext().getResources().getDisplayMetrics().density + 0.5f);
	private int mMargin_43dp = (int) (43 * getContext().getResources().getDisplayMetrics().density + 0.5f);
	private int mMargin_102dp = (int) (102 * getContext().getResources().getDisplayMetrics().density + 0.5f);

	/**
	 * Token returned by registerClient; null while unregistered, and needed for identify, cancel
	 * and unregister.
	 */
	private IBinder mToken;
	private Display mDisplay;
	/**
	 * True on phones when the rotation maps to a non-zero view rotation; the affordance animation
	 * is then skipped and the animation view hidden.
	 */
	private boolean mIsReverseDevice;
	/**
	 * Counts FIDO authentication requests and is incremented before each one; preprocessFido only
	 * fetches a UAF request while it is still 0.
	 */
	private int mRequestCode = 0;
	/**
	 * Set on the worker thread once a UAF request is held; until then the focus and attach paths
	 * do not start scanning in FIDO mode.
	 */
	private boolean mCompletePreprocessFido = false;
	/**
	 * Written on a worker thread by preprocessFido and consumed by postProcessFido after a
	 * matching finger.
	 */
	private ReturnUafRequest mReturnUafRequest;
	/**
	 * Cached relying-party context; see getRpContext.
	 */
	private String mRpContext = null;

	public KnoxKeyguardFingerprintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KnoxKeyguardFingerprintView(Context context) {
		this(context, null);
	}

	/**
	 * an instance of fingerprint client.
	 */
	private IFingerprintClient mFingerprintClient = new IFingerprintClient.Stub() {

		@Override
		public void onFingerprintEvent(FingerprintEvent event) throws RemoteException {
			// Runs on a binder thread; the event goes to mHandler with its eventId as the message
			// code and the event as obj, so all state and UI changes happen in handleMessage. A
			// null event is only logged.
			if (event != null) {
				mHandler.sendMessage(Message.obtain(mHandler, event.eventId, event));
			} else {
				android.util.Log.e("KnoxKeyguardFingerprintView", "Invalid event");
			}
		}
	};

	/**
	 * Copies the display rotation into mCurrentOrientation; called from the orientation task's
	 * doInBackground, and does nothing when no display was obtained.
	 */
	private void updateOrientation() {
		// Gets the orientation of the device
		if (mDisplay != null) {
			int ori = mDisplay.getRotation();
			if (ori != mCurrentOrientation) {
				android.util.Log.d("KnoxKeyguardFingerprintView", "change orientation from " + mCurrentOrientation + " to " + ori);
				mCurrentOrientation = ori;
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		// Sets up services, views, animations and the handler, then begins scanning. The handler
		// is created before start() or preprocessFido because both send messages through it.
		super.onFinishInflate();

		mContext = getContext();

		// The persona manager supplies finger counts, allowed finger indexes and the FIDO
		// relying-party context used throughout this view.
		mPm = (PersonaManager) mContext.getSystemService("persona");
		mDpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mIsKioskContainer = PersonaManager.isKioskModeEnabled(mContext);

		mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);

		WindowManager winMng = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mDisplay = winMng.getDefaultDisplay();

		// sensor type 2 is the touch type sensor
		mIsTouchTypeSensor = (FingerprintManager.getSensorType() == 2);

		// initialize orientation
		mOrientationEventListener = new OrientationEventListener(mContext, 2) {
			@Override
			public void onOrientationChanged(int orientation) {
				// update orientation with background task
				mUpdateOrientationTask = new updateOrientationTask().execute();
			}
		};

		// The listener is enabled only when orientation can be detected and a display exists to
		// read the rotation from.
		if (mOrientationEventListener.canDetectOrientation() && mDisplay != null) {
			mOrientationEventListener.enable();
		}

		mHeading1 = (TextView) findViewById(R.id.heading1);
		// finger scan UI and text
		setFingerprintsGuideText();

		// The button belongs to the host view and is shared through its static field; it starts
		// hidden and message 1524 fades it in later.
		mToggleButton = KnoxKeyguardViewHost.mToggleButton;
		mToggleButton.setVisibility(View.GONE);
		mStatusText = (TextView) findViewById(R.id.statusText);
		mStatusImage = (ImageView) findViewById(R.id.statusImage);
		if (mStatusText != null) {
			// With a covered keypad the status text shows a formatted hint whose two placeholders
			// both take the Fingerprints string.
			if (KnoxKeyguardViewHost.mCoveredKeypad)
				mStatusText.setText(String.format(mContext.getResources().getString(R.string.finger_attached_keypad), mContext.getResources().getString(R.string.Fingerprints), mContext
						.getResources().getString(R.string.Fingerprints)));
		}

		if (mStatusText != null) {
			lp = (RelativeLayout.LayoutParams) mStatusText.getLayoutParams();
		}

		mMargin_20dp = (int) (20 * getContext().getResources().getDisplayMetrics().density + 0.5f);
		mMargin_32dp = (int) (32 * getContext().getResources().getDisplayMetrics().density + 0.5f);
		// Only tablets read the starting rotation here; on phones mCurrentOrientation stays -1
		// until an orientation task updates it, which updateAnimationView treats as upright.
		if (GeneralUtil.isTablet())
			mCurrentOrientation = mDisplay.getRotation();

		mAnimationView = (ImageView) findViewById(R.id.kg_spass_animation);

		mHandler = new Handler(this);

		// Animations are loaded before updateAnimationView, which may start the affordance
		// animation on a phone.
		createStandbyAnimation();
		updateAnimationView();

		// Without FIDO, scanning starts at once; with a relying-party context, start() waits until
		// preprocessFido has fetched a UAF request and posted message 1116.
		if (mHandler != null) {
			if (!isFIDOEnabled()) {
				start();
			} else {
				preprocessFido();
			}
		} else {
			android.util.Log.d("KnoxKeyguardFingerprintView", "Fingerprint mHandler is null - can't call start()");
		}
		android.util.Log.d("KnoxKeyguardFingerprintView", "Fingerprint CreateView Complete");
	}

	private boolean isFIDOEnabled() {
		// FIDO mode is on when getRpContext yields a non-empty context for this user; the first
		// such value is cached.
		if (getRpContext() != null && getRpContext().length() > 0) {
			return true;
		}
		return false;
	}

	private void updateAnimationView() {
		// Maps the rotation to a view rotation r, gravity g and bottom margin b; on tablets
		// ROTATION_90, for example, gives r = 270, right and vertically centred gravity, and the
		// dimen margin. Phones never rotate the view: any non-zero r hides it and marks the device
		// reversed, while r = 0 shows it and plays the affordance animation.
		android.util.Log.d("KnoxKeyguardFingerprintView", "update fingerprint animationView");
		FrameLayout.LayoutParams alp = null;
		float r = 0;
		float mAnimationBottomMargin = 0;
		int g, b;
		g = b = 0;

		if (mAnimationView == null) {
			android.util.Log.e("KnoxKeyguardFingerprintView", "SPassAnimationView is null");
			return;
		}

		mAnimationBottomMargin = getResources().getDimension(R.dimen.kg_spass_unlock_animation_margin_bottom);

		switch (mCurrentOrientation) {
		case Surface.ROTATION_0:
			r = 0;
			g = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			b = 0;
			break;
		case Surface.ROTATION_90:
			r = 270;
			g = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			b = (int) mAnimationBottomMargin;
			break;
		case Surface.ROTATION_180:
			r = 180;
			g = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			b = 0;
			break;
		case Surface.ROTATION_270:
			r = 90;
			g = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			b = (int) mAnimationBottomMargin;
			break;
		default:
			r = 0;
			g = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			b = 0;
		}

		if (GeneralUtil.isTablet()) {
			mAnimationView.setRotation(r);
			alp = (FrameLayout.LayoutParams) mAnimationView.getLayoutParams();
			alp.gravity = g;
			alp.bottomMargin = b;
			mAnimationView.requestLayout();
		} else {
			if (r == 0) {
				android.util.Log.d("KnoxKeyguardFingerprintView", "fingerprintView noReverse in phone");
				mIsReverseDevice = false;
				if (mAnimationView != null) {
					mAnimationView.setVisibility(View.VISIBLE);
					startAnimation(1);
				}
			} else {
				android.util.Log.d("KnoxKeyguardFingerprintView", "fingerprintView Reverse in phone");
				mIsReverseDevice = true;
				if (mAnimationView != null) {
					mAnimationView.setVisibility(View.INVISIBLE);
					mAnimationView.setBackground(null);
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A touch on this view while the toggle button is hidden asks the handler to fade it in,
		// unless two-step mode is on; the event still goes to the normal intercept logic.
		if (mToggleButton != null && mToggleButton.getVisibility() != View.VISIBLE && mHandler != null) {
			if (!KnoxKeyguardViewHost.mIsTwoStepEnabled) {
				mHandler.sendEmptyMessage(1524);
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		android.util.Log.d("KnoxKeyguardFingerprintView", "onWindowFocusChanged, hasWindowFocus:" + hasWindowFocus);
		android.util.Log.d("KnoxKeyguardFingerprintView", "isFIDOEnabled() " + isFIDOEnabled());
		android.util.Log.d("KnoxKeyguardFingerprintView", "mCompletePreprocessFido " + mCompletePreprocessFido);
		// Gaining focus calls start(), which returns early if scanning already runs or the
		// personal keyguard is locked; losing focus always stops and unregisters. In FIDO mode
		// start waits for preprocessing to complete.
		if (hasWindowFocus) {
			if (!isFIDOEnabled() || (isFIDOEnabled() && mCompletePreprocessFido)) {
				start();
			}
		} else {
			stop();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		android.util.Log.d("KnoxKeyguardFingerprintView", "onAttachedToWindow, start:" + !mIsRunning);
		android.util.Log.d("KnoxKeyguardFingerprintView", "isFIDOEnabled() " + isFIDOEnabled());
		android.util.Log.d("KnoxKeyguardFingerprintView", "mCompletePreprocessFido " + mCompletePreprocessFido);
		// Starts scanning on attach unless already running or FIDO preprocessing is still pending.
		if (!mIsRunning && (!isFIDOEnabled() || (isFIDOEnabled() && mCompletePreprocessFido))) {
			start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The removed view stops following the orientation; a null listener also keeps a task
		// still running from enabling it again.
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
			mOrientationEventListener = null;
		}
	}

	protected boolean registerClient() {
		// Registers mFingerprintClient and returns whether a token came back. Registration is
		// refused once the biometric limit is reached, or after a timeout on a non-touch sensor.
		// When the persona manager restricts fingers, the allowed indexes are filtered against the
		// stored hash list before they are sent.
		boolean result = false;
		android.util.Log.d("KnoxKeyguardFingerprintView", "Fingerprint registerClient started");

		if (isBiometricLimitReached || (isTimedout && !mIsTouchTypeSensor)) {
			android.util.Log.i("KnoxKeyguardFingerprintView", "isBiometricLimitReached: " + isBiometricLimitReached + " or isTimedout: " + isTimedout + ", hence not registering client.");
		} else {
			mIsRegisteredClient = true;
			mFm = FingerprintManager.getInstance(mContext, 2);
			if (mFm != null) {
				Bundle attr = new Bundle();
				if (mPm.isEnabledFingerprintIndex(UserHandle.myUserId())) {
					android.util.Log.d("KnoxKeyguardFingerprintView", "isEnabledFingerprintIndex is true for KNOX user " + UserHandle.myUserId());
					int[] allowFingers = mPm.getFingerprintIndex(UserHandle.myUserId());
					List<String> allowFingerHashes = mPm.getFingerprintHash(UserHandle.myUserId());
					if (allowFingers != null && allowFingerHashes != null) {
						List<Integer> matchedFingerIndex = new ArrayList<Integer>();

						// Keeps each allowed index whose sensor-side fingerprint ID equals one of
						// the stored hashes; indexes {1,2,3} with stored hashes for 1 and 3 give
						// matched {1,3}.
						for (int i = 0; i < allowFingers.length; i++) {
							boolean isExistFinger = false;
							android.util.Log.d("KnoxKeyguardFingerprintView", "finger index = " + allowFingers[i]);
							for (String allowFingerHash : allowFingerHashes) {
								if (allowFingerHash.equals(mFm.getFingerprintId(allowFingers[i]))) {
									matchedFingerIndex.add(allowFingers[i]);
									isExistFinger = true;
									break;
								}
							}
							if (!isExistFinger) {
								android.util.Log.w("KnoxKeyguardFingerprintView", "Warning! The index " + allowFingers[i] + "'s hash is not stored on KNOX " + UserHandle.myUserId());
							}
						}

						// The list is replaced only when some but not all indexes matched, so
						// {1,2,3} becomes {1,3}; when none matched, the full original list is
						// still sent.
						if (matchedFingerIndex.size() > 0 && allowFingers.length != matchedFingerIndex.size()) {
							android.util.Log.w("KnoxKeyguardFingerprintView", "Warning! index list sizes are not matched!");
							allowFingers = new int[matchedFingerIndex.size()];
							for (int i = 0; i < matchedFingerIndex.size(); i++) {
								allowFingers[i] = matchedFingerIndex.get(i);
							}
						}

						attr.putIntArray("request_template_index_list", allowFingers);
					} else {
						android.util.Log.d("KnoxKeyguardFingerprintView", "personaInfo.isEnabledFingerprintIndex is null.");
					}
				} else {
					android.util.Log.d("KnoxKeyguardFingerprintView", "personaInfo.isEnabledFingerprintIndex is false.");
				}
				// These attributes are sent on every registration, with or without an index list.
				attr.putBoolean("privileged", true);
				attr.putInt("privileged_attr", -2147483646);
				mToken = mFm.registerClient(mFingerprintClient, attr);
				android.util.Log.d("KnoxKeyguardFingerprintView", "Fingerprint registerClient ended");
				result = (mToken != null);
			}
		}
		return result;
	}

	protected void unregisterClient() {

		// Unregisters only while a token is held and then clears it, so a second call only logs.
		if (mFm != null && mToken != null) {
			mIsRegisteredClient = false;
			mFm.unregisterClient(mToken);
			mToken = null;
		}
		android.util.Log.d("KnoxKeyguardFingerprintView", "client UnRegistered");
	}

	private void startIdentify() {
		// Requests one identify pass only when registered, the sensor is ready and a token exists.
		// While a dialog is shown it posts message 16 instead, which calls setIdleStatus(true) and
		// so comes back here until the dialog is gone.
		if (mIsRegisteredClient && mHandler != null && mFm != null && mFm.isSensorReady() && mToken != null) {
			if (mCallback != null && mCallback.getDialogShown()) {
				// There's a dialog being show, so don't identify here
				android.util.Log.d("KnoxKeyguardFingerprintView", "A dialog is being shown");
				mHandler.sendEmptyMessage(16);
				return;
			}

			// After a failure a touch sensor must report identify-completed (message 16) before a
			// new identify is sent.
			if (mIsTouchTypeSensor == true && mEventIdentifyCompleted != true) {
				android.util.Log.d("KnoxKeyguardFingerprintView", "TouchSensor is not ready to identify Finger");
				return;
			}

			int result = mFm.identify(mToken, null);
			if (result == 0) {
				android.util.Log.d("KnoxKeyguardFingerprintView", "identify OK");
			} else {
				android.util.Log.e("KnoxKeyguardFingerprintView", "identify request failed@.");
			}
		}
	}

	private void stopIdentify() {
		// Cancels the identify request for the held token; start() calls it before each fresh
		// identify.
		if (mFm != null) {
			mFm.cancel(mToken);
		}
	}

	private void startScanningAnimation() {
		// Runs on message 12 when a finger scan begins: clears the heading, hides the status image
		// and fades out the animation view.
		android.util.Log.d("KnoxKeyguardFingerprintView", "startScanningAnimation");
		if (mHeading1 != null) {
			mHeading1.setText("");
		}
		if (mStatusImage != null) {
			mStatusImage.setVisibility(View.INVISIBLE);
		}

		if (mAnimationView != null) {
			startAnimation(2);
		}
	}

	private void startFailedAnimation(String errorMessage) {
		Message message;

		// Handles a rejected finger: touch sensors wait for message 16 before identifying again,
		// the error text for the last event is shown, and message 1116 calls start() after 405 ms,
		// which only registers again if scanning was stopped meanwhile, since start() skips while
		// mIsRunning is set.
		if (mIsTouchTypeSensor) {
			android.util.Log.d("KnoxKeyguardFingerprintView", "startFailedAnimation set disable identify before get EVENT_IDENTIFY_COMPLETED");
			mEventIdentifyCompleted = false;
		}

		if (mIsCaptured) {
			stopIdentify();
		}

		// setErrorCaseText reads mEvent, so it runs only once an event has arrived.
		if (mEvent != null && mStatusText != null) {
			setErrorCaseText(mImageQuality, errorMessage);
		}

		if (mAnimationView != null) {
			startAnimation(3);
		}

		message = mHandler.obtainMessage(1116);
		mHandler.sendMessageDelayed(message, 405);
	}

	private void setIdleStatus(boolean failed) {
		// With failed true it issues an identify at once; otherwise it posts message 1117 after
		// 500 ms, which calls start().
		android.util.Log.d("KnoxKeyguardFingerprintView", "setIdleStatus,failed = " + failed);
		Message message;
		if (failed) {
			startIdentify();
		} else {
			if (mHandler != null) {
				message = mHandler.obtainMessage(1117);
				mHandler.sendMessageDelayed(message, 500);
			} else {
				android.util.Log.d("KnoxKeyguardFingerprintView", "setIdleStatus,mHandler null");
			}
		}
	}

	private void startSucceedAnimation() {
		// Matched finger: without FIDO, message 1112 reports success and dismisses the keyguard;
		// with FIDO, the unlock waits for the UAF server reply while scanning is stopped.
		android.util.Log.d("KnoxKeyguardFingerprintView", "startSucceedAnimation()");

		if (mAnimationView != null) {
			android.util.Log.d("KnoxKeyguardFingerprintView", "SUCCEED_STATUS in startSucceedAnimation()");
			startAnimation(6);
		}

		if (mHeading1 != null) {
			mHeading1.setText("");
		}

		if (mStatusImage != null) {
			mStatusImage.setVisibility(View.INVISIBLE);
			if (mErrorAnimation != null)
				mErrorAnimation.stop();
		}
		if (!isFIDOEnabled()) {
			mHandler.sendEmptyMessage(1112);
		} else {
			postProcessFido();
			stop();
		}
	}

	private void setErrorCaseText(int quality, String errorMessage) {
		// Shows the error text, schedules the UI reset, and updates failure counts. An event image
		// quality of 0 counts a failed attempt: the finger count grows, the callback records the
		// failure, and from the third failed password attempt the toggle button is faded in. For
		// other qualities, except status 4, the count grows only when the finger is a supplement.
		android.util.Log.v("KnoxKeyguardFingerprintView", "Set Error fingerCase :" + errorMessage);
		Message message;
		FingerprintManager.getInstance(mContext);
		mHeading1.setVisibility(View.VISIBLE);
		mStatusText.setVisibility(View.VISIBLE);

		if (errorMessage == null) {
			android.util.Log.d("KnoxKeyguardFingerprintView", "Error message is null, why this method was called?");
		} else {
			android.util.Log.d("KnoxKeyguardFingerprintView", "Error message should be shown");
			mStatusText.setText(errorMessage);
			setStatusTextMargin();
			if (mStatusImage != null) {
				// Removing any pending 1119 first restarts the timer, so the reset comes 5000 ms
				// after the latest error rather than the first.
				mHandler.removeMessages(1119);
				message = mHandler.obtainMessage(1119);
				mHandler.sendMessageDelayed(message, 5000);
			} else
				mStatusText.startAnimation(mErrorTextEnterAnim);
		}

		if (mEvent.getImageQuality() == 0) {
			lp.bottomMargin = mMargin_102dp;
			mStatusText.setLayoutParams(lp);
			mPm.setFingerCount(mPm.getFingerCount() + 1);
			mCallback.reportFailedUnlockAttempt();
			mCallback.showAttempts();
			// fade in the backup password button after three or more failed attempts
			if (mDpm.getCurrentFailedPasswordAttempts() >= 3 && mToggleButton != null && mToggleButton.getVisibility() != View.VISIBLE && mHandler != null) {
				if (!KnoxKeyguardViewHost.mIsTwoStepEnabled) {
					mHandler.sendEmptyMessage(1524);
				}
			}
		} else {
			if (mEvent.eventStatus == 4) {
				mStatusText.setText(R.string.kg_spass_no_recognized);
				setStatusTextMargin();
			} else {
				if (mPm.getIsFingerAsSupplement()) {
					mPm.setFingerCount(mPm.getFingerCount() + 1);
					android.util.Log.d("KnoxKeyguardFingerprintView", "getFingerCount in fingerView:" + mPm.getFingerCount());
					// From 20 counted fingers on, the callback is told the biometric limit is
					// reached; notifyFinish uses the same threshold of 20.
					if (mPm.getFingerCount() >= 20) {
						mCallback.reportLimitBiometricView();
					}
				}
			}
		}
	}

	private void setStatusTextMargin() {
		// Bottom margin is 102dp in a secure folder, 20dp when the text spans two or more lines,
		// and 32dp otherwise.
		if (mIsSecureFolder) {
			lp.bottomMargin = mMargin_102dp;
			mStatusText.setLayoutParams(lp);
		} else if (mStatusText.getLineCount() >= 2) {
			lp.bottomMargin = mMargin_20dp;
			mStatusText.setLayoutParams(lp);
		} else {
			lp.bottomMargin = mMargin_32dp;
			mStatusText.setLayoutParams(lp);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Dispatches fingerprint events by eventId and this view's own delayed messages. While the
		// personal keyguard is locked every message is dropped, so events and retries arriving
		// then are lost rather than deferred.
		boolean personalMode = mKeyguardManager.isKeyguardLocked();
		Message message;
		if (personalMode)// end if personal mode is locked
		{
			android.util.Log.d("KnoxKeyguardFingerprintView", "handleMessage Personal mode keyguard is still locked hence skip validation for Knox Mode keyguard");
		} else {
			switch (msg.what) {
			case 11:
				android.util.Log.d("KnoxKeyguardFingerprintView", "handleMessage : EVENT_IDENTIFY_READY");
				break;
			case 12:
				android.util.Log.d("KnoxKeyguardFingerprintView", "START");
				mImageQuality = 0;
				startScanningAnimation();
				break;

			case 14:
				android.util.Log.d("KnoxKeyguardFingerprintView", "handleMessage : EVENT_IDENTIFY_STATUS");
				break;
			case 16:
				android.util.Log.d("KnoxKeyguardFingerprintView", "FingerprintEvent.EVENT_IDENTIFY_COMPLETED");
				mEventIdentifyCompleted = true;
				setIdleStatus(true);
				break;
			case 13:
				android.util.Log.d("KnoxKeyguardFingerprintView", "FINISHED");
				mEvent = (FingerprintEvent) msg.obj;
				String errorMessage = null;

				// In a kiosk container a status-4 event schedules start() after 1000 ms instead of
				// the timeout screen.
				if (mEvent.eventStatus == 4 && mIsKioskContainer) {
					message = mHandler.obtainMessage(1117);
					mHandler.sendMessageDelayed(message, 1000);
					return true;
				} else if (mEvent.eventStatus == 4) {
					android.util.Log.v("KnoxKeyguardFingerprintView", "Fingerprint security timeout");
					// isTimedout blocks further registration for non-touch sensors; the callback
					// is told of the timeout 500 ms later, after the text has been shown.
					isTimedout = true;
					mStatusText.setText(R.string.knox_security_timeout);
					setStatusTextMargin();
					mStatusImage.setVisibility(View.VISIBLE);
					mStatusText.postDelayed(new Runnable() {
						public void run() {
							mCallback.reportTimeout();
						}
					}, 500);
					return false;
				}

				// eventResult 0 unlocks and -1 is a rejection, where status 8 shows nothing; any
				// other result schedules start() after 1000 ms.
				if (mEvent.eventResult == 0) {
					android.util.Log.d("KnoxKeyguardFingerprintView", "permission granted");
					startSucceedAnimation();
				} else if (mEvent.eventResult == -1) {
					android.util.Log.d("KnoxKeyguardFingerprintView", "permission denied");
					if (mEvent.eventStatus != 8) {
						if (mEvent.eventStatus == 11) {
							mIsVerificationFailed = true;
						}
						if (mEvent.eventStatus == 12) {
							mImageQuality = mEvent.getImageQuality();
							android.util.Log.d("KnoxKeyguardFingerprintView", "quality = " + mImageQuality);
						}

						// The feedback text from the event becomes the error message; it may be
						// null, which setErrorCaseText only logs.
						errorMessage = mEvent.getImageQualityFeedback();
						startFailedAnimation(errorMessage);
					}
				} else {
					message = mHandler.obtainMessage(1117);
					mHandler.sendMessageDelayed(message, 1000);
				}
				break;
			case 1013:
				android.util.Log.d("KnoxKeyguardFingerprintView", "handleMessage : EVENT_FINGER_SWIPE_SPEED");
				mEvent = (FingerprintEvent) msg.obj;
				int speed = mEvent.getSwipeSpeed();
				android.util.Log.d("KnoxKeyguardFingerprintView", "speed = " + speed);
				break;
			case 1524:
				// Fades in the toggle button only when the finger is a supplement; the fade-in
				// listener keeps the button disabled until the animation ends.
				if (mPm.getIsFingerAsSupplement()) {
					mToggleButton.startAnimation(mFadeInAnim);
					mToggleButton.setVisibility(View.VISIBLE);
				}
				break;
			case 1116:
				android.util.Log.d("KnoxKeyguardFingerprintView", "MSG_READY");
				start();
				break;
			case 1117:
				android.util.Log.d("KnoxKeyguardFingerprintView", "MSG_IDENTIFY");
				start();
				break;
			case 1121:
				android.util.Log.d("KnoxKeyguardFingerprintView", "R.anim.stand_by_animation");
				break;
			// Reached from the non-FIDO success path and from the FIDO server reply; both unlock
			// the same way.
			case 1112:
				android.util.Log.d("KnoxKeyguardFingerprintView", "R.anim.keyguard_finger_success_anim");
				mCallback.reportSuccessfulUnlockAttempt();
				mCallback.dismiss(true, 3);
				break;
			// Sent 5000 ms after an error by setErrorCaseText to restore the guide text and resume
			// identify.
			case 1119:
				resetAnimation();
				// fall-through...

			default:
				return false;
			}
		}
		return false;
	}

	private void startAnimation(int type) {
		// Clears any running animation first. Type 1 plays the affordance animation unless the
		// phone is reversed, type 2 fades the view out, and any other type only clears. Type 2
		// removes the affordance listener so that its end does not chain the standby animation.
		stopAnimation();
		switch (type) {
		case 1:
			if (mIsReverseDevice) {
				android.util.Log.d("KnoxKeyguardFingerprintView", "REVERSABLE DEVICE");
			} else {
				if (mAnimationView != null) {
					mAffordanceAnim.setAnimationListener(mAffordanceAnimListner);
					mAnimationView.startAnimation(mAffordanceAnim);
				}
			}
			break;
		case 2:
			if (mAnimationView != null) {
				mAffordanceAnim.setAnimationListener(null);
				mAnimationView.startAnimation(mFadeOutAnim);
			}
			break;
		case 3:
			if (mIsTouchTypeSensor) {
			}
			break;
		default:
			break;
		}
	}

	private void stopAnimation() {
		// Drops both the background drawable and any running view animation.
		if (mAnimationView != null) {
			mAnimationView.setBackground(null);
			mAnimationView.clearAnimation();
		}
	}

	/**
	 * this method registers the fingerprint manager and starts identifying the fingerprint.
	 * @return loggedIn
	 *
	 */
	public boolean start() {
		android.util.Log.d("KnoxKeyguardFingerprintView", "start()");
		// Registers and begins identify only if not running, the personal keyguard is unlocked and
		// the screen is interactive; returns true only then and only with a successful
		// registration. mIsRunning is set even when registration fails, so a failed start blocks
		// further starts until stop().
		PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		boolean loggedIn = true;
		boolean isScreenOn = mPowerManager.isInteractive();

		if (!mIsRunning && !mKeyguardManager.isKeyguardLocked() && isScreenOn) {
			if (mToggleButton != null && mToggleButton.getVisibility() != View.VISIBLE && mHandler != null) {
				if (!KnoxKeyguardViewHost.mIsTwoStepEnabled) {
					// The toggle button fades in 2000 ms after a start unless two-step mode is on.
					mHandler.sendEmptyMessageDelayed(1524, 2000);
				}
			}
			mIsRegisteredClient = registerClient();
			mIsRunning = true;
			if (mIsRegisteredClient) {
				android.util.Log.d("KnoxKeyguardFingerprintView", "mIsRegisteredClient succeed in start()");
				// Any earlier identify is cancelled before a new one is requested.
				stopIdentify();
				setIdleStatus(true);
				loggedIn = true;
			} else {
				android.util.Log.d("KnoxKeyguardFingerprintView", "failed register client in start()");
				loggedIn = false;
			}

		} else {
			android.util.Log.d("KnoxKeyguardFingerprintView", "mIsRunning in start(), so no call startIdentify() in this time");
			loggedIn = false;
		}

		return loggedIn;
	}

	/**
	 * this method stops the fingerprint manager and unregisters the fingerprint client
	 * @return true
	 *
	 */
	public boolean stop() {
		// Always cancels pending finish events, hides the error state, unregisters and clears
		// mIsRunning so start() can run again; always returns true. It relies on mHandler and
		// mStatusImage having been set by onFinishInflate.
		boolean loggedOut = true;
		android.util.Log.d("KnoxKeyguardFingerprintView", "stop()");

		mHandler.removeMessages(13);
		mStatusImage.setVisibility(View.INVISIBLE);
		if (mErrorAnimation != null)
			mErrorAnimation.stop();
		if (mIsRegisteredClient) {
			android.util.Log.d("KnoxKeyguardFingerprintView", "mIsRegisteredClient in stop():" + mIsRegisteredClient);
			unregisterClient();
			mIsRegisteredClient = false;
		}
		if (mAnimationView != null) {
			stopAnimation();
		}
		if (mHandler.hasMessages(1121)) {
			mHandler.removeMessages(1121);
		}
		mIsRunning = false;
		return loggedOut;
	}

	@Override
	public void notifyFinish() {
		// Marks the biometric limit after 10 failed password attempts or 20 finger failures on a
		// non-touch sensor, then stops and sets mIsRunning so that no later start() registers
		// again.
		android.util.Log.d("KnoxKeyguardFingerprintView", "notifyFinish in fingerprintView");
		// Biometric Limit to be reached only if retry limit is exceeded.
		if ((mDpm.getCurrentFailedPasswordAttempts() >= 10 || mPm.getFingerCount() >= 20) && !mIsTouchTypeSensor) {
			isBiometricLimitReached = true;
		}

		stop();
		mIsRunning = true;
	}

	@Override
	public void notifyScreenOn() {

		// stop() clears mIsRunning, so the following start() can register afresh on screen-on.
		stop();
		start();
	}

	private void resetAnimation() {
		// Restores the guide text and resumes identify unless the failed attempt count is a
		// non-zero multiple of 5; with 5 or 10 attempts the error text stays. Touch sensors are
		// not restarted here and resume through message 16.
		int failedAttempts = mDpm.getCurrentFailedPasswordAttempts();
		// already cleared the error text
		if (mStatusText != null && mStatusImage != null) {
			// check if it is just 5th try
			if (failedAttempts == 0 || failedAttempts % 5 != 0) {
				setFingerprintsGuideText();
				mStatusText.setText("");
				setStatusTextMargin();
				mStatusImage.setVisibility(View.INVISIBLE);
				if (mErrorAnimation != null)
					mErrorAnimation.stop();
				if (!mIsTouchTypeSensor) {
					startIdentify();
				}
			}
		}
	}

	private void createStandbyAnimation() {
		// Loads the animations and attaches interpolators and listeners; it must run before
		// startAnimation, which uses the affordance and fade-out animations, and before message
		// 1524, which plays the fade-in.
		android.util.Log.d("KnoxKeyguardFingerprintView", "createStandByAnim");
		mAffordanceAnim = (Animation) AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_affordance_animation);
		mAffordanceAnim.setInterpolator(new SineEaseInOut());
		mFadeOutAnim = (Animation) AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_fadeout_animation);
		mFadeOutAnim.setInterpolator(new SineEaseInOut());
		mFadeOutAnim.setAnimationListener(mFadeOutAnimListner);
		mFadeInAnim = (Animation) AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_fadein_animation);
		mFadeInAnim.setInterpolator(new SineIn33());
		mFadeInAnim.setAnimationListener(mBackupPasswordButtonAnimListner);
		mErrorTextEnterAnim = (Animation) AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_error_text_enter_animation);
		mErrorTextEnterAnim.setAnimationListener(mErrorTextEnterAnimListner);
		mErrorTextEnterAnim.setInterpolator(new SineIn33());
		mErrorTextExitAnim = (Animation) AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_error_text_exit_animation);
		mErrorTextExitAnim.setAnimationListener(mErrorTextExitAnimListner);
		mErrorTextExitAnim.setInterpolator(new SineInOut33());

	}

	private class updateOrientationTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Captures the rotation when the task is created, so onPostExecute can compare it with the
		 * value read in the background.
		 */
		private final int mOldOrientation = mCurrentOrientation;

		@Override
		protected Void doInBackground(Void... arg0) {
			// The listener is disabled while the rotation is read, so no further callbacks start
			// tasks during the read; onPostExecute enables it again on the UI thread.
			if (mOrientationEventListener != null) {
				mOrientationEventListener.disable();
			}
			updateOrientation();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The animation view is laid out again only when the rotation changed.
			if (mOldOrientation != mCurrentOrientation)
				updateAnimationView();
			if (mOrientationEventListener != null) {
				mOrientationEventListener.enable();
			}
		}
	};

	private Animation.AnimationListener mAffordanceAnimListner = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// When the affordance animation ends, the standby animation follows if one has been
			// set.
			if (mAnimationView != null && mStandbyAnim != null) {
				mAnimationView.startAnimation(mStandbyAnim);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	private Animation.AnimationListener mBackupPasswordButtonAnimListner = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// Keeps the toggle button disabled while it fades in and enables it at the end; falls
			// back to the host's static button if the field is null.
			if (mToggleButton != null)
				mToggleButton.setEnabled(false);
			else {
				mToggleButton = KnoxKeyguardViewHost.mToggleButton;
				mToggleButton.setEnabled(false);
			}

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mToggleButton != null)
				mToggleButton.setEnabled(true);
			else {
				mToggleButton = KnoxKeyguardViewHost.mToggleButton;
				mToggleButton.setEnabled(true);
			}

		}
	};

	private Animation.AnimationListener mFadeOutAnimListner = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	private Animation.AnimationListener mErrorTextEnterAnimListner = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// After the error text has entered, its exit animation runs 860 ms later.
			mHandler.postDelayed(mErrorTextExitRunnable, 860);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	private Animation.AnimationListener mErrorTextExitAnimListner = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Clears the heading once the error text has left.
			mHeading1.setText("");
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	private final Runnable mErrorTextExitRunnable = new Runnable() {
		@Override
		public void run() {
			mStatusText.startAnimation(mErrorTextExitAnim);
		}
	};

	private void setFingerprintsGuideText() {
		// Formats the guide heading with mContName from the base view; called after inflation and
		// on each reset.
		mHeading1.setText(mContext.getString(R.string.text_guide_fingerprints_knox_name, mContName));
	}

	private void preprocessFido() {
		// Builds a UAF Auth request for the relying-party context, posts it to the request server
		// on a worker thread and parses the reply. Only a parsed request sets
		// mCompletePreprocessFido and posts message 1116; after a network or parse failure nothing
		// is posted and scanning does not start in FIDO mode.
		android.util.Log.d("KnoxKeyguardFingerprintView", "preprocessFido");

		if (mRequestCode == 0) {
			final String rpContext = getRpContext();
			android.util.Log.d("KnoxKeyguardFingerprintView", "preprocessFido 1 rpContext: " + rpContext);

			final String uafRequestJson = UafClient.getUafRequestJson("Auth", rpContext);
			android.util.Log.d("KnoxKeyguardFingerprintView", "preprocessFido 2 uafRequestJson: " + uafRequestJson);

			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					android.util.Log.d("KnoxKeyguardFingerprintView", "preprocessFido run() ");

					String requestUri = getFidoRequestServerAddress();
					String returnUafRequestJson = httpsConnection(requestUri, uafRequestJson);
					android.util.Log.d("KnoxKeyguardFingerprintView", "run 1 returnUafRequestJson: " + returnUafRequestJson);

					// The test holds for the "fail" marker httpsConnection returns when a step
					// throws, and for any substring of it, including the empty body returned on a
					// non-200 status.
					if (("fail").contains(returnUafRequestJson)) {
						android.util.Log.w("KnoxKeyguardFingerprintView", "can't not use FIDO. It's maybe not avalibale to use network!");
					} else {
						// Written on the worker thread and read later on the UI thread by
						// postProcessFido.
						mReturnUafRequest = UafClient.getReturnUafRequestEx("Auth", returnUafRequestJson, mContext);
						android.util.Log.d("KnoxKeyguardFingerprintView", "run 2 returnUafRequest: " + mReturnUafRequest);

						if (mReturnUafRequest == null) {
							android.util.Log.w("KnoxKeyguardFingerprintView", "can't not use FIDO. It's maybe deregistered!");
						} else {
							android.util.Log.d("KnoxKeyguardFingerprintView", "finish preprocessFido! Let's start fingerprint!");
							mCompletePreprocessFido = true;
							// start() runs on the UI thread, after any start from a focus change.
							mHandler.sendEmptyMessage(1116);
						}
					}
				}
			});
		}
	}

	private void postProcessFido() {
		// Runs after a matched finger: the request code is incremented and the stored UAF request
		// is handed to the client with the caller identity cleared, then restored. On error code 0
		// the callback posts the UAF response to the response server on a worker thread.
		mRequestCode++;
		android.util.Log.d("KnoxKeyguardFingerprintView", "mRequestCode: " + mRequestCode);

		// Clearing the calling identity makes binder calls made in between count as this process;
		// the returned token restores the caller at the end.
		long token = Binder.clearCallingIdentity();
		android.util.Log.d("KnoxKeyguardFingerprintView", "fido Binder.clearCallingIdentity() ");

		if (mReturnUafRequest == null) {
			android.util.Log.w("KnoxKeyguardFingerprintView", "can't not use FIDO. It's maybe deregistered!");
		} else {
			if (UafClient.processAuthenticationRequestEx(mContext, mRequestCode, mReturnUafRequest.getUafRequest(), new ResponseCallback() {
				@Override
				public void onReceived(final Intent data, int requestCode) {
					int errorCode = UafClient.getErrorCode(data);
					android.util.Log.d("KnoxKeyguardFingerprintView", "requestCode: " + requestCode + "/errorCode : " + errorCode);

					// A non-zero error code ends the flow with no unlock and no restart.
					if (errorCode == 0) {
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								String responseUri = getFidoResponseServerAddress();
								String uafResponse = UafClient.getUafResponseJson("Auth", data, getRpContext());
								android.util.Log.d("KnoxKeyguardFingerprintView", "6 uafResponse : " + uafResponse);

								String returnUafResponseJson = httpsConnection(responseUri, uafResponse);
								android.util.Log.d("KnoxKeyguardFingerprintView", "7 returnUafResponseJson : " + returnUafResponseJson);

								ServerResponse serverResponse = UafClient.getServerResponse("Auth", data, returnUafResponseJson, mContext);
								android.util.Log.d("KnoxKeyguardFingerprintView", "8 serverResponse : " + serverResponse);

								// Only server status 1200 unlocks, through the same 1112 message
								// as the non-FIDO path. Any other status, or no parsable answer,
								// leaves the keyguard up.
								if (serverResponse != null && serverResponse.getStatusCode() == 1200) {
									mHandler.sendEmptyMessage(1112);
								}
							}
						});
					}
				}
			})) {
				android.util.Log.d("KnoxKeyguardFingerprintView", "Success processRegistrationRequest!");
			} else {
				android.util.Log.d("KnoxKeyguardFingerprintView", "fail processRegistrationRequest!");
			}
		}
		// restore identity
		Binder.restoreCallingIdentity(token);
	}

	private String httpsConnection(String requestUri, String uafCommand) {
		// POSTs the UAF JSON over a TLS 1.2 context whose socket factory is wrapped in
		// CustomSSLSocketFactory. It returns the body with each line ending in a newline for
		// status 200, an empty string for any other status, and "fail" if any step throws.
		HttpsURLConnection httpsConn = null;
		try {
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);

			URL url = new URL(requestUri);
			httpsConn = (HttpsURLConnection) url.openConnection();
			SSLSocketFactory noSSLv3Factory = new CustomSSLSocketFactory(sslContext.getSocketFactory());
			httpsConn.setSSLSocketFactory(noSSLv3Factory);

			httpsConn.setRequestMethod("POST");
			httpsConn.setRequestProperty("Content-Type", "application/fido+uaf; charset=utf-8");
			httpsConn.setRequestProperty("Accept", "application/fido+uaf");
			httpsConn.setRequestProperty("User-Agent", "O2RPC/1.0");
			httpsConn.setDoInput(true);
			httpsConn.setDoOutput(true);

			OutputStream os = httpsConn.getOutputStream();
			// The body is written and both streams closed before the response code is read.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(uafCommand);
			writer.flush();
			writer.close();
			os.close();

			httpsConn.connect(); // start connection

			StringBuilder sb = new StringBuilder();
			// Any status other than 200 leaves sb empty, so an empty string is returned.
			if (httpsConn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				Boolean contentTypeForONECheck = "application/fido+uaf; charset=utf-8".equals(httpsConn.getHeaderField("Content-Type"));

				try (BufferedReader br = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()))) {
					String line = null;

					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
				}
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the connection on every path, also when a step above throws.
			if (httpsConn != null) {
				httpsConn.disconnect();
			}
		}
		return "fail";
	}

	private String getRpContext() {
		// Caches the first non-empty context from the persona manager; a null or empty answer is
		// not cached, so each call asks again until one appears. Returns null before
		// onFinishInflate sets mPm.
		if (mRpContext == null && mPm != null) {
			String rpContext = mPm.getFidoRpContext(UserHandle.myUserId());
			if (rpContext != null && rpContext.length() > 0) {
				mRpContext = rpContext;
			}
		}
		return mRpContext;
	}

	protected String getFidoRequestServerAddress() {
		// Reads "fido_request_uri" from the container's FIDO configuration bundle and falls back
		// to a built-in default when the bundle is null or the value is null or empty; called on
		// the worker thread.
		EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
		KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(mContext, UserHandle.myUserId());
		ContainerConfigurationPolicy ccp = containerMgr.getContainerConfigurationPolicy();
		Bundle fidoInfo = ccp.getFIDOInfo();
		String fidoUri;

		if (fidoInfo == null) {
			android.util.Log.w("KnoxKeyguardFingerprintView", "fidoInfo is null.");
			fidoUri = "https://uaf-demo.example/trp/uaf/request";
		} else {
			fidoUri = fidoInfo.getString("fido_request_uri");
			if (fidoUri == null || fidoUri.length() <= 0) {
				android.util.Log.w("KnoxKeyguardFingerprintView", "There is not received requeset URL.");
				fidoUri = "https://uaf-demo.example/trp/uaf/request";
			}
		}
		return fidoUri;
	}

	protected String getFidoResponseServerAddress() {
		// Same lookup as the request address but for "fido_response_uri", with its own built-in
		// default; called from the worker thread in postProcessFido.
		EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
		KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(mContext, UserHandle.myUserId());
		ContainerConfigurationPolicy ccp = containerMgr.getContainerConfigurationPolicy();
		Bundle fidoInfo = ccp.getFIDOInfo();
		String fidoUri;
		if (fidoInfo == null) {
			android.util.Log.w("KnoxKeyguardFingerprintView", "fidoInfo is null." + UserHandle.myUserId());
			fidoUri = "https://uaf-demo.example/trp/uaf/response";
		} else {
			fidoUri = fidoInfo.getString("fido_response_uri");
			if (fidoUri == null || fidoUri.length() <= 0) {
				android.util.Log.w("KnoxKeyguardFingerprintView", "There is not received requeset URL.");
				fidoUri = "https://uaf-demo.example/trp/uaf/response";
			}
		}
		return fidoUri;
	}
}
