/*
 * Unlocks a user profile with an enterprise identity password, checking it against the local lock
 * password and, when required or when that check fails, against a remote authenticator through
 * GenericSSO. onFinishInflate wires the password field held in static fields of
 * KnoxKeyguardViewHost, restoring its text, cursor and visibility toggle when sRotate is set. An
 * IME done, next or enter action calls VerifyPassword, which either dismisses at once or runs
 * verifyUserAuthenticationTask in the background. On remote success that task checks the password
 * against local policy with validatePassword, saves it as the lock password and dismisses; on
 * failure it shows an error, clears the field and reports a failed attempt. setStage switches to a
 * backup PIN prompt, where submitting hands off to the callback's backup security instead.
 */
package com.samsung.knox.kss;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.sso.GenericSSO;
import android.app.enterprise.sso.GenericSSOConstants;
import android.app.enterprise.sso.TokenInfo;
import android.content.Context;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.widget.LockPatternUtils;
import com.sec.enterprise.identity.AuthenticationConfig;

/**
 * mCallback, mHeading1, mHeading2 and mLockPatternUtils are inherited rather than declared here;
 * the edit field itself is kept in KnoxKeyguardViewHost.sEntry, so its state outlives this view
 * instance.
 */
public class KnoxKeyguardEnterpriseIdentityView extends KnoxKeyguardSecurityView implements View.OnKeyListener {
    /**
     * Assigned only in onFinishInflate, so every method that uses it depends on inflation having
     * finished first.
     */
    private Context mContext;
    private TextView mPasswordMessageBox;
    /**
     * Looked up from the same pwd_entry id as sEntry; it is used only to disable the field while a
     * remote check runs and to enable it again afterwards.
     */
    private TextView mPasswordEntry;
    private InputMethodManager imm;

    private ImageView mImgShow;
    /**
     * True while the field holds text. A submission clears it, so a repeated IME action does
     * nothing until the text changes again.
     */
    private boolean mOnInput = false;
    /**
     * True only after setStage(1), that is, in the backup PIN stage.
     */
    private boolean isPasswordHint = false;

    private PersonaManager mPersonaManager = null;
    private PersonaInfo personaInfo = null;

    private GenericSSO mGenericSSO;
    /**
     * Both values come from the SSO authentication config; with no config or no authenticator
     * config they keep these defaults, and the username heading shows no text.
     */
    private String mUserEmailAccount = null;
    private boolean mRemoteAuthAlways = false;
    /**
     * Set in onPreExecute and cleared at the end of onPostExecute; while it is true, IME
     * submissions are ignored.
     */
    private boolean isAuthProgress = false;
    private PasswordPolicy mPassPolicy = null;
    /**
     * Created when the view is constructed; used only to delay the first request for the soft
     * keyboard.
     */
    private Handler mHandler = new Handler();

    // constructor
    public KnoxKeyguardEnterpriseIdentityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KnoxKeyguardEnterpriseIdentityView(Context context) {
        this(context, null);
    }

