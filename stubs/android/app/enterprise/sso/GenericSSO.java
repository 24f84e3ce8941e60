/*
 * Stand-in for the device platform's enterprise sign-in (SSO) service: a sign-in service, not
 * rebuilt. It holds one enterprise account and answers from it: status 0 for its user and password,
 * -1 for others, -15 while the network is down.
 */
package android.app.enterprise.sso;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.WeakHashMap;

import com.sec.enterprise.identity.AuthenticationConfig;

public class GenericSSO {
    /** One service for each device (application) a run sets up. */
    private static final Map<Context, GenericSSO> sServices = new WeakHashMap<>();
    public AuthenticationConfig config;
    public boolean networkAuthenticationEnforced;
    public boolean networkAvailable = true;
    public String user;
    public String password;

    public static synchronized GenericSSO getInstance(Context context) {
        return sServices.computeIfAbsent(context.getApplicationContext(), device -> new GenericSSO());
    }

    public AuthenticationConfig getAuthenticationConfig() {
        return config;
    }

    public boolean isNetworkAuthenticationEnforced() {
        return networkAuthenticationEnforced;
    }

    public void validateUserAuthentication(String userName, String userPassword) {
    }

    public TokenInfo verifyUserAuthentication(String userName, String userPassword) {
        Bundle response = new Bundle();
        boolean account = user != null && user.equals(userName) && password != null && password.equals(userPassword);
        int status = !networkAvailable ? -15 : (account ? 0 : -1);
        response.putInt(GenericSSOConstants.AUTHENTICATION_STATUS, status);
        return new TokenInfo(response);
    }
}
