/*
 * Checks that KnoxKeyguardReceiver turns broadcast actions under the com.samsung.knox.kss prefix
 * into a start of KnoxKeyguardService carrying a numeric KnoxKeyguardEventFlag. Each test passes
 * an intent straight to onReceive on the app context and reads back the next started service from
 * the Robolectric shadow, so a null result means nothing was started. Screen on, screen off and
 * the B2C reset map to flags with no keyguard shown. The home key and reset-result actions are
 * forwarded only after notifyKeyguardShow marks the container's keyguard as shown.
 */
package com.samsung.knox.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.samsung.knox.kss.host.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KnoxKeyguardReceiverTest {
    private StandInDevice device;

    @Before
    public void setUp() throws Exception {
        device = StandInDevice.setUp();
    }

    /**
     * Returns the first service start not yet read from the shadow, or null when the receiver
     * started none; reading it removes it, so each call sees the start its own broadcast produced.
     */
    private Intent receive(Intent broadcast) {
        new KnoxKeyguardReceiver().onReceive(device.app, broadcast);
        return shadowOf(device.app).getNextStartedService();
    }

    private static Intent action(String action) {
        return new Intent("com.samsung.knox.kss." + action);
    }

    @Test
    public void broadcasts_becomeServiceFlags() {
        Intent on = receive(action("screenOn"));
        assertEquals(new ComponentName("com.samsung.knox.kss", KnoxKeyguardService.class.getName()), on.getComponent());
        assertEquals(16, on.getIntExtra("KnoxKeyguardEventFlag", -1));
        assertEquals(32, receive(action("screenOff")).getIntExtra("KnoxKeyguardEventFlag", -1));

        // The reset outcome is renamed on the way: isresetsuccess on the broadcast becomes
        // isSuccess on the service intent, and the next assertion shows that a missing extra
        // arrives as false even though the read default is true.
        Intent reset = receive(action("B2C_PASSWORD_RESET").putExtra("isresetsuccess", true));
        assertEquals(64, reset.getIntExtra("KnoxKeyguardEventFlag", -1));
        assertEquals(true, reset.getBooleanExtra("isSuccess", false));
        assertFalse(receive(action("B2C_PASSWORD_RESET")).getBooleanExtra("isSuccess", true));
    }

    @Test
    public void homeKeyAndResetResult_onlyWhileTheKeyguardIsShown() {
        // Before any keyguard is shown, these two actions start no service at all.
        assertNull(receive(action("KnoxKeyguardHomeButton")));
        assertNull(receive(action("PASSWORD_RESET")));

        device.personaManager.notifyKeyguardShow(device.containerId, true);
        assertEquals(8, receive(action("KnoxKeyguardHomeButton")).getIntExtra("KnoxKeyguardEventFlag", -1));
        // Both reset extras are copied across unchanged, alongside flag 4.
        Intent reset = receive(action("PASSWORD_RESET").putExtra("first_lock_type", 2).putExtra("resetResult", 1));
        assertEquals(4, reset.getIntExtra("KnoxKeyguardEventFlag", -1));
        assertEquals(2, reset.getIntExtra("first_lock_type", -1));
        assertEquals(1, reset.getIntExtra("resetResult", 0));
    }
}
