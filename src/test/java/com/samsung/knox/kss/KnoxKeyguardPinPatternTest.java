/*
 * Tests the PIN keypad and the pattern grid. Each test sets the lock quality and credential the
 * device starts with, shows the keyguard and checks which view appears. It then checks how input
 * is edited and counted, and when the container unlocks. A new KeyguardRun per call is enough,
 * since only the device's state is read.
 */
package com.samsung.knox.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.android.internal.widget.LockPatternView;
import com.samsung.knox.kss.host.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class KnoxKeyguardPinPatternTest {
    private StandInDevice device;

    private KnoxKeyguardSecurityView show(String quality, String credential) throws Exception {
        Properties properties = StandInDevice.defaults();
        properties.setProperty("lock.quality", quality);
        properties.setProperty("lock.credential", credential);
        device = StandInDevice.setUp(properties);
        return show();
    }

    private KnoxKeyguardSecurityView show() {
        return new KeyguardRun(device).show();
    }

    private boolean unlocked() {
        return new KeyguardRun(device).unlocked();
    }

    private static void press(View view, int... ids) {
        for (int id : ids) {
            view.findViewById(id).performClick();
        }
    }

    @Test
    public void pin_numpadTypesDeletesAndVerifies() throws Exception {
        KnoxKeyguardSecurityView pin = show("131072", "1234");
        assertTrue(pin instanceof KnoxKeyguardPinView);
        assertEquals("Enter your PIN", pin.getHeading1().getText().toString());
        View delete = pin.findViewById(R.id.btn_pin_delete);

        // Two digits fill the entry with "19" and show the delete key. Two deletes empty the entry
        // and hide the key again.
        press(pin, R.id.num1, R.id.num9);
        assertEquals("19", KnoxKeyguardViewHost.sEntry.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        press(pin, R.id.btn_pin_delete, R.id.btn_pin_delete);
        assertEquals("", KnoxKeyguardViewHost.sEntry.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());

        press(pin, R.id.num5, R.id.numOK);
        // A wrong PIN uses one of ten attempts, leaving nine.
        assertEquals("Incorrect PIN. 9 attempts left.", pin.getHeading1().getText().toString());
        assertFalse(unlocked());

        press(pin, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.numOK);
        assertTrue(unlocked());
    }

    private static List<LockPatternView.Cell> cells(int... numbers) {
        List<LockPatternView.Cell> pattern = new ArrayList<>();
        for (int number : numbers) {
            // Numbers 1 to 9 map row by row onto the 3x3 grid. For example, 6 gives row (6-1)/3 =
            // 1 and column (6-1)%3 = 2.
            pattern.add(LockPatternView.Cell.of((number - 1) / 3, (number - 1) % 3));
        }
        return pattern;
    }

    @Test
    public void pattern_countsLongWrongPatternsAndUnlocksWithTheRightOne() throws Exception {
        KnoxKeyguardSecurityView view = show("65536", "1235");
        assertTrue(view instanceof KnoxKeyguardPatternView);
        LockPatternView grid = view.findViewById(R.id.lockPatternView);
        // The grid's listener is read from its private field, so patterns can be fed in without
        // touch events.
        LockPatternView.OnPatternListener listener = ReflectionHelpers.getField(grid, "mOnPatternListener");

        // A three-cell pattern is not counted as a failure, while a wrong four-cell one is.
        listener.onPatternDetected(cells(1, 2, 3));
        assertEquals(0, device.devicePolicy.getCurrentFailedPasswordAttempts());
        listener.onPatternDetected(cells(1, 2, 3, 6));
        assertEquals(1, device.devicePolicy.getCurrentFailedPasswordAttempts());
        assertEquals("Incorrect pattern. 9 attempts left.", view.getHeading1().getText().toString());
        // After a wrong pattern the grid is disabled, and it turns back on after 1 s.
        assertFalse(grid.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(grid.isEnabled());

        // Cells 1, 2, 3 and 5 match the credential "1235".
        listener.onPatternDetected(cells(1, 2, 3, 5));
        assertTrue(unlocked());
    }

    @Test
    public void pattern_stealthModeFollowsThePolicy() throws Exception {
        KnoxKeyguardSecurityView view = show("65536", "1235");
        assertFalse(((LockPatternView) view.findViewById(R.id.lockPatternView)).isInStealthMode());
        // Turning off pattern visibility in the policy puts a newly shown grid into stealth mode.
        device.enterprise.getPasswordPolicy().screenLockPatternVisibilityEnabled = false;
        view = show();
        assertTrue(((LockPatternView) view.findViewById(R.id.lockPatternView)).isInStealthMode());
    }
}
