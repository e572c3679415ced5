/*
 * Shows the bedside dock settings screen and keeps it in step with stored settings, the phone
 * ringer and the dock. The sleep timer and wallpaper lists are loaded from integer keys in
 * SmartDockSettings and written back when they change. The silent mode list is never stored: it is
 * always read from and written to the AudioManager ringer mode, and a ringer-change broadcast
 * keeps it current. A dock receiver closes the hosting activity on undock or when the dock service
 * asks it to exit. Both receivers are registered in onCreate and unregistered in onDestroy, so the
 * two must stay paired.
 */
package com.motorola.smartmode.bedsidedock;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.DockSettingPreferenceFragment;
import com.motorola.smartmode.providers.SmartDockSettings;
import com.motorola.smartmode.services.weather.WeatherSettingsActivity;

public class BedsideDockSettings extends DockSettingPreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    private static final String KEY_SLEEP_TIMER = "sleep_timer";
    private static final String KEY_SILENT_MODE = "silent_mode";
    private static final String ACTION_DOCK_SERVICE_STATE_CHANGED = "com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED";
    private static final String EXTRA_SHOULD_EXIT = "com.motorola.dockservice.extra.SHOULD_EXIT";
    private static final String SILENT_MODE_OFF = "off";
    private static final String SILENT_MODE_VIBRATE = "vibrate";
    private static final String SILENT_MODE_MUTE = "mute";
    private static final String WALLPAPER_SELECT = "wallpaper_select";
    /**
     * Used both as the undocked state and as the default when a dock event carries no state, so a
     * dock event without a state also closes the screen.
     */
    private static final int DOCKED_NONE = 0;
    private static final String WEATHER_SETTING = "weather_settings";
    private static final int REQUEST_WEATHER_SETTINGS = 1;

    private ListPreference mSleepTimer = null;
    private ListPreference mSilentMode;
    private ListPreference mWallpaperPref = null;
    private AudioManager mAudioManager = null;
    private DockEventReceiver mDockEventReceiver = null;
    private IntentFilter mDockEventFilter = null;
    private ContentResolver mContentResolver;
    /**
     * Cached in onCreate and used later by the receivers and by onDestroy, so onCreate must run
     * before any of them.
     */
    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.bedside_dock_settings);

        mActivity = getActivity();
        mContentResolver = mActivity.getContentResolver();

        // sleep timer
        mSleepTimer = (ListPreference) findPreference(KEY_SLEEP_TIMER);
        mSleepTimer.setOnPreferenceChangeListener(this);
        // The stored int is turned into a string because list values are strings; for example a
        // stored 15 becomes "15" and selects the entry whose value is "15", and an unset key gives
        // "0".
        String sleepTimer = String.valueOf(SmartDockSettings.getInt(mContentResolver,
                "bedsidedock_settings_sleep_timer", 0));
        mSleepTimer.setValue(sleepTimer);

        // silent mode
        mSilentMode = (ListPreference) findPreference(KEY_SILENT_MODE);
        mSilentMode.setOnPreferenceChangeListener(this);
        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // Derived from the current ringer mode, not from a saved preference, so the screen always
        // opens showing the real phone state.
        mSilentMode.setValue(getPhoneSilentModeSettingValue());
        // The summary is taken from the entry that matches the value just set, so it shows the
        // readable label rather than the raw value.
        mSilentMode.setSummary(mSilentMode.getEntry());

        // wallpaper selection
        String wallpaperSelection = String.valueOf(SmartDockSettings.getInt(mContentResolver,
                "bedsidedock_wallpaper_select", 0));
        mWallpaperPref = (ListPreference) findPreference(WALLPAPER_SELECT);
        mWallpaperPref.setValue(wallpaperSelection);
        // Writes only when the choice differs from the stored int, and returns true so the list
        // also keeps the new value; entry values must be numeric strings or parseInt throws.
        mWallpaperPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object objValue) {
                int oldValue = SmartDockSettings.getInt(mContentResolver,
                        "bedsidedock_wallpaper_select", 0);
                int newValue = Integer.parseInt((String) objValue);
                if (newValue != oldValue) {
                    SmartDockSettings.putInt(mContentResolver,
                            "bedsidedock_wallpaper_select", newValue);
                }
                return true;
            }
        });

        // show home as up in the action bar
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }

        // receive dock event handler
        mDockEventReceiver = new DockEventReceiver();
        mDockEventFilter = new IntentFilter();
        mDockEventFilter.addAction(Intent.ACTION_DOCK_EVENT);
        mDockEventFilter.addAction(ACTION_DOCK_SERVICE_STATE_CHANGED);
        // One receiver covers both the platform dock event and the dock service state change; see
        // DockEventReceiver for how each is handled.
        mActivity.registerReceiver(mDockEventReceiver, mDockEventFilter);

        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // mReceiver is a field created with the fragment, so it already exists here even though
        // onCreate is where it is first registered.
        mActivity.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onCreate registered both receivers; unregistering one that was never registered
        // throws.
        mActivity.unregisterReceiver(mDockEventReceiver);
        mActivity.unregisterReceiver(mReceiver);
    }

    /**
     * The sleep timer value is parsed and stored. The silent mode value is applied to the ringer
     * and the list is then re-read from the ringer. Always returns true, so the list accepts the
     * change either way.
     */
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        if (preference == mSleepTimer) {
            int newValue = Integer.parseInt((String) objValue);
            SmartDockSettings.putInt(mContentResolver,
                    "bedsidedock_settings_sleep_timer", newValue);
        } else if (preference == mSilentMode) {
            setPhoneSilentSettingValue(objValue.toString());
            if (mSilentMode != null) {
                // Re-reading the ringer instead of reusing objValue makes the list show the mode
                // AudioManager actually holds after the call.
                mSilentMode.setValue(getPhoneSilentModeSettingValue());
                mSilentMode.setSummary(mSilentMode.getEntry());
            }
        }

        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = false;
        final String key = preference.getKey();
        // Only the weather entry is handled here; every other click goes to the parent class.
        if (WEATHER_SETTING.equals(key)) {
            Intent intent = new Intent();
            intent.setClass(mActivity, WeatherSettingsActivity.class);
            intent.putExtra("dock_mode", SmartDockSettings.DOCK_MODE_BEDSIDE);
            // A failed launch is only logged, and the click still counts as handled.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.d("BedSide Dock", "exception on launching activity" + e.toString());
            }
            handled = true;
        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return handled;
    }

    /**
     * Maps "mute" to silent and "vibrate" to vibrate; "off" and any other string fall back to
     * normal ringing.
     */
    private void setPhoneSilentSettingValue(String newValue) {
        int newPhoneRingerMode = AudioManager.RINGER_MODE_NORMAL;
        if (newValue.equals(SILENT_MODE_MUTE)) {
            newPhoneRingerMode = AudioManager.RINGER_MODE_SILENT;
        } else if (newValue.equals(SILENT_MODE_VIBRATE)) {
            newPhoneRingerMode = AudioManager.RINGER_MODE_VIBRATE;
        }

        mAudioManager.setRingerMode(newPhoneRingerMode);
    }

    /**
     * Reverse of setPhoneSilentSettingValue; any ringer mode outside the three known ones is shown
     * as "off".
     */
    private String getPhoneSilentModeSettingValue() {
        String silentMode = SILENT_MODE_OFF;
        int phoneRingerMode = mAudioManager.getRingerMode();
        switch (phoneRingerMode) {
        case AudioManager.RINGER_MODE_NORMAL:
            silentMode = SILENT_MODE_OFF;
            break;
        case AudioManager.RINGER_MODE_SILENT:
            silentMode = SILENT_MODE_MUTE;
            break;
        case AudioManager.RINGER_MODE_VIBRATE:
            silentMode = SILENT_MODE_VIBRATE;
            break;
        default:
            silentMode = SILENT_MODE_OFF;
            break;
        }
        return silentMode;
    }

    /**
     * Keeps the list correct when the ringer mode changes outside this screen while it is open.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                updateSilentModeState();
            }
        }
    };

    private void updateSilentModeState() {
        Log.d("BedsideDockSettings", "updateSielentModeState");
        if (mActivity != null) {
            mSilentMode.setValue(getPhoneSilentModeSettingValue());
            mSilentMode.setSummary(mSilentMode.getEntry());
        }
    }

    /**
     * Runs on the main thread for the activity's registered filter. A dock service state change
     * without the exit extra counts as exit, because the default is true. The isFinishing check
     * avoids finishing twice when several broadcasts arrive. A dock event finishes the activity
     * only when its state equals DOCKED_NONE.
     */
    public class DockEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BedsideDockSettings", "====DockEventReceiver onReceive()");
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_DOCK_SERVICE_STATE_CHANGED)) {
                    boolean shouldExit = intent.getBooleanExtra(EXTRA_SHOULD_EXIT, true);
                    if (shouldExit && !(mActivity.isFinishing())) {
                        mActivity.finish();
                    }
                }

                // check dock state
                if (Intent.ACTION_DOCK_EVENT.equals(action)) {
                    int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, DOCKED_NONE);
                    if (dockState == DOCKED_NONE) {
                        mActivity.finish();
                    }
                }
            }
        }
    }
}
