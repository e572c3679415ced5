/*
 * Settings screen for the saved forecast cities, the temperature unit and the current-location
 * option. A CursorLoader over the forecast provider, which skips current-location rows, rebuilds
 * the location category as ForecastPreference rows. Each row's delete button opens a confirm
 * dialog that reassigns the top city when needed and then deletes through ForecastDbHelper. The
 * add action launches an insert activity, and its result is stored on a background task. In
 * onPause the checkbox state is written to the database, sort orders are updated and a broadcast
 * asks for fresh weather.
 */
package com.motorola.smartmode.weather.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.provider.LocationModel;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.service.WeatherServiceReceiver;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.TemperatureUnit;
import com.motorola.smartmode.weather.utils.WeatherUtil;

public class WeatherSettingsActivity extends PreferenceActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = "WeatherSettingsAct";

    private static final String CURRENT_LOCATION_CHECKBOX_KEY = "current_location_checkbox";
    private static final String UNIT_LIST_PREFERENCE_KEY = "unit_list_preference";
    private static final String LOCATION_LIST_PREF_KEY = "location_list";

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int DIALOG_VIEW_PROGRESS = 100;
    private static final int DIALOG_LOCATION_PROVIDER_NOT_AVAIL = 102;
    private static final int DIALOG_DELETE_CITY = 103;
    /**
     * Bundle key that carries the row id of the city awaiting delete confirmation.
     */
    private static final String DELETE_CITY_ROWID_KEY = "delete_city_preference_id";

    /**
     * Created in onCreate around the location category; used for every database change made from
     * this screen.
     */
    private ForecastDbHelper mForecastDbHelper;
    private PreferenceCategory mForecastCategory;
    private CheckBoxPreference mCurrentLocationCheckBox;
    private ListPreference mTemperaturePreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.weather_settings);
        // The category is looked up before the helper and the loader are created, because both of
        // them work on it.
        mForecastCategory = (PreferenceCategory) findPreference(LOCATION_LIST_PREF_KEY);
        initPrefValues();
        mForecastDbHelper = new ForecastDbHelper(this, mForecastCategory);
        // Loader id 0 drives onCreateLoader and onLoadFinished, which fill the category.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the option if every location provider was switched off while the screen was away,
        // for example after the user returns from system settings without enabling one.
        if (mCurrentLocationCheckBox.isChecked() && !WeatherUtil.anyLocationProviderEnabled(this)) {
            mCurrentLocationCheckBox.setChecked(false);
        }
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG, "onPause for instance, " + this);
        // The checkbox is committed here. When it is checked and a provider is enabled, the
        // current location is added. When it is checked but no provider is enabled, the database
        // is left as it is. When it is unchecked, the current-location row is removed.
        if (mCurrentLocationCheckBox.isChecked()) {
            if (WeatherUtil.anyLocationProviderEnabled(this)) {
                mForecastDbHelper.addCurrentLocationToDB();
            }
        } else {
            // If the current location was the top city, the first saved city becomes top before
            // the row is removed. With no saved cities the top city is not reassigned.
            if (ForecastDbHelper.isTopCityAndCurrentLocation(this)) {
                if (mForecastCategory.getPreferenceCount() > 0) {
                    final ForecastPreference forecast = (ForecastPreference) mForecastCategory
                            .getPreference(0);
                    WeatherUtil.topCityChanged(this, forecast.getItemRowId());
                }
            }
            mForecastDbHelper.removeCurrentLocationFromDB();
        }
        // Runs after the add or remove so that display orders take that change into account.
        mForecastDbHelper.updateAllSortOrders();

        // Ask the WeatherServiceReceiver for weather info
        sendBroadcast(new Intent("com.motorola.smartmode.weather.action.NEED_WEATHER_INFO")
                .setClass(this, WeatherServiceReceiver.class));
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_add_location:
                // The limit counts only the rows in the category, which the loader fills without
                // current-location rows.
                if (mForecastCategory.getPreferenceCount() >= getResources().getInteger(
                        R.integer.max_number_of_cities)) {
                    Toast.makeText(
                            this,
                            getString(R.string.max_location_reached, getResources().getInteger(
                                    R.integer.max_number_of_cities)), Toast.LENGTH_LONG).show();
                } else {
                    final Intent intent = new Intent(Intent.ACTION_INSERT, Weather.Forecast.CONTENT_URI);
                    // Both actions use request code 0. onActivityResult does not check the code,
                    // so any OK result that carries data is parsed as a new location.
                    startActivityForResult(intent, 0);
                }
                break;

            case R.id.action_reorder:
                startActivityForResult(
                        new Intent("com.motorola.smartmode.weather.action.REORDER_FORECASTS"),
                        0);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows are sorted by display_order, so category indexes follow display order.
        // onLoadFinished reads column 0 as the row id and column 1 as the city name, so the
        // projection must keep that order.
        return new CursorLoader(this, Weather.Forecast.CONTENT_URI, ForecastDbHelper.sForecastProj,
                "is_current_location == 0",
                null /* where args */, "display_order");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d(LOG_TAG, "onLoaderReset");
        // The cursor behind the rows is no longer valid, so the rows built from it are dropped.
        mForecastCategory.removeAll();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> myLoader, Cursor data) {
        // Clear and re init the preference list.
        mForecastCategory.removeAll();
        Logger.d(LOG_TAG, "Clearing preference category and initializing from " + data.getCount()
                + " rows");
        // A loader kept over a rotation hands back the cursor already read, so start at the top.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            final String cityName = data.getString(1);
            final long rowId = data.getLong(0);
            // Stops at the first bad row and keeps the rows already added. For example, ids 5, 0,
            // 7 show only the city with id 5.
            if (TextUtils.isEmpty(cityName) || rowId <= 0) {
                Logger.w(LOG_TAG,
                        "Encountered an malformed Forecast database row. Aborting");
                break;
            }
            final ForecastPreference location = new ForecastPreference(
                    this,
                    cityName,
                    rowId,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // showDialog reuses a dialog it has already built for an id, so it is
                            // removed first. This forces onCreateDialog to run again with this
                            // row's id instead of the one captured by an earlier delete.
                            removeDialog(DIALOG_DELETE_CITY);
                            final Bundle args = new Bundle(1);
                            args.putLong(DELETE_CITY_ROWID_KEY, rowId);
                            showDialog(DIALOG_DELETE_CITY, args);
                        }
                    });
            mForecastCategory.addPreference(location);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i(LOG_TAG, "onActivityResult. " + "requestCode: " + requestCode +
                ", result: " + resultCode);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                // The result must hold a location_model string; weather_model is optional and may
                // stay null for the insert.
                final LocationModel location = new LocationModel(
                        data.getStringExtra("location_model"));
                WeatherModel weather = null;
                if (data.hasExtra("weather_model")) {
                    weather = new WeatherModel(
                            data.getStringExtra("weather_model"));
                }

                final String locationCode = location.getString(LocationModel.Key.TEXT_LOCATION_CODE);
                // A location code already in the database is ignored, so adding the same city
                // twice creates no duplicate row.
                if (!mForecastDbHelper.queryIsExist(locationCode)) {
                    // The count is read on the main thread before the task runs, so the new city
                    // is inserted at the end of the current list.
                    final int position = mForecastCategory.getPreferenceCount();
                    final WeatherModel weatherModel = weather;
                    new AsyncTask<WeatherSettingsActivity, Object, Object>() {
                        @Override
                        protected Void doInBackground(WeatherSettingsActivity... contexts) {
                            // The insert runs off the main thread, and the new row then becomes
                            // the top city.
                            final Long forecastId = mForecastDbHelper.insertForecast(
                                    contexts[0], weatherModel, location, position);
                            WeatherUtil.topCityChanged(contexts[0], forecastId.intValue());
                            return null;
                        }
                    }.execute(this);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {

            // Each case leaves dialog set; an id not handled here falls through to the superclass.
            case DIALOG_VIEW_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setCancelable(true);
                progress.setIndeterminate(true);
                progress.setMessage(getString(R.string.loading));
                break;

            case DIALOG_LOCATION_PROVIDER_NOT_AVAIL:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.location_list_warning_title);
                builder.setMessage(R.string.location_list_warning_msg);
                builder.setPositiveButton(R.string.enable_localization,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checks the box and opens the system location settings. onResume
                                // clears the box again if the user comes back without enabling a
                                // provider.
                                mCurrentLocationCheckBox.setChecked(true);
                                startSettingActivity();
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mCurrentLocationCheckBox.setChecked(false);
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        // Dismissing with back counts the same as Cancel and leaves the option
                        // off.
                        mCurrentLocationCheckBox.setChecked(false);
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_DELETE_CITY:
                // The row id comes from the Bundle given to showDialog in the row's click
                // listener.
                final long forecastId = args.getLong(DELETE_CITY_ROWID_KEY);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setCancelable(true);
                builder2.setMessage(R.string.delete_city_warning_msg);
                builder2.setPositiveButton(R.string.delete_city_accept,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleRemoveForecast(forecastId);
                            }
                        });
                builder2.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = builder2.create();
                break;
        }

        if (dialog != null) {
            return dialog;
        }

        return super.onCreateDialog(id, args);
    }

    private void handleRemoveForecast(long forecastId) {
        // When the deleted city is the top city, its successor is chosen while the city is still
        // listed, because findIndex and getNextTopCityId both read the category. Only then is the
        // row deleted.
        if (forecastId == WeatherUtil.getTopCity(this)) {
            final int index = findIndex(mForecastCategory, forecastId);
            // An id not found in the category leaves the top city unchanged.
            if (index >= 0) {
                final long nextForecastId = getNextTopCityId(index);
                Logger.d(LOG_TAG, "Next top city id, ", nextForecastId);
                WeatherUtil.topCityChanged(this, nextForecastId);
            }
        }
        mForecastDbHelper.deleteForecast(forecastId);
    }

    /**
     * Linear scan by row id. It returns -1 when the id is absent or when a row that is not a
     * ForecastPreference is met.
     */
    private int findIndex(PreferenceCategory forecastCategory, long forecastId) {
        int i = 0;
        final int total = forecastCategory.getPreferenceCount();
        for (; i < total; ++i) {
            try {
                final ForecastPreference forecast = (ForecastPreference) forecastCategory
                        .getPreference(i);
                if (forecast.getItemRowId() == forecastId) {
                    return i;
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Encountered an unexpected Preference type", e);
                return -1;
            }
        }
        return -1;
    }

    private void initPrefValues() {
        mTemperaturePreference = (ListPreference) findPreference(UNIT_LIST_PREFERENCE_KEY);
        mTemperaturePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = true;
                try {
                    // The new value is an index into the unittype labels, for example "1" selects
                    // the second label. A non-numeric value is logged and returning false rejects
                    // the change.
                    mTemperaturePreference.setSummary(getResources()
                            .getStringArray(R.array.unittype)
                            [Integer.parseInt((String) newValue)]);
                } catch (NumberFormatException e) {
                    Logger.e(LOG_TAG, "Temperature unit is unknown.");
                    result = false;
                }
                return result;
            }
        });
        mCurrentLocationCheckBox = (CheckBoxPreference) findPreference(CURRENT_LOCATION_CHECKBOX_KEY);
        mCurrentLocationCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // isChecked still holds the value from before the change. So this branch runs when
                // the box is being turned on, and checkLocationProvider shows the provider dialog
                // if none is enabled. Turning the box off needs no check.
                boolean isChecked = ((CheckBoxPreference) preference).isChecked();
                if (!isChecked) {
                    ((CheckBoxPreference) preference).setChecked(checkLocationProvider());
                }
                return true;
            }
        });
        // Set the initial summary for temperature preference
        final String temperatureUnit = mTemperaturePreference.getValue();
        // Falls back to the default position when the stored value is empty or non-numeric. For
        // example, "" gives the default position and "1" gives 1.
        int temperatureUnitPos = TemperatureUnit.getDefaultTempUnitPosition(this);
        try {
            if (!TextUtils.isEmpty(temperatureUnit)) {
                temperatureUnitPos = Integer.parseInt(temperatureUnit);
            }
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG, "Temperature unit is unknown.");
        }
        // The value is written back so the stored preference always holds a numeric string
        // matching the summary.
        mTemperaturePreference.setValue(Integer.toString(temperatureUnitPos));
        mTemperaturePreference
                .setSummary(getResources().getStringArray(R.array.unittype)[temperatureUnitPos]);
    }

    private boolean checkLocationProvider() {
        boolean result = false;
        // With no provider enabled, returns false and opens the dialog that offers to go to
        // location settings.
        if (!WeatherUtil.anyLocationProviderEnabled(this)) {
            Logger.d(LOG_TAG, "None of location provider available");
            showDialog(DIALOG_LOCATION_PROVIDER_NOT_AVAIL);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Picks the city after the deleted one, else the one before it, else the current-location
     * forecast, else 0. For example, with three cities, deleting index 2 gives index 1. Deleting
     * the only city gives the current-location id if it is above 0, otherwise 0.
     */
    private long getNextTopCityId(int position) {
        final int total = mForecastCategory.getPreferenceCount();
        long newTopCityId;
        if (position + 1 < total) {
            // Grab the next item.
            newTopCityId = ((ForecastPreference) mForecastCategory.getPreference(position + 1))
                    .getItemRowId();
        } else if (position > 0) {
            // No next one. Then there is a preceding one.
            newTopCityId = ((ForecastPreference) mForecastCategory.getPreference(position - 1))
                    .getItemRowId();
        } else {
            final long currentLocationForecastId = WeatherUtil.getCurrentLocationForecastId(
                    getContentResolver());
            if (currentLocationForecastId > 0) {
                newTopCityId = currentLocationForecastId;
            } else {
                newTopCityId = 0;
            }
        }
        return newTopCityId;
    }

    private void startSettingActivity() {
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK is added to whatever flags the intent already has.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(LOG_TAG, "Setting activity not found");
        }
    }
}