    /**
     * Fetches the persona manager lazily, for the case where it was not yet set during inflation.
     */
    private PersonaInfo getPersonaInfo(int personaID) {
        if (null == mPersonaManager) {
            mPersonaManager = (PersonaManager) mContext.getSystemService("persona");
        }
        return mPersonaManager.getPersonaInfo(personaID);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = getContext();
        Log.d("KnoxKeyguardEnterpriseIdentityView", "KnoxKeyguardEnterpriseIdentityView inflated");
        mHeading1 = (TextView) findViewById(R.id.pwd_heading1);
        mPasswordMessageBox = (TextView) findViewById(R.id.pwd_msg_box);
        // get user name
        mPersonaManager = (PersonaManager) mContext.getSystemService("persona");
        // The persona id picks the UserInfo whose name selects the background of the entry layout.
        personaInfo = mPersonaManager.getPersonaInfo(UserHandle.myUserId());
        UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        UserInfo ui = um.getUserInfo(personaInfo.id);
        String knoxName = "KNOX";
        RelativeLayout editTextLayout = (RelativeLayout)findViewById(R.id.pwd_entry_layout);
        // With no user info or no name, the default name stays, and the first background is
        // chosen.
        if (ui != null && ui.name != null)
                knoxName = ui.name;
        if ("KNOX".equals(knoxName))
            editTextLayout.setBackground(getResources().getDrawable(R.drawable.edit_text_bg_knox));
        else
            editTextLayout.setBackground(getResources().getDrawable(R.drawable.edit_text_bg_knox2));

        mGenericSSO = GenericSSO.getInstance(mContext);
        AuthenticationConfig config = mGenericSSO.getAuthenticationConfig();
        // Both config levels must be present before the enforcement flag and the username are
        // read.
        if (config != null && config.getAuthenticatorConfig() != null) {
            mRemoteAuthAlways = config.getEnforceRemoteAuthAlways();
            mUserEmailAccount = config.getAuthenticatorConfig().getString(
                    GenericSSOConstants.ENTERPRISEID_USERNAME);
        }
        mHeading1.setText(mUserEmailAccount);
        mLockPatternUtils = new LockPatternUtils(mContext);
        mPasswordEntry = (TextView) findViewById(R.id.pwd_entry);
        mHeading2 = (TextView) findViewById(R.id.pwd_heading2);
        mHeading2.setFocusable(true);

        mHeading2.setOnKeyListener(this);
        mHeading2.setBackgroundResource(R.drawable.text_ripple_effect);
        EnterpriseDeviceManager edm =(EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
        mPassPolicy = edm.getPasswordPolicy();
        // When visibility is allowed, the toggle flips between masked and plain text and records
        // the choice in sIsSwitchOn so that a rebuilt view can restore it.
        if (mPassPolicy.isPasswordVisibilityEnabled()) {
            mImgShow = (ImageView) findViewById(R.id.btn_show_pwd);
            mImgShow.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The listener reads sEntry when it is clicked, which is after sEntry has been
                    // reassigned further down. It saves the selection start and puts it back after
                    // the transformation changes.
                    int posContainerPassword = KnoxKeyguardViewHost.sEntry.getSelectionStart();
                    if (KnoxKeyguardViewHost.sIsSwitchOn) {
                        KnoxKeyguardViewHost.sEntry.setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
                        KnoxKeyguardViewHost.sIsSwitchOn = false;
                        mImgShow.setBackgroundResource(R.drawable.btn_show_pwd_off);
                    } else {
                        KnoxKeyguardViewHost.sEntry
                                .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        KnoxKeyguardViewHost.sIsSwitchOn = true;
                        mImgShow.setBackgroundResource(R.drawable.btn_show_pwd);
                    }
                    KnoxKeyguardViewHost.sEntry.setSelection(posContainerPassword);
                }
            });
        } else {
            mImgShow = (ImageView) findViewById(R.id.btn_show_pwd);
            mImgShow.setVisibility(View.GONE);
        }

        // When sRotate is false, the saved text, cursor and visibility state are reset to an empty
        // field, position 0 and masked; otherwise the values saved before the view was rebuilt are
        // put back into this new field.
        KnoxKeyguardViewHost.sEntry = (EditText) findViewById(R.id.pwd_entry);
        if (!KnoxKeyguardViewHost.sRotate) {
            KnoxKeyguardViewHost.sPassword = "";
            KnoxKeyguardViewHost.sCursor = 0;
            KnoxKeyguardViewHost.sIsSwitchOn = false;
        }
        KnoxKeyguardViewHost.sEntry.setText(KnoxKeyguardViewHost.sPassword);
        // A restored visible state gets the plain-text transformation and the matching toggle
        // icon.
        if (KnoxKeyguardViewHost.sIsSwitchOn) {
            KnoxKeyguardViewHost.sEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mImgShow.setBackgroundResource(R.drawable.btn_show_pwd);
        }
        KnoxKeyguardViewHost.sEntry.requestFocus();

        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Waits 200 ms after inflation before asking for the soft keyboard, and skips the request
        // if the input method is already accepting text.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!imm.isAcceptingText())
                    imm.showSoftInput(KnoxKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);

        // On each touch down the keyboard is requested again; returning false lets the field's own
        // touch handling, such as placing the cursor, still run.
        KnoxKeyguardViewHost.sEntry.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    imm.showSoftInput(KnoxKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        // Returns true for the three submit actions even when nothing is verified, so they never
        // fall through to default handling. Verification starts only if the field has text and no
        // remote check is running.
        KnoxKeyguardViewHost.sEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (mOnInput && !isAuthProgress) {
                        mOnInput = false;
                        VerifyPassword();
                    }
                    result = true;
                }
                return result;
            }
        });

        KnoxKeyguardViewHost.sEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each edit reports user activity. A non-empty field arms submission: in the backup
            // stage the backup PIN prompt is shown again, otherwise the callback shows the attempt
            // count. An emptied field disarms submission.
            @Override
            public void afterTextChanged(Editable s) {
                if (mCallback != null) {
                    mCallback.userActivity(0);
                }

                if (KnoxKeyguardViewHost.sEntry.getText().toString().length() > 0) {
                    mOnInput = true;
                    if (isPasswordHint) {
                        mPasswordMessageBox.setText(R.string.enter_backup_pin);
                    } else {
                        if (mCallback != null) {
                            mCallback.showAttempts();
                        }
                    }
                } else {
                    mOnInput = false;
                }
            }
        });

        // Consumes every long press, so the field's own long-press handling does not run.
        KnoxKeyguardViewHost.sEntry.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // A masked text password type; the IME flags keep the keyboard from switching to an
        // extracted or fullscreen editor.
        KnoxKeyguardViewHost.sEntry.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        KnoxKeyguardViewHost.sEntry.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Puts back the cursor position saved in sCursor, if the field has text.
        setEntrySelection();
    }

    /**
     * In the backup stage the text is ignored and control passes to the callback. Otherwise, when
     * network authentication is enforced or remote auth is always required, the local check is
     * skipped. A local match dismisses the keyguard and also passes the credential to SSO with
     * validateUserAuthentication; a local mismatch falls through to the remote check.
     */
    private void VerifyPassword() {

        if (isPasswordHint) {
            mCallback.showBackupSecurity();
        } else if (KnoxKeyguardViewHost.sEntry.getText().toString().length() != 0) {
            // The heading shows the verifying message before either check runs.
            mHeading1.setText(mContext.getString(R.string.ad_auth_verify_message));

            boolean isNetworkAuth = false;
            if (mGenericSSO.isNetworkAuthenticationEnforced() || mRemoteAuthAlways) {

                Log.d("KnoxKeyguardEnterpriseIdentityView",
                        "EnterpriseIdentityView : NetworkAuthenticationenforced");
                isNetworkAuth = true;
            } else {
                try {
                    boolean status = mLockPatternUtils.checkPassword(
                            KnoxKeyguardViewHost.sEntry.getText().toString(),
                            UserHandle.myUserId());
                    Log.d("KnoxKeyguardEnterpriseIdentityView", "checkPassword : status: " + status);

                    if (status) {
                        mCallback.dismiss(true, 9);
                        mGenericSSO.validateUserAuthentication(mUserEmailAccount,
                                KnoxKeyguardViewHost.sEntry.getText().toString());
                        Log.d("KnoxKeyguardEnterpriseIdentityView",
                                "EnterpriseIdentityView : invoked: validateUserAuthentication");
                    } else {
                        isNetworkAuth = true;
                        Log.d("KnoxKeyguardEnterpriseIdentityView",
                                "EnterpriseIdentityView : enforcing networkAuthentication");
                    }
                } catch (LockPatternUtils.RequestThrottledException ex) {
                    // A throttled local check leaves isNetworkAuth false, so nothing more happens
                    // for that submission.
                    Log.d("KnoxKeyguardEnterpriseIdentityView", "In VerifyPassword Exception :"
                            + ex);
                }
            }

            // Hides the keyboard and keeps the screen on, then sends the field's current text to
            // the background task.
            if (isNetworkAuth) {
                setVerifyPasswordUi();
                // Verify password
                new verifyUserAuthenticationTask().execute(KnoxKeyguardViewHost.sEntry.getText()
                        .toString());
            }
        }
    }

    /**
     * Registered on mHeading2 in onFinishInflate. Returning false leaves the key event to normal
     * handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // MotionEvent.ACTION_DOWN and ACTION_UP have the same values as KeyEvent.ACTION_DOWN and
        // ACTION_UP, so these cases match key presses and releases. A press clears the background
        // and a release sets a tint color.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            v.setBackground(null);
            break;
        }
        case MotionEvent.ACTION_UP: {
            v.setBackgroundColor(0x50509DAE);
            break;
        }
        }

        if (v.getId() == R.id.show_pwd && keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                && event.getAction() == MotionEvent.ACTION_UP) {
        }

        // For the view this is registered on, the else branch runs, hiding the keyboard on every
        // key event.
        if (v.getId() == R.id.pwd_entry) {
            imm.showSoftInput(KnoxKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);
        }

        return false;
    }

    /**
     * Stage 1 selects the backup PIN prompt; any other value goes back to the normal password
     * prompt and normal submission.
     */
    @Override
    public void setStage(int stage) {
        if (stage == 1) {
            isPasswordHint = true;
            mPasswordMessageBox.setText(R.string.enter_backup_pin);
        } else {
            isPasswordHint = false;
            mPasswordMessageBox.setText(R.string.enter_pwd);
        }
    }

    public void setEntrySelection() {
        setEntrySelection(KnoxKeyguardViewHost.sCursor);
    }

    /**
     * Does nothing for a null or empty field; position must lie within 0 and the text length for
     * setSelection to accept it.
     */
    public void setEntrySelection(int position) {
        if (KnoxKeyguardViewHost.sEntry != null
                && !("".equals(KnoxKeyguardViewHost.sEntry.getText().toString()))) {
            KnoxKeyguardViewHost.sEntry.setSelection(position);
        }
    }

    private void setPasswordEntryEnabled(boolean enable) {
        if (mPasswordEntry != null) {
            mPasswordEntry.setEnabled(enable);
        }
    }

    /**
     * HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly. Keep-screen-on stays
     * set until onPostExecute clears it.
     */
    private void setVerifyPasswordUi() {
        mHeading1.setText(mContext.getString(R.string.ad_auth_verify_message));
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        setKeepScreenOn(true);
    }

    // password Validation
    private String validatePassword(String password) {
        boolean hasPwdPatternRestriction = false;
        // A fixed upper limit; only the branch without a pattern restriction checks it.
        int passwordMaxLength = 16; // MAX_PASSWORD_LENGTH
        int userId = UserHandle.myUserId();

        if (mPassPolicy.getRequiredPwdPatternRestrictions(true) != null) {
            hasPwdPatternRestriction = true;
        }

        // The minimum length is raised to cover the class minimums. Example: symbols 1 and numeric
        // 2 raise non-letters from 1 to 3; upper 1 and lower 1 raise letters from 0 to 2; a
        // requested length of 4 then becomes 3 + 2 = 5. Anything below 4 is raised to 4.
        int passwordMinSymbols = Math.max(mLockPatternUtils
                .getRequestedPasswordMinimumSymbols(userId), 0);
        int passwordMinNumeric = Math.max(mLockPatternUtils
                .getRequestedPasswordMinimumNumeric(userId), 0);
        int passwordMinUpperCase = mLockPatternUtils.getRequestedPasswordMinimumUpperCase(userId);
        int passwordMinLowerCase = mLockPatternUtils.getRequestedPasswordMinimumLowerCase(userId);
        int passwordMinNonLetter = mLockPatternUtils.getRequestedPasswordMinimumNonLetter(userId);
        int passwordMinLetters = Math.max(mLockPatternUtils.getRequestedPasswordMinimumLetters(userId), 0);
        if (passwordMinSymbols + passwordMinNumeric > passwordMinNonLetter) {
            passwordMinNonLetter = passwordMinSymbols + passwordMinNumeric;
        }
        if (passwordMinUpperCase + passwordMinLowerCase > passwordMinLetters) {
            passwordMinLetters = passwordMinUpperCase + passwordMinLowerCase;
        }
        int passwordMinLength = mLockPatternUtils.getRequestedMinimumPasswordLength(userId);

        if (passwordMinNonLetter + passwordMinLetters > passwordMinLength) {
            passwordMinLength = passwordMinNonLetter + passwordMinLetters;
        }
        if (passwordMinLength < 4) {
            passwordMinLength = 4;
        }
        String errorMessage = null;
        // The checks run in a fixed order and the first failure wins. Sequence messages report the
        // configured maximum plus one, so a maximum numeric sequence of 3 shows 4.
        if (hasPwdPatternRestriction) {
            if (mPassPolicy.hasForbiddenNumericSequence(password)) {
                errorMessage = mContext.getString(R.string.password_must_not_contain_numbers_in_order,
                        mPassPolicy.getMaximumNumericSequenceLength() + 1);
            } else if (mPassPolicy.hasForbiddenCharacterSequence(password)) {
                errorMessage = mContext.getString(R.string.password_must_not_contain_letters_in_order,
                        mPassPolicy.getMaximumCharacterSequenceLength() + 1);
            } else if (mPassPolicy.hasForbiddenStringDistance(password, null)) {
                errorMessage = mContext.getString(R.string.minimum_characters_should_be_changed_in_new_password,
                        mPassPolicy.getMinimumCharacterChangeLength());
            } else if (mPassPolicy.hasForbiddenData(password)) {
                errorMessage = mContext.getString(R.string.password_must_not_contain_banned_words);
            } else if (mPassPolicy.hasMaxRepeatedCharacters(password)) {
                errorMessage = mContext.getString(R.string.maximum_characters_occurance_is_allowed_in_new_password,
                        mPassPolicy.getMaximumCharacterOccurences());
            } else if (!mPassPolicy.isPasswordPatternMatched(password)) {
                errorMessage = mContext.getString(R.string.lockpassword_password_failed_match_pattern);
            }
        } else {
            // Length is checked first, against the derived minimum and the fixed maximum, before
            // characters are counted.
            if (password.length() < passwordMinLength) {
                errorMessage = mContext.getString(R.string.lockpassword_password_too_short, passwordMinLength);
            } else if (password.length() > passwordMaxLength) {
                errorMessage = mContext.getString(R.string.lockpassword_password_too_long, passwordMaxLength);
            } else {
                int letters = 0;
                int numbers = 0;
                int lowercase = 0;
                int symbols = 0;
                int uppercase = 0;
                int nonletter = 0;
                // Any character below 32 or above 127 returns the illegal-character message at
                // once. Everything that is not a digit or an ASCII letter counts as a symbol and a
                // non-letter. Example: "Ab1!" gives letters 2, upper 1, lower 1, numbers 1,
                // symbols 1, non-letters 2.
                for (int i = 0; i < password.length(); i++) {
                    char c = password.charAt(i);
                    if (c < 32 || c > 127) {
                        return mContext.getString(R.string.lockpassword_illegal_character);
                    }
                    if (c >= '0' && c <= '9') {
                        numbers++;
                        nonletter++;
                    } else if (c >= 'A' && c <= 'Z') {
                        letters++;
                        uppercase++;
                    } else if (c >= 'a' && c <= 'z') {
                        letters++;
                        lowercase++;
                    } else {
                        symbols++;
                        nonletter++;
                    }
                }
                // Class shortfalls are checked in this order: letters, numeric, lowercase,
                // uppercase, symbols, non-letters. The first one returns a plural message chosen
                // and formatted with the required count.
                if (letters < passwordMinLetters) {
                    return String.format(mContext.getResources().getQuantityString(
                            R.plurals.lockpassword_password_requires_letters,
                            passwordMinLetters), passwordMinLetters);
                }
                if (numbers < passwordMinNumeric) {
                    return String.format(mContext.getResources().getQuantityString(
                            R.plurals.lockpassword_password_requires_numeric,
                            passwordMinNumeric), passwordMinNumeric);
                }
                if (lowercase < passwordMinLowerCase) {
                    return String.format(mContext.getResources().getQuantityString(
                            R.plurals.lockpassword_password_requires_lowercase,
                            passwordMinLowerCase), passwordMinLowerCase);
                }
                if (uppercase < passwordMinUpperCase) {
                    return String.format(mContext.getResources().getQuantityString(
                            R.plurals.lockpassword_password_requires_uppercase,
                            passwordMinUpperCase), passwordMinUpperCase);
                }
                if (symbols < passwordMinSymbols) {
                    return String.format(mContext.getResources().getQuantityString(
                            R.plurals.lockpassword_password_requires_symbols,
                            passwordMinSymbols), passwordMinSymbols);
                }
                if (nonletter < passwordMinNonLetter) {
                    return String.format(mContext.getResources().getQuantityString(
                            R.plurals.lockpassword_password_requires_nonletter,
                            passwordMinNonLetter), passwordMinNonLetter);
                }
                // Policy checks run only when at least one sequence, forbidden-string, occurrence
                // or change limit is configured, and in the same order as the pattern branch.
                if (mPassPolicy.getMaximumNumericSequenceLength() != 0 ||
                    (mPassPolicy.getForbiddenStrings(true) != null) ||
                    mPassPolicy.getMaximumCharacterOccurences() != 0 ||
                    mPassPolicy.getMaximumCharacterSequenceLength() != 0 ||
                    mPassPolicy.getMinimumCharacterChangeLength() != 0) {
                    if (mPassPolicy.hasForbiddenNumericSequence(password)) {
                        errorMessage = mContext.getString(R.string.password_must_not_contain_numbers_in_order,
                                mPassPolicy.getMaximumNumericSequenceLength() + 1);
                    } else if (mPassPolicy.hasForbiddenCharacterSequence(password)) {
                        errorMessage = mContext.getString(R.string.password_must_not_contain_letters_in_order,
                                mPassPolicy.getMaximumCharacterSequenceLength() + 1);
                    } else if (mPassPolicy.hasForbiddenStringDistance(password, null)) {
                        errorMessage = mContext.getString(R.string.minimum_characters_should_be_changed_in_new_password,
                                mPassPolicy.getMinimumCharacterChangeLength());
                    } else if (mPassPolicy.hasForbiddenData(password)) {
                        errorMessage = mContext.getString(R.string.password_must_not_contain_banned_words);
                    } else if (mPassPolicy.hasMaxRepeatedCharacters(password)) {
                        errorMessage = mContext.getString(R.string.maximum_characters_occurance_is_allowed_in_new_password,
                                mPassPolicy.getMaximumCharacterOccurences());
                    } else if (!mPassPolicy.isPasswordPatternMatched(password)) {
                        errorMessage = mContext.getString(R.string.lockpassword_password_failed_match_pattern);
                    }
                }
            }
        }
        return errorMessage;
    }

    // async task for verifyUserAuthentication
    private class verifyUserAuthenticationTask extends AsyncTask<String, Void, TokenInfo> {

        /**
         * Holds the submitted password from doInBackground until onPostExecute clears it at the
         * end.
         */
        private String userPassword = null;

        @Override
        protected void onPreExecute() {
            Log.d("KnoxKeyguardEnterpriseIdentityView", "onPreExecute: ");
            setPasswordEntryEnabled(false);
            isAuthProgress = true;
        }

        @Override
        protected TokenInfo doInBackground(String... password) {
            userPassword = password[0];
            // get password, give to verifyUserAuthentication
            TokenInfo tokenInfo = mGenericSSO.verifyUserAuthentication(mUserEmailAccount,
                    userPassword);
            return tokenInfo;
        }

        @Override
        protected void onPostExecute(TokenInfo tokenInfo) {

            // A missing token or response bundle leaves status at -1, which takes the same path as
            // a remote status of -1.
            int status = -1;
            if (tokenInfo != null && tokenInfo.getResponseBundle() != null)
            status = tokenInfo.getResponseBundle().getInt(
                    GenericSSOConstants.AUTHENTICATION_STATUS);
            Log.d("KnoxKeyguardEnterpriseIdentityView", "verifyUserAuthentication: status: " + status);
            String errMsg = null;
            switch (status) {
            case -12: {
                errMsg = mContext.getString(R.string.eid_autherror_noauthenticator);
                break;
            }
            case 0: {

                // A remotely accepted password must still pass local policy; if it fails, the
                // message is shown and nothing is saved.
                errMsg = validatePassword(userPassword);
                if (errMsg == null) {
                    int userId = UserHandle.myUserId();
                    // When the persona info's isSdpMinor flag is set, a password change request is
                    // recorded and the persona password is reset before the new lock password is
                    // saved.
                    if (getPersonaInfo(userId).isSdpMinor) {
                        mPersonaManager.getStateManager(userId).setAttribute(
                                PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
                        mPersonaManager.resetPersonaPassword(userId, null, 0);
                    }
                    mLockPatternUtils.setEnterpriseIdentitySelected(true, userId);

                    // Saves the submitted password as a complex password, passing the field's
                    // current text as the other password argument, then marks enterprise identity
                    // as selected and dismisses.
                    mLockPatternUtils.saveLockPassword(userPassword,
                            KnoxKeyguardViewHost.sEntry.getText().toString(),
                            /* password_quality */
                            DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, userId);

                    Log.d("KnoxKeyguardEnterpriseIdentityView",
                            "Persona state" +
                            mPersonaManager.getStateManager(userId).getState().toString());

                    mCallback.dismiss(true, 9);

                }
                break;
            }
            // For these two statuses, the remote-always setting produces the no-network message.
            // Otherwise the local lock password decides: a match dismisses, and a mismatch gets a
            // message that depends on whether network authentication is enforced.
            case -16:
            case -15: {
                if (mRemoteAuthAlways) {
                    errMsg = mContext.getString(R.string.eid_autherror_nonetwork);
                } else {
                    try {
                        boolean st = mLockPatternUtils.checkPassword(userPassword,
                                UserHandle.myUserId());
                        Log.d("KnoxKeyguardEnterpriseIdentityView", "checkPasswordLocal : status: " + st);
                        if (st) {
                            mCallback.dismiss(true, 9);

                        }
                        else if (mGenericSSO.isNetworkAuthenticationEnforced()) {
                            errMsg = mContext.getString(R.string.eid_autherror_need_oldpassword);
                        } else {
                            errMsg = mContext.getString(R.string.incorrect_pwd);
                        }
                    } catch (LockPatternUtils.RequestThrottledException ex) {
                        // A throttled local check leaves errMsg null, so no error is shown and no
                        // failure is reported.
                        Log.d("KnoxKeyguardEnterpriseIdentityView", "In onPostExecute Exception :" + ex);
                    }
                }
                break;
            }
            case -2:
            // These two statuses, including a missing response, show a new-password message under
            // network enforcement and the incorrect-password message otherwise.
            case -1: {
                if (mGenericSSO.isNetworkAuthenticationEnforced()) {
                    errMsg = mContext.getString(R.string.eid_autherror_need_newpassword);
                } else {
                    errMsg = mContext.getString(R.string.incorrect_pwd);
                }
                break;
            }
            default: {
                errMsg = mContext.getString(R.string.incorrect_pwd);
            }
            }

            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Errors are compared by text: only a message equal to the no-network string skips
            // counting the failed attempt and re-showing the keyboard. Every error clears the
            // field and calls dismiss with false.
            if (errMsg != null) {
                mHeading1.setText(errMsg);
                KnoxKeyguardViewHost.sEntry.setText("");
                if (!errMsg.equals(mContext.
                        getString(R.string.eid_autherror_nonetwork))) {
                    mCallback.reportFailedUnlockAttempt();
                    imm.showSoftInput(KnoxKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    Log.d("KnoxKeyguardEnterpriseIdentityView",
                            "EnterpriseIdentityView : Unlock attempt is not counted when network error");
                }
                mCallback.dismiss(false, 9);
            }
            // Runs after every outcome: it enables the field again, allows new submissions,
            // releases keep-screen-on and drops the password reference.
            setPasswordEntryEnabled(true);
            isAuthProgress = false;
            setKeepScreenOn(false);
            userPassword = null;
            return;
        }
    }
}
