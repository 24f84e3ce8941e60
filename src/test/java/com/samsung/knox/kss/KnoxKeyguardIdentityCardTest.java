/*
 * Tests two keyguard variants. The enterprise-identity view checks a typed password locally or
 * through a network sign-in. The smart-card PIN view leads through PIN, PUK and new-PIN steps to
 * the container password generated from the card. The helpers build a fresh device for each test
 * and show the keyguard. Many results arrive from background work, so the tests wait on headings
 * with KeyguardRun.await rather than reading them at once. The last test checks which
 * blocked-state broadcasts start the keyguard service.
 */
package com.samsung.knox.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.internal.widget.LockPatternUtils;
import com.samsung.knox.kss.host.StandInDevice;
import com.sec.enterprise.knox.ucm.core.SmartCardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class KnoxKeyguardIdentityCardTest {
    private StandInDevice device;
    private KeyguardRun run;

    private static String heading(KnoxKeyguardSecurityView view) {
        return view.getHeading1().getText().toString();
    }

    private KnoxKeyguardSecurityView showEnterpriseIdentity() throws Exception {
        device = StandInDevice.setUp();
        run = new KeyguardRun(device);
        // Selecting enterprise identity for the container is what makes the shown view the
        // enterprise-identity one.
        new LockPatternUtils(device.app).setEnterpriseIdentitySelected(true, device.containerId);
        return run.show();
    }

    @Test
    public void enterpriseIdentity_localPasswordUnlocks() throws Exception {
        KnoxKeyguardSecurityView view = showEnterpriseIdentity();
        assertTrue(view instanceof KnoxKeyguardEnterpriseIdentityView);
        assertEquals("alice@corp.example", heading(view));
        // This is the device's local lock password, so it matches without going through sign-in.
        KeyguardRun.typeAndEnter("knox1234");
        assertTrue(run.unlocked());
    }

    @Test
    public void enterpriseIdentity_signInAcceptsANewPasswordThatBecomesTheLock() throws Exception {
        KnoxKeyguardSecurityView view = showEnterpriseIdentity();
        // This is not the local password, so it goes through sign-in. Sign-in accepts it and
        // stores it as the new lock, with the quality checked below.
        KeyguardRun.typeAndEnter("corp-pass1");
        KeyguardRun.await(run::unlocked);
        assertTrue(new LockPatternUtils(device.app).checkPassword("corp-pass1", device.containerId));
        assertEquals(393216, new LockPatternUtils(device.app).getKeyguardStoredPasswordQuality(device.containerId));
    }

    @Test
    public void enterpriseIdentity_refusedPoliciesAndSignInFailures() throws Exception {
        KnoxKeyguardSecurityView view = showEnterpriseIdentity();
        // Sign-in would accept "ab", but it is refused for length before it can become the lock,
        // and the attempt counts as a failure.
        device.enterpriseSignIn.password = "ab";
        KeyguardRun.typeAndEnter("ab");
        KeyguardRun.await(() -> heading(view).equals("The password must be at least 4 characters."));
        assertEquals(1, device.devicePolicy.getCurrentFailedPasswordAttempts());

        // Each of the next two rejections adds a failure, taking the count from 1 to 3.
        KeyguardRun.typeAndEnter("guess");
        KeyguardRun.await(() -> heading(view).equals("Incorrect password"));
        // With network authentication enforced, even the local password is refused and a new
        // password is asked for.
        device.enterpriseSignIn.networkAuthenticationEnforced = true;
        KeyguardRun.typeAndEnter("knox1234");
        KeyguardRun.await(() -> heading(view).equals(device.app.getString(R.string.eid_autherror_need_newpassword)));
        assertEquals(3, device.devicePolicy.getCurrentFailedPasswordAttempts());

        // no network: a local match still unlocks unless remote authentication is always enforced
        device.enterpriseSignIn.networkAvailable = false;
        // With remote authentication always enforced and no network, the local password gives the
        // no-network error. Unlike the cases above, this adds no failure.
        device.enterpriseSignIn.config.enforceRemoteAuthAlways = true;
        KnoxKeyguardSecurityView again = run.show();
        KeyguardRun.typeAndEnter("knox1234");
        KeyguardRun.await(() -> heading(again).equals(device.app.getString(R.string.eid_autherror_nonetwork)));
        assertEquals(3, device.devicePolicy.getCurrentFailedPasswordAttempts());
        assertFalse(run.unlocked());
    }

    private KnoxKeyguardSecurityView showSmartCard() throws Exception {
        Properties properties = StandInDevice.defaults();
        properties.setProperty("lock.quality", "458752");
        // The lock credential is the password generated from the card storage name and id 150, so
        // a correct PIN can unlock through it.
        properties.setProperty("lock.credential", SmartCardService.keyguardPassword("SmartCardA", 150));
        device = StandInDevice.setUp(properties);
        run = new KeyguardRun(device);
        KnoxKeyguardSecurityView view = run.show();
        // The PIN prompt appears only after the card has been read in the background.
        KeyguardRun.await(() -> heading(view).startsWith("Enter your smart card PIN"));
        return view;
    }

    private void pressOk(KnoxKeyguardSecurityView view, String text) {
        KnoxKeyguardViewHost.sEntry.setText(text);
        // Submits with the keypad's OK button rather than the editor action.
        view.findViewById(R.id.numOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smartCard_pinUnlocksThroughTheGeneratedPassword() throws Exception {
        KnoxKeyguardSecurityView view = showSmartCard();
        assertTrue(view instanceof KnoxKeyguardUCMPinView);
        // The card allows three PIN attempts, and the wrong PIN below leaves two.
        assertEquals("Enter your smart card PIN 3 attempts remaining", heading(view));
        pressOk(view, "1111");
        KeyguardRun.await(() -> heading(view).equals("Incorrect PIN. 2 attempts remaining."));
        pressOk(view, "2580");
        KeyguardRun.await(run::unlocked);
    }

    @Test
    public void smartCard_blockedCardTakesThePukAndANewPin() throws Exception {
        KnoxKeyguardSecurityView view = showSmartCard();
        // With one try left, the next wrong PIN blocks the card and switches the prompt to the
        // PUK.
        device.card.pinTries = 1;
        pressOk(view, "1111");
        KeyguardRun.await(() -> heading(view).equals("Enter the PUK code 3 attempts remaining"));

        // A PUK shorter than 8 digits is refused at once, without any background work, so the
        // heading can be read directly.
        pressOk(view, "123");
        assertEquals("Enter a PUK of 8 to 8 digits", heading(view));
        pressOk(view, "12345678");
        assertEquals("Enter a new PIN", heading(view));
        pressOk(view, "4321");
        assertEquals("Confirm the new PIN", heading(view));
        pressOk(view, "4322");
        // A mismatched confirmation is refused. The next two presses enter the new PIN and its
        // confirmation again.
        assertEquals("The PINs do not match", heading(view));
        pressOk(view, "4321");
        pressOk(view, "4321");
        KeyguardRun.await(run::unlocked);
        // Verifying the new PIN against the card shows it was stored by the unblock.
        assertEquals(131, device.card.verifyPin(150, "", "4321", null).getInt("state"));
    }

    @Test
    public void smartCard_unblockFailingTheKeyguardCheckTakesThePukAgain() throws Exception {
        KnoxKeyguardSecurityView view = showSmartCard();
        // Changing the lock password means the password generated from the card no longer matches,
        // so the unblock ends with the not-matching message.
        new LockPatternUtils(device.app).saveLockPassword("another", null, 458752, device.containerId);
        device.card.pinTries = 1;
        pressOk(view, "1111");
        KeyguardRun.await(() -> heading(view).startsWith("Enter the PUK code"));
        pressOk(view, "12345678");
        pressOk(view, "4321");
        pressOk(view, "4321");
        KeyguardRun.await(() -> heading(view).equals(device.app.getString(R.string.kg_ucm_password_not_matching)));
        // After that failure the view is back at the PUK step, so the PUK is accepted again and a
        // new PIN is asked for.
        pressOk(view, "12345678");
        assertEquals("Enter a new PIN", heading(view));
        assertFalse(run.unlocked());
    }

    @Test
    public void smartCard_errorMessagesByCode() throws Exception {
        KnoxKeyguardSecurityView view = showSmartCard();
        // The error code appears in hex padded to eight digits: 264 is 0x108, so it is shown as
        // 0x00000108.
        assertEquals("Smart card internal error.\n(0x00000108)", view.getErrorMessage(264));
        assertEquals("Could not communicate with the smart card.\n(0x01000100)", view.getErrorMessage(16777472));
        assertEquals("Smart card error.\n(0x08000000)", view.getErrorMessage(134217728));
        // One above 134217728 shows a four-digit code instead of the hex form.
        assertEquals("Smart card error.\n(0001)", view.getErrorMessage(134217729));
    }

    @Test
    public void stateBlockedBroadcast_showsTheKeyguardForItsOwnStorageOnly() throws Exception {
        device = StandInDevice.setUp();
        run = new KeyguardRun(device);
        Intent other = new Intent("com.samsung.ucs.ucsservice.stateblocked").putExtra("UCS_CSNAME", "SmartCardB");
        // An intent whose action spelling and storage name both differ from the device's starts no
        // service.
        new KnoxKeyguardReceiver().onReceive(device.app, other);
        assertNull(shadowOf(device.app).getNextStartedService());

        Intent own = new Intent("com.samsung.ucs.ucsservice.STATEBLOCKED").putExtra("UCS_CSNAME", "SmartCardA");
        new KnoxKeyguardReceiver().onReceive(device.app, own);
        Intent started = shadowOf(device.app).getNextStartedService();
        // The matching broadcast starts the keyguard service with event flag 1, the same flag that
        // show uses.
        assertEquals(new ComponentName("com.samsung.knox.kss", KnoxKeyguardService.class.getName()), started.getComponent());
        assertEquals(1, started.getIntExtra("KnoxKeyguardEventFlag", -1));
    }
}
