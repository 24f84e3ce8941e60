/*
 * Stand-in for the device platform's base password policy: the wipe limit an admin set.
 */
package android.app.enterprise;

import android.content.ComponentName;

public class BasePasswordPolicy {
    public int maximumFailedPasswordsForWipe;

    public int getMaximumFailedPasswordsForWipe(ComponentName admin) {
        return maximumFailedPasswordsForWipe;
    }
}
