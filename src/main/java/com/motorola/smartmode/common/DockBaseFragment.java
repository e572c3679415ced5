/*
 * Drives a desk-dock screen that moves between an active view, a dimmed inactive clock view and a
 * neutral state. stateTransition is the hub: entering the active state shows the active screen,
 * undims and arms a 30 s one-shot alarm whose broadcast switches to inactive, while entering
 * inactive dims the window, starts the dancing clock and may arm a sleep timer. Taps and long
 * presses on the shared views that initCommonView finds feed the same transitions, or read the
 * time and weather aloud through text-to-speech. Weather data is loaded on a background thread
 * into mWeatherData under mLock and pushed to the forecast view through a handler, while the
 * lifecycle callbacks register and tear down the receivers, the alarm and the speech engine.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.motorola.smartmode.R;
import com.motorola.smartmode.weather.activity.ForecastDbHelper;
import com.motorola.smartmode.weather.provider.WeatherModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as its own click and long-click listener; onClick and onLongClick switch on view ids, and
 * views with ids not handled there are ignored.
 */
public class DockBaseFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener{

    /**
     * Host activity cached in onCreate; most methods dereference it, so they must not run before
     * onCreate.
     */
    protected DeskDock mDockActivity;
    /**
     * True while the inactive, dimmed state is shown; stateTransition sets it before calling
     * doDim, which reads it to choose between dimming and undimming.
     */
    private boolean mDimmed = false;

    /**
     * Delay of the state monitor alarm in milliseconds: 30*1000 gives 30 seconds of active display
     * before the fragment drops to inactive.
     */
    private static final java.lang.Integer STATE_MONITOR_TIME_INTERVAL = 30*1000;
    /**
     * Guards startStateMonitorTimer so repeated calls register only one receiver and one alarm
     * until clearStateMonitorTimer resets it.
     */
    private boolean mIsStateTimerRunning = false;
    private PendingIntent mStateTimerBroadcastIntent = null;
    private AlarmReceiver mStateTimerAlarmReceiver = null;
    private AlarmManager mAlarmManager;
    private AudioManager mAudioManager;

    protected View mBtnMenu;
    private View mScreenActive;
    protected DigitalClockRenderer mScreenInactive;
    private View mDimCurtain;
    private View mClockDimCurtain;
    private TextToSpeech mTts;
    protected DigitalClockRenderer mDigitalClockView;
    protected View mClockLayout;

    private static final String TAG = "DockBaseFragment";

    /**
     * State codes used by stateTransition and setCurrentState; setCurrentState treats 0 to 2 as
     * the valid range, so new states must stay inside it or that check has to change.
     */
    private static final int DESK_DOCK_STATE_ACTIVE = 0;
    private static final int DESK_DOCK_STATE_INACTIVE = 1;
    private static final int DESK_DOCK_STATE_NONE = 2;

    /**
     * Results of getDimRequest, which pick between normal and night-mode dimming in doDim and
     * updateDimBackgroundColor.
     */
    private static final int DIM_REQUEST_NORMAL_MODE = 0;
    private static final int DIM_REQUEST_NIGHT_MODE = 1;

    /**
     * Action of the broadcast sent by the state monitor alarm and matched by AlarmReceiver.
     */
    private static final String DESKDOCK_STATE_MONITOR_TIMER_EVT =
            "com.motorola.smartmode.STATE_MONITOR_TIMER_EVT";
    /**
     * Either of these two actions makes mWeatherUpdateReceiver reload the forecast.
     */
    private static final String ACTION_UPDATE_WEATHER_CARDS =
            "com.motorola.smartmode.weather.UPDATE_WEATHER_CARDS";
    private static final String ACTION_UPDATE_TOP_FORECASTS =
            "com.motorola.smartmode.weather.UPDATE_TOP_FORECASTS";
    private static final String WEATHER_START_INTENT_ACTION =
            "com.motorola.smartmode.weather.action.START_WEATHER_APPLICATION";

