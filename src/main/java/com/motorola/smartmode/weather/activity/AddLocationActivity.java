/*
 * Lets the user search for places by name and returns the one they pick to the calling activity as
 * its result. Searches and saves run as runnables on a handler bound to a shared background
 * looper, and their results come back to the UI thread through runOnUiThread, where the list
 * adapter and dialogs are updated. A search that returns an empty list is retried once with US
 * English language and country codes when the device language differs. Picking a row either reuses
 * a stored forecast for that location code or fetches fresh weather first, then sets RESULT_OK and
 * finishes, while onResume sets RESULT_CANCELED so leaving without a pick reports cancellation.
 */
package com.motorola.smartmode.weather.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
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

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.client.WeatherClient;
import com.motorola.smartmode.weather.provider.LocationModel;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.MyLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Responsible for fetching cities from the server and adding them to the list
 * of configured locations
 *
 */
public class AddLocationActivity extends ListActivity {
    protected static final String TAG = AddLocationActivity.class.getSimpleName();
    /**
     * Created in onCreate and only called from runnables posted to mHandler, so its lookups stay
     * off the UI thread.
     */
    WeatherClient mClient;
    /**
     * Bound to the shared background looper, so posted searches and saves run one after another
     * off the UI thread.
     */
    Handler mHandler;
    /**
     * Refreshed from the forecast table on each onResume through getLastDisplayOrder.
     */
    int mLastDisplayOrder;
    LocationAdapter mLocationAdapter;
    /**
     * Limits the English retry to one per search; invokeSearch clears it each time the user starts
     * a new search.
     */
    boolean retryCitySearch = false;

