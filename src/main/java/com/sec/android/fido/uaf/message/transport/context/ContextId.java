/*
 * Lists the recognized context ids, which is only "LOCATION"; OxygenContext.validate() accepts an
 * id only when it matches exactly.
 */
package com.sec.android.fido.uaf.message.transport.context;

import java.util.HashSet;
import java.util.Set;

/**
 * <p/>
 * Recognized context id.
 *
 */
public final class ContextId {
    private static Set<String> contextId = new HashSet<>();
    static {
        contextId.add("LOCATION");
    }

    public static boolean contains(String id) {
        return contextId.contains(id);
    }
}
