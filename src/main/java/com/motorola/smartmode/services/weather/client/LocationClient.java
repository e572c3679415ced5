/*
 * Tracks the device location for weather updates through the Android LocationManager and announces
 * each new fix with a LOCATION_UPDATED broadcast. Creating the singleton stores the context and
 * hands the shared coarse listener the best enabled provider; in either case a repeating alarm is
 * started. Alarm ticks, and acquireLocation when no fresh fix exists, re-register the listener at
 * the highest update rate and set a guard alarm that removes the updates if no fix arrives in
 * time. A received fix is stored, the updates are removed, the location is marked up to date in
 * shared preferences and it is broadcast. The static contexts and registration flags are shared by
 * the outer class and both listener instances, and unregisterFromLocationChanges undoes the
 * registration and the repeating alarm.
 */
package com.motorola.smartmode.services.weather.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.smartmode.weather.utils.MyLooper;

import java.util.List;
import java.util.TimerTask;

/**
 * Only one instance is kept in mLcs, but every field of this class is static, so the nested
 * listener and the static helpers use this state whether or not an instance exists.
 */
public class LocationClient {
        /**
         * Ids passed to LocationListenerImpl.getInstance; FINE_LOCATION_LISTENER selects the fine
         * instance and any other value selects the coarse one.
         */
        public static final int COARSE_LOCATION_LISTENER =1;
        public static final int FINE_LOCATION_LISTENER = 0;
        public static final float INVALID_LATITUDE = 999999;
        public static final String WEATHER_LOCATION_UP_TO_DATE = "WeatherLocationIsUpToDate";    
        /**
         * Result codes returned by acquireLocation.
         */
        public static final int ACQUIRE_LOCATION_NO_PROVIDERS = 1;
        public static final int ACQUIRE_LOCATION_STARTED = 2;
        public static final int ACQUIRE_LOCATION_FRESH = 3;
        private static final String SD_CARD_FILE = "weatherUpdates.txt";
        private static final String PATH = "/data/weatherview";
        static final String SD_CARD_LOG_TRIGGER_FILE = "/data/sdcardweather";
        private static final boolean ENABLE_WEATHERLOG = false; 
        public static final String OVERRIDE = "OverrideUpdate";
        public static final int UPDATE_CURRENT_LOCATION = -2;

        /**
         * minimum distance between location updates
         */
        static final float MINIMUM_DISTANCE_INTERVAL = 8045.0F;

        /**
         * minimum time between location updates (milliseconds)
         */
        static final int MINIMUM_TIME_INTERVAL = 15 * 60 * 1000;

        /**
         * Action of the broadcast sent by sendLocationUpdate; it carries latitude and longitude
         * extras when a location is given.
         */
        static final String LOCATION_UPDATED =
            "com.motorola.smartmode.services.weather.LOCATION_UPDATED";

        // Repeating alarm that triggers fast location updates.
        static final String LOCATION_UPDATE_ALARM =
            "com.motorola.smartmode.services.weather.LOCATION_UPDATE_ALARM";
        
        // Time the last LOCATION_UPDATE_ALARM was handled; alarms arriving within
        // 60 seconds after it are ignored as spurious.
        static long mLastAlarmReceived = 0;

        // Alarm to stop waiting for location updates after a fixed duration.
        static final String LOCATION_UPDATE_GUARD =
            "com.motorola.smartmode.services.weather.LOCATION_UPDATE_GUARD";
    
        static final String TAG = LocationClient.class.getSimpleName();
        
        /**
         * Set only after the coarse listener was handed a provider; it makes
         * registerForLocationChanges act once until unregisterFromLocationChanges clears it.
         */
        static boolean locationListenerAlreadyRegistered = false;

        static final int INVALID_LOOP_ID = 999999;
       
        
        /**
         * Context given to the constructor; Release and finalize unregister with it.
         */
        private static Context mContext;
        /**
         * Context the listener uses for system services, receivers and alarms. The constructor,
         * registerForLocationChanges, acquireLocation and registerForFastLocationUpdates all
         * overwrite it, so the most recent caller's context wins.
         */
        private static Context appContext;
        /**
         * Record which listener instances currently hold location updates, so
         * unregisterFromLocationChanges removes only those.
         */
        private static boolean registeredForFine = false;
        private static boolean registeredForCoarse = false;
        private static LocationClient mLcs = null;

