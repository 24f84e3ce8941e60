/*
 * Stand-in for the device platform's persona manager (the "persona" system service, not in the
 * public SDK). It keeps what the platform keeps about work containers: their records, names,
 * attributes and state, whether the keyguard is shown, the events fired, the finger and iris
 * flags, accounts and the backup PIN. Runs fill it and hand it to the host with
 * ShadowContextImpl.setSystemService("persona", ...); the last one made is the device's.
 */
package android.os;

import android.content.Context;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaNewEvent;
import android.content.pm.PersonaState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonaManager {
    private static PersonaManager sDevice;

    public final Map<Integer, PersonaInfo> personas = new HashMap<>();
    public final Map<Integer, String> names = new HashMap<>();
    public final Map<Integer, String> ecNames = new HashMap<>();
    public final Map<Integer, byte[]> ecIcons = new HashMap<>();
    public final Map<Integer, String> changedNames = new HashMap<>();
    public final Map<Integer, String> samsungAccounts = new HashMap<>();
    public final Map<Integer, String> fidoRpContexts = new HashMap<>();
    public final Map<Integer, String> backupPins = new HashMap<>();
    public final Set<Integer> kioskUsers = new HashSet<>();
    public final Set<Integer> keyguardShown = new HashSet<>();
    public final Set<Integer> adminLocked = new HashSet<>();
    public final Set<Integer> fingerAsSupplement = new HashSet<>();
    public final List<String> calls = new ArrayList<>();
    private final Map<Integer, StateManager> mStates = new HashMap<>();
    public String passwordHint;
    public boolean fingerLockscreenActivated;
    private int mFingerCount;

    public PersonaManager() {
        sDevice = this;
    }

    public static PersonaManager getDevice() {
        return sDevice;
    }

    /** Adds a container to the device, locked. */
    public PersonaInfo addPersona(int id, String name) {
        PersonaInfo info = new PersonaInfo(id);
        personas.put(id, info);
        names.put(id, name);
        getStateManager(id).mState = PersonaState.LOCKED;
        return info;
    }

    public void removePersona(int id) {
        personas.remove(id);
        mStates.remove(id);
        keyguardShown.remove(id);
    }

    public static boolean isSecureFolderId() {
        PersonaInfo info = sDevice == null ? null : sDevice.personas.get(UserHandle.myUserId());
        return info != null && info.isSecureFolder;
    }

    public static String getPersonaName(Context context, int id) {
        return sDevice == null ? null : sDevice.names.get(id);
    }

    public static boolean isKioskModeEnabled(Context context) {
        return sDevice != null && sDevice.isKioskModeEnabled(UserHandle.myUserId());
    }

    public boolean isKioskModeEnabled(int id) {
        return kioskUsers.contains(id);
    }

    public void adminLockPersona(int id, String reason) {
        adminLocked.add(id);
        getStateManager(id).mState = PersonaState.LOCKED;
    }

    public String getECName(int id) {
        return ecNames.get(id);
    }

    public byte[] getECIcon(int id) {
        return ecIcons.get(id);
    }

    public boolean isECContainer(int id) {
        return ecNames.containsKey(id);
    }

    public String getFidoRpContext(int id) {
        return fidoRpContexts.get(id);
    }

    public void setFidoRpContext(int id, String rpContext) {
        fidoRpContexts.put(id, rpContext);
    }

    public int getFingerCount() {
        return mFingerCount;
    }

    public void setFingerCount(int count) {
        mFingerCount = count;
    }

    public List<String> getFingerprintHash(int id) {
        return new ArrayList<>();
    }

    public int[] getFingerprintIndex(int id) {
        return new int[0];
    }

    public boolean isEnabledFingerprintIndex(int id) {
        return false;
    }

    public boolean getIsFingerAsSupplement() {
        return fingerAsSupplement.contains(UserHandle.myUserId());
    }

    public void setIsFingerAsSupplement(int id, boolean supplement) {
        if (supplement) {
            fingerAsSupplement.add(id);
        } else {
            fingerAsSupplement.remove(id);
        }
    }

    public boolean getKeyguardShowState(int id) {
        return keyguardShown.contains(id);
    }

    public void notifyKeyguardShow(int id, boolean shown) {
        if (shown) {
            keyguardShown.add(id);
        } else {
            keyguardShown.remove(id);
        }
    }

    public String getKnoxNameChangedAsUser(int id) {
        return changedNames.get(id);
    }

    public String getPasswordHint() {
        return passwordHint;
    }

    public PersonaInfo getPersonaInfo(int id) {
        return personas.get(id);
    }

    public String getPersonaSamsungAccount(int id) {
        return samsungAccounts.getOrDefault(id, "");
    }

    public StateManager getStateManager(int id) {
        StateManager state = mStates.get(id);
        if (state == null) {
            state = new StateManager();
            mStates.put(id, state);
        }
        return state;
    }

    public void hideScrim() {
        calls.add("hideScrim");
    }

    public boolean isFingerLockscreenActivated() {
        return fingerLockscreenActivated;
    }

    public void launchPersonaHome(int id) {
        calls.add("launchPersonaHome " + id);
    }

    public void onKeyguardBackPressed(int id) {
        calls.add("onKeyguardBackPressed " + id);
    }

    public void resetPersonaPassword(int id, String token, int timeout) {
        calls.add("resetPersonaPassword " + id);
    }

    public void setIsAdminLockedJustBefore(int id, boolean locked) {
        if (!locked) {
            adminLocked.remove(id);
        }
    }

    public void setIsFingerIdentifyFailed(boolean failed) {
    }

    public void setIsFingerReset(int id, boolean reset) {
    }

    public void setIsFingerTimeout(int id, boolean timeout) {
    }

    public void setIsIrisReset(int id, boolean reset) {
        personas.get(id).isIrisReset = reset;
    }

    public void setIsIrisTimeout(int id, boolean timeout) {
        personas.get(id).isIrisTimeout = timeout;
    }

    public void setIsUnlockedAfterTurnOn(int id, boolean unlocked) {
        personas.get(id).isUnlockedAfterTurnOn = unlocked;
    }

    public void setLastKeyguardUnlockTime(int id, long when) {
        personas.get(id).lastKeyguardUnlockTime = when;
    }

    public boolean verifyKnoxBackupPin(int id, String pin) {
        return pin != null && pin.equals(backupPins.get(id));
    }

    /** One container's state machine: its attributes, its state and the events fired on it. */
    public static class StateManager {
        private final Set<PersonaAttribute> mAttributes = EnumSet.noneOf(PersonaAttribute.class);
        private PersonaState mState = PersonaState.ACTIVE;
        public final List<PersonaNewEvent> events = new ArrayList<>();

        public void setAttribute(PersonaAttribute attribute, boolean set) {
            if (set) {
                mAttributes.add(attribute);
            } else {
                mAttributes.remove(attribute);
            }
        }

        public boolean isAttribute(PersonaAttribute attribute) {
            return mAttributes.contains(attribute);
        }

        public void fireEvent(PersonaNewEvent event) {
            events.add(event);
            if (event == PersonaNewEvent.USER_UNLOCK) {
                mState = PersonaState.ACTIVE;
            }
        }

        public PersonaState getState() {
            return mState;
        }

        public boolean inState(PersonaState state) {
            return mState == state;
        }
    }
}