    /**
     * Current state and the state last applied by stateTransition; the last one lets the none case
     * know whether the inactive clock has to be stopped and hidden.
     */
    private int mDeskDockState = DESK_DOCK_STATE_NONE;
    private int mDeskDockLastState = DESK_DOCK_STATE_NONE;

    /**
     * Guards mWeatherData, which weatherTask writes on a worker thread and mWeatherHandler reads
     * on the handler's thread.
     */
    private final Object mLock = new Object();

    private boolean mIsSleepTimerOn = false;

    /**
     * Set only from the TTS onInit callback when the default locale is available; readOut keeps
     * retrying until it is true.
     */
    private boolean isTtsInitialized = false;

    /**
     * Passed to requestAudioFocus in mSleepTimerRunnable; it only logs focus changes, flagging
     * codes outside the four listed ones.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
        new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange){
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        break;
                    default:
                        Log.e(TAG, "Unknown audio focus change code");
                }
                Log.d(TAG, "mAudioFocusListener focusChange=" + focusChange);
            }
    };

    /**
     * Receives the one-shot state monitor alarm and switches the fragment to inactive;
     * startStateMonitorTimer registers it and clearStateMonitorTimer unregisters it.
     */
    class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which fails the equals check below instead of
            // throwing.
            String action = (intent == null ? null : intent.getAction());

