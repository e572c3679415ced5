/*
 * Runs the desk dock settings screen. The sleep timer choice is kept as an int in the
 * "BedsideSharedPref" preferences. The weather row starts a settings activity by intent action,
 * and the music row opens a chain of dialogs whose choices go to "music_shortcut_shref". A
 * broadcast receiver is registered in onCreate and unregistered in onDestroy; it finishes the host
 * activity when the dock goes away or the dock service asks it to exit, but only if
 * AppUtils.isLaunchedByHD() is true. The music dialogs share the fields music_item_exist,
 * music_items and checkedcount, so checkMusicExist must run before the first dialog is built.
 */
package com.motorola.smartmode.common;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.bedsidedock.BedsideFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the change listener only so the sleep timer list can copy each new value into the
 * shared preferences file.
 */
public class DeskDockSettings extends DockSettingPreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Created in onCreate and kept so onDestroy can unregister the same instance that was
     * registered.
     */
    private DockEventReceiver mDockEventReceiver = null;
    private IntentFilter mDockEventFilter = null;
    /**
     * Compared by identity in onPreferenceChange to tell sleep timer changes apart from other
     * preferences.
     */
    private ListPreference mSleepTimer = null;

    /**
     * Captured once in onCreate; the receiver and the dialogs all use this activity, not a fresh
     * getActivity() call.
     */
    private Activity mActivity;
    private ContentResolver mContentResolver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findPreference below, and the resource must define a ListPreference
        // keyed "sleep_timer", or the cast and listener setup fail.
        addPreferencesFromResource(R.layout.deskdock_settings);

        mActivity = getActivity();

        // Home button
        final ActionBar actionBar = mActivity.getActionBar();
        // getActionBar returns null when the activity's theme has no action bar, so the up option
        // is set only when a bar exists.
        if (null != actionBar) {
            // The second argument is a mask, so only the home-as-up bit is changed and the other
            // display options stay as they were.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);
        }

        mContentResolver = mActivity.getContentResolver();

        mSleepTimer = (ListPreference) findPreference("sleep_timer");
        mSleepTimer.setOnPreferenceChangeListener(this);
        SharedPreferences pref =
                getActivity().getApplicationContext().getSharedPreferences(
                        "BedsideSharedPref", Context.MODE_PRIVATE);
        // The value is stored as an int but ListPreference values are strings, so it is converted;
        // a never-saved value reads as 0 and becomes "0". The list shows a selection only if the
        // string matches one of its entry values.
        int sleepTimerVal = pref.getInt(BedsideFragment.KEY_SLEEP_TIMER_VAL, 0);
        String sleepTimerSetting = String.valueOf(sleepTimerVal);
        Log.d("BedSide Dock", "onCreate - sleepTimerVal = " + sleepTimerVal);
        mSleepTimer.setValue(sleepTimerSetting);

        // register receiver for dock events
        mDockEventReceiver = new DockEventReceiver();
        // Both dock broadcasts go through one receiver; registering on the activity ties its
        // lifetime to the unregister call in onDestroy.
        mDockEventFilter = new IntentFilter();
        mDockEventFilter.addAction(Intent.ACTION_DOCK_EVENT);
        mDockEventFilter.addAction("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED");
        mActivity.registerReceiver(mDockEventReceiver, mDockEventFilter);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the music dialogs and drops their references once the screen is no longer
        // visible.
        dismissDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, using the same activity and receiver instance.
        mActivity.unregisterReceiver(mDockEventReceiver);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        // Other preferences are not touched here and are still accepted by the final return true.
        if (preference == mSleepTimer) {
            // The entry values must be integer strings, because parseInt throws on anything else;
            // for example "30" is stored as 30.
            int value = Integer.parseInt((String) objValue);
            // Same file and key that onCreate reads, so the next time the screen opens it shows
            // this choice. apply() writes in the background.
            SharedPreferences shared = getActivity().getApplicationContext().getSharedPreferences(
                            "BedsideSharedPref",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            Log.d("BedSide Dock", " onPreferenceChange - sleepTimerVal = " + value);
            editor.putInt(BedsideFragment.KEY_SLEEP_TIMER_VAL, value);
            editor.apply();
        }
        // Returning true lets the ListPreference store and show the new value itself.
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        boolean handled = false;

        // Implicit intent by action only; if nothing resolves it, the exception is caught and
        // logged. The click still counts as handled, so super is not consulted.
        if ("weather_settings".equals(key)) {
            Intent in = new Intent();
            in.setAction("com.motorola.smartmode.weather.action.START_WEATHER_SETTINGS");
            try {
                startActivity(in);
            } catch (Exception e) {
                Log.d("BedSide Dock", "exception on launching activity" + e.toString());
            }
            handled = true;
        } else if ("music_settings".equals(key)) {
            firstLevelMusicSelectShow();
            handled = true;
        }

        // Keys not handled here fall back to the default handling of the preference tree.
        if (!handled) {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return handled;
    }

    /**
     * Index 0 records whether Google Music is available; index 1 records whether
     * AppUtils.getMusicList returns at least one app. MyAdapter shows two rows from music_items,
     * so that array needs at least two entries.
     */
    private void checkMusicExist() {
        music_item_exist[0] =AppUtils.isGoogleMusicAvailable(getActivity().getApplicationContext());
        ArrayList<AppUtils.MusicAppInfo> list = AppUtils.getMusicList(
                getActivity().getApplicationContext(),
                Integer.MAX_VALUE);
        music_item_exist[1] = (list.size() > 0);
        music_items = getActivity().getApplicationContext().getResources()
                .getTextArray(R.array.music_select_items);
    }

    /**
     * Availability is checked on every click, so apps installed or removed while the screen is
     * open are reflected. If neither option exists, the store prompt is shown instead.
     */
    private void firstLevelMusicSelectShow() {
        checkMusicExist();
        if (!music_item_exist[0] && !music_item_exist[1]) {
            showNoMusicAppDialog();
        } else {
            firstLevelMusicSelectDialog();
        }
    }

    /**
     * OK opens an app store through AppUtils.startActivitySafely; Cancel only closes. The dialog
     * is kept in musicNoApps so onStop can dismiss it.
     */
    private void showNoMusicAppDialog() {
        DialogInterface.OnClickListener marketListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent marketIntent = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_APP_MARKET);
                AppUtils.startActivitySafely(mActivity, marketIntent);
            }
        };
        musicNoApps = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.no_music_app_title)
                .setMessage(R.string.no_music_app_message)
                .setPositiveButton(android.R.string.ok, marketListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        musicNoApps.show();
    }

    /**
     * Lists the two music sources from MyAdapter. Row 0 chooses Google Music; row 1 opens the
     * per-app picker.
     */
    private void firstLevelMusicSelectDialog() {
        musicFirstLevel = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.music_select_title)
                .setAdapter(new MyAdapter(), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 only sets KEY_GOOGLE_MUSIC to true and leaves any saved app list
                        // in place. Row 1 opens the second dialog. Both cases re-check
                        // music_item_exist, the same flags that disable the rows.
                        switch (which) {
                            case 0:
                                if (music_item_exist[0]) {
                                    SharedPreferences shared =
                                            getActivity().getApplicationContext()
                                                    .getSharedPreferences(
                                                            "music_shortcut_shref",
                                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = shared.edit();
                                    editor.putBoolean(MusicManager.KEY_GOOGLE_MUSIC, true);
                                    editor.apply();
                                }
                                break;
                            case 1:
                                if (music_item_exist[1]) {
                                    secondLevelMusicSelectDialog();
                                }
                                break;
                        }
                    }

                }).create();
        musicFirstLevel.show();
    }

    /**
     * A fixed two-row adapter whose labels come from music_items and whose enabled state comes
     * from music_item_exist. Observers are ignored because the data does not change while the
     * dialog is shown.
     */
    public class MyAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return music_item_exist[position];
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            // Two rows, matching the two slots of music_item_exist and the two labels used from
            // music_items.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = null;
            // Without a recycled view, a row is inflated with no parent. The layout's root must be
            // a TextView for the cast to work.
            if (convertView == null) {
                tv = (TextView) LayoutInflater.from(
                        getActivity().getApplicationContext())
                        .inflate(R.layout.music_select_item, null);

            } else {
                tv = (TextView) convertView;
            }

            if (tv != null) {
                tv.setText(music_items[position]);
                boolean enabled = isEnabled(position);
                // Unavailable sources are grayed out and disabled, so the view matches what
                // isEnabled reports.
                if (!enabled) {
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.WHITE);
                }
                tv.setEnabled(enabled);
            }
            return tv;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

    }

    /**
     * Each dialog is dismissed if present and its reference cleared. Calling this when no dialog
     * is open does nothing.
     */
    private void dismissDialog() {
        if (null != musicNoApps) {
            musicNoApps.dismiss();
        }
        musicNoApps = null;
        if (null != musicFirstLevel) {
            musicFirstLevel.dismiss();
        }
        musicFirstLevel = null;
        if (null != musicSecondLevel) {
            musicSecondLevel.dismiss();
        }
        musicSecondLevel = null;
    }

    /**
     * Builds a multi-choice list of the current music apps, ticks the apps already saved, caps the
     * number of ticks at three, and on Done saves the ticked components.
     */
    private void secondLevelMusicSelectDialog() {
        final ArrayList<AppUtils.MusicAppInfo> list = AppUtils.getMusicList(
                getActivity().getApplicationContext(),
                Integer.MAX_VALUE);
        // With no music apps, no dialog is created and nothing is saved.
        if (list.size() > 0) {
            final String[] items = new String[list.size()];
            final boolean[] checked = new boolean[list.size()];
            int i = 0;
            for (AppUtils.MusicAppInfo musicAppInfo : list) {
                items[i++] = musicAppInfo.name;
            }
            Context context = getActivity().getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences(
                    "music_shortcut_shref",
                    Context.MODE_PRIVATE);
            // The default is true, so when nothing has been saved the picker opens in Google Music
            // mode with no boxes ticked.
            boolean isGoogleMusic =
                    pref.getBoolean(MusicManager.KEY_GOOGLE_MUSIC, true);
            checkedcount = 0;
            if (isGoogleMusic) {
                for (int index = list.size() - 1; index >= 0; index--) {
                    checked[index] = false;
                }
                checkedcount = 0;
            } else {
                String musicApp =
                        pref.getString(MusicManager.KEY_MUSIC_APP, "");
                // An empty saved string means no app list has been stored yet, so nothing is
                // pre-ticked.
                if ("".equals(musicApp)) {
                    for (int index = list.size() - 1; index >= 0; index--) {
                        checked[index] = false;
                    }
                } else {
                    ArrayList<ComponentName> apps =
                            new ArrayList<ComponentName>();
                    JSONArray array = null;
                    try {
                        // Expected format, as the Done handler writes it: a JSON array of objects
                        // whose "component" holds a flattened ComponentName, e.g.
                        // [{"component":"pkg/.Cls"}]. A parse error stops the loop, but entries
                        // read before it are kept.
                        array = new JSONArray(musicApp);
                        int len = array.length();
                        for (int index = 0; index < len; index++) {
                            JSONObject obj = array.optJSONObject(index);
                            apps.add(ComponentName.unflattenFromString(
                                    obj.getString("component")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Saved components are matched by ComponentName equality against the current
                    // list. Saved apps that are no longer installed are dropped, and new apps
                    // start unticked.
                    for (int j = 0; j < list.size(); j++) {
                        ComponentName component = list.get(j).cmp;
                        if (apps.contains(component)) {
                            checked[j] = true;
                        } else {
                            checked[j] = false;
                        }
                    }
                }
                // Counts the pre-ticked apps; this count feeds the title and the three-app limit
                // in the listener.
                checkedcount = 0;
                for (int index = 0; index < list.size(); index++) {
                    if (checked[index]) {
                        checkedcount++;
                    }
                }
            }
            String title = getActivity().getResources().getString(
                    R.string.music_apps_select_title, checkedcount);
            // The same checked array is given to the dialog and used by both listeners, so the
            // pre-ticks show up and every change is visible when Done is pressed.
            musicSecondLevel = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMultiChoiceItems(items, checked,
                            new DialogInterface.OnMultiChoiceClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                                    Log.d("secondLevelMusicSelectDialog", " id= "
                                            + which
                                            + " is "
                                            + isChecked);
                                    // Below 3, any toggle is accepted. At 3, a new check is undone
                                    // in the dialog's list view and in checked (which the dialog
                                    // has already set), while unchecking is still allowed.
                                    if (checkedcount < 3) {
                                        checked[which] = isChecked;
                                    } else {
                                        if (isChecked) {
                                            musicSecondLevel.getListView()
                                                    .setItemChecked(which,
                                                            false);
                                        }
                                        checked[which] = false;
                                    }
                                    // The count is rebuilt from the array rather than adjusted, so
                                    // it stays exact. With 3 ticked, a fourth tick is undone and
                                    // the count stays 3; unticking one then gives 2.
                                    checkedcount = 0;
                                    for (int index = 0; index < list
                                            .size(); index++) {
                                        if (checked[index]) {
                                            checkedcount++;
                                        }
                                    }
                                    String titletemp =
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.music_apps_select_title,
                                                            checkedcount);
                                    // The title is updated on every toggle, so the count it shows
                                    // matches the ticks.
                                    musicSecondLevel.setTitle(titletemp);
                                }
                            })
                    .setPositiveButton(R.string.music_apps_done,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Only ticked entries are written, in list order. For example,
                                    // ticks at positions 0 and 2 produce an array of two objects.
                                    int len = list.size();
                                    JSONArray array = new JSONArray();
                                    for (int index = 0; index < len; index++) {
                                        if (checked[index]) {
                                            JSONObject obj = new JSONObject();
                                            try {
                                                obj.put(
                                                        "component",
                                                        list.get(index).cmp.flattenToShortString());
                                                array.put(obj);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    SharedPreferences shared =
                                            getActivity()
                                                    .getApplicationContext()
                                                    .getSharedPreferences(
                                                            "music_shortcut_shref",
                                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor =
                                            shared.edit();

                                    editor.putString(
                                            MusicManager.KEY_MUSIC_APP,
                                            array.toString());
                                    // An empty selection falls back to Google Music mode;
                                    // otherwise the saved apps are used and Google Music mode is
                                    // switched off.
                                    if (0 == array.length()) {
                                        editor.putBoolean(
                                                MusicManager.KEY_GOOGLE_MUSIC,
                                                true);
                                    } else {
                                        editor.putBoolean(
                                                MusicManager.KEY_GOOGLE_MUSIC,
                                                false);
                                    }
                                    editor.apply();
                                }
                            }).create();
            musicSecondLevel.show();
        }
    }

    /**
     * Each dialog is held in a field so that dismissDialog can close it from onStop.
     */
    private AlertDialog musicNoApps;

    private AlertDialog musicFirstLevel;

    private AlertDialog musicSecondLevel;

    /**
     * Both slots read true until checkMusicExist runs. Slot 0 is Google Music and slot 1 is any
     * other music app.
     */
    boolean[] music_item_exist = {
            true, true
    };

    /**
     * Null until checkMusicExist loads the labels; MyAdapter reads this array by row position.
     */
    public CharSequence[] music_items = null;

    /**
     * Shared between building the second dialog and its click listener. It is reset each time that
     * dialog is built.
     */
    private int checkedcount = 0;

    /**
     * A receiver to receive Dock events
     */
    public class DockEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("DeskDockSettings", "====DockEventReceiver onReceive()");

            final String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (null == action) {
                return;
            }

            // A missing SHOULD_EXIT extra counts as true. The activity is finished only if it is
            // not already finishing and was launched by HD.
            if (action.equals("com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED")) {
                boolean shouldExit = intent.getBooleanExtra(
                        "com.motorola.dockservice.extra.SHOULD_EXIT", true);
                // finish the activity if launch by HD app
                if (shouldExit && !mActivity.isFinishing()) {
                    if (AppUtils.isLaunchedByHD()) {
                        mActivity.finish();
                    }
                }
            }

            // A missing dock state defaults to undocked, so such an intent also finishes an
            // HD-launched activity. Unlike the branch above, this one does not check isFinishing.
            if (Intent.ACTION_DOCK_EVENT.equals(action)) {
                int dockState = intent
                        .getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);

                if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                    // finish the activity if launch by HD app
                    if (AppUtils.isLaunchedByHD()) {
                        mActivity.finish();
                    }
                }
            }
        }
    }


}
