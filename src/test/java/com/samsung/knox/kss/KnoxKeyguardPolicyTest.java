/*
 * Tests what the keyguard does as failed attempts build up under different policies, along with
 * its layout choices and input handling. Each test builds the device, sets any policy first, then
 * calls show(). failedBefore raises the failure count so that one more wrong password reaches a
 * threshold. Dialog text is read from the latest alert dialog. Rebuilt layouts are read with
 * run.top(), because a rebuild adds the new layout above the old one.
 */
package com.samsung.knox.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.knox.kss.host.KnoxKeyguardStart;
import com.samsung.knox.kss.host.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class KnoxKeyguardPolicyTest {
    private StandInDevice device;
    private KeyguardRun run;

    @Before
    public void setUp() throws Exception {
        device = StandInDevice.setUp();
    }

    @After
    public void tearDown() {
        // Static and configuration values that a test changes are reset here, so they do not carry
        // into the next test.
        KnoxKeyguardViewHost.mIsSecureFolder = false;
        device.app.getResources().getConfiguration().hardKeyboardHidden = 0;
    }

    private KnoxKeyguardSecurityView show() {
        run = new KeyguardRun(device);
        return run.show();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void noPolicy_warnsThenLocksTheContainerAtTen() {
        show();
        // 5 earlier failures plus one wrong entry make 6, so the warning shows 4 of 10 left.
        run.failedBefore(5);
        KeyguardRun.typeAndEnter("wrong");
        assertEquals("KNOX will be locked after 10 failed attempts. Contact the administrator of KNOX to unlock it."
                + " Attempts left: 4.", dialogMessage());
        // 2 more failures plus one wrong entry make 9, which leaves one attempt. The next wrong
        // entry makes 10.
        run.failedBefore(2);
        KeyguardRun.typeAndEnter("wrong");
        assertTrue(dialogMessage().startsWith("You have one attempt left. If you fail again, KNOX will be locked"));

        KeyguardRun.typeAndEnter("wrong");
        assertTrue(device.personaManager.adminLocked.contains(device.containerId));
        assertTrue(device.personaManager.calls.contains("launchPersonaHome 0"));
        assertFalse(run.overlayShown());
        // Locking the container also clears the failed-attempt counter.
        assertEquals(0, device.devicePolicy.getCurrentFailedPasswordAttempts());
    }

    @Test
    public void wipeLimit_removesTheContainer() {
        device.enterprise.getBasePasswordPolicy().maximumFailedPasswordsForWipe = 3;
        device.enterprise.getPasswordPolicy().maximumFailedPasswordsForDeviceDisable = 5;
        show();
        // With a wipe limit of 3, 1 earlier failure plus one wrong entry makes 2, so the removal
        // warning shows. The next failure removes the container.
        run.failedBefore(1);
        KeyguardRun.typeAndEnter("wrong");
        assertTrue(dialogMessage().startsWith("You have one attempt left. If you fail again, KNOX and all its data will be removed"));
        KeyguardRun.typeAndEnter("wrong");
        assertNull(device.personaManager.getPersonaInfo(device.containerId));
        assertFalse(run.overlayShown());
    }

    @Test
    public void disableLimit_locksTheContainer() {
        device.enterprise.getBasePasswordPolicy().maximumFailedPasswordsForWipe = 6;
        // Here the disable limit of 2 is below the wipe limit, so the second failure locks the
        // container and the container is kept.
        device.enterprise.getPasswordPolicy().maximumFailedPasswordsForDeviceDisable = 2;
        show();
        run.failedBefore(1);
        KeyguardRun.typeAndEnter("wrong");
        assertTrue(device.personaManager.adminLocked.contains(device.containerId));
        assertTrue(device.personaManager.getPersonaInfo(device.containerId) != null);
    }

    @Test
    public void userManaged_showsTheBackupDialogAndRemovesAtTwenty() {
        device.personaManager.getPersonaInfo(device.containerId).isUserManaged = true;
        show();
        // 14 + 1 = 15 failures bring up the backup-PIN dialog. Then 4 more + 1 = 20 remove the
        // container.
        run.failedBefore(14);
        KeyguardRun.typeAndEnter("wrong");
        assertEquals("You have entered an incorrect password 15 times. Tap OK to enter your backup PIN and see your password hint.",
                dialogMessage());
        run.failedBefore(4);
        KeyguardRun.typeAndEnter("wrong");
        assertNull(device.personaManager.getPersonaInfo(device.containerId));
    }

    @Test
    public void kioskMode_closesTheOverlayThreeSecondsAfterTheLimit() {
        device.personaManager.kioskUsers.add(device.containerId);
        show();
        // 9 + 1 = 10 failures lock the container. In kiosk mode, though, the overlay stays up for
        // 3 s before it closes.
        run.failedBefore(9);
        KeyguardRun.typeAndEnter("wrong");
        assertTrue(device.personaManager.adminLocked.contains(device.containerId));
        assertTrue(run.overlayShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(run.overlayShown());
    }

    @Test
    public void secureFolderAtTheLimit_showsTheLockedViewWithTheAccountButtons() {
        device.personaManager.getPersonaInfo(device.containerId).isSecureFolder = true;
        show();
        // On a secure folder, 19 + 1 = 20 failures show the locked layout instead of a security
        // view, and no admin lock is applied.
        run.failedBefore(19);
        KeyguardRun.typeAndEnter("wrong");
        View overlay = run.top(); // the rebuilt layout, on top
        assertNull(KnoxKeyguardStart.securityView(overlay));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.knox_locked).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.knox_locked_bottom_btn).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.go_to_ssaccount).getVisibility());
        assertFalse(device.personaManager.adminLocked.contains(device.containerId));
    }

    @Test
    public void keyboardCover_choosesTheKeypadLayouts() throws Exception {
        // Set before the keyguard is shown, so the PIN view is built without its on-screen numpad
        // and the entry takes soft input on focus.
        device.app.getResources().getConfiguration().hardKeyboardHidden = 1;
        Properties pin = StandInDevice.defaults();
        pin.setProperty("lock.quality", "131072");
        pin.setProperty("lock.credential", "1234");
        device = StandInDevice.setUp(pin);
        KnoxKeyguardSecurityView view = show();
        assertTrue(view instanceof KnoxKeyguardPinView);
        assertNull(view.findViewById(R.id.num1));
        assertTrue(KnoxKeyguardViewHost.sEntry.getShowSoftInputOnFocus());
    }

    @Test
    public void twoStep_firstFactorRebuildsForTheSecond() {
        // kiosk mode: without a fingerprint feature the host would otherwise leave the container
        device.personaManager.kioskUsers.add(device.containerId);
        // The system setting turns on the two-step lock. With the fingerprint lockscreen on, the
        // finger is the first step.
        Settings.System.putInt(device.app.getContentResolver(), "knox_finger_print_plus", 1);
        new com.android.internal.widget.LockPatternUtils(device.app).setFingerPrintLockscreen(true, device.containerId);
        KnoxKeyguardSecurityView first = show();
        assertTrue(first instanceof KnoxKeyguardFingerprintView);
        assertEquals(View.VISIBLE, KnoxKeyguardStart.overlay(device.app).findViewById(R.id.knoxStep1).getVisibility());

        // Dismissing the first step through the view's callback rebuilds the overlay for the
        // second step, a password view marked as step 2.
        first.mCallback.dismiss(true, 3);
        View second = run.top();
        assertTrue(KnoxKeyguardStart.securityView(second) instanceof KnoxKeyguardPasswordView);
        assertEquals(View.VISIBLE, second.findViewById(R.id.knoxStep2).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.knoxStep1).getVisibility());
        KeyguardRun.typeAndEnter("knox1234");
        assertTrue(device.personaManager.getStateManager(device.containerId).inState(android.content.pm.PersonaState.ACTIVE));
    }

    @Test
    public void twoStep_irisWithNothingEnrolledShowsTheLockedView() {
        Settings.System.putInt(device.app.getContentResolver(), "knox_finger_print_plus", 1);
        // A biometric lockscreen as the first step, with nothing enrolled for it, leaves no
        // security view to show.
        new com.android.internal.widget.LockPatternUtils(device.app).setBiometricLockscreen(16, 1, device.containerId);
        show();
        View overlay = KnoxKeyguardStart.overlay(device.app);
        assertNull(KnoxKeyguardStart.securityView(overlay));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.knox_locked).getVisibility());
    }

    @Test
    public void backKey_leavesTheContainerOrSwitchesToTheFingerView() {
        show();
        View handler = KnoxKeyguardStart.overlay(device.app);
        // Without the finger supplement, back leaves the container: the overlay closes and the
        // container manager is told.
        handler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(run.overlayShown());
        assertTrue(device.personaManager.calls.contains("onKeyguardBackPressed " + device.containerId));

        // finger as a supplement, activated and enrolled: back switches to the finger view
        device.personaManager.fingerAsSupplement.add(device.containerId);
        device.personaManager.fingerLockscreenActivated = true;
        FingerprintManager.getInstance(device.app).enrolledFingers.add("finger-1");
        show();
        KnoxKeyguardStart.overlay(device.app).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // With the supplement set up, back asks the host to show the finger view instead.
        assertTrue(run.service.get().mViewHost.mShowFingerView);
    }

    @Test
    public void touches_reportUserActivityAtMostOnceASecond() {
        show();
        View handler = KnoxKeyguardStart.overlay(device.app);
        handler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A touch reports user activity and blocks further reports until 1 s has passed.
        assertTrue(ReflectionHelpers.<Boolean>getField(handler, "mIsWakeupBlocked"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ReflectionHelpers.<Boolean>getField(handler, "mIsWakeupBlocked"));
    }
}