            if (DESKDOCK_STATE_MONITOR_TIMER_EVT.equals(action)) {
                mDeskDockState = DESK_DOCK_STATE_INACTIVE;
                //do state transition
                stateTransition(mDeskDockState);
            }
        }

    }



    /**
     * Sleep timer posted by startSleepTimer; when it runs it requests music-stream audio focus
     * with AUDIOFOCUS_GAIN.
     */
    private Handler mSleepTimerHandler = new Handler();
    private Runnable mSleepTimerRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mSleepTimerRunnable enter");
            // Fetched again on each run and stored in mAudioManager; the null check covers a
            // missing audio service.
            mAudioManager = (AudioManager)mDockActivity.getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null) {
                mAudioManager.requestAudioFocus(mAudioFocusListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);        
            }
            
        }
    };

    /**
     * Message id for a delayed read-out retry, queued by readOut while the TTS engine is still
     * starting.
     */
    private static final int READ_OUT_CURRENT_TIME_WEATHER = 1;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READ_OUT_CURRENT_TIME_WEATHER:
                    Log.d(TAG, "handle READ_OUT_CURRENT_TIME_WEATHER");
                    // Builds the text again at delivery time, so the spoken time is the time of
                    // the retry, not of the original request.
                    readOut(getTimeWeatherTexts());
                    break;
                default:
                    //do nothing
                    break;
            }
        }
    };

    /**
     * Forecast view found in createWeatherView; it is null when the layout lacks it, and weather
     * update messages then change nothing.
     */
    DockWeatherView mForcastView;

    WeatherData mWeatherData;
    /**
     * Pairs a forecast with the unit setting read at the same time, so the view gets both from one
     * snapshot taken under mLock.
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

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "onCreate()");

        // Casts to DeskDock, so the fragment can only be attached to that activity; any other host
        // throws ClassCastException here.
        mDockActivity = (DeskDock)getActivity();
        mAlarmManager = (AlarmManager) mDockActivity.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() start");

        // The base class inflates nothing; a layout containing the shared ids has to be passed to
        // initCommonView to wire up the views and listeners.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Reloads weather on each resume, then registers for update broadcasts on the application
        // context so they arrive for as long as the fragment stays resumed.
        fetchDataFromDBLocked();

        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction(ACTION_UPDATE_WEATHER_CARDS);
        updateFilter.addAction(ACTION_UPDATE_TOP_FORECASTS);
        getActivity().getApplicationContext().registerReceiver(mWeatherUpdateReceiver, updateFilter);

        // Reapplies the stored state, which restores views, dimming and timers; on the first
        // resume this is the none state unless setCurrentState stored another.
        stateTransition(mDeskDockState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, " --> onPause");
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is logged and ignored.
        try {
            if (mWeatherUpdateReceiver != null) {
                getActivity().getApplicationContext().unregisterReceiver(mWeatherUpdateReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unregisterReceiver failed");
        }
        // Cancels the 30 s alarm so it cannot fire while paused; onResume arms it again through
        // stateTransition when the state is active.
        clearStateMonitorTimer();

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Releases the forecast, speech and clock resources and nulls the fields so later calls
        // see them as gone; clearStateMonitorTimer does nothing if onPause already cleared the
        // timer.
        if (mForcastView != null) {
            mForcastView.onDestroy();
        }
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }

        clearStateMonitorTimer();

        if (mScreenInactive != null) {
            mScreenInactive.onDestroy();
            mScreenInactive = null;
        }
        if (mDigitalClockView != null) {
            mDigitalClockView.onDestroy();
            mDigitalClockView = null;
        }
    }

    /**
     * Each call starts a new thread; concurrent runs are serialized only by mLock, and each posts
     * one update message after releasing it.
     */
    protected void fetchDataFromDBLocked() {
        Log.d(TAG, "fetchDataFromDBLocked -- start weather task to fetch the forcast");
        new Thread(weatherTask).start();
    }


    /**
     * The unit is stored as a string preference and parsed; with no stored value the default "0"
     * gives unit 0.
     */
    protected int loadWeatherSetting() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mDockActivity.getApplicationContext());

        return pref == null ? 0 : Integer
                .parseInt(pref.getString("unit_list_preference",
                        "0"));
    }

    private Runnable weatherTask = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                // The database read and the write of mWeatherData both happen inside mLock, so the
                // handler never sees a half-built snapshot.
                WeatherModel data = ForecastDbHelper.getTopCityForecast(mDockActivity
                        .getApplicationContext());

                Log.d(TAG, "weatherTask -- get data from forecastdbhelper -- data =" + data);

                int unit = loadWeatherSetting();


                if (data == null) {
                    // A missing forecast clears the snapshot, which makes the handler empty the
                    // forecast view instead of keeping old data.
                    mWeatherData = null;
                } else {
                    mWeatherData = new WeatherData(data, unit);
                }
            }

            Log.d(TAG, "weatherTask -- send out the update message");
            // Removing pending messages first collapses bursts of reloads into one view update
            // that shows the latest snapshot.
            mWeatherHandler.removeMessages(MSG_UPDATE_WEATHER);
            mWeatherHandler.sendEmptyMessage(MSG_UPDATE_WEATHER);
        }
    };

    private BroadcastReceiver mWeatherUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mUpdateReceiver:ACTION_UPDATE_WEATHER_CARDS");

            String action = intent.getAction();

            // Both actions lead to the same reload, which runs on a new thread rather than in this
            // receiver.
            if (ACTION_UPDATE_WEATHER_CARDS.equals(action)
                    || ACTION_UPDATE_TOP_FORECASTS.equals(action)) {
                fetchDataFromDBLocked();
            }
        }
    };

    private static final int MSG_UPDATE_WEATHER = 10;

    /**
     * Applies the latest snapshot to the forecast view on the handler's thread; holding mLock
     * while reading stops weatherTask from swapping mWeatherData in the middle of an update.
     */
    private Handler mWeatherHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_WEATHER: {
                    Log.d(TAG, "MSG_UPDATE_WEATHER received");
                    if (mForcastView != null) {
                        synchronized (mLock) {
                            if (mWeatherData != null) {
                                mForcastView.addWeatherForcast(mWeatherData.getData(), mWeatherData.getUnit());
                                mForcastView.displayForcast();
                            } else {
                                Log.d(TAG, "we got a null mWeatherData");
                                mForcastView.clearWeatherForcast();
                                mForcastView.displayForcast();
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap on the clock area dims only when the screen is active, a tap on the inactive
        // screen undims while dimmed, and otherwise a tap there restarts the 30 s countdown.
        switch (id) {
            case R.id.btn_menu:
                DeskDock.launchDockSettings(mDockActivity);
                break;
            case R.id.clock_layout:
                Log.d(TAG, " mClockLayout.onClick ");
                if (!mDimmed) {
                    mDeskDockState = DESK_DOCK_STATE_INACTIVE;
                    stateTransition(mDeskDockState);
                }
                break;
            case R.id.dock_view_weather:
                handleClickWeatherView(v);
                break;
            case R.id.screen_inactive:
                Log.d(TAG, "onClick() screen_inactive");
                if (mDimmed) {
                    mDeskDockState = DESK_DOCK_STATE_ACTIVE;
                    stateTransition(mDeskDockState); 
                } else {
                    //if it's already at active state, need to reset the state monitor timer
                    resetStateMonitorTimer();
                }
                break;

        }
    }

    @Override
    public boolean onLongClick(View v) {
        Log.d(TAG, "onLongClick() start");

        // Only a long press on the inactive screen is consumed; returning false for any other id
        // lets the view's normal long-click handling continue.
        boolean handled = false;
        int id = v.getId();
        switch (id) {
            case R.id.screen_inactive:
                Log.d(TAG, "onLongClick() screen_inactive");

                readOut(getTimeWeatherTexts());
                handled = true;
                break;

        }
        return handled;
    }

    protected void initCommonView(View view) {
        Log.d(TAG, "initCommonView() start");
        // Each lookup returns null when the layout lacks the id, and later code checks these
        // fields, except mBtnMenu, which is used at once and so must be present.
        mDigitalClockView = view.findViewById(R.id.digital_clock);
        mScreenActive = view.findViewById(R.id.screen_active);
        mScreenInactive = view.findViewById(R.id.screen_inactive);
        mDimCurtain = view.findViewById(R.id.dim);
        mClockDimCurtain = view.findViewById(R.id.clock_dim_curtain);

        // A subclass may assign mClockLayout before this call; it is looked up here only while it
        // is still null.
        if (mClockLayout == null) {
            Log.d(TAG, "initCommonView() find mClockLayout");
            mClockLayout = view.findViewById(R.id.clock_layout);
        }
        if (mClockLayout != null) {
            mClockLayout.setOnClickListener(this);
        }

        if (mScreenInactive != null) {
            mScreenInactive.setOnClickListener(this);
            mScreenInactive.setOnLongClickListener(this);
        }

        mBtnMenu = view.findViewById(R.id.btn_menu);
        mBtnMenu.setOnClickListener(this);

        /* weather view*/
        createWeatherView(view);
    }

    private void initTts() {

        // Creates the engine once; onInit arrives asynchronously, so isTtsInitialized stays false
        // until the default locale is confirmed available.
        if (mTts == null){
            mTts = new TextToSpeech(mDockActivity,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        Log.d(TAG, "TTS init done");
                        int engineStatus = mTts.isLanguageAvailable(Locale.getDefault());
                        if (engineStatus == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
                            || engineStatus == TextToSpeech.LANG_COUNTRY_AVAILABLE
                            || engineStatus == TextToSpeech.LANG_AVAILABLE){
                            isTtsInitialized = true;
                        }
                    }
                }
            );
        }
    }

    private String getTimeWeatherTexts(){
        // Joins the formatted time and the forecast view's current weather text with a comma, for
        // example "3:45 PM," followed by the weather text.
        return getCurrentTime() + "," + mForcastView.getCurrentWeather();
    }

    private void readOut(String msg) {
        //pull out the message Read Out
        if (mDockActivity.isFinishing()){
            Log.d(TAG, "the activity is Finishing !");
            return;
        } else {
            Log.d(TAG, "readOut() msg: " + msg);
        }

        // While the engine is not ready, this starts it if needed and retries after 500 ms through
        // mHandler, repeating for as long as isTtsInitialized stays false.
        if (!isTtsInitialized) {
            Log.d(TAG, "TTS Engine not initialized");
            initTts();
            Message message = mHandler.obtainMessage(READ_OUT_CURRENT_TIME_WEATHER);
            mHandler.sendMessageDelayed(message, 500);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "myid");

            // QUEUE_ADD appends to anything still being spoken instead of cutting it off.
            mTts.speak(msg, TextToSpeech.QUEUE_ADD, params);
        }
    }

    private String getCurrentTime() {
        Date date = new Date();
        // Formats only the time of day, in 12-hour form, for the activity's locale.
        String curTime = DateUtils.formatDateTime(mDockActivity, date.getTime(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
        Log.d(TAG, "getCurrentTime() =" + curTime);
        return curTime;
    }

    protected void handleClickWeatherView(View v) {
        // Launches the weather application through its custom action; SINGLE_TOP reuses an
        // instance that is already at the top of its task.
        Intent in = new Intent(Intent.ACTION_MAIN);
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.setAction(WEATHER_START_INTENT_ACTION);
        startActivity(in);
    }

    private void createWeatherView(View view) {
        Log.d(TAG, "createWeatherView().");
        mForcastView = view.findViewById(R.id.dock_view_weather);
        if (mForcastView != null) {
            Log.d(TAG, "mForcastView() isn't null.");
            mForcastView.setOnClickListener(this);
        }
    }

    /**
     * Arms a single 30 s alarm; ELAPSED_REALTIME counts from boot and does not wake the device, so
     * a sleeping device gets the broadcast late, and the receiver is registered on the activity
     * until cleared.
     */
    public void startStateMonitorTimer(){
        if (!mIsStateTimerRunning) {
            if (mAlarmManager == null) {
                Log.d(TAG, "startStateMonitorTimer() mAlarmManager is null");
            } else {
                mStateTimerBroadcastIntent = PendingIntent.getBroadcast(mDockActivity, 0,
                        new Intent(DESKDOCK_STATE_MONITOR_TIMER_EVT), 0);
                mStateTimerAlarmReceiver = new AlarmReceiver();
                mDockActivity.registerReceiver(mStateTimerAlarmReceiver,
                        new IntentFilter(DESKDOCK_STATE_MONITOR_TIMER_EVT));

                // set schedules one delivery, not a repeat; a new countdown needs another start,
                // which resetStateMonitorTimer or a return to the active state provides.
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + STATE_MONITOR_TIME_INTERVAL,
                        mStateTimerBroadcastIntent);
                mIsStateTimerRunning = true;
            }
        }
    }

    /**
     * Nulling each field after releasing it makes repeated calls do nothing; the running flag is
     * dropped first so startStateMonitorTimer can arm the alarm again.
     */
    public void clearStateMonitorTimer(){
        mIsStateTimerRunning = false;
        if (mStateTimerAlarmReceiver != null) {
            mDockActivity.unregisterReceiver(mStateTimerAlarmReceiver);
            mStateTimerAlarmReceiver = null;
        }

        if (mStateTimerBroadcastIntent != null) {
            AlarmManager alarmManager = (AlarmManager)mDockActivity.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(mStateTimerBroadcastIntent);
                mStateTimerBroadcastIntent = null;
            }

        }

    }

    /**
     * Restarts the countdown from a full 30 s; onClick uses it when the inactive screen is tapped
     * while the fragment is already active.
     */
    public void resetStateMonitorTimer() {
        clearStateMonitorTimer();
        startStateMonitorTimer();
    }

    /**
     * Records the state as both current and last, then updates visibility, system UI, dimming and
     * timers for it; unknown codes are recorded but change nothing else.
     */
    public void stateTransition(int state) {
        Log.d(TAG, "stateTransition() " + "new state=" + state + ", last state=" + mDeskDockLastState);

        // Saved before the overwrite, because the none case needs the previous state.
        int lastState = mDeskDockLastState;
        mDeskDockState = mDeskDockLastState = state;
        switch (state) {
            case DESK_DOCK_STATE_ACTIVE:
                Log.d(TAG, "stateTransition(), handle DESK_DOCK_STATE_ACTIVE");
                if (mScreenActive != null) {
                    mScreenActive.setVisibility(View.VISIBLE);
                }
                if (mScreenInactive != null) {
                    mScreenInactive.stopAnimationStyle(DigitalClockRenderer.DIGITAL_CLOCK_ANIMATION_STYLE_DANCE);
                    mScreenInactive.setVisibility(View.GONE);
                }
                // Active: restores the system bars, undims with a fade, starts the monitor alarm
                // and cancels any sleep timer.
                mDockActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                mDimmed = false;
                doDim(true);
                startStateMonitorTimer();
                clearSleepTimer();
                break;
            case DESK_DOCK_STATE_INACTIVE:
                Log.d(TAG, "stateTransition(), handle DESK_DOCK_STATE_INACTIVE");
                // Inactive: low-profile bars, dimmed window and curtains and the animated clock;
                // the monitor alarm is no longer needed, and the sleep timer may start.
                mDockActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                mDimmed = true;
                doDim(true);
                if (mScreenActive != null) {
                    mScreenActive.setVisibility(View.GONE);
                }
                if (mScreenInactive != null) {
                    mScreenInactive.setVisibility(View.VISIBLE);
                    mScreenInactive.startAnimationStyle(DigitalClockRenderer.DIGITAL_CLOCK_ANIMATION_STYLE_DANCE, mScreenInactive);
                }
                clearStateMonitorTimer();
                startSleepTimer();
                break;
            case DESK_DOCK_STATE_NONE:
                Log.d(TAG, "stateTransition(), handle DESK_DOCK_STATE_NONE");
                // Only a move from inactive leaves a running dance animation to stop, so other
                // previous states leave the views as they are.
                if (lastState == DESK_DOCK_STATE_INACTIVE) {
                    if (mScreenInactive != null) {
                        mScreenInactive.stopAnimationStyle(DigitalClockRenderer.DIGITAL_CLOCK_ANIMATION_STYLE_DANCE);
                        mScreenInactive.setVisibility(View.GONE);
                    }
                }
                clearStateMonitorTimer();
                clearSleepTimer();
                break;
            default:
                //do nothing
        }
    }

    /**
     * Night mode is read from the host activity on each call, so a change there takes effect at
     * the next doDim.
     */
    private int getDimRequest() {
        int dimRequest = DIM_REQUEST_NORMAL_MODE;
        if (mDockActivity.getNightMode()){
            dimRequest = DIM_REQUEST_NIGHT_MODE;
        }

        return dimRequest;
    }

    private void updateDimBackgroundColor(View view){
        // Opaque black: 0xff << 24 is 0xff000000, and masking with ~0xffffff clears the colour
        // bits, leaving only the alpha byte.
        int alpha = 0xff;
        int color = 0x00000000;
        color = alpha << 24 & ~0xffffff;
        view.setBackgroundColor(color);
    }

    /**
     * Black whose alpha is 0xcc in normal mode or 255 * (1 - brightness / 200) in night mode,
     * capped at maxalpha, which is itself capped at 0xcc; with maxalpha 0xc0, normal mode gives
     * 192, and a night brightness of 100 gives 127, under the cap.
     */
    private void updateDimBackgroundColor(View view, int maxalpha){
        int alpha = 0xcc;
        int color = 0x00000000;

        if (getDimRequest() == DIM_REQUEST_NIGHT_MODE) {
            int nightModeBrightness = BrightnessPreference.getNightModeBrightness(mDockActivity.mDockSharedPrefs);
            Log.d(TAG, "updateDimBackgroundColor(), nightModeBrightness="+ nightModeBrightness);
            alpha = (int)(255 * (1 - (nightModeBrightness/200.0f)));
        }

        if (maxalpha >= 0xcc) { //80% of 255
            maxalpha = 0xcc;
        }

        if (alpha > maxalpha) {
            alpha = maxalpha;
        }

        Log.d(TAG, "updateNightModeBackgroundColor -- alpha = " + alpha);
        color = alpha << 24 & ~0xffffff;
        view.setBackgroundColor(color);
    }

    /**
     * Sets the window flags and dim amount for mDimmed and the night-mode choice, then runs one
     * curtain animation on both curtains; fade picks the fading animation, otherwise the instant
     * one, and setAttributes applies the window changes at the end.
     */
    protected void doDim(boolean fade) {
        // Layouts without both curtains skip dimming entirely, including the window flags.
        if (mDimCurtain == null || mClockDimCurtain == null) {
            Log.d(TAG, "doDim() mDimCurtain or mClockDimCurtain is null.");
            return;
        }
        Log.d(TAG, "doDim() start.");

        Window win = mDockActivity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.flags |= (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        Animation anim = null;
        if (mDimmed) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // Turns the button backlights off while dimmed; -1 in the other branch restores the
            // system default.
            winParams.buttonBrightness = 0;

            if (getDimRequest() == DIM_REQUEST_NORMAL_MODE) {
                Log.d(TAG, " ==>enter doDim -dim in normal mode");
                winParams.dimAmount = 0.40f; // show more detail
                anim = AnimationUtils.loadAnimation(mDockActivity,
                        fade ? R.anim.dim_fade_to_half : R.anim.dim_instant_to_half);
            } else {
                Log.d(TAG, " ==>enter doDim -dim in night mode");
                winParams.dimAmount = 0.9f;
                anim = AnimationUtils.loadAnimation(mDockActivity,
                        fade ? R.anim.dim_fade_to_most : R.anim.dim_instant_to_most);
            }

            if (anim != null) {
                // The curtain colours are set only when dimming; undimming reuses them and relies
                // on the animation alone.
                updateDimBackgroundColor(mDimCurtain);
                mDimCurtain.startAnimation(anim);
                updateDimBackgroundColor(mClockDimCurtain, 0xc0);
                mClockDimCurtain.startAnimation(anim);
            }
        }else {
            Log.d(TAG, " ==> doDim -- undimmed");

            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            winParams.dimAmount = 0.0f;
            winParams.buttonBrightness = -1.0f; // default button light.

            if (getDimRequest() == DIM_REQUEST_NORMAL_MODE) {
                anim = AnimationUtils.loadAnimation(mDockActivity,
                        fade ? R.anim.dim_fade_to_full : R.anim.dim_instant_to_full);
            } else {
                anim = AnimationUtils.loadAnimation(mDockActivity,
                        fade ? R.anim.dim_fade_to_night : R.anim.dim_instant_to_night);
            }
            if (anim != null) {
                mDimCurtain.startAnimation(anim);
                mClockDimCurtain.startAnimation(anim);
            }
        }

        win.setAttributes(winParams);
    }

    /**
     * Sleep timer delay in milliseconds; the base value 0 means startSleepTimer posts nothing.
     */
    protected int getSleepTimerVal() {
        Log.d(TAG, "getSleepTimerVal - 0");
        return 0;
    }

    public void clearSleepTimer(){
        // The flag stays true after the first start, so later calls always remove any pending run.
        if (mIsSleepTimerOn) {
            Log.d(TAG, "clearSleepTimer -- ");
            mSleepTimerHandler.removeCallbacks(mSleepTimerRunnable);
        }
    }

    public void startSleepTimer() {
        // Only a positive duration arms the timer, and any earlier pending run is removed first,
        // so at most one run stays queued.
        int timerDura = getSleepTimerVal();

        Log.d(TAG, "startSleepTimer -- sleep timer : duration" + timerDura);
        if (timerDura > 0) {
            mIsSleepTimerOn = true;
            mSleepTimerHandler.removeCallbacks(mSleepTimerRunnable);
            mSleepTimerHandler.postDelayed(mSleepTimerRunnable, timerDura);
        }
    }

    /**
     * Stores a state without applying it; values outside 0 to 2 become none, so for example 5
     * gives 2, and the next onResume applies it through stateTransition.
     */
    public void setCurrentState(int state){
        if (state < DESK_DOCK_STATE_ACTIVE || state > DESK_DOCK_STATE_NONE) {
            mDeskDockState = DESK_DOCK_STATE_NONE;
        } else {
            mDeskDockState = state;
        }
    }

    public int getCurrentState(){
        return mDeskDockState;
    }
}
