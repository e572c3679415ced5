/*
 * Keeps the weather forecasts stored in the forecast content provider up to date, as a started
 * Android service driven by intent actions. onStartCommand dispatches each action, and most of the
 * work is posted to one background handler thread, so provider queries and the client's network
 * fetches run one at a time off the main thread. A row is either the device's current location
 * (is_current_location = 1, fetched by latitude and longitude) or a saved city (fetched by
 * location_code). A full fetch rewrites the row and both timestamps. A partial fetch splices a
 * fresh leading part onto the stored segment forecast and moves only last_partial_update. Results
 * go out through WeatherServiceUtil pack methods and broadcasts, and an hourly alarm sends
 * UPDATE_TOP_FORECASTS through WeatherServiceReceiver.
 */
package com.motorola.smartmode.weather.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.FloatMath;

import com.motorola.smartmode.weather.client.WeatherClient;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.Preferences;
import com.motorola.smartmode.weather.utils.WeatherUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs only as a started service; nothing can bind to it, and it stops on STOP_WEATHER_SERVICE or
 * when the system destroys it.
 */
public final class WeatherService extends Service {
    private static final String TAG = WeatherService.class.getSimpleName();
    /**
     * Handler on the background looper. Every Runnable posted here runs in turn on that single
     * thread, so the provider and network steps of different actions never overlap. It also
     * carries the delayed stale-forecast retries.
     */
    private Handler mHandler;
    private WeatherClient mClient;
    private Looper mLooper;

    /**
     * Counts delayed retries of the stale-forecast pass. postRetryAttemptAtLaterTime increments it
     * and sets it back to zero only when it gives up.
     */
    private int mAttemptsUpdateStaleForecasts;
    /**
     * Static, so it is shared by every instance of the service. obtainCityForecasts sets it when
     * at least one saved city got a valid forecast, and onReceiveFromPollingManagerCallback reads
     * it and clears it after broadcasting.
     */
    private static boolean mBroadcastUpdate = false;

    /**
     * Snapshot of the last seen configuration, kept so onConfigurationChanged can tell which
     * fields changed.
     */
    private Configuration mOldConfig;

