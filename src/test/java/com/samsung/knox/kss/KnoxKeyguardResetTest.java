/*
 * Drives the keyguard's password-change and password-reset paths from end to end. Enforced changes
 * launch a Settings chooser, and a later reset-result broadcast finishes the unlock. The
 * forgotten-password path runs through KnoxKeyguardSamsungAccountBridge and account validation,
 * and the account page checks the owner's password through a bound RequestService; backup PIN and
 * portal dialogs are exercised too. Each test builds a device, shows the keyguard through a
 * KeyguardRun, acts on views, dialogs and broadcasts, and then inspects started activities and
 * services, persona attributes and the calls recorded by the persona manager.
 */
package com.samsung.knox.kss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PersonaAttribute;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.msc.sa.service.RequestService;
import com.samsung.knox.kss.host.KnoxKeyguardStart;
import com.samsung.knox.kss.host.StandInDevice;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KnoxKeyguardResetTest {
    /**
     * The owner account name: ownerAccount registers it and maps the container to it, and tests
     * that put a different name into samsungAccounts use that mismatch to reach the warning paths.
     */
    private static final String ACCOUNT = "owner@example.com";
    private StandInDevice device;
    /**
     * Replaced by every show call, so it always refers to the newest keyguard run, which is the
     * one broadcast delivers into.
     */
    private KeyguardRun run;

    @Before
    public void setUp() throws Exception {
        device = StandInDevice.setUp();
    }

    @After
    public void tearDown() {
        // The secure-folder flag is a static field and outlives each test, so it is cleared here
        // to keep one test's secure-folder state out of the next.
        KnoxKeyguardViewHost.mIsSecureFolder = false;
    }

    /**
     * Starts a fresh KeyguardRun for each show and drops the previous one; extras carries optional
     * launch extras such as a pendingIntent, and null means none.
     */
    private void show(Intent extras) {
        run = new KeyguardRun(device);
        run.show(extras);
    }

    /** Delivers to the keyguard service what the receiver starts for it, as the platform does. */
    private void broadcast(Intent intent) {
        // Drains starts left over from earlier steps, so that the start read after onReceive is
        // the one this broadcast produced; without the drain an older start would be delivered
        // instead.
        while (shadowOf(device.app).getNextStartedService() != null) {
            // only what the receiver starts is delivered
        }
        new KnoxKeyguardReceiver().onReceive(device.app, intent);
        run.send(shadowOf(device.app).getNextStartedService());
    }

    /**
     * Builds the PASSWORD_RESET broadcast, which the receiver forwards only while the keyguard is
     * shown, so tests call notifyKeyguardShow first. In these tests, 1 completes the change and 0
     * cancels it.
     */
    private Intent resetResult(int result) {
        return new Intent("com.samsung.knox.kss.PASSWORD_RESET").putExtra("resetResult", result);
    }

    private boolean attribute(PersonaAttribute attribute) {
        return device.personaManager.getStateManager(device.containerId).isAttribute(attribute);
    }

    /**
     * Registers the account under the com.osp.app.signin type with the given password and links
     * the container to it, so the bridge and the account page find the container's account on the
     * device.
     */
    private void ownerAccount(String password) {
        Account owner = new Account(ACCOUNT, "com.osp.app.signin");
        shadowOf(AccountManager.get(device.app)).addAccount(owner);
        AccountManager.get(device.app).setPassword(owner, password);
        device.personaManager.samsungAccounts.put(device.containerId, ACCOUNT);
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * With the change request marked enforced and changeRequested at 1, the correct password
     * launches the chooser instead of unlocking. The overlay hides while Settings runs, and only
     * the successful reset result unlocks, clearing both attributes and the policy's request.
     */
    @Test
    public void enforcedChange_startsTheChooserAndANewLockUnlocks() {
        device.personaManager.getStateManager(device.containerId).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
        device.personaManager.getStateManager(device.containerId).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED, true);
        device.enterprise.getPasswordPolicy().changeRequested = 1;
        show(null);
        KeyguardRun.typeAndEnter("knox1234");

        Intent chooser = shadowOf(device.app).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.ChooseLockPassword"), chooser.getComponent());
        assertEquals(262144, chooser.getIntExtra("lockscreen.password_type", 0));
        assertEquals(View.GONE, KnoxKeyguardStart.overlay(device.app).getVisibility());
        assertFalse(run.unlocked());

        // Without this, the receiver would drop the reset broadcast and nothing would reach the
        // run.
        device.personaManager.notifyKeyguardShow(device.containerId, true);
        broadcast(resetResult(1));
        assertTrue(run.unlocked());
        assertFalse(attribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST));
        assertFalse(attribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED));
        assertEquals(0, device.enterprise.getPasswordPolicy().isChangeRequested());
    }

    @Test
    public void enforcedChange_complexQualityGetsTheMinimums() {
        // A complex quality on the admin makes the keyguard pass minimum counts to the chooser,
        // which the later assertions read.
        device.devicePolicy.setPasswordQuality(new ComponentName(device.app, "com.samsung.knox.kss.host.Admin"), 393216);
        device.personaManager.getStateManager(device.containerId).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
        device.enterprise.getPasswordPolicy().changeRequested = 1;
        show(null);
        KeyguardRun.typeAndEnter("knox1234");
        Intent chooser = shadowOf(device.app).getNextStartedActivity();
        assertEquals(393216, chooser.getIntExtra("lockscreen.password_type", 0));
        // policy length 4, letters at least 1, symbols and numbers at least 1: 2 + 1 = 3, length 4
        assertEquals(1, chooser.getIntExtra("lockscreen.password_min_symbols", -1));
        assertEquals(2, chooser.getIntExtra("lockscreen.password_min_nonletter", -1));
        assertEquals(4, chooser.getIntExtra("lockscreen.password_min", -1));
    }

    @Test
    public void enforcedChange_postponedUnlocksAndCancelledLeaves() {
        device.personaManager.getStateManager(device.containerId).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
        device.enterprise.getPasswordPolicy().changeRequested = 1;
        // A nonzero change timeout turns a cancelled change (result 0) into a postponement: the
        // container still unlocks and the request attribute is cleared.
        device.enterprise.getPasswordPolicy().passwordChangeTimeout = 5;
        show(null);
        KeyguardRun.typeAndEnter("knox1234");
        device.personaManager.notifyKeyguardShow(device.containerId, true);
        broadcast(resetResult(0));
        assertTrue(run.unlocked());
        assertFalse(attribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST));

        // without a change timeout, a cancelled change leaves the container
        device.enterprise.getPasswordPolicy().passwordChangeTimeout = 0;
        device.personaManager.getStateManager(device.containerId).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
        show(null);
        KeyguardRun.typeAndEnter("knox1234");
        device.personaManager.notifyKeyguardShow(device.containerId, true);
        // Clears the recorded calls so the check below sees only what the cancel caused.
        device.personaManager.calls.clear();
        broadcast(resetResult(0));
        assertTrue(device.personaManager.calls.contains("onKeyguardBackPressed " + device.containerId));

        // in kiosk mode it rebuilds the keyguard instead
        device.personaManager.kioskUsers.add(device.containerId);
        show(null);
        KeyguardRun.typeAndEnter("knox1234");
        broadcast(resetResult(0));
        assertEquals(View.VISIBLE, KnoxKeyguardStart.overlay(device.app).getVisibility());
        assertTrue(KnoxKeyguardStart.securityView(KnoxKeyguardStart.overlay(device.app)) instanceof KnoxKeyguardPasswordView);
    }

    /**
     * With only the change-request attribute set, showing the keyguard launches the chooser at
     * once, before anything is typed. The pendingIntent passed in the launch extras is sent after
     * the reset succeeds, and it shows up as the next started activity carrying its action.
     */
    @Test
    public void resetPassword_goesToTheChooserAndSendsThePendingIntent() {
        device.personaManager.getStateManager(device.containerId).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
        Intent open = new Intent("com.example.OPEN_DOCUMENT");
        Intent extras = new Intent().putExtra("pendingIntent",
                PendingIntent.getActivity(device.app, 0, open, PendingIntent.FLAG_IMMUTABLE));
        show(extras);
        assertEquals("com.android.settings.ChooseLockPassword",
                shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());

        device.personaManager.notifyKeyguardShow(device.containerId, true);
        broadcast(resetResult(1));
        assertTrue(run.unlocked());
        assertFalse(attribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST));
        assertEquals("com.example.OPEN_DOCUMENT", shadowOf(device.app).getNextStartedActivity().getAction());
    }

    @Test
    public void resetPassword_patternAndEnterpriseIdentityGetTheirChoosers() throws Exception {
        // Rebuilds the device from the default properties with a pattern-quality lock, which turns
        // the chooser into ChooseLockPattern.
        java.util.Properties pattern = StandInDevice.defaults();
        pattern.setProperty("lock.quality", "65536");
        pattern.setProperty("lock.credential", "1235");
        device = StandInDevice.setUp(pattern);
        device.personaManager.getStateManager(device.containerId).setAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST, true);
        show(null);
        assertEquals("com.android.settings.ChooseLockPattern",
                shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());

        // An enforced enterprise identity lock on the container's password policy wins over the
        // pattern lock that is still configured, and it also sets the CHANGE_DEVICE_PASSWORD
        // action on the chooser.
        com.sec.enterprise.identity.AuthenticationConfig identity = new com.sec.enterprise.identity.AuthenticationConfig();
        identity.enforceEnterpriseIdentityLock = true;
        com.sec.enterprise.knox.EnterpriseKnoxManager.getInstance().getKnoxContainerManager(device.app, device.containerId)
                .getPasswordPolicy().enterpriseIdentityAuthentication = identity;
        show(null);
        Intent chooser = shadowOf(device.app).getNextStartedActivity();
        assertEquals("com.android.settings.ChooseLockEnterpriseIdentity", chooser.getComponent().getClassName());
        assertEquals("com.samsung.app.action.CHANGE_DEVICE_PASSWORD", chooser.getAction());
    }

    /**
     * The forgotten-password flow in a secure folder: a wrong entry reveals the Forgot password?
     * link, and confirming its dialog starts KnoxKeyguardSamsungAccountBridge and hides the
     * overlay.
     */
    @Test
    public void forgotPassword_confirmsTheAccountThroughTheBridge() {
        device.personaManager.getPersonaInfo(device.containerId).isSecureFolder = true;
        ownerAccount("sa-pass");
        show(null);
        KeyguardRun.typeAndEnter("wrong");
        TextView forgot = KnoxKeyguardStart.securityView(run.top()).findViewById(R.id.btn_forgot_txt);
        assertEquals("Forgot password?", forgot.getText().toString());
        forgot.performClick();
        assertEquals("To reset your password, confirm the account linked to this container.",
                shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KeyguardRun.idle();
        Intent bridgeIntent = shadowOf(device.app).getNextStartedActivity();
        assertEquals(KnoxKeyguardSamsungAccountBridge.class.getName(), bridgeIntent.getComponent().getClassName());
        // Lets up to 500 ms of delayed main-thread work run before the overlay is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, KnoxKeyguardStart.overlay(device.app).getVisibility());

        // Launches the bridge by hand with the intent the keyguard started, because Robolectric
        // only records activity starts and does not run them.
        ActivityController<KnoxKeyguardSamsungAccountBridge> bridge =
                Robolectric.buildActivity(KnoxKeyguardSamsungAccountBridge.class, bridgeIntent).setup();
        ShadowActivity.IntentForResult validate = shadowOf(bridge.get()).getNextStartedActivityForResult();
        assertEquals("com.osp.app.signin.UserValidateCheck", validate.intent.getComponent().getClassName());
        // An OK result from validation makes the bridge start the service with flag 144 once
        // delayed work has run; delivering 144 to the keyguard then opens the password chooser.
        shadowOf(bridge.get()).receiveResult(validate.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(144, shadowOf(device.app).getNextStartedService().getIntExtra("KnoxKeyguardEventFlag", -1));
        run.send(144);
        assertEquals("com.android.settings.ChooseLockPassword",
                shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Started on its own, the bridge warns with Warning_text when the container's account differs
     * from the device account. With matching accounts, a cancelled validation leaves the container
     * and finishes the bridge.
     */
    @Test
    public void bridge_warnsOfAnotherAccountAndReportsACancel() {
        ownerAccount("sa-pass");
        device.personaManager.samsungAccounts.put(device.containerId, "someone@example.com");
        Intent fromLockedView = new Intent(device.app, KnoxKeyguardSamsungAccountBridge.class);
        Robolectric.buildActivity(KnoxKeyguardSamsungAccountBridge.class, fromLockedView).setup();
        assertEquals(device.app.getString(R.string.Warning_text), shadowOf(latestDialog()).getMessage().toString());

        device.personaManager.samsungAccounts.put(device.containerId, ACCOUNT);
        ActivityController<KnoxKeyguardSamsungAccountBridge> bridge =
                Robolectric.buildActivity(KnoxKeyguardSamsungAccountBridge.class, fromLockedView).setup();
        ShadowActivity.IntentForResult validate = shadowOf(bridge.get()).getNextStartedActivityForResult();
        shadowOf(bridge.get()).receiveResult(validate.intent, Activity.RESULT_CANCELED, null);
        assertTrue(device.personaManager.calls.contains("onKeyguardBackPressed " + device.containerId));
        assertTrue(bridge.get().isFinishing());
    }

    /**
     * Marking the container's configuration as user managed gives the keyguard a Reset or unlock
     * link. Clicking it and idling opens the account page, or a dialog when the accounts disagree.
     */
    private void openAccountPage() {
        KnoxContainerManager.getConfigurationType(device.containerId).userManaged = true;
        show(null);
        TextView link = KnoxKeyguardStart.securityView(run.top()).findViewById(R.id.pwd_heading2);
        assertEquals("Reset or unlock", link.getText().toString());
        link.performClick();
        KeyguardRun.idle();
    }

    /**
     * Binds RequestService under the account app's component so that the page's password check
     * reaches a real service instance. A wrong password gives the sa_password_error toast; the
     * right one launches ChooseLockGeneric with the B2C reset extra and hides the overlay.
     */
    @Test
    public void accountPasswordPage_confirmsThroughTheAccountService() {
        ownerAccount("sa-pass");
        RequestService accounts = Robolectric.setupService(RequestService.class);
        shadowOf(device.app).setComponentNameAndServiceForBindService(
                new ComponentName("com.osp.app.signin", "com.msc.sa.service.RequestService"), accounts.onBind(null));
        openAccountPage();
        View page = run.top();
        assertNotNull(KnoxKeyguardStart.securityView(page));
        assertTrue(KnoxKeyguardStart.securityView(page) instanceof ResetPassword);
        assertEquals(ACCOUNT, ((TextView) page.findViewById(R.id.txt_account)).getText().toString());

        ((TextView) page.findViewById(R.id.textFieldVerifyAcountPassword)).setText("not-it");
        page.findViewById(R.id.btn_ok).performClick();
        KeyguardRun.idle();
        assertEquals(device.app.getString(R.string.sa_password_error), ShadowToast.getTextOfLatestToast());

        ((TextView) page.findViewById(R.id.textFieldVerifyAcountPassword)).setText("sa-pass");
        page.findViewById(R.id.btn_ok).performClick();
        KeyguardRun.idle();
        Intent chooser = shadowOf(device.app).getNextStartedActivity();
        assertEquals("com.android.settings.ChooseLockGeneric", chooser.getComponent().getClassName());
        assertTrue(chooser.getBooleanExtra("key_knox_b2c_reset_case", false));
        assertEquals(View.GONE, KnoxKeyguardStart.overlay(device.app).getVisibility());
    }

    /**
     * With no active network, OK only toasts eid_autherror_nonetwork and cancel returns to the
     * password view. Reopening with a different account name shows samsung_account_info instead of
     * the page.
     */
    @Test
    public void accountPasswordPage_noNetworkCancelAndAnotherAccount() {
        ownerAccount("sa-pass");
        openAccountPage();
        View page = run.top();
        ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity shadow reports that the device is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.findViewById(R.id.btn_ok).performClick();
        assertEquals(device.app.getString(R.string.eid_autherror_nonetwork), ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.sabtn_cancel).performClick();
        KeyguardRun.idle();
        assertTrue(KnoxKeyguardStart.securityView(run.top()) instanceof KnoxKeyguardPasswordView);

        device.personaManager.samsungAccounts.put(device.containerId, "someone@example.com");
        openAccountPage();
        assertEquals(device.app.getString(R.string.samsung_account_info), shadowOf(latestDialog()).getMessage().toString());
    }

    /**
     * A user-managed container with a backup PIN. Fifteen recorded failures plus one wrong entry
     * bring up a dialog whose neutral button switches to backup-PIN entry; a wrong PIN changes the
     * heading, and the right one shows the stored password hint.
     */
    @Test
    public void backupPin_showsTheHintOrTheErrorHeading() {
        device.personaManager.getPersonaInfo(device.containerId).isUserManaged = true;
        device.personaManager.backupPins.put(device.containerId, "2468");
        device.personaManager.passwordHint = "the usual one";
        show(null);
        // Failures are recorded directly on the device policy, so the single typed wrong entry
        // that follows produces the dialog with the neutral button.
        for (int i = 0; i < 15; i++) {
            device.devicePolicy.reportFailedPasswordAttempt(device.containerId);
        }
        KeyguardRun.typeAndEnter("wrong");
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        KeyguardRun.idle();
        KnoxKeyguardSecurityView view = (KnoxKeyguardSecurityView) KnoxKeyguardStart.securityView(run.top());
        assertEquals(device.app.getString(R.string.enter_backup_pin),
                ((TextView) view.findViewById(R.id.pwd_msg_box)).getText().toString());

        KeyguardRun.typeAndEnter("1357");
        assertEquals(device.app.getString(R.string.incorrect_backup_pin), view.getHeading1().getText().toString());
        KeyguardRun.typeAndEnter("2468");
        assertEquals("the usual one", shadowOf(latestDialog()).getMessage().toString());
    }

    /**
     * With a renamed container, the Reset or unlock link opens a portal dialog instead of the
     * account page; tapping its message leaves the container and opens the portal with
     * ACTION_VIEW.
     */
    @Test
    public void portalDialog_linkLeavesAndOpensThePortal() {
        device.personaManager.changedNames.put(device.containerId, "My Work");
        show(null);
        TextView link = KnoxKeyguardStart.securityView(run.top()).findViewById(R.id.pwd_heading2);
        assertEquals("Reset or unlock", link.getText().toString());
        link.performClick();
        AlertDialog portal = latestDialog();
        assertTrue(shadowOf(portal).getMessage().toString().startsWith("To reset or unlock KNOX, go to the portal:"));
        portal.findViewById(android.R.id.message).performClick();
        // Lets 100 ms of delayed main-thread work run before the leave and the activity start are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(device.personaManager.calls.contains("onKeyguardBackPressed " + device.containerId));
        Intent opened = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://my.samsungknox.com ", opened.getDataString());
    }

    /**
     * Flag 64 with isSuccess true unlocks. Sent with no isSuccess extra after a persona named KNOX
     * is added, the same flag leaves the container instead of unlocking.
     */
    @Test
    public void flag64_unlocksOrLeaves() {
        show(null);
        run.send(new Intent().putExtra("KnoxKeyguardEventFlag", 64).putExtra("isSuccess", true));
        assertTrue(run.unlocked());

        device.personaManager.addPersona(device.containerId, "KNOX");
        show(null);
        run.send(64);
        assertFalse(run.unlocked());
        assertTrue(device.personaManager.calls.contains("onKeyguardBackPressed " + device.containerId));
    }
}
