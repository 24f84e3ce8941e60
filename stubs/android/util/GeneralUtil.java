/*
 * Stand-in for the device platform's general utilities: this device is a phone.
 */
package android.util;

public final class GeneralUtil {
    public static boolean isTablet() {
        return false;
    }

    private GeneralUtil() {
    }
}
