/*
 * Fills a LinearLayout music bar with either a hosted Google Music app widget or tappable shortcut
 * views for chosen music apps, picked by a boolean in the "music_shortcut_shref" preferences.
 * refresh() runs loadConfig(), which rebuilds the list of MusicApp entries, then updateview(),
 * which clears the bar and lets setupMusicBar() add either the entries' views or a setup prompt.
 * In widget mode a background thread first checks the media store for any song, then posts the bar
 * setup back to the handler's thread. The widget id is stored in preferences so later loads reuse
 * it, and start()/stop() switch the widget host's listening on and off.
 */
package com.motorola.smartmode.common;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.motorola.smartmode.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicManager {
    final static String TAG = "MusicManager";
    public static String KEY_GOOGLE_MUSIC = "google_music";
    public static String KEY_GOOGLE_MUSIC_WIDGETID = "google_music_widgetid";
    public static String KEY_MUSIC_APP = "music_app";
    public static String GOOGLE_MUSIC_PACKAGE = "com.google.android.music";
    public static String GOOGLE_MUSIC_ACTIVITY = "com.google.android.music.AudioPreview";
    public static String GOOGLE_MUSIC_APP_ACTIVITY =
          "com.android.music.activitymanagement.TopLevelActivity";
    /**
     * Host id given to MusicAppWidgetHost; every widget id allocated or deleted below belongs to
     * this host.
     */
    static private int APPWIDGET_HOST_ID = 1024;
    /**
     * Static, so all MusicManager instances share it; loadConfig sets it and updateview reads it
     * to decide whether the song check runs.
     */
    static private boolean isGoogleMusic = false;
    /**
     * 0 shows the entries' views, 1 means there are no entries and the prompt opens dock settings,
     * 2 means the widget has no songs to play and the prompt opens the Google Music app.
     */
    private int mMusicSetupState = 0;
    private long mSongCount = 0;
    private int mSetupResId = 0;
    private Context mContext;
    private LinearLayout mMusicMainView;
    /**
     * Created lazily in loadConfig and kept across refreshes so an existing widget view at index 0
     * can be reused instead of rebuilt.
     */
    private ArrayList<MusicApp> applist;

    private AppWidgetManager mAppWidgetManager;
    private MusicAppWidgetHost mAppWidgetHost;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so posted work runs
     * there rather than on the song-count thread.
     */
    private final Handler mHandler = new Handler();

    public MusicManager(Context ctx, LinearLayout musicbar) {
        mContext = ctx;
        mMusicMainView = musicbar;
        if (mAppWidgetManager == null) {
            mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        }
        if (mAppWidgetHost == null) {
            mAppWidgetHost = new MusicAppWidgetHost(mContext, APPWIDGET_HOST_ID);
        }
    }

    /**
     * Listening must be on for hosted widget views to receive updates, so it starts before the bar
     * is rebuilt.
     */
    public void start() {
        Log.d(TAG, "start()");
        if (mAppWidgetHost != null) {
            mAppWidgetHost.startListening();
        }
        refresh();
    }

    public void stop() {
        if (mAppWidgetHost != null) {
            mAppWidgetHost.stopListening();
        }
    }

    // Checks the local media store for music; because of "LIMIT 1" the result
    // is only 0 (no music) or 1 (at least one song).
    private long getAllSongsCount(Context context) {
        Log.d(TAG, "getAllSongsCount()");
        long countOfSongs = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                        MediaStore.Audio.AudioColumns._ID
                    },
                    MediaStore.Audio.AudioColumns.IS_MUSIC + "=1",
                    null,
                    MediaStore.Audio.AudioColumns._ID + " LIMIT 1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    countOfSongs = cursor.getCount();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return countOfSongs;
    }

    /**
     * Google Music mode is the default when the key is absent; if that app is unavailable the list
     * is emptied, which later makes updateview show the setup prompt with state 1.
     */
    private void loadConfig() {
        SharedPreferences pref = mContext.getSharedPreferences("music_shortcut_shref",
                Context.MODE_PRIVATE);
        isGoogleMusic = pref.getBoolean(KEY_GOOGLE_MUSIC, true);
        if (applist == null)
            applist = new ArrayList<MusicApp>();
        Log.d(TAG, "loadConfig() isGoogleMusic=" + isGoogleMusic);
        if (isGoogleMusic) {
            if (!AppUtils.isGoogleMusicAvailable(mContext)) {
                applist.clear();
            } else {
                boolean needCreateNewWidget = true;
                if (applist.size() > 0) {
                    MusicApp app = applist.get(0);
                    // Only the first entry is checked: a widget view there means the hosted widget
                    // is kept as is and no id is allocated again.
                    if (app != null && app.mView instanceof AppWidgetHostView) {
                        needCreateNewWidget = false;
                    }
                }

                if (needCreateNewWidget) {
                    applist.clear();

                    MusicApp app = new MusicApp();
                    app.isGoogleMusic = true;
                    app.icon = null;
                    app.name = null;
                    app.cmp = new ComponentName(GOOGLE_MUSIC_PACKAGE, GOOGLE_MUSIC_ACTIVITY);
                    // A missing saved id reads as 0, which makes createMusicWidgetView allocate,
                    // persist and bind a new one.
                    int mCurrentWidgetId = pref.getInt(KEY_GOOGLE_MUSIC_WIDGETID, 0);
                    // createMusicWidgetView can return null; the entry is still added, and
                    // setupMusicBar skips entries without a view.
                    app.mView = createMusicWidgetView(mCurrentWidgetId);
                    applist.add(app);
                }
                // Writes the mode explicitly, so after the first successful load the default no
                // longer decides it.
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean(KEY_GOOGLE_MUSIC, true);
                ed.apply();
            }
        } else {
            // load shortcut from prefs
            applist.clear();
            // Expected value is a JSON array of objects, each with a "component" string holding a
            // flattened ComponentName, for example [{"component":"pkg/.Main"}]; each element
            // becomes one shortcut in array order.
            String jsonObject = pref.getString(KEY_MUSIC_APP, "");
            if (!"".equals(jsonObject)) {
                try {
                    JSONObject jsonobj = null;
                    JSONArray jsonArry = new JSONArray(jsonObject);
                    int arraysize = jsonArry.length();
                    for (int i = 0; i < arraysize; i++) {
                        jsonobj = jsonArry.optJSONObject(i);
                        MusicApp app = new MusicApp();
                        app.isGoogleMusic = false;
                        app.cmp = ComponentName.unflattenFromString(jsonobj.getString("component"));
                        getAppInfor(app);
                        createShortCutView(app);
                        applist.add(app);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Order matters: updateview reads applist and isGoogleMusic, which loadConfig has just
     * refreshed.
     */
    public void refresh() {
        loadConfig();
        updateview();
    }

    public void updateview() {
        if (mMusicMainView != null) {
            // Views and state are reset on every call so an old prompt or old views never remain
            // next to the new content.
            mMusicMainView.removeAllViews();
            mSetupResId = 0;
            mMusicSetupState = 0;
            if (applist == null || applist.size() == 0) {
                mMusicSetupState = 1;
                mSetupResId = R.string.music_toast;
                setupMusicBar();
            } else if (isGoogleMusic) {
                // query the media store off the UI thread
                Thread songCountThread = new Thread() {
                    public void run() {
                        mSongCount = getAllSongsCount(mContext);
                        Log.d(TAG, "Song count is :" + mSongCount);
                        if (mSongCount == 0) {
                            mMusicSetupState = 2;
                            mSetupResId = R.string.gmusic_search_tip;
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setupMusicBar();
                            }
                        });
                    }
                };
                songCountThread.start();
            } else {
                // Shortcut mode needs no media check, so the bar is filled right away on the
                // calling thread.
                setupMusicBar();
            }
        }
    }

    /**
     * A nonzero state inflates a single prompt with mSetupResId as its text and weight 1 to fill
     * the bar; otherwise each entry's view is added with the same weight, sharing the width
     * equally.
     */
    public void setupMusicBar() {

        if (mMusicSetupState != 0) {
            View musicSetupView = LayoutInflater.from(mContext).inflate(
                    R.layout.music_setupview, null);

            Log.d(TAG, "updateview(). show musicSetupView. mMusicSetupState=" + mMusicSetupState);
            if (musicSetupView != null) {
                TextView setupTextView = musicSetupView.findViewById(R.id.music_setup);
                if (setupTextView != null) {
                    setupTextView.setText(mSetupResId);
                }
                musicSetupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "musicSetupView.onClick().");
                        // State 2 launches the Google Music top-level activity so music can be
                        // found; any other nonzero state sends the dock settings action so a music
                        // app can be chosen.
                        if (mMusicSetupState == 2) {
                            Intent intent = new Intent();
                            intent.setClassName(GOOGLE_MUSIC_PACKAGE, GOOGLE_MUSIC_APP_ACTIVITY);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppUtils.startActivitySafely(mContext, intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("com.motorola.smartdock.DESKDOCK_SETTINGS");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppUtils.startActivitySafely(mContext, intent);
                        }
                    }
                });
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        1);
                mMusicMainView.addView(musicSetupView, lp);
            }
        } else {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    1);

            int listsize = applist.size();
            for (int i = 0; i < listsize; i++) {
                // A view that already has a parent would make addView throw IllegalStateException,
                // so such views are skipped along with null views from failed widget creation.
                if (applist.get(i).mView != null && applist.get(i).mView.getParent() == null) {
                    mMusicMainView.addView(applist.get(i).mView, lp);
                }
            }
        }
    }

    /**
     * Returns null when Google Music is unavailable or no provider info can be obtained for the
     * id. An id of 0 means none is saved, so a fresh one is allocated, saved and bound; a saved id
     * whose provider info is gone is deleted and replaced the same way.
     */
    private View createMusicWidgetView(int appWidgetId) {
        AppWidgetHostView ret = null;

        if (AppUtils.isGoogleMusicAvailable(mContext)) {
            Log.d(TAG, "createMusicWidgetView() appWidgetId=" + appWidgetId);

            if (appWidgetId == 0) {
                // When List is empty, delete host
                if (applist.size() == 0) {
                    Log.d(TAG, "createMusicWidgetView() deleteHost");
                    // deleteHost drops every id this host allocated earlier, so stale widget ids
                    // do not pile up before a new one is allocated.
                    mAppWidgetHost.deleteHost();
                }

                appWidgetId = mAppWidgetHost.allocateAppWidgetId();

                Log.d(TAG, "createMusicWidgetView() allocateAppWidgetId=" + appWidgetId);

                SharedPreferences pref = mContext.getSharedPreferences("music_shortcut_shref",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt(KEY_GOOGLE_MUSIC_WIDGETID, appWidgetId);
                ed.apply();

                // bindAppWidgetId throws a SecurityException if the caller is not allowed to bind
                // widgets.
                mAppWidgetManager.bindAppWidgetId(appWidgetId,
                        new ComponentName("com.google.android.music",
                                "com.android.music.MediaAppWidgetProvider"));
            }

            AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

            // Provider info can be null for a saved id that is no longer bound, for example after
            // the widget provider was removed and restored.
            if (appWidgetId != 0 && appWidgetInfo == null) {
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
                appWidgetId = mAppWidgetHost.allocateAppWidgetId();

                Log.d(TAG, "createMusicWidgetView() allocateAppWidgetId=" + appWidgetId);

                SharedPreferences pref = mContext.getSharedPreferences("music_shortcut_shref",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt(KEY_GOOGLE_MUSIC_WIDGETID, appWidgetId);
                ed.apply();

                mAppWidgetManager.bindAppWidgetId(appWidgetId,
                        new ComponentName("com.google.android.music",
                                "com.android.music.MediaAppWidgetProvider"));
                // Info is read again after rebinding; if it is still null, ret stays null and the
                // entry gets no view.
                appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            }

            if (appWidgetInfo != null) {
                AppWidgetHostView hostView = mAppWidgetHost.createView(mContext, appWidgetId,
                        appWidgetInfo);
                hostView.setAppWidget(appWidgetId, appWidgetInfo);
                ret = hostView;
            }
        }
        return ret;
    }

    /**
     * When the activity is not found, name and icon stay null and the shortcut shows no label or
     * image. The icon falls back from the activity icon to the application icon to the system
     * default activity icon.
     */
    public void getAppInfor(MusicApp app) {
        PackageManager pm = mContext.getPackageManager();
        ActivityInfo ai = null;
        try {
            ai = pm.getActivityInfo(app.cmp, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        if (ai != null) {
            app.name = ai.loadLabel(pm).toString();

            Drawable iconDrawable = null;
            try {
                iconDrawable = pm.getActivityIcon(app.cmp);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }

            if (iconDrawable == null) {
                try {
                    iconDrawable = pm.getApplicationIcon(app.cmp.getPackageName());
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (iconDrawable == null) {
                iconDrawable = pm.getDefaultActivityIcon();
            }
            if (iconDrawable != null) {
                app.icon = iconDrawable;
            }
        }
    }

    /**
     * The component is stored in the view's tag, so the click handler reads it from the clicked
     * view instead of holding a reference to the MusicApp.
     */
    private void createShortCutView(MusicApp app) {
        View mViewItem = View.inflate(mContext, R.layout.music_application_item, null);
        TextView title = mViewItem.findViewById(R.id.all_application_title);
        ImageView icon = mViewItem.findViewById(R.id.app_icon);
        if (title != null) {
            title.setText(app.name);
        }
        if (icon != null) {
            icon.setImageDrawable(app.icon);
        }

        mViewItem.setTag(app.cmp);
        app.mView = mViewItem;
        app.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    Intent i = new Intent();
                    ComponentName cmp = (ComponentName) v.getTag();
                    if (cmp != null) {
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context
                        // that is not an Activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setComponent((ComponentName) v.getTag());
                        AppUtils.startActivitySafely(mContext, i);
                    }
                }
            }
        });
    }

    /**
     * Google Music entries carry the widget view, with no name or icon; shortcut entries carry an
     * inflated item view, a label and an icon read from the package manager.
     */
    public static class MusicApp {
         // App Name
        public String name;
         // App single icon
        public Drawable icon;
         // App Packagename + App Activity
        public ComponentName cmp;
         // applicationView, mainly used for add or remove from parentview
        public View mView;
        public boolean isGoogleMusic;
    }
}
