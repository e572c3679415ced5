/*
 * Keeps a row of app shortcut slots inside a host activity. Each slot shows an app's icon and
 * label, opens the app on a tap, and on a long press opens the system activity picker so the user
 * can choose another app. start() finds the slot views by generated resource names and fills each
 * slot from a saved component string, or from a default array when none is saved; a receiver
 * re-checks all slots whenever packages change. The host must forward picker results to
 * onActivityPickerResult. The slot's request code is the first request code plus the slot index.
 * The expected order of calls is: constructor, any setters, start(), then stop(). Several parallel
 * arrays, indexed by compacted slot, share the per-slot state.
 */
package com.motorola.smartmode.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.smartmode.R;

public class HotseatManager implements View.OnClickListener, View.OnLongClickListener {

	static final String TAG = "Common.HotseatManager";
	
    /**
     * Value meaning no picker request is open; stop() only calls finishActivity when
     * mAddAppRequestCode differs from it.
     */
    public static final int INVALID_HOTSEAT_MANAGER_REQUEST_CODE = 0;
    /**
     * Slot i uses request code FIRST + i, so slot 3 sends 10003 and onActivityPickerResult maps
     * 10003 back to slot 3; with LAST at 10100, only slots 0 to 100 can open the picker.
     */
    public static final int FIRST_HOTSEAT_MANAGER_REQUEST_CODE = 10000;
    public static final int LAST_HOTSEAT_MANAGER_REQUEST_CODE = 10100;

    /**
     * Prefix for the per-slot preference keys. The slot with compacted index j is stored under
     * this prefix followed by j, so the first slot found uses "component0".
     */
    private static String SHARED_PREF_NAME = "component";
    private static String SHARED_PREF_SHOW_DLG = "show_guidance_dialog";
    
    /**
     * Static, so when determineMusicSource switches it to the alternate package, the change holds
     * for every instance for the rest of the process.
     */
    private static String MUSIC_COMPONENT = "com.google.android.music/com.android.music.activitymanagement.TopLevelActivity";
    /**
     * mAddAppRequestCode is to keep the latest request code from add app. When you need to call
     * finishActivity in stop(). 
     */
    private int mAddAppRequestCode = INVALID_HOTSEAT_MANAGER_REQUEST_CODE;

    /**
     * Read by initHotseatViews, so setCustomIconEnable must be called before start() to take
     * effect. When true, bundled preload icons are used as a fallback when the app's own icon
     * cannot be loaded.
     */
    private boolean mCustomIcon = false;
    /**
     * Every per-slot array is sized by the number of default entries, but only the first
     * mHotseatCount entries are filled. Their index is the compacted slot index j, not the layout
     * number.
     */
    private String[] mHotseatComponentKeys = null;
    private int[] mHotseatIds = null;
    private ImageView mAllAppButton;

    /**
     * These typed arrays and mHotseatPreloadComps are loaded only when mCustomIcon is true;
     * setPreloadAppImage reads them unguarded.
     */
    private TypedArray mHotseatDefaultIconIds = null;
    private TypedArray mHotseatDefaultLabelIds = null;
    private TypedArray mHotseatPreloadIconIds = null;
    private String[] mHotseatPreloadComps = null;

    /**
     * A null entry marks an empty slot. onClick then shows the add-app guidance dialog instead of
     * launching anything.
     */
    private ComponentName[] mHotseatComponents = null;
    /**
     * Default component strings, one per slot, read from the array named in the constructor.
     * Entries that contain "music" are replaced with MUSIC_COMPONENT.
     */
    private String[] mhotseatDefaultComponent = null;
    private LinearLayout[] mHotseatImageButtons = null;
    private ImageView[] mHotseatImageViews = null;
    private TextView[] mHotseatTextViews = null;

