/*
 * Stand-in for the device platform's container configuration policy: the FIDO settings an admin
 * gave the container.
 */
package com.sec.enterprise.knox.container;

import android.os.Bundle;

public class ContainerConfigurationPolicy {
    public Bundle fidoInfo;

    public Bundle getFIDOInfo() {
        return fidoInfo;
    }
}
