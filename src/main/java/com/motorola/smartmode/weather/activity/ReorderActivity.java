package com.motorola.smartmode.weather.activity;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.service.WeatherServiceReceiver;
import com.motorola.smartmode.weather.utils.Logger;

import java.util.ArrayList;

/**
 * Lists the saved forecast cities (every row except the current-location one) in display_order and
 * lets the user drag them into a new order. The new order is written back to the provider when the
 * activity stops.
 */
public class ReorderActivity extends ListActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * For debugging
     */
    private static final String TAG = ReorderActivity.class.getSimpleName();

    /**
     * The projection that the Loader should query with
     */
    private static String[] sForecastProj = new String[] { "_id",
            "city" };

    /**
     * The index of the row id column into a query result using
     * {@link #sForecastProj}
     */
    private static int sIdIndex = 0;

    /**
     * The index of the city column into a query result using
     * {@link #sForecastProj}
     */
    private static int sCityIndex = 1;

    /**
     * Array adapter to deal with city list building
     */
    private ForecastAdapter mAdapter;

    /**
     * Simple class to hold some info about the Forecast database row, for speed
     * and imputability
     */
    private static class ForecastInfo {
        /**
         * Row id of the Forecast row. onLoadFinished only adds entries whose id is above 0.
         */
        public long mRowId;

        public String mCity;

        @Override
        public String toString() {
            // ArrayAdapter fills the item text view from toString(), so this is the city name
            // shown in the list.
            return mCity;
        }
    }

    private static final class ForecastAdapter extends
            ArrayAdapter<ForecastInfo> implements TouchInterceptor.DragListener,
            TouchInterceptor.DropListener {

        /**
         * Shared by every adapter instance and read from resources only once. A value of 0 means
         * it has not been loaded yet.
         */
        private static int sItemHeight = 0;

        public ForecastAdapter(Context context) {
            // Implementation using custom layout to guarantee height
            super(context, R.layout.weather_reorder_list_item,
                    R.id.weather_reorder_list_item_text_view);

            if (sItemHeight == 0) {
                sItemHeight = context.getResources().getDimensionPixelSize(
                        R.dimen.weatherinfo_drag_list_item_height);
            }
        }

        @Override
        public void drag(int from, int to) {
            // Only drop() changes the order. Intermediate drag positions are ignored.
            return;
        }

        /**
         * Removing first shifts later items up, so "to" is an index into the list without the
         * source item. For example, with A,B,C, drop(0, 2) removes A to give B,C, then inserts at
         * 2 to give B,C,A.
         */
        @Override
        public void drop(int from, int to) {
            Logger.d(TAG, "List item drag from: ", from, ", to: ", to);
            ForecastInfo source = getItem(from);
            if (source == null) {
                Logger.w(TAG, "Unable to find ForecastInfo at position, "
                        + from);
            } else {
                remove(source);
                insert(source, to);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused views are forced back to visible and to the fixed row height, so a state left
            // on a convertView does not carry over.
            View view = super.getView(position, convertView, parent);

            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Views with no layout params yet keep their own height.
            if (lp != null && lp.height != sItemHeight) {
                lp.height = sItemHeight;
                view.setLayoutParams(lp);
            }

            return view;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The column order must match sIdIndex and sCityIndex. Rows arrive sorted by their current
        // display_order.
        return new CursorLoader(this, Weather.Forecast.CONTENT_URI,
                sForecastProj, "is_current_location == 0", null,
                "display_order");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty result leaves whatever the adapter already holds.
        if (cursor == null || cursor.getCount() == 0) {
            Logger.d(TAG, "No Forecast rows found in database");
            return;
        }

        if (mAdapter != null) {
            // Clear out any existing ForecastInfo items
            if (mAdapter.getCount() > 0) {
                Logger.d(TAG,
                        "Clearing adapter and reloading with cursor with count, "
                                + cursor.getCount());
                mAdapter.clear();
            }

            ForecastInfo info;
            // A loader kept over a rotation hands back the cursor already read, so start at the top.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                info = new ForecastInfo();
                info.mCity = cursor.getString(sCityIndex);
                info.mRowId = cursor.getLong(sIdIndex);
                // A bad row stops the load. Rows read before it stay listed, later rows are left
                // out, and onStop renumbers only the listed rows.
                if (TextUtils.isEmpty(info.mCity) || info.mRowId <= 0L) {
                    Logger.w(TAG,
                            "Encountered a malformed Forecast database row. Giving up on all rows");
                    break;
                }

                mAdapter.add(info);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d(TAG, "onLoaderReset, clearing adapter of data");
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.weatherinfo_drag_list);
        // Set here, before any back press finishes the activity; onStop runs too late for it.
        setResult(RESULT_OK);

        // Starts the query for city rows from the Forecast table
        this.getLoaderManager().initLoader(100, null, this);

        // Any load result delivered while mAdapter is still null is dropped by onLoadFinished.
        mAdapter = new ForecastAdapter(this.getApplicationContext());
        mAdapter.setNotifyOnChange(true);

        setListAdapter(mAdapter);

        // The layout's list must be a TouchInterceptor. Otherwise this cast throws, and the null
        // check covers only a missing view.
        TouchInterceptor listView = (TouchInterceptor) findViewById(android.R.id.list);
        if (listView != null) {
            listView.setDragListener(mAdapter);
            listView.setDropListener(mAdapter);
        }
    }

    /**
     * Runs on every stop, changed or not, and rewrites display_order to 0..count-1 in list order.
     * A failed batch is only logged, no broadcast is sent, and the result is still RESULT_OK.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Reorder the list
        if (mAdapter != null) {
            /*
             * 1. iterate through the rows in the adapter and build an update
             * ContentProviderOperation for each row, setting its display order
             * to its position in the adapter.
             * 
             * 2. use ContentResolver.applyBatch with the ArrayList of
             * ContentProviderOperations to apply the change
             * 
             * 3. notify the Weather Service to load new weather info in case
             * the display order change caused the top forecast city to change.
             */
            ArrayList<ContentProviderOperation> updateOps = new ArrayList<ContentProviderOperation>();
            int count = mAdapter.getCount();
            ForecastInfo info;

            for (int i = 0; i < count; i++) {
                info = mAdapter.getItem(i);
                // The row's new display_order is its position in the list.
                updateOps.add(updateDisplayOrder(info.mRowId, i));
            }

            // Update the sort order of all rows
            if (updateOps.size() > 0) {
                try {
                    ContentResolver resolver = getContentResolver();
                    // This must be the authority of Weather.Forecast.CONTENT_URI, because the
                    // whole batch goes to that one provider.
                    ContentProviderResult[] results = resolver
                            .applyBatch("com.motorola.smartmode.weather", updateOps);

                    Logger.d(TAG, "Found " + (results == null ? 0 : results.length)
                            + " results at end of batch update and requested "
                            + updateOps.size() + " operations");

                    // Sent only after the batch succeeds, because the new first city may need
                    // fresh weather.
                    Intent needWeatherInfo = new Intent(
                            "com.motorola.smartmode.weather.action.NEED_WEATHER_INFO");
                    sendBroadcast(needWeatherInfo.setClass(this,
                            WeatherServiceReceiver.class));
                } catch (Exception e) {
                    Logger.e(TAG, "Unable to update the sort order of the cities", e);
                }
            }

            // Return success if activity result was needed
            setResult(RESULT_OK);
        }
    }

    /**
     * Creates a ContentProviderOperation to update the display order of a given
     * Forecast row. This is the way to modify display order of city.
     * 
     * @param cityId
     *            The Forecast database row id that we wish to change
     * @param displayOrder
     *            The updated value of the Forecast database row which has an ID
     *            of {@code cityId}
     * @return a valid ContentProviderOperation to update the display order of
     *         the row
     */
    private ContentProviderOperation updateDisplayOrder(long cityId,
            int displayOrder) {
        // Updates one row, addressed by appending its id to the Forecast URI.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI,
                        cityId));

        builder.withValue("display_order", displayOrder);

        return builder.build();
    }
}
