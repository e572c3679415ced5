/*
 * Listens for dock broadcasts and records in AppUtils whether the device sits in a desk dock, so
 * that other code can read the flag later.
 */
package com.motorola.smartmode.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Only desk and high-end desk dock states call setLaunchedByHD(true); undocking sets it back to
 * false.
 */
public class SmartDockEventReceiver extends BroadcastReceiver {
	
	private static final String TAG = SmartDockEventReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "DockEventReceiver - onReceive()");
		
		// Only ACTION_DOCK_EVENT is handled; a null or different action reaching this receiver
		// does nothing.
		final String action = intent.getAction();
	    if (action != null) {
            if (action.equals(Intent.ACTION_DOCK_EVENT)) {
                // A missing dock-state extra counts as undocked.
                int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE,
                        Intent.EXTRA_DOCK_STATE_UNDOCKED);
                // Car docks, low-end desk docks and unknown states leave the flag as it was, so a
                // car-dock event that follows a desk-dock event keeps it true until an undock
                // event arrives.
                switch (state) {
                case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                    AppUtils.setLaunchedByHD(false);
                    break;
                case Intent.EXTRA_DOCK_STATE_DESK:
                case Intent.EXTRA_DOCK_STATE_HE_DESK:
                    AppUtils.setLaunchedByHD(true);
                    break;
                case Intent.EXTRA_DOCK_STATE_CAR:
                case Intent.EXTRA_DOCK_STATE_LE_DESK:
                default:
                    break;
                }
            }
	    }
	}

}
