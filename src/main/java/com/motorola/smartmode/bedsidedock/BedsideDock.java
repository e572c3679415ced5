/*
 * Runs a full-screen bedside clock that shows the date, a weather forecast, the next alarm and a
 * music widget, and switches between an active screen and a dimmed, animated clock screen. A
 * one-shot 30 s AlarmManager broadcast, touches and key presses drive that switch through
 * stateTransition. A Timer polls the latest light sensor reading every 3 s and moves the screen
 * into or out of night mode, which sets window brightness and dim level and is stored in
 * SmartDockSettings. Weather rows are queried on a background HandlerThread and handed to a
 * main-thread Handler to draw. onCreate builds the views and receivers, onResume applies night
 * mode and starts both timers, onPause stops them, and onDestroy releases everything.
 */
package com.motorola.smartmode.bedsidedock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.AppUtils;
import com.motorola.smartmode.common.DeskDock;
import com.motorola.smartmode.common.DeskDockSettingsActivity;
import com.motorola.smartmode.common.DigitalClockRenderer;
import com.motorola.smartmode.common.MusicAppWidgetHost;
import com.motorola.smartmode.common.MusicBarManager;
import com.motorola.smartmode.providers.SmartDockSettings;
import com.motorola.smartmode.services.weather.WeatherService;
import com.motorola.smartmode.services.weather.provider.Weather;
import com.motorola.smartmode.services.weather.provider.WeatherModel;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both listener interfaces so the overflow button reaches onClick and popup menu items
 * reach onMenuItemClick on this one object.
 */
public final class BedsideDock extends DeskDock implements PopupMenu.OnMenuItemClickListener, View.OnClickListener 
{
    static final String LOG_TAG = "BedsideDock";
    /**
     * Enables debug logging
     */
    static final boolean DEBUG = true;    
    /**
     * Set to this activity in onCreate and used wherever a Context is passed on, such as date
     * formatting and launching other screens.
     */
    private Context mContext = null;
    
    /*
     * Night mode variables
     */
    private Timer mNightModeTimer = null;
    /**
     * Task that the night mode Timer runs every 3 s; it is replaced each time setNightModeTimer
     * runs.
     */
    private TimerTask mNightModeTimerTask = null;

    /**
     * Guards startStateMonitorTimer so that only one idle alarm and one AlarmReceiver are
     * registered at a time.
     */
    private boolean mIsStateTimerRunning = false;
    /**
     * Broadcast fired by AlarmManager when the idle period ends; it is kept so
     * clearStateMonitorTimer can cancel the same alarm.
     */
    private PendingIntent mStateTimerBroadcastIntent = null;
    /**
     * Receiver registered alongside the alarm and unregistered by clearStateMonitorTimer; it is
     * null while no idle timer is armed.
     */
    private AlarmReceiver mStateTimerAlarmReceiver = null;
    
    /**
     * Current screen state, either ACTIVE or INACTIVE, written by touch handlers, key handling and
     * AlarmReceiver before they call stateTransition.
     */
    private int mBedsideDockState = BEDSIDE_DOCK_STATE_ACTIVE;
    /**
     * Last state that stateTransition actually applied; a request that matches it is skipped
     * unless the view is marked dirty.
     */
    private int mBedsideDockLastState = BEDSIDE_DOCK_STATE_ACTIVE;
    /**
     * When true, forces stateTransition to redraw even if the state is unchanged; every transition
     * clears it.
     */
    private boolean mIsBedsideDockViewDirty = false;
    
    /* Used to detect a theme change */
    private int mWallpaperValue = 0;
    
    /*
     * Dock Event Receiver variables
     */
    private DockEventReceiver mDockEventReceiver = null;
    /**
     * Actions the dock receiver listens for: brightness update, dock event, dock service state,
     * date change, screen off and screen on.
     */
    private IntentFilter mDockEventFilter = null;
    
    /* Used to dim the whole screen */
    private boolean mDimmed = false;
    /**
     * Cached copy of the night mode flag stored in settings, refreshed by checkNightMode and by
     * the brightness update broadcast.
     */
    private boolean mIsInNightMode = false;
    
    /**
     * Battery receiver registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mBatteryReceiver = null;
    private ImageView mNextAlarmImage;
    private TextView mDateMonthView;
    /**
     * A value of 1 makes fetchWeatherData also query the current-location forecast;
     * loadWeatherSetting defaults it to 1 when the setting is missing.
     */
    private Integer mIsCurrentLocation = 1;
    /**
     * Saved forecast location id; an empty string means no saved location, so fetchDataFromDB is
     * not run.
     */
    private String mWeatherUUID = "";
    private SharedPreferences mSharedPrefs = null;
    private static final String EMPTY_STRING = "";
    /**
     * Dock state reported by ACTION_DOCK_EVENT when the device is undocked; receiving it finishes
     * the activity.
     */
    private static final int DOCKED_NONE = 0;

    /**
     * Request codes for child activities, so finishActivity can close them when the device is
     * undocked.
     */
    private static final int REQUEST_CREATE_SETTINGS = 10;
    private static final int REQUEST_CREATE_WEATHER = 11;
    /**
     * Handler on the background database looper, so that weather queries never run on the main
     * thread.
     */
    Handler mDbHandler;
    Looper mDbLooper;
    /**
     * Message sent from the background fetch to mWeatherHandler once forecast data has been
     * collected.
     */
    private static final int MSG_UPDATE_WEATHER = 3;
    /**
     * Name of the preferences file that holds the stored music widget id.
     */
    public static final String SHARED_PREFERENCES = "DockSharedPref";
    private MusicAppWidgetHost mAppWidgetHost = null;
    /**
     * Host id passed to MusicAppWidgetHost; widget ids are allocated within this host.
     */
    private static int APPWIDGET_HOST_ID = 1024;
    private AppWidgetManager mAppWidgetManager;
    /**
     * Widget view for the music player, or null when the widget could not be bound or created.
     */
    private AppWidgetHostView hostView = null;
    private MusicBarManager mMusicBar = null;
    
