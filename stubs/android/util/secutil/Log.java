/*
 * Stand-in for the device platform's secure log: it writes to the ordinary log.
 */
package android.util.secutil;

public final class Log {
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    private Log() {
    }
}
