/*
 * Stand-in for the device platform's enterprise sign-in (SSO) answer.
 */
package android.app.enterprise.sso;

import android.os.Bundle;

public class TokenInfo {
    private final Bundle mResponse;

    public TokenInfo(Bundle response) {
        mResponse = response;
    }

    public Bundle getResponseBundle() {
        return mResponse;
    }
}
