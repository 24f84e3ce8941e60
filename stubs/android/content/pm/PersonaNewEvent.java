/*
 * Stand-in for the device platform's persona events (not in the public SDK).
 */
package android.content.pm;

public enum PersonaNewEvent {
    USER_UNLOCK
}
