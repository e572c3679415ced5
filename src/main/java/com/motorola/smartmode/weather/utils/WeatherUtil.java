/*
 * Maps numeric weather codes to condition icons, and finds the device location that drives
 * current-location forecasts through broadcasts and a forecast content provider. The private
 * constructor, reached through singleton, fills static code tables from integer-array resources,
 * and getCondition reads them. Location work goes through two LocationListenerImpl instances that
 * cache the last fix. acquireLocation and registerForLocationChanges register a listener that
 * removes itself after one fix and start a two-minute guard alarm; the attempt then ends in
 * onLocationChanged or in the alarm's cancelLocationUpdate, with either a forecast request or a
 * cancelled broadcast. The static appWidgetContext is shared by all of this, and the remaining
 * static helpers read and update Forecast rows through the content resolver.
 */
package com.motorola.smartmode.weather.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.provider.Weather;

import java.util.HashMap;
import java.util.List;

/**
 * Apart from the constructor, everything here is static; the constructor must run once, through
 * singleton, before getCondition can find any code.
 */
public final class WeatherUtil {

    private static final String TAG = WeatherUtil.class.getSimpleName();

    /**
     * Set on the first singleton call and reused afterwards; the context passed to later calls is
     * ignored.
     */
    private static volatile WeatherUtil sWeatherUtil;

    /**
     * Shared by both listener instances and the notification helpers. It is written by the
     * constructor, registerForLocationChanges, acquireLocation, registerForFastLocationUpdates and
     * cancelLocationUpdate. It is read by onLocationChanged, startGuardTimer,
     * registerForEnabledNotification and sendCancelledNotification.
     */
    private static Context appWidgetContext = null;
    /**
     * Set only after a listener was registered with a provider, and nothing in this class sets it
     * back to false, so registerForLocationChanges registers at most once while the class stays
     * loaded.
     */
    private static boolean locationListenerAlreadyRegistered = false;
    private static boolean registeredForCoarse = false;

    public static final class LocationData {
        public double latitude;
        public double longitude;

        /**
         * Stores both values as given, with no range check.
         */
        public LocationData(double _lat, double _long){
            latitude = _lat;
            longitude = _long;
        }
    }

    public static class WeatherWidgetInfo {
        public int mLocationStatus = 1;
        public int mCurCityPos = -1;
        public boolean mCurCityIsShowWeek = true;

        /**
         * Resets only the selected city position to -1; the location status and the week flag keep
         * their values.
         */
        public void resetValues() {
            mCurCityPos = -1;
        }
    }

    /**
     * Each constant pairs a small icon drawable with an integer-array resource of weather codes.
     * PARTLY_CLOUDY and CLOUDY share one small icon, so getBigWeatherIcon gives both the same big
     * icon.
     */
    public enum Condition {
        CLEAR(R.drawable.weather_icon_clear, R.array.weather_codes_clear),
        PARTLY_CLOUDY(R.drawable.weather_icon_cloudy, R.array.weather_codes_partly_cloudy),
        CLOUDY(R.drawable.weather_icon_cloudy, R.array.weather_codes_cloudy),
        RAINING(R.drawable.weather_icon_rain, R.array.weather_codes_raining),
        THUNDER(R.drawable.weather_icon_thunder, R.array.weather_codes_thunder),
        SNOWING(R.drawable.weather_icon_snow, R.array.weather_codes_snowing),

        NIGHT_CLEAR(R.drawable.weather_icon_night_clear, R.array.weather_codes_night_clear),
        NIGHT_PARTLY_CLOUDY(R.drawable.weather_icon_night_partly_cloudy, R.array.weather_codes_night_partly_cloudy),
        NIGHT_CLOUDY(R.drawable.weather_icon_night_cloudy, R.array.weather_codes_night_cloudy),
        NIGHT_RAINING(R.drawable.weather_icon_night_rain, R.array.weather_codes_night_raining),
        NIGHT_THUNDER(R.drawable.weather_icon_night_thunder, R.array.weather_codes_night_thunder),
        NIGHT_SNOWING(R.drawable.weather_icon_night_snow, R.array.weather_codes_night_snowing),
        ;

        private final int mLittleIcon;
        private final int mArrayId;

        private Condition(int littleIcon, int arrayId) {
            mLittleIcon = littleIcon;
            mArrayId = arrayId;
        }

        /**
         * Array ID of codes. Defined in an integer array resource.
         *
         * @return the resource id of the codes array
         */
        public int getCodesArrayId() {
            return mArrayId;
        }

        public int getLittleIcon() {
            return mLittleIcon;
        }
    }

    /**
     * Filled in the declaration order of Condition, so if a code appears in two arrays, the later
     * constant overwrites the earlier one.
     */
    private static HashMap<Integer, Condition> sCode2Condition =
            new HashMap<Integer, Condition>();