    /**
     * Creates the saving and searching progress dialogs and the no results warning.
     *
     * @return a dialog or null
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog result = null;

        ProgressDialog dialog;
        AlertDialog.Builder builder;

        // The ids 100, 101 and 102 must match the showDialog and dismissDialog calls elsewhere in
        // this class; any other id falls back to the platform default.
        if (id == 100) {
            // saving progress
            dialog = new ProgressDialog(this);
            // Cancelable, so the user can close the spinner while the posted work still runs and
            // later finishes the activity.
            dialog.setCancelable(true);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.progress_text_saving));
            result = dialog;
        } else if (id == 101) {
            // search progress
            dialog = new ProgressDialog(this);
            dialog.setCancelable(true);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.progress_text_finding));
            result = dialog;
        } else if (id == 102) {
            // no results warning
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            // A null listener makes the OK button simply close the dialog.
            builder.setPositiveButton(R.string.label_ok, null);
            builder.setTitle(R.string.label_warning);
            builder.setMessage(R.string.warning_location_no_results);
            result = builder.create();
        } else {
            result = super.onCreateDialog(id, args);
        }
        return result;
    }

    /**
     * Call back when the user clicks on an item in the list.
     *
     * Returns the chosen location, and its weather if it has not been saved yet, to the caller.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final LocationModel locationModel = (LocationModel) l.getItemAtPosition(position);

        final String code = locationModel.getString(LocationModel.Key.TEXT_LOCATION_CODE);

        // A row without a code can be neither looked up nor fetched, so the click is ignored and
        // no dialog is shown.
        if (TextUtils.isEmpty(code)) {
            Logger.w(TAG, "Encountered an empty location code.");
            return;
        }

        // Shown before posting so the spinner is up while the lookup and any network fetch run in
        // the background.
        showDialog(100);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The location always travels as its string form; the weather extra is added only
                // when no stored forecast exists.
                Intent result = new Intent();
                result.putExtra("location_model", locationModel.toString());

                // A non-null id means a forecast row for this code already exists, so weather is
                // not fetched again and the result carries only the location.
                Long forecastId = getForecastForLocation(code);

                if (forecastId == null) {
                    Logger.d(TAG, "Have not yet saved this location, ", code, ". Retrieving from the server");

                    WeatherModel weatherModel = mClient.getWeather(getApplicationContext(), code);

                    if (weatherModel == null || !weatherModel.isValid()) {
                        Logger.w(TAG, "Encountered an invalid weather model for location, ", code);

                        Toast.makeText(AddLocationActivity.this, R.string.warning_location_cant_save, Toast.LENGTH_SHORT)
                                .show();
                        // No result is set on this path, so the caller keeps the RESULT_CANCELED
                        // set in onResume while the activity still finishes.
                        dismiss();

                        return;
                    }

                    result.putExtra("weather_model", weatherModel.toString());
                }

                setResult(Activity.RESULT_OK, result);
                Logger.v(TAG, "Add pending new location for the widget, ");

                dismiss();
            }

            // Dismissing the dialog and finishing must happen on the UI thread, so both are posted
            // there; the catch covers a dialog that dismissDialog no longer finds.
            private void dismiss() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dismissDialog(100);
                        } catch (IllegalArgumentException iae) {
                            Logger.i(TAG, "Save Progress Dialog dismiss failed. Already removed?");
                        }

                        finish();
                    }
                });
            }
        });
    }

    /**
     * Returns the _ID of the first forecast row whose location_code matches, or null when no
     * cursor comes back or no row matches; the cursor is closed on every path.
     */
    Long getForecastForLocation(String locationCode) {
        Cursor c = null;
        try {
            c = getContentResolver().query(Weather.Forecast.CONTENT_URI, new String[] {
                    "location_code",
                    BaseColumns._ID,
            }, "location_code=?", new String[] {
                locationCode
            }, null);

            if (c == null || !c.moveToFirst()) {
                return null;
            }

            return c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_location);

        setTitle(R.string.title_add_location);

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        mClient = WeatherClient.Factory.produce(this);

        // Searches and saves share this one handler, so a save queues behind any search still
        // running.
        mHandler = new Handler(MyLooper.singleton());

        ImageButton search = findViewById(R.id.location_search_button);
        final EditText term = findViewById(R.id.location_search_text);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeSearch();
            }
        });

        term.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any action code that shares a bit with IME_ACTION_GO starts a search, and every
                // editor action is reported as handled.
                if ((actionId & EditorInfo.IME_ACTION_GO) != 0) {
                    invokeSearch();
                }

                return true;
            }
        });

        // After a configuration change, the retained adapter brings back the earlier results, so
        // the list and its count survive a rotation. It holds the application context, so it
        // keeps no destroyed activity alive.
        if ((mLocationAdapter = (LocationAdapter) getLastNonConfigurationInstance()) == null) {
            mLocationAdapter = new LocationAdapter(getApplicationContext());
        } else {
            // The results label is only restored when the retained adapter has rows; otherwise it
            // stays as the layout defines it.
            if (mLocationAdapter.getCount() > 0) {
                showResultsText(mLocationAdapter.getCount());
            }
        }

        setListAdapter(mLocationAdapter);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Handed back through getLastNonConfigurationInstance in the next onCreate.
        return mLocationAdapter;
    }

    /**
     * Static so it holds no reference to the activity; it starts with an empty list that
     * handleSearchLocationResults fills on the UI thread.
     */
    private static class LocationAdapter extends ArrayAdapter<LocationModel> {
        public LocationAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, new ArrayList<LocationModel>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base view from simple_list_item_1 is a TextView; its text is replaced by city
            // and state formatted through label_location_title.
            TextView view = (TextView) super.getView(position, convertView, parent);

            LocationModel location = getItem(position);

            view.setText(getContext().getString(R.string.label_location_title, location.getString(LocationModel.Key.TEXT_CITY),
                    location.getString(LocationModel.Key.TEXT_STATE)));

            return view;
        }
    }

    private void invokeSearch() {
        // Each search the user starts allows one fresh English retry.
        retryCitySearch = false;
        final EditText searchBox = findViewById(R.id.location_search_text);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

        final String searchTerm = searchBox.getText().toString();

        // An empty term stops here after hiding the keyboard, with no dialog and no request.
        if (!TextUtils.isEmpty(searchTerm)) {
            showDialog(101);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<LocationModel> locations = mClient.getLocations(searchTerm);

                    handleSearchLocationResults(locations);
                }
            });
        }
    }

    /**
     * Repeats the search for the box's current text with explicit language and country codes; it
     * shows no dialog of its own because the empty-result branch returns before dismissing the
     * search spinner, which stays up until this result arrives.
     */
    private void retrySearchWithLangCode(final String lang, final String country) {
        final EditText searchBox = findViewById(R.id.location_search_text);

        final String searchTerm = searchBox.getText().toString();

        if (!TextUtils.isEmpty(searchTerm)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<LocationModel> locations = mClient.getLocations(searchTerm, lang, country);

                    handleSearchLocationResults(locations);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume, so backing out reports cancellation unless a later pick sets
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        mLastDisplayOrder = getLastDisplayOrder();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;

        switch (item.getItemId()) {
            // The action bar's up arrow just closes the activity, leaving the canceled result in
            // place.
            case android.R.id.home: {
                finish();
            }
            break;

            default: {
                rv = super.onOptionsItemSelected(item);
            }
            break;
        }

        return rv;
    }

    /**
     * Sorts by display_order ascending and reads the last row, so the largest value comes back,
     * e.g. orders 0, 1 and 4 give 4; no cursor or no rows give 0.
     */
    private int getLastDisplayOrder() {
        Cursor c = null;

        try {
            c = getContentResolver().query(Weather.Forecast.CONTENT_URI, new String[] {
                "display_order",
            }, null, null, "display_order");

            if (c == null || c.getCount() == 0 || !c.moveToLast()) {
                return 0;
            }

            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Called from the background looper, so all adapter and dialog work is posted to the UI
     * thread. A null list shows a count of 0 and the warning dialog, an empty list leads to the
     * one-time English retry or a toast, and any other list fills the adapter.
     */
    void handleSearchLocationResults(final List<LocationModel> locations) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLocationAdapter.clear();

                if (locations != null) {
                    Logger.d(TAG, "Looking for cities and got ", locations.size(), " results");
                    mLocationAdapter.clear();
                    if (locations.size() == 0) {
                        if (!retryCitySearch) {
                            retryCitySearch = true;
                            // if current locale is not english, try eng
                            if (!Locale.getDefault().getISO3Language().equals(Locale.US.getISO3Language())) {
                                retrySearchWithLangCode(Locale.US.getLanguage(), Locale.US.getCountry());
                                // Returning here keeps the search spinner showing and leaves the
                                // count label unchanged until the retry's results arrive.
                                return;
                            }
                        }
                        // Reached on the second empty result, or on the first when the device
                        // language is already English.
                        Toast.makeText(AddLocationActivity.this, R.string.warning_location_no_list_results,
                                Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        for (LocationModel location : locations) {
                            mLocationAdapter.add(location);
                        }
                    }

                    showResultsText(locations.size());
                } else {
                    showResultsText(0);
                    showDialog(102);
                }

                // dismissDialog throws IllegalArgumentException when no dialog with this id was
                // shown through showDialog; that case is only logged.
                try {
                    dismissDialog(101);
                } catch (IllegalArgumentException iae) {
                    Logger.i(TAG, "Search Progress Dialog dismiss failed. Already removed?");
                }
            }
        });
    }

    private void showResultsText(int count) {
        TextView tv = findViewById(R.id.location_results);

        if (tv != null) {
            // Shows the label_results text followed by the count in parentheses, e.g. a count of 3
            // gives "(3)" after the label.
            tv.setText(String.format("%s (%d)", getString(R.string.label_results), count));
            tv.setVisibility(View.VISIBLE);
        }
    }
}
