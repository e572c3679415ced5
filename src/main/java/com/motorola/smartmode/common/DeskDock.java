/*
 * Runs a two-page dock screen whose swipe pager shows the bedside fragment on page 0 and the
 * office fragment on page 1, reopens the page saved at the last destroy, and moves both fragments
 * to new states whenever a page is selected. While resumed with the screen on, a Timer fires every
 * 3 seconds and posts to a main-thread Handler, which compares the latest light-sensor reading
 * with on and off thresholds and, on a change, switches the window between a very dim night
 * brightness and the brightness from system settings. onCreate also starts a CalendarManager and
 * registers a dock and screen event receiver plus a battery receiver; onDestroy stops the calendar
 * manager, saves the page and unregisters both receivers. Subclasses skip this setup, and the null
 * mPager makes onResume, onDestroy and onKeyUp skip their work too.
 */
package com.motorola.smartmode.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.motorola.smartmode.R;
import com.motorola.smartmode.bedsidedock.BedsideFragment;
import com.motorola.smartmode.speakerphonedock.OfficeFragment;

import java.util.Timer;
import java.util.TimerTask;

public class DeskDock extends Activity {
    DockFragmentStatePagerAdapter mAdapter;
    ViewPager mPager;
    public CalendarManager mCalendarManager;
    /**
     * Null until registerBatteryReceiver runs; onDestroy unregisters it only when set.
     */
    private BroadcastReceiver mBatteryReceiver = null;

    public SharedPreferences mDockSharedPrefs;

    private SensorManager mSensorManager;
    private Sensor mLightSensor;
    /**
     * Last light reading in lux, truncated to int and clamped to 0..500 by checkNightMode; the
     * starting 500 counts as bright, so night mode stays off until a sensor event reports 5 lux or
     * less.
     */
    private int mLightSensorValue = 500;
    /**
     * Milliseconds, used as both the first delay and the period of the night-mode timer, so a
     * check runs 3 s after start and every 3 s after that.
     */
    private static final Integer NIGHT_MODE_MONITOR_TIME_INTERVAL = 3000;
    /**
     * Null whenever checks are stopped; stopNightModeTimer relies on that to know whether the
     * light sensor is registered.
     */
    private Timer mNightModeTimer = null;
    private TimerTask mNightModeTimerTask = null;
    /**
     * Changed only by checkNightMode; setNightMode applies the brightness that matches it.
     */
    private boolean mIsInNightMode = false;
    /**
     * Read from FirstTimeStartDeskDock with a default of true, so the tutorial opens whenever that
     * key is absent.
     */
    private boolean mIsFirstTimeStart = true;
    private DockEventReceiver mDockEventReceiver = null;
    private IntentFilter mDockEventFilter = null;

    /**
     * Static so the static pager adapter's getItem can return them; every instance of the activity
     * shares and overwrites the same pair.
     */
    private static BedsideFragment mBedsideFragment;
    private static OfficeFragment mOfficeFragment;
    private Fragment mCurDockFragment;
    /**
     * Page in view, 0 for bedside and 1 for office; loaded from and saved to DeskDockLastPage.
     */
    private int mCurrentPage;

    private SharedPreferences hideDeclinedPref;
    /**
     * Calendar dock preference as last read; onResume compares the stored value against it to
     * notice a change made while the activity was away.
     */
    private boolean nextEventUpdatedRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The older dock screens that extend this one set up their own screen, receivers and
        // timers; mPager stays null for them and the other callbacks skip this screen's work.
        if (getClass() != DeskDock.class) {
            return;
        }

        Log.d("DeskDock", "onCreate() start");
        mDockSharedPrefs = getSharedPreferences("DeskDockSharedPref", MODE_PRIVATE);
        // A missing key gives 0, so a first launch opens the bedside page.
        mCurrentPage = mDockSharedPrefs.getInt("DeskDockLastPage", 0);

        // After recreation the fragment manager restores both fragments; the pager adapter added
        // them without these tags, so the look-ups find nothing (the manifest keeps docking and
        // rotation from recreating the activity).
        if (savedInstanceState != null) {
            mBedsideFragment = (BedsideFragment)
                    getFragmentManager().findFragmentByTag("Bedside");
            mOfficeFragment = (OfficeFragment)
                    getFragmentManager().findFragmentByTag("Office");
        } else {
            // The pager adapter adds them when it shows their pages.
            mBedsideFragment = new BedsideFragment();
            mOfficeFragment = new OfficeFragment();
        }

        setContentView(R.layout.deskdock);
        mAdapter = new DockFragmentStatePagerAdapter(getFragmentManager());
        mPager = this.findViewById(R.id.deskdock_viewpager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new DockPageChangeListener());
        mPager.setCurrentItem(mCurrentPage);

