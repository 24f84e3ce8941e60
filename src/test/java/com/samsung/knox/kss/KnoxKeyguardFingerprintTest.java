/*
 * Tests the fingerprint keyguard view on a device with one enrolled finger. A known finger
 * unlocks, and an unknown one counts failures up to a limit dialog. The supplement setting adds a
 * toggle to the password view, and an optional FIDO step talks to a local relying-party server
 * before unlocking. Each test calls run.show() first. present() waits until the sensor is
 * identifying before it hands over a finger, because the view starts identification in the
 * background.
 */
package com.samsung.knox.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.knox.kss.host.KnoxKeyguardStart;
import com.samsung.knox.kss.host.RelyingPartyServer;
import com.samsung.knox.kss.host.StandInDevice;
import com.sec.android.fido.uaf.client.OxygenUafService;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KnoxKeyguardFingerprintTest {
    private StandInDevice device;
    private KeyguardRun run;
    private FingerprintManager sensor;

    @Before
    public void setUp() throws Exception {
        Properties properties = StandInDevice.defaults();
        properties.setProperty("lock.quality", "397312");
        device = StandInDevice.setUp(properties);
        run = new KeyguardRun(device);
        // the view runs where leaving the container is refused: the device has no fingerprint
        // feature, so the host leaves before showing it
        device.personaManager.kioskUsers.add(device.containerId);
        // The fingerprint lockscreen is on and "finger-1" is the only enrolled finger, so any
        // other name counts as an unknown finger.
        device.personaManager.fingerLockscreenActivated = true;
        sensor = FingerprintManager.getInstance(device.app);
        sensor.enrolledFingers.add("finger-1");
    }

    private void present(String finger) throws Exception {
        // Waits for the view to start identifying, so the finger reaches an active request.
        KeyguardRun.await(sensor::isIdentifying);
        sensor.present(finger);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enrolledFinger_unlocks() throws Exception {
        KnoxKeyguardSecurityView view = run.show();
        assertTrue(view instanceof KnoxKeyguardFingerprintView);
        assertEquals("Scan your finger to open KNOX", view.getHeading1().getText().toString());
        present("finger-1");
        assertTrue(run.unlocked());
    }

    @Test
    public void unknownFinger_countsAFailureAndTwentyShowTheLimitDialog() throws Exception {
        run.show();
        // One unknown finger raises two counters to 1: the device policy's failed attempts and the
        // container's own finger count.
        present("finger-9");
        assertFalse(run.unlocked());
        assertEquals(1, device.devicePolicy.getCurrentFailedPasswordAttempts());
        assertEquals(1, device.personaManager.getFingerCount());

        // Jumping the finger count to 19 makes the next unknown finger the 20th, which brings up
        // the limit dialog.
        device.personaManager.setFingerCount(19);
        present("finger-9");
        assertEquals("Fingerprints failed 20 times. Use another method to open KNOX.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void supplement_togglesToThePassword() throws Exception {
        device.personaManager.fingerAsSupplement.add(device.containerId);
        run.show();
        View toggle = KnoxKeyguardStart.overlay(device.app).findViewById(R.id.toggleButton);
        // The toggle starts hidden and is shown only after 2 s of looper time have passed.
        assertEquals(View.GONE, toggle.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the toggle replaces the finger view, so the security view found in the overlay
        // is now the password view.
        assertTrue(KnoxKeyguardStart.securityView(KnoxKeyguardStart.overlay(device.app)) instanceof KnoxKeyguardPasswordView);
    }

    /** FIDO set up with the relying party at these addresses; returns the client's stand-in. */
    private OxygenUafService fido(String request, String response) {
        Bundle fido = new Bundle();
        fido.putString("fido_request_uri", request);
        fido.putString("fido_response_uri", response);
        // Puts the request and response URIs into the container's configuration, which is where
        // the fidoStep tests point the view at the relying party.
        EnterpriseKnoxManager.getInstance().getKnoxContainerManager(device.app, device.containerId)
                .getContainerConfigurationPolicy().fidoInfo = fido;
        device.personaManager.setFidoRpContext(device.containerId, "{\"userName\":\"alice\"}");
        // Gives this app's package a single signature, so a lookup of its signatures returns one
        // entry.
        shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo(device.app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        OxygenUafService client = Robolectric.setupService(OxygenUafService.class);
        // Routes bindService for the client component to the binder of this in-process service.
        shadowOf(device.app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.sec.android.fido.uaf.client", "com.sec.android.fido.uaf.client.OxygenUafService"), client.onBind(null));
        // Keeps unbindService from also delivering onServiceDisconnected.
        shadowOf(device.app).setUnbindServiceCallsOnServiceDisconnected(false);
        return client;
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the platform TLS provider of the devices the code targets has its suites
    public void fidoStep_authenticatesWithTheRelyingPartyBeforeUnlocking() throws Exception {
        RelyingPartyServer.trustRunsToIt();
        try (RelyingPartyServer server = new RelyingPartyServer()) {
            OxygenUafService client = fido(server.address("/uaf/request"), server.address("/uaf/response"));
            run.show();
            present("finger-1");
            // Unlocking waits for the round trip to the server, so the test polls instead of
            // checking right after the finger.
            KeyguardRun.await(run::unlocked);
            // The first request the client received must be the UAF operation request.
            assertEquals("UAF_OPERATION", client.getRequests().get(0).getStringExtra("UAFIntentType"));
        }
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void fidoStep_unreachableResponseServerLeavesTheKeyguardUp() throws Exception {
        RelyingPartyServer.trustRunsToIt();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Catches uncaught exceptions from any thread, including the AsyncTask pool. The previous
        // handler is restored in finally, whatever happens.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try (RelyingPartyServer server = new RelyingPartyServer(); RelyingPartyServer gone = new RelyingPartyServer()) {
            // Closing this server at once leaves an address that refuses connections, which is
            // then used as the response URI.
            gone.close();
            fido(server.address("/uaf/request"), gone.address("/uaf/response"));
            run.show();
            present("finger-1");
            // First waits for the view's log line about the server response.
            KeyguardRun.await(() -> ShadowLog.getLogsForTag("KnoxKeyguardFingerprintView").stream()
                    .anyMatch(log -> log.msg.startsWith("8 serverResponse")));
            // the answer is handled on the AsyncTask pool, which then waits for more work
            KeyguardRun.await(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("AsyncTask") && t.getState() == Thread.State.RUNNABLE));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
        // No thread died from the failed post, and the container stays locked.
        assertEquals(List.of(), crashes);
        assertFalse(run.unlocked());
    }

    @Test
    public void fingerView_focusHidesTheKeyboardAndRemovalStopsTheOrientationListener() throws Exception {
        SensorManager sensors = device.app.getSystemService(SensorManager.class);
        // With an accelerometer present, showing the view registers exactly one sensor listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        run.show();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        View handler = KnoxKeyguardStart.overlay(device.app);
        InputMethodManager keyboard = device.app.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(handler, 0);
        // Gaining window focus must hide the soft keyboard that was opened just before.
        handler.onWindowFocusChanged(true);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        present("finger-1");
        assertTrue(run.unlocked());
        // After unlocking, the listener list is empty, which shows that removing the view
        // unregistered its listener.
        assertEquals(List.of(), shadowOf(sensors).getListeners());
    }

    @Test
    public void chooseLockFido_cancelsWithoutFingerprintSupport() {
        Intent start = new Intent(device.app, ChooseLockFido.class)
                .putExtra("fido_user_name", "alice").putExtra("fido_type", "fido_type_fingerprint");
        // setup() takes the activity through create, start and resume. Without fingerprint support
        // it finishes at once and reports RESULT_CANCELED.
        ActivityController<ChooseLockFido> activity = Robolectric.buildActivity(ChooseLockFido.class, start).setup();
        assertTrue(activity.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
    }
}
