/*
 * Stand-in for the device platform's persona (work container) record: what the platform keeps
 * about one container.
 */
package android.content.pm;

public class PersonaInfo {
    public int id;
    public boolean isSecureFolder;
    public boolean isUserManaged;
    public boolean isSdpMinor;
    public long lastKeyguardUnlockTime;
    public boolean isIrisTimeout;
    public boolean isUnlockedAfterTurnOn;
    public boolean isIrisReset;

    public PersonaInfo(int id) {
        this.id = id;
    }

    public long getLastKeyguardUnlockTime() {
        return lastKeyguardUnlockTime;
    }

    public boolean getIsIrisTimeout() {
        return isIrisTimeout;
    }

    public boolean getIsUnlockedAfterTurnOn() {
        return isUnlockedAfterTurnOn;
    }

    public boolean getIsIrisReset() {
        return isIrisReset;
    }
}
