/*
 * Reads and writes rows of the forecast table through the content resolver on behalf of a settings
 * screen. The order of that screen's ForecastPreference entries is written back as display_order
 * in one batch, and single rows can be inserted, deleted or checked for by location code. Adding
 * or removing the device's current location is posted to a handler on the shared background
 * looper, so those calls return before the work runs. Two static lookups read the row flagged
 * current_top: one reports whether it is also the current location, the other rebuilds its stored
 * forecast.
 */
package com.motorola.smartmode.weather.activity;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceCategory;
import android.provider.BaseColumns;

import com.motorola.smartmode.weather.provider.LocationModel;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.MyLooper;
import com.motorola.smartmode.weather.utils.WeatherUtil;

import java.util.ArrayList;

public class ForecastDbHelper {
    static final String[] sForecastProj = new String[] {
            BaseColumns._ID,
            "city",
            "location_code",
            "display_order",
    };

    private static final String TAG = ForecastDbHelper.class.getSimpleName();

    private static final String[] WHAT_TOP_CITY = new String[] {
        BaseColumns._ID,
    };

    private static final String[] FORECAST = new String[] {
        "forecast_json",
    };

    /**
     * The preference group whose child order defines display_order; when it is null,
     * updateAllSortOrders does nothing.
     */
    private PreferenceCategory mForecastCategory;
    private Context mContext;

    public ForecastDbHelper(Context context, PreferenceCategory forecastList) {
        this.mForecastCategory = forecastList;
        this.mContext = context;
    }

    public void updateAllSortOrders() {
        if (null == mForecastCategory) {
            return;
        }
        int count = mForecastCategory.getPreferenceCount();
        // An empty group leaves nothing to write.
        if (count <= 0) {
            return;
        }

        Logger.d(TAG, "Found " + count + " locations and beginning update of display order");

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Each child's index becomes its display_order, e.g. the third preference gets 2, so
        // stored order matches the order on screen.
        for (int i = 0; i < count; i++) {
            try {
                ForecastPreference p = (ForecastPreference) mForecastCategory.getPreference(i);

                long rowId = p.getItemRowId();

                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris
                        .withAppendedId(Weather.Forecast.CONTENT_URI, rowId));
                builder.withValue("display_order", i);

                ops.add(builder.build());
            } catch (ClassCastException e) {
                Logger.e(TAG, "Encountered an unexpected preference type", e);
                return;
            }
        }

        try {
            // All updates go to the provider authority in one applyBatch call; any exception is
            // logged and not rethrown.
            ContentProviderResult[] results = mContext.getContentResolver()
                    .applyBatch("com.motorola.smartmode.weather", ops);

            Logger.d(TAG, "Found " + (results == null ? 0 : results.length) + " results at end of batch update");
        } catch (Exception e) {
            Logger.e(TAG, "Unable to update the sort order of all cities", e);
        }
    }

    public void addCurrentLocationToDB() {
        // A new handler each call, but all of them share the single background looper, so posted
        // work runs in order with other work on it.
        Handler handler = new Handler(MyLooper.singleton());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WeatherUtil.addCurrentLocationForecast(mContext);

            }
        });
    }

    public void removeCurrentLocationFromDB() {
        Handler handler = new Handler(MyLooper.singleton());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WeatherUtil.removeCurrentLocation(mContext);

            }
        });
    }

    /**
     * True when at least one row has the code; a failed query is logged and reported as false, the
     * same as no match.
     */
    public boolean queryIsExist(String locationCode) {
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(Weather.Forecast.CONTENT_URI, new String[] {
                    BaseColumns._ID,
            }, "location_code=?", new String[] {
                locationCode,
            }, null);

            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            Logger.e(TAG, "Unable to determine if there is a forecast with the locationCode, " + locationCode, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Inserts a new forecast row with the given {@link WeatherModel}, {@link LocationModel} and position into
     * the database.
     *
     * @param context the {@link Context}
     * @param weatherModel the weather model
     * @param locationModel the location model
     * @param position the position that the item should be initially added at.
     *
     * @return the {@link Long} value of the row
     */
    public Long insertForecast(Context context, WeatherModel weatherModel, LocationModel locationModel, int position) {
        ContentValues val = new ContentValues();

        val.put("city", locationModel.getString(LocationModel.Key.TEXT_CITY));
        val.put("state", locationModel.getString(LocationModel.Key.TEXT_STATE));
        val.put("location_code", locationModel.getString(LocationModel.Key.TEXT_LOCATION_CODE));
        // Both update timestamps are set to the moment of insertion.
        val.put("last_update", System.currentTimeMillis());
        val.put("last_partial_update", System.currentTimeMillis());
        // The forecast is stored as the JSON text of the weather model.
        val.put("forecast_json", weatherModel.obj().toString());
        val.put("display_order", position);

        Uri uri = mContext.getContentResolver().insert(Weather.Forecast.CONTENT_URI, val);
        // The row id is parsed from the returned URI; null when the provider returns no URI.
        return uri == null ? null : ContentUris.parseId(uri);
    }

    /**
     * Failures are logged without the exception and not rethrown, so callers cannot tell whether
     * the row was removed.
     */
    public void deleteForecast(long forecastId) {
        try {
            Logger.d(TAG, "Deleting forecast, " + forecastId);

            mContext.getContentResolver().delete(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, forecastId),
                    null, null);
        } catch (Exception e) {
            Logger.e(TAG, "Unable to delete forecast with id, " + forecastId);
        }
    }

    /**
     * True only when some row has both current_top and is_current_location equal to 1; a failed
     * query gives false.
     */
    static boolean isTopCityAndCurrentLocation(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                    WHAT_TOP_CITY,
                    "current_top=1 AND is_current_location=1",
                    null, null);
        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
        }

        if (cursor == null) {
            return false;
        }

        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            return true;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds a WeatherModel from forecast_json of the first current_top row; null when the query
     * fails or no row matches, and the cursor is closed otherwise.
     */
    public static WeatherModel getTopCityForecast(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(Weather.Forecast.CONTENT_URI, FORECAST, "current_top=1", null,
                            null);
        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
        }

        if (cursor == null) {
            return null;
        }

        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new WeatherModel(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }
}
