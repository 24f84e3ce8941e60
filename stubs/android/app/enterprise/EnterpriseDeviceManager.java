/*
 * Stand-in for the device platform's enterprise policy service ("enterprise_policy", not in the
 * public SDK). It holds the container's password policies; runs hand it to the host with
 * ShadowContextImpl.setSystemService("enterprise_policy", ...).
 */
package android.app.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

public class EnterpriseDeviceManager {
    private final Context mContext;
    private final PasswordPolicy mPasswordPolicy = new PasswordPolicy();
    private final BasePasswordPolicy mBasePasswordPolicy = new BasePasswordPolicy();

    public EnterpriseDeviceManager(Context context) {
        mContext = context;
    }

    public PasswordPolicy getPasswordPolicy() {
        return mPasswordPolicy;
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return mBasePasswordPolicy;
    }

    public int getCurrentFailedPasswordAttempts() {
        return ((DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .getCurrentFailedPasswordAttempts();
    }
}
