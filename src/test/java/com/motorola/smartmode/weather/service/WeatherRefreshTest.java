/*
 * Tests forecast refresh end to end. Each test seeds the Weather.Forecast provider, sends the
 * broadcast the app sends and then calls run. run keeps idling every looper and starts each
 * requested service until no start is pending. Services are built once per class and kept in
 * mServices, so later intents and direct calls such as onConfigurationChanged reach the same
 * instance. Results are read back through the provider with column and forecast, and sent
 * broadcasts with broadcast; tearDown closes any Dock a test opened.
 */
package com.motorola.smartmode.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.Dock;
import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.weather.client.WeatherClient;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.Preferences;
import com.motorola.smartmode.weather.utils.WeatherUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Forecast refresh, driven the way the app drives it (broadcasts to WeatherServiceReceiver,
 * which starts the services), against the weather server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherRefreshTest {
    /**
     * One hour in milliseconds; city ages are set on either side of it.
     */
    private static final long HOUR = 3600000L;

    private Application mApp;
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Increasing start id passed to each startCommand, shared by all run calls within a test.
     */
    private int mStartId;

    @Before
    public void setUp() {
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Dock.closeAll();
    }

    @Test
    public void staleCitiesAreRefreshedAndTheDockIsTold() {
        Preferences.setUseCurrentLocation(mApp, false);
        // Last updated two hours ago with empty JSON, so the city is stale and has no valid
        // forecast until it is refreshed.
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

    @Test
    @Config(qualifiers = "w640dp-h400dp-land")
    public void refreshedTopCityReachesTheOpenDocksTile() throws Exception {
        Dock.newProcess();
        Preferences.setUseCurrentLocation(mApp, false);
        // The top city starts with INT_TEMP 99, which the dock tile must show before the refresh
        // replaces it.
        setTop(insertCity("cityId:20001", 0, System.currentTimeMillis() - 2 * HOUR, "{\"INT_TEMP\":99}"));
        final Dock dock = Dock.open();
        final TextView temperature = (TextView) dock.find(R.id.dock_weather_temperature);
        Dock.waitFor(() -> temperature.getText().toString().equals("99"));
        assertEquals("99", temperature.getText().toString());

        mApp.sendBroadcast(new Intent("com.motorola.smartmode.weather.UPDATE_STALE_FORECASTS"));
        run();

        // The tile changes once the refresh reaches it, and must then show the refreshed top
        // city's INT_TEMP.
        Dock.waitFor(() -> !temperature.getText().toString().equals("99"));
        WeatherModel refreshed = forecast(WeatherUtil.getTopCity(mApp));
        assertEquals(String.valueOf(refreshed.getInteger(WeatherModel.Key.INT_TEMP)),
                temperature.getText().toString());
        assertEquals("London", ((TextView) dock.find(R.id.dock_weather_city)).getText().toString());
    }

    @Test
    public void currentLocationGetsItsForecast() {
        Preferences.setUseCurrentLocation(mApp, true);
        // The cached location is cleared so the refresh has to use the GPS last known position set
        // below.
        Preferences.removeCurrentLocationCache(mApp);
        LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.9);
        here.setLongitude(-87.7);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        mApp.sendBroadcast(new Intent("com.motorola.smartmode.weather.UPDATE_STALE_FORECASTS"));
        run();

        // The current location row is expected to be named Chicago, to be the top city and to hold
        // a valid forecast.
        try (Cursor c = mApp.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {"city", "current_top", "forecast_json"}, "is_current_location = 1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Chicago", c.getString(0));
            assertEquals(1, c.getInt(1));
            assertTrue(new WeatherModel(c.getString(2)).isValid());
        }
        // Element 0 of the stored location data is expected to be the latitude.
        assertEquals(41.9f, Preferences.getCurrentLocationData(mApp)[0], 0.001f);
    }

    @Test
    public void topCityChangeRefreshesTheNewTopCityKeepingItsSegments() throws Exception {
        Preferences.setUseCurrentLocation(mApp, false);
        long now = System.currentTimeMillis();
        // The stored forecast is the client's full forecast for Tokyo with INT_TEMP and the first
        // segment's INT_TEMPERATURE both set to 99, so the test can tell which parts the refresh
        // replaced.
        JSONObject stored = new JSONObject(WeatherClient.Factory.produce(mApp)
                .getWeather(mApp, "cityId:30001").obj().toString());
        stored.put("INT_TEMP", 99);
        segment(stored).put("INT_TEMPERATURE", 99);
        // Both cities were fully updated half an hour ago; only Tokyo's partial update is then
        // made two hours old.
        long paris = insertCity("cityId:20003", 0, now - HOUR / 2, "{}");
        long tokyo = insertCity("cityId:30001", 1, now - HOUR / 2, stored.toString());
        setTop(paris);
        setPartialUpdate(tokyo, now - 2 * HOUR);

        // what WeatherActivity sends when another card comes first
        mApp.sendBroadcast(new Intent("com.motorola.smartmode.weather.action.TOP_CITY_CHANGED")
                .putExtra("city_id", (int) tokyo));
        run();

        // After the change Tokyo is top. Its INT_TEMP drops below 99 while the segment keeps 99,
        // last_partial_update moves to now or later, and last_update stays unchanged.
        assertEquals(tokyo, WeatherUtil.getTopCity(mApp));
        JSONObject updated = forecast(tokyo).obj();
        assertTrue(updated.getInt("INT_TEMP") < 99);
        assertEquals(99, segment(updated).getInt("INT_TEMPERATURE"));
        assertTrue(forecast(tokyo).isValid());
        assertTrue(column(tokyo, "last_partial_update") >= now);
        assertEquals(now - HOUR / 2, column(tokyo, "last_update"));
    }

    @Test
    public void hourlyAlarmGetsAFullForecastWhenTheStoredOneCannotTakeAnUpdate() throws Exception {
        Preferences.setUseCurrentLocation(mApp, false);
        long now = System.currentTimeMillis();
        // Sydney has a recent full update but empty JSON and an old partial update, so the hourly
        // run is expected to fetch a full forecast.
        long sydney = insertCity("cityId:40001", 0, now - HOUR / 2, "{}");
        setTop(sydney);
        setPartialUpdate(sydney, now - 2 * HOUR);
        mApp.sendBroadcast(new Intent("com.motorola.smartmode.weather.action.NEED_WEATHER_INFO"));
        run();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // NEED_WEATHER_INFO is expected to schedule an alarm that repeats every hour; sending its
        // PendingIntent fires it as the alarm would.
        ShadowAlarmManager.ScheduledAlarm hourly = alarms.getNextScheduledAlarm();
        assertEquals(HOUR, hourly.getIntervalMs());
        hourly.operation.send();
        run();

        WeatherModel model = forecast(sydney);
        assertTrue(model.isValid());
        assertEquals("Sydney", model.getString(WeatherModel.Key.TEXT_CITY));
        assertTrue(column(sydney, "last_update") >= now);
        // The NEW_WEATHER_INFO broadcast for this run carries update_all as false.
        assertEquals("false", broadcast("com.motorola.smartmode.weather.action.NEW_WEATHER_INFO")
                .getExtras().get("update_all").toString());
    }

    @Test
    public void onlyCitiesOlderThanAnHourAreStaleUntilTheLocaleChanges() {
        Preferences.setUseCurrentLocation(mApp, false);
        long now = System.currentTimeMillis();
        // Ages are half an hour, an hour plus a minute, and two hours. Only the second row is
        // expected to be refreshed by age; the cityId:99999 row is oldest, yet the test expects
        // its last_update unchanged.
        long fresh = insertCity("cityId:10001", 0, now - HOUR / 2, "{}");
        long stale = insertCity("cityId:10002", 1, now - HOUR - 60000, "{}");
        long unknown = insertCity("cityId:99999", 2, now - 2 * HOUR, "{}");

        mApp.sendBroadcast(new Intent("com.motorola.smartmode.weather.UPDATE_STALE_FORECASTS"));
        run();
        assertEquals(now - HOUR / 2, column(fresh, "last_update"));
        assertTrue(column(stale, "last_update") >= now);
        assertEquals(now - 2 * HOUR, column(unknown, "last_update"));
        assertEquals("Chicago", forecast(stale).getString(WeatherModel.Key.TEXT_CITY));

        // a new locale refreshes every city, whatever its age
        Configuration config = new Configuration(mApp.getResources().getConfiguration());
        // The locale change is given directly to the WeatherService instance that run created,
        // which is expected to refresh every city, the fresh one included.
        config.setLocale(Locale.FRANCE);
        ((WeatherService) mServices.get(WeatherService.class.getName()).get()).onConfigurationChanged(config);
        run();
        assertTrue(column(fresh, "last_update") >= now);
        assertEquals("New York", forecast(fresh).getString(WeatherModel.Key.TEXT_CITY));
    }

    /** A selection on one city's URI reaches that city only, even with an OR in it. */
    @Test
    public void aSelectionOnOneCitysUriStaysOnThatCity() {
        long first = insertCity("cityId:10001", 0, 0, "{}");
        long second = insertCity("cityId:10002", 1, 0, "{}");
        // Deleting through one city's URI with a selection naming both orders must remove exactly
        // one row; finding the second id afterwards shows that row survived.
        assertEquals(1, mApp.getContentResolver().delete(
                ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, first),
                "display_order=0 OR display_order=1", null));
        assertEquals(second, column(second, "_id"));
    }

    /**
     * First segment of the first day in a forecast's JSON.
     */
    private static JSONObject segment(JSONObject forecast) throws Exception {
        return forecast.getJSONArray("ARRAY_DAYFORECAST").getJSONObject(0)
                .getJSONArray("ARRAY_SEGMENTFORECAST").getJSONObject(0);
    }

    /**
     * Sets current_top on the given row without clearing it on any other row.
     */
    private void setTop(long id) {
        ContentValues values = new ContentValues();
        values.put("current_top", 1);
        mApp.getContentResolver().update(Weather.Forecast.CONTENT_URI, values, "_id = " + id, null);
    }

    private void setPartialUpdate(long id, long time) {
        ContentValues values = new ContentValues();
        values.put("last_partial_update", time);
        mApp.getContentResolver().update(Weather.Forecast.CONTENT_URI, values, "_id = " + id, null);
    }

    private long column(long id, String column) {
        try (Cursor c = mApp.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {column}, "_id = " + id, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * Runs up to 100 rounds: idle each non-main looper, then the main looper, then start the next
     * requested service. It returns as soon as no service start is pending, so services started by
     * other services also get to run.
     */
    private void run() {
        for (int i = 0; i < 100; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(mApp).getNextStartedService();
            if (next == null) {
                return;
            }
            // Controllers are keyed by class name and created once, so every start for a class
            // reaches the same service instance.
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
            // The intent is set on the controller before onStartCommand runs with the next start
            // id.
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
        // The new row's id is the last path segment of the URI the provider returns.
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
        // Searches from the newest broadcast backwards, so the latest one with the action is
        // returned; returns null if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
