/*
 * Keyguard security view that unlocks only after the typed account password is confirmed by a
 * remote account service. The OK button or an IME next/done action shows a progress dialog through
 * the inprogress handler and calls checkSAccountPassword, which binds the request service.
 * onServiceConnected then registers an SACallback and asks for password confirmation, and the
 * reply reaches onReceivePasswordConfirmation. That method forwards the result to
 * mIsAccountCallback and calls destorySAConnect. mIsAccountCallback posts to messagehandler, which
 * closes the dialog and either dismisses the keyguard or shows an error toast. The fields
 * sa_password, mcallback and mRegistertCode carry state across these asynchronous steps.
 */
package com.samsung.knox.kss;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISAccountCallback;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;

/**
 * The layout behind this view must contain the password field, checkbox, account text, checkbox
 * row and OK button looked up in onFinishInflate, or the later calls on them fail.
 */
public class ResetPassword extends KnoxKeyguardSecurityView {

    private EditText et_password = null;
    private CheckBox cb_showPassword = null;
    private TextView tv_account = null;
    private LinearLayout mCheckboxLayout = null;
    private Context mContext = null;
    private PersonaManager mPm = null;
    private ProgressDialog progressDialog = null;

    private ISAService mISaService = null;
    private SACallback mSACallback = null;
    private KnoxKeyguardSecurityCallback mkeyCallback;

    private ISAccountCallback mcallback = null;
    /**
     * Password kept from checkSAccountPassword until onServiceConnected puts it in the
     * confirmation request, since binding completes asynchronously.
     */
    private String sa_password = "";
    /**
     * Code returned by registerCallback; it is sent with the confirmation request and used again
     * to unregister in destorySAConnect.
     */
    private String mRegistertCode = "";
    private int mRequestID;
    /**
     * Static, so it is shared by every instance and readable from outside; it is set to true only
     * when a confirmation succeeds.
     */
    public static boolean saconfirm = false;

    public ResetPassword(Context context) {
        super(context);
    }

    public ResetPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContext = getContext();
        // Reset on each inflate so a success recorded for an earlier view does not count for this
        // one.
        saconfirm = false;
        et_password = (EditText) findViewById(R.id.textFieldVerifyAcountPassword);

        cb_showPassword = (CheckBox) findViewById(R.id.checkboxShowPassword);
        tv_account = (TextView) findViewById(R.id.txt_account);
        mCheckboxLayout = (LinearLayout) findViewById(R.id.checkboxLayout);

        mPm = (PersonaManager) mContext.getSystemService("persona");
        // Shows the account bound to the current user's persona, so the user knows which password
        // is expected.
        tv_account.setText(mPm.getPersonaSamsungAccount(mContext.getUserId()));


