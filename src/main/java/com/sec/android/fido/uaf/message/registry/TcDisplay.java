/*
 * Maps each transaction confirmation display bit to its name and checks a value as any mix of the
 * five bits, including none. It renders a value as text, with 0 given its own name.
 */
package com.sec.android.fido.uaf.message.registry;

import com.sec.android.fido.uaf.message.util.BitFields;

import java.util.HashMap;
import java.util.Map;

public class TcDisplay {
    static private Map<Short, String> sTcDisplay = new HashMap<Short, String>();

    static {
        sTcDisplay.put((short) 1, "TRANSACTION_CONFIRMATION_DISPLAY_ANY");
        sTcDisplay.put((short) 2, "TRANSACTION_CONFIRMATION_DISPLAY_PRIVILEGED_SOFTWARE");
        sTcDisplay.put((short) 4, "TRANSACTION_CONFIRMATION_DISPLAY_TEE");
        sTcDisplay.put((short) 8, "TRANSACTION_CONFIRMATION_DISPLAY_HARDWARE");
        sTcDisplay.put((short) 16, "TRANSACTION_CONFIRMATION_DISPLAY_REMOTE");
    }

    public static boolean contains(Short transactionConfirmationDisplay) {
        // Unlike the other bit masks, 0 is accepted here, meaning no display; the bits sum to 31,
        // so 0..31 passes.
        return transactionConfirmationDisplay != null && 0 <= transactionConfirmationDisplay &&
                transactionConfirmationDisplay < 32;
    }

    public static String stringValueOf(Short transactionConfirmationDisplay) {
        if (transactionConfirmationDisplay == null) {
            return "";
        } else if (transactionConfirmationDisplay == 0) {
            return "TRANSACTION_CONFIRMATION_DISPLAY_NONE";
        } else {
            return BitFields.stringValueOf(sTcDisplay, transactionConfirmationDisplay);
        }
    }
}
