package com.motorola.smartmode.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 22: forecast refresh, driven the way the app drives it (broadcasts to WeatherServiceReceiver,
 * which starts the services), against the weather server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherRefreshTest {
    private static final long HOUR = 3600000L;

    private Application mApp;
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private int mStartId;

    @Before
    public void setUp() {
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void staleCitiesAreRefreshedAndTheDockIsTold() {
        Preferences.setUseCurrentLocation(mApp, false);
        long stale = insertCity("cityId:20001", 0, System.currentTimeMillis() - 2 * HOUR, "{}");

        // what WeatherActivity sends when it starts
        mApp.sendBroadcast(new Intent("com.motorola.smartmode.weather.UPDATE_STALE_FORECASTS"));
        run();

        WeatherModel model = forecast(stale);
        assertTrue(model.isValid());
        assertEquals("London", model.getString(WeatherModel.Key.TEXT_CITY));
        assertNotNull(broadcast("com.motorola.smartmode.weather.UPDATE_WEATHER_CARDS"));
        assertNotNull(broadcast("com.motorola.smartmode.weather.action.NEW_WEATHER_INFO"));
    }

    private void run() {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            Intent next = shadowOf(mApp).getNextStartedService();
            if (next == null) {
                return;
            }
            ServiceController<? extends Service> service = mServices.get(next.getComponent().getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                mServices.put(next.getComponent().getClassName(), service);
            }
            service.withIntent(next).startCommand(0, ++mStartId);
        }
    }

    private long insertCity(String code, int order, long lastUpdate, String json) {
        ContentValues values = new ContentValues();
        values.put("location_code", code);
        values.put("display_order", order);
        values.put("last_update", lastUpdate);
        values.put("last_partial_update", lastUpdate);
        values.put("forecast_json", json);
        return Long.parseLong(mApp.getContentResolver().insert(Weather.Forecast.CONTENT_URI, values)
                .getLastPathSegment());
    }

    private WeatherModel forecast(long id) {
        try (Cursor c = mApp.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {"forecast_json"}, "_id = " + id, null, null)) {
            assertTrue(c.moveToFirst());
            return new WeatherModel(c.getString(0));
        }
    }

    private Intent broadcast(String action) {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