        /**
         * Instances come only from singleton. The context is stored before registering because
         * startTimer and registerForEnabledNotification read appContext and do nothing while it is
         * null.
         */
        private  LocationClient(Context context) {
            mContext = context;
            appContext = mContext.getApplicationContext();
            LocationClient
                .registerForLocationChanges(mContext);
        }
        /**
         * Removes the listener registration and the repeating alarm, then clears the singleton so
         * the next singleton call builds a new instance and registers again.
         */
        public void Release() {
            unregisterFromLocationChanges(mContext);
            this.mLcs = null;
        }
        /**
         * Creates the instance on first call; a context passed while an instance exists is
         * ignored.
         */
        public static LocationClient singleton(Context context) {
            if(mLcs == null) {
                mLcs = new LocationClient(context);
            }
            return mLcs;
        }
        @Override
        public void finalize() {
            try {
                super.finalize();            
            } catch(Throwable e) {
                Log.i(TAG,"finalize issue");
            }
            // Listeners are unregistered even if the superclass finalizer threw, but only while
            // this is still the singleton: the listeners are static, and after Release a newer
            // singleton may have registered them again.
            if (mLcs == this) {
                unregisterFromLocationChanges(mContext);
            }
        }
        /**
         * Location data.
         */
        public static class LocationData {
            public double latitude;

            public double longitude;

            public LocationData(final double _lat, final double _long) {
                latitude = _lat;
                longitude = _long;
            }
        }

        /**
         * Sets the up-to-date preference before broadcasting. With a null location the broadcast
         * has no coordinate extras, but the flag is still set to true.
         */
        public static void sendLocationUpdate(Context context, Location l) {          
            addSdCardLog(TAG+" :enter sendLocationUpdate");
            updateCurrentLocationSharedPref(true);
            Intent intent = new Intent(LOCATION_UPDATED);
            if (l != null) {
                intent.putExtra("latitude", l.getLatitude());
                intent.putExtra("longitude", l.getLongitude());
            }
            context.sendBroadcast(intent);
        }
        
        /**
         * Returns the coarse listener's last fix if it has one. Otherwise it reads the last known
         * location of the best enabled fine provider and, only when that provider has none, of the
         * best enabled coarse provider. The result is null when the location service, a fine
         * provider or both last known locations are missing.
         */
        public static LocationData getCurrentLocation(Context context) {
            LocationData ld = null;

            Log.d(TAG, "****** getCurrentLocation");
            addSdCardLog(TAG+":enter getCurrentLocation");

            Location l = LocationListenerImpl.getInstance(
                COARSE_LOCATION_LISTENER).getCurrentLocation();

            if (l != null) {
                ld = new LocationData(l.getLatitude(), l.getLongitude());
            } else {
                String provider = null;
                LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

                if (lm == null) {
                    Log.w(TAG, "Failed to get location service.");
                    addSdCardLog(TAG+":Failed to get location service.");
                } else {
                    // The second argument true restricts the choice to enabled providers.
                    provider = lm.getBestProvider(getProviderCriteria(
                        Criteria.ACCURACY_FINE), true);

                    if (provider != null) {
                        Log.w(TAG, "**** got provider: " + provider);
                        addSdCardLog(TAG+":got provider: " + provider);
                        l = lm.getLastKnownLocation(provider);

                        if (l == null) {
                            String providerL = lm.getBestProvider(getProviderCriteria(
                                    Criteria.ACCURACY_COARSE), true);
                            l = lm.getLastKnownLocation(providerL);

                            if (l == null) {
                                Log.e(TAG, "ERROR in getting the location. ");
                                addSdCardLog(TAG+":lastKnownLocation == null");
                            } else {
                                Log.i(TAG, "****** Got the coarse current location successfully");
                                addSdCardLog(TAG+":la:"+l.getLatitude() +" lon:"+ l.getLongitude());
                                ld = new LocationData(l.getLatitude(), l.getLongitude());
                            }
                        } else {
                            Log.i(TAG, "****** Got the fine current location successfully");
                            addSdCardLog(TAG+":la:"+l.getLatitude() +" lon:"+ l.getLongitude());
                            ld = new LocationData(l.getLatitude(), l.getLongitude());
                        }
                    } else {
                        Log.w(TAG, "Failed to get LocationProvider.");
                    }
                }

            }
            return ld;
        }


