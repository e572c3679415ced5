/*
 * Drives an office screen that shows a clock, a menu button and a weather forecast, and dims the
 * window after a period without touches. A 30-second AlarmManager alarm is delivered to a receiver
 * registered on the activity; when it fires, the state moves from active to inactive, which dims
 * the window and stops the timer. While the screen is dimmed, a press on the dim curtain returns
 * it to active and restarts the timer; any other touch restarts the countdown. Weather data is
 * read from the forecast database on a background thread, stored under a lock, and handed to a
 * handler for display. Fetches run on resume and whenever either weather update broadcast arrives.
 * initCommonView must run on the layout before dimming or forecast display can take effect.
 */
package com.motorola.smartmode.common;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.motorola.smartmode.R;
import com.motorola.smartmode.weather.activity.ForecastDbHelper;
import com.motorola.smartmode.weather.provider.WeatherModel;

public class OfficeModeBaseFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Delay in milliseconds from arming the monitor to the inactivity alarm; 30*1000 = 30000 ms,
     * added to SystemClock.elapsedRealtime() when the alarm is set.
     */
    private static final Integer OFFICE_MODE_STATE_MONITOR_TIME_INTERVAL = 30*1000; //30 secs

    protected DigitalClockRenderer mDigitalClockView;
    protected View mBtnMenu;
    private View mDimCurtain;
    protected DeskDock mDockActivity;

    /**
     * True while the window is dimmed. stateTransition sets it before calling doDim, which reads
     * it to pick the dim or undim branch. The curtain touch listener reads it to decide whether a
     * press wakes the screen.
     */
    private boolean mDimmed = false;
    private AlarmManager mAlarmManager;
    /**
     * Guards startStateMonitorTimer so repeated calls do not register a second receiver or replace
     * the pending alarm; clearStateMonitorTimer resets it first thing.
     */
    private boolean mIsStateTimerRunning = false;
    private PendingIntent mStateTimerBroadcastIntent = null;
    private AlarmReceiver mStateTimerAlarmReceiver = null;
    // 10 = active, 11 = inactive, 12 = none
    private int mOfficeModeState = 12;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Log.d("OfficeModeBaseFragment", "onCreate()");
        // The hosting activity must be a DeskDock, or the cast throws ClassCastException; the
        // activity and its AlarmManager are kept for the timer and dimming methods.
        mDockActivity = (DeskDock) getActivity();
        mAlarmManager = (AlarmManager) mDockActivity.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("OfficeModeBaseFragment", "onResume()");

        // Fetch from DB and show
        fetchDataFromDBLocked();

        // Register for weather data change
        IntentFilter iFilter = new IntentFilter();
        // Both actions lead the receiver to refetch. Because registration is on the application
        // context, onPause unregisters on that same context.
        iFilter.addAction("com.motorola.smartmode.weather.UPDATE_WEATHER_CARDS");
        iFilter.addAction("com.motorola.smartmode.weather.UPDATE_TOP_FORECASTS");
        getActivity().getApplicationContext().registerReceiver(mWeatherUpdateReceiver, iFilter);

        // Re-apply the current office mode state
        stateTransition(mOfficeModeState);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.v("OfficeModeBaseFragment", " --> onPause");
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged and ignored here.
        try {
            if (null != mWeatherUpdateReceiver) {
                getActivity().getApplicationContext().unregisterReceiver(mWeatherUpdateReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.e("OfficeModeBaseFragment", "unregisterReceiver failed");
        }

        // cancel the timer for office mode state monitor
        clearStateMonitorTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("OfficeModeBaseFragment", "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("OfficeModeBaseFragment", "onDestroy()");
        // These views stay null if initCommonView never ran on a layout containing them.
        if (mDigitalClockView != null) {
            mDigitalClockView.onDestroy();
        }
        if (mForcastView != null) {
            mForcastView.onDestroy();
        }

        // cancel the timer for office mode state monitor
        clearStateMonitorTimer();
    }

    /**
     * Returns no view here; initCommonView expects a layout that holds the clock, dim curtain,
     * menu and forecast container ids.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("OfficeModeBaseFragment", "onCreateView() start");
        return null;
    }

    /**
     * Each call starts a new thread running weatherTask. Overlapping runs are serialized by mLock
     * inside the task, and the last one to finish leaves its data in mWeatherData.
     */
    protected void fetchDataFromDBLocked() {
        new Thread(weatherTask).start();
    }

    /**
     * Reads the temperature unit preference, stored as a string, and returns it as an int. A
     * missing preference or context yields 0; a stored value that is not a decimal integer makes
     * parseInt throw NumberFormatException.
     */
    protected int loadWeatherSetting() {
        int unit = 0;
        Context context = mDockActivity.getApplicationContext();
        if (null != context) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref != null) {
                unit = Integer.parseInt(pref.getString("unit_list_preference", "0"));
            }
        }
        return unit;
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        // Only the forecast container and the menu button register this listener, so other ids
        // fall to the default and are ignored.
        switch (viewId) {
            case R.id.forecast_container:
                handleClickWeatherView(v);
                break;
            case R.id.menu:
                DeskDock.launchDockSettings(mDockActivity);
                break;
            default:
                break;
        }
    }

    protected void initCommonView(View view) {
        Log.d("OfficeModeBaseFragment", "initCommonView() start");

        // The clock, curtain and menu lookups are not null-checked, so the layout must contain
        // these ids; only the forecast container is optional.
        mDigitalClockView = view.findViewById(R.id.desk_digital_clock);

        mDimCurtain = view.findViewById(R.id.dim_curtain);
        mDimCurtain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a press that starts a gesture wakes a dimmed screen. Every other touch, and
                // every touch while undimmed, only restarts the 30-second countdown.
                if (mDimmed && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                    Log.d("OfficeModeBaseFragment", " ==> onTouch() of dim curtain.");
                    mOfficeModeState = 10;
                    stateTransition(mOfficeModeState);
                } else {
                    resetStateMonitorTimer();
                }
                // Returning false leaves the event unconsumed by this listener, so the curtain's
                // own touch handling still runs.
                return false;
            }
        });

        mBtnMenu = view.findViewById(R.id.menu);
        mBtnMenu.setOnClickListener(this);

        createWeatherView(view);
    }

    /**
     * Arms a one-shot alarm 30 seconds of elapsed realtime ahead, broadcasting the monitor action
     * to a fresh AlarmReceiver. Does nothing if the timer is already running or if onCreate
     * obtained no AlarmManager.
     */
    public void startStateMonitorTimer() {
        if (!mIsStateTimerRunning) {
            if (null == mAlarmManager) {
                Log.d("OfficeModeBaseFragment", "startStateMonitorTimer() mAlarmManager is null");
            } else {
                // Create Broadcast Intent
                Intent intent = new Intent("com.motorola.smartmode.OFFICE_MODE_STATE_MONITOR_TIMER_EVT");
                mStateTimerBroadcastIntent = PendingIntent.getBroadcast(mDockActivity, 0, intent, 0);
                mStateTimerAlarmReceiver = new AlarmReceiver();
                // The receiver is registered before the alarm is set, so a listener exists when
                // the broadcast arrives. ELAPSED_REALTIME does not wake the device, so a sleeping
                // device gets the alarm at its next wake.
                mDockActivity.registerReceiver(mStateTimerAlarmReceiver,
                        new IntentFilter(
                                "com.motorola.smartmode.OFFICE_MODE_STATE_MONITOR_TIMER_EVT"));
                // Set the timer
                mAlarmManager.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() +
                        OFFICE_MODE_STATE_MONITOR_TIME_INTERVAL,
                        mStateTimerBroadcastIntent);
                mIsStateTimerRunning = true;
            }
        }
    }

    /**
     * Each field is nulled once released, so the repeated calls from onPause, onDestroy and state
     * changes skip work already done.
     */
    public void clearStateMonitorTimer() {
        mIsStateTimerRunning = false;
        if (mStateTimerAlarmReceiver != null) {
            mDockActivity.unregisterReceiver(mStateTimerAlarmReceiver);
            mStateTimerAlarmReceiver = null;
        }

        if (mStateTimerBroadcastIntent != null) {
            AlarmManager am = (AlarmManager) mDockActivity.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(mStateTimerBroadcastIntent);
                mStateTimerBroadcastIntent = null;
            }
        }
    }

    /**
     * Cancels and rearms, which pushes the inactivity deadline to 30 seconds after now; this runs
     * on each curtain touch that does not wake the screen.
     */
    public void resetStateMonitorTimer() {
        clearStateMonitorTimer();
        startStateMonitorTimer();
    }

    /**
     * Records newState and applies it: 10 undims and arms the monitor, 11 dims and stops it, 12
     * stops it and leaves dimming as is. Any other value is stored but has no effect.
     */
    public void stateTransition(int newState) {
        Log.d("OfficeModeBaseFragment", "stateTransition() new state=" + newState);

        mOfficeModeState = newState;
        switch (newState) {
            case 10:
                Log.d("OfficeModeBaseFragment",
                        "stateTransition(), handle OFFICE_MODE_STATE_ACTIVE");

                // Set dim off
                mDimmed = false;
                // doDim reads mDimmed, so mDimmed must be assigned before this call.
                doDim(true);

                // Start the state monitor timer
                startStateMonitorTimer();
                break;
            case 11:
                Log.d("OfficeModeBaseFragment",
                        "stateTransition(), handle OFFICE_MODE_STATE_INACTIVE");

                // Set dim on
                mDimmed = true;
                doDim(true);

                // Clear the state monitor timer
                clearStateMonitorTimer();
                break;
            case 12:
                Log.d("OfficeModeBaseFragment", "stateTransition(), handle OFFICE_MODE_STATE_NONE");

                // Just clear the state monitor timer, do not change dim
                clearStateMonitorTimer();
                break;
        }
    }

    /**
     * Both branches add FLAG_LAYOUT_IN_SCREEN and FLAG_DIM_BEHIND and clear FLAG_FULLSCREEN. They
     * then set dimAmount and buttonBrightness and animate the curtain; isAnimated picks the
     * dimin/dimout animation over its _immd counterpart. Nothing happens until initCommonView has
     * found the curtain.
     */
    protected void doDim(boolean isAnimated) {
        if (mDimCurtain == null) {
            Log.d("OfficeModeBaseFragment", "doDim() mDimCurtain is null.");
        } else {
            Log.d("OfficeModeBaseFragment", "office mode - doDim() start.");
            Window win = mDockActivity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            winParams.flags |= android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            if (mDimmed) {
                //turn the button backlight off and dim the window
                winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                winParams.buttonBrightness = 0.0f;
                winParams.dimAmount = 0.9f; // amount of dimming.
                Animation anim = AnimationUtils.loadAnimation(
                    mDockActivity, isAnimated ? R.anim.dimin : R.anim.dimin_immd);
                if (anim != null) {
                    mDimCurtain.startAnimation(anim);
                }
            } else {
                //restore the default button backlight and remove dimming
                winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                winParams.dimAmount = 0.f; // amount of dimming.
                // A negative button brightness hands the backlight back to the system default.
                winParams.buttonBrightness = -1.0f;
                Animation anim = AnimationUtils.loadAnimation(
                    mDockActivity, isAnimated ? R.anim.dimout : R.anim.dimout_immd);
                if (anim != null) {
                    mDimCurtain.startAnimation(anim);
                }
            }
            // Changes to the attributes object take effect only once they are passed back to the
            // window.
            win.setAttributes(winParams);
        }
    }

    /**
     * Example: setCurrentState(11) stores 11 without dimming, and setCurrentState(5) stores 12.
     */
    public void setCurrentState(int newState) {
        // Overwrite the current office mode state, just set the current state
        // to newState. No state transition will be triggered.
        if (newState >= 10 &&
                newState <= 12) {
            mOfficeModeState = newState;
        } else {
            mOfficeModeState = 12;
        }
    }

    public int getCurrentState() {
        return mOfficeModeState;
    }

    /**
     * Handles the 30-second alarm broadcast by moving to state 11. That dims the window and,
     * through clearStateMonitorTimer, unregisters this receiver from inside its own onReceive.
     */
    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if ("com.motorola.smartmode.OFFICE_MODE_STATE_MONITOR_TIMER_EVT".equals(action)) {
                mOfficeModeState = 11;
                stateTransition(mOfficeModeState);
            }
        }
    }

    // Common weather view manipulate utilities and variable

    DockWeatherView mForcastView;
    /**
     * Latest fetched forecast, or null when the database has none. weatherTask's background thread
     * writes it and mWeatherHandler reads it, both under mLock.
     */
    WeatherData mWeatherData;
    private final Object mLock = new Object();
    private Runnable weatherTask = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                WeatherModel topForecast = ForecastDbHelper
                        .getTopCityForecast(mDockActivity.getApplicationContext());
                int unit = loadWeatherSetting();

                if (topForecast == null) {
                    mWeatherData = null;
                } else {
                    mWeatherData = new WeatherData(topForecast, unit);
                }
            }

            // Update weather view
            mWeatherHandler.removeMessages(MSG_UPDATE_WEATHER);
            // Removing pending messages first collapses several quick fetches into one redraw with
            // the newest data.
            mWeatherHandler.sendEmptyMessage(MSG_UPDATE_WEATHER);
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so refetches are triggered only while
     * the fragment is resumed.
     */
    private BroadcastReceiver mWeatherUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("OfficeModeBaseFragment", "mUpdateReceiver:ACTION_UPDATE_WEATHER_CARDS");
            String action = intent.getAction();
            if ("com.motorola.smartmode.weather.UPDATE_WEATHER_CARDS".equals(action) ||
                "com.motorola.smartmode.weather.UPDATE_TOP_FORECASTS".equals(action)) {
                fetchDataFromDBLocked();
            }
        }
    };

    // weather message handler
    private static final int MSG_UPDATE_WEATHER = 10;

    /**
     * The no-argument constructor binds this handler to the looper of the thread that constructs
     * the fragment, so display work posted from the background fetch runs there.
     */
    private Handler mWeatherHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_WEATHER:
                    Log.d("OfficeModeBaseFragment", "MSG_UPDATE_WEATHER received");
                    if (mForcastView != null) {
                        // Holds mLock so a concurrent fetch cannot replace mWeatherData between
                        // the null check and the reads.
                        synchronized (mLock) {
                            if (mWeatherData != null) {
                                mForcastView.addWeatherForcast(mWeatherData.getData(),
                                        mWeatherData.getUnit());
                                mForcastView.displayForcast();
                            } else {
                                Log.d("OfficeModeBaseFragment", "we got a null mWeatherData");
                                // With no data, the forecast is cleared rather than left showing
                                // older values.
                                mForcastView.clearWeatherForcast();
                                mForcastView.displayForcast();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    protected void handleClickWeatherView(View v) {
        // setAction below replaces ACTION_MAIN, so the intent resolves by the weather action.
        // FLAG_ACTIVITY_SINGLE_TOP reuses the target activity if it is already on top.
        Intent in = new Intent(Intent.ACTION_MAIN);
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.setAction("com.motorola.smartmode.weather.action.START_WEATHER_APPLICATION");
        startActivity(in);
    }

    private void createWeatherView(View view) {
        Log.d("OfficeModeBaseFragment", "createWeatherView().");

        // When the forecast container is absent, clicks and weather updates have no view and are
        // skipped.
        mForcastView = view.findViewById(R.id.forecast_container);
        if (mForcastView != null) {
            Log.d("OfficeModeBaseFragment", "mForcastView() isn't null.");
            mForcastView.setOnClickListener(this);
        }
    }

    /**
     * Pairs a forecast with the unit read at fetch time, so the handler renders both from one
     * snapshot.
     */
    private class WeatherData {
        private WeatherModel data;
        private int unit;

        public WeatherData(WeatherModel data, int unit) {
            this.data = data;
            this.unit = unit;
        }

        public WeatherModel getData() {
            return data;
        }

        public int getUnit() {
            return unit;
        }
    }
}
