/*
 * Password entry screen for the Knox container keyguard. The EditText lives in the static
 * KnoxKeyguardViewHost.sEntry, and its text, cursor and show-password switch are kept in host
 * statics, so they survive a rebuild when sRotate is set. onFinishInflate wires the listeners.
 * Typing reports user activity and sets mOnInput. An editor action then checks the text with
 * LockPatternUtils and reports success or failure through mCallback.dismiss. The keyboard type
 * comes from the stored password quality, and the prompt from the host's iris view state. setStage
 * switches between normal and backup-PIN mode, and that changes what a submit does.
 */
package com.samsung.knox.kss;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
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

public class KnoxKeyguardPasswordView extends KnoxKeyguardSecurityView
		implements View.OnKeyListener {

	private TextView mPasswordMessageBox;

	/**
	 * Set once the entry has text. An editor action verifies only while it is true and clears it
	 * first, and clearing the entry sets it false again.
	 */
	private boolean mOnInput = false;
	/**
	 * Set by setStage(1). While true, submit opens the backup security screen instead of checking
	 * the password.
	 */
	private boolean isPasswordHint = false;
	private InputMethodManager imm;
	private PersonaManager mPm = null;
	private PersonaInfo personaInfo = null;
	private ImageView mImgShow;
	/**
	 * Read only by the finger-quality message switch below.
	 */
	private int mShowPrimaryReason = 0;

	private Context mContext;
	private int mActiveQuality;
	
	/**
	 * Has the same name as the inherited mHandler used by other security views, and hides it
	 * within this class.
	 */
	private Handler mHandler = new Handler();

	public KnoxKeyguardPasswordView(Context context) {
		this(context, null);
	}

	public KnoxKeyguardPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContext = KnoxKeyguardPasswordView.this.getContext();

		Log.d("KnoxKeyguardPasswordView", "password inflated");
		mHeading1 = (TextView) findViewById(R.id.pwd_heading1);

		mPasswordMessageBox = (TextView) findViewById(R.id.pwd_msg_box);

		mPm = (PersonaManager) mContext
				.getSystemService("persona");
		// The persona's id is used to look up the UserInfo whose name picks the entry background
		// further down.
		personaInfo = mPm.getPersonaInfo(UserHandle.myUserId());
		UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
		UserInfo ui = um.getUserInfo(personaInfo.id);

		String knoxName = "KNOX";
		// The entry is published through the host's static field, so the host and these listeners
		// work on the same EditText.
		KnoxKeyguardViewHost.sEntry = (EditText) findViewById(R.id.pwd_entry);
		
		mPasswordMessageBox.setText(mContext.getString(R.string.enter_pwd));
		
		// When sRotate is set, the previous text, cursor and switch are kept; otherwise all three
		// are reset before the text is applied.
		if (!KnoxKeyguardViewHost.sRotate) {
			KnoxKeyguardViewHost.sPassword = "";
			KnoxKeyguardViewHost.sCursor = 0;
			KnoxKeyguardViewHost.sIsSwitchOn = false;
		}
		KnoxKeyguardViewHost.sEntry.setText(KnoxKeyguardViewHost.sPassword);
		KnoxKeyguardViewHost.sEntry.requestFocus();

		imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// After 200 ms it shows the keyboard, but only if the input method is not already
		// accepting text.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!imm.isAcceptingText()) {
					imm.showSoftInput(KnoxKeyguardViewHost.sEntry,InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 200);

		KnoxKeyguardViewHost.sEntry.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					clearfocus();
					imm.showSoftInput(KnoxKeyguardViewHost.sEntry,InputMethodManager.SHOW_IMPLICIT);
					break;
				case MotionEvent.ACTION_UP:
					break;
				}
				// Returning false lets the EditText handle the touch as usual.
				return false;
			}
		});

		KnoxKeyguardViewHost.sEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = false;
				clearfocus();

				// Action 0 (null or unspecified) counts as a submit along with DONE and NEXT.
				if (actionId == 0
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					if (mOnInput == true) {
						mOnInput = false;
						VerifyPassword();
					}
					// These actions are consumed even when there was nothing to verify.
					result = true;
				}
				return result;
			}
		});

		KnoxKeyguardViewHost.sEntry.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				clearfocus();

				if (mCallback != null) {
					// Every change reports activity, including the clear done after verification.
					mCallback.userActivity(0);
				}

				if (KnoxKeyguardViewHost.sEntry.getText().toString().length() > 0) {
					mOnInput = true;
					// In backup mode typing restores the backup prompt; otherwise the callback
					// shows the attempt count.
					if (isPasswordHint == true) {
						mPasswordMessageBox.setText(R.string.enter_backup_pin);
					} else {
						if ( mCallback != null ) {
							mCallback.showAttempts();
						}
					}
				} else {
					mOnInput = false;
				}
			}
		});


		KnoxKeyguardViewHost.sEntry.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// Consumes long presses, so the EditText's default long-press handling does not
				// run.
				return true;
			}
		});

		// The quality is read before it picks the keyboard below.
		// Creates LockPatternUtils only when the superclass has not already set it.
		if (mLockPatternUtils == null)
			mLockPatternUtils = new LockPatternUtils(mContext);
		// The finger lockscreen overrides the stored quality with 0x00061000.
		if (mLockPatternUtils != null && mLockPatternUtils.isFingerPrintLockscreen(UserHandle.myUserId())) {
			mActiveQuality = 0x00061000;
		} else {
			mActiveQuality = mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId());
		}
		// Only these two quality values get the numeric password keypad; all others get a text
		// password keyboard. Example: stored 0x00030000 gives numeric input.
		if (mActiveQuality == 0x00020000 || mActiveQuality == 0x00030000) {
			KnoxKeyguardViewHost.sEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		} else {
			KnoxKeyguardViewHost.sEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		}
		
		// No extract UI and no fullscreen editor, so the entry itself stays in view while typing.
		KnoxKeyguardViewHost.sEntry.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

		// Restores a kept show-password state, showing plain text with the matching icon.
		if (KnoxKeyguardViewHost.sIsSwitchOn) {
			KnoxKeyguardViewHost.sEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			if ( mImgShow == null ) {
				mImgShow = (ImageView) findViewById(R.id.btn_show_pwd);
			}
			mImgShow.setBackgroundResource(R.drawable.btn_show_pwd);
		}
		/** for changing the size and background of the entry layout **/
		RelativeLayout editTextLayout = (RelativeLayout) findViewById(R.id.pwd_entry_layout);
		// Falls back to "KNOX" when there is no user info or name. Exactly "KNOX" picks the first
		// background, and any other name picks the second.
		if (ui != null && ui.name != null) {
			knoxName = ui.name;
		}

		if ("KNOX".equals(knoxName)) {
			editTextLayout.setBackground(getResources().getDrawable(R.drawable.edit_text_bg_knox));
		} else {
			editTextLayout.setBackground(getResources().getDrawable(R.drawable.edit_text_bg_knox2));
		}
		if(!mIsSecureFolder) {
			editTextLayout.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		if (isFromFingerQuality()) {
			switch (mShowPrimaryReason) {
			case 1:
				mPasswordMessageBox.setText(String.format(mContext.getString(
						R.string.finger_first_access_after_boot), mContName,
						mContName));
				break;
			case 2:
				mPasswordMessageBox
						.setText(String.format(mContext
								.getString(
										R.string.finger_locked_more_than_24_hour_ec),
										mContName,
										24));
				break;
			case 3:
				mPasswordMessageBox.setText(String.format(mContext.getString(
						R.string.finger_enroll_new_finger), mContName));
				break;
			case 4:
				mPasswordMessageBox.setText(
						mContext.getString(R.string.finger_over_20_times, mContName));
				break;
			case 6:
				if (!Utils.isVZWPhone(mContext)) {
					mPasswordMessageBox.setText(mContext
							.getString(R.string.enter_pwd_keypad));
				} else {
					mPasswordMessageBox.setText(mContext
							.getString(R.string.enter_pwd_keypad_vzw));
				}
				mPasswordMessageBox.setVisibility(View.VISIBLE);
				break;
			case 7:
				mPasswordMessageBox.setText(mContext.getString(
						R.string.finger_no_available, mContName));
				break;
			default:
				break;
			}
		} else {
			// With two-step off, the guide text is chosen from the host's iris view state, and
			// only on an iris lockscreen.
			if(!KnoxKeyguardViewHost.mIsTwoStepEnabled){
                           if(isIrisLockScreen()) {
                                 setGuideText();
                           }
                        }
		}

		mHeading2 = (TextView) findViewById(R.id.pwd_heading2);
		// Made focusable with this class as key listener, so onKey tints it and hides the
		// keyboard.
		mHeading2.setFocusable(true);
		mHeading2.setOnKeyListener(this);
		mHeading2.setBackgroundResource(R.drawable.text_ripple_effect);

		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
		PasswordPolicy passPolicy = edm.getPasswordPolicy();

		mImgShow = (ImageView) findViewById(R.id.btn_show_pwd);
		if ( mImgShow != null ) {
			// The show-password button works only when the policy allows password visibility and
			// this is not a Secure Folder; otherwise it is hidden.
			if (passPolicy.isPasswordVisibilityEnabled() && !KnoxKeyguardViewHost.mIsSecureFolder) {
				mImgShow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						clearfocus();
						// The cursor is saved before the transformation is swapped and then
						// restored.
						int posContainerPassword = KnoxKeyguardViewHost.sEntry.getSelectionStart();
						if (KnoxKeyguardViewHost.sIsSwitchOn) {
							KnoxKeyguardViewHost.sEntry.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
							KnoxKeyguardViewHost.sIsSwitchOn = false;
							mImgShow.setBackgroundResource(R.drawable.btn_show_pwd_off);
						} else {
							KnoxKeyguardViewHost.sEntry.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
							KnoxKeyguardViewHost.sIsSwitchOn = true;
							mImgShow.setBackgroundResource(R.drawable.btn_show_pwd);
						}
						KnoxKeyguardViewHost.sEntry.setSelection(posContainerPassword);
					}
				});
			} else {
				mImgShow.setVisibility(View.GONE);
			}
		}
		// Moves the cursor to the saved sCursor position.
		setEntrySelection();
	}

        private void setGuideText() {
           if(mIsSecureFolder) {
                // Secure Folder texts omit the container name except for the auth-error case. This
                // switch has no LOCKED_24HOURS_PASSWORD case, so that state leaves the text
                // unchanged.
                switch(KnoxKeyguardViewHost.mIrisViewState) {
                        case NO_ENROLLED_IRIS_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_no_available_secure_folder));
                                break;
                        case CHANGED_IRIS_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_changed_secure_folder));
                                break;
                        case FIRST_TIME_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_first_access_after_boot_secure_folder));
                                break;
                        case EYE_SAFETY_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_timeout_guide));
                                break;
                        case AUTH_ERROR_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_exceptional_case, mContName));
                                break;
                        default:
                                break;
                }
            } else {
                switch(KnoxKeyguardViewHost.mIrisViewState) {
                        case NO_ENROLLED_IRIS_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_no_available, mContName));
                                break;
                        case CHANGED_IRIS_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_changed, mContName));
                                break;
                        case FIRST_TIME_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_first_access_after_boot, mContName, mContName));
                                break;
                        case EYE_SAFETY_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_timeout_guide));
                                break;
                        case AUTH_ERROR_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_exceptional_case, mContName));
                                break;
                        case LOCKED_24HOURS_PASSWORD:
                                mPasswordMessageBox.setText(mContext.getString(R.string.text_guide_iris_locked_more_than_24_hour, mContName, 24));
                                break;
                        default:
                                break;
                }
            }
        }

	private boolean isFromFingerQuality() {
		return false;
	}

	private void VerifyPassword() {
		try {
			// In backup mode the entry is cleared without any password check.
			if (isPasswordHint == true) {
				mCallback.showBackupSecurity();
			} else {
				// An empty entry returns early and skips the clear below.
				if (KnoxKeyguardViewHost.sEntry.getText().toString().length() == 0)
					return;

				// On success it hides the keyboard, then calls dismiss(true, 1). On failure it
				// reports the failed attempt, then calls dismiss(false, 1). Either way the entry
				// is cleared afterwards.
				if (mLockPatternUtils.checkPassword(KnoxKeyguardViewHost.sEntry.getText().toString(), KnoxKeyguardViewHost.getCurrentUser())) {
					imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);

					mCallback.dismiss(true, 1);
				} else {
					mCallback.reportFailedUnlockAttempt();
					mCallback.dismiss(false, 1);
				}
			}
			KnoxKeyguardViewHost.sEntry.setText("");
		} catch (LockPatternUtils.RequestThrottledException ex) {
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Key up sets a translucent tint and key down removes the background.
		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:
            v.setBackgroundColor(0x50509DAE);
			break;
		case KeyEvent.ACTION_DOWN:
			v.setBackground(null);
			break;
		}
		// Only the entry view brings up the keyboard; any other view, such as mHeading2, hides it.
		if (v.getId() == R.id.pwd_entry) {
			imm.showSoftInput(KnoxKeyguardViewHost.sEntry,InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(KnoxKeyguardViewHost.sEntry.getWindowToken(), 0);
		}
		// Returning false lets the key continue to default handling.
		return false;
	}

	public void clearfocus() {
	}

	@Override
	public void setStage(int stage) {
		// Stage 1 is backup-PIN mode; any other value returns to the normal password prompt.
		if (stage == 1) {
			isPasswordHint = true;
			mPasswordMessageBox.setText(R.string.enter_backup_pin);
		} else {
			isPasswordHint = false;
			mPasswordMessageBox.setText(mContext.getString(R.string.enter_pwd));
		}
	}

	public void setEntrySelection() {
		setEntrySelection(KnoxKeyguardViewHost.sCursor);
	}

	public void setEntrySelection(int position) {
		if (KnoxKeyguardViewHost.sEntry != null) {
			// Skipped for empty text, where any non-zero position would be out of range for
			// setSelection.
			if(!"".equals(KnoxKeyguardViewHost.sEntry.getText().toString())) {
				KnoxKeyguardViewHost.sEntry.setSelection(position);
			}
		}
	}

}