        // Tapping anywhere on the row flips the checkbox, which in turn runs the checked-change
        // listener below.
        mCheckboxLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                cb_showPassword.setChecked(!cb_showPassword.isChecked());

            }
        });

        cb_showPassword.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

            }
        });

        cb_showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                // Cursor end is saved here and restored after the transformation change, so
                // showing or hiding the text keeps the caret in place.
                int posContainerPassword = et_password.getSelectionEnd();

                if (isChecked) {

                    et_password.setTransformationMethod(SingleLineTransformationMethod.getInstance());

                } else {

                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                et_password.setSelection(posContainerPassword);
            }
        });

        LinearLayout btnNext = (LinearLayout) findViewById(R.id.btn_ok);
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without an active, connected network only a toast is shown: no dialog opens and
                // no bind is attempted.
                if(isNetworkAvailable()) {
                    // Message 1 opens the progress dialog; messagehandler closes it with message 2
                    // once any result arrives. Unlike the editor action path, an empty password is
                    // still sent from here.
                    inprogress.sendEmptyMessage(1);
                    checkSAccountPassword(et_password.getText().toString(), mIsAccountCallback);
                }
                else
                    Toast.makeText(mContext, R.string.eid_autherror_nonetwork, Toast.LENGTH_SHORT).show();
            }
        });


        et_password.requestFocus();
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // IME_NULL covers the Enter key from a hardware keyboard. This path sends the
                // request without the network check the OK button makes.
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE) {

                    // Password is not valid unless entered
                    if(!TextUtils.isEmpty(et_password.getText().toString())) {
                        inprogress.sendEmptyMessage(1);
                        checkSAccountPassword(et_password.getText().toString(), mIsAccountCallback);

                    }

                    // The action is reported as handled even for an empty field, so the keyboard
                    // action is consumed and nothing else reacts to it.
                    handled = true;
                }
                return handled;
            }
        });

        et_password.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each edit is reported as user activity to the keyguard callback; the null check
                // covers edits made before setKeyguardCallback is called.
                if (mkeyCallback != null) {
                    mkeyCallback.userActivity(0);
                }
            }
        });

        // Returning true consumes the long press, so the field's default long-press handling does
        // not run.
        et_password.setOnLongClickListener(new OnLongClickListener(){
            public boolean onLongClick(View v) {
                return true;
            }
        });

        et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

    }

    /**
     * Returns false when there is no active network at all (null info) as well as when the active
     * one is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sets an instance of {@link KnoxKeyguardSecurityCallback}
     *
     * @param callback The instance of KnoxKeyguardSecurityCallback callback
     */
    @Override
    public void setKeyguardCallback(KnoxKeyguardSecurityCallback callback) {
        mkeyCallback = callback;
    }



    /**
     * Binder stub that receives the final result, possibly off the UI thread, so it only posts
     * message 1 (pass) or 2 (fail) to messagehandler.
     */
    ISAccountCallback mIsAccountCallback = new ISAccountCallback.Stub(){

        @Override
        public void sAccountCallback(boolean pass) throws RemoteException {
            Log.d("ResetPassword", "sAccountCallback:"+pass);
            if(pass) {
                messagehandler.sendEmptyMessage(1);
            }else {
                messagehandler.sendEmptyMessage(2);
            }

        }

    };

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * this view. It always closes the progress dialog first, then handles what 1 as success and
     * what 2 as failure.
     */
    private final Handler messagehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            inprogress.sendEmptyMessage(2);
            switch (msg.what) {

                case 1:
                    saconfirm = true;
                    mkeyCallback.dismiss(true, 7);
                    break;
                case 2:
                    Toast.makeText(mContext, R.string.sa_password_error, Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };


    /**
     * what 1 builds and shows a new non-cancelable dialog stored in progressDialog; what 2
     * dismisses the one stored last.
     */
    private final Handler inprogress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setTitle(null);
                    progressDialog.setMessage(mContext.getString(R.string.In_progress));
                    progressDialog.setCancelable(false);
                    // Outside an Activity there is no activity window, so the dialog window gets
                    // the keyguard dialog type.
                    if(!(mContext instanceof Activity)) {
                        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                    }
                    progressDialog.show();
                    break;

                case 2:
                    progressDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Result is asynchronous and arrives through callback. If the owner user has no account of
     * that type, callback gets false at once, which closes the dialog and shows the error toast.
     */
    public void checkSAccountPassword(String password, ISAccountCallback callback) {

        Log.d("ResetPassword", "checkSAccountPassword:");
        mcallback = callback;
        sa_password = password;
        AccountManager am = AccountManager.get(mContext);
        Account[] accounts = am.getAccountsByTypeAsUser("com.osp.app.signin", UserHandle.OWNER);

        try {
            if (accounts.length > 0) {
                Intent intent = new Intent(
                        "com.msc.action.samsungaccount.REQUEST_SERVICE");
                intent.setComponent(new ComponentName(
                        "com.osp.app.signin",
                        "com.msc.sa.service.RequestService"));

                // BIND_AUTO_CREATE creates the service if needed; the flow continues in
                // onServiceConnected once it binds.
                mContext.bindServiceAsUser(intent, mServiceConnection, mContext.BIND_AUTO_CREATE, UserHandle.OWNER);
            } else {
                mcallback.sAccountCallback(false);
                Log.d("ResetPassword", "NO account");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run only after onServiceConnected has set mISaService and registered. If
     * unregisterCallback throws, the unbind and the clearing of the reference are skipped.
     */
    public void destorySAConnect()
    {
        try {
            mISaService.unregisterCallback(mRegistertCode);
            mContext.unbindService(mServiceConnection);
            mISaService = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the binder after bindServiceAsUser and sends the confirmation request with the
     * password saved earlier.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("ResetPassword", "onServiceConnected");
            mISaService = ISAService.Stub.asInterface(service);
            mSACallback = new SACallback();
            // Every request uses the same ID, and the reply handler does not check it beyond
            // logging.
            mRequestID = 100;
            String client_id = "YOUR_CLIENT_ID";
            String client_secret = "YOUR_CLIENT_SECRET";
            String packageName = "com.sec.knox.bridge";
            try {
                mRegistertCode = mISaService.registerCallback(client_id, client_secret, packageName, mSACallback);
                Bundle bundle = new Bundle();
                bundle.putString("password", sa_password);
                mISaService.requestPasswordConfirmation(mRequestID, mRegistertCode, bundle);
            } catch (RemoteException e) {
                Log.d("ResetPassword", "onServiceDisconnected " + e.toString());
                // No confirmation will come: the caller gets a failure and the service is released.
                try {
                    mcallback.sAccountCallback(false);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                mContext.unbindService(mServiceConnection);
                mISaService = null;
            }
        }

        // Only drops the service reference; it neither unbinds nor reports a result to mcallback.
        public void onServiceDisconnected(ComponentName name) {
            mISaService = null;
            Log.d("ResetPassword", "onServiceDisconnected");
        }
    };



    /**
     * Of the service's callbacks only the password confirmation is acted on; the others have empty
     * bodies.
     */
    public class SACallback extends ISACallback.Stub {
        @Override
        public void onReceiveAccessToken(int requestID, boolean isSuccess,
                                         Bundle resultData) throws RemoteException {
        }

        @Override
        public void onReceiveAuthCode(int requestID, boolean isSuccess, Bundle resultData)
                throws RemoteException {
        }

        @Override
        public void onReceiveChecklistValidation(int requestID, boolean isSuccess,
                                                 Bundle resultData) throws RemoteException {
        }

        @Override
        public void onReceiveDisclaimerAgreement(int requestID, boolean isSuccess,
                                                 Bundle resultData) throws RemoteException {
        }

        @Override
        public void onReceivePasswordConfirmation(int requestID, boolean isSuccess, Bundle resultData) throws RemoteException {
            Log.d("ResetPassword", "packageName" + requestID + isSuccess);
            // The success flag is passed to mcallback unchanged, and the connection is released
            // after each reply, so the next check binds again.
            if(isSuccess)
                mcallback.sAccountCallback(true);
            else
                mcallback.sAccountCallback(false);
            destorySAConnect();

        }

        @Override
        public void onReceiveSCloudAccessToken(int requestID, boolean isSuccess,
                                               Bundle resultData) throws RemoteException {

        }

    }

}
