/*
 * Lets the user search for a city by a typed term, list the matches and, on tapping one, get and
 * store its forecast before returning the location code, forecast id and city name as the activity
 * result. Client calls and provider work run in runnables posted to a Handler on
 * MyLooper.singleton(), and every view or dialog change they cause goes back through
 * runOnUiThread. When a search comes back empty it is retried once with another language code, and
 * the retryCitySearch flag limits this. A dock receiver is registered in onCreate and unregistered
 * in onDestroy, where the WeatherClient is also shut down.
 */
package com.motorola.smartmode.services.weather;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.os.MotoSystemProperties;
import com.motorola.smartmode.R;
import com.motorola.smartmode.services.weather.client.WeatherClient;
import com.motorola.smartmode.services.weather.provider.LocationModel;
import com.motorola.smartmode.services.weather.provider.Weather;
import com.motorola.smartmode.services.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.MyLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddLocationActivity extends ListActivity {

    protected static final String TAG = AddLocationActivity.class.getSimpleName();
    /**
     * Dialog ids passed to showDialog and dismissDialog, and mapped to dialogs in onCreateDialog.
     */
    private static final int DIALOG_SAVE_PROGRESS = 100;
    private static final int DIALOG_SEARCH_PROGRESS = 101;
    private static final int DIALOG_CITY_SEARCH_INACCESSIBLE = 102;

    /**
     * Backs the results list; it is cleared and refilled only on the UI thread, in
     * handleSearchLocationResults.
     */
    LocationAdapter mLocationAdapter;
    WeatherClient mClient;
    /**
     * Its runnables run on the shared MyLooper looper, not the UI thread, so they can block on
     * client calls but must not touch views directly.
     */
    Handler mHandler;
    int mLastDisplayOrder;
    /**
     * Makes the empty-result retry happen at most once per search: invokeSearch clears it and
     * handleSearchLocationResults sets it before the single retry.
     */
    boolean retryCitySearch = false;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Both progress dialogs are cancelable, and every later dismissDialog call catches
        // IllegalArgumentException so that finishing or result handling still goes on.
        if (id == DIALOG_SAVE_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setCancelable(true);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.retrieving_forecast));
            dialog = progress;
        } else if (id == DIALOG_SEARCH_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setCancelable(true);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.searching_for_matching_locations));
            dialog = progress;
        } else if (id == DIALOG_CITY_SEARCH_INACCESSIBLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(R.string.ok, null);
            builder.setTitle(R.string.no_data_error);
            builder.setMessage(R.string.error_add_city_unavailable);
            dialog = builder.create();
        } else {
            // Ids not listed here fall through to the base class.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Resolves a tapped match to a forecast id, then sets the result and finishes. It reuses a
        // stored Forecast row with the same code, or fetches and inserts one.
        final LocationModel locationModel = (LocationModel) l.getItemAtPosition(position);
        final String code = locationModel.getString(LocationModel.Key.TEXT_LOCATION_CODE);
        // A match without a code can't be saved, so the tap is only logged and the screen stays
        // open.
        if (TextUtils.isEmpty(code)) {
            Log.v(TAG, "Encountered an empty location code.");
        } else {
            showDialog(DIALOG_SAVE_PROGRESS);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // onDestroy nulls mClient; after that nothing is looked up or saved.
                    if (mClient == null) {
                        return;
                    }
                    // The provider is checked first, so picking a location that is already saved
                    // does no fetch and adds no second row.
                    Long forecastId = getForecastForLocation(code);
                    String weathercity = null;
                    if (forecastId == null) {
                        Log.v(TAG, "Have not yet saved this location, " + code
                                + ". Retrieving from the server");
                        // The forecast is asked for in the device's default language as an ISO
                        // 639-2 code, for example "eng" for English.
                        String ISO3LangCode = Locale.getDefault().getISO3Language();
                        WeatherModel model = mClient.getWeather(getApplicationContext(), code,
                                ISO3LangCode);
                        // A null or invalid model ends the screen with a toast and no setResult
                        // call, so the caller never gets RESULT_OK for it.
                        if (model == null || !model.isValid()) {
                            Log.v(TAG, "Encountered an invalid weather model for location, " + code);
                            Toast.makeText(AddLocationActivity.this, R.string.cant_get_forecast, Toast.LENGTH_SHORT)
                                    .show();
                            dismiss();
                            return;
                        }
                        // The city name is known only on the fetch path; on the reuse path
                        // weathercity stays null and the "city" extra falls back to the code.
                        weathercity = model.getString(WeatherModel.Key.TEXT_CITY);
                        // The row takes city, state and code from the tapped list entry, not from
                        // the fetched model.
                        forecastId = insert(model, locationModel);
                        if (forecastId == null) {
                            Log.v(TAG, "Unable to save forecast for location," + code);
                            Toast.makeText(AddLocationActivity.this, R.string.cant_get_forecast, Toast.LENGTH_SHORT)
                                    .show();
                            dismiss();
                            return;
                        }
                    }

                    // Extras are "location_code", "forecast_id" as a Long, and "city"; for
                    // example, a reused forecast for code X returns city X.
                    Intent intent = new Intent();
                    intent.putExtra("location_code", code);
                    intent.putExtra("forecast_id", forecastId);
                    intent.putExtra("city",
                            weathercity == null ? code : weathercity);
                    setResult(RESULT_OK, intent);
                    dismiss();
                }

                // Both dialog removal and finish must run on the UI thread. If dismissDialog
                // throws, the failure is only logged, so finish still runs.
                private void dismiss() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dismissDialog(DIALOG_SAVE_PROGRESS);
                            } catch (IllegalArgumentException e) {
                                Log.v(TAG, "Save Progress Dialog dismiss failed. Already removed?");
                            }
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns the _id of the first Forecast row whose location_code equals the code, or null when
     * no row matches or the query gives no cursor. The code is bound as a selection argument, not
     * spliced into the SQL.
     */
    Long getForecastForLocation(String code) {
        Long id = null;
        Cursor c = null;
        try {
            c = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                    new String[] {
                            "location_code",
                            "_id"
                    }, "location_code=?", new String[] {
                        code
                    }, null);
            if (c != null && c.moveToFirst()) {
                id = Long
                        .valueOf(c
                                .getLong(c
                                        .getColumnIndexOrThrow("_id")));
            }
        } finally {
            // Closing in finally also covers a throw from getColumnIndexOrThrow.
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Builds a Forecast row from the chosen entry's city, state and code, the current time in
     * milliseconds as last_update, and the model's JSON text as forecast_json.
     */
    Long insert(WeatherModel model, LocationModel locationModel) {
        Uri uri;
        ContentValues val = new ContentValues();
        val.put("city",
                locationModel.getString(LocationModel.Key.TEXT_CITY));
        val.put("state",
                locationModel.getString(LocationModel.Key.TEXT_STATE));
        val.put("location_code",
                locationModel.getString(LocationModel.Key.TEXT_LOCATION_CODE));
        val.put("last_update", Long.valueOf(new Date().getTime()));
        val.put("forecast_json", model.obj().toString());
        uri = getContentResolver().insert(Weather.Forecast.CONTENT_URI, val);

        // A null URI from the provider becomes a null id; otherwise ContentUris.parseId reads the
        // id from the URI's last path segment.
        return uri == null ? null : Long.valueOf(ContentUris.parseId(uri));
    }

    /**
     * Adds a Location row that ties a forecast id to a loop id, and gets the id back from the
     * returned URI in the same way as insert.
     */
    Long insertLocation(Long forecastId, String uid) {
        Uri uri;
        ContentValues val = new ContentValues();
        val.put("forecast_id", forecastId);
        val.put("loop_id", uid);
        uri = getContentResolver().insert(Weather.Location.CONTENT_URI, val);
        return uri == null ? null : Long.valueOf(ContentUris.parseId(uri));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addlocation);
        // The client and handler are set up before any listener that posts work to them is
        // attached.
        mClient = WeatherClient.Factory.produce(this);
        mHandler = new Handler(MyLooper.singleton());
        ImageButton search = findViewById(R.id.addlocation_search);
        search.setImageResource(R.drawable.ic_btn_search);
        final EditText term = findViewById(R.id.addlocation_term);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeSearch();
            }
        });
        term.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This is a bit test, not an equality test: GO is 2, so SEARCH (3) and DONE (6)
                // also start a search, while NEXT (5) and SEND (4) do not. Returning true consumes
                // every editor action.
                if ((actionId & EditorInfo.IME_ACTION_GO) != 0) {
                    invokeSearch();
                }
                return true;
            }
        });
        mLocationAdapter = new LocationAdapter(this);
        setListAdapter(mLocationAdapter);


        // The action bar can be null; the up arrow it shows is handled in onOptionsItemSelected by
        // finishing.
        ActionBar actionBar = getActionBar();
        if (actionBar != null){
             actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }

        mDockEventReceiver = new DockEventReceiver();
        mDockEventFilter = new IntentFilter();
        mDockEventFilter.addAction(Intent.ACTION_DOCK_EVENT);
        mDockEventFilter.addAction(ACTION_DOCK_SERVICE_STATE_CHANGED);
        // Registered last; onDestroy undoes this.
        registerReceiver(mDockEventReceiver, mDockEventFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled; any other item returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    private void invokeSearch() {
        // Each user-started search gets its own single retry.
        retryCitySearch = false;
        final EditText searchBox = findViewById(R.id.addlocation_term);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so the list and the progress dialog can be seen.
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        final String searchTerm = searchBox.getText().toString();
        // An empty term does nothing, so no progress dialog is left open.
        if (!TextUtils.isEmpty(searchTerm)) {
            showDialog(DIALOG_SEARCH_PROGRESS);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // onDestroy nulls mClient; this check skips the lookup after that, and then no
                    // results are handled.
                    if (mClient != null) {
                        List<LocationModel> holders = mClient.getLocations(searchTerm);
                        handleSearchLocationResults(holders);
                    }
                }
            });
        }
    }

    private void retrySearchWithLangCode(final String ISO3LangCode) {
        final EditText searchBox = findViewById(R.id.addlocation_term);
        // Reads the box again when it runs, so it searches for whatever the field holds now. No
        // new progress dialog is shown because the first one stays open until the retry's results
        // are handled.
        final String searchTerm = searchBox.getText().toString();
        if (!TextUtils.isEmpty(searchTerm)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // As in invokeSearch, the retry is skipped once onDestroy has nulled mClient.
                    if (mClient != null) {
                        List<LocationModel> holders = mClient.getLocations(searchTerm, ISO3LangCode);
                        handleSearchLocationResults(holders);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume.
        mLastDisplayOrder = getLastDisplayOrder();
    }

    private int getLastDisplayOrder() {
        return 0;
    }

    /**
     * Runs on the UI thread. A null list means the search could not be reached and brings up the
     * inaccessible dialog. An empty list gets at most one retry and then a "no cities" toast, and
     * any other list fills the adapter.
     */
    void handleSearchLocationResults(final List<LocationModel> holders) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLocationAdapter.clear();
                if (holders != null) {
                    Log.v(TAG, "Looking for cities and got " + holders.size() + " results");
                    mLocationAdapter.clear();
                    if (holders.size() == 0) {
                        if (!retryCitySearch) {
                            retryCitySearch = true;
                            // Example: with device language "deu", the retry uses "eng". With
                            // "eng" already, the retry uses the product locale from the system
                            // properties, which defaults to US, and runs only if its code differs
                            // from "eng". A second empty result finds the flag set and shows the
                            // toast.
                            if (!Locale.getDefault().getISO3Language()
                                    .equals(Locale.US.getISO3Language())) {
                                //If the language code is not already US, then retry with the
                                // US language FIRST
                                retrySearchWithLangCode(Locale.US.getISO3Language());
                                // Returning early leaves the search dialog open and the count
                                // label unchanged until the retry's results come back.
                                return;
                            } else {
                                //If the language code was already US, Retry with the Product's original
                                // Language if they are different
                                String language = MotoSystemProperties.get(
                                        "ro.product.locale.language", Locale.US.getLanguage());
                                String region = MotoSystemProperties.get(
                                        "ro.product.locale.region", Locale.US.getCountry());
                                String ISO3LangCode = new Locale(language, region).getISO3Language();
                                if (!ISO3LangCode.equals(Locale.US.getISO3Language())) {
                                    Log.v(TAG,
                                            "Looking for cities: retrySearchWithLangCode with LangCode :"
                                                    + ISO3LangCode);
                                    retrySearchWithLangCode(ISO3LangCode);
                                    return;
                                }
                            }
                        }
                        Toast.makeText(AddLocationActivity.this, R.string.no_cities_found, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        for (LocationModel h : holders) {
                            mLocationAdapter.add(h);
                        }
                    }
                    // Shown for any non-null list, including zero matches.
                    showResultsText(holders.size());
                } else {
                    showResultsText(0);
                    showDialog(DIALOG_CITY_SEARCH_INACCESSIBLE);
                }
                // Reached on every path except the retry, so the search dialog closes once the
                // final outcome is known.
                try {
                    dismissDialog(DIALOG_SEARCH_PROGRESS);
                } catch (IllegalArgumentException e) {
                    Log.v(TAG, "Search Progress Dialog dismiss failed. Already removed?");
                }
            }
        });
    }

    /**
     * Shows the localized label followed by the count, for example "(3)" for three matches, and
     * makes the label visible. It does nothing if the layout has no such view.
     */
    private void showResultsText(int count) {
        TextView tv = findViewById(R.id.result_string_view);
        if (tv != null) {
            tv.setText(String.format("%s (%d)", getString(R.string.result_string), count));
            tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the field after unregistering stops a second unregister call from being made.
        if (mDockEventReceiver != null) {
            unregisterReceiver(mDockEventReceiver);
            mDockEventReceiver = null;
        }
        // Shuts the client down and drops it, which the null checks in the posted runnables rely
        // on.
        mClient.shutdown();
        mClient = null;
    }

    /**
     * Rows show city and state through the city_state format string; the cast to TextView holds
     * because simple_list_item_1 is a single TextView.
     */
    private class LocationAdapter extends ArrayAdapter<LocationModel> {
        public LocationAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, new ArrayList<LocationModel>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            LocationModel h = getItem(position);
            view.setText(getString(R.string.city_state, h.getString(LocationModel.Key.TEXT_CITY),
                    h.getString(LocationModel.Key.TEXT_STATE)));
            return view;
        }
    }

    /**
     * Matches the dock state value 0 that Intent.EXTRA_DOCK_STATE uses for undocked.
     */
    private static final int DOCKED_NONE = 0;
    private DockEventReceiver mDockEventReceiver = null;
    private IntentFilter mDockEventFilter = null;
    private static final String ACTION_DOCK_SERVICE_STATE_CHANGED = "com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED";
    private static final String EXTRA_SHOULD_EXIT = "com.motorola.dockservice.extra.SHOULD_EXIT";

    /**
     * Closes the screen on a dock-service state change that asks it to exit, or on a dock event
     * reporting undocked.
     */
    public class DockEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("WeatherSettingsActivity", "====DockEventReceiver onReceive()");
            String action = intent.getAction();
            if (action != null) {
                // Close this screen when the dock service asks it to exit.
                if (action.equals(ACTION_DOCK_SERVICE_STATE_CHANGED)) {
                    // A missing exit extra defaults to true, so it counts as a request to exit;
                    // isFinishing avoids calling finish twice.
                    if (intent.getBooleanExtra(EXTRA_SHOULD_EXIT, true) && !isFinishing()) {
                        finish();
                    }
                }
                // Close this screen when the device is undocked.
                if (Intent.ACTION_DOCK_EVENT.equals(action)) {
                    // A missing dock-state extra defaults to 0, so it is also treated as undocked.
                    if (intent.getIntExtra(Intent.EXTRA_DOCK_STATE, 0) == DOCKED_NONE) {
                        finish();
                    }
                }
            }
        }
    }
}
