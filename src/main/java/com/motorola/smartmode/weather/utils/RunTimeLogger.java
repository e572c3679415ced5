/*
 * Broadcast-driven switches: each extra of a received intent is stored under its key as an int,
 * and isEnabled() reports true only for a stored nonzero value.
 */
package com.motorola.smartmode.weather.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Set;

public final class RunTimeLogger extends BroadcastReceiver {
	private final static HashMap<String, Integer> sValueMap =
			new HashMap<String, Integer>();

	public static boolean isEnabled(String category) {
		return sValueMap.containsKey(category) ?
				sValueMap.get(category) != 0 : false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("RunTimeLogger", "onReceive: ", intent);
		if (intent != null) {
			Bundle extr = intent.getExtras();
			if (extr != null) {
				Set<String> keys = extr.keySet();
				for (String k: keys) {
					// Bundle.getInt returns 0 for a non-int extra, which disables that category.
					int v = extr.getInt(k);
					sValueMap.put(k, v);
				}
			}
		}
	}
}
