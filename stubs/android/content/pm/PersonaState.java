/*
 * Stand-in for the device platform's persona states (not in the public SDK).
 */
package android.content.pm;

public enum PersonaState {
    ACTIVE,
    LOCKED
}
