/*
 * Host stand-in for the device's battery service: the system always holds a sticky
 * ACTION_BATTERY_CHANGED broadcast with the charger state, which the dock reads when it
 * registers for it. plug() puts the phone on or off its charger.
 */
package com.motorola.smartmode.host;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

public final class Battery {
    private Battery() {
    }

    /** plugged: 0 on battery, else a BatteryManager.BATTERY_PLUGGED_* source. */
    public static void plug(int plugged) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, 100);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, plugged != 0
                ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        context.sendStickyBroadcast(intent);
    }
}
