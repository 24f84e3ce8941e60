/*
 * Methods a keyguard security view calls on its host to report unlock attempts, timeouts and iris
 * errors, and to request dialogs or backup security.
 */
package com.samsung.knox.kss;

public interface KnoxKeyguardSecurityCallback {

    void userActivity(long timeout);
    void dismiss(boolean authenticated, int attempts);
    void reportSuccessfulUnlockAttempt();
    void reportFailedUnlockAttempt();
    void reportTimeout();
    boolean getDialogShown();
    void showBackupSecurity();
    void showAttempts();
    void showForgotPasswordDialog();

    void onIrisAuthenticationError(int iError);

    void reportLimitBiometricView();
}
