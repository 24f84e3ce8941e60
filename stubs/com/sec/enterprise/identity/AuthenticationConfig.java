/*
 * Stand-in for the device platform's enterprise identity configuration of a container.
 */
package com.sec.enterprise.identity;

import android.os.Bundle;

public class AuthenticationConfig {
    public boolean enforceEnterpriseIdentityLock;
    public boolean enforceRemoteAuthAlways;
    public Bundle authenticatorConfig;

    public boolean getEnforceEnterpriseIdentityLock() {
        return enforceEnterpriseIdentityLock;
    }

    public Bundle getAuthenticatorConfig() {
        return authenticatorConfig;
    }

    public boolean getEnforceRemoteAuthAlways() {
        return enforceRemoteAuthAlways;
    }
}
