/*
 * Stand-in for the device platform's configuration of a container's type.
 */
package com.sec.enterprise.knox.container;

/**
 * Each getter returns a public field that a run sets directly.
 */
public class KnoxConfigurationType {
    public String customLockScreenWallpaper;
    public String customizedContainerNameIcon;
    public boolean userManaged;

    public String getCustomLockScreenWallpaper() {
        return customLockScreenWallpaper;
    }

    public String getCustomizedContainerNameIcon() {
        return customizedContainerNameIcon;
    }

    public boolean isUserManaged() {
        return userManaged;
    }
}