        /**
         * Synchronized with unregisterFromLocationChanges so the flag checks and the registration
         * do not interleave. It tries the best enabled coarse provider, then the best enabled fine
         * one, and attaches the coarse listener instance in both cases, which is why
         * registeredForCoarse is set either way. With neither provider only the repeating alarm is
         * started, and the already-registered flag stays false so a later call can retry.
         */
        private static synchronized void registerForLocationChanges(Context context) {
        	
        	addSdCardLog(TAG+":enter registerForLocationChanges");
            if (locationListenerAlreadyRegistered == false) {
                
                if(context == null) return;
                
                Log.i(TAG,"calling requestLocationUpdates");
                
                LocationManager locationManager =
                    (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);	

                
                if (locationManager == null) {
                    Log.w(TAG, "Error. Location manager not found");
                } else {
                	String provider  = locationManager.getBestProvider(getProviderCriteria(
                            Criteria.ACCURACY_COARSE), true);
                    if (provider != null) {
                    	Log.i(TAG,"calling registerForLocationUpdates with ACCURACY_COARSE"+ provider);
                        LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER)
                            .registerForLocationUpdates(provider, context);
                        locationListenerAlreadyRegistered = true;
                        registeredForCoarse = true;
                    } else {
                    	Log.i(TAG,"calling requestLocationUpdates");
                    	String provider1  = locationManager.getBestProvider(getProviderCriteria(
                                Criteria.ACCURACY_FINE), true);
                        if (provider1 != null) {
                        	Log.i(TAG,"calling requestLocationUpdates with ACCURACY_FINE"+provider1);
                            LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER)
                                .registerForLocationUpdates(provider1, context);
                            locationListenerAlreadyRegistered = true;
                            registeredForCoarse = true;
                        } else {
                        	// The alarm ticks retry fast registration, which looks for an enabled
                        	// provider on each tick.
                        	LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER).startTimer();
                        }
                    }
                    // appContext is refreshed only after registration, so alarms and receivers set
                    // during registration use the context stored earlier by the constructor.
                    if(context.getApplicationContext() != null) {
                        appContext = context.getApplicationContext();
                        Log.i(TAG,"Setting appwidgetcontext");
                    } else {
                        Log.i(TAG,"setting context as appwidget context");
                        appContext = context;
                                
                    }

                }
            }
        }
        

        /**
         * Synchronized with registerForLocationChanges. The registration flags are reset only
         * inside the branch where the location service is available; if the service is missing
         * they stay set.
         */
        public static synchronized void unregisterFromLocationChanges(Context context) {
        	 // If registration never succeeded, only the alarm and receiver that startTimer may have
        	 // left running are removed.
        	 if (locationListenerAlreadyRegistered == true) {
                     Log.w(TAG,"**** Location Listener Unregistered");

                     addSdCardLog(TAG+":enter unregisterFromLocationChanges");

                     LocationManager locationManager =
                         (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

                     if (locationManager == null) {
                         Log.w(TAG, "Error. Location manager not found");
                     } else {
                         if (registeredForFine) {
                             locationManager.removeUpdates(LocationListenerImpl.getInstance(
                                 FINE_LOCATION_LISTENER));
                             LocationListenerImpl.getInstance(
                                 FINE_LOCATION_LISTENER).cleanup();
                             registeredForFine = false;
                         }

                         // removeUpdates stops deliveries to the listener, and cleanup cancels its
                         // repeating alarm and receiver and zeroes its fix time, so the next
                         // acquireLocation does not treat an old fix as fresh.
                         if (registeredForCoarse) {
                             locationManager.removeUpdates(LocationListenerImpl.getInstance(
                                 COARSE_LOCATION_LISTENER));
                             LocationListenerImpl.getInstance(
                                 COARSE_LOCATION_LISTENER).cleanup();
                             registeredForCoarse = false;
                         }
                             locationListenerAlreadyRegistered = false;
                     }
             } else if (LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER).isTimerRunning) {
                 LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER).cleanup();
             }
        }

     /**
      * Receives the location callbacks and owns the repeating alarm, the guard alarm and the
      * receiver for both. Two shared instances exist; every registration made in this class goes
      * to the coarse one.
      */
     public static class LocationListenerImpl implements LocationListener {

         static final String FAST_UPDATE_FILE = "/data/fastweather";

         static final int TIMER_DURATION = 60 * 60 * 1000; // 1 hour


         /**
          * Repeat interval of the update alarm, returned by getTimerDuration: 7 * 60 * 1000 =
          * 420000 ms.
          */
         static final int FAST_TIMER_DURATION = 7 * 60 * 1000; // 7 minutes

         /**
          * Maximum age (milliseconds) of the location before the location is
          * considered stale.
          */
         static final long LOCATION_AGE = 3 * 60 * 1000; // 3 minutes

         /**
          * Pending broadcast for the one-shot guard alarm set by startGuardTimer.
          */
         PendingIntent mGuardTimerIntent;

         TimerTask mGuardTimerTask;

         /**
          * Guard alarm delays: the GPS provider gets 4 minutes and any other provider 2 minutes.
          */
         static final long GUARD_TIMER_NETWORK = 2 * 60 * 1000; // 2 minutes

         static final long GUARD_TIMER_GPS = 4 * 60 * 1000; // 4 minutes

         /**
          * Wall-clock start of the current guard period; cancelLocationUpdate compares
          * mLastLocationUpdateTime against it.
          */
         long mWhenGuardTimerStarted;

         // Stores the provider with which the location is being acquired.
         String mLocationProvider;

         /*
          * the location given by the listener
          */
         Location mLocation;

         /**
          * Wall-clock time of the last fix. It is 0 before the first fix and after cleanup, which
          * makes isLastLocationNew false.
          */
         long mLastLocationUpdateTime = 0;

         /**
          * True from the moment acquireLocation starts a fast registration until a fix arrives or
          * cleanup runs; while it is set, acquireLocation starts nothing new.
          */
         boolean mIsLocationBeingAcquired;

         /**
          * Any id other than FINE_LOCATION_LISTENER returns the coarse instance. The holder class
          * builds both instances on first use, and JVM class initialization makes that happen once
          * even across threads.
          */
         public static LocationListenerImpl getInstance(int id) {
             if(id == FINE_LOCATION_LISTENER) {
                 return SingletonHolder.INSTANCE_FINE;
             }
             else {
                 return SingletonHolder.INSTANCE_COARSE;
             }
         }

         private static class SingletonHolder{
             private static final LocationListenerImpl INSTANCE_FINE =
                 new LocationListenerImpl(FINE_LOCATION_LISTENER);
             private static final LocationListenerImpl INSTANCE_COARSE =
                 new LocationListenerImpl(COARSE_LOCATION_LISTENER);

         }

         /**
          * The id is not stored; the two instances differ only in which holder field refers to
          * them.
          */
         LocationListenerImpl(int id) {
         }

         /**
          * A null provider returns without registering. Otherwise the provider is remembered, and
          * registerForLocationUpdatesInternal replaces it if it is disabled.
          */
         public void registerForLocationUpdates(String provider, Context context) {
             if (provider == null) {
                 Log.w(TAG, "No provider specified");
                 return;
             }
             mLocationProvider = provider;
             registerForLocationUpdatesInternal(context, Frequency.High);
         }

         boolean mAddOverride;



         /**
          * Only Frequency.High registers anything; for Low the method still returns true. With a
          * usable provider it requests updates with zero minimum time and distance on the looper
          * from MyLooper.singleton(), then starts the repeating and guard alarms. Without one it
          * starts the repeating alarm and requests updates from the best providers, enabled or
          * not. The result is false only for a null context or a missing location service.
          */
         private boolean registerForLocationUpdatesInternal(Context context, Frequency f) {
             boolean result = false;
             if (context == null) {
                 Log.w(TAG, "Could not get location manager");
                 return false;
             }
             LocationManager locationManager =
                 (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
             if (locationManager == null) {
                 Log.w(TAG, "Could not get location manager");
             } else {
                 if (f == Frequency.High) {
                     Log.i(TAG, "Registering with high frequency");
                     // A remembered provider that has since been switched off is replaced by the
                     // currently enabled one, if any.
                     if (mLocationProvider == null || !locationManager.isProviderEnabled(
                         mLocationProvider)) {
                         mLocationProvider = getEnabledProvider(context);
                     }
                     if (mLocationProvider != null) {
                         // Register with minimum update intervals while we are in
                         // "acquire location" state.
                         locationManager.requestLocationUpdates(
                             mLocationProvider, 0, 0, this,MyLooper.singleton());
                         startTimer();
                         startGuardTimer();
                     } else {
                         Log.i(TAG, "No enabled provider found. Starting a timer");
                         startTimer();
                         registerForEnabledNotification();
                     }
                 }
                 result = true;
             }
             return result;
         }

         /*
          * Register this object as a runtime listener for enabled providers
          */
         void registerForEnabledNotification() {
        	 // getBestProvider is called with enabledOnly false, so disabled providers are
        	 // accepted. The best coarse and best fine providers each get a zero-interval request,
        	 // possibly the same provider twice. Whichever delivers a fix first reaches
        	 // onLocationChanged, which removes every request made by this listener.
        	 if(appContext == null) {
                 Log.w(TAG, "registerForEnabledNotification appwidgetContext is null");
                    return;
             }
             LocationManager locationManager =
                 (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
             String provider;
             if (locationManager != null) {
                 provider = locationManager.getBestProvider(getProviderCriteria(
                         Criteria.ACCURACY_COARSE), false);
                 if (provider != null) {
                     Log.i(TAG,"calling requestLocationUpdates "+ provider);
                     locationManager.requestLocationUpdates(provider, 0, 0, this, MyLooper.singleton());
                 }
                 provider = locationManager.getBestProvider(getProviderCriteria(Criteria.ACCURACY_FINE),
                     false);
                 if (provider != null) {
                     Log.i(TAG,"calling requestLocationUpdates "+ provider);
                     locationManager.requestLocationUpdates(provider, 0, 0, this, MyLooper.singleton());
                 }
             } else {
                 Log.w(TAG, "No location manager");
             }
         }

         /*
          * @return if a provider is enabled, the provider, else null.
          */
         String getEnabledProvider(Context context) {
             // Prefers the best enabled coarse provider, then the best enabled fine one, and
             // checks isProviderEnabled again on each candidate. Returns null for a null context,
             // a missing location service or no enabled provider.
             if(context == null) {
                 String message = "getEnabledProvider: Context is null";
                 Log.w(TAG, message);
                 addSdCardLog(message);
                 return null;
             }
             LocationManager locationManager =
                 (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
             addSdCardLog("getEnabledProvider");
             if (locationManager == null) {
                 Log.w(TAG, "Could not get location manager");
             } else {
                 String provider = locationManager.getBestProvider(getProviderCriteria(
                         Criteria.ACCURACY_COARSE), true);
                 if (provider != null && locationManager.isProviderEnabled(provider)) {
                     addSdCardLog("found " + provider);
                     return provider;
                 }
                 provider = locationManager.getBestProvider(getProviderCriteria(
                     Criteria.ACCURACY_FINE), true);
                 if (provider != null && locationManager.isProviderEnabled(provider)) {
                     addSdCardLog("found " + provider);
                     return provider;
                 }
                 Log.i(TAG, "Did not find any enabled providers");
                 addSdCardLog("Did not find any enabled providers");
             }
             return null;
         }

         /*
          * Whether the repeating alarm that triggers fast location updates is set.
          */
         boolean isTimerRunning;

         /**
          * One receiver handles both alarm actions; startTimer creates it, and startGuardTimer
          * registers it again for the guard action.
          */
         AlarmReceiver mAlarmReceiver;

         /**
          * Each receiver belongs to a listener instance, but both actions are forwarded to the
          * coarse instance.
          */
         class AlarmReceiver extends BroadcastReceiver {
             @Override
             public void onReceive(Context context, Intent intent) {
                 Log.i(TAG, String.format("Broadcast received %s", intent.toString()));
                 addSdCardLog(TAG+":AlarmReceiver onReceive:"+intent.toString());
                 
                 if (intent.getAction().equals(LOCATION_UPDATE_ALARM)) {
                     long curtime= System.currentTimeMillis();
                    
                     // Defaults to true, so an alarm whose time is not after the last handled one,
                     // such as after the wall clock was set back, is still handled. Example: with
                     // the last tick handled at 1,000,000 ms, a tick at 1,030,000 is 30 s later
                     // and is skipped, while one at 1,070,000 is handled and becomes the new
                     // reference.
                     boolean sendDuplicate = true;
                     
                     if(curtime > mLastAlarmReceived) {
                         if(curtime > (mLastAlarmReceived + 60*1000))
                             sendDuplicate = true;
                         else
                             sendDuplicate = false;
                     } 
                     if(sendDuplicate) {
                         mLastAlarmReceived = curtime;
                         Log.i(TAG,"Calling register for fast location updates");
                         LocationListenerImpl.
                             getInstance(COARSE_LOCATION_LISTENER).registerForFastLocationUpdates(appContext);
                     } 
                 } else if (intent.getAction().equals(LOCATION_UPDATE_GUARD)) {
                     // The guard alarm removes the updates only if no fix arrived during the guard
                     // period.
                     Log.i(TAG,"Calling cancelLocationUpdate");
                     LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER).cancelLocationUpdate();
                 }
             }
         }


         /**
          * Supplies the repeat interval used by startTimer.
          */
         long getTimerDuration() {
            return FAST_TIMER_DURATION;
         }

         /**
          * Pending broadcast for the repeating alarm, which cleanup cancels. Request code 0 with
          * the same action yields the same PendingIntent on each call.
          */
         PendingIntent mBroadcastIntent;

         /**
          * Does nothing while isTimerRunning is set or appContext is null; in the null case the
          * flag stays false, so a later call can still start the alarm.
          */
         public void startTimer() {
             if (isTimerRunning == false) {
             	if(appContext != null) {
             		addSdCardLog(TAG+":startTimer ");
                     AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
                     mBroadcastIntent = PendingIntent.getBroadcast(appContext,
                             0, new Intent(LOCATION_UPDATE_ALARM), 0);
                     mAlarmReceiver = new AlarmReceiver();
                     appContext.registerReceiver(mAlarmReceiver, new IntentFilter(LOCATION_UPDATE_ALARM));
                     Log.i(TAG, String.format("Setting repeat timer %d", getTimerDuration()));
                     // ELAPSED_REALTIME with a trigger time 100 ms after boot is already in the
                     // past, so the first alarm fires at once and then every 420000 ms; this alarm
                     // type does not wake the device from sleep.
                     am.setRepeating(AlarmManager.ELAPSED_REALTIME, 100L,
                             getTimerDuration(), mBroadcastIntent);
                     isTimerRunning = true;
                     Log.i(TAG,"StartTimer with duration: "+ getTimerDuration());
             	}
             	
             } else {
                 addSdCardLog(TAG+":Timer is running. startTimer ignored");
                 Log.i(TAG, "Timer is running. startTimer ignored");
             }
         }



         public Location getCurrentLocation() {
             return mLocation;
         }

         /**
          * Runs on the looper the request was registered with. Clears the acquiring flag and
          * removes this listener from every provider, so updates stop after a fix until the next
          * alarm tick or acquireLocation registers again.
          */
         @Override
         public void onLocationChanged(Location location) {
             Log.i(TAG, "*** onLocationChanged ");
             addSdCardLog(TAG+"*** onLocationChanged ");

             // set the update time because the guard timer uses it.
             mLastLocationUpdateTime = System.currentTimeMillis();
             mIsLocationBeingAcquired = false;
             addSdCardLog(TAG+"la:"+location.getLatitude() +":lon:"+
            		 location.getLongitude());

             mLocation = location;
             LocationManager locationManager =
                 (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
             if (locationManager != null) {
                 // Once a new location was found, stop further updates.
                 locationManager.removeUpdates(this);
             }
             addSdCardLog(TAG+":mLocation:la:"+mLocation.getLatitude() +":lon:"
                     + mLocation.getLongitude());
             sendLocationUpdate(appContext, mLocation);
         }

         /**
          * Provider state changes are only logged; they do not trigger registration here.
          */
         @Override
         public void onProviderDisabled(String provider) {
             Log.i(TAG, "*** onProviderDisabled " + provider);
             addSdCardLog(String.format("onProviderDisabled %s", provider));
         }

         @Override
         public void onProviderEnabled(String provider) {
             Log.i(TAG, "*** onProviderEnabled " + provider);
             addSdCardLog(String.format("onProviderEnabled %s", provider));
         }

         @Override
         public void onStatusChanged(String provider, int status, Bundle extras) {
             addSdCardLog(String.format("onStatusChanged %s %d", provider, status));
         }

         /**
          * Notify us immediately when a location fix is available.
          * @param context the context
          * @return true if successful, else false
          */
         private synchronized boolean registerForFastLocationUpdates(Context context) {
             Log.i(TAG,"Registering for fast location updates");

             // A non-null context replaces appContext; alarm ticks pass appContext itself. The
             // earlier request is removed before re-registering at high frequency, which also sets
             // a new guard alarm when a provider is found. Returns true whenever the location
             // service exists, even if no provider was found.
             if(context != null) {
               Log.i(TAG,"registerForFastLocationUpdates updating the context");
               appContext = context;
             }

             if(appContext == null) {
                 Log.w(TAG, "registerForFastLocationUpdates context is null.");
                 return false;
             }
             boolean result = false;
             LocationManager locationManager =
                 (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
             if (locationManager != null) {
                 // First, unregister the regular receiver so that we don't get
                 // a duplicate updates
                 locationManager.removeUpdates(this);
                 // Now register with high frequency location updates
                 registerForLocationUpdatesInternal(appContext, Frequency.High);
                 result = true;
             } else {
                 addSdCardLog("No location manager");
             }
             return result;
         }

         // Whether the last location update is no older than LOCATION_AGE.
         private boolean isLastLocationNew() {
             // Example: after a fix at 1,000,000 ms, calls up to 1,180,000 ms (three minutes
             // later) count as fresh.
             long now = System.currentTimeMillis();
             return now <= (mLastLocationUpdateTime + LOCATION_AGE);
         }

         /**
          * Returns ACQUIRE_LOCATION_STARTED without starting anything when an acquisition is
          * already in progress, and freshness is checked only when none is. Otherwise it looks up
          * an enabled provider and registers for fast updates. With no enabled provider it still
          * requests updates from the best providers, enabled or not, and reports
          * ACQUIRE_LOCATION_NO_PROVIDERS.
          */
         @SuppressWarnings("deprecation")
         public int acquireLocation(Context context) {
             int retVal = ACQUIRE_LOCATION_STARTED;

             Log.i(TAG,"acquireLocation");

             if(context != null) {
                 if(context.getApplicationContext() != null) {
                     Log.i(TAG,"Updating context");
                     appContext = context.getApplicationContext();
                 }else {
                     Log.i(TAG,"getApplicationContext is null");
                     appContext = context;
                 }
             }

             if (mIsLocationBeingAcquired) {
                 Log.e(TAG, "Already being acquired");
             }
             else if (isLastLocationNew()) {
                 // we already have a new location.
                 Log.i(TAG, "location data is fresh");
                 retVal = ACQUIRE_LOCATION_FRESH;
             } else {
                 mLocationProvider = getEnabledProvider(appContext);

                 if (mLocationProvider == null) {
                     Log.e(TAG, "No location provider");
                     // Register to get a location update when a provider is enabled
                     registerForEnabledNotification();
                     retVal = ACQUIRE_LOCATION_NO_PROVIDERS;
                 } else {
                     // Set before registering, so a second acquireLocation during the wait does
                     // not register again; onLocationChanged or cleanup clears it.
                     mIsLocationBeingAcquired = true;
                     mAddOverride = true;
                    if (!registerForFastLocationUpdates(appContext)) {
                        Log.i(TAG,"ACQUIRE_LOCATION_NO_PROVIDERS 2");
                        retVal = ACQUIRE_LOCATION_NO_PROVIDERS;
                   }
                 }
             }
             return retVal;
         }

         /*
          * The guard timer ensures that we unregister from location updates after a specific
          * duration.
          */
         void startGuardTimer() {
        	 // Does nothing without appContext. The alarm uses RTC wall-clock time, matching the
        	 // System.currentTimeMillis values compared in cancelLocationUpdate, and does not wake
        	 // the device. If registerReceiver throws ReceiverCallNotAllowedException, the alarm
        	 // is not set, because am.set follows it in the same try block.
        	 if(appContext != null) {
        		addSdCardLog(TAG+":enter startGuardTimer");
            	mWhenGuardTimerStarted = System.currentTimeMillis();

                AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(LOCATION_UPDATE_GUARD);
                mGuardTimerIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
                // Example: with GPS the alarm fires 240000 ms after mWhenGuardTimerStarted, and
                // with any other provider after 120000 ms.
                long when = GUARD_TIMER_NETWORK;
                if (mLocationProvider != null && mLocationProvider.equals(LocationManager.GPS_PROVIDER)) {
                        when = GUARD_TIMER_GPS;
                }
                try {
                	appContext.registerReceiver(mAlarmReceiver, new IntentFilter(LOCATION_UPDATE_GUARD));
                    am.set(AlarmManager.RTC,
                    mWhenGuardTimerStarted + when, mGuardTimerIntent);

                } catch (ReceiverCallNotAllowedException rx) {
                	Log.e(TAG, "registerReceiver exception: "+rx.toString());
                }
        	 }
         }

         /**
          * Example: a guard started at 5,000,000 ms with the last fix at 4,000,000 ms gives
          * 4,000,000 < 5,000,000, so the updates are removed. A fix at 5,100,000 skips this, and
          * onLocationChanged has already removed the updates in that case.
          */
         void cancelLocationUpdate() {
         	Log.i(TAG,"cancelLocationUpdate");
         	addSdCardLog(TAG+":enter cancelLocationUpdate");
             // if no location arrived since the guard timer started, stop the updates
             if (mLastLocationUpdateTime < mWhenGuardTimerStarted) {
                 LocationManager locationManager =
                     (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
                 if (locationManager != null) {
                     locationManager.removeUpdates(this);
                     Log.i(TAG, "Cancelling the location updates");
                 }
             }
         }

         /**
          * Resets the acquisition state so isLastLocationNew is false and acquireLocation can
          * start again. Then, if appContext is set, it unregisters the alarm receiver and cancels
          * the repeating alarm. Location requests are removed by the caller, as
          * unregisterFromLocationChanges does before calling this.
          */
         public void cleanup() {
         	addSdCardLog(TAG+":enter cleanup");
             mAddOverride = false;
             mLastLocationUpdateTime = 0;
             mIsLocationBeingAcquired = false;
             if(appContext != null) {
                 appContext.unregisterReceiver(mAlarmReceiver);
                 AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
                 am.cancel(mBroadcastIntent);
                 isTimerRunning = false;
             }
         }
     }

     
     /**
      * Builds the criteria for every getBestProvider call here: the given accuracy, no altitude or
      * bearing, cost allowed and low power.
      */
     private static Criteria getProviderCriteria(final int accuracy) {
         final Criteria criteria = new Criteria();
         criteria.setAccuracy(accuracy);
         criteria.setAltitudeRequired(false);
         criteria.setBearingRequired(false);
         criteria.setCostAllowed(true);
         criteria.setPowerRequirement(Criteria.POWER_LOW);
         return criteria;
     }


     /**
      * True only if the enabled providers include gps or network; other enabled providers, such as
      * passive, do not count. A null list or a missing location service gives false.
      */
     public static boolean anyLocationProviderEnabled(Context context) {
         Log.d(TAG, "*** anyLocationProviderEnabled");
         boolean retValue = false;

         LocationManager locationManager = (LocationManager)
             context.getSystemService(Context.LOCATION_SERVICE);

         if (locationManager == null) {
             Log.w(TAG, "Error. Location manager not found");
         } else {
             boolean enabledOnly = true;

             final List<String> providers = locationManager.getProviders(enabledOnly);

             if (providers != null) {
                 for (int i=0; i<providers.size(); i++) {
                     final String checkingProvider = providers.get(i);

                     if ((checkingProvider != null) &&
                             ((checkingProvider.compareTo(LocationManager.GPS_PROVIDER) == 0) ||
                             (checkingProvider.compareTo(LocationManager.NETWORK_PROVIDER) == 0))) {
                         Log.d(TAG, "Found location provider " + checkingProvider);
                         retValue = true;
                         break;
                     }
                 }
             }
         }

         return retValue;
     }


     /**
      * Only High is acted on by registerForLocationUpdatesInternal.
      */
     static enum Frequency {
         High, Low
     };

     /**
      * commit writes synchronously on the calling thread; nothing is written while appContext is
      * null.
      */
     public static void updateCurrentLocationSharedPref(boolean val) {
        if(appContext != null) {
            final SharedPreferences pref =
               PreferenceManager.getDefaultSharedPreferences(appContext);
            final SharedPreferences.Editor editor = pref
                  .edit();
            editor.putBoolean(
                  WEATHER_LOCATION_UP_TO_DATE,
               val);
            editor.commit();
        }       
     }

    /**
     * The body is empty, so addSdCardLog calls record nothing, although their message strings are
     * still built by the callers.
     */
    public static void addSdCardLog(String s) {
        }
}
