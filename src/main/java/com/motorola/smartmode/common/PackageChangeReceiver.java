/*
 * Keeps stored hotseat shortcuts and music app choices in step with installed packages. On a full
 * removal it drops or blanks stored entries that point into the removed package and broadcasts a
 * UI refresh. On an addition it refreshes the UI only for the Google music package. On a change it
 * blanks shortcuts whose activity no longer resolves. Shortcut and music lists are JSON arrays
 * held as strings in private SharedPreferences and rewritten whole after each pass; a separate
 * HIDE_DECLINED action copies a boolean into the calendar dock preferences.
 */
package com.motorola.smartmode.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageChangeReceiver extends BroadcastReceiver {
    private static String TAG = "PackageChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive(), action=" + action);

            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // Package broadcasts carry a package: URI, whose scheme-specific part is the bare
                // package name.
                String packagename = intent.getData().getSchemeSpecificPart();
                // An update removes the old version with EXTRA_REPLACING before adding the new
                // one; its entries stay.
                if (packagename != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    Log.d(TAG, "ACTION_PACKAGE_REMOVED: " + packagename);
                    uninstallPackage(context, packagename);
                    updateUI(context);
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String packagename = intent.getData().getSchemeSpecificPart();
                // An added package matters only if it is the Google music app; other installs
                // change no stored state.
                if (packagename != null && MusicManager.GOOGLE_MUSIC_PACKAGE.equals(packagename)) {
                    updateUI(context);
                }
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                String packagename = intent.getData().getSchemeSpecificPart();
                if (packagename != null) {
                    Log.d(TAG, "update changed package in shortcut");
                    updateHotseatOnChange(context, packagename);
                }
            }

            // This check runs apart from the package branches above. The value is stored under a
            // key equal to the preferences file name, and commit writes it synchronously before
            // onReceive returns.
            if (action.equals("android.intent.action.HIDE_DECLINED")) {
                SharedPreferences hideDeclined = context
                        .getSharedPreferences("com.android.calendar_preferences_dock",
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = hideDeclined.edit();
                editor.putBoolean("com.android.calendar_preferences_dock",
                        intent.getExtras().getBoolean("HIDE_DECLINED"));
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the refresh action with no extras; it is sent after removals and after the Google
     * music app is added, but not after package changes.
     */
    public void updateUI(Context context) {
        Log.d(TAG, "Sending out UPDATE_UI intent");
        Intent i = new Intent();
        i.setAction("com.motorola.smartmode.updateui");
        context.sendBroadcast(i);
    }

    /**
     * Rewrites the shortcut array in order. It blanks each entry whose component belongs to the
     * changed package and whose activity PackageManager can no longer find, and copies all other
     * entries unchanged. Example: for com.a with entries com.a/.Main and com.b/.X, where Main no
     * longer exists, the result is a blank entry followed by com.b/.X, so both slots are kept.
     */
    public void updateHotseatOnChange(Context context, String packagename) {
        Log.d(TAG, "updateHotseatOnChange");
        if (context != null &&  packagename !=null) {
            SharedPreferences shortcutPref = context.getSharedPreferences(
                    ShortCutHotSeat.SHORTCUT_PREF_NAME, Context.MODE_PRIVATE);
            String jsonstring = shortcutPref.getString(ShortCutHotSeat.SHORTCUT_PREF_KEY, "");
            // An empty or absent preference means there are no shortcuts, so nothing is written.
            if (!"".equals(jsonstring)) {
                try {
                    JSONArray jsonarr = new JSONArray(jsonstring);
                    JSONArray update = new JSONArray();
                    int length = jsonarr.length();

                    for (int i = 0; i < length; ++i) {
                        JSONObject obj = jsonarr.getJSONObject(i);
                        if (obj != null) {
                            String cmp = obj.optString("componentname", "");
                            // unflattenFromString splits "pkg/class" and returns null for a string
                            // without a slash, such as an already blanked entry, which is then
                            // copied as is.
                            ComponentName component = ComponentName
                                    .unflattenFromString(cmp);
                            if (component != null &&  packagename.equals(
                                component.getPackageName())) {
                                PackageManager packageManager = context.getPackageManager();
                                try {
                                    packageManager.getActivityInfo(component,0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    Log.d(TAG, "not found the changed Package");
                                    // Blanking instead of removing keeps each remaining shortcut
                                    // at its index; the widget id is also reset to 0.
                                    obj.put("componentname", "");
                                    obj.put("appwidgetid", 0);
                                }
                            }
                            update.put(obj);
                        }
                    }
                    Log.d(TAG,"updated shortcut in string:" + update.toString());
                    SharedPreferences.Editor shortcutEditor = shortcutPref.edit();
                    shortcutEditor.putString(ShortCutHotSeat.SHORTCUT_PREF_KEY,
                            update.toString());
                    shortcutEditor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears a removed package from both stores. For the Google music package it clears the flag
     * and widget id; otherwise it filters that package's entries out of the music app list. It
     * then blanks matching hotseat shortcuts without checking whether the activity exists.
     */
    public void uninstallPackage(Context context, String packagename) {
        Log.d(TAG, "uninstallPackage");
        if (context != null && packagename != null) {
            SharedPreferences musicPref =
                context.getSharedPreferences("music_shortcut_shref", Context.MODE_PRIVATE);
            SharedPreferences.Editor musicEditor = musicPref.edit();

            if (MusicManager.GOOGLE_MUSIC_PACKAGE.equals(packagename)) {
                musicEditor.putBoolean(MusicManager.KEY_GOOGLE_MUSIC, false);
                musicEditor.putInt(MusicManager.KEY_GOOGLE_MUSIC_WIDGETID, 0);
                musicEditor.apply();
            } else {
                String json = musicPref.getString(MusicManager.KEY_MUSIC_APP, "");

                if (!"".equals(json)) {
                    try {
                        // Music entries are removed outright, unlike shortcuts. Example: entries
                        // com.a/.P and com.b/.Q with com.a removed leave only com.b/.Q.
                        JSONArray arr = new JSONArray(json);

                        JSONArray update = new JSONArray();
                        int len = arr.length();

                        for (int i = 0; i < len; ++i) {
                            JSONObject obj = arr.optJSONObject(i);
                            ComponentName cmp = ComponentName
                                    .unflattenFromString(obj.getString("component"));

                            if (!packagename.equals(cmp.getPackageName())) {
                                update.put(obj);
                            }
                        }
                        musicEditor.putString(MusicManager.KEY_MUSIC_APP, update.toString());
                        musicEditor.apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            SharedPreferences shortcutPref =
                context.getSharedPreferences(ShortCutHotSeat.SHORTCUT_PREF_NAME, Context.MODE_PRIVATE);
            String jsonstring = shortcutPref.getString(ShortCutHotSeat.SHORTCUT_PREF_KEY, "");
            if (!"".equals(jsonstring)) {
                try {
                JSONArray jsonarr = new JSONArray(jsonstring);
                JSONArray update = new JSONArray();
                int length = jsonarr.length();
                for (int i = 0; i < length; ++i) {
                    JSONObject obj = jsonarr.getJSONObject(i);
                    if (obj != null) {
                        // Same blanking as updateHotseatOnChange, which keeps slot order and
                        // count.
                        String cmp = obj.optString("componentname", "");
                        ComponentName component = ComponentName.unflattenFromString(cmp);
                        if (component != null &&  packagename.equals(component.getPackageName())) {
                            Log.d(TAG,"found the uninstalled Package in ShortCut");
                            obj.put("componentname", "");
                            obj.put("appwidgetid", 0);
                        }
                    }
                    update.put(obj);
                }
                SharedPreferences.Editor shortcutEditor = shortcutPref.edit();
                shortcutEditor.putString(ShortCutHotSeat.SHORTCUT_PREF_KEY,update.toString());
                shortcutEditor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