    /**
     * Maps a day code to a night code; consulted only when getCondition is called with isDaytime
     * false.
     */
    private static HashMap<Integer, Integer> sNightRemapping =
            new HashMap<Integer, Integer>();

    private WeatherUtil(Context context) {

        for (Condition con : Condition.values()) {
            final int[] codes = context.getResources().getIntArray(con.getCodesArrayId());

            for (int code : codes) {
                sCode2Condition.put(code, con);
            }
        }

        // Remap daytime weather codes to their night equivalents.
        sNightRemapping.put(7, 37);
        sNightRemapping.put(8, 37);
        sNightRemapping.put(11, 37);

        sNightRemapping.put(12, 39);
        sNightRemapping.put(18, 39);

        sNightRemapping.put(15, 41);

        sNightRemapping.put(19, 44);
        sNightRemapping.put(22, 44);
        sNightRemapping.put(24, 44);
        sNightRemapping.put(25, 44);
        sNightRemapping.put(26, 44);
        sNightRemapping.put(29, 44);

        // Each remapped value is looked up in sCode2Condition afterwards, so a target code listed
        // in no Condition array makes getCondition return null.
        sNightRemapping.put(30, 33);
        sNightRemapping.put(31, 33);
        sNightRemapping.put(32, 33);

        // Keeps the application context rather than the caller's, so no activity or receiver
        // context is held in a static field.
        appWidgetContext = context.getApplicationContext();
    }

    /**
     * Builds the instance on the first call only; later calls return it unchanged.
     */
    public static WeatherUtil singleton(Context context) {
        if (sWeatherUtil == null) {
            sWeatherUtil = new WeatherUtil(context);
        }
        return sWeatherUtil;
    }

    /**
     * Example: code 31 at night is swapped for 33 before the lookup, while code 31 by day is
     * looked up unchanged. A code absent from every array yields null, which callers must handle.
     */
    public Condition getCondition(int code, boolean isDaytime) {
        if (!isDaytime && sNightRemapping.containsKey(code)) {
            // Try to remap to the night version
            code = sNightRemapping.get(code);
        }
        return sCode2Condition.get(code);
    }

    // Pairs of {little icon, big icon}.
    private static final int[][] bigWeatherIcons = {
        {R.drawable.weather_icon_clear, R.drawable.weather_icon_clear_big},
        {R.drawable.weather_icon_cloudy, R.drawable.weather_icon_cloudy_big},
        {R.drawable.weather_icon_rain, R.drawable.weather_icon_rain_big},
        {R.drawable.weather_icon_thunder, R.drawable.weather_icon_thunder_big},
        {R.drawable.weather_icon_snow, R.drawable.weather_icon_snow_big},
        {R.drawable.weather_icon_night_clear, R.drawable.weather_icon_night_clear_big},
        {R.drawable.weather_icon_night_partly_cloudy, R.drawable.weather_icon_night_partly_cloudy_big},
        {R.drawable.weather_icon_night_cloudy, R.drawable.weather_icon_night_cloudy_big},
        {R.drawable.weather_icon_night_rain, R.drawable.weather_icon_night_rain_big},
        {R.drawable.weather_icon_night_thunder, R.drawable.weather_icon_night_thunder_big},
        {R.drawable.weather_icon_night_snow, R.drawable.weather_icon_night_snow_big},
    };

    /**
     * Linear scan of the little/big pairs; a little icon with no entry is returned unchanged
     * rather than failing.
     */
    public static int getBigWeatherIcon(int littleIcon) {
        int res = littleIcon;
        for (int i = 0; i< bigWeatherIcons.length;i++) {
            if (littleIcon == bigWeatherIcons[i][0]) {
                res = bigWeatherIcons[i][1];
                break;
            }
        }
        return res;
    }

    /**
     * Low-power criteria with no altitude or bearing and with cost allowed; callers differ only in
     * passing ACCURACY_FINE or ACCURACY_COARSE.
     */
    private static Criteria getProviderCriteria(int accuracy) {
        Criteria c = new Criteria();
        c.setAccuracy(accuracy);
        c.setAltitudeRequired(false);
        c.setBearingRequired(false);
        c.setCostAllowed(true);
        c.setPowerRequirement(Criteria.POWER_LOW);
        return c;
    }

    /**
     * Only the GPS and network providers count among the enabled ones, so any other enabled
     * provider, such as the passive one, leaves the result false. Also returns false when the
     * location service is missing or getProviders returns null.
     */
    static public boolean anyLocationProviderEnabled(Context context) {

        Logger.d(TAG, "*** anyLocationProviderEnabled");

        boolean res = false;
        LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locMgr == null) {
            Logger.w(TAG, "Error. Location manager not found");
            return res;
        }