        // Only the opening page's fragment gets a starting state, office 10 on page 1 or bedside 0
        // on page 0; the other fragment is left untouched here.
        initDockModeState();

        hideDeclinedPref = getSharedPreferences("com.android.calendar_preferences_dock", MODE_PRIVATE);
        if (hideDeclinedPref != null) {
            // The key has the same name as the preference file; a missing key reads as false.
            nextEventUpdatedRequired = hideDeclinedPref.getBoolean("com.android.calendar_preferences_dock", false);
        }
        mCalendarManager = new CalendarManager(this);
        mCalendarManager.start();
        mDockEventReceiver = new DockEventReceiver();
        mDockEventFilter = new IntentFilter("com.motorola.bedsidedock.BRIGHTNESS_UPDATE_EVT");
        mDockEventFilter.addAction(Intent.ACTION_DOCK_EVENT);
        mDockEventFilter.addAction("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED");
        mDockEventFilter.addAction(Intent.ACTION_DATE_CHANGED);
        mDockEventFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mDockEventFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mDockEventReceiver, mDockEventFilter);
        registerBatteryReceiver();
        Thread initNightModeHandleThread = new Thread() {
            @Override
            public void run() {
                // Runs one check off the main thread right after creation; the sensor is not yet
                // registered, so the value is still 500 and night mode stays off with nothing
                // applied.
                checkNightMode();
            }
        };
        initNightModeHandleThread.start();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Without a light sensor mLightSensor stays null, enableLightSensor does nothing, the
        // reading stays 500 and night mode never turns on.
        if (mSensorManager != null && !mSensorManager.getSensorList(Sensor.TYPE_LIGHT).isEmpty()) {
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }

        // Lets the dock screen show over the keyguard and turn the screen on when it appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        mIsFirstTimeStart = mDockSharedPrefs.getBoolean("FirstTimeStartDeskDock", true);
        if (mIsFirstTimeStart) {
            // Opens the tutorial in a new task on top of this screen.
            showTutorialActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPager == null) {
            return;
        }
        Log.d("DeskDock", "onResume() start");

        // When the calendar preference changed while the activity was away, a new CalendarManager
        // is started with it. Its load also redraws the earlier one, which stays started: the
        // pages handed their next-event and agenda views to that one.
        if (hideDeclinedPref != null) {
            if (nextEventUpdatedRequired != hideDeclinedPref.getBoolean(
                    "com.android.calendar_preferences_dock", false)) {
                nextEventUpdatedRequired = hideDeclinedPref.getBoolean(
                        "com.android.calendar_preferences_dock", false);
                mCalendarManager = new CalendarManager(this);
                mCalendarManager.start();
            }
        }

        debugPrintModeState();
        // Applies the current mode's brightness at once, then starts the 3 s checks that may
        // change it.
        setNightMode();
        setNightModeTimer(NIGHT_MODE_MONITOR_TIME_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("DeskDock", "onPause() start");
        debugPrintModeState();
        // Stops the checks and, with them, the light sensor; onResume starts both again.
        stopNightModeTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPager == null) {
            return;
        }
        Log.d("DeskDock", "onDestroy() start");

        mCalendarManager.stop();

        SharedPreferences.Editor editor = mDockSharedPrefs.edit();
        editor.putInt("DeskDockLastPage", mCurrentPage);
        // apply writes in the background; the next onCreate reads the page back.
        editor.apply();

        if (mDockEventReceiver != null) {
            unregisterReceiver(mDockEventReceiver);
        }

        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
        }

        stopNightModeTimer();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mPager == null) {
            return super.onKeyUp(keyCode, event);
        }
        int currentItem = mPager.getCurrentItem();
        Log.d("DeskDock", "onKeyUp() start. currentItem=" + currentItem);
        // page 0 is bedside, page 1 is office
        if (currentItem == 0) {
            mCurDockFragment = mBedsideFragment;
        } else {
            mCurDockFragment = mOfficeFragment;
        }
        return super.onKeyUp(keyCode, event);
    }

    private class DockPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            Log.d("DeskDock", "onPageSelected() position=" + position);
            // Set before switchDockModeState, which reads it to pick the transitions.
            mCurrentPage = position;

            switchDockModeState();
        }
    }

    public static class DockFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        public DockFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two pages; the positions match the values stored in DeskDockLastPage.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Log.d("DeskDock", "DockFragmentStatePagerAdapter() getItem(). position="+position);
            // Returns the shared static instances instead of building new ones; any position other
            // than 0 gives the office fragment.
            return ((position == 0) ? mBedsideFragment : mOfficeFragment);
        }
    }

    private void switchDockModeState() {
        if (mBedsideFragment != null && mOfficeFragment != null) {
            // The fragment being left is moved first: page 1 sends bedside to 2 then office to 10,
            // page 0 sends office to 12 then bedside to 0, and any other page changes nothing.
            if (mCurrentPage == 1) {
                mBedsideFragment.stateTransition(2);
                mOfficeFragment.stateTransition(10);
            } else if (mCurrentPage == 0) {
                mOfficeFragment.stateTransition(12);
                mBedsideFragment.stateTransition(0);
            }
        }
    }

    private void initDockModeState() {
        if (mBedsideFragment != null && mOfficeFragment != null) {
            if (mCurrentPage == 1) {
                mOfficeFragment.setCurrentState(10);
            } else if (mCurrentPage == 0) {
                mBedsideFragment.setCurrentState(0);
            }
        }
    }

    public void debugPrintModeState() {
        if (mBedsideFragment != null && mOfficeFragment != null) {
            int b_state = mBedsideFragment.getCurrentState();
            int o_state = mOfficeFragment.getCurrentState();

            Log.d("DeskDock", "bedside mode state is : " + b_state +
                " office mode state is :" + o_state);
            // 2 and 12 are the states switchDockModeState gives the page being left, so this logs
            // when neither fragment is in its left-page state.
            if (b_state != 2 && o_state != 12) {
                Log.d("DeskDock", "error: both dock mode are in active/inactive state!!! ");
            }
        }
    }

    private void enableLightSensor(boolean enable) {
        Log.d("DeskDock", "enableLightSensor() start");
        // Does nothing without a sensor manager or light sensor, so the reading keeps its last
        // value.
        if (mSensorManager != null && mLightSensor != null) {
            if (enable) {
                mSensorManager.registerListener(mLightListener, mLightSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                mSensorManager.unregisterListener(mLightListener);
            }
        }
    }

    SensorEventListener mLightListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] of a light sensor is in lux; the cast truncates, so 5.9 lux becomes 5 and
            // counts as dark.
            mLightSensorValue = (int) event.values[0];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Built with the activity on the main thread, so the no-argument Handler uses the main Looper
     * and checkNightMode runs there rather than on the Timer thread.
     */
    private Handler mNightModeTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.d("DeskDock", " ==> receive DESK_DOCK_NIGHT_MODE_MONITOR_TIMER_EVT");
                    checkNightMode();
                    break;
                default:
                    break;
            }
        }
    };

    private void setNightModeTimer(int waiting) {
        // Cancelling any earlier timer keeps a single timer when onResume and a screen-on event
        // both start one.
        if (mNightModeTimer != null) {
            mNightModeTimer.cancel();
        }

        mNightModeTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = mNightModeTimerHandler.obtainMessage(1);
                // Drops any queued check first, so at most one check waits on the main thread.
                mNightModeTimerHandler.removeMessages(1);
                msg.what = 1;
                mNightModeTimerHandler.sendMessageDelayed(msg, 1);
            }
        };
        mNightModeTimer = new Timer();
        // Fixed rate: the first run comes after waiting ms, then one every 3000 ms.
        mNightModeTimer.scheduleAtFixedRate(mNightModeTimerTask, waiting,
                NIGHT_MODE_MONITOR_TIME_INTERVAL);

        // The sensor is enabled each time the timer starts, so readings arrive only while checks
        // run.
        enableLightSensor(true);
    }

    private void stopNightModeTimer() {
        // The sensor is unregistered only when a timer exists, keeping the two switched together.
        if (mNightModeTimer != null) {
            mNightModeTimer.cancel();
            mNightModeTimerTask = null;
            mNightModeTimer = null;

            enableLightSensor(false);
        }
    }

    private void toggleNightModeBrightness(boolean toggle) {
        Log.d("DeskDock", " ==> toggleNightModeBrightness :" + toggle);
        if (toggle) {
            BrightnessPreference.getNightModeBrightness(mDockSharedPrefs);
            setNightModeScreenBrightness();
        } else {
            // Used when the setting is missing: 200 maps to full window brightness, 1.0, in
            // setScreenBrightness.
            int currentBrightness = 200;
            if (!getBrightnessMode(this)) {
                try {
                    currentBrightness = Settings.System.getInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS);
                } catch (Settings.SettingNotFoundException e) {
                }
            } else {
                // -1 falls outside 2..200, so setScreenBrightness sets -1 and the window follows
                // the system's automatic level.
                currentBrightness = -1;
            }
            setScreenBrightness(currentBrightness);
        }
    }

    private static boolean getBrightnessMode(Context context) {
        boolean automatic = false;
        try {
            // Any failure, such as a missing setting, leaves false, so the manual brightness path
            // is taken.
            automatic = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Exception e) {
            Log.d("DeskDock", "getBrightnessMode: " + e);
        }
        return automatic;
    }

    protected void setNightMode() {
        Log.d("DeskDock", " ==> setNightMode : " + mIsInNightMode);

        if (mIsInNightMode) {
            toggleNightModeBrightness(true);
        } else {
            toggleNightModeBrightness(false);
        }

        // Both branches end by turning the bedside fragment's dim off.
        mBedsideFragment.doDim(false);
    }

    protected boolean getNightMode() {
        Log.d("DeskDock", " ==> getNightMode() mIsInNightMode=" + mIsInNightMode);
        return mIsInNightMode;
    }

    private void checkNightMode() {
        // Example: 3 lux turns night mode on, 12 lux turns it off, and 7 lux matches neither test
        // so the mode stays as it was; the gap between 5 and 10 keeps small swings from toggling
        // brightness.
        boolean bNewNightMode = mIsInNightMode;
        boolean bNeedSet = false;

        // clamp the light reading to 0..500 lux
        if (mLightSensorValue > 500) {
            mLightSensorValue = 500;
        }
        if(mLightSensorValue < 0) {
            mLightSensorValue = 0;
        }

        // night mode turns on at or below 5 lux and off at or above 10 lux
        if (mLightSensorValue <= 5) {
            bNeedSet = true;
            bNewNightMode = true;
        }

        if (mLightSensorValue >= 10) {
            bNeedSet = true;
            bNewNightMode = false;
        }

        Log.d("DeskDock", " ==> checkNightMode(), mIsInNightMode=" +
            mIsInNightMode + ", mLightSensorValue=" + mLightSensorValue);

        // Brightness is applied only on an actual change, not on every 3 s check.
        if (bNeedSet && (bNewNightMode != mIsInNightMode)) {
            mIsInNightMode = bNewNightMode;
            setNightMode();
        }
    }

    private void setNightModeScreenBrightness() {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // A fraction of full window brightness, near the lowest level.
        winParams.screenBrightness = 0.01F;
        win.setAttributes(winParams);
    }

    private void setScreenBrightness(int valOfBrightnessSetting) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        float brightness = -1;
        // settings values 2..200 map to a window brightness fraction; anything else uses the default
        if (valOfBrightnessSetting >= 2
                && valOfBrightnessSetting <= 200) {
            // Example: a setting of 100 gives 0.5 and 200 gives 1.0; 1 or 255 falls outside the
            // range and gives -1, so the system level applies.
            brightness = (valOfBrightnessSetting
                    / (float) 200);
        }
        winParams.screenBrightness = brightness;
        win.setAttributes(winParams);
    }

    private void showTutorialActivity() {
        if (mIsFirstTimeStart) {
            Intent intent = new Intent();
            intent.setClass(this, DockTutorialActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppUtils.startActivitySafely(this, intent);
        }
    }

    private void registerBatteryReceiver() {
        mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppUtils.updateWakelock(DeskDock.this, intent);
            }
        };
        // ACTION_BATTERY_CHANGED is sticky, so registering returns the latest battery intent and
        // the wake lock is updated right away instead of waiting for the next broadcast.
        Intent intent = registerReceiver(mBatteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        AppUtils.updateWakelock(this, intent);
    }

    public static void launchDockSettings(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, DeskDockSettingsActivity.class);
        // Static, so any context can open the dock settings without an instance of this activity.
        AppUtils.startActivitySafely(context, intent);
    }

    public class DockEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which matches none of the branches below.
            String action = (intent == null) ? null : intent.getAction();
            Log.d("DeskDock", "====DockEventReceiver onReceive() action=" + action);
            // The brightness event is only logged; date changes and the dock service action match
            // no branch and stop at the log line above.
            if ("com.motorola.bedsidedock.BRIGHTNESS_UPDATE_EVT".equals(action)) {
                Log.d("DeskDock", " ==> DockEventReceiver: DESK_DOCK_BRIGHTNESS_UPDATE_EVT");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // With the screen off, the timer and light sensor are stopped.
                stopNightModeTimer();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // With the screen on, checks restart after the usual 3 s delay.
                setNightModeTimer(NIGHT_MODE_MONITOR_TIME_INTERVAL);
            } else if((Intent.ACTION_DOCK_EVENT.equals(action))){
                // Undocked is also the default, so a dock event without a state counts as undocking
                // too.
                int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
                // Finishes only when undocked and AppUtils.isLaunchedByHD() returns true; other
                // dock states leave the screen up.
                if(dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED && AppUtils.isLaunchedByHD()){
                    finish();
                }
            }
        }
    }
}