    /**
     * Column order is fixed: 0 _id, 1 last_update, 2 last_partial_update, 3 forecast_json, 4
     * location_code. These indices are read by number throughout the class, so reordering this
     * array breaks every getInt, getLong and getString that uses it.
     */
    private static final String[] sProjection = new String[] {
            "_id",
            "last_update",
            "last_partial_update",
            "forecast_json",
            "location_code",
        };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.v(TAG, "Creating weather service");
        // Background-priority thread that lives until onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("WeatherHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper);
        mClient = WeatherClient.Factory.produce(this);
        // Copied so that later diffs compare against the configuration as it was at creation.
        mOldConfig = new Configuration(getResources().getConfiguration());
        // Every creation registers the hourly alarm again. Setting an alarm with an equal
        // PendingIntent replaces the earlier alarm rather than adding a second one.
        startScheduler(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by returning null.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        Logger.i(TAG, "onStartCommand action: ", action);

        // START first runs the location check and then the poll callback, both on the handler
        // thread. The callback posts its own Runnable, so the stale-forecast pass runs as a later
        // message, after checkCurrentLocationChange has returned.
        if ("com.motorola.smartmode.weather.action.START_WEATHER_SERVICE".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    WeatherUtil.checkCurrentLocationChange(WeatherService.this);
                    onReceiveFromPollingManagerCallback(WeatherService.this,intent);
                }
            });
        } else if ("com.motorola.smartmode.weather.action.STOP_WEATHER_SERVICE".equals(action)) {
            // The alarm is cancelled before stopping, so no further UPDATE_TOP_FORECASTS
            // broadcasts are scheduled.
            stopScheduler(this);
            stopSelf();
        } else if ("com.motorola.smartmode.weather.UPDATE_STALE_FORECASTS".equals(action)) {

            // Stale forecasts are refreshed only while the screen is on; otherwise the request is
            // dropped and a later trigger does the work. There is no post here because the
            // callback posts itself.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager.isScreenOn()) {
                onReceiveFromPollingManagerCallback(this, intent);
            }
        }  else if (action.equals("com.motorola.smartmode.weather.UPDATE_CURRENT_LOCATION_FORECAST")) {
            Logger.d(TAG, "Updating current location foreacast");
            // These two extras pick one of three handlers. UpdateOnly is tested first, so it wins
            // when both extras are true.
            final boolean forceUpdateOnly =
                intent.getBooleanExtra("UpdateOnly", false);
            final boolean forceOverride =
                intent.getBooleanExtra("OverrideUpdate", false);
            Logger.i(TAG, "forceUpdateOnly is: " + forceUpdateOnly + " forceOverride is: " + forceOverride);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Looks up the existing current-location row, whose id is in column 0. If the
                    // row exists, UpdateOnly leads to the conditional partial update and
                    // OverrideUpdate leads to a full update of that id. No flag, no row or a null
                    // cursor all lead to insertCurrentLocationAndForecast, which queries again and
                    // then updates or inserts.
                    Cursor cursor = getContentResolver().query(Weather.Forecast.CONTENT_URI, sProjection, "is_current_location = 1",null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int forecastId = cursor.getInt(0);
                            // The cursor is closed before the network call, so it is not held open
                            // while the fetch runs.
                            cursor.close();
                            if (forceUpdateOnly) {
                                updateCurrentLocationAndPartialForecastIfNecessary(intent);
                            } else if (forceOverride) {
                                updateCurrentLocationAndForecast(intent, forecastId);
                            } else {
                                insertCurrentLocationAndForecast(intent);
                            }
                        } else {
                            insertCurrentLocationAndForecast(intent);
                            cursor.close();
                        }
                    } else {
                        insertCurrentLocationAndForecast(intent);
                    }

                }
            });
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "Screen ON notification");
                    updateTopLevelLocation(WeatherService.this);
                }
            });
        } else if (action.equals("com.motorola.smartmode.weather.UPDATE_TOP_FORECASTS")) {
            // This is the hourly alarm path. The work is posted only while the screen is on and is
            // skipped silently otherwise.
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if (powerManager.isScreenOn()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "Screen is ON");
                        updateTopLevelLocation(WeatherService.this);
                    }
                });
            } else {
                Logger.d(TAG, "Screen is OFF");
            }
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            // Provider changes are ignored until device setup has finished. DEVICE_PROVISIONED
            // reads as 0 when the setting is missing, so a missing setting also counts as not
            // provisioned.
            if (Settings.Secure.getInt(getContentResolver(),
                    Settings.Secure.DEVICE_PROVISIONED, 0) != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtil.checkCurrentLocationChange(WeatherService.this);
                    }
                });
            } else {
                Logger.d(TAG, "The device has not yet been provisioned. Ignoring the location change broadcast.");
            }
        } else if ("com.motorola.smartmode.weather.action.NEED_WEATHER_INFO".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    WeatherServiceUtil.packAllForecastAndSend(WeatherService.this);
                }
            });
        } else if ("com.motorola.smartmode.weather.action.TOP_CITY_CHANGED".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "Change top city from service");
                    // city_id defaults to -1 when the extra is absent, and that value is passed on
                    // unchanged.
                    WeatherUtil.topCityChanged(WeatherService.this, intent.getIntExtra("city_id", -1));
                }
            });
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent; it runs again only when a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // diff returns a bitmask of the changed fields. mOldConfig is replaced before the test so
        // the next change is compared with this one.
        int diffValue = mOldConfig.diff(newConfig);
        mOldConfig = new Configuration(newConfig);

        if ((diffValue & ActivityInfo.CONFIG_LOCALE) != 0) {
            Logger.d(TAG, "Updating weather forecast due to locale change.");
            // A locale change forces a refresh by broadcasting the stale-update action with
            // FORCE_UPDATE true. When that action reaches onStartCommand with the screen on,
            // updateStaleForecasts gets true and formUpdateForecastsQuery drops the one-hour age
            // filter.
            sendBroadcast(new Intent("com.motorola.smartmode.weather.UPDATE_STALE_FORECASTS").putExtra(
                    "FORCE_UPDATE", true));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the background thread. Runnables still queued, including
        // pending delayed retries, are discarded and never run.
        mLooper.quit();
        if (mClient != null) {
            // The client may be absent, so shutdown is called only when one was produced.
            mClient.shutdown();
        }
    }

    /**
     * Hourly and screen-on refresh. It first handles the current location: with no
     * current-location row it asks for one and returns; with a fresh location it does a partial
     * update. Then it refreshes the single top city with a partial fetch, and falls back to a full
     * fetch if the splice or write fails.
     */
    private final void updateTopLevelLocation(Context context) {
        Logger.d(TAG,"updateTopLevelLocation");
        if (Preferences.getUseCurrentLocation(WeatherService.this)) {
            // An id of 0 means no current-location row exists. A forecast request is made for the
            // current location, and the method returns without touching the top city.
            if (WeatherUtil.getCurrentLocationForecastId(getContentResolver()) == 0) {
                WeatherUtil.requestForecastsUpdate(WeatherService.this,
                                                   false,
                                                   false,
                                                   WeatherUtil.getCurrentLocation(WeatherService.this));
                return;
            } else if (WeatherUtil.acquireLocation(getApplicationContext(), true, false) == 3) {
                // 3: location is fresh
                Logger.d(TAG, "Location is fresh, just get the partial update for current location");
                // Runs only when acquireLocation reports 3 (fresh). Because forceUpdate is false,
                // updateCurrentLocationForecast finds the row only if its last_partial_update is
                // more than an hour old.
                updateCurrentLocationForecast(true, false);
            }
        } else {
            Logger.d(TAG, "No widget monitoring current location. No forecast update needed");
        }
        // Example: at T = 10,000,000 ms the threshold is 6,400,000. Only a row marked current_top,
        // not the current location, and last partially updated before 6,400,000 matches.
        long sanityThreshold = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        String selection = "current_top" + " = 1 " +
                            " AND " + "is_current_location" + " = 0 " +
                             " AND " + "last_partial_update" + " < " + sanityThreshold;
        // Only the first matching row is used. The helper returns the cursor already on that row,
        // or null when nothing is stale, which skips all of the work below.
        Cursor cursor = closeAndRequeryCursor(context, null/*cursor*/, selection);
         if (cursor != null) {
            try {
                String locationCode = cursor.getString(4/*From sProjection*/);
                long forecastId = cursor.getLong(0/*from sProjection*/);
                // Partial update first, fetched by the stored location_code and done with the
                // application context.
                WeatherModel model = mClient.getWeatherUpdate(context.getApplicationContext(), locationCode);
                if (model != null && model.isValid()) {
                    // On a successful splice and write, the row is queried again by id so the
                    // packed forecast reflects what was stored. The early return still runs the
                    // finally block, which closes that cursor.
                    if (updatePartialForecast(forecastId, model)) {
                        Logger.d(TAG, "Successful partial weather for location ", locationCode);
                        cursor = closeAndRequeryCursor(context, cursor/*may be closed from this function*/,
                                "_id" + " = " + forecastId);
                        if (cursor != null) {
                            WeatherServiceUtil.pack1ForecastAndSend(WeatherService.this, cursor);
                        }
                        return;
                    }
                    // The partial response was valid but could not be spliced or written, for
                    // example when either JSON lacks the segment marker. A full fetch then
                    // rewrites the whole row instead.
                    model = mClient.getWeather(getApplicationContext(), locationCode);
                    if (model != null && model.isValid()) {
                        updateStaleForecast(WeatherService.this, forecastId, model);
                        cursor = closeAndRequeryCursor(context, cursor/*may be closed from this function*/,
                                "_id" + " = " + forecastId);
                        if (cursor != null) {
                            WeatherServiceUtil.pack1ForecastAndSend(WeatherService.this, cursor);
                        }
                        Logger.d(TAG, "Successful full weather for location ", locationCode);//include Location Code
                    } else {
                        Logger.i(TAG, "Unable to retrieve weather forecast from server for location ", locationCode);
                    }
                } else {
                    // An invalid or null partial response ends the attempt; it does not fall back
                    // to a full fetch.
                    Logger.i(TAG, "Unable to retrieve  pratial forecast update from server for location ", locationCode);
                }
            } finally {
                // Closes whichever cursor the variable last held. Earlier cursors were closed
                // inside closeAndRequeryCursor, and a null requery leaves nothing to close.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

    }

    /**
     * Closes the given cursor, if any, and runs a fresh query with the shared projection. It
     * returns the new cursor positioned on its first row, or null when the query fails or matches
     * nothing, so a caller can read columns right after a non-null check. The caller owns and must
     * close a non-null result.
     */
    private Cursor closeAndRequeryCursor(Context context, Cursor cursor, String selection) {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        cursor = contentResolver.query(Weather.Forecast.CONTENT_URI,
                    sProjection,
                    selection, null, null);
        if (cursor == null) {
            Logger.w(TAG, "null cursor");
        } else if (!cursor.moveToFirst()) {
            Logger.i(TAG, "Empty cursor nothing to update");
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Stale pass: the current location is handled first, then every saved city whose full forecast
     * is due.
     */
    private void updateStaleForecasts(boolean forceUpdate) {
        Logger.d(TAG, "updateStaleForecasts");
        if (Preferences.getUseCurrentLocation(WeatherService.this)) {
            if (WeatherUtil.getCurrentLocationForecastId(getContentResolver()) == 0) {
                WeatherUtil.requestForecastsUpdate(WeatherService.this,
                                                   false,
                                                   false,
                                                   WeatherUtil.getCurrentLocation(WeatherService.this));
                return;
            }
            Logger.d(TAG, "callback from polling manager");
            // Unlike the top-level path, this call passes false, true. A full update of the
            // current location happens only when the status is 3 (fresh).
            int status = WeatherUtil.acquireLocation(getApplicationContext(), false, true);
            if (status == 3) {
                Logger.i(TAG, "Location is fresh, just update the forecast");
                updateCurrentLocationForecast(false, forceUpdate);
            }
        }

        // Covers saved cities only (is_current_location = 0). Without force, only rows whose
        // last_update is more than an hour old are included; with force, every saved city is
        // included.
        Map<Long, WeatherModel> locationId2CityModel = obtainCityForecasts(
                formUpdateForecastsQuery("last_update", 0, forceUpdate), forceUpdate);

        // null means the query failed or matched no rows. A non-null map can still be empty when
        // every fetch failed.
        if (locationId2CityModel == null) {
            Logger.d(TAG, "There are no stale locations found in database");
        } else {
            for (Map.Entry<Long, WeatherModel> entry : locationId2CityModel.entrySet()) {
                Logger.d(TAG, "Saving forecast for location ", entry.getKey(), " to database");
                // Each model is written with a full update. A failed write is only logged, so the
                // row stays stale and is picked up again on the next pass.
                if (!updateStaleForecast(WeatherService.this, entry.getKey(), entry.getValue())) {
                    Logger.i(TAG, "Unable to update forecast entry in database for location id " , entry.getKey());
                }
            }
        }
    }

    /**
     * Builds a selection string. Example: ("last_update", 0, false) at T gives "last_update <
     * (T-3600000) AND is_current_location = 0". With forceUpdate true, both the criteria column
     * and the age test are left out, giving "is_current_location = 0".
     */
    private static String formUpdateForecastsQuery(String updateCriteria, int currentLocation, boolean forceUpdate) {
        StringBuilder selection = new StringBuilder();
        if (forceUpdate) {
            selection.append("is_current_location" + " = " + currentLocation);
        } else {
            final long sanityThreshold = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
            selection.append(updateCriteria);
            selection.append(" < ");
            selection.append("" + (sanityThreshold));
            selection.append(" AND ");
            selection.append("is_current_location" + " = " + currentLocation);
        }
        return selection.toString();
    }

    /**
     * Fetches a full forecast for each row matched by selection and returns the results keyed by
     * row id, without writing them. A failed fetch schedules a delayed retry of the whole stale
     * pass, and the rows that succeeded are still returned.
     */
    private Map<Long, WeatherModel> obtainCityForecasts(String selection, final boolean forceUpdate) {
        Cursor cursor = null;
        Map<Long, WeatherModel> locationId2CityModel = new HashMap<Long, WeatherModel>();
        try {
                cursor = getContentResolver().query(Weather.Forecast.CONTENT_URI, sProjection,
                        selection, null, null);

            // Both cases return null rather than an empty map, so the caller logs that no stale
            // locations were found.
            if (cursor == null) {
                Logger.v(TAG, "locations curosr is null");
                return null;
            } else if (cursor.getCount() == 0) {
                Logger.v(TAG, "No locations that meet the criteria, ", selection);
                cursor.close();
                return null;
            }

            Logger.v(TAG, "Found ", cursor.getCount(), " locations that meet the criteria, ",
                    selection);

            long currentTimeInMillis = System.currentTimeMillis();
            boolean isFailure = false;
            while (cursor.moveToNext()) {
                String locationCode = cursor.getString(4/*from sProjection*/);
                // Column 1 is last_update, used here as the time of the last update attempt.
                long lastUpdateAttemptTime = cursor.getLong(1/*from sProjection*/);
                long locationId = cursor.getLong(0/*from sProjection*/);

                // An attempt counts as too recent when last_update lies within the last two
                // minutes. Example: now 1,000,000 and last 900,000 gives a gap of 100,000 <
                // 120,000, so the row is skipped unless the pass is forced. A last_update in the
                // future is not counted as recent.
                final boolean attemptToUpdateTooRecently =
                        (currentTimeInMillis > lastUpdateAttemptTime &&
                        currentTimeInMillis < lastUpdateAttemptTime + DateUtils.MINUTE_IN_MILLIS * 2);
                Logger.v(TAG, "Last update attempt time: ", lastUpdateAttemptTime,
                        ". Current time: ", currentTimeInMillis);
                boolean skipForecastUpdate = !forceUpdate && attemptToUpdateTooRecently;
                if (skipForecastUpdate) {
                    Logger.v(TAG, "Encountered a location that the service has attempted to "
                            + "update too recently. Will wait to update this location at a "
                            + "later time, ", locationCode);
                } else {
                    Logger.d(TAG, "Getting forecast for location code, ", locationCode);
                    WeatherModel model = mClient.getWeather(getApplicationContext(), locationCode);
                    if (model != null && model.isValid()) {
                        // Setting the shared flag tells the poll callback to broadcast and send
                        // all forecasts once the pass ends.
                        if (!mBroadcastUpdate) {
                            mBroadcastUpdate = true;
                        }
                        Logger.i(TAG, String.format("locationId2CityModel %d %s", locationId, model.getString(WeatherModel.Key.TEXT_CITY)));
                        locationId2CityModel.put(locationId, model);

                        Logger.d(TAG, "Successfully got weather for location ", locationCode);
                    } else {
                        Logger.i(TAG, "Unable to retrieve weather forecast from server for location ",
                                locationCode);
                        // One failure marks the whole pass for retry, but the loop still goes on
                        // to the remaining rows.
                        isFailure = true;
                    }
                }
            }

            if (isFailure) {
                Logger.d(TAG, "Unable to update all stale forecasts. Will retry at a later time");
                // The retry re-runs all of updateStaleForecasts, including the current-location
                // step, two minutes later on the handler thread, within the retry budget.
                postRetryAttemptAtLaterTime(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "Re-attempting to update the locations without forecasts");
                        updateStaleForecasts(forceUpdate);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception is logged and the map gathered so far is returned, so successes before
            // the failure are still saved.
            Logger.i(TAG, e, "Unable to obtain city forecasts ");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return locationId2CityModel;
    }

    /**
     * Retry budget. Counts go 0→1, 1→2 and 2→3, with a post each time; on the fourth failure the
     * count is 3 > 2, so it resets to 0 and nothing is posted. That allows up to three retries,
     * two minutes apart.
     */
    private void postRetryAttemptAtLaterTime(Runnable runnable) {
        final long INTERVAL_TO_REPOST = DateUtils.MINUTE_IN_MILLIS * 2;

        if (mAttemptsUpdateStaleForecasts > 2 /* Frequency hardcoded */) {
            Logger.d(TAG, "Have already retried ", mAttemptsUpdateStaleForecasts,
                    " times. Giving up and will not try again until the next polling period.");
            mAttemptsUpdateStaleForecasts = 0;
        } else {
            ++mAttemptsUpdateStaleForecasts;
            mHandler.postDelayed(runnable, INTERVAL_TO_REPOST);
        }
    }

    /**
     * Partial update of one saved row by id. It reads the stored forecast_json, splices in the
     * fresh leading part and writes it back with only last_partial_update changed. It returns true
     * only when exactly one row was written, and false for a null model, a null cursor, missing
     * JSON or a failed splice.
     */
    private boolean updatePartialForecast(Long forecastId, WeatherModel model) {
        Logger.d(TAG, "updatePartialForecast forecast id ", forecastId, " WeatherModel ", model);

        boolean success = false;
        if (model == null) {
            Logger.w(TAG, "updateForecast did not get any weather forecast");
            success = false;
        } else {
            Cursor cursor = getContentResolver().query(
                                                  ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI,
                                                                        forecastId),
                                                  null, null, null, null);
            String fullForecastJson = null;
            if (cursor != null) {
                try {
                    // The break leaves the loop after the first row, so only one row's JSON is
                    // read.
                    while (cursor.moveToNext()) {
                        int columnIndex = cursor.getColumnIndexOrThrow("forecast_json");
                        fullForecastJson = cursor.getString(columnIndex);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (fullForecastJson != null) {
                    String updatedForecastJson = updateForecastJson(fullForecastJson, model);
                    // A failed splice returns before any write, which sends the caller to a full
                    // fetch.
                    if (updatedForecastJson == null) {
                        return false;
                    }
                    ContentValues values = setForecastValuesForPartialUpdate(model, updatedForecastJson);
                    int numRowsUpdated = 0;
                    // Ids of zero or less are never written, so success stays false.
                    if (forecastId > 0) {
                        numRowsUpdated = getContentResolver().update(
                           ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, forecastId), values,
                           null, null);
                    }
                    success = (numRowsUpdated == 1);
                } else {
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Full rewrite of one row by id with the whole model. It returns true only when exactly one
     * row changed; a null model or an id of zero or less returns false.
     */
    private static boolean updateStaleForecast(Context context, Long forecastId, WeatherModel model) {
        boolean success = false;
        Logger.i(TAG, String.format("*** updateStaleForecast forecast id %d", forecastId));

        if (model == null) {
            Logger.w(TAG, "updateStaleForecast did not get any weather forecast");
            success = false;
        } else {
            ContentValues values = setForecastValues(model);
            int numRowsUpdated = 0;
            if (forecastId > 0) {
                numRowsUpdated = context.getContentResolver().update(
                        ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, forecastId), values,
                        null, null);
            }
            success = (numRowsUpdated == 1);
        }
        return success;
    }

    /**
     * Leaves last_update and error untouched, so a row refreshed only this way still becomes due
     * for a full update as last_update ages.
     */
    private static ContentValues setForecastValuesForPartialUpdate(WeatherModel model, String partialForecastJson) {
        ContentValues values = new ContentValues();
        values.put("forecast_json", partialForecastJson);
        values.put("last_partial_update", System.currentTimeMillis());
        values.put("city", model.getString(WeatherModel.Key.TEXT_CITY));
        values.put("state", model.getString(WeatherModel.Key.TEXT_STATE));
        return values;
    }

    /**
     * Stamps both last_update and last_partial_update with the current time and clears error to 0.
     * The whole model JSON replaces forecast_json.
     */
    private static ContentValues setForecastValues(WeatherModel model) {
        ContentValues values = new ContentValues();
        values.put("forecast_json", model.obj().toString());
        values.put("last_update", System.currentTimeMillis());
        values.put("last_partial_update", System.currentTimeMillis());
        values.put("city", model.getString(WeatherModel.Key.TEXT_CITY));
        values.put("state", model.getString(WeatherModel.Key.TEXT_STATE));
        values.put("error", 0);
        return values;
    }

    /**
     * Partial refresh of the current-location row using the coordinates in the intent. It goes
     * ahead only when the device has moved more than 3.1 (by the approximate miles scale below)
     * from the stored position, or the row's last partial update is more than an hour old. It
     * tries a partial patch first and a full fetch second, and records error 2 on the row when a
     * fetch returns nothing.
     */
    private void updateCurrentLocationAndPartialForecastIfNecessary(Intent intent) {
        Logger.d(TAG, "Update the current location and forecast only if - either Big change in location or Forecast is old");
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            double latitude = intent.getDoubleExtra("latitude", 0);
            double longitude = intent.getDoubleExtra("longitude", 0);
            WeatherUtil.LocationData lData = new WeatherUtil.LocationData(latitude, longitude);
            // With force set, the selection is just "is_current_location = 1", so the row is found
            // whatever its age. The age test is done below using column 2.
            Cursor cursor = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                    sProjection, formUpdateForecastsQuery("last_partial_update", 1, true),
                    null, null);

            if (cursor == null) {
                Logger.d(TAG, "Failed to get cursor in updateCurrentLocationForecast");
            } else if (!cursor.moveToFirst()) {
                Logger.d(TAG, "current location forecast not present");
                cursor.close();
            } else {
                int id = cursor.getInt(0/*From sProjection*/);
                String forecastJson = cursor.getString(3/*From sProjection*/);
                long lastUpdate = cursor.getLong(2/*From sProjection*/);
                cursor.close();

                // The coordinates saved by the last successful current-location write. With none
                // saved, no update is done.
                float[] tmpData = Preferences.getCurrentLocationData(this);
                double currentLatitude;
                double currentLongitude;
                if (tmpData == null) {
                    Logger.d(TAG, "No latitude or longitude found - Update NOT needed");
                    return;
                } else {
                    currentLatitude = tmpData[0];
                    currentLongitude = tmpData[1];
                }

                // Approximate distance in miles
                double deltaLatitude  = (currentLatitude - lData.latitude) * 69.0999984741211D;
                double deltaLongitude = (currentLongitude - lData.longitude) * 53.0D;
                // Example: moving 0.03° in latitude and 0.03° in longitude gives 2.073 and 1.59,
                // and sqrt(4.297 + 2.528) ≈ 2.61. That is not above 3.1, so only the age test can
                // trigger the update.
                float deltaDistance = FloatMath.sqrt((float)(deltaLatitude * deltaLatitude + deltaLongitude * deltaLongitude));
                if (deltaDistance > 3.1F) {
                    Logger.i(TAG, "Big change in location. Update needed");
                } else if (lastUpdate < System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS) {
                    Logger.i(TAG, "No big change in location and Forecast is older than "
                            + "3600000"
                            + " sec. Update needed");
                }
                else {
                    Logger.d(TAG, "No big change in location and its not old - Update NOT needed");
                    return;
                }
                // Fetched for the new coordinates from the intent, not the stored ones.
                WeatherModel model = mClient.getWeatherUpdate(getApplicationContext(), lData.latitude, lData.longitude);
                if (model == null) {
                    Logger.d(TAG, "Failed to get forecast data (update patch) for current location");
                    // Error code 2 is written to the row found above when no data comes back.
                    WeatherServiceUtil.setForecastError(WeatherService.this, id, 2);
                } else {
                    // On success, updatePartialCurrentForecast also rewrites location_code and the
                    // stored preference coordinates to the new position.
                    if (updatePartialCurrentForecast(forecastJson, model, lData)) {
                        Logger.d(TAG, "Successfully updated forecast data for current location");
                        WeatherServiceUtil.pack1ForecastAndSend(WeatherService.this, model, id);
                    } else {
                        Logger.d(TAG, "Failed to update forecast data (update patch) for current location, now will try to get full forecast");
                        model = mClient.getWeather(getApplicationContext(), lData.latitude, lData.longitude);
                        if (model == null) {
                            Logger.d(TAG, "Failed to get full forecast data for current location");
                            WeatherServiceUtil.setForecastError(WeatherService.this, id, 2);
                        } else {
                            updateForecastForCurrentLocation(model, lData);
                            WeatherServiceUtil.pack1ForecastAndSend(WeatherService.this, model, id);
                        }

                    }
                }
            }
        } else {
            Logger.w(TAG, "Intent does not have latitude or longitude");
        }
    }

    /**
     * Refreshes the current-location row using the coordinates stored in preferences. Without
     * forceUpdate, the row is found only if the chosen timestamp is more than an hour old, so a
     * recently updated row is left alone. partialUpdateOnly picks the partial path, with full
     * fallback, over a direct full fetch.
     */
    private void updateCurrentLocationForecast(boolean partialUpdateOnly, boolean forceUpdate) {
        Logger.d(TAG, "updateCurrentLocationForecast: Update the forecast using the latitude and longitude from the DB");
        Cursor cursor = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                sProjection, formUpdateForecastsQuery(partialUpdateOnly?"last_partial_update":"last_update", 1, forceUpdate),
                null, null);

        if (cursor == null) {
            Logger.w(TAG, "Failed to get cursor in updateCurrentLocationForecast");
        } else if (!cursor.moveToFirst()) {
            Logger.d(TAG, "current location forecast not present");
            cursor.close();
        } else {
            int id = cursor.getInt(0/*From sProjection*/);
            String forecastJson = cursor.getString(3/*From sProjection*/);
            cursor.close();
            // The row's location_code is not read; the fetch uses the stored preference
            // coordinates.
            float[] tmpData = Preferences.getCurrentLocationData(this);
            double currentLatitude;
            double currentLongitude;
            if (tmpData == null) {
                Logger.d(TAG, "Failed to get forecast data for current location");
            } else {
                currentLatitude = tmpData[0];
                currentLongitude = tmpData[1];
                WeatherUtil.LocationData lData = new WeatherUtil.LocationData(currentLatitude, currentLongitude);

                if (partialUpdateOnly) {
                    Logger.d(TAG, "Getting partial forecast update for current location");
                    WeatherModel model = mClient.getWeatherUpdate(getApplicationContext(), lData.latitude, lData.longitude);
                    if (model == null) {
                        Logger.d(TAG, "Failed to get forecast data for current location");
                        WeatherServiceUtil.setForecastError(WeatherService.this, id, 2);
                    } else {
                        if (updatePartialCurrentForecast(forecastJson, model, lData)) {
                            Logger.d(TAG, "Successfully updated forecast data for current location");
                            WeatherServiceUtil.pack1ForecastAndSend(WeatherService.this, model, id);
                        } else {
                            Logger.d(TAG, "Failed to update forecast data (update patch) for current location, now will try to get full forecast");
                            model = mClient.getWeather(getApplicationContext(), lData.latitude, lData.longitude);

                            if (model == null) {
                                Logger.d(TAG, "Failed to get full forecast data for current location");
                                WeatherServiceUtil.setForecastError(WeatherService.this, id, 2);
                            } else {
                                updateForecastForCurrentLocation(model, lData);
                                WeatherServiceUtil.pack1ForecastAndSend(WeatherService.this, model, id);
                            }
                        }
                    }
                } else {
                    Logger.d(TAG, "Getting forecast data for current location");
                    WeatherModel model = mClient.getWeather(getApplicationContext(), lData.latitude, lData.longitude);
                    if (model == null) {
                        Logger.d(TAG, "Failed to get forecast data for current location");
                        WeatherServiceUtil.setForecastError(WeatherService.this, id, 2);
                    } else {
                        updateForecastForCurrentLocation(model, lData);
                        WeatherServiceUtil.pack1ForecastAndSend(WeatherService.this, model, id);
                    }
                    Logger.d(TAG, "Broadcasting ACTION_CURRENT_LOCATION_UPDATED");
                    // On the full path this broadcast is sent whether or not the fetch succeeded.
                    // The partial path above sends none.
                    sendBroadcast(new Intent("com.motorola.smartmode.weather.CURRENT_LOCATION_UPDATED"));
                }
            }
        }
    }

    /**
     * Full, unconditional refresh of the current location at the intent's coordinates. id is the
     * current-location row found by the caller, used for the error mark and for the packed result.
     */
    private void updateCurrentLocationAndForecast(Intent intent, int id) {
        Logger.d(TAG, "Update the current location and forecast");
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            double latitude = intent.getDoubleExtra("latitude", 0);
            double longitude = intent.getDoubleExtra("longitude", 0);
            WeatherUtil.LocationData lData = new WeatherUtil.LocationData(latitude, longitude);

            Logger.d(TAG, "Getting forecast data for current location");
            WeatherModel model = mClient.getWeather(getApplicationContext(), lData.latitude, lData.longitude);
            if (model == null) {
                Logger.d(TAG, "Failed to get forecast data for current location");
                WeatherServiceUtil.setForecastError(WeatherService.this, id, 2);
            } else {
                updateForecastForCurrentLocation(model, lData);
                WeatherServiceUtil.pack1ForecastAndSend(WeatherService.this, model, id);
            }
            Logger.d(TAG, "Broadcasting ACTION_CURRENT_LOCATION_UPDATED");
            sendBroadcast(new Intent("com.motorola.smartmode.weather.CURRENT_LOCATION_UPDATED"));
        } else {
            Logger.w(TAG, "Intent does not have latitude or longitude");
        }
    }

    /**
     * Updates the current-location row if one exists, otherwise inserts it, using the intent's
     * coordinates. It queries again rather than trusting the caller, so it is correct even when
     * the caller saw no row or got a null cursor.
     */
    public void insertCurrentLocationAndForecast(Intent intent) {
        Logger.d(TAG, "Insert the current location and forecast if no current location found in database, otherwise update");
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            double latitude = intent.getDoubleExtra("latitude", 0);
            double longitude = intent.getDoubleExtra("longitude", 0);
            WeatherUtil.LocationData data = new WeatherUtil.LocationData(latitude, longitude);
            Cursor cursor = getContentResolver().query(
                    Weather.Forecast.CONTENT_URI, null, "is_current_location" + " = 1", null, null);

            try {
                if (cursor != null && cursor.moveToNext()) {
                    // If a row exists with the current location update
                    // its location and forecast data.
                    Logger.d(TAG, "Update the current location and forecast/Getting forecast data for current location");
                    WeatherModel model = mClient.getWeather(getApplicationContext(), data.latitude, data.longitude);
                    // The query has no projection, so column 0 of the full-column result is read
                    // as the row id.
                    int id = cursor.getInt(0);

                    if (model == null) {
                        Logger.d(TAG, "Failed to get forecast data for current location");
                        WeatherServiceUtil.setForecastError(WeatherService.this, id, 2);
                    } else {
                        updateForecastForCurrentLocation(model, data);
                        WeatherServiceUtil.pack1ForecastAndSend(WeatherService.this, model, id);
                    }
                } else {
                    Logger.d(TAG, "Insert the current location and forecast");
                    WeatherModel model = mClient.getWeather(getApplicationContext(), data.latitude, data.longitude);

                    if (model != null) {
                        // The first forecast ever stored becomes the top city.
                        boolean firstCity = WeatherUtil.getNumForecasts(this) == 0 ;
                        long locationId = insertForecastForCurrentLocation(model, data, firstCity);

                        // A positive id means the insert succeeded, and all forecasts are sent.
                        if (locationId > 0) {
                            WeatherServiceUtil.packAllForecastAndSend(WeatherService.this);
                        }
                    } else {
                            Logger.d(TAG, "Failed to get forecast data for current location");
                    }
                }
            } catch (Exception e) {
                // Exceptions are printed and not rethrown, and the cursor is still closed in
                // finally.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Logger.w(TAG, "Intent does not have latitude or longitude");
        }
    }

    /**
     * Inserts the current-location row from a full model and returns its id, or 0 when the model
     * is null or the insert returns no URI. Only a successful insert turns on use-current-location
     * and saves the coordinates.
     */
    private long insertForecastForCurrentLocation(WeatherModel model, WeatherUtil.LocationData data, boolean topPosition) {
        long rowId = 0;
        if (model != null) {
            ContentValues values = setForecastValues(model);
            values.put("is_current_location", 1);
            values.put("current_top", topPosition);
            // Example: latitude 41.5 and longitude -87.25 give "41.500000||-87.250000" (%f gives
            // six decimals).
            values.put("location_code", String.format("%f||%f", data.latitude, data.longitude));
            Uri result = null;
            Logger.i(TAG, "** insertForecastForCurrentLocation");
            result = getContentResolver()
                    .insert(Weather.Forecast.CONTENT_URI, values);

            if (result != null) {
                // Success. So the using current location is true
                Preferences.setUseCurrentLocation(this, true);
                Preferences.setCurrentLocation(this, (float)data.latitude, (float)data.longitude);

                // parseId reads the trailing numeric path segment of the returned URI as the row
                // id.
                rowId = ContentUris.parseId(result);
            }
        }
        return rowId;
    }

    /**
     * Full update selected by is_current_location = 1 rather than by id; it returns true only when
     * exactly one row changed. The preference coordinates are saved even when no row was updated,
     * and location_code is not rewritten here.
     */
    private boolean updateForecastForCurrentLocation(WeatherModel model, WeatherUtil.LocationData data) {
        boolean success = false;
        if (model != null) {
            ContentValues values = setForecastValues(model);
            int numRowsUpdated = 0;
            Logger.i(TAG, "** updateForecastForCurrentLocation");
            numRowsUpdated = getContentResolver()
                    .update(Weather.Forecast.CONTENT_URI, values, "is_current_location"
                    + " = 1", null);
            Preferences.setCurrentLocation(this, (float)data.latitude, (float)data.longitude);

            success = (numRowsUpdated == 1);
        }
        return success;
    }

    /**
     * Splices the partial model onto the stored JSON and writes the result to the current-location
     * row. It returns false for a null model, null stored JSON, a failed splice or a write that
     * did not change exactly one row.
     */
    private boolean updatePartialCurrentForecast(String fullForecastJson, WeatherModel model, WeatherUtil.LocationData data) {
        boolean success = false;

        Logger.i(TAG, "*** updateForecast forecast for current location");

        if (model == null) {
            Logger.w(TAG, "updateForecast did not get any weather forecast");
        } else if (fullForecastJson != null) {
            String updatedForecastJson = updateForecastJson(fullForecastJson, model);
            if (updatedForecastJson != null) {
                success = updateCurrentLocationForecast(model, updatedForecastJson, data);
            }
        }

        return success;
    }

    private boolean updateCurrentLocationForecast(WeatherModel model, String updatedForecastJson, WeatherUtil.LocationData data) {
        boolean success = false;
        Logger.i(TAG, "updateCurrentLocationForecast ", model, " ", updatedForecastJson, " ", data);
        if (updatedForecastJson != null) {
            ContentValues values = setForecastValuesForPartialUpdate(model, updatedForecastJson);
            // Unlike the full update, the partial current-location write also moves location_code
            // to the new coordinates.
            values.put("location_code", String.format("%f||%f", data.latitude, data.longitude));
            int numRowsUpdated = 0;
            numRowsUpdated = getContentResolver()
                    .update(Weather.Forecast.CONTENT_URI, values, "is_current_location"
                    + " = 1", null);
            Preferences.setCurrentLocation(this, (float)data.latitude, (float)data.longitude);
            success = (numRowsUpdated == 1);
        }
        return success;
    }

    /**
     * Joins the part of the fresh JSON before the "ARRAY_SEGMENTFORECAST" marker with the stored
     * JSON from the marker on. Example: stored "xARRAY_SEGMENTFORECASTold" and fresh
     * "yARRAY_SEGMENTFORECASTnew" give "yARRAY_SEGMENTFORECASTold". It returns null when either
     * string lacks the marker.
     */
    private String updateForecastJson(String fullForecastJson, WeatherModel model) {
        int indexInBase = fullForecastJson.indexOf("ARRAY_SEGMENTFORECAST");
        String updatesJson = model.obj().toString();
        int indexInInc = updatesJson.indexOf("ARRAY_SEGMENTFORECAST");

        if ((indexInBase < 0) || (indexInInc < 0)) {
            return null;
        }
        return updatesJson.substring(0, indexInInc).concat(fullForecastJson.substring(indexInBase));
    }

    /**
     * Poll handling, posted to the handler thread. A fresh LOCATION_STATUS first refreshes the
     * current location, then the stale pass runs with the intent's FORCE_UPDATE. If any saved city
     * got new data, the weather-cards broadcast goes out, the flag is cleared and all forecasts
     * are sent.
     */
    private final void onReceiveFromPollingManagerCallback(final Context context, final Intent intent) {
        Logger.d(TAG, "got intent in PollingManagerCallback, intent=", intent);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (intent.hasExtra("LOCATION_STATUS")) {
                    // The default of 1 is never used because hasExtra is checked first. Only
                    // status 3 (fresh) starts a full current-location update.
                    int loc_status = intent.getIntExtra("LOCATION_STATUS", 1);
                    if (loc_status == 3) {
                        Logger.i(TAG, "Location is fresh, just update the forecast");
                        updateCurrentLocationForecast(false, false);
                    }
                }
                updateStaleForecasts(intent.getBooleanExtra("FORCE_UPDATE", false));
                if (mBroadcastUpdate) {
                    context.sendBroadcast(new Intent("com.motorola.smartmode.weather.UPDATE_WEATHER_CARDS"));
                    // The flag is cleared before packing, so it stays set only for the pass that
                    // produced the new data.
                    mBroadcastUpdate = false;
                    WeatherServiceUtil.packAllForecastAndSend(context);
                }

            }
        });
    }

    /**
     * Repeating alarm that broadcasts UPDATE_TOP_FORECASTS every hour.
     */
    private static void startScheduler(Context ctx) {
        registerAction(ctx, AlarmManager.ELAPSED_REALTIME, "com.motorola.smartmode.weather.UPDATE_TOP_FORECASTS", DateUtils.HOUR_IN_MILLIS);
    }

    private static void stopScheduler(Context ctx) {
        unregisterAction(ctx, "com.motorola.smartmode.weather.UPDATE_TOP_FORECASTS");
    }

    private static void registerAction(Context context, int type, String action, long interval) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is immediate (the current elapsed time), then once per interval.
        // ELAPSED_REALTIME alarms do not wake a sleeping device.
        alarmManager.setRepeating(type, SystemClock.elapsedRealtime(), interval, genIntent(context, action));
    }

    private static void unregisterAction(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(genIntent(context, action));
    }

    /**
     * Always built from the same action, receiver class, request code 0 and flags 0. That gives an
     * equal PendingIntent each time, which is what lets cancel in unregisterAction match the alarm
     * set by registerAction.
     */
    private static PendingIntent genIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClass(context, WeatherServiceReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
