/*
 * Stand-in for the device platform's enterprise audit log: it keeps the entries logged.
 */
package android.sec.enterprise.auditlog;

import java.util.ArrayList;
import java.util.List;

public final class AuditLog {
    public static final List<String> entries = new ArrayList<>();

    public static void logAsUser(int severity, int group, boolean outcome, int pid, String component,
            String message, int userId) {
        entries.add(userId + " " + component + ": " + message);
    }

    private AuditLog() {
    }
}
