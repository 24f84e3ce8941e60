/*
 * Stand-in for the device platform's manager of one container: its policies and configuration,
 * and its removal from the device.
 */
package com.sec.enterprise.knox.container;

import android.os.PersonaManager;

import com.sec.enterprise.identity.AuthenticationConfig;

import java.util.HashMap;
import java.util.Map;

public class KnoxContainerManager {
    private static final Map<Integer, KnoxConfigurationType> sConfigurations = new HashMap<>();
    private static PersonaManager sDevice;
    private final int mId;
    private final ContainerPasswordPolicy mPasswordPolicy = new ContainerPasswordPolicy();
    private final ContainerConfigurationPolicy mConfigurationPolicy = new ContainerConfigurationPolicy();
    public boolean multifactorAuthenticationEnforced;

    public KnoxContainerManager(int id) {
        mId = id;
    }

    public static KnoxConfigurationType getConfigurationType(int id) {
        if (PersonaManager.getDevice() != sDevice) {
            sConfigurations.clear();
            sDevice = PersonaManager.getDevice();
        }
        KnoxConfigurationType type = sConfigurations.get(id);
        if (type == null) {
            type = new KnoxConfigurationType();
            sConfigurations.put(id, type);
        }
        return type;
    }

    /** Removes the container from the device; -1014 when there is no such container. */
    public static int removeContainer(int id) {
        PersonaManager device = PersonaManager.getDevice();
        if (device == null || device.getPersonaInfo(id) == null) {
            return -1014;
        }
        device.removePersona(id);
        sConfigurations.remove(id);
        return 0;
    }

    public ContainerPasswordPolicy getPasswordPolicy() {
        return mPasswordPolicy;
    }

    public boolean isMultifactorAuthenticationEnforced() {
        return multifactorAuthenticationEnforced;
    }

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return mConfigurationPolicy;
    }

    /** The container's own password policy. */
    public static class ContainerPasswordPolicy {
        public boolean biometricAuthenticationEnabled;
        public AuthenticationConfig enterpriseIdentityAuthentication;

        /**
         * The type argument is ignored here: one flag answers for every biometric type, where the
         * platform's policy answers for the type it is given.
         */
        public boolean isBiometricAuthenticationEnabled(int type) {
            return biometricAuthenticationEnabled;
        }

        public AuthenticationConfig getEnterpriseIdentityAuthentication() {
            return enterpriseIdentityAuthentication;
        }
    }
}
