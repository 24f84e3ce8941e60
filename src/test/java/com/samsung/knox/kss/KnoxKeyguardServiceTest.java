/*
 * Exercises KnoxKeyguardService through the numeric event flags it receives. setUp shows the
 * keyguard, so every test starts with the password view on screen. Tests then send flags or type
 * entries and check the windows held by the window manager shadow, the next service start read
 * through nextFlag, the persona state and the keyguard show state.
 */
package com.samsung.knox.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaNewEvent;
import android.content.pm.PersonaState;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.samsung.knox.kss.host.KnoxKeyguardStart;
import com.samsung.knox.kss.host.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnoxKeyguardServiceTest {
    private StandInDevice device;
    private KeyguardRun run;

    @Before
    public void setUp() throws Exception {
        device = StandInDevice.setUp();
        run = new KeyguardRun(device);
        run.show();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(device.app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * Returns -1 both when no service was started and when the start carried no flag, so -1 does
     * not tell those two cases apart.
     */
    private int nextFlag() {
        Intent started = shadowOf(device.app).getNextStartedService();
        return started == null ? -1 : started.getIntExtra("KnoxKeyguardEventFlag", -1);
    }

    @Test
    public void flag1_showsThePasswordViewForTheStoredQuality() {
        assertTrue(run.securityView() instanceof KnoxKeyguardPasswordView);
        assertEquals(View.VISIBLE, KnoxKeyguardStart.overlay(device.app).getVisibility());
        assertTrue(device.personaManager.getKeyguardShowState(device.containerId));
    }

    @Test
    public void flag2_dismissesTheOverlay() {
        // Dismissing removes every window and queues a service start carrying flag 128.
        run.send(2);
        assertTrue(windows().isEmpty());
        assertEquals(128, nextFlag());
    }

    @Test
    public void flag8_homeKeyLeavesTheContainer() {
        run.send(8);
        assertTrue(windows().isEmpty());
        assertTrue(device.personaManager.calls.contains("onKeyguardBackPressed " + device.containerId));
        assertTrue(device.personaManager.getStateManager(device.containerId).inState(PersonaState.LOCKED));
    }

    @Test
    public void flags16And32_reachTheShownView() {
        // Screen off and screen on reach the existing view instead of replacing it.
        KnoxKeyguardSecurityView shown = run.securityView();
        run.send(32);
        run.send(16);
        assertSame(shown, run.securityView());
    }

    @Test
    public void flag128_endsAndClearsTheShownState() {
        run.send(128);
        assertFalse(device.personaManager.getKeyguardShowState(device.containerId));
        assertTrue(shadowOf(run.service.get()).isStoppedBySelf());
    }

    @Test
    public void configurationChange_rebuildsTheViewKeepingTheTypedText() {
        // Saves the static device type and restores it in finally, so the tablet setting does not
        // leak into other tests.
        String deviceType = Utils.mDeviceType;
        Utils.mDeviceType = "tablet"; // a tablet's keyguard turns with the screen
        try {
                KnoxKeyguardSecurityView before = run.securityView();
            KnoxKeyguardViewHost.sEntry.setText("kno");
            // A copy of the current configuration is enough to trigger the rebuild; idling the
            // looper then runs whatever work the change posted.
            run.service.get().onConfigurationChanged(new Configuration(device.app.getResources().getConfiguration()));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotEquals(before, run.securityView());
            // Exactly one window afterwards shows that the old overlay was removed rather than
            // stacked under the new one.
            assertEquals(1, windows().size());
            assertEquals("kno", KnoxKeyguardViewHost.sEntry.getText().toString());
        } finally {
            Utils.mDeviceType = deviceType;
        }
    }

    @Test
    public void rightPassword_unlocksTheContainer() {
        KeyguardRun.typeAndEnter("knox1234");
        assertTrue(device.personaManager.getStateManager(device.containerId).events.contains(PersonaNewEvent.USER_UNLOCK));
        assertTrue(device.personaManager.getStateManager(device.containerId).inState(PersonaState.ACTIVE));
        assertTrue(device.personaManager.getPersonaInfo(device.containerId).getIsUnlockedAfterTurnOn());
        assertTrue(windows().isEmpty());
        assertEquals(128, nextFlag());
    }

    @Test
    public void wrongPassword_countsAFailureAndShowsTheAttemptsLeft() {
        KeyguardRun.typeAndEnter("guess");
        TextView heading = run.securityView().getHeading1();
        // One recorded failure leaves 9 attempts in the heading, so the limit in this setup is 10.
        assertEquals("Incorrect password. 9 attempts left.", heading.getText().toString());
        assertEquals(1, device.devicePolicy.getCurrentFailedPasswordAttempts());
        assertFalse(device.personaManager.getStateManager(device.containerId).inState(PersonaState.ACTIVE));
        assertEquals(1, windows().size());

        // an empty entry is not checked
        KeyguardRun.typeAndEnter("");
        assertEquals(1, device.devicePolicy.getCurrentFailedPasswordAttempts());
    }

    @Test
    public void showPasswordToggle_followsThePolicy() {
        // The toggle switches the shared entry between plain text and the password transformation.
        // After flag 2 dismisses the overlay, disabling passwordVisibilityEnabled and showing
        // again hides the toggle.
        View toggle = run.securityView().findViewById(R.id.btn_show_pwd);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        assertFalse(KnoxKeyguardViewHost.sEntry.getTransformationMethod() instanceof PasswordTransformationMethod);
        toggle.performClick();
        assertTrue(KnoxKeyguardViewHost.sEntry.getTransformationMethod() instanceof PasswordTransformationMethod);

        run.send(2);
        device.enterprise.getPasswordPolicy().passwordVisibilityEnabled = false;
        run.show();
        assertEquals(View.GONE, run.securityView().findViewById(R.id.btn_show_pwd).getVisibility());
    }
}
