/*
 * Stand-in for the device platform's enterprise sign-in (SSO) constants.
 */
package android.app.enterprise.sso;

public final class GenericSSOConstants {
    public static final String ENTERPRISEID_USERNAME = "enterpriseid_username";
    public static final String AUTHENTICATION_STATUS = "authentication_status";

    private GenericSSOConstants() {
    }
}
