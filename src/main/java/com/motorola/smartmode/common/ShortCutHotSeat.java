/*
 * Owns the shortcut slots of a hot seat: it loads them from a JSON string in shared preferences,
 * builds a view for each slot, and writes them back. syncData parses the stored array, or on first
 * use a default list read from an XML resource, into one map keyed by grid. For each entry it
 * builds a placeholder, an app icon view, or an app widget host view. reAssign changes a slot in
 * memory, and save serializes the map and calls syncData, so every save rebuilds every view. show
 * places each slot's view into the child of the attached layout whose tag is the grid number.
 */
package com.motorola.smartmode.common;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.smartmode.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ShortCutHotSeat {
    private Context mContext;
    AppWidgetHost mAppWidgetHost;
    private AppWidgetManager mAppWidgetManager;

    /**
     * Created once per process by getInstance with the first context passed in; later calls return
     * it whatever context they give.
     */
    private static ShortCutHotSeat sInstance = null;

    public static String SHORTCUT_PREF_NAME = "edit_shortcut";
    public static String SHORTCUT_PREF_KEY = "key_shortcut";
    private String TAG = "ShortCutHotSeat";
    /**
     * Keyed by grid; syncData clears and refills this one instance rather than replacing it, so
     * callers holding the map stay current.
     */
    private HashMap<Integer, ShortCutInfor> shortcutlist = new HashMap<Integer, ShortCutInfor>();
    private int APPWIDGETHOST_ID = 100001;
    LinearLayout mHotSeatParent = null;
    private IconUtil mIconUtil = null;

    private ShortCutHotSeat(Context ctx) {
        mContext = ctx;
        mAppWidgetHost = new AppWidgetHost(ctx, APPWIDGETHOST_ID);
        mAppWidgetManager = AppWidgetManager.getInstance(ctx);
        mIconUtil = new IconUtil(ctx);
    }

    public static final ShortCutHotSeat getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new ShortCutHotSeat(ctx);
        }
        return sInstance;
    }

    public void attach(LinearLayout parent) {
        mHotSeatParent = parent;
        // Shows the slots at once; without an attached parent, show only reloads the data.
        show(true);
    }

    public HashMap<Integer, ShortCutInfor> getShortCutList() {
        return shortcutlist;
    }

    public void reAssign(ShortCutInfor shortcut, ComponentName componentname) {
        if (shortcut != null) {
            // The widget id bound to the old content is released before the slot is cleared, so it
            // is not left allocated.
            if (shortcut.isWidget) {
                mAppWidgetHost.deleteAppWidgetId(shortcut.appwidgetId);
                shortcut.appwidgetId = 0;
            }
            // Grid is saved and restored around clear() so the slot keeps its position and map
            // key.
            int grid = shortcut.grid;
            shortcut.clear();
            shortcut.grid = grid;

            shortcut.mBackApp = componentname;
            shortcut.mComponentName = componentname;
            shortcut.appwidgetId = 0;

            if (null != shortcut.mComponentName) {
                // If the picked app has a dynamic shortcut receiver, the slot stores that receiver
                // instead and gets a new widget id bound to it, while mBackApp keeps the picked
                // app.
                ResolveInfo infor = isDynShrtCtEnabled(mContext, shortcut.mComponentName);
                if (infor != null) {
                    shortcut.mComponentName = new ComponentName(infor.activityInfo.packageName,
                            infor.activityInfo.name);
                    int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
                    mAppWidgetManager.bindAppWidgetId(appWidgetId, shortcut.mComponentName);
                    shortcut.appwidgetId = appWidgetId;
                }
            }
        }
    }

    public void save() {
        // Each non-null slot becomes {componentname, grid, appwidgetid}; an empty slot stores ""
        // as its component name. A slot whose object fails to build is skipped.
        Set<Entry<Integer, ShortCutInfor>> set = shortcutlist.entrySet();
        Iterator<Entry<Integer, ShortCutInfor>> it = set.iterator();
        JSONArray jsarray = new JSONArray();
        while (it.hasNext()) {
            ShortCutInfor shortcut = it.next().getValue();
            JSONObject obj = new JSONObject();
            if (null != shortcut) {
                try {
                    obj.put("componentname",
                            shortcut.mComponentName == null ? "" : shortcut.mComponentName
                                    .flattenToString());
                    obj.put("grid", shortcut.grid);
                    obj.put("appwidgetid", shortcut.appwidgetId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                jsarray.put(obj);
            }
        }
        SharedPreferences preferences = mContext.getSharedPreferences(SHORTCUT_PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(SHORTCUT_PREF_KEY, jsarray.toString());
        // apply updates the in-memory preferences at once, so the syncData call below reads the
        // string just written.
        edit.apply();
        syncData();
    }

    public void StartUpdateWidget() {
        mAppWidgetHost.startListening();
    }

    public void StopUpdateWidget() {
        mAppWidgetHost.stopListening();
        // The slots are persisted on stop, so widget ids allocated during syncData are kept.
        save();
    }

    public void refresh() {
        show(true);
    }

    public void show(boolean visible) {
        syncData();
        if (mHotSeatParent != null) {
            // Hidden slots use INVISIBLE, so the parent keeps its layout space.
            mHotSeatParent.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            if (shortcutlist != null && !shortcutlist.isEmpty()) {
                Set<Entry<Integer, ShortCutInfor>> set = shortcutlist.entrySet();
                Iterator<Entry<Integer, ShortCutInfor>> it = set.iterator();
                while (it.hasNext()) {
                    ShortCutInfor shortcut = it.next().getValue();
                    if (shortcut != null) {
                        // Each slot's target is the child tagged with its grid in decimal, e.g.
                        // grid 2 goes into the view tagged "2". A grid without such a child is not
                        // shown.
                        LinearLayout grid = (LinearLayout) mHotSeatParent.findViewWithTag(Integer
                                .valueOf(shortcut.grid).toString());
                        if (grid != null) {
                            // Old views are removed first, because syncData builds a new view for
                            // every slot on each call.
                            grid.removeAllViews();
                            grid.addView(shortcut.mView);
                        }
                    }
                }
            }
        }
    }

    /**
     * For the specified resource, load all the default shortcuts into a JSONArray of JSONObjects.
     * Shortcuts whose app or activity is not installed get an empty component name.
     * 
     * @param ctx
     * @param resId resource which contains the default icon configuration
     * @return JSONArray with the JSONObject that represent the default icons
     */
    public JSONArray loadDefaultShortCutList(Context ctx, int resId) {
        final JSONArray shortcuts = new JSONArray();
        final String TAG_SHORTCUTDEF = "shortcutdef";
        XmlResourceParser parser = null;
        try {
            parser = ctx.getResources().getXml(resId);
            final AttributeSet attrs = Xml.asAttributeSet(parser);

            int depth = parser.getDepth();
            int type;
            // Reads until the end tag that closes the starting depth or the end of the document,
            // and handles each start tag found along the way.
            while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                    && type != XmlPullParser.END_DOCUMENT) {

                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (TAG_SHORTCUTDEF.equals(name)) {
                    final JSONObject shortcut = new JSONObject();
                    TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ShortCut);
                    String componentName = (String) a.getText(R.styleable.ShortCut_componentname);
                    Log.d(TAG, "loadDefaultShortCutList: componentName is" + componentName);
                    // Missing grid and appwidgetid attributes default to 0.
                    int grid = a.getInt(R.styleable.ShortCut_grid, 0);

                    int appwidgetId = a.getInt(R.styleable.ShortCut_appwidgetid, 0);
                    a.recycle();

                    ComponentName cmp = ComponentName.unflattenFromString(componentName);

                    // A default whose package or activity is missing is still emitted with its
                    // grid, so the slot appears empty rather than vanishing.
                    if (AppUtils.isPackageInstalled(ctx, cmp.getPackageName())) {
                        Log.d(TAG, "loadDefaultShortCutList: default app package installed");
                        PackageManager packagemanager = mContext.getPackageManager();
                        ActivityInfo ai = null;
                        try {
                            ai = packagemanager.getActivityInfo(cmp, 0);
                        } catch (NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // No component
                        if (null == ai) {
                            Log.d(TAG, "loadDefaultShortCutList: default activity not installed");
                            shortcut.put("componentname", "");
                            shortcut.put("grid", grid);
                            shortcut.put("appwidgetid", 0);
                        } else {
                            shortcut.put("componentname", componentName);
                            shortcut.put("grid", grid);
                            shortcut.put("appwidgetid", appwidgetId);
                        }
                    } else {
                        Log.d(TAG, "loadDefaultShortCutList: default app not installed");
                        shortcut.put("componentname", "");
                        shortcut.put("grid", grid);
                        shortcut.put("appwidgetid", 0);
                    }
                    shortcuts.put(shortcut);
                }
            }
        } catch (Exception e) {
            // On any parse or I/O error return the shortcuts collected so far.
        } finally {
            if (null != parser) {
                parser.close();
            }
        }
        return shortcuts;
    }

    public static boolean isMotoWidget(Context context, ComponentName provider) {
        // The receiver list is built on the first call only and then reused for the life of the
        // process.
        if (sWidgetList == null) {
            sWidgetList = new ArrayList<ComponentName>();
            findWidgets(context, sWidgetList, "com.motorola.action.STATE_CHANGE");
        }
        return sWidgetList.contains(provider);
    }

    protected static void findWidgets(Context context, ArrayList<ComponentName> widgetList,
            String intentString) {
        // The list is cleared first, so it ends up holding exactly the receivers of this action.
        widgetList.clear();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(intentString);
        List<ResolveInfo> receiverList = pm.queryBroadcastReceivers(intent,
                PackageManager.GET_META_DATA);
        for (ResolveInfo ri : receiverList) {
            ActivityInfo ai = ri.activityInfo;
            widgetList.add(new ComponentName(ai.packageName, ai.name));
            Log.d("findWidgets", new ComponentName(ai.packageName, ai.name).flattenToString());
        }
    }

    public void syncData() {
        SharedPreferences preferences = mContext.getSharedPreferences(SHORTCUT_PREF_NAME,
                Context.MODE_PRIVATE);
        // An empty string means nothing has been stored yet; the defaults are then written back so
        // the next call parses them directly.
        String jsonstring = preferences.getString(SHORTCUT_PREF_KEY, "");
        if ("".equals(jsonstring)) {
            JSONArray json = loadDefaultShortCutList(mContext, R.xml.default_shortcut);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(SHORTCUT_PREF_KEY, json.toString());
            edit.apply();
            jsonstring = json.toString();
        }
        try {
            // A malformed string throws here, before the clear, so the map keeps its previous
            // contents.
            JSONArray jsonarr = new JSONArray(jsonstring);
            int length = jsonarr.length();
            // If a later element is not an object, getJSONObject throws and the map keeps only the
            // slots built before it.
            shortcutlist.clear();
            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonarr.getJSONObject(i);
                if (null != obj) {
                    int grid = obj.optInt("grid", 0);
                    String componentname = obj.optString("componentname", "");

                    ShortCutInfor shortcut;
                    if ("".equals(componentname)) {
                        shortcut = new ShortCutInfor(null);
                    } else {
                        shortcut = new ShortCutInfor(ComponentName.unflattenFromString(componentname));
                    }
                    shortcut.appwidgetId = obj.optInt("appwidgetid", 0);
                    shortcut.grid = grid;

                    Log.d(TAG, "syncData: componentname is" + componentname);
                    if ("".equals(componentname)) {
                        // An empty component gets the plain placeholder layout, with no click
                        // action.
                        View child = View.inflate(mContext, R.layout.shortcut, null);
                        shortcut.mView = child;
                    } else {
                        // Widget providers are recognised by membership in the cached broadcast
                        // receiver list, and they show the app named in their meta-data.
                        shortcut.isWidget = isMotoWidget(mContext, shortcut.mComponentName);
                        if (shortcut.isWidget) {
                            Log.d(TAG, "syncData: component is moto widget");
                            shortcut.mBackApp = getBackingApp(shortcut.mComponentName);
                            // If the backing app cannot be loaded, getAppInfor clears the
                            // component and the slot falls back to the placeholder.
                            if (getAppInfor(shortcut)) {
                                createDynShortCutView(shortcut);
                            } else {
                                View child = View.inflate(mContext, R.layout.shortcut, null);
                                shortcut.mView = child;
                            }
                        } else {
                            if (getAppInfor(shortcut)) {
                                createShortCutView(shortcut);
                            } else {
                                View child = View.inflate(mContext, R.layout.shortcut, null);
                                shortcut.mView = child;
                            }
                        }
                    }
                    // Two entries with the same grid share one key, so the later one in the array
                    // replaces the earlier.
                    shortcutlist.put(shortcut.grid, shortcut);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void createDynShortCutView(ShortCutInfor shortcut) {
        // 0 means no id yet. An id restored from preferences that the manager no longer knows, or
        // a new id that bound to no info, returns null info and is deleted and replaced by a new
        // one. Either new id exists only in memory until save(). If binding still yields no info,
        // the slot falls back to an icon view.
        if (0 == shortcut.appwidgetId) {
            int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
            mAppWidgetManager.bindAppWidgetId(appWidgetId, shortcut.mComponentName);
            shortcut.appwidgetId = appWidgetId;
        }
        AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(shortcut.appwidgetId);
        if (null == info) {
            mAppWidgetHost.deleteAppWidgetId(shortcut.appwidgetId);
            int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
            mAppWidgetManager.bindAppWidgetId(appWidgetId, shortcut.mComponentName);
            shortcut.appwidgetId = appWidgetId;
            info = mAppWidgetManager.getAppWidgetInfo(shortcut.appwidgetId);
        }

        // The icon fallback uses the label and icon that getAppInfor filled in before this call.
        if (null != info) {
            AppWidgetHostView hostview = mAppWidgetHost.createView(mContext, shortcut.appwidgetId,
                    info);
            shortcut.mView = hostview;
        } else {
            createShortCutView(shortcut);
        }
	}


    private void createShortCutView(ShortCutInfor shortcut) {
        View child = View.inflate(mContext, R.layout.shortcutview, null);
        TextView txt = child.findViewById(R.id.shortcutname);
        ImageView img = child.findViewById(R.id.shortcuticon);

        if (txt != null) {
            txt.setText(shortcut.appname);
        }
        if (img != null) {
            if (null != shortcut.appicon) {
                img.setImageBitmap(mIconUtil.createIconBitmap(shortcut.appicon));
            }
        }
        // The click listener reads the component back from this tag, so the tag must stay a
        // ComponentName.
        child.setTag(shortcut.mComponentName);
        shortcut.mView = child;
        shortcut.mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v != null) {
                    Intent i = new Intent();
                    ComponentName cmp = (ComponentName) v.getTag();
                    if (cmp != null) {
                        // mContext can be a non-Activity context such as the application context,
                        // which needs NEW_TASK to start an activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setComponent((ComponentName) v.getTag());
                        try {
                            mContext.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mContext, R.string.invokeApp, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads label and icon from mBackApp and returns true on success. If the activity cannot be
     * found, it clears the component, label and icon and returns false, and the caller then shows
     * a placeholder.
     */
    public boolean getAppInfor(ShortCutInfor shortcut) {
        PackageManager packagemanager = mContext.getPackageManager();

        ActivityInfo ai = null;
        try {
            // A widget whose receiver names no backing app has none to load, as if it were gone.
            if (shortcut.mBackApp == null) {
                throw new NameNotFoundException();
            }
            ai = packagemanager.getActivityInfo(shortcut.mBackApp, 0);
        } catch (NameNotFoundException e1) {
            e1.printStackTrace();
            shortcut.mComponentName = null;
            shortcut.appname = null;
            shortcut.appicon = null;
            return false;
        }
        if (ai != null) {
            shortcut.appname = (String) ai.loadLabel(packagemanager);
            Drawable appIcon = null;
            try {
                appIcon = packagemanager.getActivityIcon(shortcut.mBackApp);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
                shortcut.mComponentName = null;
                shortcut.appname = null;
                shortcut.appicon = null;
                return false;
            }
            // Icon falls back in order: activity icon, then application icon, then the default
            // activity icon.
            if (appIcon == null) {
                try {
                    appIcon = packagemanager.getApplicationIcon(shortcut.mBackApp.getPackageName());
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (appIcon == null) {
                appIcon = packagemanager.getDefaultActivityIcon();
            }

            if (appIcon != null) {
                shortcut.appicon = appIcon;
            }
        }
        return true;
    }

    /**
     * Returns the component named in the provider receiver's meta-data, or null when the receiver,
     * its meta-data or that key is missing.
     */
    public ComponentName getBackingApp(ComponentName providerName) {
        PackageManager pm = mContext.getPackageManager();
        ComponentName backapp = null;
        ActivityInfo info = null;
        try {
            info = pm.getReceiverInfo(providerName, PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
        }
        if (info != null && info.metaData != null) {
            String compName = info.metaData.getString("com.motorola.homescreen.qv.backingapp");
            if (compName != null) {
                backapp = ComponentName.unflattenFromString(compName);
            }
        }
        return backapp;
    }

    /**
     * The class name is tried as the prefix before the package name, so a receiver for the
     * specific activity wins over one for the whole package.
     */
    public static ResolveInfo isDynShrtCtEnabled(Context context, ComponentName componentName) {
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo result = ShortCutHotSeat.dynShortcutForPrefix(packageManager,
                componentName.getClassName());
        if (result == null) {
            result = ShortCutHotSeat.dynShortcutForPrefix(packageManager,
                    componentName.getPackageName());
        }
        return result;
    }

    /**
     * Asks for receivers of the action prefix + ".DYN_SRTCT" and takes the first. If none is
     * found, it retries once with the first ".google" removed from the prefix, e.g. "a.google.b"
     * becomes the action "a.b.DYN_SRTCT". It returns null when neither query matches.
     */
    private static ResolveInfo dynShortcutForPrefix(PackageManager packageManager, String prefix) {
        ResolveInfo result = null;
        Intent intent = new Intent(prefix + ".DYN_SRTCT");
        List<ResolveInfo> list = packageManager.queryBroadcastReceivers(intent, 0);
        if (list.size() > 0) {
            result = list.get(0);
        } else {
            int index = prefix.indexOf(".google");
            if (index >= 0) {
                String substring = prefix.substring(0, index)
                        + prefix.substring(index + ".google".length());
                intent.setAction(substring + ".DYN_SRTCT");
                list = packageManager.queryBroadcastReceivers(intent, 0);
                if (list.size() > 0) {
                    result = list.get(0);
                }
            }
        }
        return result;
    }

    /**
     * Null until the first isMotoWidget call fills it.
     */
    private static ArrayList<ComponentName> sWidgetList = null;
}
