/*
 * Drives the weather refresh service under Robolectric and checks the forecast rows it writes. The
 * first test seeds a stale row and starts the service, then checks the first refresh and its
 * client UI broadcast. It then resets the row, moves the clock an hour and fires the hourly alarm,
 * sends a GPS fix for the current-location forecast, and finally sends the dock's exit broadcast.
 * The second test checks that a service created after another is destroyed still gets fixes once
 * the first LocationClient singleton is garbage-collected. Each step that posts work calls
 * settle() before reading rows.
 */
package com.motorola.smartmode.services.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.time.Duration;

import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.services.weather.client.LocationClient;
import com.motorola.smartmode.services.weather.provider.Weather;
import com.motorola.smartmode.services.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.MyLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The refresh service of the older bedside weather. Its package is instrumented so that
 * the service's System.currentTimeMillis() follows Robolectric's clock and an hour can pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.motorola.smartmode.services.weather")
public class WeatherServiceTest {

    private static void settle() {
        // Two passes of both loopers, so messages that one looper's work posts to the other in the
        // first pass are also run.
        for (int i = 0; i < 2; i++) {
            shadowOf(MyLooper.singleton()).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Besides returning the city, asserts that the stored forecast_json parses into a WeatherModel
     * that passes isValid(), so a refresh must store a forecast and not just a city name.
     */
    private static String city(ContentResolver resolver, Uri uri) {
        Cursor c = resolver.query(uri, new String[] { "city", "forecast_json" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(new WeatherModel(c.getString(1)).isValid());
        String city = c.getString(0);
        c.close();
        return city;
    }

    @Test
    public void refreshesHourlyFollowsTheLocationAndExitsOnTheDockSignal() throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The seeded row has a location code, an empty JSON object for the forecast and
        // last_update 0, so it is stale when the service starts.
        ContentValues stale = new ContentValues();
        stale.put("location_code", "cityId:20003");
        stale.put("forecast_json", "{}");
        stale.put("last_update", 0L);
        // The row's URI is rebuilt from its parsed id, so later queries and updates address only
        // that row.
        Uri paris = ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI,
                ContentUris.parseId(resolver.insert(Weather.Forecast.CONTENT_URI, stale)));

        ServiceController<WeatherService> controller =
                Robolectric.buildService(WeatherService.class).create();
        WeatherService service = controller.get();
        // The refresh started by create() runs on loopers, so settle() must run before the row is
        // read.
        settle();
        assertEquals("Paris", city(resolver, paris));
        assertEquals("com.motorola.smartmode.weather.UPDATE_WEATHER_CLIENT_UI",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1)
                        .getAction());

        // an hour later the hourly alarm refreshes the forecast again
        resolver.update(paris, stale, null, null);
        // update() with the stale values resets the row, so the Paris checked below can only come
        // from the alarm's refresh. The hour must pass on the instrumented clock the service
        // reads.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm hourly = null;
        // The hourly alarm is picked out by its repeat interval, 60 * 60 * 1000 = 3,600,000 ms; if
        // several match, the last one listed is fired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getIntervalMs() == 60 * 60 * 1000) {
                hourly = alarm;
            }
        }
        // Firing sends the alarm's pending intent, and settle() then runs the refresh it starts.
        alarms.fireAlarm(hourly);
        settle();
        assertEquals("Paris", city(resolver, paris));

        // a location fix brings the forecast of the current location
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.68);
        here.setLongitude(139.69);
        // The fix goes through the shadow LocationManager to the service's listener; its forecast
        // is read from the current-location URI, not from the seeded row.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        settle();
        assertEquals("Tokyo", city(resolver, Weather.Forecast.CONTENT_CURRENT_LOCATION_FORECAST_URI));

        app.sendBroadcast(new Intent("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED")
                .putExtra("com.motorola.dockservice.extra.SHOULD_EXIT", true));
        // Idling the main looper delivers the broadcast with SHOULD_EXIT true, after which the
        // service must have called stopSelf.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void aRestartedServiceStillGetsFixesOnceTheOldLocationClientIsCollected()
            throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WeatherService> first =
                Robolectric.buildService(WeatherService.class).create();
        settle();
        ReferenceQueue<LocationClient> collected = new ReferenceQueue<LocationClient>();
        // A phantom reference is enqueued only after its referent becomes unreachable, so it
        // watches the first client without keeping it alive.
        PhantomReference<LocationClient> old =
                new PhantomReference<LocationClient>(LocationClient.singleton(app), collected);
        first.destroy();
        ServiceController<WeatherService> second =
                Robolectric.buildService(WeatherService.class).create();
        settle();
        Reference<?> gone = null;
        // Up to 50 rounds of System.gc() plus a 100 ms wait on the queue, about five seconds in
        // all, because one gc request need not collect the object.
        for (int i = 0; i < 50 && gone == null; i++) {
            System.gc();
            gone = collected.remove(100);
        }
        // The dequeued reference must be this one, which proves the old client was collected
        // before the fix below is sent.
        assertSame(old, gone);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.87);
        here.setLongitude(151.21);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        settle();
        assertEquals("Sydney", city(app.getContentResolver(),
                Weather.Forecast.CONTENT_CURRENT_LOCATION_FORECAST_URI));
        second.destroy();
    }
}
