/*
 * Checks how the keyguard overlay looks and behaves for different containers. Each test builds its
 * own device from the default properties, choosing the container name, the lock quality and
 * whether the setup-wizard client is installed. show starts a KeyguardRun and returns the overlay,
 * from which tests read the background colour, the logo's source resource and the tag's
 * visibility. The fingerprint view, the kiosk emergency-call link and the enterprise icon and
 * wallpaper files are covered as well.
 */
package com.samsung.knox.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.knox.kss.host.KnoxKeyguardStart;
import com.samsung.knox.kss.host.StandInDevice;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class KnoxKeyguardScreenTest {
    private StandInDevice device;
    private KeyguardRun run;

    @After
    public void tearDown() {
        // A static field outlives each test, so it is cleared to keep secure-folder state from the
        // branding test out of later tests.
        KnoxKeyguardViewHost.mIsSecureFolder = false;
    }

    /**
     * Replaces the device on each call, so a single test can set up several containers one after
     * another.
     */
    private void setUp(String name, String quality, boolean setupWizard) throws Exception {
        Properties properties = StandInDevice.defaults();
        properties.setProperty("container.name", name);
        properties.setProperty("lock.quality", quality);
        properties.setProperty("setupwizard.installed", Boolean.toString(setupWizard));
        device = StandInDevice.setUp(properties);
    }

    private View show() {
        run = new KeyguardRun(device);
        run.show();
        return KnoxKeyguardStart.overlay(device.app);
    }

    /**
     * Assumes the background is a plain ColorDrawable; a bitmap wallpaper would fail this cast, so
     * the wallpaper test checks the drawable's type instead.
     */
    private static int background(View overlay) {
        return ((ColorDrawable) ((ImageView) overlay.findViewById(R.id.knoxBG)).getDrawable()).getColor();
    }

    /**
     * Reads, through the Robolectric shadow, which resource id the logo drawable was created from.
     */
    private static int logo(View overlay) {
        return shadowOf(((ImageView) overlay.findViewById(R.id.knoxLogo)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A kiosk container with fingerprint as a supplement first shows the fingerprint view. After
     * screen off (32), the finger lock screen is turned off, and screen on (16) then rebuilds the
     * keyguard with the password view.
     */
    @Test
    public void screenOnAfterTheSupplementWasTurnedOff_rebuildsWithoutTheFingerView() throws Exception {
        setUp("KNOX", "397312", true);
        device.personaManager.kioskUsers.add(device.containerId);
        device.personaManager.fingerLockscreenActivated = true;
        device.personaManager.fingerAsSupplement.add(device.containerId);
        assertTrue(KnoxKeyguardStart.securityView(show()) instanceof KnoxKeyguardFingerprintView);
        run.send(32);
        device.personaManager.fingerLockscreenActivated = false;
        run.send(16);
        assertTrue(KnoxKeyguardStart.securityView(KnoxKeyguardStart.overlay(device.app)) instanceof KnoxKeyguardPasswordView);
    }

    /**
     * In kiosk mode the emergency link starts the emergency dialer; once the telecom shadow
     * reports a call in progress, a click starts no activity.
     */
    @Test
    public void emergencyCallLink_inKioskModeDialsOrShowsTheCall() throws Exception {
        setUp("KNOX", "262144", true);
        device.personaManager.kioskUsers.add(device.containerId);
        TextView link = show().findViewById(R.id.emergencyCall_password);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals("Emergency call", link.getText().toString());
        link.performClick();
        assertEquals("com.android.phone.EmergencyDialer.DIAL", shadowOf(device.app).getNextStartedActivity().getAction());

        TelecomManager telecom = (TelecomManager) device.app.getSystemService(Context.TELECOM_SERVICE);
        shadowOf(telecom).setIsInCall(true);
        link.performClick();
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }

    @Test
    public void branding_followsTheContainer() throws Exception {
        // without the setup-wizard client the background is left as it is
        setUp("KNOX", "262144", false);
        assertNull(((ImageView) show().findViewById(R.id.knoxBG)).getDrawable());

        // Each container name gets its own background colour, and only KNOX II shows the tag. The
        // secure folder also needs isSecureFolder set on the persona info besides its name.
        setUp("KNOX", "262144", true);
        View knox = show();
        assertEquals(0xFF1B3A5C, background(knox));
        assertEquals(View.GONE, knox.findViewById(R.id.knoxTag).getVisibility());

        setUp("KNOX II", "262144", true);
        View knox2 = show();
        assertEquals(0xFF1C4F3A, background(knox2));
        assertEquals(R.drawable.knox_shield_img_01, logo(knox2));
        assertEquals(View.VISIBLE, knox2.findViewById(R.id.knoxTag).getVisibility());

        setUp("Secure Folder", "262144", true);
        device.personaManager.getPersonaInfo(device.containerId).isSecureFolder = true;
        View folder = show();
        assertEquals(0xFF4A3418, background(folder));
        assertEquals(R.drawable.sf_folder_image, logo(folder));
    }

    @Test
    public void branding_enterpriseContainerUsesItsIconAndWallpaperFiles() throws Exception {
        setUp("Work", "262144", true);
        // Encodes a real 4 by 4 PNG and writes it to a temp file, so that both the wallpaper path
        // and the icon bytes decode into bitmaps.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File wallpaper = File.createTempFile("wallpaper", ".png");
        try (FileOutputStream out = new FileOutputStream(wallpaper)) {
            out.write(png.toByteArray());
        }
        device.personaManager.ecNames.put(device.containerId, "Work");
        device.personaManager.ecIcons.put(device.containerId, png.toByteArray());
        KnoxContainerManager.getConfigurationType(device.containerId).customLockScreenWallpaper = wallpaper.getPath();
        View overlay = show();
        assertTrue(((ImageView) overlay.findViewById(R.id.knoxBG)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) overlay.findViewById(R.id.knoxLogo)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, overlay.findViewById(R.id.knoxTag).getVisibility());
        wallpaper.delete();
    }
}
