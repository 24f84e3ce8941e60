/*
 * Host side (Robolectric): sets up the stand-in device the way the platform would hold it: the
 * process runs as the container's user, the persona manager holds the container, the enterprise
 * policy service and the device policy hold the password policy, and the lock storage holds the
 * container's lock. Values come from a properties file such as stubs/device.properties.
 */
package com.samsung.knox.kss.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.sso.GenericSSO;
import android.app.enterprise.sso.GenericSSOConstants;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.UserManager;
import android.os.PersonaManager;
import android.os.UserHandle;

import com.android.internal.widget.LockPatternUtils;
import com.sec.enterprise.identity.AuthenticationConfig;
import com.sec.enterprise.knox.ucm.core.IUcmService;
import com.sec.enterprise.knox.ucm.core.SmartCardService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Builds one device state from a properties map in a fixed order: the process uid and the app
 * context's user are switched to the container id first, then the persona, user and package
 * entries, system services, sign-in values, smart-card binder and password policy are registered,
 * and last the lock credential is saved and the fingerprint, biometric and enterprise-identity
 * lock options are turned off for that user. A missing integer key makes Integer.parseInt throw
 * NumberFormatException, while a missing boolean key reads as false. defaults() reads
 * stubs/device.properties relative to the working directory.
 */
public final class StandInDevice {
    public final Application app;
    public final int containerId;
    public final PersonaManager personaManager;
    public final EnterpriseDeviceManager enterprise;
    public final DevicePolicyManager devicePolicy;
    public final GenericSSO enterpriseSignIn;
    public final SmartCardService card;

    private StandInDevice(Properties device) {
        app = RuntimeEnvironment.getApplication();
        containerId = Integer.parseInt(device.getProperty("container.id"));
        ShadowProcess.setUid(UserHandle.getUid(containerId, 10123));
        ReflectionHelpers.setField(app.getBaseContext(), "mUser", UserHandle.of(containerId));

        personaManager = new PersonaManager();
        personaManager.addPersona(containerId, device.getProperty("container.name"));
        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        shadowOf(users).addUser(containerId, device.getProperty("container.name"), 0);
        if (Boolean.parseBoolean(device.getProperty("setupwizard.installed"))) {
            PackageInfo setupWizard = new PackageInfo();
            setupWizard.packageName = "com.sec.knox.knoxsetupwizardclient";
            shadowOf(app.getPackageManager()).installPackage(setupWizard);
            ShadowPackageManager.resources.put(setupWizard.packageName, new SetupWizardResources(app.getResources()));
        }
        enterprise = new EnterpriseDeviceManager(app);
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("persona", personaManager);
        context.setSystemService("enterprise_policy", enterprise);

        enterpriseSignIn = GenericSSO.getInstance(app);
        enterpriseSignIn.config = new AuthenticationConfig();
        enterpriseSignIn.config.authenticatorConfig = new Bundle();
        enterpriseSignIn.config.authenticatorConfig.putString(GenericSSOConstants.ENTERPRISEID_USERNAME, device.getProperty("sso.user"));
        enterpriseSignIn.user = device.getProperty("sso.user");
        enterpriseSignIn.password = device.getProperty("sso.password");
        card = new SmartCardService(device.getProperty("ucm.storage"), device.getProperty("ucm.pin"), device.getProperty("ucm.puk"));
        ShadowServiceManager.addBinderService(SmartCardService.SERVICE, IUcmService.class, card);

        int quality = Integer.parseInt(device.getProperty("lock.quality"));
        devicePolicy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, "com.samsung.knox.kss.host.Admin");
        shadowOf(devicePolicy).setActiveAdmin(admin);
        devicePolicy.setPasswordQuality(admin, quality);
        devicePolicy.setPasswordMinimumLength(admin, Integer.parseInt(device.getProperty("policy.minLength")));
        enterprise.getBasePasswordPolicy().maximumFailedPasswordsForWipe =
                Integer.parseInt(device.getProperty("policy.maxFailedForWipe"));
        enterprise.getPasswordPolicy().maximumFailedPasswordsForDeviceDisable =
                Integer.parseInt(device.getProperty("policy.maxFailedForDisable"));
        enterprise.getPasswordPolicy().passwordVisibilityEnabled =
                Boolean.parseBoolean(device.getProperty("policy.passwordVisible"));
        LockPatternUtils lock = new LockPatternUtils(app);
        lock.saveLockPassword(device.getProperty("lock.credential"), null, quality, containerId);
        lock.setFingerPrintLockscreen(false, containerId);
        lock.removeBiometricLockscreen(16, containerId);
        lock.setEnterpriseIdentitySelected(false, containerId);
    }

    public static StandInDevice setUp(Properties device) {
        return new StandInDevice(device);
    }

    /** The values of stubs/device.properties. */
    public static Properties defaults() throws IOException {
        Properties device = new Properties();
        try (Reader reader = new FileReader("stubs/device.properties")) {
            device.load(reader);
        }
        return device;
    }

    /** The device described by stubs/device.properties. */
    public static StandInDevice setUp() throws IOException {
        return setUp(defaults());
    }
}
