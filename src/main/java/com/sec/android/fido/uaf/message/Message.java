package com.sec.android.fido.uaf.message;

import java.io.Serializable;

/**
 * Marker type for UAF message objects; it adds nothing beyond Serializable.
 */
public interface Message extends Serializable {
}