    private LinearLayout mFirstLineFrame;
    private LinearLayout mClockLayout;
    private LinearLayout mCalendarBtnView;
    private FrameLayout mBackground;
    private View mScreenActive;
    private DigitalClockRenderer mScreenInactive;
    private TextView mNextAlarmView;
    private TextView mNextAlarmTopView;
    private View mAlarmBtnView;
    private View mOverflowMenuButton;
    // Audio focus
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Focus changes are only logged; focus is requested by the sleep timer runnable and
        // nothing reacts to a gain or loss here.
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            default:
                Log.e(LOG_TAG, "Unknown audio focus change code");
            }
            Log.d(LOG_TAG, "mAudioFocusListener" + " focusChange=" + focusChange);
        }
    };

    /**
     * Created during field initialisation on the main thread, so the sleep runnable runs on the UI
     * thread.
     */
    private Handler mSleepTimerHandler = new Handler();
    /**
     * Fires the chosen sleep-timer delay after the screen goes inactive. Requesting permanent
     * music focus takes focus away from whichever app holds it, so a player that honours focus
     * loss stops playing.
     */
    private Runnable mSleepTimerRunnable = new Runnable() {
        public void run(){
            Log.v(LOG_TAG,"mSleepTimerRunnable enter");
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (mAudioManager != null) {
                mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    };
    
    /* For Light sensor */
    private Sensor mLightSensor;
    /**
     * Starts at the clamp maximum of 500, so any check made before the first sensor reading
     * resolves to day mode.
     */
    private int mLightSensorValue = BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_MAX;
    private SensorManager mSensorManager;
    
    // Current Digital Clock View
    private  DigitalClockRenderer mDigitalClockView;
    
    /**
     * Ringer mode read in onCreate and restored in onDestroy.
     */
    private int mPreSilentMode = AudioManager.RINGER_MODE_NORMAL;
    private AudioManager mAudioManager = null;
    /**
     * Forecast view; it is filled from the background thread and drawn by mWeatherHandler.
     */
    WeatherGroupView mForcastView;
    /**
     * Temperature unit passed to each WeatherModel added; it defaults to 1 when the setting is
     * missing.
     */
    private int mTemperatureUnit;
    
    protected int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN; 
    
    // On
    static final int BEDSIDE_DOCK_STATE_ACTIVE           = 0;
    // Off
    static final int BEDSIDE_DOCK_STATE_INACTIVE         = 1;
    
    /**
     * Private action used both for the idle alarm broadcast and for the filter of its receiver.
     */
    static final String BEDSIDE_DOCK_STATE_MONITOR_TIMER_EVT = "com.motorola.bedsidedock.STATE_MONITOR_TIMER_EVT";
    
    protected static final int ADDLOCATION = 6;
    /**
     * Dim levels returned by getDimRequest: NORMAL when the stored night flag is off, DARK when it
     * is on.
     */
    private static final int BEDSIDE_DOCK_DIM_NORMAL = 0;  // day mode
    private static final int BEDSIDE_DOCK_DIM_DARK = 1;     // night mode
    /**
     * Broadcast that makes the dock receiver re-read the night flag and reapply brightness.
     */
    public static final String BEDSIDE_DOCK_BRIGHTNESS_UPDATE_EVT = "com.motorola.bedsidedock.BRIGHTNESS_UPDATE_EVT";
    
    /**
     * Message id posted by the Timer thread to mNightModeTimerHandler.
     */
    private static final int BEDSIDE_DOCK_NIGHT_MODE_MONITOR_TIMER_EVT         = 1;
    // at or over this value, it will get out of the night mode
    private static final int BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_THRESHOLD_HIGH = 10;   
    // at or below this value, it will enter the night mode
    private static final int BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_THRESHOLD_LOW  = 5;    
    /**
     * Light readings are clamped to the range MIN to MAX before the thresholds are tested.
     */
    private static final int BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_MAX            = 500;  
    private static final int BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_MIN            = 0;
    
    /**
     * Window dimAmount values: 0.0 when undimmed, 0.4 when dimmed in day mode and 0.9 when dimmed
     * in night mode.
     */
    private static final float DIM_BEHIND_AMOUNT_NORMAL = 0.0f;
    private static final float DIM_BEHIND_AMOUNT_DIMMED_NORMAL = 0.4f;
    private static final float DIM_BEHIND_AMOUNT_DIMMED_DARK = 0.9f;
    /**
     * Boolean extra on the dock service broadcast; when it is missing it counts as true, so the
     * activity exits.
     */
    private static final String EXTRA_SHOULD_EXIT = "com.motorola.dockservice.extra.SHOULD_EXIT";
    private static final String ACTION_DOCK_SERVICE_STATE_CHANGED = "com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED";

    /**
     * Idle time before the screen goes inactive, in milliseconds; it is unboxed when added to
     * elapsedRealtime.
     */
    private static final Integer STATE_MONITOR_TIME_INTERVAL = 30 * 1000;  // 30s
    /**
     * Night mode polling period in milliseconds; it is also used as the delay before the first
     * poll.
     */
    private static final Integer NIGHT_MODE_MONITOR_TIME_INTERVAL = 3 * 1000;  // 3s

    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        if (DEBUG) Log.d(LOG_TAG, " ==> onCreate");
        
         // for silent mode
        mContext = this;
        // Saves the ringer mode at start so onDestroy can put it back.
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if(mAudioManager != null)
        {
            mPreSilentMode = mAudioManager.getRingerMode();
        }
        // The wallpaper choice must be read before setTheme and is kept so onResume can detect a
        // change and recreate the activity.
        mWallpaperValue = SmartDockSettings.getInt(getContentResolver(), 
                "bedsidedock_wallpaper_select", 0);
        if(mWallpaperValue == 1)
        {
        	setTheme(R.style.DockTheme_Wallpaper);
        }else {
        	setTheme(R.style.DockTheme_NoTitleBar);
        }
        
        // Note: setContentView() must be called after setTheme()
        setContentView(R.layout.bedside);

        // One receiver handles all dock, date, screen and brightness broadcasts; it stays
        // registered until onDestroy.
        mDockEventReceiver = new DockEventReceiver();
        mDockEventFilter = new IntentFilter(BEDSIDE_DOCK_BRIGHTNESS_UPDATE_EVT);
        // Add system intents here
        mDockEventFilter.addAction(android.content.Intent.ACTION_DOCK_EVENT);
        mDockEventFilter.addAction(ACTION_DOCK_SERVICE_STATE_CHANGED);
        mDockEventFilter.addAction(android.content.Intent.ACTION_DATE_CHANGED);
        mDockEventFilter.addAction(android.content.Intent.ACTION_SCREEN_OFF);
        mDockEventFilter.addAction(android.content.Intent.ACTION_SCREEN_ON);

        registerReceiver(mDockEventReceiver, mDockEventFilter);
        mDateMonthView = findViewById(R.id.date_month);
        mNextAlarmTopView = findViewById(R.id.top_next_alarm); 
        mNextAlarmView = findViewById(R.id.next_alarm);
        mNextAlarmImage = findViewById(R.id.alarm_image);

        mAlarmBtnView = findViewById(R.id.btn_alarm);
        mAlarmBtnView.setOnClickListener(mBtnAlarmListener);
        mCalendarBtnView = findViewById(R.id.btn_calendar);
        if (mCalendarBtnView != null) {
            mCalendarBtnView.setOnClickListener(mBtnCalendarListener);
        }
        // Must run before MusicBarManager is built, because it creates mAppWidgetHost and sets
        // hostView, which may be null.
        createMusicWidgetView();
        mMusicBar = new MusicBarManager(this, mAppWidgetHost, hostView);
        mMusicBar.start();
        // The host must be listening for the widget provider to push updates into hostView.
        mAppWidgetHost.startListening();
        
        handleOverFlowMenu();

        mBedsideDockState = BEDSIDE_DOCK_STATE_ACTIVE;
        mBedsideDockLastState = BEDSIDE_DOCK_STATE_ACTIVE;
        mDimmed = false;
        // While dimmed, a finger-down on the curtain wakes the screen and the touch is consumed.
        // Otherwise the touch restarts the 30 s idle timer and returns false, so the views beneath
        // still receive it.
        View tintView = findViewById(R.id.Dim_Curtain);
        tintView.setOnTouchListener( new View.OnTouchListener() 
        {              
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean handled = false;
				
				if ( mDimmed && (event.getAction() == MotionEvent.ACTION_DOWN) )
				{
					/*
					 * Trigger the whole program switching to active state.
					 */
					Log.d(LOG_TAG, " ==> onTouch() of dim curtain.");
					mBedsideDockState = BEDSIDE_DOCK_STATE_ACTIVE;
					stateTransition(mBedsideDockState);
					handled = true;
				}
				else 
				{
					/*
					 * User is touching the screen, but have not switched to inactive state, reset the state timer anyway.
					 */
					resetStateMonitorTimer();
				}
				
				return handled;
			}
        });
        // The active layout and the inactive clock renderer are swapped by stateTransition.
        mScreenActive = findViewById(R.id.screen_active);
        mDigitalClockView = findViewById(R.id.digital_clock);
        mScreenInactive = findViewById(R.id.screen_inactive);
        //start state timer
        startStateMonitorTimer();
        // Runs one night mode check on the main thread, since it changes the window and starts the
        // curtain animation. The light sensor is not registered until onResume, so the value is
        // still its initial 500 and the check can only resolve to day mode.
        Runnable initNightModeHandleThread  = new Runnable(){
            
            public void run() {
                checkNightMode();
            };
        };
        runOnUiThread(initNightModeHandleThread);

        // Must precede updateConfigurableViews, because updateFirstLineFrame calls
        // mForcastView.setVisibility.
        createWeatherView();
        updateConfigurableViews(View.VISIBLE);

        // Needed by configWallpaper, which runs in onResume.
        mBackground = findViewById(R.id.background_layout);
        mFirstLineFrame = findViewById(R.id.layout_date_weather);
        mClockLayout = findViewById(R.id.clockframe_layout);
        if (mClockLayout != null) {
            // In the active state, a finger-down on the clock sends the screen straight to the
            // inactive state without waiting for the idle timer.
            mClockLayout.setOnTouchListener( new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;

                    if (!mDimmed && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                        /*
                         * Trigger the whole program switching to inactive
                         * state.
                         */
                        mBedsideDockState = BEDSIDE_DOCK_STATE_INACTIVE;
                        stateTransition(mBedsideDockState);
                        handled = true;
                    }

                    return handled;
                }
            });
        }
        // Registered here so the wakelock is updated from the current battery state right away.
        registerBatteryReceiver();
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        if(mSensorManager != null)
        {
            // The light sensor is kept only if the device has one; enableLightSensor does nothing
            // when it is null, and night mode then stays as stored.
            List<Sensor> sensors = mSensorManager.
                    getSensorList(Sensor.TYPE_LIGHT);
            if (!sensors.isEmpty()) {
                mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            }
        }
        Window win = getWindow();
        // Lets the activity show over the lock screen and turn the screen on when it starts.
        win.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    
    private void createMusicWidgetView()
    {
        // A stored id of 0, which is also the default when no id is stored, means no widget is
        // known yet.
        int appWidgetId = 0;
        mSharedPrefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if(mSharedPrefs != null)
        {
            appWidgetId = mSharedPrefs.getInt("music_appwidgetID", 0);
        }
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        mAppWidgetHost = new MusicAppWidgetHost(this, APPWIDGET_HOST_ID); 
                
        try
        {

            // With no stored id, a new id is allocated in this host and bound to the fixed music
            // provider component. Any exception from binding, from looking up the provider info or
            // from creating the view lands in the catch, which leaves hostView null.
            if (appWidgetId == 0)                
            {
                appWidgetId = mAppWidgetHost.allocateAppWidgetId();
                mAppWidgetManager.bindAppWidgetId(appWidgetId,
                        new ComponentName("com.google.android.music",
                        "com.android.music.MediaAppWidgetProvider"));
            }
            AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);           
            // Builds the widget view from the provider info for this id; the bar manager later
            // places it in the layout.
            hostView = mAppWidgetHost.createView(this, appWidgetId, appWidgetInfo);
            hostView.setAppWidget(appWidgetId, appWidgetInfo);
            Log.d(LOG_TAG, " getChildCount is " + hostView.getChildCount());
        }catch (Exception e){
            Log.d(LOG_TAG, " there is no google music");
            hostView = null;
        }
        
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        if (DEBUG) Log.d(LOG_TAG, " ==> onResume");
        
        /* Check theme */
        int tempValue = SmartDockSettings.getInt(this.getContentResolver(), 
            "bedsidedock_wallpaper_select", 0);
        // A changed wallpaper setting needs a different theme, and setTheme only works before
        // setContentView, so the activity is recreated and the rest of the resume is skipped.
        if(mWallpaperValue != tempValue)
        {
            Log.d(LOG_TAG, "onResume(). recreate to change theme.");
            recreate();
        }
        else
        {
            // Night mode is taken from the stored setting rather than the sensor, then applied
            // without a fade so brightness and dim match it on return.
            boolean isNightMode = getNightMode();
            
            setNightMode(isNightMode);
            mMusicBar.resume();
            configWallpaper();
            // On a fresh start the last state is already ACTIVE, so this returns early; it has an
            // effect only when the activity was left in the inactive state.
            stateTransition(BEDSIDE_DOCK_STATE_ACTIVE);
            // onPause cleared the idle timer; clearing it again first keeps a single receiver and
            // alarm.
            resetStateMonitorTimer();
            updateAlarmView(View.VISIBLE);
            // The first light check runs 3 s after resume and then every 3 s; this also registers
            // the light sensor.
            setNightModeTimer(NIGHT_MODE_MONITOR_TIME_INTERVAL);
        }
    }
    @Override 
    public void onPause() 
    {
        super.onPause();
        Log.v(LOG_TAG, " --> onPause");
        // Stops sensor polling and the idle alarm while the activity is not in front.
        stopNightModeTimer();
        clearStateMonitorTimer();
    }
    
    @Override 
    public void onStop() 
    {
    	super.onStop();
    }
    
    @Override 
    public void onDestroy() 
    {
        super.onDestroy();
        if (DEBUG) Log.d(LOG_TAG, " ==> onDestroy");
       
        // Puts brightness back to the day value before the window goes away.
        toggleNightModeBrightness(false);
        // Receivers registered in onCreate and createWeatherView are unregistered here; each may
        // be unregistered only once.
        unregisterReceiver(mDockEventReceiver);
        clearStateMonitorTimer();
        stopNightModeTimer();
        mSleepTimerHandler.removeCallbacks(mSleepTimerRunnable);
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this,WeatherService.class);
        stopService(serviceIntent);
        unregisterReceiver(mWeatherUpdateReceiver);
        // Stops the database thread; weather fetches still queued on mDbHandler do not run.
        mDbLooper.quit();
        unregisterReceiver(mBatteryReceiver);
        mBatteryReceiver = null;
        if (hostView != null)
        {
            hostView.destroyDrawingCache();
            hostView.removeAllViews();
            hostView = null;
        }
        
        mAppWidgetHost.stopListening();
        mMusicBar.stop();
        // Restores the ringer mode saved in onCreate.
        if (mAudioManager != null) {
            mAudioManager.setRingerMode(mPreSilentMode);
        }
        mForcastView.onDestroy();
        mDigitalClockView.onDestroy();
        mScreenInactive.onDestroy();
        dismissPopupMenu();
    }

    public void onClick(View v) 
    {
        // Only the overflow button is routed here; other views use their own listeners.
        switch(v.getId()) 
        {
            case R.id.overflow_menu:
                showPopupMenu();
                break;
            default:
                break;
        }

    }

    public boolean onMenuItemClick(MenuItem item) 
    {
        if (DEBUG) Log.d(LOG_TAG, "onMenuItemClick()");
        // Popup menu items go through the same handling as the options menu.
        return onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.common_menu, menu);

        return true;
    }

    /**
     * Handles items from both the options menu and the popup, which inflate the same menu
     * resource.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean handled = true;
        switch (item.getItemId()) 
        {
            case R.id.menu_settings:
                launchDockSettings();
                break;
            case R.id.menu_exit:
            	// Exit opens the home screen and then finishes this activity.
            	AppUtils.launchHomeScreen(mContext);
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        boolean handled = true;
        
        // Enter wakes the screen only from the inactive state and is consumed. Any other key
        // resets the idle timer when active and goes to the default handling; in the inactive
        // state it does not wake the screen.
        if( mBedsideDockState == BEDSIDE_DOCK_STATE_INACTIVE && keyCode == KeyEvent.KEYCODE_ENTER )
        {
            mBedsideDockState = BEDSIDE_DOCK_STATE_ACTIVE;
            stateTransition(mBedsideDockState);
        }
        else
        {
            //Reset Timer when any key pressed.
            if( mBedsideDockState == BEDSIDE_DOCK_STATE_ACTIVE )
            {
                resetStateMonitorTimer();
            }
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }
    private void handleOverFlowMenu() {
        // The overflow button may be absent from the layout; in that case there is no popup menu.
        mOverflowMenuButton = findViewById(R.id.overflow_menu);
        if (mOverflowMenuButton != null) {
            mOverflowMenuButton.setVisibility(View.VISIBLE);
            mOverflowMenuButton.setOnClickListener(this);
        }
    }

    private PopupMenu mPopupMenu;
    private void showPopupMenu() {
        Log.d(LOG_TAG, "showPopupMenu()");

        // Any open popup is dismissed before a new one is built, so at most one shows at a time.
        if (mPopupMenu != null) {
            dismissPopupMenu();
        }

        mPopupMenu = new PopupMenu(this, mOverflowMenuButton);
        mPopupMenu.inflate(R.menu.common_menu);
        mPopupMenu.setOnMenuItemClickListener(this);
        mPopupMenu.show();
    }
    
    private void dismissPopupMenu() {
        Log.d(LOG_TAG, "dismissPopupMenu()");
        // The reference is kept after dismiss; the next showPopupMenu replaces it.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }


    /**
     * Cycles the stored sleep timer through off, 20 minutes and 40 minutes. For example 0 becomes
     * 1200000, 1200000 becomes 2400000 and 2400000 becomes 0; any other stored value, such as
     * 600000, also becomes 0 because nextValue stays at its initial 0.
     */
    private void toggleSleepTimer() 
    {
        int nextValue = 0;
        int currentValue = 0;
        
        currentValue = SmartDockSettings.getInt(this.getContentResolver(), 
                "bedsidedock_settings_sleep_timer", 0);
        
        if (currentValue == 0)
        {
            nextValue = 1200000; // 20min
        }
        else if (currentValue == 1200000)
        {
            nextValue = 2400000; // 40min
        }
        else if (currentValue == 2400000)
        {
            nextValue = 0; // off
        }
       
        
        SmartDockSettings.putInt(this.getContentResolver(), 
                "bedsidedock_settings_sleep_timer", nextValue);
    }
    
    /* called in stateTransition() and setNightMode() */
    private void doDim(boolean fade) 
    {
        // Without the curtain view, nothing is changed and the dim state is not stored.
        View dimCurtain = findViewById(R.id.Dim_Curtain);
        if(dimCurtain == null){
            return;
        }
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Both flags are always set; whether the window is darkened then depends only on
        // dimAmount.
        winParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;       
        winParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        
        // When dimmed, the window goes fullscreen, the button backlight is set to 0 and dimAmount
        // is 0.4 in day mode or 0.9 in night mode. fade picks the animated or the instant curtain
        // animation.
        if (mDimmed) 
        {
        	winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            winParams.buttonBrightness = DIM_BEHIND_AMOUNT_NORMAL;
            Animation a = null;
            int dim_request = getDimRequest();
            if(dim_request == BEDSIDE_DOCK_DIM_NORMAL)
            {
                if (DEBUG) Log.d(LOG_TAG, " ==>enter doDim -dim in normal mode");
            	winParams.dimAmount = DIM_BEHIND_AMOUNT_DIMMED_NORMAL;
            	a = AnimationUtils.loadAnimation(this, fade ? R.anim.dim : R.anim.dim_instant);
            }
            else if(dim_request == BEDSIDE_DOCK_DIM_DARK)
            {
                if (DEBUG) Log.d(LOG_TAG, " ==>enter doDim -dim in night mode");
            	winParams.dimAmount = DIM_BEHIND_AMOUNT_DIMMED_DARK;
            	a = AnimationUtils.loadAnimation(this, fade ? R.anim.dim_dark : R.anim.dim_dark_instant);
            }
            if (a != null) 
            {
                dimCurtain.startAnimation(a);
            }
        }
        else 
        {
            if (DEBUG) Log.d(LOG_TAG, " ==> doDim -- undimmed");
            // When undimmed, fullscreen is cleared, dimAmount goes to 0 and the button backlight
            // returns to the system default; the undim animation also depends on night mode.
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;        	
            winParams.dimAmount = DIM_BEHIND_AMOUNT_NORMAL;
            winParams.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            Animation a = null;
            int dim_request = getDimRequest();
            if(dim_request == BEDSIDE_DOCK_DIM_NORMAL)
            {
            	a = AnimationUtils.loadAnimation(this, fade ? R.anim.undim_normal : R.anim.undim_normal_instant);
            }
            else if(dim_request == BEDSIDE_DOCK_DIM_DARK)
            {
            	a = AnimationUtils.loadAnimation(this, fade ? R.anim.undim : R.anim.undim_instant);
            }
            if (a != null) 
            {
                dimCurtain.startAnimation(a);
            }
        }
        // All attribute changes are applied in one call after both branches.
        win.setAttributes(winParams);
        if (mDimmed) 
        {
            // Stores 1 for dimmed and 0 for undimmed in the shared settings provider.
            SmartDockSettings.putInt(this.getContentResolver(), "bedsidedock_screen_dim_state", 1);
        } 
        else 
        {
            SmartDockSettings.putInt(this.getContentResolver(), "bedsidedock_screen_dim_state", 0);
        }
    }
    private void setScreenBrightness(int brightness) 
    {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        float screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        if (brightness <= BrightnessPreference.MAXIMUM_BACKLIGHT && brightness >= BrightnessPreference.MINIMUM_BACKLIGHT) 
        {
            screenBrightness = brightness / (float) BrightnessPreference.MAXIMUM_BACKLIGHT;
        }
        winParams.screenBrightness = screenBrightness;
        win.setAttributes(winParams);
    }
    /* Check if it is night mode */
    private int getDimRequest() 
    {
        // Depends only on the stored night flag, so setNightMode must write the flag before it
        // calls doDim.
        int dim = BEDSIDE_DOCK_DIM_NORMAL;
        boolean isInNightMode = getNightMode();

        if (isInNightMode) 
        {
        	dim = BEDSIDE_DOCK_DIM_DARK;
        }
        return dim;
    }
    // ==================================================================================
    public void startStateMonitorTimer() 
    {
        // Arms a one-shot ELAPSED_REALTIME alarm 30 s ahead, together with a receiver registered
        // for its broadcast. ELAPSED_REALTIME does not wake a sleeping device, so a delivery that
        // falls due during sleep waits until the device wakes.
        if (!mIsStateTimerRunning) 
        {      
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            if (am != null) 
            {
                /* Construct BroadcastReceiver */
                Intent alarmIntent = new  Intent(BEDSIDE_DOCK_STATE_MONITOR_TIMER_EVT); 
                mStateTimerBroadcastIntent =
                        PendingIntent.getBroadcast(BedsideDock.this, 0,
                        alarmIntent, 0);                    
                mStateTimerAlarmReceiver = new AlarmReceiver();
                registerReceiver(mStateTimerAlarmReceiver, new  IntentFilter(
                BEDSIDE_DOCK_STATE_MONITOR_TIMER_EVT));  
                /* Register the Alarm */
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                + STATE_MONITOR_TIME_INTERVAL, mStateTimerBroadcastIntent);
                // Set only once the alarm exists, so a missing AlarmManager leaves the timer off
                // and a later start can try again.
                mIsStateTimerRunning  = true;
            }
        }
    }
    
    public void clearStateMonitorTimer() 
    {        
        // The flag is cleared first, so a following start always arms a new alarm; calling this
        // with nothing armed does nothing more.
        mIsStateTimerRunning  = false;
        if (mStateTimerAlarmReceiver != null) 
        {
            unregisterReceiver(mStateTimerAlarmReceiver);
            mStateTimerAlarmReceiver  =  null;
        }      
        if (mStateTimerBroadcastIntent != null) 
        {
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            if (am != null) 
            {
                am.cancel(mStateTimerBroadcastIntent);
                mStateTimerBroadcastIntent = null;
            }
        }
    }
    // Reset state timer
    public void resetStateMonitorTimer() 
    {
        // Clearing before starting is required, because startStateMonitorTimer does nothing while
        // the flag is set.
        clearStateMonitorTimer();
        startStateMonitorTimer();
    }
    // Alarm Reciever
    class AlarmReceiver extends BroadcastReceiver 
    {
        /* Alarm is triggered */
        public void onReceive(Context context, Intent intent) 
        {
            // The alarm is one-shot, so it fires once per start; going inactive then clears the
            // timer, and it is not restarted until the screen becomes active again.
            if (BEDSIDE_DOCK_STATE_MONITOR_TIMER_EVT.equals((intent == null) ? null : intent.getAction()))
            {
                /*
                 * Trigger the whole program switching to inactive state.
                 */
                mBedsideDockState = BEDSIDE_DOCK_STATE_INACTIVE;
                stateTransition(mBedsideDockState);
            }
        }
    }
    private void stateTransition(int state)
    {
        // A repeat request for the state last applied is skipped, so repeated wake touches or
        // resumes do not replay the animations.
        if ((mBedsideDockLastState == state) && !mIsBedsideDockViewDirty) 
        {
            // no need to refresh view if state not changed 
            return;            
        } 
        else 
        {
            mBedsideDockLastState = state;
        }
        mBedsideDockState = state;
        switch (state) 
        {
            case BEDSIDE_DOCK_STATE_ACTIVE:
                // The active state shows the configurable views, stops the clock animation, undims
                // with a fade and restarts the idle timer.
                if (DEBUG) Log.d(LOG_TAG, " ==> stateTransition -- BEDSIDE_DOCK_STATE_ACTIVE");
                updateConfigurableViews(View.VISIBLE);
                mScreenActive.setVisibility(View.VISIBLE);
                mScreenInactive.stopAnimationStyle(DigitalClockRenderer.DIGITAL_CLOCK_ANIMATION_STYLE_DANCE);
                mScreenInactive.setVisibility(View.GONE);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);
                mDimmed = false;
                doDim(true);           
                startStateMonitorTimer();
                int timerDura = SmartDockSettings.getInt(this.getContentResolver(), 
                        "bedsidedock_settings_sleep_timer", 0);
                // Returning to active cancels a pending sleep runnable, but only when a sleep
                // duration is set.
                if(timerDura > 0)
                {
                    mSleepTimerHandler.removeCallbacks(mSleepTimerRunnable);
                }
                break;
            case BEDSIDE_DOCK_STATE_INACTIVE:
                // The inactive state hides the views, dims with a fade, starts the clock
                // animation, lowers the system bars and stops the idle timer.
                if (DEBUG) Log.d(LOG_TAG, " ==> stateTransition -- BEDSIDE_DOCK_STATE_INACTIVE");
                updateConfigurableViews(View.GONE);

                mDimmed = true;
                doDim(true);         
                mScreenActive.setVisibility(View.GONE);
                mScreenInactive.setVisibility(View.VISIBLE);
                mScreenInactive.startAnimationStyle(DigitalClockRenderer.DIGITAL_CLOCK_ANIMATION_STYLE_DANCE, mScreenInactive);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE);
                clearStateMonitorTimer();
                // Reuses the variable declared in the ACTIVE case, since all cases of a switch
                // share one scope.
                timerDura = SmartDockSettings.getInt(this.getContentResolver(), 
                        "bedsidedock_settings_sleep_timer", 0);
                
                // Schedules audio focus to be taken after the chosen delay; for example 1200000 ms
                // is 20 minutes of inactivity. Removing first keeps one pending runnable.
                if(timerDura > 0)
                {
                    mSleepTimerHandler.removeCallbacks(mSleepTimerRunnable);
                    mSleepTimerHandler.postDelayed(mSleepTimerRunnable, timerDura);
                }
                break;
            default:
                break;
        }        
        mIsBedsideDockViewDirty = false;
    }

    private void updateDateTextView(final int visibility) {
        // Refreshes the date text every time, then shows or hides the calendar button with the
        // rest of the first line.
        if (mDateMonthView != null) {
            updateDateText();
            mCalendarBtnView.setVisibility(visibility);
        }
    }
    private void updateFirstLineFrame(final int visibility) {
        // The forecast, the date and the frame that holds them share one visibility.
        mForcastView.setVisibility(visibility);
        updateDateTextView(visibility);
        if (mFirstLineFrame != null) {
            mFirstLineFrame.setVisibility(visibility);
        }
    }
    private void updateAlarmView(final int visibility) {
        boolean visible = true;

        // The text views and image are shown or hidden together. When shown, the next alarm is
        // read again; with no alarm the text is blanked and the image is made INVISIBLE, so it
        // still keeps its layout space.
        if (mNextAlarmView != null) {
            mNextAlarmImage.setVisibility(visibility);
            mNextAlarmView.setVisibility(visibility);
            mNextAlarmTopView.setVisibility(visibility);
            if (visibility != View.VISIBLE) {
                visible = false;
            }
            if (!visible) {
                Log.d(LOG_TAG, "alarm is invisible.");
            } else {
                String s = getNextAlarm();
                if (s != null && s.length()>0) {
                    s = s.trim();
                    mNextAlarmView.setText(s);
                    mNextAlarmTopView.setText(s);
                } else {
                    mNextAlarmTopView.setText(EMPTY_STRING);
                    mNextAlarmView.setText(EMPTY_STRING);
                    mNextAlarmImage.setVisibility(View.INVISIBLE);
                }
            }

        }
    }
    private void updateConfigurableViews(final int visibility) {
        // Applies one visibility to the date and weather line, the alarm line and the music views;
        // stateTransition passes VISIBLE for active and GONE for inactive.
        updateFirstLineFrame(visibility);
        updateAlarmView(visibility);
        mMusicBar.updateMusicViews(visibility);
    }

    // ==================================================================================
    // Dock Event Receiver to receive the expected intent from Dock Mgr or System Server
    public class DockEventReceiver extends BroadcastReceiver 
    {
        @Override 
        public void onReceive(Context context, Intent intent) 
        {
            // A null intent gives a null action, which matches none of the branches below.
            String action = intent == null ? null : intent.getAction();
            if (DEBUG) Log.d(LOG_TAG, "====DockEventReceiver onReceive() action=" + action);
            if (BEDSIDE_DOCK_BRIGHTNESS_UPDATE_EVT.equals(action)) 
            {
                if (DEBUG) Log.v(LOG_TAG, " ==> DockEventReceiver: BEDSIDE_DOCK_BRIGHTNESS_UPDATE_EVT");
                // Re-reads the stored night flag and reapplies brightness without changing the dim
                // curtain.
                mIsInNightMode = getNightMode();
                toggleNightModeBrightness(mIsInNightMode);    
            } 
            else if (android.content.Intent.ACTION_DATE_CHANGED.equals(action)) 
            {
            	updateDateText();
            }
            else if (ACTION_DOCK_SERVICE_STATE_CHANGED.equals(action)) 
            {
                // The activity exits unless the broadcast explicitly carries false.
                boolean shouldExit = intent.getBooleanExtra(EXTRA_SHOULD_EXIT, true);
                if (shouldExit && !isFinishing()) 
                {
                    finish();
                }
            }
            else if (android.content.Intent.ACTION_SCREEN_OFF.equals(action)) 
            {
                // Sensor polling pauses while the screen is off and resumes 3 s after it turns
                // back on, if the activity is in front; otherwise onResume restarts it.
                stopNightModeTimer();
            }
            else if (android.content.Intent.ACTION_SCREEN_ON.equals(action)) 
            {
                if (isResumed()) {
                    setNightModeTimer(NIGHT_MODE_MONITOR_TIME_INTERVAL);
                }
            }
            else if (android.content.Intent.ACTION_DOCK_EVENT.equals(action)) 
            {
                // A missing extra also reads as 0, so it counts as undocked: open settings and
                // weather screens are closed and this activity finishes.
                int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, DOCKED_NONE);
                if (state == DOCKED_NONE) 
                {
                    finishActivity(REQUEST_CREATE_SETTINGS);
                    finishActivity(REQUEST_CREATE_WEATHER);
                    finish();  
                }
            }
        }
    }

    public String getNextAlarm() 
    {
        // Empty and missing values both come back as null; any other text is returned as stored
        // and trimmed by the caller.
        String timeString = Settings.System.getString(getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED);
        if (timeString != null && !TextUtils.isEmpty(timeString)) 
        {
            
        } 
        else
        {
            timeString = null;
        }
        return timeString;
    }

    private void updateDateText() {
        String strDate = formatDate();
        if (mDateMonthView != null) {
            mDateMonthView.setText(strDate);
        }
    }
    private String formatDate() {
        // Gives an abbreviated weekday and month with no year, in the device locale.
        int flags = DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_SHOW_WEEKDAY |
                    DateUtils.FORMAT_NO_YEAR |
                    DateUtils.FORMAT_ABBREV_MONTH |
                    DateUtils.FORMAT_ABBREV_WEEKDAY;
        return DateUtils.formatDateTime(mContext,
                System.currentTimeMillis(), flags);
    }
    private void toggleNightModeBrightness(boolean nightMode)
    {
        // 200 is the day-mode fallback, which maps to full brightness in setScreenBrightness.
        int brightness = BrightnessPreference.MAXIMUM_BACKLIGHT;
        if (DEBUG) Log.d(LOG_TAG, " ==> toggleNightModeBrightness :" + nightMode);
        if(nightMode)
        {
            // In night mode the stored level is used; a value below 2, including a missing
            // setting, becomes 41, which is 0.205 of full.
            brightness = SmartDockSettings.getInt(
                    this.getContentResolver(), "bedsidedock_night_mode_brightness", 0);

            if (brightness < BrightnessPreference.MINIMUM_BACKLIGHT)
            {
                brightness = 41;
            }
        }
        else
        {
            // In day mode with automatic brightness on, -1 removes the window override; otherwise
            // the system level is copied, and 200 is kept if the setting is missing.
            boolean automaticAvailable = getBrightnessMode(mContext);
            if (automaticAvailable)
            {
                brightness = -1;
            }
            else
            {
                try 
                {
                    brightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                } 
                catch (Settings.SettingNotFoundException e) 
                { 
                    // keep the default brightness
                }
                
            }
        }

        setScreenBrightness(brightness);
    }

    private static boolean getBrightnessMode(Context context)
    {
        // Any failure to read the mode, not only a missing setting, counts as manual brightness.
        boolean brightnessMode = false;
        try 
        {
            int brightnessModeInt = 
                Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (brightnessModeInt == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            {
                brightnessMode = true;
            }
            else
            {
                brightnessMode = false;
            }
        } 
        catch (Exception e) 
        {
            Log.d(LOG_TAG, "getBrightnessMode: " + e);
            brightnessMode = false;
        }
        return brightnessMode;
    }
    
    private void setNightMode(boolean isNightMode)
    {
        // Applies the brightness for the mode, stores the flag as 1 or 0, then redraws the dim
        // curtain instantly. The flag must be written before doDim, which reads it through
        // getDimRequest.
        int setVal = 0;
        if (DEBUG) Log.d(LOG_TAG, " ==> setNightMode : " + isNightMode);
        if(isNightMode)
        {
            setVal = 1;
            toggleNightModeBrightness(true);
        } 
        else 
        {
            toggleNightModeBrightness(false);
        }
        
        SmartDockSettings.putInt(this.getContentResolver(), 
                        "bedsidedock_is_in_night_mode_brightness", setVal);
        doDim(false);
    }
    // GET
    protected boolean getNightMode()
    {
        boolean isNightMode = false;
        // the node is used to store night mode state
        // Note that the caller should use this interface to query the night mode status
        int status = SmartDockSettings.getInt(this.getContentResolver(),
                "bedsidedock_is_in_night_mode_brightness", 0);
        if(status == 1)
        {
            isNightMode = true;
        }
        
        return isNightMode;
    }
    // Check whether it should get into night mode or day mode.
    // day/night mode will be set only when the light sensor 
    // reports values that fits the definition.
    private void checkNightMode()
    {
        if (DEBUG) Log.d(LOG_TAG, " ==> checkNightMode");
        boolean isNightMode = false;
        // Clamps the reading to 0 to 500, for example 800 becomes 500.
        if(mLightSensorValue > BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_MAX)
        {
            mLightSensorValue = BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_MAX;
        }
        if(mLightSensorValue < BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_MIN)
        {
            mLightSensorValue = BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_MIN;
        }
        
        // No operation should be executed by this sensor within (low, high).
        // The light status is refreshed anytime the sensor value reaches a critical point 
        // from low to lightHigh or from higt to lightLow.
        boolean needCheck = false;
        // Hysteresis: at or below 5 means night and at or above 10 means day. A reading from 6 to
        // 9 changes nothing, so a reading of 7 keeps whichever mode is current and the screen does
        // not flicker near one threshold.
        if(mLightSensorValue <= BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_THRESHOLD_LOW)
        {
            needCheck = true;
            isNightMode = true;
        }

        if(mLightSensorValue >= BEDSIDE_DOCK_LIGHT_SENSOR_NIGHT_MODE_THRESHOLD_HIGH)
        {
            needCheck = true;
            isNightMode = false;
        }
        if(needCheck)
        {
            // The stored flag is the reference, so setNightMode runs only when the sensor
            // disagrees with it; for example a reading of 3 while the flag is 0 switches to night.
            mIsInNightMode = getNightMode();
            if(isNightMode != mIsInNightMode)
            {
                mIsInNightMode = isNightMode;
                if (DEBUG) Log.d(LOG_TAG, " ==> checkNightMode -- Night Mode Change: mIsInNightMode = " + mIsInNightMode);
                setNightMode(mIsInNightMode);
            }
        }
    }
    
    private void launchDockSettings() 
    {
        Intent in = new Intent();
        // The settings page is a fragment, shown in the dock's preference activity.
        in.setClass(this, DeskDockSettingsActivity.class);
        in.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, BedsideDockSettings.class.getName());
        // A failure to start the settings screen is logged and ignored.
        try{
            startActivity(in);
        }catch(Exception e){Log.d(LOG_TAG,"exception on launching activity"+ e.toString());}
    }
    private void configWallpaper()
    {
        // Value 1 uses a fully transparent color so the system wallpaper shows through, matching
        // the wallpaper theme chosen in onCreate; any other value uses the bundled background
        // image.
        int wallPaperValue = SmartDockSettings.getInt(this.getContentResolver(), "bedsidedock_wallpaper_select", 0);
        if (wallPaperValue == 1) 
        {
            mBackground.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } 
        else 
        {
            mBackground.setBackgroundResource(R.drawable.background);
        }
    }
  
    private void registerBatteryReceiver() {
        // Each battery broadcast is passed to AppUtils.updateWakelock, which decides the wakelock
        // from the charging state.
        mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            
                AppUtils.updateWakelock(BedsideDock.this, intent);
            }
        };
        // ACTION_BATTERY_CHANGED is sticky, so registration returns the latest battery intent, and
        // the wakelock is set at once instead of waiting for the next change.
        Intent intent = registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        AppUtils.updateWakelock(mContext,intent);
    }

   
    // Update the weather view once the data has been fetched
    private Handler mWeatherHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) 
            {
                case MSG_UPDATE_WEATHER:
                    Log.v(LOG_TAG, "MSG_UPDATE_WEATHER received");
                    if(mForcastView != null)
                    {
                        // With exactly one forecast, the view is not clickable and has no
                        // highlight, since there is nothing to cycle to; otherwise a tap either
                        // opens settings or shows the next entry.
                        if(1 == mForcastView.getWeatherForcastListSize())
                        {
                            mForcastView.setOnClickListener(null);
                            mForcastView.setBackgroundResource(0);
                        } 
                        else 
                        {
                            mForcastView.setOnClickListener(mWeatherListener);
                            mForcastView.setBackgroundResource(R.drawable.item_highlight);
                        }
                        mForcastView.displayForcast();
                       
                    }
                    break;
            }
        }
    };

    private View.OnClickListener mBtnAlarmListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(LOG_TAG, " ==> launch alarm app");
            Intent i = new Intent();
            // Opens the fixed clock component in a new task; a failure to launch is logged and
            // ignored.
            i.setComponent(new ComponentName("com.android.deskclock",
                    "com.android.deskclock.AlarmClock"));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try{
                startActivity(i);
            }catch(Exception e){Log.e(LOG_TAG, " ==> exception launch alarm app");}
            

        }
    };

    private View.OnClickListener mBtnCalendarListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the calendar day view at the current time, with begin and end set to the same
            // moment.
            long current_time = System.currentTimeMillis();
            startCalendarDayActivity(mContext, current_time);
        }
    };
    
    public static void startCalendarDayActivity(Context context, long time) {
        // Targets a fixed calendar component and passes the same time as begin and end.
        startActivitySafely(context,
                "com.motorola.calendar",
                "com.android.calendar.AllInOneActivity", time, time);
    }
    
    private static void startActivitySafely(Context context, String packageName,
            String className, long beginTime, long endTime) {
        // A value of -1 omits that extra. The context is cast to Activity; a context of any other
        // type throws, and that is caught and logged like any other launch failure.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(packageName, className);
            if (beginTime != -1) {
                intent.putExtra("beginTime", beginTime);
            }
            if (endTime != -1) {
                intent.putExtra("endTime", endTime);
            }
            ((Activity)context).startActivity(intent);
        } catch (Exception e) {
            Log.e("CalUtils", "Fail to start activity caused by " + e);
        }
    }

    private View.OnClickListener mWeatherListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(mForcastView != null)
            {
                // State 0 opens weather settings as a child activity, so an undock can close it;
                // any other state cycles to the next forecast.
                int forcastState = mForcastView.getWeatherViewState();
                // 0: no forecast available
                if(forcastState == mForcastView.WEATHER_VIEW_STATE_DEFAULT)
                {
                    Intent in = new Intent(Intent.ACTION_MAIN);
                    in.setClassName("com.motorola.smartmode",
                    "com.motorola.smartmode.services.weather.WeatherSettingsActivity");
                    in.putExtra("dock_mode", SmartDockSettings.DOCK_MODE_BEDSIDE);
                    try
                    {
                        startActivityForResult(in, REQUEST_CREATE_WEATHER);
                    }
                    catch(Exception e)
                    {
                        Log.e(LOG_TAG, " ==> exception launch activity");
                    }
                }
                else 
                {
                    mForcastView.showNextWeatherData();
                }
            }
        }
    };

   
    private BroadcastReceiver mWeatherUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(LOG_TAG, "mUpdateReceiver:ACTION_UPDATE_WEATHER_CLIENT_UI");
            String action = intent.getAction();
            // The refetch is posted to the background handler so the provider queries stay off the
            // main thread.
            if ("com.motorola.smartmode.weather.UPDATE_WEATHER_CLIENT_UI".equals(action)) {
                mDbHandler.post(new Runnable() {
                   public void run() {
                       fetchWeatherData();
                   }
               });
            }
        }
    };

   
    /**
     * Synchronized on the activity, so two queued fetches never interleave. The forecast list is
     * cleared, then the current-location entry is added first and the saved location rows after
     * it, and finally the UI handler is told to redraw.
     */
    private synchronized void fetchWeatherData() {
        loadWeatherSetting();
        mForcastView.clearWeatherForcast();
        // Current location data from location provider
        if (mIsCurrentLocation == 1) {
            fetchCurrentLocationDataFromDB();
        }
        if (!EMPTY_STRING.equals(mWeatherUUID)) {
            fetchDataFromDB();
        }
        mWeatherHandler.sendEmptyMessage(MSG_UPDATE_WEATHER);
    }

    private void fetchCurrentLocationDataFromDB() {
        Cursor currentforcast = null;
        String json;
        Log.v(LOG_TAG, "fetchCurrentLocationDataFromDB");
        try {
            // Only the first row is used. Any exception is swallowed, leaving no current-location
            // entry, and the cursor is always closed.
            currentforcast = getContentResolver().query(
                   Weather.Forecast.CONTENT_CURRENT_LOCATION_FORECAST_URI,
                   new String[] { 
                       "city",
                       "forecast_json" },
                       null, null, null);
            if (currentforcast != null && currentforcast.getCount() != 0) {
                int indexForecast = currentforcast.
                    getColumnIndexOrThrow("forecast_json");

                if (currentforcast.moveToFirst()) {
                        json = currentforcast.getString(indexForecast);
                        mForcastView.addWeatherForcast(new WeatherModel(json),
                            mTemperatureUnit);
                }
            }
        } catch (Exception e) {
        } finally {
              if (currentforcast != null) {
                  currentforcast.close();
              }
        }
    }

    /**
     * Adds one forecast for each row whose location id matches the saved id and skips rows with
     * null json. Errors are swallowed and the cursor is closed in finally.
     */
    private synchronized void fetchDataFromDB() {
        String json;
        Cursor forcast = null;
        Log.v(LOG_TAG, "fetchDataFromDB");

        if (!EMPTY_STRING.equals(mWeatherUUID)) {       
            try {
                String where = "location.loop_id=?";

                forcast = getContentResolver().query(
                        Weather.Location.LOCATIONFORECAST_CONTENTURI,
                            null, where, new String[] { mWeatherUUID }, null);
                if (forcast != null && forcast.getCount() != 0) {
                    int indexForecast = forcast.
                    getColumnIndexOrThrow("forecast_json");

                    if (forcast.moveToFirst()) {
                        do {
                            json = forcast.getString(indexForecast);
                            if (json != null) {
                                mForcastView.addWeatherForcast(
                                        new WeatherModel(json), mTemperatureUnit);
                            }
                        } while (forcast.moveToNext());
                    }
                }
            } catch (Exception e) {

            } finally {
                if (forcast != null) {
                    forcast.close();
                }
            }
        }
    }
   
    /**
     * Missing settings fall back to unit 1, current location on and an empty location id, so a
     * fresh install still fetches the current-location forecast.
     */
    private synchronized void loadWeatherSetting() {
        try {
            mTemperatureUnit = SmartDockSettings.getInt(this.getContentResolver(),
                "bedsidedock_weather_temperature_unit");
        } catch (SmartDockSettings.SettingNotFoundException e) {
            mTemperatureUnit = 1;
        }
        try {
            mIsCurrentLocation = SmartDockSettings.getInt(this.getContentResolver(),
                "bedsidedock_weather_current_location");
        } catch (SmartDockSettings.SettingNotFoundException e) {
            mIsCurrentLocation = 1;
        }

        mWeatherUUID = SmartDockSettings.getString(this.getContentResolver(),
            "bedsidedock_weather_forcast_uuid");
        if (mWeatherUUID == null) {
            mWeatherUUID = EMPTY_STRING;
        }
    }

    private void createWeatherView() {
        loadWeatherSetting();
        mForcastView = findViewById(R.id.weathergroupview);
        if (null != mForcastView) {
            mForcastView.setOnClickListener(mWeatherListener);
        }

        Log.d(LOG_TAG, "createWeatherView" +
                (mForcastView == null ? "could not find" : "find view "));
        /* Create handler to execute database query */
        HandlerThread thread = new HandlerThread("smartdockdatbasehandler",
            android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mDbLooper = thread.getLooper();
        if (mDbLooper != null) {
            mDbHandler = new Handler(mDbLooper);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.smartmode.weather.UPDATE_WEATHER_CLIENT_UI");
        // The update receiver and weather service start here, and an initial fetch is queued so a
        // forecast appears without waiting for the first update broadcast.
        registerReceiver(mWeatherUpdateReceiver, filter);
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, WeatherService.class);
        startService(serviceIntent);
        mDbHandler.post(new Runnable() {
            public void run() {
                fetchWeatherData();
        }
        });
    }

    /**
     * Only stores the latest reading, truncated to int, for example 7.8 becomes 7; the 3 s timer
     * reads it later on the main thread.
     */
    SensorEventListener mLightListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            mLightSensorValue = (int)event.values[0];
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy){
        }
    };

    private void enableLightSensor(boolean enable) {
        if (mSensorManager != null) {
            // Without a sensor, enabling and disabling both do nothing.
            if (mLightSensor != null) {
                if (enable) {
                     mSensorManager.registerListener(mLightListener,
                        mLightSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    mSensorManager.unregisterListener(mLightListener);
                }
            }
        }
    }
    /**
     * Created on the main thread, so checkNightMode, and any brightness or dim change it makes,
     * runs on the UI thread even though the Timer thread triggers it.
     */
    private Handler mNightModeTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case BEDSIDE_DOCK_NIGHT_MODE_MONITOR_TIMER_EVT:
                    if (DEBUG) Log.d(LOG_TAG, " ==> receive BEDSIDE_DOCK_NIGHT_MODE_MONITOR_TIMER_EVT");
                    checkNightMode();
                    break;
            }
        }
    };

    private void setNightModeTimer(int timeout) 
    {
        // Any running timer is cancelled before a new one is made, so screen-on and resume never
        // leave two pollers.
        if (mNightModeTimer != null) 
        {
            mNightModeTimer.cancel();
        }
        mNightModeTimerTask = new TimerTask() 
        {
            public void run() 
            {
                Message msg = mNightModeTimerHandler
                        .obtainMessage(BEDSIDE_DOCK_NIGHT_MODE_MONITOR_TIMER_EVT);
                // Pending checks are removed before the new one is sent, so a slow main thread
                // holds at most one queued check.
                mNightModeTimerHandler
                        .removeMessages(BEDSIDE_DOCK_NIGHT_MODE_MONITOR_TIMER_EVT);
                msg.what = BEDSIDE_DOCK_NIGHT_MODE_MONITOR_TIMER_EVT;
                // action delayed, set a check timer
                mNightModeTimerHandler.sendMessageDelayed(msg, 1);
            }
        };
        mNightModeTimer = new Timer();
        // The first run comes after timeout, then one every 3 s at a fixed rate.
        mNightModeTimer.scheduleAtFixedRate(mNightModeTimerTask, timeout,
                NIGHT_MODE_MONITOR_TIME_INTERVAL);   
        // The sensor is registered only while polling runs, and stopNightModeTimer unregisters it.
        enableLightSensor(true);
    }

    private void stopNightModeTimer() 
    {
        // Does nothing when no timer exists, so the sensor listener is unregistered only together
        // with a running timer.
        if (mNightModeTimer != null) 
        {
            mNightModeTimer.cancel();
            mNightModeTimerTask = null;
            mNightModeTimer = null;
            enableLightSensor(false);
        }
    }

    protected SharedPreferences getSharedPrefs()
    {
        // Returns the preferences loaded in createMusicWidgetView; before that runs, it is null.
        return mSharedPrefs;
    }
}