    private Activity mActivity = null;
    private Resources mResource = null;
    private PackageManager mPackageManager = null;
    private SharedPreferences mSharedPrefs = null;
    private String mSharedPrefLocation = "ProductivityDockSharedPref";
    /**
     * Resource id of the string array of default components; its length sets the most slots this
     * manager will look for.
     */
    private int mDefaultHotseatApps = 0;
    private int mDefaultHotseatIcons = R.array.speakerphone_hotseat_default_icons;
    private int mDefaultHotseatLabels = R.array.speakerphone_hotseat_default_label;
    private int mPreloadHotseatIcons = R.array.speakerphone_hotseat_preload_icons;
    private int mPreloadHotseatComps = R.array.speakerphone_hotseat_preload_comp;
    private String mHotseatResIdName = "hotseat_icon";
    private String mHotseatButtonResIdName = null;
    /**
     * Number of slots whose image view was found; every per-slot loop stops here.
     */
    private int mHotseatCount = 0;

    private IconUtil mIconUtil = null;
    /**
     * Chooses what happens when a slot's default app is not installed. When false, the slot is
     * left empty with an add icon. When true, the default string is saved anyway and a missing-app
     * icon is shown.
     */
    private boolean mDefaultDefined = true;
    /**
     * Loaded from preferences in start(); cleared once the user ticks "do not show" in the add-app
     * dialog, and set again by resetHotseatMgr.
     */
    private boolean mShowDialog = true;
   
    /**
     * Built lazily by showAddAppDlg and reused; dismissAddAppDlg sets it back to null so the next
     * show builds it again.
     */
    private Dialog mAddAppDialog = null;
    
    /**
     * Only stores its arguments. Resources, preferences and views are not touched until start(),
     * because the host's views must exist by then.
     */
    public HotseatManager(Activity hostActivity, String SHARED_PREF_LOCATION,
            int defaultAppArrayId, String HOTSEAT_RES_ID_NAME, boolean defaultState) {
        mActivity = hostActivity;
        mSharedPrefLocation = SHARED_PREF_LOCATION;
        mDefaultHotseatApps = defaultAppArrayId;
        mHotseatResIdName = HOTSEAT_RES_ID_NAME;
        mDefaultDefined = defaultState;
    }
    
    public boolean getCustomIconEnable() {
        return mCustomIcon;
    }
    
    /**
     * Must be set before start() or resetHotseatMgr, since initHotseatViews reads it while loading
     * the icon arrays.
     */
    public void setCustomIconEnable(boolean flag){
        mCustomIcon = flag;
    }
    
    public String getHotseatButtonName() {
        return mHotseatButtonResIdName;
    }
    
    /**
     * When set, each slot first looks for a LinearLayout with this name plus a 1-based number. If
     * found, that layout gets the click listeners and its id becomes the slot id.
     */
    public void setHotseatButtonName(String resName){
        mHotseatButtonResIdName = resName;
    }

