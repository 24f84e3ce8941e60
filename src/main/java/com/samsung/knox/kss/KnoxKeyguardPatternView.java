/*
 * Shows a pattern lock inside the keyguard and turns each drawn pattern into an unlock result.
 * onFinishInflate must run first, because it sets mLockPatternView and mContext, which every other
 * method uses, and then resets the grid. Touches anywhere on this view are shifted into the grid's
 * coordinates and forwarded to it. The listener checks each finished pattern for the current user
 * and reports the result to mCallback. A wrong pattern freezes the grid and shows it as Wrong, and
 * mCancelPatternRunnable clears and re-enables it one second later; reset does the same when
 * window focus returns.
 */
package com.samsung.knox.kss;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternView;

import java.util.List;

public class KnoxKeyguardPatternView extends KnoxKeyguardSecurityView {

    /**
     * Time of the last accepted touch, on the SystemClock.elapsedRealtime scale. Starting at -7000
     * means the first handled touch always passes the throttle check in onTouchEvent.
     */
    private long mLastPokeTime = -7000;
    private LockPatternView mLockPatternView;
    private Context mContext;
    /**
     * Posted after a wrong pattern and removed when a new pattern starts. This way a user who
     * begins drawing within the one-second delay does not have the new pattern wiped.
     */
    private Runnable mCancelPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.enableInput();
            mLockPatternView.setEnabled(true);
            mLockPatternView.clearPattern();
        }
    };
    /**
     * Reused for every touch to hold the offset into mLockPatternView, so no rect is allocated per
     * event.
     */
    private Rect mTempRect = new Rect();

    public KnoxKeyguardPatternView(Context context) {
        this(context, null);
    }

    public KnoxKeyguardPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private class UnlockPatternListener implements LockPatternView.OnPatternListener {

        public void onPatternStart() {

            mLockPatternView.removeCallbacks(mCancelPatternRunnable);
            mCallback.showAttempts();
        }

        public void onPatternCleared() {
        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            // Patterns with three or more cells report 7000 to userActivity and shorter ones
            // report 2000. For example, adding the third cell switches the value from 2000 to
            // 7000.
            if (pattern.size() > 2) {
                mCallback.userActivity(7000);
            } else {
                mCallback.userActivity(2000);
            }
        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            try {
                // checkPattern may throw RequestThrottledException. The catch below swallows it,
                // so the grid stays as drawn and nothing is reported.
                if (mLockPatternUtils.checkPattern(pattern, KnoxKeyguardViewHost.getCurrentUser())) {
                    Log.d("KnoxKeyguardPatternView", "Correct Pattern , Dismissing View");
                    mCallback.reportSuccessfulUnlockAttempt();
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                    mCallback.dismiss(true, 4);
                } else {
                    // Only patterns of four or more cells count as failed attempts; a rejected
                    // three-cell pattern is not reported.
                    if (pattern.size() > 3) {
                        mCallback.reportFailedUnlockAttempt();
                    }
                    mCallback.dismiss(false, 4);
                    // With touch exploration on, input stays enabled so the grid remains
                    // reachable; otherwise it is frozen until mCancelPatternRunnable runs.
                    if (isTalkBackEnabled() != true) {
                        mLockPatternView.disableInput();
                        mLockPatternView.setEnabled(false);
                    }
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // The vibration setting is read again on every failure, so a changed setting
                    // takes effect at once.
                    if (isTactileFeedbackEnabled()) {
                        vib.vibrate(100);
                    }
                    mLockPatternView.postDelayed(mCancelPatternRunnable, 1000);
                }
            } catch (LockPatternUtils.RequestThrottledException ex) {
            }
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = getContext();
        Log.d("KnoxKeyguardPatternView", "pattern inflated");
        mLockPatternView = (LockPatternView) findViewById(R.id.lockPatternView);
        mLockPatternView.setSaveEnabled(false);
        mLockPatternView.setFocusable(false);
        LockPatternUtils utils = new LockPatternUtils(mContext);
        // Haptic feedback on cell touches comes from a LockPatternUtils built here, not from
        // mLockPatternUtils.
        mLockPatternView.setHapticFeedbackEnabled(utils.isTactileFeedbackEnabled());
        mLockPatternView.setOnPatternListener(new UnlockPatternListener());
        mHeading1 = (TextView) findViewById(R.id.pattern_heading1);
        mHeading1.setText(mContext.getString(R.string.draw_pattern));
        mHeading2 = (TextView) findViewById(R.id.pattern_heading2);
        mHeading2.setBackgroundResource(R.drawable.text_ripple_effect);
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) mContext
                .getSystemService("enterprise_policy");
        PasswordPolicy passPolicy = edm.getPasswordPolicy();
        // Stealth mode hides the drawn path when the enterprise password policy disallows pattern
        // visibility.
        mLockPatternView.setInStealthMode(!passPolicy.isScreenLockPatternVisibilityEnabled());
        setFocusableInTouchMode(true);
        reset();

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        Log.d("KnoxKeyguardPatternView", "Touch Event Received" + ev.getAction());
        final long elapsed = SystemClock.elapsedRealtime() - mLastPokeTime;
        // Only handled touches arriving more than 6900 ms after the last accepted one update
        // mLastPokeTime.
        if (result && (elapsed > (7000 - 100))) { // throttle this a little
            mLastPokeTime = SystemClock.elapsedRealtime();
        }
        // offsetRectIntoDescendantCoords turns the zero rect into the offset from this view to the
        // grid. For example, a grid 300 px down gives top -300, so a touch at y=500 reaches the
        // grid at y=200.
        mTempRect.set(0, 0, 0, 0);
        offsetRectIntoDescendantCoords(mLockPatternView, mTempRect);
        ev.offsetLocation(mTempRect.left, mTempRect.top);
        // The grid gets the event even when super already handled it, and the result is true if
        // either one handled it.
        result = mLockPatternView.dispatchTouchEvent(ev) || result;
        // The shift is undone so the caller sees the event in its own coordinates again.
        ev.offsetLocation(-mTempRect.left, -mTempRect.top);
        return result;
    }

    public void reset() {
        mLockPatternView.enableInput();
        mLockPatternView.setEnabled(true);
        mLockPatternView.clearPattern();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            Log.d("KnoxKeyguardPatternView", "reset on Window Focus Change");
            reset();
        }
    }

    private boolean isTactileFeedbackEnabled() {
        boolean result = false;
        // Legacy UX reads only the lock-screen vibration setting. Other builds need both a nonzero
        // vibration magnitude and LockPatternUtils tactile feedback. A missing setting defaults to
        // 0, which means off.
        if (KnoxKeyguardProperties.isLegacyUX()) {
            result = Settings.System.getIntForUser(
                    mContext.getContentResolver(), "lock_screen_vibration_feedback", 0,
                    -2) != 0;
        } else {
            result = Settings.System.getIntForUser(
                    mContext.getContentResolver(),
                    "VIB_FEEDBACK_MAGNITUDE",
                    0, -2 /* UserHandle.USER_CURRENT */) != 0;
            result = result && mLockPatternUtils.isTactileFeedbackEnabled();
        }

        return result;

    }

    @Override
    public void notifyScreenOn() {
        Log.d("KnoxKeyguardPatternView", "notifyScreenOn in patternView");
        // Only re-enables the grid; a drawn pattern or disabled input is left as it is.
        mLockPatternView.setEnabled(true);
    }

    @Override
    void notifyFinish() {
        // The grid is disabled before the base class finishes, so it accepts no further patterns.
        mLockPatternView.setEnabled(false);
        super.notifyFinish();
    }

    private boolean isTalkBackEnabled() {
        AccessibilityManager mAccessibilityManager = (AccessibilityManager) mContext
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isTalkBackEnabled = false;
        // Touch exploration must be on, not just any accessibility service, and a null manager
        // gives false.
        if ((mAccessibilityManager != null) && mAccessibilityManager.isEnabled()
                && mAccessibilityManager.isTouchExplorationEnabled()) {
            isTalkBackEnabled = true;
        }
        Log.d("KnoxKeyguardPatternView", "isTalkBackEnabled=" + isTalkBackEnabled);
        return isTalkBackEnabled;

    }

}
