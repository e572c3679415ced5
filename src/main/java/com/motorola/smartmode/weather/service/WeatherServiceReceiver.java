/*
 * Forwards each received broadcast, action and extras intact, to both WeatherHelperService and
 * WeatherService as explicit service starts.
 */
package com.motorola.smartmode.weather.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.smartmode.weather.utils.Logger;

public class WeatherServiceReceiver extends BroadcastReceiver {
    private static final String TAG = WeatherServiceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive ", intent);
        // A fresh copy is made per target because setClass changes the intent's component.
        Intent newIntent = new Intent(intent);
        newIntent.setClass(context, WeatherHelperService.class);
        context.startService(newIntent);
        newIntent = new Intent(intent);
        newIntent.setClass(context, WeatherService.class);
        context.startService(newIntent);
    }
}
