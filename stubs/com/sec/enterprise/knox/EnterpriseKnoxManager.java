/*
 * Stand-in for the device platform's container management entry point: it hands out the manager
 * of each container the device's persona manager holds.
 */
package com.sec.enterprise.knox;

import android.content.Context;
import android.os.PersonaManager;

import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.HashMap;
import java.util.Map;

public class EnterpriseKnoxManager {
    private static final EnterpriseKnoxManager sInstance = new EnterpriseKnoxManager();
    private final Map<Integer, KnoxContainerManager> mManagers = new HashMap<>();
    private PersonaManager mDevice;

    public static EnterpriseKnoxManager getInstance() {
        return sInstance;
    }

    public KnoxContainerManager getKnoxContainerManager(Context context, int id) {
        PersonaManager device = PersonaManager.getDevice();
        if (device != mDevice) {
            mManagers.clear();
            mDevice = device;
        }
        if (device == null || device.getPersonaInfo(id) == null) {
            mManagers.remove(id);
            return null;
        }
        KnoxContainerManager manager = mManagers.get(id);
        if (manager == null) {
            manager = new KnoxContainerManager(id);
            mManagers.put(id, manager);
        }
        return manager;
    }
}
