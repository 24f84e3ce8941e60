/*
 * Base lock-screen panel for a container keyguard: it works out the container's display name,
 * turns numeric error codes into localized messages, and runs iris unlock. When the view is
 * attached or gains window focus, it posts a delayed start message. On focus it also broadcasts a
 * "shown" intent for the current user. handleMessage starts iris authentication only if iris is
 * usable, no session is running, the host's iris view state is IRIS and the view still has focus.
 * Results come back through mIrisAuthenticationCallback into helpers that report to mCallback, so
 * the callback must be set before a session starts. Losing focus or notifyFinish cancels the
 * session.
 */
package com.samsung.knox.kss;

import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.widget.LockPatternUtils;
import com.samsung.android.camera.iris.SemIrisManager;

public class KnoxKeyguardSecurityView extends RelativeLayout implements Handler.Callback {
    /**
     * Static, so one value is shared by all instances; it stays "KNOX" until onFinishInflate finds
     * the persona service, and each inflation overwrites it for every instance.
     */
    protected static String mContName = "KNOX";
    private Context mContext;
    protected KnoxKeyguardSecurityCallback mCallback = null;
    protected LockPatternUtils mLockPatternUtils = null;
    protected Handler mHandler;

    protected TextView mHeading1 = null;
    protected TextView mHeading2 = null;


    //For IRIS
    private SemIrisManager mIrisManager;
    /**
     * Non-null while an iris session is meant to be running; handleMessage treats null as "no
     * session" so it does not start a second one, and stopIris puts it back to null.
     */
    private CancellationSignal mIrisCancelSignal;
    private String TAG_IRIS = "KnoxKeyguardIris";

    /**
     * Message code for the delayed iris start; handleMessage is the only place that handles it.
     */
    private static final int MSG_START_IRIS = 100000;

    private PersonaManager mPm = null;

    /**
     * Set once in onFinishInflate; it picks the secure-folder name and makes startIris show this
     * view's iris logo and title.
     */
    protected boolean mIsSecureFolder = false;
    private TextView mBtnForgot = null;

    /**
     * Constructor used by layout inflation; onFinishInflate later completes setup.
     */
    public KnoxKeyguardSecurityView (Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
    }

    public KnoxKeyguardSecurityView(Context context) {
        this(context, null);
        mContext = context;
    }

    /**
     * The iris success and failure paths and the forgot-button click call this callback directly,
     * so it must be set before any of them can run.
     */
    void setKeyguardCallback(KnoxKeyguardSecurityCallback callback) {
        mCallback = callback;
    }

    void setLockPatternUtils(LockPatternUtils utils) {
        mLockPatternUtils = utils;
    }

    void setStage(int stage) {

    }

    /**
     * Cancels any running iris session when the lock screen finishes.
     */
    void notifyFinish() {
        stopIris();
    }

    void notifyScreenOn() {

    }

    public TextView getHeading1() {
        return mHeading1;
    }

    public TextView getHeading2() {
        return mHeading2;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The handler and the container name are set up here, so onAttachedToWindow and
        // onWindowFocusChanged rely on the view having been inflated first.
        mIrisManager = SemIrisManager.getSemIrisManager(mContext);
        Log.i(TAG_IRIS, "onFinishInflate ");
        // The handler runs on the looper of the inflating thread and sends every message to
        // handleMessage through this view.
        mHandler = new Handler(this);
        if (PersonaManager.isSecureFolderId()) {
            mIsSecureFolder = true;
        }
        // Name lookup order: the secure-folder string first, then the EC container name, else the
        // persona name; if the service is missing, mContName keeps its previous value.
        mPm = (PersonaManager) mContext.getSystemService("persona");
        if (mPm != null) {
            int contId = UserHandle.myUserId();
			if(mIsSecureFolder) {
				mContName = mContext.getString(R.string.secure_folder);
			} else {
				if (mPm.isECContainer(contId)) {
					mContName = mPm.getECName(contId);
				} else {
					mContName = PersonaManager.getPersonaName(mContext, contId);
				}
			}
        }
    }

