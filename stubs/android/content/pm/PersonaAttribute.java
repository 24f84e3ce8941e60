/*
 * Stand-in for the device platform's persona attribute constants (not in the public SDK).
 */
package android.content.pm;

public enum PersonaAttribute {
    PASSWORD_CHANGE_REQUEST,
    PASSWORD_CHANGE_REQUEST_ENFORCED,
    QUICK_UNLOCK_NOT_AVAILABLE
}
