/*
 * Iris variant of the security view, with a delayed backup-password toggle button. After inflation
 * it hides the host's shared static toggle button and sets the heading from the container name.
 * startIris queues message 1524 with a 2 s delay, and only while the button is hidden and two-step
 * is off. handleMessage then fades the button in and makes it visible. The fade listener disables
 * the button for the length of the animation and enables it at the end. Iris errors go to the
 * callback after the superclass has handled them.
 */
package com.samsung.knox.kss;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class KnoxKeyguardIrisView extends KnoxKeyguardSecurityView
{
        private Context mContext;
	/**
	 * Points to the static button owned by KnoxKeyguardViewHost, not one inflated by this view.
	 */
	private TextView  mToggleButton = null;
        private TextView  mStatusText = null;
	private Animation mFadeInAnim;

	private Animation.AnimationListener mBackupPasswordButtonAnimListner = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation)
		{
			// Disabled while fading in, so it cannot be pressed mid-animation; it falls back to
			// the host's button if the field is still null.
			if ( mToggleButton != null )
			{
				mToggleButton.setEnabled(false);
			}
			else
			{
				mToggleButton = KnoxKeyguardViewHost.mToggleButton;
				mToggleButton.setEnabled(false);
			}
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			if ( mToggleButton != null )
			{
				mToggleButton.setEnabled(true);
			}
			else
			{
				mToggleButton = KnoxKeyguardViewHost.mToggleButton;
				mToggleButton.setEnabled(true);
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	};

	public KnoxKeyguardIrisView(Context context)
	{
		this(context, null);
	}

	public KnoxKeyguardIrisView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mContext  = getContext();
		
		mHeading1        = (TextView) findViewById(R.id.heading1);
		// The host's static button must exist before this view inflates. GONE keeps it hidden
		// until the delayed message.
		mToggleButton    = KnoxKeyguardViewHost.mToggleButton;
		mToggleButton.setVisibility(View.GONE);
		mStatusText      = (TextView) findViewById(R.id.statusText);

		if ( mHeading1 != null )
		{
                    mHeading1.setText(mContext.getString(R.string.text_guide_iris_knox_name, mContName));
		}
		
		createButtonAnimation();
		Log.d("KnoxKeyguardIrisView", "Iris CreateView Complete");
	}

        @Override
        public boolean handleMessage(Message msg) {
		Log.d("KnoxKeyguardIrisView", "handleMessage");
		// The superclass handles each message first, and its return value stands for every code
		// except 1524.
		boolean ret = super.handleMessage(msg);
		Log.d("KnoxKeyguardIrisView", "handleMessage return from super");
		switch(msg.what) {
			case 1524:
				Log.d("KnoxKeyguardIrisView", "handleMessage : MSG_TOGGLE_BTN");
			  mToggleButton.startAnimation(mFadeInAnim);
				mToggleButton.setVisibility(View.VISIBLE);
				// For 1524 the result is false, whatever the superclass returned.
				ret = false;
				break;
		}
		return ret;
	}

        @Override
        protected void startIris() {
                super.startIris();

                // Avoid duplicated sending
                if ( mToggleButton != null && mToggleButton.getVisibility() != View.VISIBLE && mHandler != null && !KnoxKeyguardViewHost.mIsTwoStepEnabled) {
                    Log.d("KnoxKeyguardIrisView", "mHandler.sendEmptyMessageDelayed(MSG_TOGGLE_BTN, 2000);");
			        mHandler.sendEmptyMessageDelayed(1524, 2000);
		        } else {
                        Log.d("KnoxKeyguardIrisView", "no mHandler.sendEmptyMessageDelayed(MSG_TOGGLE_BTN, 2000);");
                }
        }

        @Override
        protected void irisAuthenticationError(int error_code, CharSequence error_String) {
              super.irisAuthenticationError(error_code, error_String);
	      // The callback is told only after the superclass's own error handling has run.
	      mCallback.onIrisAuthenticationError(error_code);
	}
        
	private void createButtonAnimation()
	{
		Log.d("KnoxKeyguardIrisView", "createStandbyAnimation");
	    mFadeInAnim = AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_fadein_animation);
	    mFadeInAnim.setAnimationListener(mBackupPasswordButtonAnimListner);
	}
}
