/*
 * Test helper that starts the keyguard service with an event flag, feeds it later intents, and
 * reads back the overlay, the current security view and the container state. show must come first,
 * because send reuses the service controller it stores. Every step idles the main looper so posted
 * work has run before the test looks. await repeats that idling while it polls, for results that
 * come back from background threads.
 */
package com.samsung.knox.kss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.samsung.knox.kss.host.KnoxKeyguardStart;
import com.samsung.knox.kss.host.StandInDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.function.BooleanSupplier;

/** Drives the keyguard service as the platform does, on a stand-in device. */
final class KeyguardRun {
    final StandInDevice device;
    ServiceController<KnoxKeyguardService> service;

    KeyguardRun(StandInDevice device) {
        this.device = device;
    }

    /** Flag 1, with the platform's extras if any; returns the security view shown. */
    KnoxKeyguardSecurityView show(Intent extras) {
        Intent show = new Intent(device.app, KnoxKeyguardService.class).putExtra("KnoxKeyguardEventFlag", 1);
        if (extras != null) {
            show.putExtras(extras);
        }
        // The first command uses startId 1; send later uses startId 2 on the same controller.
        service = Robolectric.buildService(KnoxKeyguardService.class, show).create().startCommand(0, 1);
        idle();
        return securityView();
    }

    KnoxKeyguardSecurityView show() {
        return show(null);
    }

    void send(Intent intent) {
        service.withIntent(intent).startCommand(0, 2);
        idle();
    }

    void send(int flag) {
        send(new Intent().putExtra("KnoxKeyguardEventFlag", flag));
    }

    boolean overlayShown() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(device.app.getSystemService(Context.WINDOW_SERVICE));
        // Both must hold: the host still knows the overlay view, and the window manager still has
        // at least one view attached.
        return KnoxKeyguardStart.overlay(device.app) != null && !windowManager.getViews().isEmpty();
    }

    /** The layout on top of the overlay: a rebuild adds a new one above the old. */
    View top() {
        ViewGroup handler = (ViewGroup) KnoxKeyguardStart.overlay(device.app);
        return handler.getChildAt(handler.getChildCount() - 1);
    }

    KnoxKeyguardSecurityView securityView() {
        return (KnoxKeyguardSecurityView) KnoxKeyguardStart.securityView(top());
    }

    boolean unlocked() {
        return device.personaManager.getStateManager(device.containerId).inState(PersonaState.ACTIVE);
    }

    /** Failures the device policy counted before this session. */
    void failedBefore(int count) {
        // Each call bumps the policy's failure counter once. For example, failedBefore(5) followed
        // by one wrong entry puts the count at 6.
        for (int i = 0; i < count; i++) {
            device.devicePolicy.reportFailedPasswordAttempt(device.containerId);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void typeAndEnter(String text) {
        // Writes into the shared static entry field and fires the Done editor action, which is the
        // path a keyboard's Enter key takes.
        KnoxKeyguardViewHost.sEntry.setText(text);
        KnoxKeyguardViewHost.sEntry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Runs the main looper until the background work the views start has answered. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 30 s, idling after each sleep so callbacks posted by worker
        // threads get to run. The final assert turns a timeout into a test failure.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
