/*
 * Drives a numeric lock-screen entry that checks a PIN against a UCM credential service reached
 * through ServiceManager, or, once the service reports a blocked state with PUK support, walks a
 * PUK, new PIN and confirm sequence. resetState runs a one-shot worker looper that resolves the
 * storage vendor, agent info and status, and posts progress and heading updates to the main-thread
 * mHandler. Keypad clicks append digits to the static KnoxKeyguardViewHost.sEntry field, and OK or
 * Enter submits it by view mode: 5 goes to VerifyPassword and 6 goes to the StateMachine. Service
 * checks run on CheckUcmPin and CheckUcmPuk threads whose results return to the UI thread. There,
 * state 131 leads to a generated password being checked by mLockPatternUtils before the callback
 * dismisses the view. The length limits and status fields filled by resetState must be in place
 * before entry lengths are judged.
 */
package com.samsung.knox.kss;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.widget.LockPatternUtils;
import com.sec.enterprise.knox.ucm.core.UniversalCredentialUtil;

/**
 * Implements the click, key and touch listeners itself so the ten digit keys, OK and delete share
 * one handler set. Key and touch events only toggle the highlight, while clicks change the entry.
 */
public class KnoxKeyguardUCMPinView extends KnoxKeyguardSecurityView
    implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener {

    private Context mContext;
    private PersonaManager mPm;
    private PersonaInfo personaInfo;
    private Handler mInHandler;
    private ImageView mBtnDelete = null;
    private ImageView mNumOK = null;
    private RelativeLayout mLayoutDelete = null;
    /**
     * Set by refreshAttempts after a keypad click leaves at least one character, and cleared by a
     * submit. A hardware Enter submits only while it is true.
     */
    private boolean mOnInput = false;
    /**
     * Digit key layouts indexed by digit value, filled in onFinishInflate. clearSelectionOnNumpad
     * expects all ten entries to be non-null.
     */
    private RelativeLayout[] mNumKey;
    private TextView mUCMAgent = null;
    private TextView mUCMMiscTagValue;
    private InputMethodManager imm;
    /**
     * Agent id from getVendorID, shown in mUCMAgent. It stays null until the worker has fetched
     * agent info.
     */
    private String mAgentID = null;
    /**
     * Read from the status bundle's miscInfo key, with an empty string when the key is absent.
     */
    private String mMISCInfo = null;
    /**
     * Attempts left as last reported. getAgentInfo sets it from remainCnt with a default of 0, and
     * failed PIN or PUK responses update it. A count of 0 in state 133 with PUK support sets the
     * admin lock.
     */
    private int mRemainingAttempts = 0;
    /**
     * PIN and PUK length bounds from the status bundle, both inclusive. They stay 0 until
     * getAgentInfo succeeds, and while the maximum is 0 every non-empty entry is out of range.
     */
    private int mPinMinLength = 0;
    private int mPinMaxLength = 0;
    private int mPukMinLength = 0;
    private int mPukMaxLength = 0;
    /**
     * Last state code from getStatus or verifyPin, -1 before any reply. resetState chooses the
     * heading text from it.
     */
    private int mStatus = -1;
    /**
     * The errorresponse value from the status bundle, 0 by default. It is only consulted when
     * mStatus is none of 131, 132 or 133.
     */
    private int mError = 0;
    /**
     * Set from agent info with a default of false. It decides whether state 133 leads to the PUK
     * view or to the admin lock.
     */
    private boolean mPukSupported = false;
    /**
     * Non-null while a PIN check thread is in flight. VerifyPassword starts no second thread until
     * the response runnable sets this back to null.
     */
    private CheckUcmPin mCheckUcmPinThread;
    /**
     * Dialogs are created lazily by their getters and dismissed and nulled in
     * onDetachedFromWindow.
     */
    private ProgressDialog mPINUnlockProgressDialog = null;
    private ProgressDialog mGetStatusProgressDialog = null;
    /**
     * Non-null while a PUK check runs. handleUnlock starts a new thread only when this is null.
     */
    private CheckUcmPuk mCheckUcmPukThread;
    /**
     * Value 5 routes a submit to PIN verification and 6 routes it to the PUK state machine. It
     * switches to 6 when state 133 is seen with PUK support, and no code here sets it back to 5.
     */
    private int mCurrentUCMView = 5;
    /**
     * Static so the static getCSUri and generatePassword can build the service URI. resetState
     * writes it on the worker thread, and it stays null when no keyguard storage is configured.
     */
    private static String mVendorName = null;
    /**
     * Main-looper handler for requests from the worker thread. Message 1 keeps the screen on and
     * shows the status progress dialog, 2 hides that dialog and releases the keep-screen-on flag,
     * and 3 sets heading text from msg.obj.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    setKeepScreenOn(true);
                    getGetStatusProgressDialog().show();
                    break;
                case 2:
                    if (mGetStatusProgressDialog != null
                        && mGetStatusProgressDialog.isShowing()) {
                        mGetStatusProgressDialog.hide();
                    }
                    setKeepScreenOn(false);
                    break;
                case 3:
                    // A message 3 without a string object leaves the heading unchanged.
                    if (msg.obj != null) {
                        String message = (String) msg.obj;
                        setTextToUCMHeading1(message);
                    }
                    break;
            }
        }
    };
    /**
     * Once true, both submit paths only show the dead-code message. It is set when the PUK
     * attempts reach 0, or when state 133 arrives without PUK support, and nothing in this file
     * clears it.
     */
    private boolean mIsAdminLock = false;
    private StateMachine mStateMachine = new StateMachine();
    private ProgressDialog mPUKUnlockProgressDialog = null;
    /**
     * Entries captured by checkPin and checkPuk during the PUK flow. confirmPin compares against
     * mPinText, and handleUnlock hands both to CheckUcmPuk.
     */
    private String mPinText;
    private String mPukText;

    /**
     * Runs verifyPUK off the UI thread and delivers its three values (state, remaining count,
     * error code) to onVerifyPukResponse through View.post, so the callback runs on the UI thread.
     */
    private abstract class CheckUcmPuk extends Thread {
        private final String mPuk;
        private final String mPin;
        protected CheckUcmPuk(String puk, String pin) {
            mPuk = puk;
            mPin = pin;
        }

        public void run() {
            try {
                Log.v("KnoxKeyguardUCMPinView", "call supplyPukReportResult()");
                // This is a blocking binder call. verifyPUK returns {-1, -1, -1} on its own
                // failures, and any exception thrown here is reported with the same three -1
                // values by the catch below.
                final int[] result = verifyPUK(mPuk, mPin);
                Log.v("KnoxKeyguardUCMPinView", "supplyPukReportResult returned: " + result[0]
                    + " " + result[1] + " " + result[2]);
                post(new Runnable() {
                    public void run() {
                        onVerifyPukResponse(result[0], result[1], result[2]);
                     }
                 });
             } catch (Exception e) {
                Log.e("KnoxKeyguardUCMPinView", "RemoteException for supplyPukReportResult:", e);
                post(new Runnable() {
                    public void run() {
                        onVerifyPukResponse(-1, -1, -1);
                    }
                });
            }
        }

        /**
         * Implemented inline by handleUnlock, which posts again before touching the views.
         */
        abstract void onVerifyPukResponse(int result, int attemptsRemaining,
            int errorCode);
    }

    /**
     * Steps the PUK flow through ENTER_PUK, ENTER_PIN, CONFIRM_PIN and DONE, advancing at most one
     * step per submit. Each step reads the current entry text.
     */
    private class StateMachine {
        final int ENTER_PUK = 0;
        final int ENTER_PIN = 1;
        final int CONFIRM_PIN = 2;
        final int DONE = 3;
        private int state = ENTER_PUK;

        /**
         * Each call validates the entry for the current state, then advances or stays put, clears
         * the entry and sets a heading hint. For example, with PUK bounds 8..8, entering 1234
         * keeps ENTER_PUK and shows the invalid-PUK hint formatted with 8 and 8.
         */
        public void next() {
            // Stays 0 when next runs in the DONE state, so that call changes no heading text.
            int msg = 0;
            if (state == ENTER_PUK) {
                if (checkPuk()) {
                    state = ENTER_PIN;
                    msg = R.string.kg_ucm_puk_enter_pin_hint;
                } else {
                    msg = R.string.kg_ucm_invalid_puk_hint;
                }
            } else if (state == ENTER_PIN) {
                if (checkPin()) {
                    state = CONFIRM_PIN;
                    msg = R.string.kg_ucm_enter_confirm_pin_hint;
                } else {
                    msg = R.string.kg_ucm_invalid_pin_hint;
                }
            } else if (state == CONFIRM_PIN) {
                // A mismatch drops back to ENTER_PIN rather than ENTER_PUK, so the PUK already
                // accepted in mPukText is kept.
                if (confirmPin()) {
                    state = DONE;
                    msg = R.string.kg_ucm_unlock_progress_dialog_message;
                    // Starts the PUK thread with the strings captured earlier, so clearing the
                    // entry just below does not affect what is sent.
                    handleUnlock();
                } else {
                    state = ENTER_PIN;
                    msg = R.string.kg_invalid_confirm_pin_hint;
                }
            }
            // Cleared on every step, including an invalid entry, so each stage starts from an
            // empty field.
            resetPasswordText();
            // Both invalid hints take the min and max length as format arguments. The other hints
            // take none, so they are formatted separately.
            if (msg == R.string.kg_ucm_invalid_puk_hint
                || msg == R.string.kg_ucm_invalid_pin_hint) {
                if (msg == R.string.kg_ucm_invalid_puk_hint) {
                    Log.d("KnoxKeyguardUCMPinView", "set the PUK length error : "
                        + mPukMinLength + ", " + mPukMaxLength);
                    setTextToUCMHeading1(
                        getContext().getString(msg, mPukMinLength, mPukMaxLength));
                } else {
                    Log.d("KnoxKeyguardUCMPinView", "set the PIN length error : "
                        + mPinMinLength + ", " + mPinMaxLength);
                    setTextToUCMHeading1(
                        getContext().getString(msg, mPinMinLength, mPinMaxLength));
                }
            } else {
                if (msg != 0) {
                    setTextToUCMHeading1(getContext().getString(msg));
                }
            }
        }

        /**
         * Returns to ENTER_PUK and empties both captured strings. It runs when the PUK view is
         * entered and after every PUK response except one whose unlock check passes.
         */
        void reset() {
            mPinText = "";
            mPukText = "";
            state = ENTER_PUK;
        }
    }

    /**
     * Runs verfiyPassword on its own thread and hands the state, remaining count and error code to
     * onVerifyPinResponse on the UI thread. Any exception is reported as three -1 values.
     */
    private abstract class CheckUcmPin extends Thread {
        private final String mPin;

        protected CheckUcmPin(String pin) {
            mPin = pin;
        }

        public void run() {
            try {
                Log.v("KnoxKeyguardUCMPinView", "call verfiyPassword");
                // verfiyPassword also stores the returned state into mStatus from this worker
                // thread.
                final int[] result = verfiyPassword(mPin);
                Log.v("KnoxKeyguardUCMPinView", "supplyPinReportResult returned: " + result[0]
                    + " " + result[1] + " " + result[2]);
                post(new Runnable() {
                    public void run() {
                        onVerifyPinResponse(result[0], result[1], result[2]);
                    }
                });
            } catch (Exception e) {
                Log.e("KnoxKeyguardUCMPinView", "Exception for verfiyPassword:", e);
                post(new Runnable() {
                    public void run() {
                        onVerifyPinResponse(-1, -1, -1);
                    }
                });
            }
        }

        abstract void onVerifyPinResponse(int result, int attemptsRemaining,
            int errorCode);
    }

    /**
     * Delegates with null attributes to the two-argument constructor.
     */
    public KnoxKeyguardUCMPinView(Context context) {
        this(context, null);
    }

    /**
     * Fetches agent info for the URI from getCSUri, so it depends on mVendorName having been set
     * first in resetState. On success it updates mAgentID, shows it in mUCMAgent and sets
     * mPukSupported. A missing service, a null bundle or an exception leaves all three unchanged.
     */
    public void getVendorID() {
        com.sec.enterprise.knox.ucm.core.IUcmService ucmBinder = null;
        ucmBinder = com.sec.enterprise.knox.ucm.core.IUcmService.Stub
            .asInterface(ServiceManager.getService("com.samsung.ucs.ucsservice"));
        if (ucmBinder == null) {
            Log.d("KnoxKeyguardUCMPinView", "failed to get UCM service");
        } else {
            try {
                String uri = getCSUri();
                Log.d("KnoxKeyguardUCMPinView", "getVendorID() called uri:" + uri);
                Bundle responseBundle = ucmBinder.getAgentInfo(uri);
                if (responseBundle == null) {
                    Log.d("KnoxKeyguardUCMPinView", "failed to get agentInfo");
                } else {
                    // A missing id yields an empty string, not null.
                    mAgentID = responseBundle.getString("id", "");
                    if (mUCMAgent != null) {
                        // Called on the worker looper; the text is set on the UI thread.
                        final String agentID = mAgentID;
                        // The final local fixes the value the runnable will show, even if mAgentID
                        // changes before the UI thread runs it.
                        post(new Runnable() {
                            public void run() {
                                mUCMAgent.setText(agentID);
                            }
                        });
                    } else {
                        Log.d("KnoxKeyguardUCMPinView", "mUCMAgent TextView null");
                    }
                    // Defaults to false, so a bundle without this key makes state 133 lead to the
                    // admin lock.
                    mPukSupported = responseBundle.getBoolean("isPUKSupported", false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Field setup happens later, in onFinishInflate, once the child views exist.
     */
    public KnoxKeyguardUCMPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call starts a new HandlerThread and sends it one message 10. The handler runs the whole
     * status query once and then quits its looper, so the thread ends.
     */
    @Override
    public void resetState() {
        // Query the UCM status on a dedicated worker thread
        final HandlerThread handlerThread = new HandlerThread("KnoxKeyguardUCMPinView");
        handlerThread.start();
        final Looper looper = handlerThread.getLooper();

        mInHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 10:
                    // Any pending show request is dropped so that only one is queued.
                    if (mHandler.hasMessages(1)) {
                        mHandler.removeMessages(1);
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(1));

                    // The vendor must be resolved first, because getCSUri reads mVendorName inside
                    // getVendorID and getAgentInfo.
                    mVendorName = checkUCMKeyguardStatus();
                    getVendorID();
                    int result = -1;
                    try {
                        // Retries getAgentInfo up to 10 times while it returns -1, sleeping one
                        // second between tries but not after the last. That is at most nine
                        // seconds of sleep, and a success on the third try costs two seconds.
                        for (int i = 0; i < 10; i++) {
                            result = getAgentInfo();
                            if (result != -1)
                                break;
                            if (i != 9) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.d("KnoxKeyguardUCMPinView", "GetStatus thread result : " + result);
                    } catch (Exception e) {
                        Log.e("KnoxKeyguardUCMPinView",  "Exception for GetStatus :" + e);
                    }

                    // The heading is chosen from the fields the last getAgentInfo call left. If
                    // every try failed, mStatus keeps whatever value it had before.
                    Resources rez = getResources();
                    String msg1;
                    // States 131 and 132 get the instruction text plus the attempts string. For
                    // example, with 5 attempts left the instruction is followed by the attempts
                    // string formatted with 5.
                    if ((mStatus == 132)
                        || (mStatus == 131)) {
                        msg1 = rez.getString(R.string.lockscreen_ucm_instruction) + " "
                            + getResources().getString(R.string.kg_ucm_n_attempts_remaining,
                                mRemainingAttempts);
                        mHandler.sendMessage(mHandler.obtainMessage(3, msg1));

                    } else if (mStatus == 133) {
                        if (mPukSupported) {
                            mCurrentUCMView = 6;
                            mStateMachine.reset();
                            if (mRemainingAttempts == 0) {
                                msg1 = rez.getString(R.string.kg_ucm_password_wrong_puk_code_dead);
                                mIsAdminLock = true;
                            } else {
                                msg1 = rez.getString(R.string.kg_ucm_enter_puk_hint);
                                msg1 = msg1 + " "
                                    + rez.getString(R.string.kg_ucm_n_attempts_remaining,
                                    mRemainingAttempts);
                            }
                            Log.d("KnoxKeyguardUCMPinView", "getStatusAndShowingDialog PukSupported "
                                + "-> msg : " + msg1);
                            mHandler.sendMessage(mHandler.obtainMessage(3, msg1));
                        } else {
                            msg1 = rez.getString(R.string.kg_ucm_password_wrong_puk_code_dead);
                            Log.d("KnoxKeyguardUCMPinView", "getStatusAndShowingDialog no PukSupported "
                                + "-> msg : " + msg1);
                            mHandler.sendMessage(mHandler.obtainMessage(3, msg1));
                            mIsAdminLock = true;
                        }
                    } else if (mError != 0) {
                        msg1 = getErrorMessage(mError);
                        Log.d("KnoxKeyguardUCMPinView", "getStatusAndShowingDialog -> msg : " + msg1);
                        mHandler.sendMessage(mHandler.obtainMessage(3, msg1));
                    } else {
                        Log.d("KnoxKeyguardUCMPinView", "unknown status / error none");
                        msg1 = rez.getString(R.string.kg_ucm_unknown_error);
                        mHandler.sendMessage(mHandler.obtainMessage(3, msg1));
                    }
                    // Queued after the heading message, so the dialog hides only after the heading
                    // text has been set.
                    if (mHandler.hasMessages(2)) {
                        mHandler.removeMessages(2);
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(2));

                    // Reports user activity once the status work is done.
                    if (mCallback != null) {
                        mCallback.userActivity(0);
                    }
                    // Quitting ends this thread after the one message. A later resetState builds a
                    // fresh thread and handler.
                    looper.quit();
                    break;
                }
            }
        };
        if (mInHandler.hasMessages(10)) {
            mInHandler.removeMessages(10);
        }
        // obtainMessage on mHandler only builds the Message. sendMessage on mInHandler sets
        // mInHandler as the target, so the message is handled on the worker looper.
        mInHandler.sendMessage(mHandler.obtainMessage(10));
    }

    /**
     * Binds the views and wires the shared entry field. The entry lives in the static
     * KnoxKeyguardViewHost.sEntry, so its text can carry over into a new inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = getContext();
        Log.d("KnoxKeyguardUCMPinView", "ucm pin inflated");

        mLayoutDelete = (RelativeLayout)findViewById(R.id.btn_pin_delete_layout);

        mHeading1 = (TextView) findViewById(R.id.ucm_pin_heading1);
        mHeading2 = (TextView) findViewById(R.id.ucm_pin_heading2);
        mUCMMiscTagValue = (TextView) findViewById(R.id.ucm_misctag);

        mUCMAgent = (TextView) findViewById(R.id.ucm_csname);
        mUCMAgent.setText(mAgentID);

        mHeading2.setBackgroundResource(R.drawable.text_ripple_effect);
        mHeading2.setFocusable(true);
        mHeading2.setOnKeyListener(this);

        mBtnDelete = (ImageView)findViewById(R.id.btn_pin_delete);
        mBtnDelete.setVisibility(View.GONE);
        mBtnDelete.setOnClickListener(this);
        mBtnDelete.setOnTouchListener(this);
        mBtnDelete.setFocusable(true);
        mBtnDelete.setOnKeyListener(this);

        // The persona id selects the user whose name picks the entry background. A null user or
        // name keeps the default name, which selects the first color.
        mPm = (PersonaManager) mContext.getSystemService("persona");
        personaInfo = mPm.getPersonaInfo(UserHandle.myUserId());
        UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        UserInfo ui = um.getUserInfo(personaInfo.id);
        String knoxName = "KNOX";
        KnoxKeyguardViewHost.sEntry = (EditText) findViewById(R.id.ucm_pin_entry);
        if (ui != null && ui.name != null) {
            knoxName = ui.name;
        }
        if ("KNOX".equals(knoxName)) {
            KnoxKeyguardViewHost.sEntry.setBackgroundColor(Color.parseColor("#26000000"));
        } else {
            KnoxKeyguardViewHost.sEntry.setBackgroundColor(Color.parseColor("#26FFFFFF"));
        }
        // Outside a rotation the stored password is cleared, so only a rotation carries typed
        // digits into the new view.
        if (!KnoxKeyguardViewHost.sRotate) {
            KnoxKeyguardViewHost.sPassword = "";
        }
        KnoxKeyguardViewHost.sEntry.setText(KnoxKeyguardViewHost.sPassword);
        KnoxKeyguardViewHost.sEntry.setFocusable(true);
        // The field is not clickable, hides its cursor and does not raise the soft keyboard on
        // focus, so digits come from the on-screen keypad.
        KnoxKeyguardViewHost.sEntry.setClickable(false);
        KnoxKeyguardViewHost.sEntry.setCursorVisible(false);
        KnoxKeyguardViewHost.sEntry.setShowSoftInputOnFocus(false);
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);
        // Hides any soft keyboard and consumes every touch, so the field's own touch handling
        // never runs.
        KnoxKeyguardViewHost.sEntry.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);
                return true;
            }
        });

        // Submits only on key down and only when mOnInput is set, and clears the flag first. A
        // second Enter before a keypad click sets the flag again does nothing.
        KnoxKeyguardViewHost.sEntry.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        handled = true;
                        if (mOnInput) {
                            mOnInput = false;
                            if (mCurrentUCMView == 5) {
                                VerifyPassword();
                            } else if (mCurrentUCMView == 6) {
                                VerifyPUKPassword();
                            }
                        }
                    }
                }
                return handled;
            }
        });

        // Looks up ids num0 through num9 by name, so index i holds the key for digit i. A layout
        // missing one of these ids makes findViewById return null.
        mNumKey = new RelativeLayout[10];
        for (int i = 0; i < 10; i++) {
            int id = mContext.getResources().getIdentifier("num" + i,
                                                "id",
                                                mContext.getPackageName());
            mNumKey[i] = (RelativeLayout) findViewById(id);
            mNumKey[i].setFocusable(true);
            mNumKey[i].setOnClickListener(this);
            mNumKey[i].setOnTouchListener(this);
            mNumKey[i].setOnKeyListener(this);
        }
        mNumOK = (ImageView)findViewById(R.id.numOK);
        mNumOK.setOnClickListener(this);
        mNumOK.setOnTouchListener(this);
        mNumOK.setFocusable(true);
        mNumOK.setOnKeyListener(this);

        // A long press on delete clears the whole entry and hides the delete button.
        mBtnDelete.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean ret = false;
                if (KnoxKeyguardViewHost.sEntry != null) {
                    KnoxKeyguardViewHost.sEntry.setText("");
                    mBtnDelete.setVisibility(View.GONE);
                    ret = true;
                }
                return ret;
            }}
        );

        // Consumes long presses on the entry so the field's own long-press handling never runs.
        KnoxKeyguardViewHost.sEntry.setOnLongClickListener(new OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // The input type is numeric with password variation, so the shown digits are masked.
        KnoxKeyguardViewHost.sEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * When the view lacks window focus, the status dialog is hidden through message 2. Any pending
     * hide is removed first so only one is queued.
     */
    @Override
    public void notifyScreenOn() {
        if (!hasWindowFocus()) {
            Log.d("KnoxKeyguardUCMPinView", "notifyScreenOn Dialog hide called");
            if (mHandler.hasMessages(2)) {
                mHandler.removeMessages(2);
            }
            mHandler.sendMessage(mHandler.obtainMessage(2));
        }
    }

    @Override
    public void onClick(View v) {
        // The delete button's visibility is judged after the click has changed the text: it is
        // shown only while the entry is non-empty.
        handleOnNumpadClick(v);
        String temp = getPasswordText();
        int len = temp.length();
        if (len < 1) {
            mBtnDelete.setVisibility(View.GONE);
        } else {
            mBtnDelete.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKey(View v, int keycode, KeyEvent event) {
        // Key down clears the highlight and key up sets it. Returning false leaves the event to
        // the view's normal handling.
        switch (event.getAction()) {
            case android.view.KeyEvent.ACTION_DOWN:
                clearButtonSelection(v);
                break;
            case android.view.KeyEvent.ACTION_UP:
                setButtonSelection(v);
                break;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Touch down highlights the key and touch up clears it. Returning false lets the view's
        // own touch handling continue, so the click still fires.
        switch (e.getAction()) {
            case android.view.MotionEvent.ACTION_DOWN:
                setButtonSelection(v);
                break;
            case android.view.MotionEvent.ACTION_UP:
                clearButtonSelection(v);
                break;
        }
        return false;
    }

    /**
     * Digits append to sEntry, and OK submits a non-empty entry according to the view mode. Delete
     * drops the last character, so 123 becomes 12, and an empty entry is left as it is.
     */
    private void handleOnNumpadClick(View view) {
        int id = view.getId();
        switch(id) {
            case R.id.num1:
                KnoxKeyguardViewHost.sEntry.append("1");
                break;
            case R.id.num2:
                KnoxKeyguardViewHost.sEntry.append("2");
                break;
            case R.id.num3:
                KnoxKeyguardViewHost.sEntry.append("3");
                break;
            case R.id.num4:
                KnoxKeyguardViewHost.sEntry.append("4");
                break;
            case R.id.num5:
                KnoxKeyguardViewHost.sEntry.append("5");
                break;
            case R.id.num6:
                KnoxKeyguardViewHost.sEntry.append("6");
                break;
            case R.id.num7:
                KnoxKeyguardViewHost.sEntry.append("7");
                break;
            case R.id.num8:
                KnoxKeyguardViewHost.sEntry.append("8");
                break;
            case R.id.num9:
                KnoxKeyguardViewHost.sEntry.append("9");
                break;
            case R.id.num0:
                KnoxKeyguardViewHost.sEntry.append("0");
                break;
            case R.id.numOK:
                // An empty entry is ignored, so OK on a blank field sends nothing.
                if(KnoxKeyguardViewHost.sEntry.length() > 0){
                    mOnInput = false;
                    if (mCurrentUCMView == 5) {
                        Log.d("KnoxKeyguardUCMPinView", "LOCK_UCMPIN VerifyPassword");
                        VerifyPassword();
                    } else if (mCurrentUCMView == 6) {
                        Log.d("KnoxKeyguardUCMPinView", "LOCK_UCMPUK VerifyPUKPassword");
                        VerifyPUKPassword();
                    }
                }
                break;
            case R.id.btn_pin_delete:
                String temp = getPasswordText();
                int len = temp.length();
                if (len >= 1) {
                    KnoxKeyguardViewHost.sEntry.setText(temp.substring(0, len-1));
                }
                break;
        }
        // After any click every key highlight is cleared, and mOnInput is set if text remains.
        clearSelectionOnNumpad();
        refreshAttempts();
    }

    private void clearSelectionOnNumpad() {
        for(int i=0; i<10; i++) {
            mNumKey[i].setBackground(null);
        }
        mNumOK.setBackground(null);
        mLayoutDelete.setBackground(null);
    }

    /**
     * Only ever sets mOnInput to true. Clearing happens on submit.
     */
    private void refreshAttempts() {
        if(getPasswordText().length() > 0) {
            mOnInput = true;
        }
    }

    /**
     * The delete icon's highlight is drawn on its surrounding layout, so that layout is cleared
     * instead of the icon.
     */
    private void clearButtonSelection(View v) {
        if (v.getId() == R.id.btn_pin_delete) {
            mLayoutDelete.setBackground(null);
        } else {
            v.setBackground(null);
        }
    }

    /**
     * The highlight color goes on the delete layout or on the view itself, following the same rule
     * as clearButtonSelection.
     */
    private void setButtonSelection(View v) {
        clearButtonSelection(v);
        if (v.getId() == R.id.btn_pin_delete) {
            mLayoutDelete.setBackgroundColor(0x50509dae);
        } else {
            v.setBackgroundColor(0x50509dae);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // All three dialogs are dismissed and nulled, so their getters build new ones if the view
        // is attached again.
        super.onDetachedFromWindow();
        if (mPINUnlockProgressDialog != null) {
            mPINUnlockProgressDialog.dismiss();
            mPINUnlockProgressDialog = null;
        }
        if (mGetStatusProgressDialog != null) {
            mGetStatusProgressDialog.dismiss();
            mGetStatusProgressDialog = null;
        }
        if (mPUKUnlockProgressDialog != null) {
            mPUKUnlockProgressDialog.dismiss();
            mPUKUnlockProgressDialog = null;
        }
    }

    /**
     * Builds the URI from the static mVendorName and an empty second argument, so the result
     * depends on resetState having resolved the vendor.
     */
    private static String getCSUri() {
        String uri = UniversalCredentialUtil.getUri(mVendorName, "");

        Log.d("KnoxKeyguardUCMPinView", "getCSUri returns : " + uri);

        return uri;
    }

    /**
     * Asks the service for the current user's keyguard storage name. It returns null when the
     * service is missing, the call throws RemoteException, or the name is empty or "none".
     */
    private String checkUCMKeyguardStatus() {
        com.sec.enterprise.knox.ucm.core.IUcmService ucmBinder = null;
        String csvendorName = null;
        ucmBinder = com.sec.enterprise.knox.ucm.core.IUcmService.Stub
                .asInterface(ServiceManager.getService("com.samsung.ucs.ucsservice"));
        if (ucmBinder == null) {
            Log.d("KnoxKeyguardUCMPinView", "failed to get UCM service");
        } else {
            try {
                csvendorName = ucmBinder.getKeyguardStorageForCurrentUser(UserHandle.myUserId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (csvendorName != null && !csvendorName.equals("")
                    && !csvendorName.equals("none")) {
                return csvendorName;
            } else
                return null;
        }
        return null;
    }

    /**
     * Requests a keyguard password for the current user and returns the stringresponse entry. It
     * returns null when the service is missing or the call throws RemoteException. Both unlock
     * paths pass the result to checkPassword.
     */
    public static String generatePassword() {
        com.sec.enterprise.knox.ucm.core.IUcmService ucmBinder = null;
        String password = null;
        ucmBinder = com.sec.enterprise.knox.ucm.core.IUcmService.Stub
            .asInterface(ServiceManager.getService("com.samsung.ucs.ucsservice"));
        String uri = getCSUri();
        if (ucmBinder != null) {
             try {
                Bundle b = ucmBinder.generateKeyguardPassword(UserHandle.myUserId(),
                        uri, null);
                password = b.getString("stringresponse");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
         	Log.d("KnoxKeyguardUCMPinView", "mUcmBinder == null");
        }
        return password;
    }

    /**
     * Returns {state, remainCnt, errorresponse} from verifyPin, each -1 when absent. It stays {-1,
     * -1, -1} when the service is missing or a RemoteException is thrown, and it also writes the
     * state into mStatus.
     */
    private int[] verfiyPassword(String pw) {
        int retVal[] = { -1, -1, -1};
        com.sec.enterprise.knox.ucm.core.IUcmService ucmService = null;
        ucmService = com.sec.enterprise.knox.ucm.core.IUcmService.Stub
            .asInterface(ServiceManager.getService("com.samsung.ucs.ucsservice"));
        if(ucmService == null) {
            Log.d("KnoxKeyguardUCMPinView", "failed to get UCM service");
        } else {
            try {
                String uri = getCSUri();
                Bundle responseBundle = ucmService.verifyPin(
                        UserHandle.myUserId(), uri, pw, null);
                int state = responseBundle.getInt("state", -1);
                mStatus = state;
                int remainCnt = responseBundle.getInt("remainCnt", -1);
                int errorCode = responseBundle.getInt("errorresponse", -1);

                Log.d("KnoxKeyguardUCMPinView", "state : " + state);
                Log.d("KnoxKeyguardUCMPinView", "remainCnt : " + remainCnt);
                Log.d("KnoxKeyguardUCMPinView", "errorCode : " + errorCode);

                if(state == 131) {
                    Log.d("KnoxKeyguardUCMPinView", "PIN verfication succeed");
                } else {
                    Log.d("KnoxKeyguardUCMPinView", "PIN verfication failed");
                    if (remainCnt <= 0) {
                        Log.d("KnoxKeyguardUCMPinView", "PIN verfication failed Remaining count <= 0");
                    }
                }
                retVal[0] = state;
                retVal[1] = remainCnt;
                retVal[2] = errorCode;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Copies the status bundle into the shared fields and returns the state. It returns -1 for a
     * missing service, a null bundle or an absent state. A RemoteException leaves the fields as
     * they were and returns the previous mStatus, so it is synchronized on this view.
     */
    synchronized private int getAgentInfo() {
        Log.d("KnoxKeyguardUCMPinView", "getAgentInfo called");
        com.sec.enterprise.knox.ucm.core.IUcmService ucmService = null;
        ucmService = com.sec.enterprise.knox.ucm.core.IUcmService.Stub
            .asInterface(ServiceManager.getService("com.samsung.ucs.ucsservice"));
        if (ucmService == null) {
            Log.d("KnoxKeyguardUCMPinView", "failed to get UCM service");
        } else {
            try {
                String uri = getCSUri();
                Bundle getStatusBundle = ucmService.getStatus(uri);
                if (getStatusBundle == null) {
                    Log.d("KnoxKeyguardUCMPinView", "failed to get getStatus");
                    return -1;
                } else {
                    mStatus = getStatusBundle.getInt("state", -1);
                    mMISCInfo = getStatusBundle.getString("miscInfo", "");
                    mPinMinLength = getStatusBundle.getInt("minPinLength", 0);
                    mPinMaxLength = getStatusBundle.getInt("maxPinLength", 0);
                    mRemainingAttempts = getStatusBundle.getInt("remainCnt", 0);
                    mPukMinLength = getStatusBundle.getInt("minPukLength", 0);
                    mPukMaxLength = getStatusBundle.getInt("maxPukLength", 0);
                    mError = getStatusBundle.getInt("errorresponse", 0);

                    Log.d("KnoxKeyguardUCMPinView", "status " + mStatus);
                    Log.d("KnoxKeyguardUCMPinView","pin puk " + mPinMinLength + " "
                            + mPinMaxLength + " " + mPukMinLength + " " + mPukMaxLength);
                    Log.d("KnoxKeyguardUCMPinView", "misc : " + mMISCInfo);
                    Log.d("KnoxKeyguardUCMPinView", "pin or puk remain : " + mRemainingAttempts);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return mStatus;
        }
        return -1;
    }

    /**
     * Built once and reused. TYPE_KEYGUARD_DIALOG puts the dialog in the keyguard window layer,
     * and the user cannot cancel it.
     */
    private Dialog getPINUnlockProgressDialog() {
        if (mPINUnlockProgressDialog == null) {
            mPINUnlockProgressDialog = new ProgressDialog(mContext);
            mPINUnlockProgressDialog.setMessage(mContext.getString(
                R.string.kg_ucm_unlock_progress_dialog_message));
            mPINUnlockProgressDialog.setIndeterminate(true);
            mPINUnlockProgressDialog.setCancelable(false);
            mPINUnlockProgressDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        return mPINUnlockProgressDialog;
    }

    /**
     * Shown and hidden only through mHandler messages 1 and 2, so it is touched on the main
     * thread.
     */
    private Dialog getGetStatusProgressDialog() {
        if (mGetStatusProgressDialog == null) {
            mGetStatusProgressDialog = new ProgressDialog(mContext);
            mGetStatusProgressDialog.setMessage(mContext.getString(
                R.string.kg_ucm_getstatus_progress_dialog_message));
            mGetStatusProgressDialog.setIndeterminate(true);
            mGetStatusProgressDialog.setCancelable(false);
            mGetStatusProgressDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
        return mGetStatusProgressDialog;
    }

    /**
     * Reads the shared static entry field, so every length check sees what the keypad has typed.
     */
    private String getPasswordText() {
        return KnoxKeyguardViewHost.sEntry.getText().toString();
    }

    private void resetPasswordText() {
        KnoxKeyguardViewHost.sEntry.setText("");
    }

    /**
     * Null-checked because mHeading1 is bound only in onFinishInflate.
     */
    private void setTextToUCMHeading1(String msg) {
        if (mHeading1 != null) {
            mHeading1.setText(msg);
        }
   }

   /**
    * Compares the entry with mPinText from checkPin. After a reset mPinText is empty, so only the
    * ENTER_PIN step can make this match a real entry.
    */
   public boolean confirmPin() {
       return mPinText.equals(getPasswordText());
   }

   /**
    * Same setup as the PIN dialog, and handleUnlock and its response hide it.
    */
   private Dialog getPUKUnlockProgressDialog() {
       if (mPUKUnlockProgressDialog == null) {
           mPUKUnlockProgressDialog = new ProgressDialog(mContext);
           mPUKUnlockProgressDialog.setMessage(mContext.getString(
               R.string.kg_ucm_unlock_progress_dialog_message));
           mPUKUnlockProgressDialog.setIndeterminate(true);
           mPUKUnlockProgressDialog.setCancelable(false);
           mPUKUnlockProgressDialog.getWindow().setType(
               WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
       }
       return mPUKUnlockProgressDialog;
   }

   /**
    * Returns the trimmed string, or null when it is null or blank.
    */
   private String getValidStr(String str) {
       try {
           if (str != null) {
               str = str.trim();
               if (str.trim().length() > 0) {
                   return str;
               }
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
       return null;
   }

   /**
    * A blank PUK or PIN returns {-1, -1, -1} without calling the service. Otherwise it returns
    * {state, remainCnt, errorresponse}, each -1 when absent, and a thrown exception keeps the -1
    * values.
    */
   private int[] verifyPUK(String puk, String pin) {
       Log.d("KnoxKeyguardUCMPinView", "verifyPUK enterd");
       int[] ret = { -1, -1, -1 };

       String tempPUK = getValidStr(puk);
       String tempPIN = getValidStr(pin);
       if (tempPUK == null || tempPIN == null) {
           ret[0] = -1;
           return ret;
       }

       com.sec.enterprise.knox.ucm.core.IUcmService ucmService = null;
       ucmService = com.sec.enterprise.knox.ucm.core.IUcmService.Stub.
           asInterface(ServiceManager.getService("com.samsung.ucs.ucsservice"));
       if (ucmService == null) {
           Log.d("KnoxKeyguardUCMPinView", "failed to get UCM service");
           ret[0] = -1;
       } else {
           try {
               String uri = getCSUri();
               Bundle responseBundle = ucmService.verifyPuk(uri, puk, pin);
               int state = responseBundle.getInt("state", -1);
               int pukRemainCnt = responseBundle.getInt("remainCnt", -1);
               int errorCode = responseBundle.getInt("errorresponse", -1);
               Log.d("KnoxKeyguardUCMPinView", "state : " + state);
               Log.d("KnoxKeyguardUCMPinView", "remainCnt : " + pukRemainCnt);
               Log.d("KnoxKeyguardUCMPinView", "errorCode : " + errorCode);
               // 132 and 131 are both logged as success, and any other state as a failure.
               if (state == 132) {
                   Log.d("KnoxKeyguardUCMPinView", "PUK verfication succeed : LOCKED");
               } else if (state == 131) {
                   Log.d("KnoxKeyguardUCMPinView", "PUK verfication succeed : UNLOCKED");
               } else {
                   Log.d("KnoxKeyguardUCMPinView", "Remain count : " + pukRemainCnt);
                   Log.d("KnoxKeyguardUCMPinView", "PUK verfication failed : BLOCKED");
                   if (pukRemainCnt == 0) {
                       Log.d("KnoxKeyguardUCMPinView", "PUK verfication failed : BLOCKED"
                            + " and PUK Remain count is 0");
                   }
               }
               ret[0] = state;
               ret[1] = pukRemainCnt;
               ret[2] = errorCode;
           } catch (Exception e) {
               e.printStackTrace();
           }
       }
       return ret;
   }

   /**
    * A count of 0 gives the dead-code message and sets the admin lock. A positive count uses the
    * plural resource, so 3 selects the quantity form for 3. A negative count, such as the -1
    * default, gives a generic PUK failure.
    */
   private String getPukPasswordErrorMessage(int attemptsRemaining) {
       String displayMessage;
       if (attemptsRemaining == 0) {
           displayMessage = getContext().getString(R.string.kg_ucm_password_wrong_puk_code_dead);
           mIsAdminLock = true;
       } else if (attemptsRemaining > 0) {
           displayMessage = getContext().getResources().getQuantityString(
               R.plurals.kg_ucm_password_wrong_puk_code, attemptsRemaining, attemptsRemaining);
       }
       else {
           displayMessage = getContext().getString(R.string.kg_ucm_password_puk_failed);
       }

       Log.d("KnoxKeyguardUCMPinView", "getPukPasswordErrorMessage: attemptsRemaining="
           + attemptsRemaining + " displayMessage=" + displayMessage);
       return displayMessage;
   }

   /**
    * Shows the PUK progress dialog and starts a CheckUcmPuk thread only when none is in flight. A
    * call during a running check only re-shows the dialog.
    */
   private void handleUnlock() {
       getPUKUnlockProgressDialog().show();
       setKeepScreenOn(true);
       if (mCheckUcmPukThread == null) {
           mCheckUcmPukThread = new CheckUcmPuk(mPukText, mPinText) {
               public void onVerifyPukResponse(final int result,
                   final int attemptsRemaining, final int errorCode) {
                   post(new Runnable() {
                       public void run() {
                           if (mPUKUnlockProgressDialog != null) {
                               mPUKUnlockProgressDialog.hide();
                               setKeepScreenOn(false);
                           }
                           resetPasswordText();
                           // Even state 131 needs the generated password to pass checkPassword
                           // before the callback dismisses with 6. A mismatch resets the flow to
                           // ENTER_PUK.
                           if(result == 131) {
                               String paswd = generatePassword();
                               boolean ret = false;
                               try {
                                   ret = mLockPatternUtils
                                       .checkPassword(paswd, KnoxKeyguardViewHost.getCurrentUser());
                               } catch (LockPatternUtils.RequestThrottledException e) {
                                   e.printStackTrace();
                               }
                               if (ret) {
                                   mCallback.dismiss(true, 6);
                               } else {
                                   setTextToUCMHeading1(
                                       getContext().getString(R.string.kg_ucm_password_not_matching));
                                   // The user can enter the PUK again.
                                   mStateMachine.reset();
                               }
                           } else {
                               // State 133 with error 33 shows the attempts-based PUK message.
                               // Other codes map through getErrorMessage, and -1 gets the generic
                               // failure text.
                               if(result == 133) {
                                   if(errorCode == 33) {
                                       setTextToUCMHeading1(
                                           getPukPasswordErrorMessage(attemptsRemaining));
                                   } else if (errorCode != -1) {
                                       setTextToUCMHeading1(getErrorMessage(errorCode));
                                   } else {
                                       setTextToUCMHeading1(getContext().getString(
                                           R.string.kg_ucm_password_pin_failed));
                                   }
                                   mRemainingAttempts = attemptsRemaining;
                               } else {
                                   setTextToUCMHeading1(getContext().getString(
                                       R.string.kg_ucm_password_pin_failed));
                               }
                               Log.d("KnoxKeyguardUCMPinView",
                                    "verifyPasswordAndUnlock  UpdateUCM.onUCMCheckResponse: "
                                    + " attemptsRemaining=" + attemptsRemaining);
                               // Every failed response restarts the flow at ENTER_PUK with the
                               // captured strings cleared.
                               mStateMachine.reset();
                           }
                           // Cleared last, so the next handleUnlock can start a new thread.
                           mCheckUcmPukThread = null;
                       }
                   });
               }
           };
           mCheckUcmPukThread.start();
       }
   }

   /**
    * Under admin lock no step is taken and the entry is left as it is.
    */
   private void VerifyPUKPassword() {
       if (mIsAdminLock) {
           Log.d("KnoxKeyguardUCMPinView", "admin locked in VerifyPUKPassword");
           setTextToUCMHeading1(getContext().getString(R.string.kg_ucm_password_wrong_puk_code_dead));
       } else {
           mStateMachine.next();
       }
   }

   /**
    * An entry outside the PIN bounds is cleared with no service call. With bounds 4..8, 123 is
    * cleared and 1234 is sent. An in-range entry starts at most one CheckUcmPin thread.
    */
   private void VerifyPassword() {
       if (mIsAdminLock) {
           Log.d("KnoxKeyguardUCMPinView", "admin locked in VerifyPassword");
           setTextToUCMHeading1(getContext().getString(R.string.kg_ucm_password_wrong_puk_code_dead));
       } else {
           final String entry = getPasswordText();
           if(entry.length() < mPinMinLength|| entry.length() > mPinMaxLength) {
               // Reset the entry.
               resetPasswordText();
               if (mCallback != null) {
                   mCallback.userActivity(0);
               }
           } else {
               getPINUnlockProgressDialog().show();
               setKeepScreenOn(true);
               if (mCheckUcmPinThread == null) {
                   mCheckUcmPinThread = new CheckUcmPin(entry) {
                       public void onVerifyPinResponse(final int result,
                            final int attemptsRemaining, final int errorCode) {
                           post(new Runnable() {
                               public void run() {
                                   if (mPINUnlockProgressDialog != null) {
                                       mPINUnlockProgressDialog.hide();
                                       setKeepScreenOn(false);
                                   }
                                   resetPasswordText();
                                   // On 131 the view dismisses with 5 only if the generated
                                   // password passes checkPassword.
                                   if(result == 131) {
                                       boolean ret = false;
                                       String paswd = generatePassword();
                                       try {
                                           ret = mLockPatternUtils
                                               .checkPassword(paswd, KnoxKeyguardViewHost.getCurrentUser());
                                       } catch (LockPatternUtils.RequestThrottledException e){
                                           e.printStackTrace();
                                       }
                                       if (ret) {
                                           mCallback.dismiss(true, 5);
                                       } else {
                                           setTextToUCMHeading1(
                                               getContext().getString(R.string.kg_ucm_password_not_matching));
                                       }
                                   } else {
                                       // State 132 with error 32 shows the remaining tries, using
                                       // the singular string when exactly 1 is left.
                                       if(result == 132) {
                                           if(errorCode == 32) {
                                               if (attemptsRemaining == 1) {
                                                   setTextToUCMHeading1(getContext().getString(
                                                       R.string.kg_ucm_password_wrong_pin_code_one));
                                               } else {
                                                   setTextToUCMHeading1(getContext().getString(
                                                       R.string.kg_ucm_password_wrong_pin_code_other,
                                                       attemptsRemaining));
                                               }
                                           } else if (errorCode != -1) {
                                               setTextToUCMHeading1(getErrorMessage(errorCode));
                                           } else {
                                               setTextToUCMHeading1(getContext().getString(
                                                   R.string.kg_ucm_password_pin_failed));
                                           }
                                           mRemainingAttempts = attemptsRemaining;
                                       } else if(result == 133) {
                                           if(mPukSupported) {
                                               mCurrentUCMView = 6;
                                               mStateMachine.reset();
                                               setTextToUCMHeading1(getContext().getString(
                                                   R.string.kg_ucm_enter_puk_hint) + " "
                                                   + getContext().getString(
                                                   R.string.kg_ucm_n_attempts_remaining,
                                                   attemptsRemaining));
                                           } else {
                                               setTextToUCMHeading1(getContext().getString(
                                                   R.string.kg_ucm_password_wrong_puk_code_dead));
                                               mIsAdminLock = true;
                                           }
                                       } else {
                                           if (errorCode != -1) {
                                               setTextToUCMHeading1(getErrorMessage(errorCode));
                                           } else {
                                               setTextToUCMHeading1(getContext().getString(
                                                   R.string.kg_ucm_password_pin_failed));
                                           }
                                       }
                                       Log.d("KnoxKeyguardUCMPinView",
                                           "verifyPasswordAndUnlock  CheckUCMPin.onUCMCheckResponse: "
                                           + result + " attemptsRemaining=" + attemptsRemaining);
                                   }
                                   // Reported after every response, success or failure.
                                   if (mCallback != null) {
                                       mCallback.userActivity(0);
                                   }
                                   // Cleared last, so the next submit can start a new check.
                                   mCheckUcmPinThread = null;
                               }
                           });
                       }
                   };
                   mCheckUcmPinThread.start();
               }
           }
       }
   }


   /**
    * Inclusive length check against the PUK bounds. On success it captures the entry into mPukText
    * before next clears the field.
    */
   private boolean checkPuk() {
       int pukCodeLength = getPasswordText().length();
       if(pukCodeLength < mPukMinLength || pukCodeLength > mPukMaxLength) {
           return false;
       } else {
           mPukText = getPasswordText();
           return true;
       }
   }

   /**
    * Inclusive check against the PIN bounds. On success it stores the entry in mPinText for
    * confirmPin and the PUK thread.
    */
   private boolean checkPin() {
       int Cnt = getPasswordText().length();
       if(Cnt < mPinMinLength || Cnt > mPinMaxLength) {
           return false;
       } else {
           mPinText = getPasswordText();
           return true;
       }
   }
}
