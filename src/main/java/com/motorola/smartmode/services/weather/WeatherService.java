/*
 * Keeps weather forecasts in a content provider current for every saved location and for the
 * device's current location, running all network work on a handler bound to the MyLooper looper.
 * onCreate registers receivers, starts an hourly repeating alarm and posts a first refresh of
 * stale forecasts and of the current-location forecast. Later work comes through three receivers:
 * the alarm or an UPDATE_FORECAST broadcast refreshes stale forecasts, a LOCATION_UPDATED
 * broadcast refreshes the current-location row from the intent's coordinates, and a dock state
 * change can stop the service. Each fetched WeatherModel is turned into ContentValues and written
 * back to the forecast rows, and UI refresh broadcasts follow. The retry counter, the last alarm
 * time and the last-used language are shared across calls and steer when a fetch is skipped,
 * retried or forced.
 */
package com.motorola.smartmode.services.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.motorola.smartmode.services.weather.client.LocationClient;
import com.motorola.smartmode.services.weather.client.WeatherClient;
import com.motorola.smartmode.services.weather.provider.DayForecastModel;
import com.motorola.smartmode.services.weather.provider.Weather;
import com.motorola.smartmode.services.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.MyLooper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherService extends Service {
    /**
     * Gates most verbose logging; warnings and some info or verbose lines are logged regardless of
     * it.
     */
    static final boolean DEBUG = true;

    public static final String FORECAST_UPDATED = "com.motorola.smartmode.services.weather.FORECAST_UPDATED";
    public static final String LOCATION_UPDATED = "com.motorola.smartmode.services.weather.LOCATION_UPDATED";
    public static final String UPDATE_FORECAST = "com.motorola.smartmode.services.weather.UPDATE_FORECAST";

    private static final String ACTION_DOCK_SERVICE_STATE_CHANGED = "com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED";
    private static final String EXTRA_SHOULD_EXIT = "com.motorola.dockservice.extra.SHOULD_EXIT";

    private static final String TAG = "DockWeatherService";
    /**
     * Columns read by obtainCityForecasts: the row id used later as the update key, the code
     * passed to the weather client, and the last save time used for the two-minute retry window.
     */
    private static final String[] sProjection = new String[] {
            "_id",
            "location_code",
            "last_update"
    };
    /**
     * Columns read from the current-location row, which hold the last reported coordinates rather
     * than a location code.
     */
    private static final String[] sCurrentLocationForecastProjection = new String[] {
            "latitude",
            "longitude",
            "last_update"
    };
    private static final String CURRENT_LOCATION_SELECTION = "is_current_location = 1";
    /**
     * Static and starts true; obtainCityForecasts sets it after a valid fetch, and AlarmReceiver
     * clears it after sending one UI refresh broadcast, so that broadcast goes out only when new
     * data arrived since the last one.
     */
    private static boolean mBroadcastUpdate = true;

    /**
     * Checked with a strict greater-than in postRetryAttemptAtLaterTime, so with the counter at
     * zero four delayed retries are posted (counter 0, 1, 2, 3) before the fifth failure gives up
     * and resets it.
     */
    private static final int MAX_RETRIES_ALLOWED = 3;
    /**
     * 1000 * 60 * 2 = 120000 ms, two minutes; used both as the retry delay and as the minimum gap
     * between accepted alarms and between fetches of the same location.
     */
    private static final long MILLIS_TO_WAIT_BEFORE_RETRY = 1000 * 60 * 2;

    /**
     * Threshold compared against the weighted distance computed in
     * updateCurrentLocationAndForecastIfNecessary; a move must exceed it to trigger a new
     * forecast.
     */
    private static final float MAX_DISTANCE = 3.1f;
    /**
     * Multiplies the latitude difference in the distance formula, so 0.05 degrees of latitude
     * alone gives 3.455, which is over MAX_DISTANCE.
     */
    private static final float LATITUDE_FACTOR = 69.1f;
    /**
     * Multiplies the longitude difference, so longitude moves are weighted less than latitude
     * moves of the same size.
     */
    private static final float LONGITUDE_FACTOR = 53.0f;
    private static final int ONE_MINUTE_MS = 1 * 60 * 1000;
    /**
     * 1 * 60 * 60 * 1000 = 3600000 ms, the repeat period of the update alarm set in startTimer.
     */
    private static final Integer WEATHER_UPDATE_TIME_INTERVAL = 1 * 60 * 60 * 1000;
    public static final String WEATHER_UPDATE_ALARM = "com.motorola.smartmode.services.weather.WEATHER_UPDATE_ALARM";
    /**
     * Age a forecast must exceed before formUpdateForecastsQuery selects it again while the
     * language is unchanged.
     */
    private static final long STALE_TIME_MS = 1000 * 60 * 5; // Five minutes

    public static final String UNIT_FAHRENHEIT = "Fahrenheit";
    public static final String UNIT_CELSIUS = "Celsius";

    DayForecastModel mForecast;
    WeatherModel mWeather;

    /**
     * Snapshot compared in onConfigurationChanged to detect a locale change; replaced by a copy of
     * each new configuration.
     */
    Configuration mOldConfig;

    /**
     * Guards startTimer so the alarm and AlarmReceiver are set up once; cleared in onDestroy after
     * the alarm is cancelled.
     */
    boolean mIsTimerRunning = false;
    PendingIntent mBroadcastIntent;
    AlarmReceiver mAlarmReceiver;

    private Context mContext;

    /**
     * All update work is posted here so it runs off the main thread on the shared looper, one task
     * at a time.
     */
    Handler mHandler;

    private DockEventReceiver mDockEventReceiver = null;
    private IntentFilter mDockEventFilter = null;

    private LocationClient mLcs;

    /**
     * Binding is not supported; the service is only started, and callers reach it through
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Counts consecutive retry posts for stale forecasts; it returns to zero only when
     * postRetryAttemptAtLaterTime gives up.
     */
    private int mAttemptsUpdateStaleForecasts;

    /**
     * Static wall-clock time of the last accepted alarm; zero at first, so the first alarm in a
     * process is always accepted.
     */
    static long mLastAlarmReceived = 0;

    /**
     * ISO3 language code in use when obtainCityForecasts last finished a pass; null until then,
     * which forces every location to be fetched on the first pass.
     */
    private static String mLangWhenLastGotForecast;

    // Initialize our service-local data structures
    @Override
    public void onCreate() {

        // Kept so later callbacks can reach the service; onDestroy sets it to null, which
        // startTimer checks.
        mContext = this;

        // Register for our update locations message
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WeatherService.LOCATION_UPDATED);
        mContext.registerReceiver(mUpdateReceiver, intentFilter);

        mDockEventReceiver = new DockEventReceiver();
        mDockEventFilter = new IntentFilter(ACTION_DOCK_SERVICE_STATE_CHANGED);
        registerReceiver(mDockEventReceiver, mDockEventFilter);

        // Record our current configuration
        mOldConfig = new Configuration(getResources().getConfiguration());

        // The handler is created only if the shared looper exists; every later post goes through
        // mHandler.
        Looper looper = MyLooper.singleton();
        if (looper != null) {
            mHandler = new Handler(looper);
        }

        mLcs = LocationClient.singleton(mContext);

        // Started before the first post so the hourly alarm and its receiver are in place even if
        // the initial refresh is slow.
        startTimer();

        // The initial refresh runs on the handler thread: stale saved locations first, then the
        // current-location row from its stored coordinates, then a UI refresh broadcast is sent
        // regardless of the results.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // On start update - get stale forecasts and current location forecast.
                Log.i(TAG, " start update : updateStaleForecasts() ");
                updateStaleForecasts();
                Log.i(TAG, " start update : updateCurrentLocationForecast() ");
                updateCurrentLocationForecast(0);
                sendBroadcast(new Intent("com.motorola.smartmode.weather.UPDATE_WEATHER_CLIENT_UI"));
            }
        });
    }

    /**
     * Defers to the default Service behaviour; no intent content is read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // diff returns a bit mask of the changed configuration fields, tested below for the locale
        // bit.
        int diff = mOldConfig.diff(newConfig);

        // Update the old configuration. If the locale has changed, send an
        // intent to update our forecasts.
        mOldConfig = new Configuration(newConfig);
        if ( (diff & ActivityInfo.CONFIG_LOCALE) != 0) {
            // The UPDATE_FORECAST broadcast is caught by AlarmReceiver, which skips its two-minute
            // throttle for this action; since the language then differs from
            // mLangWhenLastGotForecast, every saved location is fetched again in the new language.
            sendBroadcast(new Intent(UPDATE_FORECAST));
        }
    }

    // Unregister receivers, cancel the update alarm and drop our references
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Receivers are unregistered on the same context they were registered on: mUpdateReceiver
        // and mDockEventReceiver on the service, mAlarmReceiver on the application context.
        mContext.unregisterReceiver(mUpdateReceiver);

        if (mContext.getApplicationContext() != null) {
            // Unregister our alarm receiver.
            mContext.getApplicationContext().unregisterReceiver(mAlarmReceiver);

            AlarmManager mgr = (AlarmManager)mContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Cancels the repeating alarm by the same PendingIntent that startTimer created, so
            // the hourly broadcasts stop with the service.
            mgr.cancel(mBroadcastIntent);
            mIsTimerRunning = false;
        }

        Log.d(TAG, "==>: onDestroy, unregister mDockEventReceiver ");
        mContext.unregisterReceiver(mDockEventReceiver);
        // Cleared last among the receiver steps because the two unregister calls above still need
        // it.
        mContext = null;

        mLcs.Release();
        mLcs = null;
    }

    /**
     * Synchronized on the service, so the initial post, alarm-driven runs and retry runs never
     * fetch and save stale forecasts at the same time.
     */
    private synchronized void updateStaleForecasts() {
        if (DEBUG)
            Log.i(TAG, "***updateStale");

        // get city forecasts for database entries that need to be updated or don't have a forecast yet
        Map<Long, WeatherModel> locationId2CityModel = obtainCityForecasts();
        if (locationId2CityModel == null) {
            Log.d(TAG, "There are no stale locations found in database");
        } else {
            // Save each city forecast to the database
            for (Map.Entry<Long, WeatherModel> entry : locationId2CityModel.entrySet()) {
                Log.d(TAG, "Saving forecast for location " + String.valueOf(entry.getKey()) + " to database");
                // A failed save is only logged; the fetched model is dropped and the row keeps its
                // old last_update, so it is eligible again on the next pass.
                if (!updateForecast(entry.getKey(), entry.getValue())) {
                    Log.v(TAG, "Unable to update forecast entry in database for location id " + String.valueOf(entry.getKey()));
                }

            }
        }
    }

    /**
     * Returns true only when exactly one row was changed; a null model or a non-positive id leaves
     * the count at zero and returns false.
     */
    private boolean updateForecast(Long forecastId, WeatherModel cm) {
        boolean result = false;

        if (DEBUG)
            Log.i(TAG, String.format("*** updateForecast forecast id %d", forecastId));

        if (cm == null) {
            Log.w(TAG, "updateForecast did not get any weather forecast");
        } else {
            ContentValues val = setForecastValues(cm);
            int numRowsUpdated = 0;
            if (forecastId > 0) {
                numRowsUpdated = getContentResolver().update(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, forecastId), val, null, null);
            }
            if (numRowsUpdated == 1) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Shared by all three write paths; stamping last_update with the current time is what later
     * makes obtainCityForecasts treat the row as updated too recently for two minutes and makes
     * formUpdateForecastsQuery treat it as fresh for five.
     */
    private ContentValues setForecastValues(WeatherModel wm) {
        ContentValues val = new ContentValues();
        val.put("forecast_json", wm.obj().toString());
        val.put("last_update", System.currentTimeMillis());
        val.put("city", wm.getString(WeatherModel.Key.TEXT_CITY));
        val.put("state", wm.getString(WeatherModel.Key.TEXT_STATE));
        return val;
    }

    /**
     * Returns null when there is no client, no cursor or no rows, and otherwise a map from row id
     * to fetched model that holds only rows whose fetch returned a valid model; an exception
     * mid-loop returns whatever was collected before it.
     */
    private Map<Long, WeatherModel> obtainCityForecasts() {

        Map<Long, WeatherModel> locationId2CityModel = new HashMap<Long, WeatherModel>();
        WeatherClient client = WeatherClient.Factory.produce(this);
        Cursor forecast = null;

        // need to get the OID key and location code of each db entry
        try {
            if (client == null) {
                // Null here, rather than an empty map, is what updateStaleForecasts reports as no
                // stale locations.
                locationId2CityModel = null;
            } else if ( (forecast = getContentResolver().query(Weather.Forecast.CONTENT_URI, sProjection, null, null, null)) == null) {
                locationId2CityModel = null;
                if (DEBUG) Log.v(TAG, "locations curosr is null");
            } else if (forecast.getCount() == 0) {
                if (DEBUG) Log.v(TAG, "No locations in forcast table");
                forecast.close();
                locationId2CityModel = null;
            } else {
                int locationIndex = forecast.getColumnIndexOrThrow("location_code");
                int forecastIdIndex = forecast.getColumnIndexOrThrow("_id");
                int lastUpdateAttemptIndex = forecast.getColumnIndexOrThrow("last_update");
                if (DEBUG) Log.v(TAG, "Found:" + forecast.getCount() + " locations that meet the criteria");

                // Get locations which have forecasts that can be updated.
                long currentTimeMillis = System.currentTimeMillis();
                boolean lastUpdateAttemptedTooSoon;
                boolean encounteredUpdateErrors = false;
                // ISO3 language code of the default locale, both sent to the weather client and
                // compared with mLangWhenLastGotForecast.
                String currentLocale = Locale.getDefault().getISO3Language();

                while (forecast.moveToNext()) {
                    String locationCode = forecast.getString(locationIndex);
                    long forecastId = forecast.getLong(forecastIdIndex);
                    long lastUpdateAttemptTime = forecast.getLong(lastUpdateAttemptIndex);

                    // Example: saved at 10:00:00 and checked at 10:01:30, 90 s is under the 120 s
                    // window, so the row counts as too soon; at 10:02:30 it no longer does.
                    if (currentTimeMillis > lastUpdateAttemptTime) {
                        lastUpdateAttemptedTooSoon = currentTimeMillis < (lastUpdateAttemptTime + MILLIS_TO_WAIT_BEFORE_RETRY);
                    } else {
                        // If the user travels backwards in time, lastUpdateAttemptTime could be greater than
                        // currentTimeMillis. In this case, we should just update the location regardless of the
                        // lastUpdateAttemptedTooSoon value.
                        // Assuming lastUpdateAttemptTooSoon == false in the case that lastUpdateAttemptTime > currentTimeMillis.
                        lastUpdateAttemptedTooSoon = false;
                    }

                    if (DEBUG)
                        Log.v(TAG, "Last update attempt time: " + lastUpdateAttemptTime + ". Current time: " + currentTimeMillis);

                    // There's no point in re-attempting the download too soon if the
                    // language hasn't changed
                    if (mLangWhenLastGotForecast != null && mLangWhenLastGotForecast.compareTo(currentLocale) == 0) {
                        // The too-soon check only applies when the language is unchanged since the
                        // last pass; after a language change every row is fetched regardless of
                        // its age.
                        if (lastUpdateAttemptedTooSoon) {
                            Log.v(TAG, "Encountered a location that the service has attempted to " +
                                    "update too recently. Will wait to update this location at a later time," + locationCode);
                            continue;
                        }
                    } else {
                        //Language doesn't match (or isn't yet known) so always update anyway
                        Log.v(TAG, "Language doesn't match (or isn't yet known) so always update anyway, langWhenLastGot="
                                + mLangWhenLastGotForecast + "currentLocale=" + currentLocale);
                    }

                    if (DEBUG)
                        Log.v(TAG, "Getting forecast for location code, " + locationCode);

                    WeatherModel cityModel = client.getWeather(getApplicationContext(), locationCode, currentLocale);

                    // A model must be both non-null and report valid to be saved; anything else
                    // marks the pass as having errors, which schedules one retry for the whole
                    // pass.
                    if ((cityModel != null) && cityModel.isValid()) {
                        mBroadcastUpdate = true;
                        if (DEBUG)
                            Log.v(TAG, String.format("locationId2CityModel %d %s", forecastId, cityModel.getString(WeatherModel.Key.TEXT_CITY)));
                        locationId2CityModel.put(forecastId, cityModel);
                        if (DEBUG)
                            Log.v(TAG, "Successfully got weather for location " + locationCode);
                    } else {
                        if (DEBUG) Log.v(TAG, "Unable to retrieve weather forecast from server for location " + locationCode);
                        encounteredUpdateErrors = true;
                    }
                }

                // Try to resync after a delay if we weren't able to perform all updates
                if (encounteredUpdateErrors) {
                    Log.v(TAG, "Unable to update all stale forecasts. Will retry at a later time");
                    // The retry calls updateStaleForecasts again, which re-runs the whole pass;
                    // rows saved by this pass are then skipped for two minutes by the too-soon
                    // check, so mostly the failed rows are fetched.
                    postRetryAttemptAtLaterTime(new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG, "Re-attempting to update the locations without forecasts");
                            updateStaleForecasts();
                        }
                    });
                }

                // Recorded even when some fetches failed, so the next pass within two minutes
                // applies the too-soon check.
                mLangWhenLastGotForecast = currentLocale;
            }

        } catch (Exception e) {
            if (DEBUG)
                Log.v(TAG, e.toString() + "Unable to obtain city forecasts ");
        } finally {
            if (forecast != null) {
                forecast.close();
                client.shutdown();
            }
        }
        return locationId2CityModel;
    }

    /**
     * Example with MAX_RETRIES_ALLOWED of 3: counter values 0 to 3 each post a retry two minutes
     * out and increase the counter; at 4 nothing is posted and the counter resets, so a later
     * hourly alarm starts a fresh series.
     */
    private void postRetryAttemptAtLaterTime(Runnable r) {
        if (mAttemptsUpdateStaleForecasts > MAX_RETRIES_ALLOWED) {
            Log.v(TAG, "Giving up and will not try again until the next polling period.");
            mAttemptsUpdateStaleForecasts = 0;
        } else {
            mAttemptsUpdateStaleForecasts++;
            mHandler.postDelayed(r, MILLIS_TO_WAIT_BEFORE_RETRY);
        }
    }

    /**
     * Builds a SQL selection string; a loopID of -1 selects every forecast row by its id, any
     * other value selects rows of that loop.
     */
    public static String formUpdateForecastsQuery(int loopID) {
        StringBuilder builder = new StringBuilder();
        if (loopID != -1) {
            // Only fetch the locations for the loop that is
            // specified.
            builder.append("loop_id");
            builder.append(" = ");
            builder.append(loopID);
        } else {
            builder.append("forecast");
            builder.append(".");
            builder.append("_id");
            builder.append(" >= 0 ");
        }

        // If the phone's language has changed since the last time we downloaded forecasts,
        // all stale forecasts will get downloaded in the new language.
        // If there are forecasts that have been download successfully, we
        // update those forecasts only if they are a few minutes old
        // or if the current time is less than the last update time.
        // Basically we don't want to update the forecast if the service
        // has been recently updated.
        if ( mLangWhenLastGotForecast != null &&
                mLangWhenLastGotForecast.compareTo(Locale.getDefault().getISO3Language()) == 0 ) {
            builder.append(" AND (");
            long tempTime = System.currentTimeMillis();
            builder.append("last_update");
            builder.append(" < ");
            builder.append(tempTime - STALE_TIME_MS);
            builder.append(" OR ");
            builder.append("last_update");
            builder.append(" > ");
            builder.append(tempTime);
            builder.append(")");
        }
        return builder.toString();
    }

    /*
        If a large change in location is detected, the current location forecast is updated.
        updateCurrentLocationAndForecastIfNecessary() should only be called when a new Intent
        specifying a current location update is received. All other calls to update the current
        location forecast should be directed towards the function updateCurrentLocationForecast(),
        which only updates the forecast without checking for large changes in the location.
     */
    public synchronized void updateCurrentLocationAndForecastIfNecessary(boolean override, Intent monitor) {
        // Update the current location, find out if we need to update the forecast
        if (DEBUG)
            Log.v(TAG,"TEMPLOG: updateCurrentLocationAndForecastIfNecessary");

        // Take out args of the Intents
        if (monitor.hasExtra("latitude") && monitor.hasExtra("longitude")) {
            double latitude = monitor.getDoubleExtra("latitude", 0);
            double longitude = monitor.getDoubleExtra("longitude", 0);
            LocationClient.LocationData lData = new LocationClient.LocationData(latitude, longitude);
            boolean noCurrentLocationInDB = false;

            Cursor currentLocationForecastCursor = getContentResolver().
                 query(Weather.Forecast.CONTENT_CURRENT_LOCATION_FORECAST_URI, sCurrentLocationForecastProjection, null, null, null);

            if (currentLocationForecastCursor == null) {
                if (DEBUG)
                    Log.v(TAG, "ERROR: Failed to get cursor in updateCurrentLocationAndForecastIfNecessary");
            } else {
                // An empty result means no current-location row exists yet, which later selects
                // insert instead of update.
                if (!currentLocationForecastCursor.moveToFirst()) {
                    if (DEBUG)
                        Log.v(TAG, "ERROR: moveToFirst failed in updateCurrentLocationAndForecastIfNecessary");
                    currentLocationForecastCursor.close();
                    noCurrentLocationInDB = true;
                }

                boolean needToGetWeatherForecast = false;

                if (!noCurrentLocationInDB) {
                    // Update the current location forecast in the database if the current
                    // location has moved significantly.
                    double currentLatitude = currentLocationForecastCursor.getFloat(
                            currentLocationForecastCursor.getColumnIndexOrThrow("latitude"));

                    double currentLongitude = currentLocationForecastCursor.getFloat(
                            currentLocationForecastCursor.getColumnIndexOrThrow("longitude"));

                    // The cursor is closed on both paths before any network call: here after
                    // reading, or above when moveToFirst fails.
                    currentLocationForecastCursor.close();

                    double diffX = LATITUDE_FACTOR * (currentLatitude - lData.latitude);
                    double diffY = LONGITUDE_FACTOR * (currentLongitude - lData.longitude);
                    double distance = Math.sqrt(diffX * diffX + diffY * diffY);

                    if (distance > MAX_DISTANCE) {
                        if (DEBUG)
                            Log.v(TAG, "Big change in location. Update needed");
                        needToGetWeatherForecast = true;
                    }
                } else {
                    // If there's no current location in the DB, we get this weather
                    // forecast
                    needToGetWeatherForecast = true;
                }

                // mUpdateReceiver always passes true, so on that path a forecast is always fetched
                // and the distance test only matters to other callers.
                if (override) {
                    needToGetWeatherForecast = true;
                }

                WeatherClient client = WeatherClient.Factory.produce(mContext);

                if (needToGetWeatherForecast) {
                    String currentLocale = Locale.getDefault().getISO3Language();
                    WeatherModel cityModel = client.getWeather(getApplicationContext(),
                            lData.latitude, lData.longitude, currentLocale);

                    // A null model writes nothing, but both broadcasts below are still sent.
                    if (cityModel != null) {
                        if (noCurrentLocationInDB) {
                            // The first time a current location is seen a row is inserted with
                            // is_current_location set, so later calls find it through the cursor
                            // above and update it instead.
                            insertForecastForCurrentLocation(cityModel, lData);
                        } else {
                            updateForecastForCurrentLocation(cityModel, lData);
                        }
                    } else {
                        Log.v(TAG, "Failed to get forecast data for current location");
                    }

                    Log.v(TAG, "Broadcasting ACTION_CURRENT_LOCATION_UPDATED");

                    sendBroadcast(new Intent("com.motorola.blur.weather.CURRENT_LOCATION_UPDATED"));
                    sendBroadcast(new Intent("com.motorola.smartmode.weather.UPDATE_WEATHER_CLIENT_UI"));
                } else {
                    // Only need to update the lat and long in the DB
                    if (DEBUG)
                        Log.v(TAG, "Updating the lat and long");
                    // Only the coordinates change, so the next distance test compares against this
                    // latest report rather than the place the forecast was fetched for.
                    ContentValues val = new ContentValues();
                    val.put("latitude", lData.latitude);
                    val.put("longitude", lData.longitude);
                    getContentResolver().update(Weather.Forecast.CONTENT_CURRENT_LOCATION_FORECAST_URI,
                        val, CURRENT_LOCATION_SELECTION, null);
                }
                // The client is shut down on both the fetch and the coordinate-only paths.
                client.shutdown();
            }
        } else {
            if (DEBUG) Log.w(TAG, "Intent does not have latitude or longitude");
        }
    }

    /**
     * Refreshes the current-location forecast from its stored coordinates without any distance
     * test; does nothing if no current-location row exists or no client can be made.
     */
    public void updateCurrentLocationForecast(int loopId) {
        // Get the current location forecast from the DB and update that specific
        // forecast with an update from the web server.
        Cursor currentLocationForecastCursor = getContentResolver().
                query(Weather.Forecast.CONTENT_CURRENT_LOCATION_FORECAST_URI, sCurrentLocationForecastProjection, null, null, null);

        if (currentLocationForecastCursor == null) {
            if (DEBUG)
                Log.v(TAG, "ERROR: Failed to get cursor in updateCurrentLocationForecast");
        } else if (!currentLocationForecastCursor.moveToFirst()) {
            if (DEBUG)
                Log.v(TAG, "ERROR: current location forecast not present");
            currentLocationForecastCursor.close();
        } else {
            double currentLatitude = currentLocationForecastCursor.getFloat(
                    currentLocationForecastCursor.getColumnIndexOrThrow("latitude"));
            double currentLongitude = currentLocationForecastCursor.getFloat(
                    currentLocationForecastCursor.getColumnIndexOrThrow("longitude"));
            currentLocationForecastCursor.close();
            LocationClient.LocationData lData = new LocationClient.LocationData(
                    currentLatitude, currentLongitude);

            WeatherClient client = WeatherClient.Factory.produce(this);
            if (client != null) {

                String currentLocale = Locale.getDefault().getISO3Language();
                WeatherModel locationModel = client.getWeather(getApplicationContext(),
                        lData.latitude, lData.longitude, currentLocale);

                // The client is shut down right after the single fetch, before the result is
                // written.
                client.shutdown();
                if (locationModel != null) {
                    if (DEBUG)
                        Log.v(TAG, "updateCurrentLocationForecast : "
                                + "latitude=" + lData.latitude + " longitude=" + lData.longitude);
                    updateForecastForCurrentLocation(locationModel, lData);
                } else {
                    Log.v(TAG, "Failed to get forecast data for current location");
                }
            }
        }
    }

    /**
     * Always returns true for a non-null model because the insert result is not checked;
     * location_code is built from both coordinates, so lat 41.5 and lon -87.25 give
     * "41.500000||-87.250000".
     */
    private boolean insertForecastForCurrentLocation(WeatherModel cm, LocationClient.LocationData lData) {
        boolean result = false;
        if (cm != null) {
            ContentValues val = setForecastValues(cm);
            val.put("latitude", lData.latitude);
            val.put("longitude", lData.longitude);
            val.put("is_current_location", 1);
            val.put("location_code", String.format("%f||%f", lData.latitude, lData.longitude));
            if (DEBUG)
                Log.i(TAG, "** insertForecastForCurrentLocation");
            getContentResolver().insert(Weather.Forecast.CONTENT_CURRENT_LOCATION_FORECAST_URI, val);
            result = true;
        }
        return result;
    }

    /**
     * Returns true only when exactly one row matching is_current_location = 1 was changed.
     */
    private boolean updateForecastForCurrentLocation(WeatherModel cm, LocationClient.LocationData lData) {
        boolean result = false;

        if (cm != null) {
            ContentValues val = setForecastValues(cm);
            val.put("latitude", lData.latitude);
            val.put("longitude", lData.longitude);
            if (DEBUG)
                Log.i(TAG, "** updateForecastForCurrentLocation");
            int numRowsUpdated = getContentResolver().update(Weather.Forecast.CONTENT_CURRENT_LOCATION_FORECAST_URI, val, CURRENT_LOCATION_SELECTION, null);
            result = numRowsUpdated == 1;
        }
        return result;
    }

    /**
     * Does nothing if the timer already runs or the service has been torn down; the receiver is
     * registered on the application context, matching the unregister in onDestroy.
     */
    public synchronized void startTimer() {
        // Start the 60 minute update timer
        if (!mIsTimerRunning && null != mContext) {
            Context appContext = mContext.getApplicationContext();
            if (null != appContext) {
                AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

                mBroadcastIntent = PendingIntent.getBroadcast(appContext, 0,
                        new Intent(WEATHER_UPDATE_ALARM),0);

                mAlarmReceiver = new AlarmReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WeatherService.WEATHER_UPDATE_ALARM);
                intentFilter.addAction(WeatherService.UPDATE_FORECAST);
                appContext.registerReceiver(mAlarmReceiver, intentFilter);
                // With ELAPSED_REALTIME a first trigger time of 100 ms since boot is already past,
                // so the alarm fires almost at once and then every hour; this alarm type does not
                // wake a sleeping device.
                mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, 100,
                        WEATHER_UPDATE_TIME_INTERVAL, mBroadcastIntent);
                mIsTimerRunning = true;
            }
        }
    }

    /**
     * Stops the service when the dock service reports a state change with the exit flag set.
     */
    public class DockEventReceiver extends BroadcastReceiver {
         @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isExit = true;
            if (ACTION_DOCK_SERVICE_STATE_CHANGED.equals(action)) {
                // The extra defaults to true, so a state-change broadcast without it also stops
                // the service.
                isExit = intent.getBooleanExtra(EXTRA_SHOULD_EXIT, true);
                if (isExit) {
                    Log.d(TAG, "==>: receive ACTION_DOCK_SERVICE_STATE_CHANGED, quit weather service ");
                    stopSelf();
                }
            }
        }
    }

    // Handles current location updates
    BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DEBUG)
                Log.v(TAG, "onReceive:" + action);

            // The location work is posted to the handler so the fetch runs off the main thread;
            // override is passed as true.
            if (WeatherService.LOCATION_UPDATED.equals(action)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCurrentLocationAndForecastIfNecessary(true, intent);
                    }
                });
            }
        }
    };

    class AlarmReceiver extends BroadcastReceiver {
         @Override
        public void onReceive(Context context, Intent intent) {
            if (WeatherService.WEATHER_UPDATE_ALARM.equals(intent.getAction()) ||
                    WeatherService.UPDATE_FORECAST.equals(intent.getAction())) {

                Log.i(TAG, WeatherService.WEATHER_UPDATE_ALARM);
                long currentTime = System.currentTimeMillis();
                boolean allowRequest = false;

                // If the clock moved back so the current time is not after the last accepted
                // alarm, allowRequest stays false and only UPDATE_FORECAST gets through.
                if (currentTime > mLastAlarmReceived) {
                    // Example: last accepted at T, an alarm at T+90 s is dropped, one at T+150 s
                    // is accepted and becomes the new last time.
                    boolean withinLastTwoMinutes = currentTime <= (mLastAlarmReceived + MILLIS_TO_WAIT_BEFORE_RETRY);
                    allowRequest = !withinLastTwoMinutes;
                }
                // When UPDATE_FORECAST is broadcast, ignore the logic of allowRequest.
                if (allowRequest || WeatherService.UPDATE_FORECAST.equals(intent.getAction())) {
                    mLastAlarmReceived = currentTime;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateStaleForecasts();
                            // Sends the UI refresh at most once per valid fetch, then clears the
                            // flag until obtainCityForecasts sets it again.
                            if (mBroadcastUpdate) {
                                context.sendBroadcast(new Intent("com.motorola.smartmode.weather.UPDATE_WEATHER_CLIENT_UI"));
                                mBroadcastUpdate = false;
                            }
                        }
                    });
                }
            }
        }
    }
}
