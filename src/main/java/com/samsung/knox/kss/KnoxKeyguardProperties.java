/*
 * Reads the ro.build.scafe system property once at class load and provides UX-style checks against
 * it.
 */
package com.samsung.knox.kss;

import android.os.SystemProperties;

public class KnoxKeyguardProperties {

    private static String mSCafeName = SystemProperties.get("ro.build.scafe");

    public static boolean isAmericanoLook() {
        if ("americano".equals(mSCafeName))
            return true;
        else
            return false;
    }

    
    /**
     * True for americano or mocha builds.
     */
    public static boolean isLegacyUX() {
        
        //For others like mocha legacy look is true 
        return ( KnoxKeyguardProperties.isAmericanoLook()
                     || "mocha".equals(mSCafeName));
    }
}
