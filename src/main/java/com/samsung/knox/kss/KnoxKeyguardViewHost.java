/*
 * Runs the lock screen shown over a container user's session, drawn in a system-alert window added
 * through WindowManager. The constructor reads the container's identity and biometric settings,
 * then reset() picks a layout from the stored password quality, inflates a security view and links
 * it to the mKsCallback instance, which receives unlock results, failures, timeouts and
 * forgot-password requests. Failures go through checkAttempts(), which compares the policy's
 * failed-attempt count with the limit worked out by setPasswordPolicy() and may lock the
 * container, remove it or leave it. Success goes to notifyUnlock() or, when a credential change is
 * due, to callChooseLockPassword(), whose activity result comes back through onResetResult(). Many
 * fields are static, so every instance in the process shares their values.
 */
package com.samsung.knox.kss;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ISAccountCallback;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaNewEvent;
import android.content.pm.PersonaState;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersonaManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.sec.enterprise.auditlog.AuditLog;
import android.telecom.TelecomManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.widget.LockPatternUtils;
import com.samsung.android.camera.iris.SemIrisManager;
import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.android.multiwindow.MultiWindowStyle;
import com.sec.android.app.CscFeature;
import com.sec.enterprise.identity.AuthenticationConfig;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class KnoxKeyguardViewHost {
    /**
     * Read once when the class loads; initKeyguardView compares it with "Softphone" and shows no
     * emergency-call link when it matches.
     */
    private static final String CSC_IMS_MDM_TYPE = CscFeature.getInstance().getString("CscFeature_IMS_ConfigMdmnType");
    /**
     * Container name put into dialog and error strings. It starts as "KNOX" and the constructor
     * replaces it with the secure-folder string, the EC name or the persona name, in that order of
     * precedence.
     */
    private static String mContName = "KNOX";
    /**
     * User id taken from UserHandle.myUserId() by the most recently built instance;
     * getCurrentUser() returns it.
     */
    private static int mCurrentUser = 0;
    /**
     * The static password minimums below are filled by setPasswordPolicy() from
     * DevicePolicyManager, with extra floors applied per quality. callChooseLockPassword() passes
     * them as "lockscreen.password_*" extras when the requested quality is COMPLEX.
     */
    protected static int mPasswordMaxLength;
    protected static int mPasswordMinLength;
    protected static int mPasswordMinLetters;
    protected static int mPasswordMinLowerCase;
    protected static int mPasswordMinNonLetter;
    protected static int mPasswordMinNumeric;
    protected static int mPasswordMinSymbols;
    protected static int mPasswordMinUpperCase;
    protected static int mPinMinLength;
    /**
     * Toggle between the biometric and credential views. getViewId() and setToggleView() bind it
     * to the current main layout, and finishLockScreen() nulls it.
     */
    protected static TextView mToggleButton;
    /**
     * Entry field read by verifyRecoveryPin(), by handleConfigurationChanged() to save typed text,
     * and by callChooseLockPassword() to pass the old password. Each of those reads except
     * verifyRecoveryPin() checks it for null first.
     */
    protected static EditText sEntry;
    protected static Boolean sIsSwitchOn;
    /**
     * Text saved from sEntry across a configuration change. handleConfigurationChanged() calls
     * showAttempts() only when it is non-empty, and finishLockScreen() resets it to "".
     */
    protected static String sPassword;
    /**
     * Set true only inside handleConfigurationChanged() on tablets and cleared at the end of that
     * same call, so it marks a rebuild caused by rotation.
     */
    protected static boolean sRotate = false;
    /**
     * Cursor position saved from sEntry with sPassword; finishLockScreen() resets it to 0.
     */
    protected static int sCursor = 0;
    /**
     * True when reset() sees the hardware keyboard uncovered (hardKeyboardHidden == NO).
     * getViewId() then picks the *_keypad_view layouts, and the finger view is switched off.
     */
    protected static boolean mCoveredKeypad = false;
    /**
     * Set while the fingerprint registration activity launched by callChooseLockPassword() is
     * running; finishLockScreen() clears it.
     */
    protected static boolean mIsFingerRegistration = false;
    /**
     * Two-step unlock flag, read from the "knox_finger_print_plus" system setting (1 means on) in
     * the constructor. onResetResult() writes 1 to that setting after a multifactor enrolment, but
     * this static keeps its old value until the next instance is built.
     */
    protected static boolean mIsTwoStepEnabled = false;
    /**
     * Chosen by getViewId() for iris lock screens and reset to NO_MSG_PASSWORD at the start of
     * each reset(). Only IRIS leads to the iris layout; every other value falls through to the
     * credential layouts.
     */
    protected static IrisViewState mIrisViewState = IrisViewState.NO_MSG_PASSWORD;
    /**
     * Cache pair for hasFingerprintFeature(): once mFeatureChecked is true, the stored
     * mFeatureEnabled is returned without rechecking.
     */
    private static boolean mFeatureChecked = false;
    private static boolean mFeatureEnabled = false;
    /**
     * Header views shared statically; getViewId() and initKeyguardLockedView() rebind them from
     * the newly inflated main layout on each rebuild.
     */
    protected static ImageView mKnoxLogo = null;
    protected static ImageView mIrisView = null;
    protected static TextView mKnoxTitleText = null;
    /**
     * Public static secure-folder flag. The constructor sets it when
     * PersonaManager.isSecureFolderId() is true, and nothing in this class sets it back to false.
     */
    public static boolean mIsSecureFolder = false;
    /**
     * Quality that drives the reset and unlock branches. reset() sets it to 397312 when the
     * fingerprint lockscreen is on without two-step, and otherwise to the stored keyguard quality.
     */
    protected int mActiveQuality;
    private AlertDialog mAlertDialog;
    /**
     * View kind chosen by getViewId(): 1 password, 2 PIN, 3 fingerprint, 4 pattern, 5 for stored
     * quality 458752, 9 enterprise identity, 10 iris. Codes 1 to 4 and 9 match the values returned
     * by getLockType().
     */
    protected int mCurrentLockType;
    private boolean mIsFingerprintLock;
    private boolean mIsIrisLock;
    protected boolean mIsPasswordVisibility;
    private PendingIntent mLaunchIntent;
    /**
     * Action taken when the attempt limit is reached. setPasswordPolicy() sets it, and
     * checkAttempts() acts on it: 1000 removes the container, 1001 admin-locks it (in a secure
     * folder it rebuilds to the locked view instead), and 1003 admin-locks it.
     */
    private int mLockPolicy;
    protected RelativeLayout mMainLayout;
    /**
     * Failed-attempt limit chosen by setPasswordPolicy() from the wipe and disable policies, with
     * a default of 20 or 10 when neither is set.
     */
    protected int mMaxAttempts;
    private int mMaximumFailedPasswordsForDisable;
    private int mMaximumFailedPasswordsForWipe;
    private Intent mNotiInfoIntent;
    /**
     * Code of the settings activity launched last by callChooseLockPassword(). onResetResult()
     * matches the returned result code against it, so each launch has to set it before
     * startActivity.
     */
    private int mRequestCode;
    /**
     * mLocked is set true by reset() and false by finishLockScreen(). mContainerLocked is set when
     * checkAttempts() admin-locks the container.
     */
    protected boolean mLocked = true;
    protected boolean mContainerLocked = false;
    /**
     * True while any dialog of this host is showing. Every show path sets it and every dismiss
     * listener clears it, and the security view reads it through getDialogShown().
     */
    protected boolean mDialogShown = false;
    protected boolean mIsFingerAsSupplement = false;
    protected boolean mIsEnforced = false;
    protected boolean mIsPasswordChangeRequestPerformed = false;
    protected boolean mIsPasswordChangeRequestPostponed = false;
    protected boolean mIsSecondFactor = false;
    protected boolean mIsMultifactorAuthEnforced = false;
    protected boolean mIsB2C = false;
    protected boolean mIsMoveToKnox = false;
    protected boolean mIsFromNotification = false;
    protected boolean mOnPasswordChangeTimeout = false;
    protected boolean mOnAlternativePassword = false;
    protected boolean mOnInput = false;
    protected boolean mResetPassword = false;
    protected boolean mResetPattern = false;
    protected boolean mResetFinger = false;
    protected boolean mPatternSuccessfull = false;
    /**
     * Whether the fingerprint view is shown instead of a credential view. The constructor seeds
     * it, reset() clears it when a keypad is exposed, and the toggle and the 20-failure handling
     * flip it.
     */
    protected boolean mShowFingerView = false;
    protected final int mHintAttempts = 15;
    protected int mCurrentOrientation = -1;
    protected int mTotalAttempts = 0;
    protected DevicePolicyManager mDpm = null;
    protected Display mDisplay = null;
    protected EditText mConfirmEntry = null;
    protected KnoxKeyguardSecurityView mKeyguardSecurityView = null;
    protected LinearLayout mBtnShow = null;
    protected LockPatternUtils mLockPatternUtils = null;
    protected PersonaManager mPm = null;
    protected String mSaccount = null;
    protected TextView mConfirmPwd = null;
    protected TextView mHeading1 = null;
    protected TextView mInfoView = null;
    protected TextView mNewPwd = null;
    protected TextView mPolicyView = null;
    protected TextView mShowPwdText = null;
    private Context mContext = null;
    private PowerManager mPowerManager = null;
    private ImageView mKeyguardBackground = null;
    private ImageView mKnoxTitle = null;
    private ImageView mDivider = null;
    /**
     * Persona snapshot taken once in the constructor. Unlock timestamps and the iris and
     * secure-folder checks read it, so later changes in PersonaManager are not reflected until a
     * new instance exists.
     */
    private PersonaInfo personaInfo = null;
    /**
     * Set once a fingerprint is known to be enrolled for multifactor. It makes
     * callChooseLockPassword() skip the fingerprint-quality branch and makes onResetResult() turn
     * two-step on.
     */
    private boolean mOnMultifactorAuthEnforced = false;
    boolean mIsKioskModeEnabled = false;
    /**
     * Read from the "resetPersona" extra only while it is still false, so once set it sticks until
     * finishLockScreen() clears it.
     */
    private boolean mResetPersona = false;
    /**
     * Name returned by getKnoxNameChangedAsUser(). When it is non-null, initKeyguardView() shows
     * the renamed logo and makes heading2 open the portal dialog.
     */
    private String myKNOXName = null;
    /**
     * Portal address opened by launchMyKnoxPortal(); showConfirmUnuseDialog(101) rewrites it from
     * the country-code property before building its message.
     */
    private String myKNOXurl = "https://my.samsungknox.com ";
    /**
     * Set only when an enterprise identity change is postponed with result 107; notifyUnlock()
     * consumes it and then leaves the change-request attributes in place.
     */
    protected boolean mIsEnterpriseIDLegitimatePostpone = false;
    /**
     * Single reusable dialog for attempt warnings. ShowDialog() creates it on first use and only
     * updates its title and message afterwards.
     */
    private AlertDialog mAttemptsDialog = null;
    private KnoxContainerManager containerMgr = null;
    protected boolean mOnResetRassword = false;
    /**
     * Biometric chosen in the two-step flow, set through setExtraLocktype(). onResetResult()
     * applies 2 as iris on and fingerprint off, 1 as fingerprint on and iris removed, and anything
     * else, including the default -1, as both off.
     */
    private int mSelectedBioLockTypeFromTwoStep = -1;
    /**
     * Iris fallbacks read by getViewId(). The toggle click sets mIsToggleButtonPushed, so the next
     * rebuild uses TOGGLED_PASSWORD instead of the iris view.
     */
    boolean mIsToggleButtonPushed = false;
    boolean mIsEyeSafetyTimeoutOccured = false;
    boolean mIrisAuthenticationErrorOccured = false;
    /**
     * Package whose launcher icon is shown beside the account name on the locked secure-folder
     * view.
     */
    private String mSamsungAccountPackageName = "com.osp.app.signin";
    /**
     * Result sink for checkSAccount(). A matching account posts message 2, which opens the
     * account-password view through confirm_Password(); any other result posts 100, which shows
     * the warning dialog. The work runs later through mHandler instead of inside the callback.
     */
    private ISAccountCallback mCallback = new ISAccountCallback.Stub() {
        @Override
        public void sAccountCallback(boolean account) throws RemoteException {
            if (account) {
                mHandler.sendEmptyMessage(2);
            } else {
                mHandler.sendEmptyMessage(100);
            }
        }
    };
    /**
     * Created without an explicit Looper, so it runs on the thread that built this host. Message 3
     * finishes the lock screen, 4 opens the portal, 2 and 100 come from mCallback, and other codes
     * are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    confirm_Password();
                    break;
                case 3:
                    finishLockScreen();
                    break;
                case 4:
                    launchMyKnoxPortal();
                    break;
                case 100:
                    showConfirmUnuseDialog(100);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * True while the account-password confirmation view from confirm_Password() is up. Window
     * params then become fullscreen, outOfContainer() returns to the lock view instead of leaving,
     * and a configuration change rebuilds the confirmation view.
     */
    boolean resetmode = false;
    /**
     * The security view's only route back to this host, attached by initKeyguardView() and
     * confirm_Password(). Its methods decide what success, failure, timeout and forgot-password
     * requests do.
     */
    private KnoxKeyguardSecurityCallback mKsCallback = new KnoxKeyguardSecurityCallback() {
        @Override
        public boolean getDialogShown() {
            return mDialogShown;
        }

        @Override
        public void userActivity(long timeout) {
            // Looks up PowerManager lazily on first use. The timeout argument is ignored; the
            // current uptime is passed so the screen stays awake while the user types.
            if (mPowerManager == null) {
                mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            }
            mPowerManager.userActivity(SystemClock.uptimeMillis(), true);
        }

        @Override
        public void showAttempts() {
            // Lock types 1, 2 and 4 clear the heading. Every other type shows the remaining count,
            // clamped at 0. For example, with mMaxAttempts 10 and mTotalAttempts 7 the heading
            // shows the plural string with 3; at exactly 1 left it uses the singular string.
            if (mCurrentLockType != 1 && mCurrentLockType != 4 && mCurrentLockType != 2) {
                mMainLayout.invalidate();
                int attempts = mMaxAttempts - mTotalAttempts;
                if (attempts < 1) {
                    attempts = 0;
                }
                if (attempts == 1 && mHeading1 != null) {
                    setTextToHeading1(mContext.getResources().getString(R.string.attempt_left));
                } else if (mHeading1 != null) {
                    setTextToHeading1(String.format(mContext.getResources().getString(R.string.attempts_left), attempts));
                } else {
                    Log.d("KnoxKeyguardViewHost", "mHeading1 is null, probably finger type");
                }
            } else {
                setTextToHeading1("");
            }
        }

        @Override
        public void dismiss(boolean authenticated, int lockType) {
            // Once the limit is reached outside a secure folder, checkAttempts() has already
            // locked or removed the container, so any later result, including a success, is
            // ignored here.
            if (mTotalAttempts >= mMaxAttempts && !mIsSecureFolder) {
                Log.e("KnoxKeyguardViewHost", "mTotalAttempts >= mMaxAttempts " + mTotalAttempts + " " + mMaxAttempts);
                return;
            }
            Log.d("KnoxKeyguardViewHost", "Validation result is " + authenticated + " IsEnforced " + mIsEnforced);
            // A successful check clears QUICK_UNLOCK_NOT_AVAILABLE, so the next initKeyguardView()
            // stops showing the quick-unlock notice.
            if (authenticated && personaInfo != null && mPm != null) {
                Log.d("KnoxKeyguardViewHost", "send intent ACTION_EAW_TIMEOUT with false");
                mPm.getStateManager(personaInfo.id).setAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE, false);
            }
            // In two-step mode the first success does not unlock. The view is dropped,
            // mIsSecondFactor is set and reset() rebuilds. getViewId() then skips the biometric
            // branch and reads the stored quality, so the second screen asks for the credential.
            // Fingerprint users also get mShowFingerView false.
            if (authenticated && mIsTwoStepEnabled && !mIsSecondFactor) {
                removeSecurityView();
                mIsSecondFactor = true;
                if (mIsFingerprintLock) {
                    mShowFingerView = false;
                }
                reset(null);
            } else if (authenticated && mIsEnforced) {
                if (lockType == 4 || mActiveQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                    mResetPattern = true;
                }
                callChooseLockPassword();
            } else if (authenticated && lockType == 7 && mIsSecureFolder) {
                if (lockType == 4 || mActiveQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                    mResetPattern = true;
                }
                callChooseLockPassword();
            } else if (authenticated && lockType == 7) {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings", "com.android.settings.ChooseLockGeneric");
                intent.putExtra("key_knox_b2c_reset_case", true);
                intent.putExtra(":settings:show_fragment_title", mContext.getString(R.string.knox_security_locktype));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                getView().setVisibility(View.GONE);
                mPm.hideScrim();
            } else if (authenticated && lockType == 9) {
                Log.d("KnoxKeyguardViewHost", "authenticated && lockType == LOCK_ENTERPRISEIDENTITY");
                // A non-enforced change request is cleared before unlocking, while an enforced one
                // stays set. Reporting success to DevicePolicyManager resets its failed-attempt
                // counter before notifyUnlock() runs.
                if (!mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED) && mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST)) {
                    mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);
                }
                mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
                notifyUnlock();
            } else if (authenticated && lockType == 8) {
                // RESETBACK (8) leaves the account confirmation mode and rebuilds the normal lock
                // view.
                resetmode = false;
                reset(null);
            } else if (authenticated && lockType == 4 && mPatternSuccessfull) {
                Log.d("KnoxKeyguardViewHost", "Successful attempt ,notifying unlock");
                mPatternSuccessfull = false;
                mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
                notifyUnlock();
            } else if (authenticated) {
                if (!mIsTwoStepEnabled || mIsSecondFactor) {
                    // Reports success to DevicePolicyManager, which resets its failed-attempt
                    // counter, then unlocks.
                    mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
                    notifyUnlock();
                }
            } else {
                // Failure path: the heading wording depends on the lock type and on how many tries
                // remain. More than 10 left gives a message without a count, exactly 1 gives the
                // singular form, and anything else gives the counted form. For example, with max
                // 20 and total 15 the PIN message shows 5.
                int attempts = mMaxAttempts - mTotalAttempts;
                if (attempts < 1) {
                    attempts = 0;
                }
                String type = mContext.getString(R.string.password);
                switch (lockType) {
                    case 1:
                        if (attempts > 10) {
                            setTextToHeading1(mContext.getString(R.string.incorrect_pwd_entered));
                        } else if (attempts == 1) {
                            setTextToHeading1(mContext.getString(R.string.incorrect_pwd_attempt));
                        } else {
                            setTextToHeading1(mContext.getString(R.string.incorrect_pwd_attempts, attempts));
                        }
                        type = mContext.getString(R.string.password);
                        break;
                    case 2:
                        if (attempts > 10) {
                            setTextToHeading1(mContext.getString(R.string.incorrect_pin_entered));
                        } else if (attempts == 1) {
                            setTextToHeading1(mContext.getString(R.string.incorrect_pin_attempt));
                        } else {
                            setTextToHeading1(mContext.getString(R.string.incorrect_pin_attempts, attempts));
                        }
                        type = mContext.getString(R.string.pin);
                        break;
                    case 4:
                        if (attempts > 10) {
                            setTextToHeading1(mContext.getString(R.string.incorrect_pattern_entered));
                        } else if (attempts == 1) {
                            setTextToHeading1(mContext.getString(R.string.incorrect_pattern_attempt));
                        } else {
                            setTextToHeading1(mContext.getString(R.string.incorrect_pattern_attempts, attempts));
                        }
                        type = mContext.getString(R.string.pattern);
                        break;
                    default:
                        break;
                }
                // The forgot button label uses the type name chosen above; lock types not listed
                // keep the "password" label.
                if (mKeyguardSecurityView != null) {
                    mKeyguardSecurityView.setBtnForgot(type);
                }
            }
        }

        @Override
        public void reportSuccessfulUnlockAttempt() {
            Log.d("KnoxKeyguardViewHost", "Successful attempt to unlock");
            // Only sets a flag; dismiss() uses it to accept a pattern unlock.
            mPatternSuccessfull = true;
        }

        @Override
        public void reportFailedUnlockAttempt() {
            Log.d("KnoxKeyguardViewHost", "reportFailedUnlockAttempt");
            // Records the failure with DevicePolicyManager first, so the count re-read next
            // already includes it. checkAttempts() then reads the count again and applies the
            // limit rules.
            mDpm.reportFailedPasswordAttempt(UserHandle.myUserId());
            mTotalAttempts = mDpm.getCurrentFailedPasswordAttempts();
            checkAttempts();
        }

        @Override
        public void showBackupSecurity() {
            // The backup PIN is read from the static sEntry field, not passed in.
            verifyRecoveryPin();
        }

        @Override
        public void reportTimeout() {
            // Leaves the container on timeout only while PersonaManager still reports the keyguard
            // as shown for this user.
            if (mPm.getKeyguardShowState(UserHandle.myUserId())) {
                Log.d("KnoxKeyguardViewHost", "go out by timeout");
                outOfContainer();
            }
        }

        @Override
        public void reportLimitBiometricView() {
            Log.d("KnoxKeyguardViewHost", "reportLimitBiometricView");
            // When the finger count reaches exactly 20 outside two-step, a warning is shown and
            // identification is marked failed. The view is then torn down and rebuilt, with
            // mShowFingerView re-read from isFingerLockscreenActivated(). At any other count this
            // does nothing.
            if (!mIsTwoStepEnabled) {
                if (mPm.getFingerCount() == 20) {
                    Log.d("KnoxKeyguardViewHost", "awkward finger 20times (notfail)");
                    String title = mContext.getString(R.string.fingerprint_attention);
                    String message = mContext.getString(R.string.limit_fingerprint_view, 20, mContName);
                    fingerShowDialog(title, message);
                    mPm.setIsFingerIdentifyFailed(true);
                    mKeyguardSecurityView.notifyFinish();
                    mMainLayout.removeAllViews();
                    mShowFingerView = mPm.isFingerLockscreenActivated();
                    reset(null);
                }
            } else {
                Log.d("KnoxKeyguardViewHost", "Finger 20 times concept will not be applied in Two factor");
            }
        }

        @Override
        public void showForgotPasswordDialog() {
            // An empty account id selects the generic warning text, and any other id selects a
            // message naming the current lock type. The Reset button opens the account bridge,
            // except in lock-task mode, where only a toast appears and the dialog stays open.
            mSaccount = mPm.getPersonaSamsungAccount(mContext.getUserId());
            AlertDialog.Builder b = new AlertDialog.Builder(mContext, mDialogTheme);
            if (!mSaccount.equals("")) {
                b.setMessage(String.format(mContext.getString(R.string.forgot_password_dialog), currentLockTypeToString(mCurrentLockType)));
            } else {
                b.setMessage(R.string.Warning_text);
            }
            b.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    if (activityManager.isInLockTaskMode()) {
                        Toast.makeText(mContext, R.string.lock_to_app_toast, Toast.LENGTH_LONG).show();
                    } else {
                        callSamsungAccountConfirmationPage(true);
                        mDialogShown = false;
                        dialog.dismiss();
                    }
                }
            });
            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogShown = false;
                    dialog.dismiss();
                }
            });
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialogShown = false;
                }
            });
            mAlertDialog = b.create();
            // From a non-Activity context the dialog needs an explicit window type before it can
            // show; TYPE_SYSTEM_ALERT lets it appear above the keyguard window.
            if (!(mContext instanceof Activity)) {
                mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            mDialogShown = true;
            mAlertDialog.show();
        }

        @Override
        public void onIrisAuthenticationError(int errorCode) {
            // Only logs the current iris view state; the error code does not change the view.
            Log.d("KnoxKeyguardViewHost", "onIrisAuthenticationError : " + mIrisViewState);
        }
    };
    /**
     * Window manager used to add, update and remove the mKeyEventHandler window.
     */
    protected final WindowManager mWm;
    private AccessibilityManager mAccessibilityManager;
    private FingerprintManager mFPM;
    private SemIrisManager mIrisManager;
    private int mDialogTheme;
    /**
     * Shared dialog with a single OK button, built in the constructor; fingerShowDialog() only
     * changes its title, message and dismiss listener.
     */
    private AlertDialog mDialog;
    /**
     * Root view that holds mMainLayout in the keyguard window. getView() re-creates it when null,
     * and finishLockScreen() removes it and sets it to null.
     */
    protected RelativeLayout mKeyEventHandler;

    /**
     * Returns the user id captured by the constructor; the value is static, so the last built
     * instance decides it.
     */
    protected static int getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Outcomes of the iris checks in getViewId(). Each non-IRIS value means the credential view is
     * shown for the reason its name gives.
     */
    protected enum IrisViewState {
        NO_MSG_PASSWORD,
        AUTH_ERROR_PASSWORD,
        NO_ENROLLED_IRIS_PASSWORD,
        CHANGED_IRIS_PASSWORD,
        FIRST_TIME_PASSWORD,
        LOCKED_24HOURS_PASSWORD,
        TOGGLED_PASSWORD,
        EYE_SAFETY_PASSWORD,
        IRIS
    }

    /**
     * Order matters: services are resolved first, then the container name and biometrics, then
     * persona state. The event-handler window is added last, so it is on screen before reset()
     * fills it.
     */
    KnoxKeyguardViewHost(Context context) {
        this.mContext = context;
        this.mWm = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
        this.mLockPatternUtils = new LockPatternUtils(this.mContext);
        mCurrentUser = UserHandle.myUserId();
        this.mPm = (PersonaManager) this.mContext.getSystemService("persona");
        this.mDpm = (DevicePolicyManager) this.mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.mAccessibilityManager = (AccessibilityManager) this.mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Stays true once set, because nothing here clears the static flag.
        if (PersonaManager.isSecureFolderId()) {
            mIsSecureFolder = true;
        }
        if (this.mPm != null) {
            if (mIsSecureFolder) {
                mContName = this.mContext.getString(R.string.secure_folder);
            } else if (this.mPm.isECContainer(mCurrentUser)) {
                mContName = this.mPm.getECName(mCurrentUser);
            } else {
                mContName = PersonaManager.getPersonaName(context, mCurrentUser);
            }
        }
        if (hasFingerprintFeature(this.mContext)) {
            // Runs only when hasFingerprintFeature() reports the hardware, so mFPM stays null
            // otherwise and every use of it checks for null.
            this.mFPM = FingerprintManager.getInstance(this.mContext, 2);
        } else {
            Log.d("KnoxKeyguardViewHost", "No fingerprint available");
        }
        if (Utils.isSupportIris()) {
            this.mIrisManager = SemIrisManager.getSemIrisManager(this.mContext);
        } else {
            Log.d("KnoxKeyguardViewHost", "Iris is not available on this device");
        }
        this.mDialogTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        this.mDialog = new AlertDialog.Builder(this.mContext, this.mDialogTheme).setNeutralButton(R.string.ok, null).create();
        // Two-step is on only when the setting equals 1; a missing setting defaults to 0.
        mIsTwoStepEnabled = Settings.System.getInt(this.mContext.getContentResolver(), "knox_finger_print_plus", 0) == 1;
        if (this.mPm != null) {
            String state = this.mPm.getStateManager(UserHandle.myUserId()).getState().toString();
            Log.d("KnoxKeyguardViewHost", "onCreate viewHost userId : " + UserHandle.myUserId() + " state: " + state);
            if (this.mPm.getStateManager(UserHandle.myUserId()).inState(PersonaState.ACTIVE)) {
                Log.d("TAG", "PersonaInfo.STATE_ACTIVE in constructor");
            }
            // getPersonaInfo() may return null. The iris and secure-folder helpers then answer
            // false, and initKeyguardView() returns early.
            this.personaInfo = this.mPm.getPersonaInfo(UserHandle.myUserId());
            if (this.personaInfo == null) {
                Log.d("KnoxKeyguardViewHost", "personaInfo is null - This log should not be shown");
            }
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            this.containerMgr = ekm.getKnoxContainerManager(this.mContext, UserHandle.myUserId());
            // Without a container manager the lock screen cannot work, so it leaves at once
            // through outOfContainer().
            if (this.containerMgr == null) {
                Log.d("KnoxKeyguardViewHost", "containerMgr is null in onCreate : This log must not be shown");
                outOfContainer();
            } else if (this.containerMgr.getPasswordPolicy().isBiometricAuthenticationEnabled(1)) {
            }
            if (Integer.parseInt("10") >= 2) {
                this.mIsFingerAsSupplement = this.mPm.getIsFingerAsSupplement();
                Log.d("KnoxKeyguardViewHost", "mIsFingerAsSupplement in create : " + this.mIsFingerAsSupplement);
                // The finger view is considered only when the stored quality is 397312 or the
                // fingerprint lockscreen is set. Even then it is shown only if the finger
                // lockscreen is activated and, when mFPM exists, at least one finger is enrolled.
                if (this.mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId()) == 397312 || this.mLockPatternUtils.isFingerPrintLockscreen(UserHandle.myUserId())) {
                    this.mShowFingerView = this.mPm.isFingerLockscreenActivated();
                    if (this.mFPM != null && this.mFPM.getEnrolledFingers() == 0) {
                        this.mShowFingerView = false;
                    }
                    Log.d("KnoxKeyguardViewHost", "mShowFingerView:" + this.mShowFingerView);
                }
            }
            // Marks the iris timeout once more than 86,400,000 ms (24 hours) of elapsed realtime
            // have passed since the last unlock. For example, last unlock at 1,000,000 and now
            // 90,000,000: 1,000,000 + 86,400,000 = 87,400,000 < 90,000,000, so it is marked.
            if (!mIsTwoStepEnabled && isIrisLockScreen() && this.personaInfo.getLastKeyguardUnlockTime() + 86400000L < SystemClock.elapsedRealtime()) {
                this.mPm.setIsIrisTimeout(UserHandle.myUserId(), true);
            }
        }
        // Locked on this instance like getView() and finishLockScreen(), which also create or drop
        // mKeyEventHandler.
        synchronized (this) {
            this.mKeyEventHandler = new KnoxKeyguardEventHandler(this.mContext, this);
            // Initial params allow rotation and request no input, so FLAG_ALT_FOCUSABLE_IM is set;
            // reset() and getViewId() later replace them.
            this.mWm.addView(this.mKeyEventHandler, getLayoutParams(true, false, null, false));
        }
    }

    // Fingerprint hardware is always reported as absent; the result is cached after the first call.
    private static boolean hasFingerprintFeature(Context context) {
        // Returns the cached answer on every call after the first; the first call fixes it to
        // false.
        boolean featureEnabled;
        if (mFeatureChecked) {
            featureEnabled = mFeatureEnabled;
        } else {
            mFeatureEnabled = false;
            mFeatureChecked = true;
            featureEnabled = mFeatureEnabled;
        }
        return featureEnabled;
    }

    /**
     * Re-creates and re-adds the window whenever it has been removed, so any call after
     * finishLockScreen() puts a new, empty keyguard window on screen.
     */
    private synchronized RelativeLayout getView() {
        if (this.mKeyEventHandler == null) {
            this.mKeyEventHandler = new KnoxKeyguardEventHandler(this.mContext, this);
            this.mWm.addView(this.mKeyEventHandler, getLayoutParams(true, false, null, false));
        }
        return this.mKeyEventHandler;
    }

    /**
     * Rebuilds the whole lock UI. It clears per-session flags, reads extras, sizes the window,
     * resolves the quality and inflates the main layout, then loads policy. After that it either
     * starts the credential change flow, shows the locked view, or inflates and binds a security
     * view.
     */
    protected void reset(Intent extras) {
        this.mLocked = true;
        Log.d("KnoxKeyguardViewHost", "onReset");
        mIrisViewState = IrisViewState.NO_MSG_PASSWORD;
        this.mIsEnforced = false;
        this.mIsPasswordChangeRequestPerformed = false;
        this.mIsPasswordChangeRequestPostponed = false;
        this.mIsMultifactorAuthEnforced = false;
        this.mOnPasswordChangeTimeout = false;
        this.mOnAlternativePassword = false;
        this.mOnInput = false;
        this.mResetPassword = false;
        this.mResetPattern = false;
        this.mResetFinger = false;
        // Zeroed here, but setPasswordPolicy() below reloads it from DevicePolicyManager, so the
        // real failure count survives rebuilds.
        this.mTotalAttempts = 0;
        this.mActiveQuality = 0;
        this.mLaunchIntent = null;
        this.mNotiInfoIntent = null;
        Resources res = this.mContext.getResources();
        Configuration conf = res.getConfiguration();
        // An uncovered hardware keyboard selects the keypad layouts and forces the finger view off
        // for this rebuild.
        if (conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            mCoveredKeypad = true;
            this.mShowFingerView = false;
        } else {
            mCoveredKeypad = false;
        }
        // The pending intent and the "intent" extra are sent by notifyUnlock() after a successful
        // unlock; both are reset to null at the top of each reset().
        if (extras != null) {
            Bundle pendingBundle = extras.getExtras();
            if (pendingBundle != null) {
                this.mLaunchIntent = (PendingIntent) pendingBundle.getParcelable("pendingIntent");
                this.mNotiInfoIntent = (Intent) pendingBundle.getParcelable("intent");
            }
            if (!this.mResetPersona) {
                Bundle bundle = extras.getExtras();
                if (bundle != null) {
                    this.mResetPersona = bundle.getBoolean("resetPersona", false);
                }
            }
        }
        boolean isTablet = Utils.isTablet(this.mContext);
        // Phones are locked to portrait and tablets follow the user's rotation.
        if (!isTablet) {
            this.mWm.updateViewLayout(getView(), getLayoutParams(false, false, null, false));
        } else {
            this.mWm.updateViewLayout(getView(), getLayoutParams(true, false, null, false));
        }
        // With the fingerprint lockscreen on and two-step off, quality is forced to 397312
        // whatever quality is stored; otherwise the stored quality is used.
        if (!mIsTwoStepEnabled && this.mLockPatternUtils.isFingerPrintLockscreen(UserHandle.myUserId())) {
            this.mActiveQuality = 397312;
        } else {
            this.mActiveQuality = this.mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId());
        }
        this.mIsFingerprintLock = this.mLockPatternUtils.isFingerPrintLockscreen(UserHandle.myUserId());
        this.mIsIrisLock = isIrisLockScreen();
        // A secure folder uses the *_b2c container layouts; the keypad flag picks the keypad
        // variants.
        if (mCoveredKeypad) {
            if (mIsSecureFolder) {
                this.mMainLayout = (RelativeLayout) View.inflate(this.mContext, R.layout.activity_main_keypad_b2c, null);
            } else {
                this.mMainLayout = (RelativeLayout) View.inflate(this.mContext, R.layout.activity_main_keypad, null);
            }
        } else if (mIsSecureFolder) {
            this.mMainLayout = (RelativeLayout) View.inflate(this.mContext, R.layout.activity_main_b2c, null);
        } else {
            this.mMainLayout = (RelativeLayout) View.inflate(this.mContext, R.layout.activity_main, null);
        }
        // Must run before the limit check below, because it sets both mMaxAttempts and
        // mTotalAttempts.
        setPasswordPolicy();
        // A secure folder already at its limit gets only the locked view, with no security view.
        // For example, with max 20 and a stored count of 20, nothing can be typed until the
        // account flow resets the counter.
        if (mIsSecureFolder && this.mMaxAttempts > 0 && this.mTotalAttempts >= this.mMaxAttempts) {
            initKeyguardLockedView();
            return;
        }
        this.mIsKioskModeEnabled = this.mPm.isKioskModeEnabled(UserHandle.myUserId());
        String state = this.mPm.getStateManager(UserHandle.myUserId()).getState().toString();
        if (this.mPm.getStateManager(UserHandle.myUserId()).inState(PersonaState.ACTIVE)) {
            Log.d("KnoxKeyguardViewHost", "state: " + state + "??");
        }
        // A pending change request counts as enforced when the policy also reports a change
        // (isChangeRequested() ≥ 1); without that it is handled as a plain password reset.
        boolean isResetPwd = this.mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST);
        if (isResetPwd && isChangeRequested()) {
            Log.d("KnoxKeyguardViewHost", "set IsEnforced");
            this.mIsEnforced = true;
        } else if (isResetPwd) {
            this.mResetPassword = true;
        }
        // Multifactor enforcement is read only outside two-step; with two-step on it stays false
        // from the top of reset().
        if (!mIsTwoStepEnabled) {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(this.mContext, UserHandle.myUserId());
            if (containerMgr == null) {
                Log.d("KnoxKeyguardViewHost", "containerMgr is null in onCreate : This log must not be shown");
                outOfContainer();
            } else {
                this.mIsMultifactorAuthEnforced = containerMgr.isMultifactorAuthenticationEnforced();
            }
        }
        Log.d("KnoxKeyguardViewHost", "QUALITY : 0x" + Integer.toHexString(this.mActiveQuality) + "\nSTATE : " + state + "\ngetKeyguardStoredPasswordQuality : 0x" + Integer.toHexString(this.mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId())) + "\nisFingerPrintLock : " + this.mIsFingerprintLock + "\nisIrisLock :" + this.mIsIrisLock + "\nIsEnforced : " + this.mIsEnforced + "\nresetPassword : " + this.mResetPassword + "\nisTwoStepEnabled : " + mIsTwoStepEnabled + "\nisFingerAsSupplement : " + this.mIsFingerAsSupplement + "\nMultifactorEnforced" + this.mIsMultifactorAuthEnforced);
        if (this.mFPM != null && (mIsTwoStepEnabled || this.mActiveQuality == 397312)) {
            Log.d("KnoxKeyguardViewHost", "mFPM.getEnrolledFingers() : " + this.mFPM.getEnrolledFingers());
        }
        // A reset request skips the lock view and goes straight to the chooser. Pattern quality
        // adds mResetPattern, and fingerprint quality without multifactor adds mResetFinger and
        // the finger view.
        if (this.mResetPassword) {
            Log.d("KnoxKeyguardViewHost", "resetPassword");
            if (this.mActiveQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                this.mResetPattern = true;
            } else if (this.mActiveQuality == 397312 && !this.mOnMultifactorAuthEnforced) {
                this.mResetFinger = true;
                this.mShowFingerView = true;
            }
            callChooseLockPassword();
        } else if (mIsTwoStepEnabled && ((this.mIsFingerprintLock && this.mFPM != null && this.mFPM.getEnrolledFingers() == 0) || (this.mIsIrisLock && !hasEnrolledIrises()))) {
            if (this.personaInfo != null && this.personaInfo.isSecureFolder) {
                this.mMainLayout = (RelativeLayout) View.inflate(this.mContext, R.layout.activity_main_b2c, null);
            } else {
                this.mMainLayout = (RelativeLayout) View.inflate(this.mContext, R.layout.activity_main, null);
            }
            initKeyguardLockedView();
        } else {
            // A fingerprint-only lockscreen without the supplement flag, or a stored quality below
            // ALPHABETIC with the supplement flag, sets mIsEnforced. The next successful unlock
            // then goes to callChooseLockPassword() rather than straight in.
            if (!mIsTwoStepEnabled && this.mLockPatternUtils.isFingerPrintLockscreen(UserHandle.myUserId()) && !this.mIsFingerAsSupplement) {
                Log.d("KnoxKeyguardViewHost", "FOTA case : Lock type Fingerprint only.");
                this.mIsEnforced = true;
                this.mResetFinger = true;
                this.mShowFingerView = true;
            } else if (!mIsTwoStepEnabled && this.mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId()) != 397312 && this.mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId()) < DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC && this.mIsFingerAsSupplement) {
                Log.d("KnoxKeyguardViewHost", "FOTA case : Lock type Fingeprint or PIN/Pattern");
                this.mIsEnforced = true;
                this.mResetFinger = true;
            }
            LayoutInflater inflater = LayoutInflater.from(this.mContext);
            // getViewId() returns a layout id and also sets mCurrentLockType; -1 means the stored
            // quality is unknown, and the user is sent out of the container.
            int id = getViewId(this.mActiveQuality);
            if (id != -1) {
                View view = inflater.inflate(id, null, false);
                this.mMainLayout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                initKeyguardView(view);
                getView().addView(this.mMainLayout);
                getView().setVisibility(View.VISIBLE);
                // Lock type 5 needs resetState() after it is attached.
                if (this.mCurrentLockType == 5 && this.mKeyguardSecurityView != null) {
                    this.mKeyguardSecurityView.resetState();
                }
                // Dialogs left over from the previous view are dismissed so they do not sit over
                // the rebuilt one.
                if (this.mAlertDialog != null && this.mAlertDialog.isShowing()) {
                    this.mDialogShown = false;
                    this.mAlertDialog.dismiss();
                }
                if (this.mAttemptsDialog != null && this.mAttemptsDialog.isShowing()) {
                    this.mDialogShown = false;
                    this.mAttemptsDialog.dismiss();
                }
            } else {
                outOfContainer();
            }
        }
        Log.d("KnoxKeyguardViewHost", "endReset");
    }

    /**
     * Must run after mMainLayout is inflated, because it first rebinds the static header views
     * from it. The decision order is: iris outside two-step, then the two-step first factor, then
     * the plain fingerprint quality, then the final choice among iris, enterprise identity and
     * stored quality.
     */
    private int getViewId(int quality) {
        Log.d("KnoxKeyguardViewHost", "getViewId");
        mKnoxLogo = (ImageView) getMainView().findViewById(R.id.knoxLogo);
        this.mKnoxTitle = (ImageView) getMainView().findViewById(R.id.knoxTitle);
        mKnoxTitleText = (TextView) getMainView().findViewById(R.id.knoxTitleText);
        mToggleButton = (TextView) getMainView().findViewById(R.id.toggleButton);
        // Password layouts get input-enabled params, and rotation is allowed only on tablets.
        boolean rotateForPassword = Utils.isTablet(this.mContext);
        WindowManager.LayoutParams lp = getLayoutParams(rotateForPassword, false, null, true);
        // The first check that holds wins. For example, with irises enrolled and unchanged, an
        // unlock already made since boot, no 24-hour timeout and the toggle pushed, the state is
        // TOGGLED_PASSWORD and a credential layout is picked below.
        if (!mIsTwoStepEnabled && isIrisLockScreen()) {
            if (!hasEnrolledIrises()) {
                mIrisViewState = IrisViewState.NO_ENROLLED_IRIS_PASSWORD;
            } else if (areIrisesChanged()) {
                mIrisViewState = IrisViewState.CHANGED_IRIS_PASSWORD;
            } else if (isThisFirstAccessAfterReboot()) {
                mIrisViewState = IrisViewState.FIRST_TIME_PASSWORD;
            } else if (isTimeOver24hoursAfterLocked()) {
                mIrisViewState = IrisViewState.LOCKED_24HOURS_PASSWORD;
            } else if (this.mIsToggleButtonPushed) {
                mIrisViewState = IrisViewState.TOGGLED_PASSWORD;
            } else if (this.mIsEyeSafetyTimeoutOccured) {
                mIrisViewState = IrisViewState.EYE_SAFETY_PASSWORD;
            } else if (this.mIrisAuthenticationErrorOccured) {
                mIrisViewState = IrisViewState.NO_MSG_PASSWORD;
            } else {
                Log.d("KnoxKeyguardViewHost", "Lock type will set as Iris.");
                mIrisViewState = IrisViewState.IRIS;
            }
        } else {
            // This branch is entered unless the fingerprint quality 397312 is active outside
            // two-step on a first factor; that case goes to the general finger path in the else.
            if (mIsTwoStepEnabled || quality != 397312 || this.mIsSecondFactor) {
                // The two-step first factor shows the fingerprint view for a fingerprint lock, and
                // also when neither fingerprint nor iris is set. An iris lock sets IRIS and
                // continues to the final selection.
                if (mIsTwoStepEnabled && !this.mIsSecondFactor) {
                    if (this.mIsFingerprintLock) {
                        if (!hasFingerprintFeature(this.mContext)) {
                            Log.d("KnoxKeyguardViewHost", "No fingerprint available");
                            outOfContainer();
                        }
                        this.mShowFingerView = true;
                        this.mCurrentLockType = 3;
                        return R.layout.keyguard_fingerprint_view;
                    } else if (!this.mIsIrisLock) {
                        Log.w("KnoxKeyguardViewHost", "TwoStep is set as lock type but iris and fingerprint didn't set!! But will show finger view for FOTA case");
                        if (!hasFingerprintFeature(this.mContext)) {
                            Log.d("KnoxKeyguardViewHost", "No fingerprint available");
                            outOfContainer();
                        }
                        this.mShowFingerView = true;
                        this.mCurrentLockType = 3;
                        return R.layout.keyguard_fingerprint_view;
                    } else {
                        mIrisViewState = IrisViewState.IRIS;
                    }
                }
            } else {
                Log.d("KnoxKeyguardViewHost", "General Finger");
                if (!hasFingerprintFeature(this.mContext)) {
                    Log.d("KnoxKeyguardViewHost", "No fingerprint available");
                    outOfContainer();
                }
                // When the finger view is off, for example after the toggle, the fallback is the
                // password layout with input-enabled window params.
                if (this.mShowFingerView) {
                    this.mCurrentLockType = 3;
                    return R.layout.keyguard_fingerprint_view;
                }
                this.mCurrentLockType = 1;
                this.mWm.updateViewLayout(this.mKeyEventHandler, getLayoutParams(Utils.isTablet(this.mContext), false, null, true));
                return mCoveredKeypad ? R.layout.keyguard_password_keypad_view : R.layout.keyguard_password_view;
            }
        }
        // Iris view gets lock type 10 and binds the static iris image view from the main layout.
        if (mIrisViewState == IrisViewState.IRIS) {
            mIrisView = (ImageView) getMainView().findViewById(R.id.viewIrisEnroll);
            this.mCurrentLockType = 10;
            return R.layout.keyguard_iris_view;
        } else if (this.mLockPatternUtils.isEnterpriseIdentityLockSet(UserHandle.myUserId())) {
            this.mWm.updateViewLayout(getView(), lp);
            Log.d("KnoxKeyguardViewHost", "EnterpriseIdentityLockSet : ");
            this.mCurrentLockType = 9;
            return R.layout.keyguard_enterpriseidentity_view;
        } else {
            // Reads the stored quality again rather than mActiveQuality. That way a second factor
            // after a fingerprint or iris step still opens the real credential layout even when
            // mActiveQuality is 397312.
            switch (this.mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId())) {
                case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                    this.mCurrentLockType = 4;
                    getView().requestFocus();
                    return mCoveredKeypad ? R.layout.keyguard_pattern_keypad_view : R.layout.keyguard_pattern_view;
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
                    this.mCurrentLockType = 2;
                    // Only the keypad PIN layout switches the window to input-enabled params; the
                    // on-screen PIN layout keeps the current ones.
                    if (!mCoveredKeypad) {
                        return R.layout.keyguard_pin_view;
                    }
                    this.mWm.updateViewLayout(getView(), lp);
                    return R.layout.keyguard_pin_keypad_view;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                    this.mCurrentLockType = 1;
                    this.mWm.updateViewLayout(getView(), lp);
                    return mCoveredKeypad ? R.layout.keyguard_password_keypad_view : R.layout.keyguard_password_view;
                // Stored quality 458752 maps to lock type 5 and its own PIN layout.
                case 458752:
                    this.mCurrentLockType = 5;
                    return R.layout.keyguard_ucm_pin_view;
                default:
                    // Any other quality returns -1, which makes reset() call outOfContainer().
                    Log.e("KnoxKeyguardViewHost", "invalid quality error");
                    return -1;
            }
        }
    }

    private boolean isTimeOver24hoursAfterLocked() {
        // Reads the constructor's persona snapshot; a null snapshot means no timeout.
        return this.personaInfo != null ? this.personaInfo.getIsIrisTimeout() : false;
    }

    private boolean isThisFirstAccessAfterReboot() {
        // True only when the snapshot exists and records no unlock since power-on.
        return this.personaInfo != null && !this.personaInfo.getIsUnlockedAfterTurnOn();
    }

    private boolean areIrisesChanged() {
        // Reads the iris-reset flag from the snapshot; false when there is no snapshot.
        return this.personaInfo != null ? this.personaInfo.getIsIrisReset() : false;
    }

    /**
     * Builds full-screen, translucent system-alert params for the keyguard window; the force and
     * options arguments do not affect the result.
     */
    protected WindowManager.LayoutParams getLayoutParams(boolean enableScreenRotation, boolean force, Bundle options, boolean needInput) {
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        // FLAG_SECURE blocks screenshots and insecure displays everywhere except in the secure
        // folder.
        if (!mIsSecureFolder) {
            flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }
        // Reset mode hides the status bar; otherwise the bar is forced to stay visible.
        if (this.resetmode) {
            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        }
        // FLAG_ALT_FOCUSABLE_IM without FLAG_NOT_FOCUSABLE keeps the window from using the input
        // method, so views with no text entry pass false to needInput.
        if (!needInput) {
            flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags, PixelFormat.TRANSLUCENT);
        // Requests that the soft keyboard be shown whenever the window takes focus.
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        lp.privateFlags |= 3;
        // Callers pass true on tablets and for flows that allow rotation, and false to lock phones
        // to portrait.
        if (enableScreenRotation) {
            lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        } else {
            lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        lp.privateFlags |= 1;
        lp.inputFeatures |= 4;
        // Fixed title that names the window in the window manager.
        lp.setTitle("ContainerKeyguard");
        return lp;
    }

    /**
     * Returns whatever layout reset(), confirm_Password() or the two-step fallback inflated last;
     * it is null before the first reset().
     */
    ViewGroup getMainView() {
        return this.mMainLayout;
    }

    /**
     * Flag 100 shows the account warning posted by mCallback, and 101 shows the unlock-reset
     * dialog with the portal address. Any other value only drops the old mAlertDialog reference
     * without dismissing it.
     */
    public void showConfirmUnuseDialog(final int flag) {
        if (this.mAlertDialog != null) {
            this.mAlertDialog = null;
        }
        if (flag == 100) {
            this.mSaccount = this.mPm.getPersonaSamsungAccount(this.mContext.getUserId());
            AlertDialog.Builder b = new AlertDialog.Builder(this.mContext, this.mDialogTheme);
            b.setTitle(R.string.Warning);
            // A container with no registered account sees the generic warning; otherwise the
            // message says how the account is used.
            if (!this.mSaccount.equals("")) {
                b.setMessage(R.string.samsung_account_info);
            } else {
                b.setMessage(R.string.Warning_text);
            }
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogShown = false;
                    dialog.dismiss();
                }
            });
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialogShown = false;
                }
            });
            this.mAlertDialog = b.create();
            if (!(this.mContext instanceof Activity)) {
                this.mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            this.mDialogShown = true;
            this.mAlertDialog.setCanceledOnTouchOutside(false);
            this.mAlertDialog.show();
        } else if (flag == 101) {
            AlertDialog.Builder b = new AlertDialog.Builder(this.mContext, this.mDialogTheme);
            b.setTitle(R.string.reset_unlock);
            // Picks the portal address from the CSC country code property, and stores it in
            // myKNOXurl so launchMyKnoxPortal() opens the same address.
            if (SystemProperties.get("ro.csc.country_code").equals("CHINA") || SystemProperties.get("ro.csc.country_code").equals("CHINA")) {
                this.myKNOXurl = "https://my.samsungknox.cn ";
            } else {
                this.myKNOXurl = "https://my.samsungknox.com ";
            }
            // The CRLF prefix puts the address on its own line, and Linkify.ALL makes it tappable
            // inside the message.
            String myKNOXurlForText = "\r\n" + this.myKNOXurl;
            SpannableString s = new SpannableString(String.format(this.mContext.getString(R.string.reset_unlock_text), mContName, myKNOXurlForText));
            Linkify.addLinks(s, Linkify.ALL);
            b.setMessage(s);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialogShown = false;
                    dialog.dismiss();
                }
            });
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialogShown = false;
                }
            });
            this.mAlertDialog = b.create();
            if (!(this.mContext instanceof Activity)) {
                this.mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            this.mDialogShown = true;
            this.mAlertDialog.setCanceledOnTouchOutside(false);
            this.mAlertDialog.show();
            ((TextView) this.mAlertDialog.findViewById(android.R.id.message)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    outOfContainer();
                    mHandler.sendEmptyMessageDelayed(4, 100L);
                }
            });
        }
    }

    /**
     * Looks up the service on every call; the emergency-call handler calls it up to three times
     * per click.
     */
    private TelecomManager getTelecomManager() {
        return (TelecomManager) this.mContext.getSystemService(Context.TELECOM_SERVICE);
    }

    /**
     * Fires USER_UNLOCK on whichever branch applies, then records unlock bookkeeping and finishes
     * the lock screen. Exactly one branch runs, chosen by the change-request flags in priority
     * order: change performed, enterprise identity postponed, ordinary postponed, reset password,
     * plain unlock.
     */
    protected void notifyUnlock() {
        this.mPm.hideScrim();
        // A completed enforced change clears both change-request attributes and sets the policy's
        // change-requested value back to 0.
        if (this.mIsPasswordChangeRequestPerformed) {
            Log.d("KnoxKeyguardViewHost", "enableLauncher(): enforce password clear");
            this.mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
            this.mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);
            if (this.mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED)) {
                this.mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED, false);
            }
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) this.mContext.getSystemService("enterprise_policy");
            PasswordPolicy mPwdPolicy = edm.getPasswordPolicy();
            if (mPwdPolicy != null) {
                mPwdPolicy.setPwdChangeRequested(0);
            }
        } else if (this.mIsEnterpriseIDLegitimatePostpone && this.mIsPasswordChangeRequestPostponed) {
            Log.d("KnoxKeyguardViewHost", " postponed Enterprise ID password change ");
            this.mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
            this.mIsEnterpriseIDLegitimatePostpone = false;
        } else if (this.mIsPasswordChangeRequestPostponed) {
            Log.d("KnoxKeyguardViewHost", "Marit - enableLauncher(): postponed password change - unlock");
            this.mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
            this.mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);
            if (this.mPm.getStateManager(UserHandle.myUserId()).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED)) {
                this.mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED, false);
            }
        } else if (this.mResetPassword) {
            Log.d("KnoxKeyguardViewHost", "enableLauncher(): reset password clear");
            this.mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
            this.mPm.getStateManager(UserHandle.myUserId()).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, false);
            if (this.mLaunchIntent != null) {
                try {
                    this.mLaunchIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                if (this.mNotiInfoIntent != null) {
                    Bundle intentBundle = this.mNotiInfoIntent.getExtras();
                    if (intentBundle != null) {
                        intentBundle.getString("sbnPackage");
                        intentBundle.getString("sbnTag");
                        intentBundle.getInt("sbnId");
                    }
                }
            }
        } else {
            Log.d("KnoxKeyguardViewHost", "enableLauncher(): unlock");
            this.mPm.getStateManager(UserHandle.myUserId()).fireEvent(PersonaNewEvent.USER_UNLOCK);
            if (this.mLaunchIntent != null) {
                try {
                    this.mLaunchIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                if (this.mNotiInfoIntent != null) {
                    Bundle intentBundle = this.mNotiInfoIntent.getExtras();
                    if (intentBundle != null) {
                        intentBundle.getString("sbnPackage");
                        intentBundle.getString("sbnTag");
                        intentBundle.getInt("sbnId");
                    }
                }
            }
        }
        Log.d("KnoxKeyguardViewHost", "notifyUnlock mIsFingerAsSupplement : " + this.mIsFingerAsSupplement);
        // Stores elapsed realtime as the unlock time. The constructor compares it against 24 hours
        // for the iris timeout. The finger failure count and flags are reset so the next lock
        // starts clean.
        long when = SystemClock.elapsedRealtime();
        this.mPm.setLastKeyguardUnlockTime(UserHandle.myUserId(), when);
        this.mPm.setIsUnlockedAfterTurnOn(UserHandle.myUserId(), true);
        this.mPm.setIsFingerTimeout(UserHandle.myUserId(), false);
        this.mPm.setIsFingerIdentifyFailed(false);
        this.mPm.setIsFingerReset(UserHandle.myUserId(), false);
        this.mPm.setIsAdminLockedJustBefore(UserHandle.myUserId(), false);
        this.mPm.setFingerCount(0);
        if (Utils.isSupportIris()) {
            this.mPm.setIsIrisReset(UserHandle.myUserId(), false);
        }
        // Runs last, so the window is removed only after the persona state has been updated.
        finishLockScreen();
    }

    /**
     * Mirrors DevicePolicyManager's per-quality password rules into the static minimums, and
     * derives the failed-attempt limit and lock policy. Nothing happens when mDpm is null.
     */
    protected void setPasswordPolicy() {
        Log.d("KnoxKeyguardViewHost", "setPasswordPolicy");
        int userId = UserHandle.myUserId();
        if (this.mDpm != null) {
            int quality = this.mDpm.getPasswordQuality(null, userId);
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) this.mContext.getSystemService("enterprise_policy");
            edm.getCurrentFailedPasswordAttempts();
            PasswordPolicy passPolicy = edm.getPasswordPolicy();
            BasePasswordPolicy basePolicy = edm.getBasePasswordPolicy();
            mPasswordMinLength = this.mDpm.getPasswordMinimumLength(null, userId);
            // Any positive policy change timeout marks the change as postponable;
            // isChangeRequested() later clears this when the policy value is 2 or more.
            this.mOnPasswordChangeTimeout = passPolicy.getPasswordChangeTimeout() > 0;
            // Letters are always at least 1 for the three alphabetic qualities. COMPLEX also needs
            // at least one symbol and one digit, and raises totals to cover their parts. Example:
            // DPM length 4, upper 2, lower 2, other minimums 0 gives letters 4, non-letters 2 and
            // length 6.
            if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX || quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC || quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                mPasswordMinSymbols = this.mDpm.getPasswordMinimumSymbols(null, userId);
                mPasswordMinNumeric = this.mDpm.getPasswordMinimumNumeric(null, userId);
                mPasswordMinUpperCase = this.mDpm.getPasswordMinimumUpperCase(null, userId);
                mPasswordMinLowerCase = this.mDpm.getPasswordMinimumLowerCase(null, userId);
                mPasswordMinNonLetter = this.mDpm.getPasswordMinimumNonLetter(null, userId);
                mPasswordMinLetters = Math.max(this.mDpm.getPasswordMinimumLetters(null, userId), 1);
                if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                    mPasswordMinSymbols = Math.max(mPasswordMinSymbols, 1);
                    mPasswordMinNumeric = Math.max(mPasswordMinNumeric, 1);
                    if (mPasswordMinSymbols + mPasswordMinNumeric > mPasswordMinNonLetter) {
                        mPasswordMinNonLetter = mPasswordMinSymbols + mPasswordMinNumeric;
                    }
                    if (mPasswordMinUpperCase + mPasswordMinLowerCase > mPasswordMinLetters) {
                        mPasswordMinLetters = mPasswordMinUpperCase + mPasswordMinLowerCase;
                    }
                    if (mPasswordMinNonLetter + mPasswordMinLetters > mPasswordMinLength) {
                        mPasswordMinLength = mPasswordMinNonLetter + mPasswordMinLetters;
                    }
                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
                    mPasswordMinNumeric = Math.max(mPasswordMinNumeric, 1);
                    mPasswordMinSymbols = 0;
                } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                    mPasswordMinSymbols = 0;
                    mPasswordMinNumeric = 0;
                }
            } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                mPasswordMinNumeric = this.mDpm.getPasswordMinimumNumeric(null, userId);
                mPasswordMinNumeric = Math.max(mPasswordMinNumeric, 1);
                mPasswordMinSymbols = 0;
                mPasswordMinUpperCase = 0;
                mPasswordMinLowerCase = 0;
                mPasswordMinNonLetter = 0;
                mPasswordMinLetters = 0;
            } else {
                mPasswordMinSymbols = 0;
                mPasswordMinNumeric = 0;
                mPasswordMinUpperCase = 0;
                mPasswordMinLowerCase = 0;
                mPasswordMinNonLetter = 0;
                mPasswordMinLetters = 0;
            }
            mPasswordMaxLength = this.mDpm.getPasswordMaximumLength(quality);
            // Uses DevicePolicyManager's raw minimum length, without the COMPLEX adjustment
            // applied to mPasswordMinLength.
            mPinMinLength = this.mDpm.getPasswordMinimumLength(null, userId);
            this.mMaximumFailedPasswordsForDisable = passPolicy.getMaximumFailedPasswordsForDeviceDisable();
            this.mMaximumFailedPasswordsForWipe = basePolicy.getMaximumFailedPasswordsForWipe(null);
            if (this.personaInfo.isUserManaged) {
                this.mIsB2C = true;
            }
            // With no wipe or disable limit, a user-managed container allows 20 tries and is then
            // removed, a secure folder allows 20, and any other container allows 10 before admin
            // lock. With one limit set, that limit and its action apply. With both, the smaller
            // wins and a tie goes to wipe; wipe 5 and disable 5 gives 5 with 1000.
            if (this.mMaximumFailedPasswordsForWipe <= 0 && this.mMaximumFailedPasswordsForDisable <= 0) {
                if (this.mIsB2C) {
                    this.mMaxAttempts = 20;
                    this.mLockPolicy = 1000;
                } else if (mIsSecureFolder) {
                    this.mMaxAttempts = 20;
                    this.mLockPolicy = 1001;
                } else {
                    this.mMaxAttempts = 10;
                    this.mLockPolicy = 1003;
                }
            } else if (this.mMaximumFailedPasswordsForWipe <= 0) {
                this.mMaxAttempts = this.mMaximumFailedPasswordsForDisable;
                this.mLockPolicy = 1001;
            } else if (this.mMaximumFailedPasswordsForDisable <= 0) {
                this.mMaxAttempts = this.mMaximumFailedPasswordsForWipe;
                this.mLockPolicy = 1000;
            } else if (this.mMaximumFailedPasswordsForWipe <= this.mMaximumFailedPasswordsForDisable) {
                this.mMaxAttempts = this.mMaximumFailedPasswordsForWipe;
                this.mLockPolicy = 1000;
            } else {
                this.mMaxAttempts = this.mMaximumFailedPasswordsForDisable;
                this.mLockPolicy = 1001;
            }
            this.mIsPasswordVisibility = passPolicy.isPasswordVisibilityEnabled();
            // Loads the persistent failure count, so reset() does not start from 0 after a
            // rebuild.
            this.mTotalAttempts = this.mDpm.getCurrentFailedPasswordAttempts();
        }
    }

    /**
     * Reuses one attempt dialog and only swaps the title and message, so a second call while it is
     * showing replaces the text in place.
     */
    protected void ShowDialog(String Title, String Message) {
        if (this.mAttemptsDialog == null) {
            this.mAttemptsDialog = new AlertDialog.Builder(this.mContext, this.mDialogTheme).setNeutralButton(this.mContext.getString(R.string.ok), null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialogShown = false;
                }
            }).create();
        }
        this.mAttemptsDialog.setTitle(Title);
        this.mAttemptsDialog.setMessage(Message);
        if (!(this.mContext instanceof Activity)) {
            this.mAttemptsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        this.mDialogShown = true;
        this.mAttemptsDialog.setCanceledOnTouchOutside(false);
        this.mAttemptsDialog.show();
    }

    /**
     * A policy value of 1 or more means a change is requested. A value of 2 or more also clears
     * mOnPasswordChangeTimeout, so onResetResult() will not accept a cancel as a postponement.
     * With no policy object it answers false.
     */
    private boolean isChangeRequested() {
        boolean changeRequested = true;
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) this.mContext.getSystemService("enterprise_policy");
        PasswordPolicy passPolicy = edm.getPasswordPolicy();
        if (passPolicy != null) {
            int pwdChangeValue = passPolicy.isChangeRequested();
            Log.d("KnoxKeyguardViewHost", "passPolicy.isChangeRequested() = " + pwdChangeValue);
            if (pwdChangeValue >= 2) {
                this.mOnPasswordChangeTimeout = false;
            }
            changeRequested = pwdChangeValue >= 1;
        } else {
            changeRequested = false;
        }
        return changeRequested;
    }

    /**
     * Applies the limit rules after a failure. The first matching case wins: limit reached;
     * user-managed password within 5 of the limit; exactly one try left; fewer than five left;
     * otherwise the fingerprint 20-count check.
     */
    protected void checkAttempts() {
        this.mTotalAttempts = this.mDpm.getCurrentFailedPasswordAttempts();
        if (this.mTotalAttempts >= this.mMaxAttempts) {
            // Writes an audit record before any lock or removal action.
            AuditLog.logAsUser(5, 1, true, android.os.Process.myPid(), KnoxKeyguardViewHost.class.getSimpleName(), "Container " + UserHandle.myUserId() + " has exceeded number of authentication failure limit", UserHandle.myUserId());
            Log.e("KnoxKeyguardViewHost", " resetting to 0 in checkAttempts");
            // Outside a secure folder the DevicePolicyManager counter is reset and the owner's
            // home is launched before the policy action. A secure folder keeps its count, so
            // reset() then shows the locked view.
            if (!mIsSecureFolder) {
                this.mDpm.reportSuccessfulPasswordAttempt(UserHandle.myUserId());
                this.mPm.launchPersonaHome(0);
            }
            if (this.mLockPolicy == 1000) {
                Log.d("KnoxKeyguardViewHost", "checkAttempts(): failedPasswordAttempts max than maximumFailedPasswordsForWipe!!: WIPING(Removing container)");
                try {
                    Log.d("KnoxKeyguardViewHost", " remove container: " + UserHandle.myUserId());
                    // Error codes from removal are only logged; the flow continues to leave the
                    // container either way.
                    int errorCode = KnoxContainerManager.removeContainer(UserHandle.myUserId());
                    if (errorCode != 0) {
                        switch (errorCode) {
                            case -1203:
                                Log.d("KnoxKeyguardViewHost", "ERROR_NOT_CONTAINER_OWNER");
                                break;
                            case -1202:
                                Log.d("KnoxKeyguardViewHost", "ERROR_DOES_NOT_EXIST");
                                break;
                            case -1014:
                                Log.d("KnoxKeyguardViewHost", "ERROR_INTERNAL_ERROR");
                                break;
                            default:
                                Log.d("KnoxKeyguardViewHost", "UNKNOWN ERROR");
                                break;
                        }
                    }
                } catch (SecurityException e) {
                    Log.e("KnoxKeyguardViewHost", "Exception when remove container");
                    e.printStackTrace();
                }
            } else if (this.mLockPolicy == 1001) {
                if (mIsSecureFolder) {
                    Log.d("KnoxKeyguardViewHost", "checkAttempts(): failedPasswordAttempts max and the container is SecureFolder: Go to Samsung Account Confirmation page");
                    // Rebuilding while the count is still at the limit makes reset() choose the
                    // locked view with the account options.
                    removeSecurityView();
                    reset(null);
                } else {
                    Log.d("KnoxKeyguardViewHost", "checkAttempts(): failedPasswordAttempts max than maximumFailedPasswordsForDisable!!: DISABLING container");
                    this.mPm.adminLockPersona(UserHandle.myUserId(), null);
                    this.mContainerLocked = true;
                }
            } else if (this.mLockPolicy == 1003) {
                Log.d("KnoxKeyguardViewHost", "checkAttempts(): failedPasswordAttempts is more than 10 and no policy set Container will get locked. And only admin can remove the lock");
                this.mPm.adminLockPersona(UserHandle.myUserId(), null);
                this.mContainerLocked = true;
            }
            // Outside a secure folder the view is torn down and the user leaves. In kiosk mode,
            // outOfContainer() returns without leaving, so message 3 finishes the lock screen
            // directly 3000 ms later.
            if (!mIsSecureFolder) {
                Log.e("KnoxKeyguardViewHost", " resetting to 0 in checkAttempts calling FINISH");
                removeSecurityView();
                if (this.mIsKioskModeEnabled) {
                    this.mHandler.sendEmptyMessageDelayed(3, 3000L);
                } else {
                    outOfContainer();
                }
            }
        } else if (!mIsSecureFolder && this.mIsB2C && this.mCurrentLockType == 1 && this.mMaxAttempts - this.mTotalAttempts < 6) {
            String b2cStr = "";
            if (this.mMaxAttempts - this.mTotalAttempts < 5) {
                if (this.mTotalAttempts == this.mMaxAttempts - 1) {
                    b2cStr = String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_wipe_1), mContName, this.mMaxAttempts, mContName);
                } else {
                    b2cStr = String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_wipe_2), mContName, this.mMaxAttempts, mContName, this.mMaxAttempts - this.mTotalAttempts);
                }
                b2cStr = b2cStr + "\n\n";
            }
            String b2cMessage = b2cStr + String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_hint), this.mTotalAttempts);
            AlertDialog dialog = new AlertDialog.Builder(this.mContext, this.mDialogTheme).setTitle(R.string.alert).setMessage(b2cMessage).setNeutralButton(this.mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // OK moves the security view to stage 1; Cancel only closes the dialog.
                    mKeyguardSecurityView.setStage(1);
                }
            }).setNegativeButton(R.string.cancel, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mDialogShown = false;
                }
            }).create();
            if (!(this.mContext instanceof Activity)) {
                // This alert uses the keyguard dialog window type, unlike the system-alert type
                // used by the other dialogs here.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            }
            this.mDialogShown = true;
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (!mIsSecureFolder && this.mTotalAttempts == this.mMaxAttempts - 1) {
            if (this.mShowFingerView && this.mPm.getFingerCount() == 20) {
                if (!mIsTwoStepEnabled) {
                    Log.d("KnoxKeyguardViewHost", "awkward finger DIALOG");
                    if (this.mLockPolicy == 1000) {
                        String title = this.mContext.getString(R.string.finger_no_recognized);
                        String info = String.format(this.mContext.getString(R.string.finger_erase_attempt_left), 20, mContName, mContName, this.mMaxAttempts, mContName);
                        fingerShowDialog(title, info);
                    } else {
                        String title = this.mContext.getString(R.string.finger_no_recognized);
                        String info = String.format(this.mContext.getString(R.string.finger_attempt_left), 20, mContName, mContName, this.mMaxAttempts, mContName);
                        fingerShowDialog(title, info);
                    }
                    this.mPm.setIsFingerIdentifyFailed(true);
                    this.mKeyguardSecurityView.notifyFinish();
                    this.mMainLayout.removeAllViews();
                    // Re-reads whether the finger lockscreen is still active, so the rebuild may
                    // fall back to the credential view.
                    this.mShowFingerView = this.mPm.isFingerLockscreenActivated();
                    reset(null);
                }
            } else if (this.mLockPolicy == 1000) {
                if (this.mShowFingerView) {
                    ShowDialog(this.mContext.getResources().getString(R.string.finger_no_recognized), String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_wipe_1), mContName, this.mMaxAttempts, mContName));
                } else {
                    ShowDialog(this.mContext.getResources().getString(R.string.Warning), String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_wipe_1), mContName, this.mMaxAttempts, mContName));
                }
            } else if (this.mShowFingerView) {
                ShowDialog(this.mContext.getResources().getString(R.string.finger_no_recognized), String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_1), mContName, this.mMaxAttempts, mContName));
            } else {
                ShowDialog(this.mContext.getResources().getString(R.string.Warning), String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_1), mContName, this.mMaxAttempts, mContName));
            }
        } else if (!mIsSecureFolder && this.mMaxAttempts - this.mTotalAttempts < 5) {
            if (this.mShowFingerView && this.mPm.getFingerCount() == 20) {
                if (!mIsTwoStepEnabled) {
                    Log.d("KnoxKeyguardViewHost", "awkward finger DIALOG");
                    if (this.mLockPolicy == 1000) {
                        String title = this.mContext.getString(R.string.finger_no_recognized);
                        String info = String.format(this.mContext.getString(R.string.finger_erase_attempts_left), 20, mContName, mContName, this.mMaxAttempts, mContName, this.mMaxAttempts - this.mTotalAttempts);
                        fingerShowDialog(title, info);
                    } else {
                        String title = this.mContext.getString(R.string.finger_no_recognized);
                        String info = String.format(this.mContext.getString(R.string.finger_attempts_left), 20, mContName, mContName, this.mMaxAttempts, mContName, this.mMaxAttempts - this.mTotalAttempts);
                        fingerShowDialog(title, info);
                    }
                    this.mPm.setIsFingerIdentifyFailed(true);
                    // Locked like the other paths that add or drop window content.
                    synchronized (this) {
                        removeSecurityView();
                    }
                    this.mShowFingerView = this.mPm.isFingerLockscreenActivated();
                    reset(null);
                }
            } else if (this.mLockPolicy == 1000) {
                if (this.mShowFingerView) {
                    ShowDialog(this.mContext.getResources().getString(R.string.finger_no_recognized), String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_wipe_2), mContName, this.mMaxAttempts, mContName, this.mMaxAttempts - this.mTotalAttempts));
                } else {
                    ShowDialog(this.mContext.getResources().getString(R.string.Warning), String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_wipe_2), mContName, this.mMaxAttempts, mContName, this.mMaxAttempts - this.mTotalAttempts));
                }
            } else if (this.mShowFingerView) {
                ShowDialog(this.mContext.getResources().getString(R.string.finger_no_recognized), String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_2), mContName, this.mMaxAttempts, mContName, this.mMaxAttempts - this.mTotalAttempts));
            } else {
                ShowDialog(this.mContext.getResources().getString(R.string.Warning), String.format(this.mContext.getResources().getString(R.string.incorrect_dialog_2), mContName, this.mMaxAttempts, mContName, this.mMaxAttempts - this.mTotalAttempts));
            }
        } else if (!mIsSecureFolder && this.mShowFingerView) {
            this.mKsCallback.reportLimitBiometricView();
            Log.d("KnoxKeyguardViewHost", "report LimitBiometricView in fail case");
        }
    }

    /**
     * Gives the secure-folder flow the same success and failure handling as the security views.
     */
    protected void dismissKeyguardForSecureFolder(boolean authenticated, int lockType) {
        this.mKsCallback.dismiss(authenticated, lockType);
    }

    /**
     * Reset mode only returns to the lock view. Kiosk mode stays put silently, and lock-task mode
     * stays put with a toast. Otherwise PersonaManager is told about a back press, unless
     * mIsMoveToKnox or mIsFromNotification is set, and the lock screen is finished.
     */
    void outOfContainer() {
        if (this.resetmode) {
            this.resetmode = false;
            reset(null);
            return;
        }
        ActivityManager activityManager = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        Log.d("KnoxKeyguardViewHost", "LockTaskMode mode " + activityManager.isInLockTaskMode());
        if (this.mIsKioskModeEnabled || activityManager.isInLockTaskMode()) {
            if (this.mIsKioskModeEnabled) {
                Log.d("KnoxKeyguardViewHost", "Kiosk mode enabled. Ignoring switch");
                return;
            }
            Toast.makeText(this.mContext, R.string.lock_to_app_toast, Toast.LENGTH_LONG).show();
            Log.d("KnoxKeyguardViewHost", "LockTaskMode mode enabled. Ignoring switch");
            return;
        }
        if (!this.mIsMoveToKnox && !this.mIsFromNotification) {
            PersonaManager pm = (PersonaManager) this.mContext.getSystemService("persona");
            Log.i("KnoxKeyguardViewHost", " post back pressed " + UserHandle.myUserId());
            pm.onKeyguardBackPressed(UserHandle.myUserId());
        }
        finishLockScreen();
    }

    /**
     * Notifies KnoxKeyguardService with event flag 128, then clears session state and removes the
     * window. The view is detached before the window is removed, and the reference is nulled so
     * getView() can build a fresh one later.
     */
    void finishLockScreen() {
        Intent intent = new Intent(this.mContext, KnoxKeyguardService.class);
        intent.putExtra("KnoxKeyguardEventFlag", 128);
        this.mContext.startService(intent);
        Log.i("KnoxKeyguardViewHost", " finish lock screen");
        removeSecurityView();
        mToggleButton = null;
        this.mContainerLocked = false;
        this.mLocked = false;
        this.mIsSecondFactor = false;
        mIsFingerRegistration = false;
        // Clears the saved text and cursor so a later rotation restore cannot bring back old
        // input.
        sPassword = "";
        sCursor = 0;
        if (this.mAlertDialog != null && this.mAlertDialog.isShowing()) {
            this.mDialogShown = false;
            this.mAlertDialog.dismiss();
        }
        if (this.mAttemptsDialog != null && this.mAttemptsDialog.isShowing()) {
            this.mDialogShown = false;
            this.mAttemptsDialog.dismiss();
        }
        // The reset flag is consumed here; this method only logs the choice.
        if (this.mResetPersona) {
            Log.w("KnoxKeyguardViewHost", "Resetting container....");
            this.mResetPersona = false;
        } else {
            Log.w("KnoxKeyguardViewHost", "Not Resetting container....");
        }
        // Locked with getView(), so a rebuild cannot re-add the window halfway through removal.
        synchronized (this) {
            if (this.mKeyEventHandler != null) {
                this.mKeyEventHandler.removeView(this.mMainLayout);
                this.mWm.removeView(this.mKeyEventHandler);
                this.mKeyEventHandler = null;
            } else {
                Log.w("KnoxKeyguardViewHost", "finishLockScreen called with no keyguard showing");
            }
        }
        // The shared fingerprint dialog is dismissed last; the other two dialogs were handled
        // above.
        if (this.mDialog != null && this.mDialog.isShowing()) {
            this.mDialogShown = false;
            this.mDialog.dismiss();
        }
    }

    /**
     * Starts the settings activity that sets a new credential. Each branch sets mRequestCode for
     * onResetResult(), launches in a new cleared task and hides, but does not remove, this window.
     * The scrim is hidden at the end of every branch, including the early return.
     */
    protected void callChooseLockPassword() {
        // NUMERIC is the fallback only when mLockPatternUtils is null; otherwise the requested
        // quality comes from it.
        int requestedQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        if (this.mLockPatternUtils != null) {
            requestedQuality = this.mLockPatternUtils.getRequestedPasswordQuality(UserHandle.myUserId());
        }
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) this.mContext.getSystemService("enterprise_policy");
        PasswordPolicy mPwdPolicy = edm.getPasswordPolicy();
        // Multifactor enforcement first needs a fingerprint; an exposed hardware keypad sends the
        // user out of the container with a toast.
        if (this.mIsMultifactorAuthEnforced) {
            if (mCoveredKeypad) {
                Toast.makeText(this.mContext, String.format(this.mContext.getResources().getString(R.string.finger_attached_keypad), this.mContext.getResources().getString(R.string.Fingerprints), this.mContext.getResources().getString(R.string.Fingerprints)), Toast.LENGTH_SHORT).show();
                outOfContainer();
            }
            // When both iris and fingerprint are supported during a password reset, the system
            // SET_NEW_PASSWORD screen handles both, with request code 108.
            if (Utils.isSupportIris() && hasFingerprintFeature(this.mContext) && this.mResetPassword) {
                this.mRequestCode = 108;
                Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("fromKnoxKeyguard", true);
                try {
                    this.mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                getView().setVisibility(View.GONE);
            } else if (this.mFPM != null) {
                // With no finger enrolled, registration runs first with code 105. onResetResult()
                // then sets mOnMultifactorAuthEnforced and calls back here, which now takes a
                // non-multifactor branch.
                if (this.mFPM.getEnrolledFingers() == 0) {
                    if (!hasFingerprintFeature(this.mContext)) {
                        Log.d("KnoxKeyguardViewHost", "isHardwareDetected() of Fingerprint is FALSE.");
                        return;
                    }
                    // If enrolment cannot begin, a sensor-error dialog is shown and no activity
                    // starts.
                    boolean isFingerEnrolled = this.mFPM.notifyEnrollBegin();
                    if (isFingerEnrolled) {
                        Intent intent = new Intent();
                        intent.setClassName("com.android.settings", "com.android.settings.fingerprint.RegisterFingerprint");
                        intent.putExtra("fingerIndex", 1);
                        intent.putExtra("previousStage", "ChooseLockGeneric");
                        intent.putExtra("confirm_credentials", false);
                        intent.putExtra("is_knox", true);
                        intent.putExtra("is_reset_pwd", true);
                        intent.putExtra("skip_change_lock_type", true);
                        mIsFingerRegistration = true;
                        this.mRequestCode = 105;
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        try {
                            this.mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        getView().setVisibility(View.GONE);
                    } else {
                        String title = this.mContext.getString(R.string.fingerprint_attention);
                        String info = this.mContext.getString(R.string.fingerprint_error_message_sensor_error);
                        fingerShowDialog(title, info);
                    }
                } else {
                    Toast.makeText(this.mContext, this.mContext.getResources().getString(R.string.fingerprint_registered), Toast.LENGTH_SHORT).show();
                    this.mIsMultifactorAuthEnforced = false;
                    this.mOnMultifactorAuthEnforced = true;
                    callChooseLockPassword();
                }
            } else {
                Log.v("KnoxKeyguardViewHost", "Since mFPM is null, even if MultifactorEnforced, it doesn't work well");
            }
        } else if (isEnterpriseIdentityEnforced()) {
            Log.d("KnoxKeyguardViewHost", "ResetPassword: " + this.mResetPassword + "isEnterpriseIdentity: " + this.mLockPatternUtils.isEnterpriseIdentityLockSet(UserHandle.myUserId()));
            Intent intent = new Intent();
            intent.setAction("com.samsung.app.action.CHANGE_DEVICE_PASSWORD");
            intent.setClassName("com.android.settings", "com.android.settings.ChooseLockEnterpriseIdentity");
            this.mRequestCode = 106;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                this.mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            getView().setVisibility(View.GONE);
        } else if (this.mResetPassword && this.mLockPatternUtils.isEnterpriseIdentityLockSet(UserHandle.myUserId())) {
            Log.d("KnoxKeyguardViewHost", "ResetPassword: " + this.mResetPassword + "isEnterpriseIdentity: " + this.mLockPatternUtils.isEnterpriseIdentityLockSet(UserHandle.myUserId()));
            Intent intent = new Intent();
            intent.setAction("com.samsung.app.action.CHANGE_DEVICE_PASSWORD");
            intent.setClassName("com.android.settings", "com.android.settings.ChooseLockEnterpriseIdentity");
            this.mRequestCode = 106;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                this.mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            getView().setVisibility(View.GONE);
        } else if (this.mResetPattern && requestedQuality <= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING && mPwdPolicy != null && mPwdPolicy.getRequiredPwdPatternRestrictions(true) == null) {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.ChooseLockPattern");
            intent.putExtra("key_lock_method", "pattern");
            intent.putExtra("confirm_credentials", false);
            this.mRequestCode = 102;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                this.mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            getView().setVisibility(View.GONE);
        } else if (this.mActiveQuality == 397312 && !this.mOnMultifactorAuthEnforced) {
            this.mRequestCode = 101;
            Intent intent = new Intent();
            intent.putExtra("knoxEnforcePassword", true);
            intent.putExtra("isFromKnoxFingerRegistered", true);
            if (FingerprintManager.getSensorType() == 2) {
                if (requestedQuality < DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
                    requestedQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                }
                intent.setClassName("com.android.settings", "com.android.settings.ChooseLockPassword");
                intent.putExtra("lockscreen.password_type", requestedQuality);
                if (requestedQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                    intent.putExtra("lockscreen.password_min_nonletter", mPasswordMinNonLetter);
                    intent.putExtra("lockscreen.password_min", mPasswordMinLength);
                    intent.putExtra("lockscreen.password_min_uppercase", mPasswordMinUpperCase);
                    intent.putExtra("lockscreen.password_min_lowercase", mPasswordMinLowerCase);
                    intent.putExtra("lockscreen.password_min_symbols", mPasswordMinSymbols);
                    intent.putExtra("lockscreen.password_min_numeric", mPasswordMinNumeric);
                    intent.putExtra("lockscreen.password_min_letters", mPasswordMinLetters);
                }
                intent.putExtra("confirm_credentials", false);
                // The old password is sent only when a change is requested with a minimum
                // changed-character count, and only if an entry field exists.
                if (isOldPasswordNeeded() && sEntry != null) {
                    intent.putExtra("lockscreen.password_old", sEntry.getText().toString());
                }
                Log.d("KnoxKeyguardViewHost", "call ChooseLockPassword with quality: 0x " + Integer.toHexString(requestedQuality));
            } else {
                intent.setClassName("com.android.settings", "com.android.settings.fingerprint.FingerprintPassword");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                this.mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            getView().setVisibility(View.GONE);
        } else {
            // An existing ALPHABETIC-or-higher credential is never replaced by a weaker type. For
            // example, active ALPHANUMERIC with requested NUMERIC or NUMERIC_COMPLEX becomes
            // ALPHABETIC.
            if (this.mActiveQuality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC && requestedQuality < DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
                requestedQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
            }
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.ChooseLockPassword");
            intent.putExtra("lockscreen.password_type", requestedQuality);
            // Only COMPLEX passes the detailed minimums; for other types the settings screen
            // applies its own rules.
            if (requestedQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
                intent.putExtra("lockscreen.password_min_nonletter", mPasswordMinNonLetter);
                intent.putExtra("lockscreen.password_min", mPasswordMinLength);
                intent.putExtra("lockscreen.password_min_uppercase", mPasswordMinUpperCase);
                intent.putExtra("lockscreen.password_min_lowercase", mPasswordMinLowerCase);
                intent.putExtra("lockscreen.password_min_symbols", mPasswordMinSymbols);
                intent.putExtra("lockscreen.password_min_numeric", mPasswordMinNumeric);
                intent.putExtra("lockscreen.password_min_letters", mPasswordMinLetters);
            }
            intent.putExtra("confirm_credentials", false);
            if (isOldPasswordNeeded() && sEntry != null) {
                intent.putExtra("lockscreen.password_old", sEntry.getText().toString());
            }
            Log.d("KnoxKeyguardViewHost", "call ChooseLockPassword with quality: 0x" + Integer.toHexString(requestedQuality));
            this.mRequestCode = 101;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                this.mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            getView().setVisibility(View.GONE);
        }
        this.mPm.hideScrim();
    }

    protected void setExtraLocktype(int bioType) {
        // Stores the two-step biometric choice; onResetResult() applies it only on devices with
        // both iris and fingerprint support.
        this.mSelectedBioLockTypeFromTwoStep = bioType;
    }

    /**
     * Three outcomes. Result 1 for codes 101, 102, 106 or 108 completes the change and unlocks. A
     * cancel of 101 or 102 while enforced with a change timeout postpones and unlocks. Everything
     * else goes through the fallback chain.
     */
    protected void onResetResult(int resultCode) {
        Log.d("KnoxKeyguardViewHost", "requestCode : " + this.mRequestCode + "\nresultCode : " + resultCode + "\nIsEnforced : " + this.mIsEnforced + "\nonPasswordChangeTimeout : " + this.mOnPasswordChangeTimeout);
        if ((this.mRequestCode == 101 && resultCode == 1) || ((this.mRequestCode == 102 && resultCode == 1) || ((this.mRequestCode == 108 && resultCode == 1) || (this.mRequestCode == 106 && resultCode == 1)))) {
            Log.d("KnoxKeyguardViewHost", "onActivityResult: call enableLauncher after chooseLockPassword");
            // Marks the change done only when it was enforced, so notifyUnlock() clears the
            // request attributes and the policy value.
            if (this.mIsEnforced) {
                this.mIsPasswordChangeRequestPerformed = true;
            }
            // Completing the multifactor flow turns on the two-step setting for this user.
            if (this.mOnMultifactorAuthEnforced || this.mIsMultifactorAuthEnforced) {
                Settings.System.putIntForUser(this.mContext.getContentResolver(), "knox_finger_print_plus", 1, UserHandle.myUserId());
            }
            // Updates the biometric lock settings to match what was set up: fingerprint quality
            // keeps the fingerprint lockscreen as a supplement; an iris lock sets iris; devices
            // with both apply the two-step choice; otherwise fingerprint is turned off.
            if (this.mActiveQuality == 397312 && !this.mOnMultifactorAuthEnforced && !this.mIsMultifactorAuthEnforced) {
                this.mPm.setIsFingerAsSupplement(UserHandle.myUserId(), true);
                this.mLockPatternUtils.setFingerPrintLockscreen(true, UserHandle.myUserId());
            } else if (isIrisLockScreen() && !this.mIsMultifactorAuthEnforced) {
                this.mLockPatternUtils.setBiometricLockscreen(16, 1, UserHandle.myUserId());
                this.mPm.setIsFingerAsSupplement(UserHandle.myUserId(), false);
            } else if (Utils.isSupportIris() && hasFingerprintFeature(this.mContext)) {
                if (this.mSelectedBioLockTypeFromTwoStep == 2) {
                    this.mLockPatternUtils.setBiometricLockscreen(16, 1, UserHandle.myUserId());
                    this.mLockPatternUtils.setFingerPrintLockscreen(0, UserHandle.myUserId());
                } else if (this.mSelectedBioLockTypeFromTwoStep == 1) {
                    this.mLockPatternUtils.setFingerPrintLockscreen(1, UserHandle.myUserId());
                    this.mLockPatternUtils.removeBiometricLockscreen(16, UserHandle.myUserId());
                } else {
                    Log.d("KnoxKeyguardViewHost", "nothing when getting bio locktype");
                    this.mLockPatternUtils.setFingerPrintLockscreen(0, UserHandle.myUserId());
                    this.mLockPatternUtils.removeBiometricLockscreen(16, UserHandle.myUserId());
                }
                this.mPm.setIsFingerAsSupplement(UserHandle.myUserId(), false);
            } else {
                this.mPm.setIsFingerAsSupplement(UserHandle.myUserId(), false);
                this.mLockPatternUtils.setFingerPrintLockscreen(false, UserHandle.myUserId());
            }
            notifyUnlock();
        } else if ((this.mRequestCode != 101 && this.mRequestCode != 102) || resultCode != Activity.RESULT_CANCELED || !this.mIsEnforced || !this.mOnPasswordChangeTimeout) {
            // Fingerprint registration finished, so the flow continues to the credential step with
            // the multifactor flags flipped.
            if (this.mRequestCode == 105 && resultCode == Activity.RESULT_OK) {
                this.mIsMultifactorAuthEnforced = false;
                this.mOnMultifactorAuthEnforced = true;
                callChooseLockPassword();
            } else if (this.mRequestCode == 106 && resultCode == 107 && this.mIsEnforced) {
                this.mIsPasswordChangeRequestPerformed = false;
                this.mIsPasswordChangeRequestPostponed = true;
                this.mIsEnterpriseIDLegitimatePostpone = true;
                notifyUnlock();
                Log.d("KnoxKeyguardViewHost", "onActivityResult: Network reson:The Enterprise ID will enforced next unlock time");
            } else if (mIsSecureFolder && resultCode != Activity.RESULT_OK) {
                if (this.mTotalAttempts >= this.mMaxAttempts) {
                    callSamsungAccountConfirmationPage(false);
                } else {
                    callSamsungAccountConfirmationPage(true);
                }
            } else if (this.mIsKioskModeEnabled) {
                Log.d("KnoxKeyguardViewHost", "onActivityResult: Kiosk mode enabled. Ignoring switch, restart keyguard");
                reset(null);
            } else {
                Log.d("KnoxKeyguardViewHost", "onActivityResult: call switchPersona after chooseLockPassword");
                outOfContainer();
            }
        } else {
            // Postponement unlocks now; notifyUnlock()'s postponed branch then clears the
            // change-request attributes.
            this.mIsPasswordChangeRequestPerformed = false;
            this.mIsPasswordChangeRequestPostponed = true;
            notifyUnlock();
            Log.d("KnoxKeyguardViewHost", "onActivityResult: call enableLauncher after pwd change postpone");
        }
    }

    /**
     * Sets the heading and, when accessibility is on, announces the same text. mHeading1 must
     * already be bound by initKeyguardView().
     */
    private void setTextToHeading1(String text) {
        this.mHeading1.setText(text);
        if (this.mAccessibilityManager != null && this.mAccessibilityManager.isEnabled()) {
            AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            e.getText().clear();
            e.getText().add(text);
            this.mAccessibilityManager.sendAccessibilityEvent(e);
        }
    }

    /**
     * Fills the main layout around a new security view. It sets header visibility, the toggle, the
     * two-step step markers, the emergency link, background and logo, then binds the security view
     * to mKsCallback and wires heading2. It needs the static views bound by getViewId() and
     * returns early with no persona snapshot.
     */
    protected void initKeyguardView(View keyguardView) {
        int callLinkId;
        KnoxConfigurationType knoxConfigurationType = KnoxContainerManager.getConfigurationType(UserHandle.myUserId());
        if (this.personaInfo == null) {
            Log.e("KnoxKeyguardViewHost", "Uninitialized KnoxKeyguardView!");
            return;
        }
        mKnoxLogo.setVisibility(View.VISIBLE);
        if (mIrisView != null) {
            mIrisView.setVisibility(View.VISIBLE);
            Log.d("KnoxKeyguardViewHost", "mIrisView.setVisibility(View.VISIBLE); on initKeyguardView");
        }
        if (this.mKnoxTitle != null) {
            this.mKnoxTitle.setVisibility(View.VISIBLE);
        }
        if (mKnoxTitleText != null) {
            mKnoxTitleText.setVisibility(View.VISIBLE);
        }
        // The keypad pattern layout hides the logo and both title views.
        if (this.mCurrentLockType == 4 && mCoveredKeypad) {
            mKnoxLogo.setVisibility(View.GONE);
            if (this.mKnoxTitle != null) {
                this.mKnoxTitle.setVisibility(View.GONE);
            }
            if (mKnoxTitleText != null) {
                mKnoxTitleText.setVisibility(View.GONE);
            }
        }
        ImageView knoxStep1 = (ImageView) getMainView().findViewById(R.id.knoxStep1);
        ImageView knoxStep2 = (ImageView) getMainView().findViewById(R.id.knoxStep2);
        ImageView knoxTag = (ImageView) getMainView().findViewById(R.id.knoxTag);
        Log.d("KnoxKeyguardViewHost", "initKeyguardView() mIsFingerAsSupplement : " + this.mIsFingerAsSupplement);
        // The toggle appears for a supplementary finger view and for the iris view.
        if (this.mActiveQuality == 397312 && this.mShowFingerView && this.mIsFingerAsSupplement) {
            setToggleView();
        }
        if (mIrisViewState == IrisViewState.IRIS) {
            setToggleView();
        }
        // Step 1 shows during the first factor and step 2 during the second; without two-step both
        // are hidden.
        if (mIsTwoStepEnabled) {
            if (!this.mIsSecondFactor) {
                knoxStep1.setVisibility(View.VISIBLE);
                knoxStep2.setVisibility(View.GONE);
            } else {
                knoxStep1.setVisibility(View.GONE);
                knoxStep2.setVisibility(View.VISIBLE);
            }
        } else {
            knoxStep1.setVisibility(View.GONE);
            knoxStep2.setVisibility(View.GONE);
        }
        // The emergency link appears only in kiosk mode on voice-capable devices whose IMS type is
        // not "Softphone"; biometric views use their own link id.
        if (this.mIsKioskModeEnabled && Utils.isVoiceCapable(this.mContext) && !"Softphone".equals(CSC_IMS_MDM_TYPE)) {
            if (this.mShowFingerView || mIrisViewState == IrisViewState.IRIS) {
                callLinkId = R.id.emergencyCall_finger;
            } else {
                switch (this.mActiveQuality) {
                    case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                    case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                    case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
                    default:
                        callLinkId = R.id.emergencyCall_password;
                        break;
                }
            }
            TextView callLink = (TextView) this.mMainLayout.findViewById(callLinkId);
            if (callLink != null) {
                callLink.setVisibility(View.VISIBLE);
                callLink.bringToFront();
                callLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Log.d("KnoxKeyguardViewHost", "EmergencyCall button is clicked.... ");
                            // During a call the in-call screen is brought up; otherwise the
                            // emergency dialer starts as user 0.
                            if (getTelecomManager() != null && getTelecomManager().isInCall()) {
                                getTelecomManager().showInCallScreen(false);
                            } else {
                                Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                MultiWindowStyle style = new MultiWindowStyle(0);
                                style.setOption(136314880, true);
                                mContext.startActivityAsUser(intent, new UserHandle(0));
                            }
                        } catch (ActivityNotFoundException e) {
                            Log.d("KnoxKeyguardViewHost", "ActivityNotFoundException " + e);
                        }
                    }
                });
            }
        }
        this.mKeyguardBackground = (ImageView) this.mMainLayout.findViewById(R.id.knoxBG);
        UserManager um = (UserManager) this.mContext.getSystemService(Context.USER_SERVICE);
        UserInfo ui = um.getUserInfo(this.personaInfo.id);
        // Falls back to "KNOX" when the user record or its name is missing; the name then picks
        // the branding below.
        String knoxName = "KNOX";
        try {
            if (ui != null && ui.name != null) {
                knoxName = ui.name;
            }
            // Background drawables are looked up by name in the setup-wizard client package's
            // resources for user 0.
            Resources packageResources = this.mContext.getPackageManager().getResourcesForApplicationAsUser("com.sec.knox.knoxsetupwizardclient", 0);
            if (ui != null) {
                // EC containers use their own icon, plus optional wallpaper and name icon read
                // from configured file paths. A failed image is skipped without stopping the
                // others.
                if (this.mPm.isECContainer(this.personaInfo.id)) {
                    Log.e("KnoxKeyguardViewHost", "isECContainer is true ");
                    knoxTag.setVisibility(View.GONE);
                    byte[] icon = this.mPm.getECIcon(this.personaInfo.id);
                    Drawable iconImage = null;
                    if (icon != null) {
                        iconImage = new BitmapDrawable(this.mContext.getResources(), BitmapFactory.decodeByteArray(icon, 0, icon.length));
                    }
                    if (knoxConfigurationType != null) {
                        String path = knoxConfigurationType.getCustomLockScreenWallpaper();
                        Log.e("KnoxKeyguardViewHost", "lockscreen image path-" + path);
                        if (path != null) {
                            try {
                                byte[] bg = readECFile(path);
                                if (bg != null) {
                                    Drawable bgImage = new BitmapDrawable(this.mContext.getResources(), BitmapFactory.decodeByteArray(bg, 0, bg.length));
                                    Log.e("KnoxKeyguardViewHost", "lockscreenbgimage not null ");
                                    this.mKeyguardBackground.setImageDrawable(bgImage);
                                    this.mKeyguardBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (knoxConfigurationType != null) {
                        String nameIconPath = knoxConfigurationType.getCustomizedContainerNameIcon();
                        Log.e("KnoxKeyguardViewHost", "NameIcon image path-" + nameIconPath);
                        if (nameIconPath != null) {
                            try {
                                byte[] nameIconBytes = readECFile(nameIconPath);
                                if (nameIconBytes != null) {
                                    Drawable nameIconDrawable = new BitmapDrawable(this.mContext.getResources(), BitmapFactory.decodeByteArray(nameIconBytes, 0, nameIconBytes.length));
                                    Log.e("KnoxKeyguardViewHost", "Nameicon not null ");
                                    this.mKnoxTitle.setImageDrawable(nameIconDrawable);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mKnoxLogo.setImageDrawable(iconImage);
                } else if ("KNOX".equals(knoxName)) {
                    int resid = packageResources.getIdentifier("knox_bg_01", "drawable", "com.sec.knox.knoxsetupwizardclient");
                    Drawable root_background = packageResources.getDrawable(resid);
                    this.mKeyguardBackground.setImageDrawable(root_background);
                    this.mKeyguardBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    this.myKNOXName = this.mPm.getKnoxNameChangedAsUser(UserHandle.myUserId());
                    if (this.myKNOXName != null && this.mKnoxTitle != null) {
                        this.mKnoxTitle.setImageResource(R.drawable.myknox_img_logo);
                    }
                    mKnoxLogo.setImageResource(R.drawable.knox_shield_img_00);
                    if (mIrisView != null) {
                        mIrisView.setImageResource(R.drawable.tw_ab_transparent_dark_holo);
                        Log.d("KnoxKeyguardViewHost", "mIrisView.setImageResource(R.drawable.tw_ab_transparent_dark_holo);");
                    }
                    knoxTag.setVisibility(View.GONE);
                } else if ("KNOX II".equals(knoxName)) {
                    int resid = packageResources.getIdentifier("knox_bg_02", "drawable", "com.sec.knox.knoxsetupwizardclient");
                    Drawable root_background = packageResources.getDrawable(resid);
                    this.mKeyguardBackground.setImageDrawable(root_background);
                    this.mKeyguardBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    this.myKNOXName = this.mPm.getKnoxNameChangedAsUser(UserHandle.myUserId());
                    if (this.myKNOXName != null && this.mKnoxTitle != null) {
                        this.mKnoxTitle.setImageResource(R.drawable.myknox_img_logo);
                        knoxTag.setVisibility(View.GONE);
                    } else {
                        knoxTag.setVisibility(View.VISIBLE);
                    }
                    mKnoxLogo.setImageResource(R.drawable.knox_shield_img_01);
                    if (mIrisView != null) {
                        mIrisView.setImageResource(R.drawable.tw_ab_transparent_dark_holo);
                        Log.d("KnoxKeyguardViewHost", "mIrisView.setImageResource(R.drawable.tw_ab_transparent_dark_holo);");
                    }
                } else if (this.personaInfo.isSecureFolder) {
                    int resid = packageResources.getIdentifier("sf_bg", "drawable", "com.sec.knox.knoxsetupwizardclient");
                    Drawable root_background = packageResources.getDrawable(resid);
                    this.mKeyguardBackground.setImageDrawable(root_background);
                    this.mKeyguardBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    this.myKNOXName = this.mPm.getKnoxNameChangedAsUser(UserHandle.myUserId());
                    mKnoxLogo.setImageResource(R.drawable.sf_folder_image);
                    knoxTag.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.d("KnoxKeyguardViewHost", "exception:" + e);
            e.printStackTrace();
        }
        // Only a KnoxKeyguardSecurityView can report results; any other view sends the user out of
        // the container.
        if (!(keyguardView instanceof KnoxKeyguardSecurityView)) {
            Log.e("KnoxKeyguardViewHost", "casting error");
            outOfContainer();
            return;
        }
        KnoxKeyguardSecurityView securityView = (KnoxKeyguardSecurityView) keyguardView;
        this.mKeyguardSecurityView = securityView;
        this.mKeyguardSecurityView.setKeyguardCallback(this.mKsCallback);
        this.mKeyguardSecurityView.setLockPatternUtils(this.mLockPatternUtils);
        this.mHeading1 = this.mKeyguardSecurityView.getHeading1();
        // If the quick-unlock attribute is set, its notice replaces the heading text.
        if (this.personaInfo != null && this.mPm != null) {
            Log.d("KnoxKeyguardViewHost", "personaInfo.id: " + this.personaInfo.id);
            boolean isDisplayNotAvailable = this.mPm.getStateManager(this.personaInfo.id).isAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE);
            Log.d("KnoxKeyguardViewHost", "isDisplayNotAvailable: " + isDisplayNotAvailable);
            if (isDisplayNotAvailable) {
                Log.d("KnoxKeyguardViewHost", "display quick unlock not available text.");
                setTextToHeading1(this.mContext.getString(R.string.quick_unlock_not_available));
            }
        }
        TextView heading2 = this.mKeyguardSecurityView.getHeading2();
        if (mIsSecureFolder && heading2 != null) {
            heading2.setVisibility(View.GONE);
        }
        // For user-managed containers, heading2 starts the account check when an account exists
        // and is hidden otherwise. Other containers, and a missing configuration, make heading2
        // open the portal dialog only when the container was renamed, and hide it otherwise.
        if (knoxConfigurationType != null) {
            if (knoxConfigurationType.isUserManaged()) {
                this.mSaccount = this.mPm.getPersonaSamsungAccount(this.mContext.getUserId());
                if (heading2 != null) {
                    if (!"".equals(this.mSaccount)) {
                        heading2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkSAccount(mSaccount, mCallback);
                            }
                        });
                    } else if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                }
            } else if (heading2 != null) {
                if (this.myKNOXName != null) {
                    heading2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showConfirmUnuseDialog(101);
                        }
                    });
                } else if (heading2 != null) {
                    heading2.setVisibility(View.GONE);
                }
            }
        } else {
            Log.v("KnoxKeyguardViewHost", "knoxConfigurationType is null");
            if (heading2 != null) {
                if (this.myKNOXName != null) {
                    heading2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showConfirmUnuseDialog(101);
                        }
                    });
                } else if (heading2 != null) {
                    heading2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the locked screen with no security view and no callback, so only its buttons act. The
     * emergency link follows the kiosk rule, and a secure folder gets account options. Branding
     * follows initKeyguardView(), and the main layout is added to the window at the end.
     */
    protected void initKeyguardLockedView() {
        KnoxConfigurationType knoxConfigurationType = KnoxContainerManager.getConfigurationType(UserHandle.myUserId());
        if (this.mIsKioskModeEnabled && Utils.isVoiceCapable(this.mContext)) {
            TextView callLink = (TextView) this.mMainLayout.findViewById(R.id.emergencyCall_finger);
            if (callLink != null) {
                callLink.setVisibility(View.VISIBLE);
                callLink.bringToFront();
                callLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Log.d("KnoxKeyguardViewHost", "EmergencyCall button is clicked.... ");
                            if (getTelecomManager() == null) {
                            }
                            Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            MultiWindowStyle style = new MultiWindowStyle(0);
                            style.setOption(136314880, true);
                            mContext.startActivityAsUser(intent, new UserHandle(0));
                        } catch (ActivityNotFoundException e) {
                            Log.d("KnoxKeyguardViewHost", "ActivityNotFoundException " + e);
                        }
                    }
                });
            }
        }
        mKnoxLogo = (ImageView) getMainView().findViewById(R.id.knoxLogo);
        this.mKnoxTitle = (ImageView) getMainView().findViewById(R.id.knoxTitle);
        mKnoxTitleText = (TextView) getMainView().findViewById(R.id.knoxTitleText);
        this.mKeyguardBackground = (ImageView) getMainView().findViewById(R.id.knoxBG);
        this.mKeyguardBackground.setVisibility(View.VISIBLE);
        mKnoxLogo.setVisibility(View.VISIBLE);
        if (this.mKnoxTitle != null) {
            this.mKnoxTitle.setVisibility(View.VISIBLE);
        }
        TextView lockedText = (TextView) getMainView().findViewById(R.id.knox_locked);
        TextView lockedNoticeText = (TextView) getMainView().findViewById(R.id.knox_locked_notice);
        TextView accountBtn = (TextView) getMainView().findViewById(R.id.go_to_ssaccount);
        TextView lockedBtn = (TextView) getMainView().findViewById(R.id.knox_locked_bottom_btn);
        ImageView accountImg = (ImageView) getMainView().findViewById(R.id.samsung_account_img);
        if (lockedText != null) {
            lockedText.setVisibility(View.VISIBLE);
        }
        if (lockedNoticeText != null) {
            lockedNoticeText.setVisibility(View.VISIBLE);
            if (mIsSecureFolder) {
                if (accountBtn != null && lockedBtn != null) {
                    accountBtn.setVisibility(View.VISIBLE);
                    lockedBtn.setVisibility(View.VISIBLE);
                    this.mSaccount = this.mPm.getPersonaSamsungAccount(this.mContext.getUserId());
                    // If the registered account still matches the first device account, its name
                    // and icon are shown and Confirm opens the bridge. Otherwise the account text
                    // becomes an underlined link to the bridge and the bottom button leaves.
                    if (isUnchangedSaccountID(this.mSaccount)) {
                        lockedNoticeText.setText(this.mContext.getString(R.string.keyguard_locked_reset_unchanged_account_b2c));
                        accountBtn.setText(this.mSaccount);
                        accountBtn.setTextColor(this.mContext.getResources().getColor(R.color.themeDefaultTextColor, null));
                        if (accountImg != null) {
                            PackageManager pm = this.mContext.getPackageManager();
                            try {
                                Drawable drawable = pm.getDrawable(this.mSamsungAccountPackageName, pm.getApplicationInfo(this.mSamsungAccountPackageName, 0).icon, null);
                                accountImg.setImageDrawable(drawable);
                                accountImg.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                Log.d("KnoxKeyguardViewHost", "exception:" + e);
                                e.printStackTrace();
                            }
                        }
                        lockedBtn.setText(R.string.confirm);
                        lockedBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callSamsungAccountConfirmationPage(true);
                            }
                        });
                    } else {
                        lockedNoticeText.setText(this.mContext.getString(R.string.keyguard_locked_reset_changed_account_b2c, this.mSaccount));
                        accountBtn.setPaintFlags(accountBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        accountBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callSamsungAccountConfirmationPage(true);
                            }
                        });
                        lockedBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                outOfContainer();
                            }
                        });
                    }
                }
                this.mDivider = (ImageView) getMainView().findViewById(R.id.divder);
                if (this.mDivider != null) {
                    this.mDivider.setVisibility(View.VISIBLE);
                }
            }
        }
        UserManager um = (UserManager) this.mContext.getSystemService(Context.USER_SERVICE);
        UserInfo ui = um.getUserInfo(this.personaInfo.id);
        try {
            String knoxName = "KNOX";
            if (ui != null && ui.name != null) {
                knoxName = ui.name;
            }
            Resources packageResources = this.mContext.getPackageManager().getResourcesForApplicationAsUser("com.sec.knox.knoxsetupwizardclient", 0);
            // Same branding rules as initKeyguardView(), except that "KNOX" and other
            // non-secure-folder names use the lockscreen icon variants, and unknown names default
            // to the second background.
            if (ui != null) {
                if (this.mPm.isECContainer(this.personaInfo.id)) {
                    Log.e("KnoxKeyguardViewHost", "isECContainer is true ");
                    byte[] icon = this.mPm.getECIcon(this.personaInfo.id);
                    Drawable iconImage = new BitmapDrawable(this.mContext.getResources(), BitmapFactory.decodeByteArray(icon, 0, icon.length));
                    if (knoxConfigurationType != null) {
                        String path = knoxConfigurationType.getCustomLockScreenWallpaper();
                        Log.e("KnoxKeyguardViewHost", "lockscreen image path-" + path);
                        if (path != null) {
                            try {
                                byte[] bg = readECFile(path);
                                if (bg != null) {
                                    Drawable bgImage = new BitmapDrawable(this.mContext.getResources(), BitmapFactory.decodeByteArray(bg, 0, bg.length));
                                    Log.e("KnoxKeyguardViewHost", "lockscreenbgimage !null ");
                                    this.mKeyguardBackground.setImageDrawable(bgImage);
                                    this.mKeyguardBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (knoxConfigurationType != null) {
                        String nameIconPath = knoxConfigurationType.getCustomizedContainerNameIcon();
                        Log.e("KnoxKeyguardViewHost", "NameIcon image path-" + nameIconPath);
                        if (nameIconPath != null) {
                            try {
                                byte[] nameIconBytes = readECFile(nameIconPath);
                                if (nameIconBytes != null) {
                                    Drawable nameIconDrawable = new BitmapDrawable(this.mContext.getResources(), BitmapFactory.decodeByteArray(nameIconBytes, 0, nameIconBytes.length));
                                    Log.e("KnoxKeyguardViewHost", "Nameicon !null ");
                                    if (this.mKnoxTitle != null) {
                                        this.mKnoxTitle.setImageDrawable(nameIconDrawable);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mKnoxLogo.setImageDrawable(iconImage);
                } else if ("KNOX".equals(knoxName)) {
                    int resid = packageResources.getIdentifier("knox_bg_01", "drawable", "com.sec.knox.knoxsetupwizardclient");
                    Drawable root_background = packageResources.getDrawable(resid);
                    this.mKeyguardBackground.setImageDrawable(root_background);
                    this.mKeyguardBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mKnoxLogo.setImageResource(R.drawable.knox_ic_lockscreen_00);
                } else if (this.personaInfo.isSecureFolder) {
                    int resid = packageResources.getIdentifier("sf_bg", "drawable", "com.sec.knox.knoxsetupwizardclient");
                    Drawable root_background = packageResources.getDrawable(resid);
                    this.mKeyguardBackground.setImageDrawable(root_background);
                    this.mKeyguardBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    this.myKNOXName = this.mPm.getKnoxNameChangedAsUser(UserHandle.myUserId());
                    mKnoxLogo.setImageResource(R.drawable.sf_folder_image);
                } else {
                    int resid = packageResources.getIdentifier("knox_bg_02", "drawable", "com.sec.knox.knoxsetupwizardclient");
                    Drawable root_background = packageResources.getDrawable(resid);
                    this.mKeyguardBackground.setImageDrawable(root_background);
                    this.mKeyguardBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    this.myKNOXName = this.mPm.getKnoxNameChangedAsUser(UserHandle.myUserId());
                    mKnoxLogo.setImageResource(R.drawable.knox_ic_lockscreen_01);
                }
            }
        } catch (Exception e) {
            Log.d("KnoxKeyguardViewHost", "exception:" + e);
            e.printStackTrace();
        }
        // Adds the layout to the window and shows it; callers inflate a fresh mMainLayout first so
        // it has no parent.
        getView().addView(this.mMainLayout);
        getView().setVisibility(View.VISIBLE);
    }

    /**
     * Reads the enterprise identity enforcement flag from the container password policy. A missing
     * manager, a SecurityException or a null config each give false.
     */
    private boolean isEnterpriseIdentityEnforced() {
        boolean ret = false;
        AuthenticationConfig authConfig;
        try {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            if (ekm == null) {
                Log.d("KnoxKeyguardViewHost", "ekm is null");
                return false;
            }
            KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(this.mContext, UserHandle.myUserId());
            authConfig = containerMgr.getPasswordPolicy().getEnterpriseIdentityAuthentication();
        } catch (SecurityException e) {
            Log.d("KnoxKeyguardViewHost", "SecurityException: " + e);
            return false;
        }
        if (authConfig != null && authConfig.getEnforceEnterpriseIdentityLock()) {
            ret = true;
        }
        Log.d("KnoxKeyguardViewHost", "isEnterpriseIdentityEnforced : " + ret);
        return ret;
    }

    /**
     * Opens myKNOXurl in a new task as user 0; a missing handler only prints the stack trace.
     */
    private void launchMyKnoxPortal() {
        Log.d("KnoxKeyguardViewHost", "launchMyKnoxPortal");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(this.myKNOXurl));
        try {
            this.mContext.startActivityAsUser(intent, new UserHandle(0));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters reset mode. It inflates a new main layout, switches the window to input-enabled
     * params, adds the account-password view bound to mKsCallback, hides the header and raises the
     * keyboard. That view's results come back through dismiss() as lock types 7 and 8, and Cancel
     * returns to the lock view.
     */
    private void confirm_Password() {
        Log.d("KnoxKeyguardViewHost", "confirm password");
        this.resetmode = true;
        if (this.personaInfo != null && this.personaInfo.isSecureFolder) {
            this.mMainLayout = (RelativeLayout) View.inflate(this.mContext, R.layout.activity_main_b2c, null);
        } else {
            this.mMainLayout = (RelativeLayout) View.inflate(this.mContext, R.layout.activity_main, null);
        }
        WindowManager.LayoutParams lp = getLayoutParams(true, false, null, true);
        this.mWm.updateViewLayout(getView(), lp);
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.reset_password_activity, null);
        this.mKeyguardSecurityView = (KnoxKeyguardSecurityView) view;
        this.mKeyguardSecurityView.setKeyguardCallback(this.mKsCallback);
        this.mMainLayout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mKnoxLogo.setVisibility(View.GONE);
        if (mIrisView != null) {
            mIrisView.setVisibility(View.GONE);
            Log.d("KnoxKeyguardViewHost", "mIrisView.setVisibility(View.GONE);");
        }
        if (mKnoxTitleText != null) {
            mKnoxTitleText.setVisibility(View.GONE);
        }
        getView().addView(this.mMainLayout);
        getView().setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.mMainLayout.findViewById(R.id.textFieldVerifyAcountPassword), 0);
        LinearLayout btnPrev = (LinearLayout) this.mMainLayout.findViewById(R.id.sabtn_cancel);
        LinearLayout layout = (LinearLayout) this.mMainLayout.findViewById(R.id.button_layout);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMainLayout.findViewById(R.id.textFieldVerifyAcountPassword).getWindowToken(), 0);
                resetmode = false;
                reset(null);
            }
        });
    }

    /**
     * On tablets this flags a rotation. In reset mode it only rebuilds the confirmation view.
     * Otherwise it saves the typed text, swaps in a new window, rebuilds through reset(extras) and
     * re-shows the attempt count when text was saved.
     */
    public void handleConfigurationChanged(Intent extras, Configuration newConfig) {
        if (Utils.isTablet(this.mContext)) {
            Log.d("KnoxKeyguardViewHost", "handleConfigurationChanged, rotate");
            sRotate = true;
        }
        if (this.resetmode) {
            confirm_Password();
        } else {
            if (sEntry != null) {
                sPassword = sEntry.getText().toString();
                sCursor = sEntry.getSelectionStart();
            }
            if (this.mKeyguardSecurityView != null) {
                // The new window is added before the old one is removed, so the keyguard never
                // disappears during the swap.
                RelativeLayout tempKeyEventHandler = this.mKeyEventHandler;
                this.mKeyEventHandler = new KnoxKeyguardEventHandler(this.mContext, this);
                this.mKeyguardSecurityView.notifyFinish();
                this.mWm.addView(this.mKeyEventHandler, getLayoutParams(true, false, null, false));
                this.mWm.removeView(tempKeyEventHandler);
                reset(extras);
            }
            if (sPassword != null && !sPassword.equalsIgnoreCase("")) {
                this.mKsCallback.showAttempts();
            }
            sRotate = false;
        }
    }

    /**
     * Reads and clears the entry. A correct backup PIN shows the stored hint (when there is one)
     * and returns the view to stage 0; a wrong PIN only updates the heading. The attempt counter
     * is not touched.
     */
    private void verifyRecoveryPin() {
        String inputPin = sEntry.getText().toString();
        sEntry.setText("");
        if (this.mPm.verifyKnoxBackupPin(UserHandle.myUserId(), inputPin)) {
            String passwordHint = this.mPm.getPasswordHint();
            if (passwordHint != null) {
                AlertDialog dialog = new AlertDialog.Builder(this.mContext, this.mDialogTheme).setTitle(R.string.your_password_hint).setMessage(passwordHint).setNeutralButton(this.mContext.getResources().getString(R.string.ok), null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mDialogShown = false;
                    }
                }).create();
                if (!(this.mContext instanceof Activity)) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                }
                this.mDialogShown = true;
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                Log.d("KnoxKeyguardViewHost", "Temp(passwordHint) is null at verifyRecoveryPin()!");
            }
            this.mKeyguardSecurityView.setStage(0);
            return;
        }
        setTextToHeading1(this.mContext.getString(R.string.incorrect_backup_pin));
    }

    /**
     * The toggle rebuilds the view. With iris unlock enabled it marks the toggle so getViewId()
     * picks TOGGLED_PASSWORD. With an active finger lockscreen it flips mShowFingerView and hides
     * the button when switching to the password view. Otherwise it shows a toast.
     */
    private void setToggleView() {
        Log.d("KnoxKeyguardViewHost", "setToggleView()");
        mToggleButton = (TextView) getMainView().findViewById(R.id.toggleButton);
        mToggleButton.setText(this.mContext.getResources().getString(R.string.toggle_unlock_password));
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isIrisUnlockEnabled()) {
                    Log.d("KnoxKeyguardViewHost", "toggle clicked. iris view state (" + mIrisViewState + ") will be changed!");
                    mIsToggleButtonPushed = true;
                    removeSecurityView();
                    reset(null);
                } else if (mPm.isFingerLockscreenActivated()) {
                    Log.d("KnoxKeyguardViewHost", "toggle from fingerview : " + mShowFingerView);
                    if (mShowFingerView) {
                        mShowFingerView = false;
                        if (mToggleButton != null) {
                            mToggleButton.setVisibility(View.GONE);
                        }
                    } else {
                        mShowFingerView = true;
                    }
                    mKeyguardSecurityView.notifyFinish();
                    mMainLayout.removeAllViews();
                    reset(null);
                } else {
                    Toast.makeText(mContext, "can't use fingerprint because of EAS-policy", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reuses the shared dialog; each call replaces its dismiss listener and text.
     */
    private void fingerShowDialog(String title, String message) {
        this.mDialog.setTitle(title);
        this.mDialog.setMessage(message);
        this.mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialogShown = false;
            }
        });
        if (!(this.mContext instanceof Activity)) {
            this.mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        this.mDialogShown = true;
        this.mDialog.setCanceledOnTouchOutside(false);
        this.mDialog.show();
    }

    /**
     * Stops the security view before detaching it, and drops the reference so screen events stop
     * reaching it.
     */
    void removeSecurityView() {
        if (this.mKeyguardSecurityView != null) {
            this.mKeyguardSecurityView.notifyFinish();
            this.mMainLayout.removeView(this.mKeyguardSecurityView);
            this.mKeyguardSecurityView = null;
            return;
        }
        Log.d("KnoxKeyguardViewHost", "mKeyguardSecurityView is null");
    }

    protected void sendScreenOff() {
        if (this.mKeyguardSecurityView != null) {
            this.mKeyguardSecurityView.notifyFinish();
        }
    }

    /**
     * On screen-on the fingerprint timeout is checked first, so a rebuilt view is not the one told
     * about the screen.
     */
    protected void sendScreenOn() {
        if (this.mKeyguardSecurityView != null) {
            inCaseOfFingerprintCheckTimeout();
            this.mKeyguardSecurityView.notifyScreenOn();
        }
    }

    /**
     * If the supplementary fingerprint lockscreen has been turned off, the finger view is rebuilt
     * as the credential view.
     */
    private void inCaseOfFingerprintCheckTimeout() {
        if (this.mIsFingerAsSupplement && !this.mPm.isFingerLockscreenActivated()) {
            this.mKeyguardSecurityView.notifyFinish();
            this.mMainLayout.removeAllViews();
            this.mShowFingerView = this.mPm.isFingerLockscreenActivated();
            reset(null);
        }
    }

    /**
     * Maps the security view's type names to the codes dismiss() branches on. Unknown names give
     * -100, which matches no branch and on failure keeps the "password" label.
     */
    protected static int getLockType(String lockType) {
        int ret = -100;
        if ("LOCK_PASSWORD".equals(lockType)) {
            ret = 1;
        } else if ("LOCK_PIN".equals(lockType)) {
            ret = 2;
        } else if ("LOCK_FINGER".equals(lockType)) {
            ret = 3;
        } else if ("LOCK_PATTERN".equals(lockType)) {
            ret = 4;
        } else if ("LOCK_ENTERPRISEIDENTITY".equals(lockType)) {
            ret = 9;
        } else if ("RESETSUCCESS".equals(lockType)) {
            ret = 7;
        } else if ("RESETBACK".equals(lockType)) {
            ret = 8;
        }
        return ret;
    }

    /**
     * Only the first account of this type for the owner user is compared. No accounts, or a
     * different name, reports false; a RemoteException is printed and nothing is reported.
     */
    public void checkSAccount(String sa_id, ISAccountCallback callback) {
        AccountManager manager = AccountManager.get(this.mContext);
        Account[] accountArr = manager.getAccountsByTypeAsUser("com.osp.app.signin", UserHandle.OWNER);
        try {
            if (accountArr.length <= 0) {
                callback.sAccountCallback(false);
            } else if (accountArr[0].name.equals(sa_id)) {
                callback.sAccountCallback(true);
            } else {
                callback.sAccountCallback(false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a change is requested (policy value ≥ 1) and the policy sets a positive
     * minimum changed-character count. For example, value 1 with length 3 gives true, and length 0
     * gives false.
     */
    private boolean isOldPasswordNeeded() {
        boolean isChangeRequested = true;
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) this.mContext.getSystemService("enterprise_policy");
        PasswordPolicy passPolicy = edm.getPasswordPolicy();
        int pwdChangeValue = passPolicy.isChangeRequested();
        Log.d("KnoxKeyguardViewHost", "passPolicy.isChangeRequested() = " + pwdChangeValue);
        boolean changeRequested = pwdChangeValue >= 1;
        int minimumCharacterChangeLength = passPolicy.getMinimumCharacterChangeLength();
        if (!changeRequested || minimumCharacterChangeLength <= 0) {
            isChangeRequested = false;
        }
        return isChangeRequested;
    }

    /**
     * Only types 1, 4 and 2 have names; every other type returns null.
     */
    private String currentLockTypeToString(int currentLockType) {
        String lockType = null;
        if (currentLockType == 1) {
            lockType = this.mContext.getString(R.string.password);
        } else if (currentLockType == 4) {
            lockType = this.mContext.getString(R.string.pattern);
        } else if (currentLockType == 2) {
            lockType = this.mContext.getString(R.string.pin);
        }
        return lockType;
    }

    /**
     * Opens the account bridge activity in a new task and, 500 ms later, hides this window and the
     * scrim from a Handler on the calling thread.
     */
    protected void callSamsungAccountConfirmationPage(boolean isFromForgotButton) {
        Intent intent = new Intent(this.mContext, KnoxKeyguardSamsungAccountBridge.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isFromForgotButton", isFromForgotButton);
        try {
            this.mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getView().setVisibility(View.GONE);
                mPm.hideScrim();
            }
        }, 500L);
    }

    /**
     * Returns null for a null or empty name. Otherwise it reads the whole file, looping because
     * one read may return fewer bytes than asked. Files over Integer.MAX_VALUE bytes, or files
     * that end early, throw IOException.
     */
    private byte[] readECFile(String fileName) throws IOException, FileNotFoundException {
        byte[] bytes = null;
        if (fileName == null || fileName.length() == 0) {
            Log.d("KnoxKeyguardViewHost", "filename is null  " + bytes);
        } else {
            File file = new File(fileName);
            FileInputStream is = new FileInputStream(file);
            if (is != null) {
                long length = file.length();
                if (length > Integer.MAX_VALUE) {
                    throw new IOException("The file is too big");
                }
                bytes = new byte[(int) length];
                int offset = 0;
                while (true) {
                    if (offset >= bytes.length) {
                        break;
                    }
                    int numRead = is.read(bytes, offset, bytes.length - offset);
                    if (numRead >= 0) {
                        offset += numRead;
                    } else {
                        break;
                    }
                }
                if (offset < bytes.length) {
                    throw new IOException("The file was not completely read: " + file.getName());
                }
                is.close();
            }
            Log.d("KnoxKeyguardViewHost", "Bytes : " + bytes);
        }
        return bytes;
    }

    boolean isIrisUnlockEnabled() {
        // Needs iris hardware, an enrolled iris, the iris lockscreen, and two-step off.
        return Utils.isSupportIris() && hasEnrolledIrises() && isIrisLockScreen() && !mIsTwoStepEnabled;
    }

    /**
     * The iris lockscreen counts as on when getBiometricLockscreen(16, user) returns 1 or 2; any
     * other value, or a null mLockPatternUtils, gives false.
     */
    private boolean isIrisLockScreen() {
        boolean isIrisEnabled = false;
        if (this.mLockPatternUtils != null) {
            switch (this.mLockPatternUtils.getBiometricLockscreen(16, UserHandle.myUserId())) {
                case 1:
                case 2:
                    Log.i("KnoxKeyguardViewHost", "isIrisEnabled = true");
                    isIrisEnabled = true;
                    break;
                default:
                    Log.i("KnoxKeyguardViewHost", "iris state of KNOX user (" + UserHandle.myUserId() + "): " + this.mLockPatternUtils.getBiometricLockscreen(16, UserHandle.myUserId()));
                    break;
            }
        }
        return isIrisEnabled;
    }

    private boolean hasEnrolledIrises() {
        // Without iris hardware, mIrisManager is null and this answers false.
        return this.mIrisManager != null && this.mIrisManager.hasEnrolledIrises();
    }

    /**
     * True only for a non-empty id that equals the name of the owner's first account of this type.
     */
    private boolean isUnchangedSaccountID(String saccount) {
        boolean ret = false;
        AccountManager manager = AccountManager.get(this.mContext);
        Account[] accountArr = manager.getAccountsByTypeAsUser("com.osp.app.signin", UserHandle.OWNER);
        if (!"".equals(saccount) && accountArr.length > 0) {
            if (saccount.equals(accountArr[0].name)) {
                ret = true;
            }
        } else {
            ret = false;
        }
        return ret;
    }
}
