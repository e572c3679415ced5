/*
 * Long-lived service listening for screen-on and location-provider changes through a
 * WeatherServiceReceiver that forwards them back here and to WeatherService, until a stop action
 * arrives.
 */
package com.motorola.smartmode.weather.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.IBinder;

import com.motorola.smartmode.weather.utils.Logger;

public class WeatherHelperService extends Service {
    private static final String TAG = WeatherHelperService.class.getSimpleName();
    private volatile BroadcastReceiver mScreenOnReceiver = new WeatherServiceReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
        // One receiver, registered once per filter; the single unregisterReceiver in onDestroy
        // removes both registrations.
        registerReceiver(mScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(mScreenOnReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.d(TAG, "onStartCommand: ", intent);

        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        // Any other action, including a null intent, leaves the service running.
        if ("com.motorola.smartmode.weather.action.STOP_WEATHER_SERVICE".equals(action)) {
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and registers the receivers again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        if (mScreenOnReceiver != null) {
            unregisterReceiver(mScreenOnReceiver);
        }
        super.onDestroy();
    }
}
