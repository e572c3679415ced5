/*
 * Lets the user edit the weather settings for one dock mode, taken from the launching intent: a
 * reorderable list of forecast locations, the temperature unit and whether to use the current
 * location. onCreate loads the settings and locations into fields and list rows, and each row's
 * tag holds a LocationInfo. Additions come back through onActivityResult from the add-location
 * screen, while deletions and reorders come through the shuffle-list callbacks. Nothing is stored
 * until Done, when handleDone rewrites the location rows, saves the settings, prunes unreferenced
 * forecasts, broadcasts and finishes.
 */
package com.motorola.smartmode.services.weather;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.android.widget.ShuffleList;
import com.motorola.smartmode.R;
import com.motorola.smartmode.providers.SmartDockSettings;
import com.motorola.smartmode.services.weather.provider.Weather;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Acts both as the shuffle list's listener and as the item listener of the temperature-unit choice
 * dialog, so onClick(DialogInterface,int) receives the chosen unit index.
 */
public class WeatherSettingsActivity extends Activity implements ShuffleList.OnShuffleListener,
    DialogInterface.OnClickListener {
    
    public static final String ACTION_FINISH_SETTINGS = "com.motorola.blur.home.ACTION_FINISH_SETTINGS";
    public static final String EXTRA_SHOW_FIND_CITY = "SHOW_FIND_CITY";
    /**
     * Request code for the add-location screen; onActivityResult accepts a result only with this
     * code, and onDestroy uses it to close that screen if it is still open.
     */
    public static final int GET_LOCATION = 10;
    /**
     * The only id onCreateDialog builds itself, as an indeterminate, cancelable progress dialog;
     * every other id goes to the superclass.
     */
    private static final int DIALOG_GET_CURRENT_LOCATION_PROGRESS = 100;

    static final String TAG = "WeatherSettingsAct";
    static final int INVALID_LOOP_ID = 999999;
    /**
     * Checked by the add button against the current array size: with 20 entries already present a
     * toast is shown instead of opening the add screen.
     */
    protected static final int MAX_LOCATIONSALLOWED = 20;

    private ShuffleList mLocationList;
    private View mSettingsRootView;

    /**
     * The one popup currently tracked (delete confirmation, unit choice or no-provider warning);
     * it is replaced only after clearPopupDialog dismisses the previous one, and onDestroy
     * dismisses it too.
     */
    private AlertDialog mDialog = null;

    private ContentResolver mContentResolver;

    private CheckBox mUseCurrentLocationCheckBox = null;
    private RelativeLayout mUseCurrentLocationLayout = null;

    // These variables keep track of the current forecast selection for this
    // widget while the Settings screen is open. These are not saved to
    // settings unless the user hits 'done'.
    private ArrayList<LocationInfo> mLocationInfoArray = new ArrayList<LocationInfo>();
    /**
     * 1 means use the current location and 0 means not; the default 1 applies when no setting is
     * stored.
     */
    private Integer mUseCurrentLocation = 1;
    /**
     * Loop id that ties rows of the location table to this mode; handleDone creates a random one
     * the first time it stores locations and clears it when the list is saved empty.
     */
    private String mUUID = "";
    /**
     * Index into Weather.Settings.sTempUnitValues, used both for the chosen-unit label and as the
     * preselected item of the choice dialog; defaults to 1, the array's second entry.
     */
    private Integer mTemperatureUnit = 1;
    /**
     * Dock mode from the intent extra; it selects which per-mode key every SmartDockSettings
     * lookup and write uses, and the value 0 makes onCreate call finish.
     */
    private Integer mCallerMode = 0;

    // These indices are used to access the content of each row of data in the location
    // list / view.
    static final int sIndexLocationId = 0;
    static final int sIndexLocationCity = 1;
    static final int sIndexLocationState = 2;
    static final int sIndexLocationLoopId = 3;
    static final int sIndexLocationCode = 4;
    static final int sIndexDisplayOrder = 5;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getting mode info. Close activity if no mode set or invalid mode
        final Intent intent = this.getIntent();
        if (null != intent) {
            // A missing extra gives 0, which the next check treats as no mode.
            mCallerMode = intent.getIntExtra("dock_mode", 0);
        } else {
            finish();
        }
        
        if (mCallerMode == 0) {
            finish();
        }
        
        // Must run before any use of the unit array, because the label below, the choice dialog
        // and onClick all index into it.
        Weather.Settings.sTempUnitValues = getResources().getStringArray(R.array.temp_units);
        setContentView(R.layout.settings);
        
        mContentResolver = getContentResolver();

        // Set up the list of locations the user has selected
        mLocationList = findViewById(R.id.settings_locations);
        mLocationList.setShuffleListener(this);

        mLocationList.setSuperParent(findViewById(R.id.sv));
        mLocationList.setEmptyListLabel(
                getString(R.string.setting_empty_list_prompt));

        // Settings load first because loadLocationInfo filters by the loop id that
        // loadWeatherSetting reads; the rows are built only after the array is filled.
        loadWeatherSetting();
        loadLocationInfo();
        populateShuffleListFromLocationInfoArray(mLocationInfoArray);
        
        ImageButton addButton = findViewById(R.id.settings_add);
        addButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mLocationInfoArray.size() >= MAX_LOCATIONSALLOWED) {
                    Toast toast = Toast.makeText(WeatherSettingsActivity.this,
                            R.string.exceeded_maximum_locations_allowed, 
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Intent intent = new Intent(WeatherSettingsActivity.this,
                        com.motorola.smartmode.services.weather.AddLocationActivity.class);
                    startActivityForResult(intent, GET_LOCATION);
                }
            }
        });

        mUseCurrentLocationCheckBox = findViewById(R.id.use_current_location);
        mUseCurrentLocationLayout = findViewById(R.id.use_current_location_layout);
        // The checkbox gets no listener of its own; a tap on the surrounding layout flips it by
        // hand, and only turning it on triggers the provider check, which may uncheck it again.
        if (mUseCurrentLocationLayout != null) {
            boolean useCurrentChecked = (mUseCurrentLocation == 1) ? true : false;
            mUseCurrentLocationCheckBox.setChecked(useCurrentChecked);
            mUseCurrentLocationLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    boolean isChecked = mUseCurrentLocationCheckBox.isChecked() ? false : true;
                    mUseCurrentLocationCheckBox.setChecked(isChecked);
                    Log.d(TAG, " ==> mUseCurrentLocationCheckBox onClick isChecked : " + isChecked);
                    // Kept in step with the box so onResume reads the latest choice; handleDone
                    // still takes the saved value from the box itself.
                    mUseCurrentLocation = isChecked ? 1 : 0;

                    if (isChecked) {
                        Log.d(TAG, " ==> mUseCurrentLocationCheckBox onClick checked ");
                        checkLocationProvider();
                    }
                }
                
            });
        }

        ViewGroup grp;
        grp = findViewById(R.id.temperature_layout);
        if (grp != null) {
            grp.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    // Any open popup is dismissed first so mDialog never loses track of a dialog
                    // still on screen.
                    clearPopupDialog();
                    mDialog = createTempUnitDialog(WeatherSettingsActivity.this);
                    mDialog.show();
                }
            });
        }
        
        Button doneButton = findViewById(R.id.settings_done);
        doneButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                handleDone();
            }
        });
        
        mSettingsRootView = findViewById(R.id.settings_root);
        
        final TextView tempText = findViewById(R.id.chosen_temp_units);
        // The stored unit index must lie inside the label array for this lookup to succeed.
        tempText.setText(Weather.Settings.sTempUnitValues[mTemperatureUnit]);
        
        final ActionBar actionBar = getActionBar();
        if(actionBar != null){
            // Shows the up affordance; a tap on it arrives as android.R.id.home in
            // onOptionsItemSelected, which finishes without saving anything.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // Only the home item is consumed; returning false for any other item lets the framework
        // keep handling it.
        switch(item.getItemId()){
        case android.R.id.home:
            finish();
            break;
        default:
            consumed = false;
            break;
        }
        return consumed;
    }

    /**
     * Reads every location row for the current loop id through the joined location-forecast URI
     * and appends one LocationInfo per row to mLocationInfoArray in cursor order. The array is
     * appended to, not cleared, so this belongs to the one-time load in onCreate. A failure is
     * only logged, and any rows added before it stay in the array.
     */
    private void loadLocationInfo() {
        Cursor forecastInfo = null;
        // The column is qualified with the location table because the query runs against a joined
        // URI that also carries forecast columns.
        String where = "location.loop_id='" + mUUID + "'";
        try {
            ContentResolver resolver = getContentResolver();
            forecastInfo = resolver.query(Weather.Location.LOCATIONFORECAST_CONTENTURI, null, where, null, null);
            if (forecastInfo != null && forecastInfo.getCount() != 0) {
                int indexCity = forecastInfo.getColumnIndexOrThrow("city");
                // This _id becomes the LocationInfo's forecast id, which handleDone later writes
                // back as each new location row's forecast_id.
                int indexForecastID = forecastInfo.getColumnIndexOrThrow("_id");
                int indexLocationCode = forecastInfo.getColumnIndexOrThrow("location_code");
                if (forecastInfo.moveToFirst()) {
                    do {
                        String city = forecastInfo.getString(indexCity);
                        long forecastId = forecastInfo.getLong(indexForecastID);
                        String locationCode = forecastInfo.getString(indexLocationCode);
                        mLocationInfoArray.add(new LocationInfo(locationCode, city, forecastId));
                    }while (forecastInfo.moveToNext());
                }

            }
        } catch (Exception ex) {
            Log.v(TAG, ex.toString());
        } finally {
            if (forecastInfo != null)  {
                // Closed on every path, including after a logged exception.
                forecastInfo.close();
            }
        }
    }

    /**
     * Reads the unit, the current-location flag and the loop id for mCallerMode. A missing integer
     * falls back to 1, and a missing loop id becomes an empty string so that later string work
     * needs no null check.
     */
    private void loadWeatherSetting() {
        ContentResolver contentResolver = getContentResolver();
        try {
            mTemperatureUnit = SmartDockSettings.getInt(contentResolver,
                        SmartDockSettings.TEMPERATURE_UNIT.get(mCallerMode));
        } catch (SmartDockSettings.SettingNotFoundException e1) {
            mTemperatureUnit = 1;
        }
        
        
        try {
            mUseCurrentLocation = SmartDockSettings.getInt(contentResolver, 
                        SmartDockSettings.CURRENT_LOCATION.get(mCallerMode));
        } catch (SmartDockSettings.SettingNotFoundException e) {
            mUseCurrentLocation = 1;
        }
        
        mUUID = SmartDockSettings.getString(contentResolver, 
                        SmartDockSettings.FORCAST_UUID.get(mCallerMode));
        if (mUUID == null) {
            mUUID = "";
        }
        
    }

    /**
     * Writes the same three per-mode values back; called only from handleDone, after mUUID has its
     * final value for this save.
     */
    private void saveWeatherSetting() {
        ContentResolver contentResolver = getContentResolver();
        
        SmartDockSettings.putInt(contentResolver, 
                SmartDockSettings.TEMPERATURE_UNIT.get(mCallerMode), mTemperatureUnit);
        
        SmartDockSettings.putInt(contentResolver, 
                SmartDockSettings.CURRENT_LOCATION.get(mCallerMode), mUseCurrentLocation);
        
        SmartDockSettings.putString(contentResolver, 
                SmartDockSettings.FORCAST_UUID.get(mCallerMode), mUUID);
        
    }

    /**
     * Handles the add-location result: the city is appended only when its location code is not
     * already in the array, so picking a listed city again changes nothing. Any other result while
     * the root view is hidden closes the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "** onActivityResult");
        if (resultCode == Activity.RESULT_OK && requestCode == GET_LOCATION && data != null) {
            // the user has chosen a location, it could be -
            // 1, an existing city
            // 2, a die city
            // 3, a new city
            String locationCode = data.getStringExtra("location_code");
            String city = data.getStringExtra("city");
            // A missing forecast id becomes 0.
            long forecastid = data.getLongExtra("forecast_id", 0);

            LocationInfo findLocationInfo = findLocationInLocationInfos(mLocationInfoArray, locationCode);
            if (null == findLocationInfo) {
                mLocationInfoArray.add(new LocationInfo(locationCode, city, forecastid));
                // The whole list is rebuilt so that each row's tag matches the array again.
                populateShuffleListFromLocationInfoArray(mLocationInfoArray);
            }
            // now show the main activity
            mSettingsRootView.setVisibility(View.VISIBLE);
        } else if (mSettingsRootView.getVisibility() == View.GONE) {
			// the settings screen is hidden, close the activity
            finish(); 
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the add-location screen if it is still running and dismisses any tracked popup so
        // it does not outlive the window.
        finishActivity(GET_LOCATION);        
        dismissDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds one OR-joined clause with a term per forecast id, each term matching that id only
     * when no location row's forecast_id refers to it, then deletes through it in a single call.
     * For ids 3 and 7 the clause reads _id=3 AND ((SELECT COUNT(*) FROM location WHERE
     * forecast_id=3) = 0) OR _id=7 AND (...). Disk I/O errors are logged and handleDone carries
     * on.
     */
    private void cleanupForecastTable(ContentResolver contentResolver) {
        Cursor forecasts = null;
        try {
            StringBuilder whereClause = new StringBuilder();
            String forecastId;

            forecasts = contentResolver.query(Weather.Forecast.CONTENT_URI, new String[] { "_id" },
                                              null, null, null);
            if (forecasts == null)
                return;
            int forecastIDCol = forecasts.getColumnIndexOrThrow("_id");
            forecasts.moveToFirst();
                
            while (!forecasts.isAfterLast()) {
        
                forecastId = String.valueOf(forecasts.getInt(forecastIDCol));
        
                // OR goes before every term except the first, so the clause never starts with a
                // connector.
                if (!forecasts.isFirst()) {
                    whereClause.append(" OR ");
                }
                whereClause.append("_id=" + forecastId + " AND ((SELECT COUNT(*) FROM " +
                                    "location" + " WHERE " +
                                    "forecast_id" + "=" + forecastId + ") = 0)");                
                forecasts.moveToNext();
            }
            contentResolver.delete(Weather.Forecast.CONTENT_URI, whereClause.toString(), null);

        } catch (SQLiteDiskIOException ioe) {
            // Log and continue.
            Log.v(TAG, "Exception in cleanup: " + ioe.toString());
        } finally {
            if (forecasts != null) {
                forecasts.close();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == DIALOG_GET_CURRENT_LOCATION_PROGRESS) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.retrieving_forecast));
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Linear search by exact location code in which the first match wins; a null code or no match
     * returns null.
     */
    private LocationInfo findLocationInLocationInfos(ArrayList<LocationInfo> locationInfos, String locationCode) {
        int count;
        
        if (locationCode != null) {
            for (count = 0; count < locationInfos.size(); count++) {
                if (locationInfos.get(count).mLocationCode.compareTo(locationCode) == 0) {
                    return locationInfos.get(count);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the array from the row tags in on-screen order, so after a drag or a delete the
     * array matches what the user sees. Rows are read from the top down until the first untagged
     * one.
     */
    protected void updateLocationInfoArrayFromShuffleList(ArrayList<LocationInfo> locationInfos) {
        locationInfos.clear();
        
        int numRows = mLocationList.getChildCount();
        for (int rowIx=0; rowIx<numRows; ++rowIx) {
            View row = mLocationList.getChildAt(rowIx);
            if (row.getTag() == null) {
                // we have come to the bottom of the list, which isn't a
                // location item
                break;
            }

            LocationInfo locationInfo = (LocationInfo) row.getTag();
            locationInfos.add(locationInfo);
            
        }

    }
    
    /**
     * Clears the list and appends one row per LocationInfo in array order, tagging each newly
     * appended last child with its object so that updateLocationInfoArrayFromShuffleList can read
     * the order back.
     */
    private void populateShuffleListFromLocationInfoArray(ArrayList<LocationInfo> locationInfoArray) {
        mLocationList.removeAllViews();

        Iterator<LocationInfo> iter = locationInfoArray.iterator();
        while (iter.hasNext()) {
            LocationInfo locationInfo = iter.next();
            String cityName = locationInfo.mCityName;
            mLocationList.appendRow(cityName);
            View addedRow = mLocationList.getChildAt(mLocationList.getChildCount() - 1);
            addedRow.setTag(locationInfo);
        }
        
        try {
            // Edit mode is entered after every rebuild; with no rows the list throws, which is
            // logged and ignored.
            mLocationList.enterEditMode();
        } catch (IllegalStateException ex) {
            Log.v(TAG, "shuffle list is empty, could not enter edit mode");
        }
    }
    /**
     * Builds the confirmation for deleting the row at index: confirming removes that index from
     * both the list and the array so the two stay aligned, and cancelling leaves both untouched.
     */
    protected AlertDialog createDeleteDialog(Context context, final int index) {
        Builder ad = new Builder(context);
        ad.setCancelable(true);
        ad.setMessage(R.string.sure_delete);
        
        ad.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int button) {
                mLocationList.removeViewAt(index);
                mLocationInfoArray.remove(index);
            }
        });

        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int button) {
                di.dismiss();
            }
        });
        
        return ad.create();
    }
    
    /**
     * Single-choice list of unit labels with the current unit preselected; because the activity is
     * the item listener, a pick goes to onClick(DialogInterface,int).
     */
    protected AlertDialog createTempUnitDialog(Context context) {
        Builder ad = new Builder(context);
        ad.setTitle(R.string.temperature_units_select);

        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int button) {
                di.dismiss();
            }
        });

        ad.setSingleChoiceItems(Weather.Settings.sTempUnitValues, mTemperatureUnit, this);

        return ad.create();
    }

    public void dismissDialog() {
        clearPopupDialog();
    }

    public boolean onShuffleDone(ShuffleList from, int fromIndex, int toIndex) {
        // The array follows the new row order, so deletes and added cities keep it.
        updateLocationInfoArrayFromShuffleList(mLocationInfoArray);
        return true;
    }
    
    /**
     * The row is not removed here but by the confirmation dialog's positive button, and the
     * AlertDialog passed in is not used. Edit mode is entered again afterwards, and an empty list
     * is only logged.
     */
    public boolean onDeleteStart(ShuffleList from, final int index, AlertDialog ad) {
        Log.v(TAG, "user is deleting a location, index=" + index);
        clearPopupDialog();
        mDialog = createDeleteDialog(this, index);
        mDialog.show();
        try {
            mLocationList.enterEditMode();
        } catch (IllegalStateException ex) {
            Log.v(TAG, "shuffle list is empty, could not enter edit mode");
        }
        return true;
    }

    public boolean onDeleteDone(ShuffleList from, int serverId) {
        // Don't need to handle this.  Delete and Clicked are the only ones we care about.
        return true;
    }

    public boolean onClicked(ShuffleList from, final int index) {
        // Don't need to handle this.  Delete and Clicked are the only ones we care about.
        return true;
    }

    /** Invoked when one of the temp units is selected. 
     */
    public void onClick(DialogInterface dialog, int which) {
        // An out-of-range index keeps the previous unit, but the label is still refreshed and the
        // dialog still closed.
        if (which >= 0 && which < Weather.Settings.sTempUnitValues.length) {
            mTemperatureUnit = which;
        }
        
        final TextView tempText = findViewById(R.id.chosen_temp_units);
        tempText.setText(Weather.Settings.sTempUnitValues[mTemperatureUnit]);
        dialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
    }

    /**
     * Checks the providers again each time the screen returns, including coming back from the
     * system location settings. With the flag set but no GPS or network provider enabled, the box
     * is unchecked and the warning shown again; otherwise the box mirrors the flag. The flag
     * itself stays 1 here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // Check the current location provider. If none is enabled, ask user to open the Setting activity.
        if(mUseCurrentLocation == 1) {
            if (!anyLocationProviderEnabled(this) ){
                if (mUseCurrentLocationCheckBox != null) {
                        mUseCurrentLocationCheckBox.setChecked(false);
                }

                clearPopupDialog();
    
                mDialog = createNoNetworkDialog();
                mDialog.show(); 
            } else {
                if (mUseCurrentLocationCheckBox != null) {
                        mUseCurrentLocationCheckBox.setChecked(true);
                }
            }
        } else {
            if (mUseCurrentLocationCheckBox != null) {
                mUseCurrentLocationCheckBox.setChecked(false);
            }
        }
    }

    @Override
    public void finishFromChild(Activity child) {
        Log.v(TAG, "finishFromChild");
        super.finishFromChild(child);
    }
    
    /**
     * Runs when the box is turned on: if no GPS or network provider is enabled, the box is cleared
     * and the no-provider warning replaces any open popup. The flag the caller set stays 1 until
     * the user cancels the warning or presses Done.
     */
    private  void checkLocationProvider () {
        if (!anyLocationProviderEnabled(this)) {
            Log.v(TAG, " ==> None of location provider available");
            if (mUseCurrentLocationCheckBox != null) {
                if (mUseCurrentLocationCheckBox.isChecked()) {
                    mUseCurrentLocationCheckBox.setChecked(false);
                }
            }
            
            clearPopupDialog();

            mDialog = createNoNetworkDialog();
            mDialog.show();            
        }        
    }
    
    /**
     * The positive button opens the system location settings, and onResume checks again on return;
     * cancel clears both the box and the flag.
     */
    protected AlertDialog createNoNetworkDialog() {
        Builder ad = new Builder(this);
        ad.setCancelable(true);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(R.string.no_provider_enable_title);
        ad.setMessage(R.string.no_provider_enable);
        
        ad.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int button) {
                di.dismiss();
                WeatherSettingsActivity.this.startSettingActivity();
            }
        });

        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int button) {
                di.dismiss();

                if (mUseCurrentLocationCheckBox != null) {
                    mUseCurrentLocationCheckBox.setChecked(false);
                    mUseCurrentLocation = 0;
                }
            }            
        });
        
        return ad.create();
    }

    /**
     * Test whether any location provider is available for use.
     * 
     * The return value indicates whether there is a location provider available.
     * 
     * @param context to get system service
     * @return true whether there is any of required location provider is enalbed 
     */
    public static boolean anyLocationProviderEnabled(Context context) {
        Log.v(TAG, "*** anyLocationProviderEnabled");        
        boolean anyProviderOn = false;

        LocationManager service = (LocationManager) 
                context.getSystemService(Context.LOCATION_SERVICE);
        if (service == null) {
            Log.v(TAG, "Error. Location manager not found");
            anyProviderOn = false;
        } else {
            // Only enabled providers are listed; the first entry equal to the GPS or network
            // provider name ends the loop with true, while a null service, a null list or only
            // other providers give false.
            List<String> pl = service.getProviders(true);
            String str;
            if (pl != null) {
                for (int index = 0; index < pl.size(); index++) {
                    str = pl.get(index);
                    // If GPS provider or Net provider is enabled, location is enabled
                    if (str != null && 
                         (str.compareTo(LocationManager.GPS_PROVIDER) == 0 || 
                                 str.compareTo(LocationManager.NETWORK_PROVIDER) == 0)) {
                        Log.v(TAG, "Found location provider " + str);
                        anyProviderOn = true;
                        break;
                    }
                }
            }
        }
        return anyProviderOn;
    }

    /**
     * Commits the screen's state in a fixed order. The array is refreshed from the rows, then
     * every location row for the old loop id is deleted and one row inserted per remaining
     * location. Settings are saved after that because an empty list resets mUUID and a first save
     * creates a new one. The forecast cleanup runs last so that forecasts still referenced are
     * kept.
     */
    private synchronized void handleDone() {
        // Write the locations and settings to the content provider
        updateLocationInfoArrayFromShuffleList(mLocationInfoArray);

        // remove all old entries from the location table
        String where = "loop_id='" + mUUID + "'";
        mContentResolver.delete(Weather.Location.CONTENT_URI, where, null);
        
        // If the location array is empty, forget entire loop_id.

        // 2. For each entry add an entry to Location
        if(mLocationInfoArray.size() <= 0) {
            // Dropping the id means the next load finds no locations, and the next non-empty save
            // creates a fresh one.
            mUUID = "";
        } else {
            if(mUUID.length() == 0) {
                mUUID = UUID.randomUUID().toString();
            }

            Iterator<LocationInfo> iter = mLocationInfoArray.iterator();
            while (iter.hasNext()) {
                LocationInfo locationInfo = iter.next();
                long forecastId = locationInfo.mForecastId;
                insertLocation(forecastId, mUUID);
            }
        }
        
        // The saved flag comes from the box, not the field, since onResume and
        // checkLocationProvider can uncheck the box while the field stays 1.
        if(mUseCurrentLocationCheckBox.isChecked())
            mUseCurrentLocation = 1;
        else
            mUseCurrentLocation = 0;

        saveWeatherSetting();

        // Delete any rows in the Forecast table that don't have any rows in the Location table that point to them
        cleanupForecastTable(mContentResolver);

        // Update Main
        Intent updateMain = new Intent("com.motorola.smartmode.weather.UPDATE_WEATHER_CLIENT_UI");
        // Sent with no extras, so receivers must read the stored settings and tables themselves.
        sendBroadcast(updateMain);

        finish();
    }
    
    /**
     * Inserts one location row that links forecastId to loop id uid and returns the new row id
     * parsed from the returned URI, or null when the provider returns no URI; handleDone ignores
     * the result.
     */
    Long insertLocation(long forecastId, String uid) {
        // Add a location to the DB
        ContentValues values = new ContentValues();
        values.put("forecast_id", forecastId);
        values.put("loop_id", uid);
        Uri location_uri = getContentResolver().insert(Weather.Location.CONTENT_URI, values);

        return (location_uri == null) ? null : Long.valueOf(ContentUris.parseId(location_uri));
    }
    
    /**
     * Opens the system location settings page by explicit package and class name; if that activity
     * is absent the error is only logged.
     */
    private void startSettingActivity() {
        String LOCATION_ACTIVITY_PACKAGE = "com.android.settings";
        String LOCATION_ACTIVITY_CLASS = "com.android.settings.Settings$LocationSettingsActivity";

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(LOCATION_ACTIVITY_PACKAGE, LOCATION_ACTIVITY_CLASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.v(TAG, "Setting activity not found");
        }
    }
    
    /**
     * Class to keep track of a location's properties. These properties
     * are (or will be) represented simultaneously in the shuffle list. 
     * We keep them as TAGs in each row of the shuffle list just for simplicity.
     */
    private class LocationInfo {
        /**
         * Code used to detect duplicates when a city comes back from the add screen.
         */
        String mLocationCode;
        String mCityName;
        /**
         * Forecast row id that is saved as the location row's forecast_id.
         */
        long mForecastId;
        
        private LocationInfo(
                    String locationCode
                    , String cityName
                    , long forecastId) {
            mLocationCode = locationCode;
            mCityName = cityName;
            mForecastId = forecastId;
        }
    }

    /**
     * Dismisses and forgets the tracked popup; does nothing when none is open.
     */
    private void clearPopupDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