        List<String> ls = locMgr.getProviders(true);
        if (ls != null) {
            for (int i = 0; i < ls.size(); i++) {
                String provider = ls.get(i);
                if (provider != null) {
                    if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0 ||
                            provider.compareTo(LocationManager.NETWORK_PROVIDER) == 0) {

                        Logger.d(TAG, "Found location provider ", provider);
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;

    }

    /**
     * Sends one broadcast. screenOnUpdate travels as the UpdateOnly extra and addOverride as
     * OverrideUpdate. Latitude and longitude are added only for a non-null location, so receivers
     * must handle their absence.
     */
    static public void requestForecastsUpdate(Context context, boolean screenOnUpdate, boolean addOverride, Location location) {
        Intent intent = new Intent("com.motorola.smartmode.weather.UPDATE_CURRENT_LOCATION_FORECAST");
        intent.putExtra("UpdateOnly", screenOnUpdate);
        intent.putExtra("OverrideUpdate", addOverride);
        if (location != null) {
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Returns the first non-null result of four sources, in order: the coarse listener's cached
     * fix, the fine listener's cached fix, the last known location of the best enabled fine
     * provider, then that of the best enabled coarse provider. The coarse fallback runs only when
     * a fine provider exists but has no last fix; with no enabled fine provider the method returns
     * null at once.
     */
    static public Location getCurrentLocation(Context ctx) {
        Location res = null;

        Logger.d(TAG, "****** getCurrentLocation");

        Location location = LocationListenerImpl.getInstance(1).getCurrentLocation();
        if (location != null) {
            res = location;
        }
        else {
            location = LocationListenerImpl.getInstance(0).getCurrentLocation();
            if (location != null) {
                res = location;
            }
            else {

                LocationManager locMgr = (LocationManager) ctx.getSystemService( Context.LOCATION_SERVICE );
                if (locMgr == null) {
                    Logger.w(TAG, "Failed to get location service.");
                    return res;
                }

                Criteria locProviderCriteria = getProviderCriteria(Criteria.ACCURACY_FINE);
                // Passing true limits the choice to providers that are currently enabled.
                String locProvider = locMgr.getBestProvider(locProviderCriteria, true);
                if (locProvider != null) {
                    Logger.w(TAG, "**** got provider: " + locProvider);
                    Location loc = locMgr.getLastKnownLocation( locProvider );
                    if (loc == null) {
                        // Reached only when the fine provider has no last known fix; the coarse
                        // choice may turn out to be the same provider.
                        locProviderCriteria = getProviderCriteria(Criteria.ACCURACY_COARSE);
                        locProvider = locMgr.getBestProvider(locProviderCriteria, true);
                        if (locProvider == null) {
                            Logger.w(TAG, "Failed to get LocationProvider.");
                            return res;
                        }

                        loc = locMgr.getLastKnownLocation( locProvider );
                        if (loc == null) {
                            Logger.e(TAG, "ERROR in getting the location. ");
                        }
                        else {
                            Logger.i(TAG, "****** Got the coarse current location successfully");
                            res = loc;
                        }
                    }
                    else {
                        Logger.i(TAG, "****** Got the fine current location successfully");
                        res = loc;
                    }
                } else {
                    Logger.w(TAG, "Failed to get LocationProvider.");
                    return res;
                }
            }
        }
        return res;
    }

    /**
     * Synchronized on the class, so concurrent callers cannot both pass the flag check. It prefers
     * a coarse provider, then a fine one, and in both cases registers the coarse listener instance
     * before setting the flag. With no enabled provider the flag stays false, so the next call
     * tries again.
     */
    static public synchronized void registerForLocationChanges(Context context) {

        if (locationListenerAlreadyRegistered) {
            return;
        }

        Logger.i(TAG, "calling requestLocationUpdates");

        LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locMgr == null) {
            Logger.w(TAG, "Error. Location manager not found");
            return;
        }

        if (null != context) {
            if (null != context.getApplicationContext()) {
                appWidgetContext = context.getApplicationContext();
                Log.i(TAG, "Setting appwidgetcontext");
            } else {
                Log.i(TAG, "setting context as appwidget context");
                appWidgetContext = context;
            }
        }
        Criteria locProviderCriteria = getProviderCriteria(Criteria.ACCURACY_COARSE);
        String locProvider = locMgr.getBestProvider(locProviderCriteria, true); // register for location changes
        if (null != locProvider) {
            Logger.i(TAG, "calling registerForLocationUpdates ", locProvider);
            LocationListenerImpl.getInstance(1).registerForLocationUpdates(locProvider, context);
            locationListenerAlreadyRegistered = true;
            registeredForCoarse = true;
        } else {
            Logger.i(TAG, "calling requestLocationUpdates2 ");
            locProviderCriteria = getProviderCriteria(Criteria.ACCURACY_FINE);
            locProvider = locMgr.getBestProvider(locProviderCriteria, true); // register for location changes
            if (null != locProvider) {
                LocationListenerImpl.getInstance(1).registerForLocationUpdates(locProvider, context);
                locationListenerAlreadyRegistered = true;
                registeredForCoarse = true;
            } else {
                LocationListenerImpl.getInstance(1).registerBroadcastReceiver(context);
            }
        }

    }

    /**
     * Delegates to the coarse listener instance, whose acquireLocation defines the 1, 2 and 3
     * result codes.
     */
    public static int acquireLocation(Context context, boolean updateOnly, boolean addOverride) {
        return LocationListenerImpl.getInstance(1).acquireLocation(context, updateOnly, addOverride);
    }

    /**
     * Two instances exist, one per accuracy; the holder class creates both together the first time
     * getInstance runs. The fields track one acquisition at a time: the provider in use, the
     * cached fix, the flags forwarded with the next forecast request, whether an attempt is
     * running, and the times the guard timer compares.
     */
    static public class LocationListenerImpl implements LocationListener {

        // Location change listener details.
        String mLocationProvider;
        /**
         * Receives the guard alarm. startGuardTimer registers it once with appWidgetContext and
         * then sets isRegistered.
         */
        private AlarmReceiver  mAlarmReceiver = new AlarmReceiver();
        boolean isRegistered;
        Location mLocation;
        boolean mUpdateOnly;
        boolean mAddOverride;
        boolean mIsLocationBeingAcquired;
        /**
         * Wall-clock time of the last fix. It stays 0 until the first fix, which makes
         * isLastLocationNew false and lets the 15-minute check in registerForFastLocationUpdates
         * pass.
         */
        long mLastLocationUpdateTime = 0;
        /**
         * When the guard alarm fires, a last fix older than this start time means the attempt
         * timed out.
         */
        long mWhenGuardTimerStarted;

        PendingIntent mGuardTimerIntent;

        private static class SingletonHolder {
            private static final LocationListenerImpl INSTANCE_FINE = new LocationListenerImpl(0);
            private static final LocationListenerImpl INSTANCE_COARSE = new LocationListenerImpl(1);
        }

        // 0 selects the fine listener, any other value the coarse one.
        public static LocationListenerImpl getInstance(int listenerType) {
            if (listenerType == 0)  {
                return SingletonHolder.INSTANCE_FINE;
            }
            else {
                return SingletonHolder.INSTANCE_COARSE;
            }
        }

        /**
         * The argument is not stored, so both instances behave alike and differ only in which
         * callers use them.
         */
        LocationListenerImpl(int locationType) {

        }

        /**
         * A null provider is rejected here; otherwise registerForLocationUpdatesInternal may still
         * replace it if it is no longer enabled.
         */
        public void registerForLocationUpdates(String locationProvider, Context context) {
            if (null == locationProvider) {
                Logger.w(TAG, "No provider specified");
                return;
            }
            mLocationProvider = locationProvider;
            registerForLocationUpdatesInternal(context, Frequency.High);
        }

        /**
         * Only Frequency.High registers anything; Low falls through and still returns true. False
         * means only that the context or location service was missing, not that no provider was
         * found. Updates use zero minimum time and distance, and the guard timer bounds how long
         * the wait can last.
         */
        private boolean registerForLocationUpdatesInternal(Context context, Frequency frequency) {
            if (context == null) {
                Logger.w(TAG, "Context is null");
                return false;
            }
            LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locMgr == null) {
                Logger.w(TAG, "Could not get location manager");
                return false;
            }

            if (frequency == Frequency.High) {
                Logger.i(TAG, "Registering with high frequency");
                // A stored provider that has since been turned off is replaced by
                // getEnabledProvider's pick, which may be null.
                if (mLocationProvider == null || !locMgr.isProviderEnabled(mLocationProvider)) {
                    mLocationProvider = getEnabledProvider(context);
                }

                if (mLocationProvider != null) {
                    Logger.i(TAG, "Found enabled provider " + mLocationProvider);
                    locMgr.requestLocationUpdates(mLocationProvider, 0, 0, this, MyLooper.singleton());
                    registerBroadcastReceiver(context);
                    startGuardTimer();
                }
                else {
                   // With no enabled provider, the cancel broadcast ends the attempt at once.
                   // registerForEnabledNotification then listens on providers whether or not they
                   // are enabled, so a later fix can still reach onLocationChanged.
                   Logger.i(TAG, "No enabled provider found. Starting a timer");
                   sendCancelledNotification();
                   registerBroadcastReceiver(context);
                   registerForEnabledNotification();

                }
            }
            return true;
        }

        /**
         * Passes false to getBestProvider so disabled providers can be chosen; registering on them
         * lets a fix arrive once a provider is turned on. The best coarse and best fine providers
         * are both registered with this same listener, and they may be one provider twice.
         */
        void registerForEnabledNotification() {
            if (null == appWidgetContext) {
                Log.w(TAG, "app widget context is null");
                return;
            }
            LocationManager locMgr = (LocationManager) appWidgetContext.getSystemService(Context.LOCATION_SERVICE);
            if (locMgr == null) {
                Log.w(TAG, "No location manager");
                return;
            }

            Criteria locProviderCriteria = getProviderCriteria(Criteria.ACCURACY_COARSE);
            String locProvider = locMgr.getBestProvider(locProviderCriteria, false);
            if (locProvider != null) {
                Logger.i(TAG, "calling requestLocationUpdates ", locProvider);
                locMgr.requestLocationUpdates(locProvider, 0, 0, this, MyLooper.singleton());
            }

            locProviderCriteria = getProviderCriteria(Criteria.ACCURACY_FINE);
            locProvider = locMgr.getBestProvider(locProviderCriteria, false);
            if (locProvider != null) {
                Logger.i(TAG, "calling requestLocationUpdates ", locProvider);
                locMgr.requestLocationUpdates(locProvider, 0, 0, this, MyLooper.singleton());
            }
        }

        /**
         * Tries coarse first, then fine. getBestProvider is already limited to enabled providers,
         * and isProviderEnabled checks again. Returns null when neither yields an enabled
         * provider, or when the context or location service is missing.
         */
        String getEnabledProvider(Context context) {
            if (context == null) {
                Logger.w(TAG, "getEnabledProvider: Context is null");
                return null;
            }
            LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Logger.d(TAG, "getEnabledProvider");
            if (locMgr == null) {
                Logger.w(TAG, "Could not get location manager");
                return null;
            }

            Criteria locProviderCriteria = getProviderCriteria(Criteria.ACCURACY_COARSE);
            String provider = locMgr.getBestProvider(locProviderCriteria, true);
            if (provider != null && locMgr.isProviderEnabled(provider)) {
                Logger.d(TAG, "coarse found " + provider);
            }
            else {
                locProviderCriteria = getProviderCriteria(Criteria.ACCURACY_FINE);
                provider = locMgr.getBestProvider(locProviderCriteria, true);
                if (provider != null && locMgr.isProviderEnabled(provider)) {
                    Logger.d(TAG, "found " + provider);
                }
                else {
                    Logger.i(TAG, "Did not find any enabled providers");
                    return null;
                }
            }
            return provider;
        }

        public void registerBroadcastReceiver(Context context) {
            if (isRegistered) {
                Logger.i(TAG, "Timer is running. registerBroadcastReceiver ignored");
                return;
            }
        }

        /**
         * Returns null before the first fix or after removeCurrentLocation.
         */
        public Location getCurrentLocation() {
            return mLocation;
        }

        /**
         * Clears the cached fix and so always returns null.
         */
        public Location removeCurrentLocation() {
            mLocation = null;
            return mLocation;
        }

        // Implementation of LocationListener interface

        @Override
        public void onLocationChanged(Location location) {
            // Records the time and fix and clears the in-progress flag, then removes updates, so
            // each registration ends after one fix. The forecast request carries the flags that
            // acquireLocation saved. appWidgetContext must already be set, since it is read here
            // without a null check.
            Logger.i(TAG, "*** onLocationChanged, provider ", mLocationProvider, " ", location.getLatitude(), ", ", location.getLongitude());

            mLastLocationUpdateTime = System.currentTimeMillis();
            mIsLocationBeingAcquired = false;
            mLocation = location;

            LocationManager locMgr = (LocationManager) appWidgetContext.getSystemService(Context.LOCATION_SERVICE);
            if (null != locMgr) {
                locMgr.removeUpdates(this);
            }

            requestForecastsUpdate(appWidgetContext, mUpdateOnly, mAddOverride, mLocation);
        }

        /**
         * Provider state changes are only logged; new registrations come from acquireLocation or
         * from the listeners placed by registerForEnabledNotification.
         */
        @Override
        public void onProviderDisabled(String provider) {
            Logger.i(TAG, "*** onProviderDisabled ", provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.i(TAG, "*** onProviderEnabled ", provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.i(TAG, "*** onStatusChanged ", provider, status);
        }


        /**
         * Synchronized on this listener instance. Returns false without registering when the
         * current-location preference is off or the last fix is under 15 minutes old. Example: a
         * fix at 10:00:00 and a call at 10:10:00 give now < 10:15:00, so it returns false and logs
         * a diff of -300000 ms. Otherwise it removes any earlier registration before making a
         * fresh high-frequency one.
         */
        private synchronized boolean registerForFastLocationUpdates(Context context) {
            Log.i(TAG, "Registering for fast location updates");
            appWidgetContext = context;
            if (null == appWidgetContext) {
                Logger.w(TAG, "registerForFastLocationUpdates context is null.");
                return false;
            }
            if (Preferences.getUseCurrentLocation(context) == false) {
                Logger.d(TAG, "No widget monitoring current location. No location update needed");
                return false;
            }
            // Location data is considered valid for 15 minutes.
            if (System.currentTimeMillis() < mLastLocationUpdateTime + 900000L ) {
                String s = String.format("Too soon. No need to update location lastUpdate %d now %d diff:%d",
                        mLastLocationUpdateTime, System.currentTimeMillis(), (System.currentTimeMillis() - (mLastLocationUpdateTime + 900000L))
                        );
                Logger.d(TAG, s);
                return false;
            }
            LocationManager locMgr = (LocationManager)appWidgetContext.getSystemService(Context.LOCATION_SERVICE);
            if (null == locMgr)
            {
                Logger.d(TAG, "No location manager");
                return false;
            }
            locMgr.removeUpdates(this);
            registerForLocationUpdatesInternal(appWidgetContext, Frequency.High);
            return true;
        }


        /**
         * True when now is at most validityPeriod_mills after the last fix; with no fix yet the
         * stored time is 0, so the result is false.
         */
        private boolean isLastLocationNew(long validityPeriod_mills) {
             long now = System.currentTimeMillis();
             return ( (now <= mLastLocationUpdateTime + validityPeriod_mills)
                      ? true
                      : false);
        }

        // Returns 1 if no provider is available, 2 if acquisition is in progress,
        // 3 if the last location is still fresh.
        public int acquireLocation(Context context, boolean screenOnUpdate, boolean addOverride) {
            Log.i(TAG, "acquireLocation");
            int locationUpdateState = 2;

            if (context != null) {
                if (context.getApplicationContext() != null) {
                    Log.i(TAG, "Updating context");
                    appWidgetContext = context.getApplicationContext();
                }
                else {
                    Log.i(TAG, "getApplicationContext is null");
                    appWidgetContext  = context;
                }
            }
            // An attempt already running returns 2 without overwriting the saved flags, so that
            // attempt still forwards its own UpdateOnly and OverrideUpdate values.
            if (mIsLocationBeingAcquired == true) {
                Log.e(TAG, "Already being acquired");
                return locationUpdateState;
            }

            // screenOnUpdate changes only the log text: in both branches a fix up to 900000 ms (15
            // minutes) old returns 3 without a new request.
            if (screenOnUpdate && isLastLocationNew(900000L)) {
                Log.i(TAG, "Screen on case, location data is fresh");
                locationUpdateState = 3;
                return locationUpdateState;
            }
            else {
                if ((screenOnUpdate == false) && (isLastLocationNew(900000L))) {
                    Log.i(TAG, "location data is fresh");
                    locationUpdateState = 3;
                    return locationUpdateState;
                }
            }
            // With no provider, the method also arms registerForEnabledNotification and broadcasts
            // the cancel notice before returning 1.
            mLocationProvider = getEnabledProvider(appWidgetContext);
            if (mLocationProvider == null) {
                Log.e(TAG, "No location provider");
                registerForEnabledNotification();
                sendCancelledNotification();
                locationUpdateState = 1;
                return locationUpdateState;
            }
            // The flag and the forwarded values are stored before registering, and the flag is
            // cleared again if registerForFastLocationUpdates declines. A true result can still
            // end in a cancel broadcast if registerForLocationUpdatesInternal finds no enabled
            // provider; sendCancelledNotification then clears the flag.
            mIsLocationBeingAcquired = true;
            mAddOverride = addOverride;
            mUpdateOnly  = screenOnUpdate;
            Logger.i(TAG, String.format("registerForFastLocationUpdates provider %s", mLocationProvider));
            if (registerForFastLocationUpdates(appWidgetContext) == true) {
                locationUpdateState = 2;
            } else {
                Log.i(TAG,"ACQUIRE_LOCATION_NO_PROVIDERS 2");
                locationUpdateState = 1;
                mIsLocationBeingAcquired = false;
            }
            return locationUpdateState;
        }

        /**
         * Sets one RTC_WAKEUP alarm two minutes after the recorded start. Example: started at T,
         * the guard broadcast fires at T + 120000 ms, and cancelLocationUpdate then checks whether
         * a fix arrived at or after T. The PendingIntent has the same action and request code each
         * time, so setting the alarm again replaces the earlier one. If registering the receiver
         * throws ReceiverCallNotAllowedException, no alarm is set.
         */
        void startGuardTimer() {
            if (appWidgetContext == null) {
                return;
            }
            mWhenGuardTimerStarted = System.currentTimeMillis();
            AlarmManager amgr = (AlarmManager) appWidgetContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.motorola.smartmode.weather.LOCATION_UPDATE_GUARD");
            mGuardTimerIntent = PendingIntent.getBroadcast(appWidgetContext, 0,intent, 0);
            // Two minutes.
            long delay = 120000L;
            if ((mLocationProvider != null) && (mLocationProvider.equals(LocationManager.GPS_PROVIDER))) {
                delay = 120000L;
            }
            try {
                if (!isRegistered) {
                    appWidgetContext.registerReceiver(mAlarmReceiver, new IntentFilter("com.motorola.smartmode.weather.LOCATION_UPDATE_GUARD"));
                    isRegistered = true;
                }
                amgr.set(AlarmManager.RTC_WAKEUP, mWhenGuardTimerStarted + delay, mGuardTimerIntent);
            }
            catch (ReceiverCallNotAllowedException rx)
            {
                Logger.e(TAG, "registerReceiver exception: ", rx.toString());
            }
        }

        /**
         * Runs when the guard alarm fires. If no fix has arrived since the timer started, it
         * removes updates, and the cancel broadcast clears the in-progress flag. A fix at or after
         * the start means onLocationChanged already finished the attempt. A null context keeps the
         * current appWidgetContext.
         */
        void cancelLocationUpdate(Context context) {
            Logger.i(TAG, "cancelLocationUpdate");
            if (context != null) {
                appWidgetContext = context;
            }
            if (appWidgetContext == null)
            {
                Logger.w(TAG, "cancelLocationUpdate context is null");
            }

            if (mLastLocationUpdateTime < mWhenGuardTimerStarted ) {
                LocationManager locMgr = (LocationManager)appWidgetContext.getSystemService(Context.LOCATION_SERVICE);
                if (null != locMgr) {
                    locMgr.removeUpdates(this);
                    Logger.i(TAG, "Cancelling the location updates");
                }
                sendCancelledNotification();
            }
            else {
                Logger.i(TAG, "location update was received.");
            }
        }

        /**
         * The in-progress flag is cleared even when no context is available for the broadcast, so
         * a later acquireLocation can start a new attempt.
         */
        void sendCancelledNotification() {
            Logger.d(TAG, "Sending cancel notification");
            if (appWidgetContext != null) {
                Intent intent = new Intent("com.motorola.smartmode.weather.CURRENT_LOCATION_UPDATE_CANCELLED");
                appWidgetContext.sendBroadcast(intent);
            }
            mIsLocationBeingAcquired = false;
        }

        /**
         * startGuardTimer registers this receiver at run time. It reacts only to the guard action
         * and always targets the coarse listener instance.
         */
        public static final class AlarmReceiver extends BroadcastReceiver {
            @Override
            public void onReceive (final Context context, final Intent intent) {
                Log.i(TAG, String.format("Broadcast received %s",intent.toString()));

                if (intent.getAction().equals("com.motorola.smartmode.weather.LOCATION_UPDATE_GUARD")) {
                    Log.i(TAG, "Calling cancelLocationUpdate");
                    getInstance(1).cancelLocationUpdate(getPackageContext(context));
                }
            }

            /**
             * Returns null if the package is not found; cancelLocationUpdate then keeps the
             * existing appWidgetContext.
             */
            static Context getPackageContext(Context context)
            {
                Context pkgContext = null;
                try {
                    pkgContext = context.createPackageContext("com.motorola.smartmode.weather",0);
                }
                catch (PackageManager.NameNotFoundException nex) {
                    Logger.e(TAG, "Exception while getting pkg context ", nex.toString());
                }
                return pkgContext;
            }
        }
    }

    /**
     * Listener registration is attempted first in every case. Returns 1 only when no
     * current-location row exists and a location was found, after requesting a forecast with
     * UpdateOnly and OverrideUpdate both false. Returns 0 when the row already exists or no
     * location is available.
     */
    public static int addCurrentLocationForecast(Context ctx) {

        int res = 0;

        Logger.d(TAG, "addCurrentLocationForecast");

        registerForLocationChanges(ctx);

        long cl_forecast_id = getCurrentLocationForecastId(ctx.getContentResolver());
        if (cl_forecast_id > 0L) {
            Logger.d(TAG, "Current location already present in Forecasts table" );
        }
        else {
            Location current_location = getCurrentLocation(ctx);
            if (current_location != null) {
                requestForecastsUpdate(ctx, false, false, current_location);
                res = 1;
            }
        }
        return res;
    }

    /**
     * Turns the current-location preference off, drops the cached data and both listeners' fixes,
     * deletes the flagged Forecast rows, then broadcasts CURRENT_LOCATION_UPDATED.
     */
    public static void removeCurrentLocation(Context ctx) {
        Logger.d(TAG, "removeCurrentLocation");
        Preferences.setUseCurrentLocation(ctx , false);
        Preferences.removeCurrentLocationCache(ctx);

        LocationListenerImpl.getInstance(1).removeCurrentLocation();
        LocationListenerImpl.getInstance(0).removeCurrentLocation();
        ctx.getContentResolver().delete(Weather.Forecast.CONTENT_URI, "is_current_location = 1", null);

        Intent intent = new Intent("com.motorola.smartmode.weather.CURRENT_LOCATION_UPDATED");
        ctx.sendBroadcast(intent);
    }

    /**
     * With neither GPS nor network enabled, the current-location forecast is removed, which also
     * turns its preference off. Otherwise it is added only when the preference is on and no cached
     * location data exists.
     */
    public static void checkCurrentLocationChange(Context ctx) {
        if (anyLocationProviderEnabled(ctx) == false) {
            removeCurrentLocation(ctx);
        }
        else if (Preferences.getUseCurrentLocation(ctx) && Preferences.getCurrentLocationData(ctx) == null) {
            addCurrentLocationForecast(ctx);
        }
    }

    /**
     * Moves the current_top flag to row fid in two separate updates, each in its own try, so a
     * failing clear still lets the set run. ret is 1 on success, 0 when no row has that id, and
     * stays -1 if the update threw; all three end in the UPDATE_TOP_FORECASTS broadcast. Ids of 0
     * or below return before any change.
     */
    public static void topCityChanged(Context ctx, long fid) {
        Logger.d(TAG, "topCityChanged cityId: ", fid);

        if (fid <= 0) {
            Logger.d(TAG, "Ignoring request to change top city to cityId: ", fid);
            return;
        }

        ContentResolver cr = ctx.getContentResolver();

        ContentValues values = new ContentValues();

        try {
            // Clear current top.
            values.put("current_top", 0);
            cr.update(Weather.Forecast.CONTENT_URI, values, "current_top = 1 ", null);

        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }

        int ret = -1;
        try {
            values.clear();
            values.put("current_top", 1);
            ret = cr.update(Weather.Forecast.CONTENT_URI, values, "_id = "
                    + fid, null);

        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        if (ret != 1) {
            Logger.w(TAG, "topCityChanged updated ", ret);
        }

        // Broadcast top forecast change.
        Intent intent = new Intent("com.motorola.smartmode.weather.UPDATE_TOP_FORECASTS");
        ctx.sendBroadcast(intent);
    }

    /**
     * Single-column projection, so getTopCity reads the id at index 0.
     */
    private static final String WHAT_TOP_CITY[] = {
            "_id",
    };

    /**
     * Returns the id of the first row flagged current_top, or 0 when none is flagged or the query
     * throws or returns null.
     */
    public static int getTopCity(Context ctx) {
        int ret = 0;

        // Get current top city ID
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(Weather.Forecast.CONTENT_URI,
                    WHAT_TOP_CITY, "current_top = 1 ",
                    null, null);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }

        if (null == cursor) {
            return ret;
        }

        try {
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return ret;
    }

    /**
     * Counts Forecast rows by querying only _id. A null cursor, an empty table and an exception
     * all give 0, and any opened cursor is closed in the finally block.
     */
    public static int getNumForecasts(Context ctx) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(
                    Weather.Forecast.CONTENT_URI,
                    new String[] { "_id" },
                    null, null, null);
            if (c != null && c.getCount() != 0) {
                return c.getCount();
            }

        } catch (Exception e) {
                Logger.e(TAG, "Unable to get count of forecast", e);
        } finally {
            if(c != null) {
               c.close();
            }
        }
        return 0;
    }


    /**
     * Returns the _id of the first row flagged is_current_location, or 0 when there is none or the
     * query fails. Callers treat any value above 0 as present, as addCurrentLocationForecast does.
     */
    public static long getCurrentLocationForecastId(ContentResolver cr) {

        String[] requestedColumns = { "_id" };
        Cursor c = null;
        try {
            c = cr.query(Weather.Forecast.CONTENT_URI,
                    requestedColumns,
                    "is_current_location = 1",
                        null, null);
            if (c != null && c.moveToFirst() && c.getCount() != 0) {
                return c.getLong(0);
            }
            Logger.d(TAG, "checkIfCurrentLocationForecastExists current location DOES NOT exist in forecasts table" );

        } catch (Exception e) {
                Logger.e(TAG, "Unable to find current location forecast", e);
        } finally {
            if(c != null) {
               c.close();
            }
        }
        return 0;
    }

    /**
     * Only High makes registerForLocationUpdatesInternal register; Low is accepted there but does
     * nothing.
     */
    static enum Frequency {
        High,
        Low,
    }
}