    public void resetState() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.i(TAG_IRIS, "onWindowFocusChanged: " + hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);
        // On gaining focus, announce "shown" for this user to all users, then schedule the iris
        // start 1000 ms later; losing focus cancels the session.
        if (hasWindowFocus) {
            Intent ShowIntent;
            ShowIntent = new Intent("com.sec.knox.keyguard.show");
            ShowIntent.putExtra("isShown", hasWindowFocus);
            ShowIntent.putExtra("personaId",UserHandle.myUserId());
            mContext.sendBroadcastAsUser(ShowIntent, UserHandle.ALL);
            Log.d(TAG_IRIS, "mHandler.sendEmptyMessageDelayed(MSG_START_IRIS, 1000);");
            mHandler.sendEmptyMessageDelayed(MSG_START_IRIS, 1000);
        } else {
            stopIris();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG_IRIS, "onAttachedToWindow");
        Log.d(TAG_IRIS, "mHandler.sendEmptyMessageDelayed(MSG_START_IRIS, 1000);");
        // Attach and focus can both post this message; after the first start, mIrisCancelSignal is
        // non-null, which makes handleMessage skip the second one.
        mHandler.sendEmptyMessageDelayed(MSG_START_IRIS, 1000);
    }

    /**
     * Result is a category string plus the code as 8 uppercase hex digits; for example, 4096 gives
     * the internal-error text followed by "\n(0x00001000)".
     */
    public String getErrorMessage(int errorCode) {
        String message = "";
        String errorNum = "\n(" + String.format("0x%08X", errorCode) + ")";
        switch (errorCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 266:
            case 267:
            case 268:
            case 269:
            case 270:
            case 271:
            case 4096:
            case 8191:
            case 150994944:
            case 201326848:
            case 201327104:
            {
                message = mContext.getResources().getString(R.string.kg_ucm_internal_error) + errorNum;
                break;
            }
            case 16777472:
            case 16777728:
            case 16777984:
            case 16778240:
            case 33554689:
            case 33554690:
            case 33554945:
            case 33555201:
            case 33555202:
            case 33555203:
            case 33555204:
            case 33555205:
            case 33555206:
            case 33555457:
            case 33555458:
            case 33555459:
            case 33555460:
            case 33555461:
            case 33555462:
            case 33555713:
            case 33555714:
            case 50331648:
            case 50331649:
            case 50331650:
            case 50331651:
            case 50331652:
            {
                message = mContext.getResources().getString(R.string.kg_ucm_communication_error) + errorNum;
                break;
            }
            case 134217728:
            {
                message = mContext.getResources().getString(R.string.kg_ucm_smartcard_error) + errorNum;
                break;

            }
            // Codes strictly between the two bounds are treated as smart-card errors; the lower
            // bound itself is matched by the exact case above.
            default:
                // Smart card error range: only the low 4 hex digits are shown
                if ((134217728 < errorCode)
                        && (134283264 > errorCode)) {
                    String s = String.format("0x%08X", errorCode);
                    // Example: 134217729 formats as "0x08000001", and only its last four
                    // characters, "0001", are shown.
                    String errorNumTag = s.substring(s.length() - 4, s.length());
                    message = mContext.getResources().getString(R.string.kg_ucm_smartcard_error) + "\n("
                            + errorNumTag + ")";
                } else {
                    // Any other code, including 0 and negatives, falls back to the unknown-error
                    // text; a negative code prints in two's complement, so -1 shows as 0xFFFFFFFF.
                    message = mContext.getResources().getString(R.string.kg_ucm_unknown_error) + errorNum;
                }
                break;
        }
        return message;
    }

    protected void startIris() {
        Log.i(TAG_IRIS, "Iris Authentication start");
        // Cancel any earlier session before replacing the signal, so only one authentication is
        // tied to a live signal.
        if (mIrisCancelSignal != null) {
            mIrisCancelSignal.cancel();
        }
        mIrisCancelSignal = new CancellationSignal();
        // These come from static fields on the host, so hiding them changes the host's layout;
        // nothing in this method shows them again.
        ImageView mIrisView = KnoxKeyguardViewHost.mIrisView;
        ImageView mKnoxLogo = KnoxKeyguardViewHost.mKnoxLogo;
        TextView mKnoxTitleText = KnoxKeyguardViewHost.mKnoxTitleText;

        ImageView mKnoxIrisLogo = (ImageView) findViewById(R.id.knoxIrisLogo);
        TextView mKnoxIrisTitleText = (TextView) findViewById(R.id.knoxIrisTitleText);

        // With a preview view, the host logo and title are hidden to make room, and in a secure
        // folder this view's own iris logo and title are shown instead.
        if (mIrisView != null) {
            if (mKnoxLogo != null)
                mKnoxLogo.setVisibility(View.GONE);
            if (mKnoxTitleText != null )
                mKnoxTitleText.setVisibility(View.GONE);
            if (mIsSecureFolder) {
                if (mKnoxIrisLogo != null)
                    mKnoxIrisLogo.setVisibility(View.VISIBLE);
                if (mKnoxIrisTitleText != null)
                    mKnoxIrisTitleText.setVisibility(View.VISIBLE);
            }
            Log.d(TAG_IRIS, "mIrisView.getHeight(): " + mIrisView.getHeight() + " mIrisView.getWidth():" + mIrisView.getWidth());
            // view type 5: preview shown in mIrisView
            mIrisManager.setIrisViewType(5);
            mIrisManager.authenticate(null, mIrisCancelSignal, 0 /* flags */, mIrisAuthenticationCallback,
                    null, 0, null, mIrisView);
        } else {
            Log.w(TAG_IRIS, "mIrisView is null");
            // view type 4: no preview view
            mIrisManager.setIrisViewType(4);
            mIrisManager.authenticate(null, mIrisCancelSignal, 0 /* flags */, mIrisAuthenticationCallback,
                    null, 0, null, null);
        }
    }

    /**
     * Safe to call repeatedly; clearing the field lets a later MSG_START_IRIS start a new session.
     */
    public void stopIris() {
        Log.i(TAG_IRIS, "Iris Authentication stop");

        if (mIrisCancelSignal != null) {
            mIrisCancelSignal.cancel();
            mIrisCancelSignal = null;
        }
    }

    /**
     * Checks run in order: device support, then manager, then enrollment, then the lock-screen
     * setting; the first one that fails returns false after logging.
     */
    public boolean isIrisUnlockEnabled() {
        boolean isIrisEnabled;

        if (!Utils.isSupportIris()) {
            isIrisEnabled = false;
            Log.i(TAG_IRIS, "Iris is not supported on this device");
            return isIrisEnabled;
        }

        if (mIrisManager == null) {
            isIrisEnabled = false;
            Log.w(TAG_IRIS, "mIrisManager is null.");
            return isIrisEnabled;
        }

        if (!mIrisManager.hasEnrolledIrises()) {
            Log.w(TAG_IRIS, "There is no enrolled iris.");
            isIrisEnabled = false;
            return isIrisEnabled;
        }

        isIrisEnabled = isIrisLockScreen();

        return isIrisEnabled;
    }

    /**
     * True only when the stored iris lock-screen value for this user is 1 or 2; any other value,
     * or missing utils, gives false.
     */
    protected boolean isIrisLockScreen() {
        boolean isIrisEnabled = false;

        if (mLockPatternUtils != null) {
            Log.i(TAG_IRIS, "irisLockscreen of KNOX user " + UserHandle.myUserId() + ": "
                    + mLockPatternUtils.getBiometricLockscreen(
                            16, UserHandle.myUserId()));

            // 16: iris biometric module type
            switch (mLockPatternUtils.getBiometricLockscreen(16,
                    UserHandle.myUserId())) {
                case 1:
                case 2:
                    isIrisEnabled = true;
                    Log.i(TAG_IRIS, "isIrisEnabled = true");
                    break;
                default:
                    isIrisEnabled = false;
                    break;
            }
        } else {
            Log.w(TAG_IRIS, "mLockPatternUtils is null.");
        }

        return isIrisEnabled;
    }

    /**
     * Empty hook that subclasses can override; the authentication callback routes errors here.
     */
    protected void irisAuthenticationError(int errMsgId, CharSequence errString) {
    }

    private void irisAuthenticationHelp(int helpMsgId, CharSequence helpString,
            boolean miniPreview) {
    }

    /**
     * Records the successful attempt before dismissing the keyguard; the value 10 is passed on
     * unchanged.
     */
    private void irisAuthenticationSucceeded() {
        mCallback.reportSuccessfulUnlockAttempt();
        mCallback.dismiss(true, 10);
    }

    /**
     * Records the failed attempt, then asks the callback to show the attempt count.
     */
    private void irisAuthenticationFailed() {
        mCallback.reportFailedUnlockAttempt();
        mCallback.showAttempts();
    }

    private SemIrisManager.AuthenticationCallback mIrisAuthenticationCallback = new SemIrisManager.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(int errMsgId,
                                          CharSequence errString) {
            Log.i(TAG_IRIS, "onAuthenticationError: " + errMsgId + "/" + errString);
            irisAuthenticationError(errMsgId, errString);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            Log.i(TAG_IRIS, "onAuthenticationHelp: " + helpString);
            irisAuthenticationHelp(helpMsgId, helpString, false);
        }

        @Override
        public void onAuthenticationSucceeded(SemIrisManager.AuthenticationResult result) {
            Log.i(TAG_IRIS, "onAuthenticationSucceeded");
            irisAuthenticationSucceeded();
        }

        @Override
        public void onAuthenticationFailed() {
            Log.i(TAG_IRIS, "onAuthenticationFailed");
            irisAuthenticationFailed();
        }

    };

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(TAG_IRIS, "handleMessage");
        switch(msg.what) {
            case MSG_START_IRIS:
                Log.d(TAG_IRIS, "handleMessage : MSG_START_IRIS");
                // The message arrives 1 s after it was posted, so every condition is checked again
                // at delivery; failing any one of them skips the start without rescheduling.
                if (isIrisUnlockEnabled() && mIrisCancelSignal == null && KnoxKeyguardViewHost.mIrisViewState == KnoxKeyguardViewHost.IrisViewState.IRIS && this.hasWindowFocus()) {
                    startIris();
                }
                break;
            default:
                break;
        }
        // Returning false lets Handler fall through to its own handleMessage, which does nothing
        // for a plain Handler.
        return false;
    }

    /**
     * The button is shown, with lockType inserted into the text, only when the host's static
     * secure-folder flag is set, not this view's mIsSecureFolder; otherwise it is hidden.
     */
    protected void setBtnForgot (String lockType) {
        mBtnForgot = (TextView) findViewById(R.id.btn_forgot_txt);
        if (mBtnForgot != null) {
            if (KnoxKeyguardViewHost.mIsSecureFolder) {
                mBtnForgot.setText(mContext.getString(R.string.forgot_txt, lockType));
                mBtnForgot.setVisibility(View.VISIBLE);
                mBtnForgot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCallback.showForgotPasswordDialog();
                    }
                });
            } else {
                mBtnForgot.setVisibility(View.GONE);
            }
        }
    }
}