    /**
     * Does nothing before start(), because mSharedPrefs is still null then.
     */
    public void resetHotseatMgr() {
        if (null != mSharedPrefs) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            for (int i = 0; i < mHotseatCount; i++) {
                // Storing null for a key removes it from the preferences, so the next lookup
                // returns null and the slot falls back to its default.
                editor.putString(mHotseatComponentKeys[i], null);
            }
            editor.putBoolean(SHARED_PREF_SHOW_DLG, true);            
            mShowDialog = true;
            editor.apply();
            // Rebuilds every slot from the now-empty preferences, which applies the defaults again
            // and updates the views.
            initHotseatViews();
        }        
    }

    /**
     * Checks whether the alternate music package is installed; getPackageInfo throws
     * NameNotFoundException when it is not, and then MUSIC_COMPONENT keeps its current value.
     */
    private void determineMusicSource() {
        PackageManager pm = mActivity.getPackageManager();
        try {
            pm.getPackageInfo("com.motorola.blur.music", PackageManager.GET_ACTIVITIES);
            MUSIC_COMPONENT = "com.motorola.blur.music/com.motorola.blur.music.DashboardActivity";
        	Log.d(TAG,"Cmp2 available");
        } catch (PackageManager.NameNotFoundException e1) {
        	Log.d(TAG,"Android Music available");
        }
    }

    /**
     * Returns true when the press was handled. The all-apps button is consumed without further
     * action. A slot view opens the picker, or only logs when its index is past the request-code
     * range. Any other view returns false, so the system can treat the press as unhandled.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean ret = true;
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (v != mAllAppButton) {
        	int id = v.getId() ;
        	ret = false;
        	for (int i = 0; i < mHotseatCount; i++){
	    		// Views are matched by id against mHotseatIds, which holds either the button
	    		// layout id or the image view id, depending on which one got the listeners.
	    		if (id == mHotseatIds[i]){	    		    
	    		    // With the constants shown, only indexes 0 to 100 fit, so the request code
	    		    // stays within 10000 to 10100.
	    		    if (i <= LAST_HOTSEAT_MANAGER_REQUEST_CODE - FIRST_HOTSEAT_MANAGER_REQUEST_CODE) {
	    		            startAppPickerActivity(i + FIRST_HOTSEAT_MANAGER_REQUEST_CODE);
	    		            Log.d(TAG, "dbg: onLongClick(). startAppPickerActivity for hot seat position " + i);
	    		    } else {
	    		            Log.d(TAG, "dbg: onLongClick(). " + i + " is out of hotseat request code bounds.");
	    		    }
	                ret = true;
	                break;    				
    			}
    		}
        }
        
        return ret;
    }

    /**
     * Tapping a slot launches its saved component. Tapping an empty slot shows the add-app dialog,
     * unless the user turned it off. The else branch handles the all-apps button view by starting
     * a fixed apps activity; any failure there is only logged.
     */
    @Override
    public void onClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        Intent intent = null;
        if (v != mAllAppButton) {        	
        	int id = v.getId() ;
        	for (int i = 0; i < mHotseatCount; i++){
	    		if (id == mHotseatIds[i]){
	                if(mHotseatComponents[i] == null) { 
	                	// Hotseat app item is not set
	                	if(mShowDialog){
	                		showAddAppDlg();
	                	}
	                    return;	                            
	                }	                
	                intent = new Intent(Intent.ACTION_MAIN);
	                intent.addCategory(Intent.CATEGORY_LAUNCHER);
	                // NEW_TASK starts the chosen app in its own task. RESET_TASK_IF_NEEDED returns
	                // an existing task of that app to its launch state instead of stacking a new
	                // copy.
	                int launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK
	                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
	                intent.setFlags(launchFlags);
	                intent.setComponent(mHotseatComponents[i]);
	                try {
	                    mActivity.startActivity(intent);
	                } catch (ActivityNotFoundException ex) {
	                    Toast.makeText(mActivity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
	                    Log.e(TAG, "Unable to launch intent=" + intent);
	                    // The component stays stored in the slot; only the views change to the
	                    // missing-app look. A later package broadcast may restore them through
	                    // hotseatRefreshAll.
	                    mHotseatImageViews[i].setImageResource(R.drawable.ic_launcher_app_missing);
	                    if(mHotseatTextViews[i] != null) {
	                    	mHotseatTextViews[i].setText(R.string.add_tab_title);
	                    }

	                } catch (SecurityException e) {
	                    Toast.makeText(mActivity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
	                    Log.e(TAG, "Launcher does not have the permission to launch " + intent);
	                }
	    			return;
	    		}
        	}
        }else{
        	intent = new Intent("com.motorola.blur.apps.ACTION_APPS");
            intent.setClassName("com.motorola.blur.home", "com.motorola.blur.apps.AppsActivity");
            intent.putExtra("EXTRA_RESTORE_GROUP", true);
            int launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            intent.setFlags(launchFlags);
            try{
                mActivity.startActivity(intent);
            }catch (Exception ex){
                Log.d(TAG, "launch home app exception " + ex.toString());
            }
            
        }
        
  
    }

    /**
     * Sets up the hotseat views and registers for package change broadcasts.
     */
    public void start() {
        // These must be assigned before initHotseatViews, which reads resources, the package
        // manager and the preferences. stop() clears mResource, so each restart assigns it again.
        mResource = mActivity.getResources();
        mPackageManager = mActivity.getPackageManager();
        mSharedPrefs = mActivity.getSharedPreferences(mSharedPrefLocation, Context.MODE_PRIVATE);
        mIconUtil = new IconUtil(mActivity);        
        initHotseatViews();

        // Package broadcasts carry a "package:" data URI, so this filter needs the data scheme. A
        // filter with a data scheme does not match the data-less external-storage broadcasts, so
        // those get a second filter on the same receiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        mActivity.registerReceiver(mReceiver, filter);
        
        // Register for SD card events.
        IntentFilter sdFilter = new IntentFilter();
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        mActivity.registerReceiver(mReceiver, sdFilter);
        
        // Read after the views are built; it only affects later taps on empty slots.
        if(mSharedPrefs != null){
        	mShowDialog = mSharedPrefs.getBoolean(SHARED_PREF_SHOW_DLG, true);	
        }
        
    }

    /**
     * Undoes start(): the receiver must have been registered by start(), or unregisterReceiver
     * throws. The dialog is dismissed and any open picker is closed.
     */
    public void stop() {
        // Stop listening for broadcasted messages
        mActivity.unregisterReceiver(mReceiver);

        // Stop dialog
        if (mAddAppDialog != null){
        	dismissAddAppDlg();        
        } 
        
        // If we have been called stop make sure we finish any outstanding activity requests
        if (mAddAppRequestCode != INVALID_HOTSEAT_MANAGER_REQUEST_CODE) {
            // Closes a picker that is still open, so its result does not arrive after the manager
            // has stopped.
            mActivity.finishActivity(mAddAppRequestCode);
        }
        
        // Releases the slot drawables and clears their callbacks so the views no longer hold the
        // bitmaps.
        if(mhotseatDefaultComponent.length > 0 ){
        	    	
	        // Attempt to get rid of any bitmaps that are being held onto by GC Roots
        	int count = mHotseatCount;
	        for (int i = 0; i < count ; i++) {            
	            Drawable dHot = mHotseatImageViews[i].getDrawable();
	            if(dHot != null){
	            	dHot.setCallback(null);
	            }
	            mHotseatImageViews[i].setImageDrawable(null);
	            mHotseatImageViews[i].setBackgroundDrawable(null);            
	        }
	
        }
        
        // Cleared so a later initHotseatViews cannot run until start() assigns it again.
        mResource = null;

    }

    /**
     * Method can be called from the hosting activity's onActivityResult.
     */
    public void onActivityPickerResult(int requestCode, Intent data) {
        // Request codes outside 10000 to 10100 belong to the host and are ignored. A matching code
        // picks the slot index by subtraction, and the outstanding code is then cleared.
        if (FIRST_HOTSEAT_MANAGER_REQUEST_CODE <= requestCode
                && requestCode <= LAST_HOTSEAT_MANAGER_REQUEST_CODE) {
            updateAndSaveAppInfo(data, requestCode - FIRST_HOTSEAT_MANAGER_REQUEST_CODE);
            mAddAppRequestCode = INVALID_HOTSEAT_MANAGER_REQUEST_CODE;
        }

    }

    /**
     * This starts the activity of picking a new app for hot seat.
     */
    private void startAppPickerActivity(int requestCode) {
        // The picker lists activities that match this launcher intent, and the title extra labels
        // it. The result intent carries the chosen component.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE, mActivity.getString(R.string.select_app_title));
        // Recorded before launching so stop() can finish the picker; onActivityPickerResult resets
        // it.
        mAddAppRequestCode = requestCode;
        try {
            mActivity.startActivityForResult(pickIntent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "ActivityNotFound. intent=" + pickIntent);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to launch intent=" + pickIntent);

        }        
    }

    /**
     * This saves the app selected for a particular hot seat.
     */
    private boolean updateAndSaveAppInfo(Intent data, int position) {
        // A null result, such as a cancelled picker, and slot indexes past mHotseatCount are
        // ignored.
        if (data != null && position < mHotseatCount) {
            ComponentName componentName = data.getComponent();
            if (true == hotseatValidateAndSetApp(position, componentName)) {
            	mHotseatComponents[position] = componentName;
                // Component Key is SHARED_PREF_NAME + position, e.g.,
                // component1
                String componentValue = componentName.flattenToShortString();
                // The short flattened form is what initHotseatViews later unflattens for this slot
                // key.
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString(mHotseatComponentKeys[position], componentValue);
                editor.apply();
            } else {
                Log.e(TAG, "updateAndSaveAppInfo(). component: "
                        + componentName.flattenToShortString() + " not found");
            }
        }
        return false;
    }

    /**
     * Called by start() and resetHotseatMgr, and needs mResource, mPackageManager and mSharedPrefs
     * to be set. Slot views are looked up as the base name plus a 1-based number. Slots whose view
     * is missing are skipped, and the rest are packed into indexes 0 to j-1.
     */
    private void initHotseatViews() {

        // The length of this array caps the number of slots; an empty array gives zero slots and
        // zero-length arrays.
        mhotseatDefaultComponent = mResource.getStringArray(mDefaultHotseatApps);
                                	            
        // obtainTypedArray runs again on every call, so a reset reloads the icon and label tables.
        if (mCustomIcon) {
            if (mHotseatDefaultIconIds != null) {
                mHotseatDefaultIconIds.recycle();
                mHotseatDefaultLabelIds.recycle();
                mHotseatPreloadIconIds.recycle();
            }
            mHotseatDefaultIconIds = mResource.obtainTypedArray(mDefaultHotseatIcons);
            mHotseatDefaultLabelIds = mResource.obtainTypedArray(mDefaultHotseatLabels);
            mHotseatPreloadIconIds = mResource.obtainTypedArray(mPreloadHotseatIcons);
            mHotseatPreloadComps  = mResource.getStringArray(mPreloadHotseatComps); 
        }
        
        int count = 0;
        if(mhotseatDefaultComponent.length > 0){
        	count = mhotseatDefaultComponent.length;
        	for (int i = 0; i < count; i++){
        		// Any default whose string contains "music" is replaced before use, so saved
        		// defaults and matches in setPreloadAppImage use the resolved name.
        		if (mhotseatDefaultComponent[i].contains("music")){
        			determineMusicSource();
        			mhotseatDefaultComponent[i] = MUSIC_COMPONENT;
        		}
        	}    
        	        	    	
        }

        mHotseatComponents = new ComponentName[count];                
        mHotseatImageViews = new ImageView[count];
        if(mHotseatButtonResIdName != null) {
                mHotseatImageButtons = new LinearLayout[count];                    
        }
        mHotseatTextViews = new TextView[count];
        mHotseatIds = new int[count];
        mHotseatComponentKeys = new String[count];
        
        // j counts the slots found so far. If the view for layout number 2 is missing, layout
        // number 3 fills index 1.
        int j = 0;
        for (int i = 0; i < count; i++) {
            int bRes_id = -1;
            if(mHotseatButtonResIdName != null){
                // For i = 0 the names end in "1", for example the base name plus "1" and
                // "hotseatTextView1"; ids are looked up in this app's package.
                String bResHotseatId = mHotseatButtonResIdName + (i+1);
                bRes_id = mResource.getIdentifier(bResHotseatId, "id", "com.motorola.smartmode");
                if(bRes_id > 0){
                        mHotseatImageButtons[j] = mActivity.findViewById(bRes_id);                        
                }
            }
            
        	String resHotseatId = mHotseatResIdName + (i+1);
        	String resHotseatTextViewId = "hotseatTextView" + (i+1);
            int res_id = mResource.getIdentifier(resHotseatId, "id", "com.motorola.smartmode");
            int textView_id = mResource.getIdentifier(resHotseatTextViewId, "id", "com.motorola.smartmode");
            Log.d(TAG, "resourceName is " + resHotseatId + ", resId is " + res_id);
            if (res_id > 0) {
                mHotseatImageViews[j] = mActivity.findViewById(res_id);
                mHotseatTextViews[j] = mActivity.findViewById(textView_id);
                // Component Key is SHARED_PREF_NAME + id, e.g., component1
                mHotseatComponentKeys[j] = SHARED_PREF_NAME + j;
                if (mHotseatImageViews[j] == null) {
                    Log.d(TAG, "mHotseatImageViews[" + j + "] is null");
                } else {                	
                	
                    // A missing key gives null, which sends the slot to its default app.
                    String componentValue = mSharedPrefs.getString(mHotseatComponentKeys[j], null);
 
                    // The button layout takes the listeners only when a button name is set and its
                    // view was found; otherwise the image view takes them, and its id is stored
                    // for matching.
                    if((mHotseatButtonResIdName != null) && (mHotseatImageButtons[j] != null))
                    {
                        mHotseatImageButtons[j].setOnClickListener(this);
                        mHotseatImageButtons[j].setOnLongClickListener(this);                        
                        mHotseatIds[j] = bRes_id;
                        mHotseatImageButtons[j].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mHotseatImageViews[j].setOnClickListener(this);
                        mHotseatImageViews[j].setOnLongClickListener(this);
                        mHotseatIds[j] = res_id;                    
                    }
                    mHotseatImageViews[j].setVisibility(View.VISIBLE);
                    
                    // A saved component that is no longer installed fails validation and falls
                    // back to the default, without removing the saved string.
                    if (componentValue == null) {
                        hotseatSetDefaultApp(j);
                    } else {
                        mHotseatComponents[j] = ComponentName.unflattenFromString(componentValue);
                        if (false == hotseatValidateAndSetApp(j, mHotseatComponents[j])) {
                            hotseatSetDefaultApp(j);
                        }
                    }

                    // j only advances for slots whose image view exists, so every index below
                    // mHotseatCount has a non-null image view.
                    j++;
                }
            } else {
                Log.d(TAG, "not found resource " + resHotseatId);

            }

        } // End for loop
        
        // Later loops use this compacted count instead of the length of the default array.
        mHotseatCount = j;

    }

    /**
     * This validates that the app still exists and updates the associated UI.
     * Returns true if it is successful.
     */
    private boolean hotseatValidateAndSetApp(int position, ComponentName componentName) {
        // Returns true only when the package manager knows the activity and a label was found. The
        // label is written to the slot's text view when it has one, and the icon falls back to the
        // generic add-app image when none can be loaded.
        boolean bRet = false;
        // The component name should never be null, but let's be sure.
        if (componentName == null) {
            Log.e(TAG, "hotseatValidateAndSetApp(). componentName is null.");
        } else {
            ActivityInfo activityInfo;
            try {
                // Throws NameNotFoundException for an uninstalled or disabled-away component,
                // which ends in the catch with false.
                activityInfo = mPackageManager.getActivityInfo(componentName, 0);
                if (null != activityInfo) {
                    // When loadLabel gives nothing, the activity's class name is shown as the
                    // label.
                    String appLabel = activityInfo.loadLabel(mPackageManager).toString();
                    if (appLabel == null) {
                        appLabel = activityInfo.name;
                    }

                    if (appLabel != null) {
                        if (mHotseatTextViews[position] != null) {
                            mHotseatTextViews[position].setText(appLabel);
                        }
                        boolean bAppIconSet = true;
                        // With custom icons on, the app's own icon is still tried first; the
                        // bundled preload image is used only when that fails.
                        if(mCustomIcon) {
                            if (!setAppIcon(position, componentName)) {
                                bAppIconSet = setPreloadAppImage (componentName, position);
                            }
                        }else {
                            bAppIconSet = setAppIcon(position, componentName);
                        }                                                                         
                        
                        if (!bAppIconSet) {
                            // A slot still counts as valid here, since only the icon failed to
                            // load.
                            mHotseatImageViews[position].setImageResource(R.drawable.ic_addapp_generic);
                        }
                        
                        bRet = true;
                    }                    
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.v(TAG, "hotseatValidateAndSetApp() : couldn't resolve name of this app");
                e.printStackTrace();
            }

        }

        return bRet;
    }

    /**
     * Tries the activity icon, then the application icon, then the system default activity icon.
     * The first one that is not null is drawn through IconUtil.createIconBitmap, and true is
     * returned.
     */
    private boolean setAppIcon(int position, ComponentName componentName) {
        Drawable d = null;
        boolean ret = false;
        try {
            // A NameNotFoundException from either lookup skips the later fallbacks and returns
            // false.
            d = mPackageManager.getActivityIcon(componentName);
            if (d == null) {
                Log.d(TAG, "hotseatValidateAndSetApp(). getActivityIcon() failed. "
                        + "Try getApplicationIcon.");
                d = mPackageManager.getApplicationIcon(componentName.getPackageName());
            }
            if (d == null) {
                Log.d(TAG, "hotseatValidateAndSetApp(). getApplicationIcon() failed, "
                        + "load the default activity icon");
                d = mPackageManager.getDefaultActivityIcon();
            }
            if (d != null) {
                mHotseatImageViews[position].setImageBitmap(mIconUtil.createIconBitmap(d));
                ret = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "setAppIcon(). component: " + componentName.flattenToString() + " not found.");
        }

        return ret;
    }

    /**
     * The position indexes the default array by compacted slot. If slots were skipped in
     * initHotseatViews, slot j takes default entry j, not the entry for its layout number.
     */
    private void hotseatSetDefaultApp(int position) {
        Log.d(TAG, "hotseatSetDefaultApp(). position is " + position);
        if (mhotseatDefaultComponent[position].contains("music")){
			determineMusicSource();
			mhotseatDefaultComponent[position] = MUSIC_COMPONENT;
        }
        // unflattenFromString returns null for a string without '/', and validation then fails and
        // logs.
        mHotseatComponents[position] = ComponentName.unflattenFromString(mhotseatDefaultComponent[position]);
        if(false == hotseatValidateAndSetApp(position, mHotseatComponents[position])){            
            // With no defined default, the slot becomes empty, so taps show the add-app dialog.
            // Otherwise the default is written to preferences, so later starts keep retrying it,
            // and the slot shows as missing.
            if(mDefaultDefined == false) {
            	mHotseatComponents[position] = null;
            	mHotseatImageViews[position].setImageResource(R.drawable.ic_add);
            	if(mHotseatTextViews[position] != null){
            		mHotseatTextViews[position].setText(R.string.add_tab_title);
            	}
            }else {
            	// Save default into prefs.
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString(mHotseatComponentKeys[position], mhotseatDefaultComponent[position]);
                editor.apply();
                mHotseatImageViews[position].setImageResource(R.drawable.ic_launcher_app_missing);
                if(mHotseatTextViews[position] != null){
                	mHotseatTextViews[position].setText(R.string.add_tab_title);
                }
            }	
        }        
    }

    /**
     * This re-validates and updates all the hot seats. Called in response to an
     * application being changed.
     */
    private void hotseatRefreshAll(){
        Log.d(TAG, "hotseatRefreshAll start. mHotseatCount:" + mHotseatCount);
        // Each slot is checked again, and any slot that fails gets its default. Empty slots have a
        // null component, so they are sent through hotseatSetDefaultApp each time as well.
        for (int i=0; i < mHotseatCount; i++){
        	if(false == hotseatValidateAndSetApp(i, mHotseatComponents[i])){
        		hotseatSetDefaultApp(i);
        	}        	
        }
        Log.d(TAG, "hotseatRefreshAll end. ");
    }

    // Receive any app updates for package added and removed.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Every listed action rebuilds all slots, since a change to any package may add back or
        // remove a slot's app.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive() action:"+action);
            
            if ((Intent.ACTION_PACKAGE_CHANGED.equals(action))
                    || (Intent.ACTION_PACKAGE_REMOVED.equals(action))
                    || (Intent.ACTION_PACKAGE_ADDED.equals(action))
                    || (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action))
                    || (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action))) {
                hotseatRefreshAll();
            }
        }
    };

    /**
     * First looks for an exact match between the component and a default entry of the same index,
     * and uses that default icon if it has one. Then it looks for a preload entry contained in the
     * flattened name. For example, a preload entry "x.y" matches "x.y/x.y.Main".
     */
    private boolean setPreloadAppImage(ComponentName componentName, int position) {

    	boolean bRet = true;
        // The loop bound is the icon table length but the comparison indexes
        // mhotseatDefaultComponent, so both arrays need at least that many entries, paired index
        // by index.
        for (int i = 0; i < mHotseatDefaultIconIds.length(); i++) {
        	if (componentName.flattenToString().equals(mhotseatDefaultComponent[i])) {	    		
		    		int res_id = mHotseatDefaultIconIds.getResourceId(i, 0);
		    		if(res_id != 0){
                            mHotseatImageViews[position].setImageResource(res_id);    
		    		    return bRet;
		    		}
	    	}
        }        	              
        
        // The first preload entry contained in the name wins. Its icon id is used even when it is
        // 0, and true is returned anyway.
        for (int i = 0; i < mHotseatPreloadIconIds.length(); i++) {
    	     if (componentName.flattenToString().contains(mHotseatPreloadComps[i])) {
		    	     int res_id = mHotseatPreloadIconIds.getResourceId(i, 0);
		    	     mHotseatImageViews[position].setImageResource(res_id);
		    	     return bRet;
    	     }
        }

        bRet = false;
        return bRet;
    }
    
    /**
     * Matches the same way as the first loop of setPreloadAppImage, using the default label table.
     * It returns true only when a label resource was set.
     */
    private boolean setPreloadAppLabel(ComponentName componentName, int position) {

        boolean bRet = false;
        for (int i = 0; i < mHotseatDefaultLabelIds.length(); i++) {
        	if (componentName.flattenToString().equals(mhotseatDefaultComponent[i])) {	    		
		    		int res_id = mHotseatDefaultLabelIds.getResourceId(i, 0);
		    		if(res_id != 0){
                 	    mHotseatTextViews[position].setText(res_id);
                 	    return true;
		    		}
	    	}
        }        	              
        
        return bRet ;
    }
         
    /**
     * The dialog is built on first use and then cached. On later calls only the checkbox is
     * cleared again, so an earlier tick does not carry over.
     */
    public void showAddAppDlg() {
        Log.v(TAG, "showAddAppDlg is called");
        CheckBox doNotShowCheckBox;
        if (mAddAppDialog == null) {
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);              
            View layout = inflater.inflate(R.layout.dlg_addapp, null, false);
                        
            TextView TextViewAddApp = layout.findViewById(R.id.TxtAddApp);            
            final CheckBox checkBox = layout.findViewById(R.id.dlgAddAppCheckBox);
            doNotShowCheckBox = checkBox;
            checkBox.setChecked(false);
            
            builder.setTitle(R.string.add_tab_title);
            builder.setView(layout);
            
            // OK always closes the dialog. A ticked box turns off mShowDialog and saves false, so
            // taps on empty slots do nothing until resetHotseatMgr.
            builder.setPositiveButton(mActivity.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mAddAppDialog.dismiss();
                            Boolean bCheckbox = checkBox.isChecked();
                            if(bCheckbox){
                                mShowDialog = false;
                                if(mSharedPrefs != null) {
                                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                                    editor.putBoolean(SHARED_PREF_SHOW_DLG, false);            
                                    editor.apply();                                
                                }
                            }
                        }
                    });

            TextViewAddApp.setText(R.string.add_app_guide);  
            mAddAppDialog = builder.create();
        } else {
        	// Reaches the cached dialog's checkbox through findViewById, because the local from
        	// the first build is out of scope.
        	doNotShowCheckBox = mAddAppDialog.findViewById(R.id.dlgAddAppCheckBox);
        	if (doNotShowCheckBox != null) {        		
        		doNotShowCheckBox.setChecked(false);
        	}
        }
        
        if(doNotShowCheckBox != null){
        	// Only logs the click; the checkbox state is read when OK is pressed.
        	doNotShowCheckBox.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {		    		
					Log.d(TAG,"doNotShowCheckBox.onClick(). ");
				}
			});  
            
        }
        
        mAddAppDialog.show();
    }    
    
    /**
     * Safe to call at any time, since it does nothing when no dialog exists.
     */
    public void dismissAddAppDlg() {
        Log.v(TAG, "dismissAddAppDlg is called");
        if (mAddAppDialog != null) {
        	mAddAppDialog.dismiss();
        	// Nulling the field makes the next showAddAppDlg build a fresh dialog.
        	mAddAppDialog = null;	
        }
    }        
}
