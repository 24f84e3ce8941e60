/*
 * Provides numeric PIN entry for the keyguard and submits the PIN for the current user. The entry
 * field and its text live in KnoxKeyguardViewHost statics (sEntry, sPassword, sRotate, sCursor),
 * so a re-inflated view can show text kept from the previous one. onFinishInflate picks one of two
 * input modes from KnoxKeyguardViewHost.mCoveredKeypad: the soft keyboard, or the on-screen numpad
 * whose clicks go through handleOnNumpadClick. refreshAttempts sets mOnInput once text is present.
 * Enter, Done or OK clear it before VerifyPassword, which checks the PIN, reports to mCallback
 * with code 2 and empties the field.
 */
package com.samsung.knox.kss;

import android.content.Context;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

public class KnoxKeyguardPinView extends KnoxKeyguardSecurityView implements
        View.OnClickListener, View.OnKeyListener, View.OnTouchListener {
    private Context mContext;
    /**
     * The ten digit keys, indexed by their digit; filled only in numpad mode.
     */
    private RelativeLayout[] mNumKey;

    private ImageView mBtnDelete = null;
    private ImageView mNumOK = null;
    private RelativeLayout mLayoutDelete = null;
    /**
     * Set by refreshAttempts when the field holds text. The Enter and editor-action paths verify
     * only while it is true, so Enter presses after a submit do nothing until new text is typed.
     */
    private boolean mOnInput = false;
    private InputMethodManager imm;
    private PersonaManager mPm;
    private PersonaInfo personaInfo;

    public KnoxKeyguardPinView(Context context) {
        this(context, null);
    }

    public KnoxKeyguardPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContext = getContext();
        Log.d("KnoxKeyguardPinView", "pin inflated");
        mLayoutDelete = (RelativeLayout) findViewById(R.id.btn_pin_delete_layout);
        mHeading1 = (TextView) findViewById(R.id.pin_heading1);
        mHeading1.setText(mContext.getString(R.string.enter_pin));
        mHeading2 = (TextView) findViewById(R.id.pin_heading2);
        mHeading2.setBackgroundResource(R.drawable.text_ripple_effect);
        mHeading2.setFocusable(true);
        mHeading2.setOnKeyListener(this);
        mBtnDelete = (ImageView) findViewById(R.id.btn_pin_delete);

        // The delete button starts hidden; onClick shows it once the field holds text.
        if (mBtnDelete != null) {
            mBtnDelete.setVisibility(View.GONE);
            mBtnDelete.setOnClickListener(this);
            mBtnDelete.setOnTouchListener(this);
            mBtnDelete.setFocusable(true);
            mBtnDelete.setOnKeyListener(this);
        }

        mPm = (PersonaManager) mContext.getSystemService("persona");
        // The PersonaInfo for the running user supplies the id whose UserInfo name picks the field
        // background.
        personaInfo = mPm.getPersonaInfo(UserHandle.myUserId());

        UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        UserInfo ui = um.getUserInfo(personaInfo.id);

        String knoxName = "KNOX";
        KnoxKeyguardViewHost.sEntry = (EditText) findViewById(R.id.pin_entry);
        // Falls back to "KNOX" when the user or its name is missing. That name, real or fallback,
        // selects edit_text_bg_knox, and any other name selects edit_text_bg_knox2.
        if (ui != null && ui.name != null)
            knoxName = ui.name;

        if ("KNOX".equals(knoxName)) {
            KnoxKeyguardViewHost.sEntry.setBackground(getResources().getDrawable(
                    R.drawable.edit_text_bg_knox));
        } else {
            KnoxKeyguardViewHost.sEntry.setBackground(getResources().getDrawable(
                    R.drawable.edit_text_bg_knox2));
        }

        // sPassword survives only when sRotate is set. For example, with sRotate true and
        // sPassword "12" the field reopens showing "12"; otherwise it starts empty.
        if (!KnoxKeyguardViewHost.sRotate)
            KnoxKeyguardViewHost.sPassword = "";
        KnoxKeyguardViewHost.sEntry.setText(KnoxKeyguardViewHost.sPassword);
        KnoxKeyguardViewHost.sEntry.setFocusable(true);
        KnoxKeyguardViewHost.sEntry.setClickable(false);
        // The soft keyboard is suppressed on focus by default and is enabled only in
        // covered-keypad mode below.
        KnoxKeyguardViewHost.sEntry.setShowSoftInputOnFocus(false);

        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Check whether hardware keypad has been hidden or not.
        if (KnoxKeyguardViewHost.mCoveredKeypad) {
            KnoxKeyguardViewHost.sEntry.setShowSoftInputOnFocus(true); // Enable SIP
            KnoxKeyguardViewHost.sEntry.requestFocus(); // Set focus to the
                                                        // password
            // Show the SIP after a short delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed show is skipped if an editor is already connected to the input
                    // method.
                    if (!imm.isAcceptingText()) {
                        imm.showSoftInput(KnoxKeyguardViewHost.sEntry,
                                InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 200);

            KnoxKeyguardViewHost.sEntry.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            imm.showSoftInput(KnoxKeyguardViewHost.sEntry,
                                    InputMethodManager.SHOW_IMPLICIT);
                            break;
                        default:
                            break;
                    }
                    // Returning false lets the field handle the touch normally after the keyboard
                    // request.
                    return false;
                }
            });

            KnoxKeyguardViewHost.sEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // IME_NULL covers Enter from a hardware keyboard. All three actions are
                    // consumed even when nothing is verified.
                    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_NEXT) {
                        if (mOnInput) {
                            mOnInput = false;
                            VerifyPassword(); // Send the password
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            KnoxKeyguardViewHost.sEntry.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit re-runs refreshAttempts, so in this mode mOnInput follows typed
                    // text.
                    refreshAttempts();
                }
            });
            // Restore the cursor position from the static var.
            if (KnoxKeyguardViewHost.sEntry != null) {
                // sCursor is applied only to a non-empty field.
                if (!"".equals(KnoxKeyguardViewHost.sEntry.getText().toString())) {
                    KnoxKeyguardViewHost.sEntry.setSelection(KnoxKeyguardViewHost.sCursor);
                }
            }
        } else {
            // The hardware keypad is exposed. So, hide the SIP.
            imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);
            // Touches on the field are consumed and keep the keyboard hidden, so digits arrive
            // only from the numpad or hardware keys.
            KnoxKeyguardViewHost.sEntry.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);
                    return true; // Disable touch input for this view only.
                }
            });

            KnoxKeyguardViewHost.sEntry.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Acting only on ACTION_DOWN means the matching key-up is ignored. Keys other
                    // than Enter fall through unhandled.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) { // Consume
                                                                 // hardware
                                                                 // Enter
                                                                 // key.
                            if (mOnInput) {
                                mOnInput = false;
                                VerifyPassword(); // Send the password
                            }
                            handled = true;
                        }
                    }
                    return handled;
                }
            });

            mNumKey = new RelativeLayout[10];
            int resID;
            for (int i = 0; i < 10; i++) {
                // Keys are looked up by the resource names num0 to num9, so index i holds the key
                // for digit i.
                resID = mContext.getResources().getIdentifier("num" + i, "id",
                        mContext.getPackageName());
                mNumKey[i] = (RelativeLayout) findViewById(resID);
                mNumKey[i].setFocusable(true);
                mNumKey[i].setOnClickListener(this);
                mNumKey[i].setOnTouchListener(this);
                mNumKey[i].setOnKeyListener(this);
            }

            mNumOK = (ImageView) findViewById(R.id.numOK);
            mNumOK.setOnClickListener(this);
            mNumOK.setOnTouchListener(this);
            mNumOK.setFocusable(true);
            mNumOK.setOnKeyListener(this);
            // Long-pressing delete clears the whole field and hides the button.
            mBtnDelete.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (KnoxKeyguardViewHost.sEntry != null) {
                        KnoxKeyguardViewHost.sEntry.setText("");
                        mBtnDelete.setVisibility(View.GONE);
                        return true;
                    }
                    return false;
                }
            });
        }
        // Disable copy and paste of password on entry box.
        KnoxKeyguardViewHost.sEntry.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true; // Disable long-click action.
            }
        });

        // The numeric password input type masks the digits and limits soft keyboards to number
        // entry.
        KnoxKeyguardViewHost.sEntry.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    // / Define on-click action for numpad buttons.
    @Override
    public void onClick(View v) {
        // The field is updated first so the delete button's visibility reflects the new length.
        // For example, deleting the last digit leaves length 0 and hides the button.
        handleOnNumpadClick(v);
        String str = KnoxKeyguardViewHost.sEntry.getText().toString();
        int len = str.length();
        if (mBtnDelete != null) {
            if (len < 1)
                mBtnDelete.setVisibility(View.GONE);
            else
                mBtnDelete.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Key navigation highlights a view on key-up and clears it on key-down, the reverse of the
        // touch handling in onTouch.
        switch (event.getAction()) {
            case KeyEvent.ACTION_UP:
                setButtonSelection(v);
                break;
            case KeyEvent.ACTION_DOWN:
                clearButtonSelection(v);
                break;
            default:
                break;
        }
        // Check if hardware keypad is hidden or not.
        if (KnoxKeyguardViewHost.mCoveredKeypad) {
            if (v.getId() == R.id.pin_entry)
                imm.showSoftInput(KnoxKeyguardViewHost.sEntry, InputMethodManager.SHOW_IMPLICIT);
            else
                imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);
        }
        return false; // Must return false since we do not intercept this view
                      // object.
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // A touch highlights the view while pressed: set on down, cleared on up. Other actions,
        // such as cancel, leave the highlight in place.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setButtonSelection(v);
                break;
            case MotionEvent.ACTION_UP:
                clearButtonSelection(v);
                break;
            default:
                break;
        }
        return false; // Always send touch event to View to let the View handle
                      // long-click event.
    }

    // / Handle key inputs from the numpad.
    private void handleOnNumpadClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pin_delete:
                // Delete drops the last character, so "123" becomes "12"; an empty field is left
                // unchanged.
                String temp = KnoxKeyguardViewHost.sEntry.getText().toString();
                int len = temp.length();
                if (len < 1)
                    break;
                KnoxKeyguardViewHost.sEntry.setText(temp.substring(0, len - 1));
                break;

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
                // OK submits only a non-empty field and clears mOnInput first, as the Enter paths
                // do.
                if (KnoxKeyguardViewHost.sEntry.length() > 0) {
                    mOnInput = false;
                    VerifyPassword(); // Send the password
                }
                break;
            default:
                break;
        }
        // Every numpad click clears all highlights and then refreshes mOnInput and the attempts
        // display.
        clearSelectionOnNumpad();
        refreshAttempts();
    }

    private void clearSelectionOnNumpad() {
        for (int i = 0; i < 10; i++)
            mNumKey[i].setBackground(null);
        mNumOK.setBackground(null);
        mLayoutDelete.setBackground(null);
    }

    private void refreshAttempts() {
        // Only ever sets mOnInput to true. An empty field leaves it unchanged and does not call
        // showAttempts.
        if (KnoxKeyguardViewHost.sEntry.getText().toString().length() > 0) {
            mOnInput = true;
            mCallback.showAttempts();
        }
    }

    // / Set selected states for the objects inside the numpad.
    private void clearButtonSelection(View v) {
        // The delete button's highlight is drawn on mLayoutDelete, so it is set and cleared there.
        if (v.getId() == R.id.btn_pin_delete)
            mLayoutDelete.setBackground(null);
        else
            v.setBackground(null);
    }

    private void setButtonSelection(View v) {
        clearButtonSelection(v);

        if (v.getId() == R.id.btn_pin_delete)
            mLayoutDelete.setBackgroundColor(0x50509DAE);
        else
            v.setBackgroundColor(0x50509DAE);
    }

    private void VerifyPassword() {
        try {
            // An empty field is ignored.
            if (KnoxKeyguardViewHost.sEntry.getText().toString().length() != 0) {
                // If checkPassword throws RequestThrottledException, the catch below skips
                // reporting and dismiss, and the typed text stays in the field.
                if (mLockPatternUtils.checkPassword(KnoxKeyguardViewHost.sEntry.getText()
                        .toString(), KnoxKeyguardViewHost.getCurrentUser())) {
                    // The soft keyboard is hidden only on success in covered-keypad mode; after a
                    // failure it stays up for retyping.
                    if (KnoxKeyguardViewHost.mCoveredKeypad) {
                        imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);
                    }
                    mCallback.dismiss(true, 2);
                } else {
                    // The failure is reported before dismiss(false, 2).
                    mCallback.reportFailedUnlockAttempt();
                    mCallback.dismiss(false, 2);
                }
                // Both outcomes clear the field. In covered-keypad mode this fires the
                // TextWatcher, which leaves mOnInput false because the text is now empty.
                KnoxKeyguardViewHost.sEntry.setText("");
            }
        } catch (LockPatternUtils.RequestThrottledException e) {
            // Do Nothing
        }
    }

}
