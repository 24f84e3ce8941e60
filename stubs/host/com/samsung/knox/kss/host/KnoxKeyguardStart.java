/*
 * Host side (Robolectric): the start. Robolectric is the platform here: this sets up the
 * stand-in device from stubs/device.properties, starts KnoxKeyguardService with
 * KnoxKeyguardEventFlag 1 as the platform does, runs the main looper, prints the security view
 * shown and its heading, and writes the overlay window to target/keyguard.png.
 * Run: mvn -q test -Dtest=KnoxKeyguardStart
 */
package com.samsung.knox.kss.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.knox.kss.KnoxKeyguardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KnoxKeyguardStart {

    @Test
    public void start() throws Exception {
        StandInDevice device = StandInDevice.setUp();
        Intent show = new Intent(device.app, KnoxKeyguardService.class).putExtra("KnoxKeyguardEventFlag", 1);
        // Robolectric calls onCreate and onStartCommand directly here, where the platform delivers
        // them through the main looper; anything they post is run by the idle below.
        Robolectric.buildService(KnoxKeyguardService.class, show).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        View overlay = overlay(device.app);
        View security = securityView(overlay);
        System.out.println("Security view: " + (security == null ? "none" : security.getClass().getSimpleName()));
        TextView heading = firstText(security);
        System.out.println("Heading: " + (heading == null ? "" : heading.getText()));

        overlay.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        overlay.draw(new android.graphics.Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/keyguard.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Overlay window: target/keyguard.png");
    }

    /** The keyguard's overlay window: the last key-event root it added to the window manager. */
    public static View overlay(Context context) {
        // Robolectric's window manager shadow keeps the views added to it, in order, in place of
        // real windows, so the latest one is searched for from the end.
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = windowManager.getViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).getClass().getSimpleName().equals("KnoxKeyguardEventHandler")) {
                return windows.get(i);
            }
        }
        return null;
    }

    /** The security view shown in the overlay, or null. */
    public static View securityView(View view) {
        if (view instanceof com.samsung.knox.kss.KnoxKeyguardSecurityView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = securityView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getVisibility() == View.VISIBLE) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
