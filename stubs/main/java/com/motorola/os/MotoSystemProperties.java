/*
 * Stand-in for com.motorola.os.MotoSystemProperties, the vendor platform's reader of system
 * properties, which no registry serves. Written from AddLocationActivity's use of it: reads a
 * property through the platform's own android.os.SystemProperties, with a default when unset.
 */
package com.motorola.os;

import android.os.SystemProperties;

public class MotoSystemProperties {

    private MotoSystemProperties() {
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
