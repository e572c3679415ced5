/*
 * Wraps a weather JSON object whose top-level fields are named by Key, and exposes the day
 * forecasts as DayForecastModel wrappers built lazily from ARRAY_DAYFORECAST. isValid checks every
 * key for presence, then calls each day's isValid, which in turn checks its segments, so one call
 * validates the whole tree. It also offers a Celsius-to-Fahrenheit helper and a pretty-printed
 * toString.
 */
package com.motorola.smartmode.services.weather.provider;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Weather status model.
 */
public class WeatherModel extends JsonBackedModel {
    private static final String TAG = WeatherModel.class.getSimpleName();

    /** Day forecasts, loaded on first access */
    private List<DayForecastModel> mDayForecastModels;

    /**
     * The list is cached after the first non-null load, so later changes to the underlying JSON
     * array are not seen; a null result is not cached and is retried on the next call.
     */
    public List<DayForecastModel> getDayForecasts() {
        if (mDayForecastModels == null) {
            mDayForecastModels = loadDayForecasts();
        }

        return mDayForecastModels;
    }

    /**
     * Loads Day forecasts from the Json array.
     */
    private List<DayForecastModel> loadDayForecasts() {
        try {
            // A missing or non-array field throws JSONException, which is caught below and turned
            // into null.
            JSONArray array = mObj.getJSONArray(Key.ARRAY_DAYFORECAST.name());
            List<DayForecastModel> list = null;
            // An empty array gives null rather than an empty list, matching
            // DayForecastModel.getSegmentForecasts.
            if (array != null && array.length() != 0) {
                list = new ArrayList<DayForecastModel>();
                for (int index = 0; index < array.length(); index++) {
                    JSONObject sub = array.getJSONObject(index);
                    DayForecastModel obj = new DayForecastModel(sub);
                    list.add(obj);
                }
            }

            return list;
        } catch (Exception e) {
            Log.w(TAG, "Unable to get day forecasts from model", e);
        }

        return null;
    }

    /**
     * Parses the stored JSON text; malformed text throws IllegalArgumentException from the base
     * constructor.
     */
    public WeatherModel(String obj) {
        super(obj);
    }

    /**
     * Starts from an empty JSON object, which is invalid until every key is set.
     */
    public WeatherModel() {

    }

    public static enum Key {
        TEXT_CITY,
        TEXT_STATE,
        INT_DAY_OF_WEEK,
        TEXT_LOCATION_URL,
        TEXT_LOCATION_EXTENDED_FORECAST_URL,
        INT_TEMP,
        INT_TEMP_HIGH,
        INT_TEMP_LOW,
        INT_REALFEEL_TEMP,
        TEXT_WEATHER_DESCRIPTION,
        INT_WEATHER_ICON,
        BOOL_DAYLIGHT,
        // Array of JSON day forecast models
        ARRAY_DAYFORECAST
    }

    /**
     * Converts a value in Celsius into Fahrenheit.
     */
    public static int toFahrenheit(int celcius) {
        // Integer division truncates toward zero: 21 gives 189/5 = 37, plus 32 is 69 (exact 69.8),
        // and -1 gives -9/5 = -1, plus 32 is 31.
        return (celcius * 9) / 5 + 32;
    }

    /**
     * ARRAY_DAYFORECAST is among the required keys, so the day list cannot be missing here, but an
     * empty array skips the day checks and the model still counts as valid.
     */
    public boolean isValid() {
        for (Key key : Key.values()) {
            if (mObj.isNull(key.name())) {
                Log.w(TAG, "isValid found null obj, key=" + key.toString());
                return false;
            }
        }

        List<DayForecastModel> dayforecasts = getDayForecasts();
        if (dayforecasts != null) {
            for (DayForecastModel daymodel : dayforecasts) {
                if (!daymodel.isValid()) {
                    Log.w(TAG, "isValid found invalid dayforecast, daymodel=" + daymodel.toString());
                    return false;
                }
            }
        }

        return true;
    }

    public JSONObject obj() {
        return mObj;
    }

    /**
     * Pretty-prints with two-space indentation for logging; any failure falls back to an empty
     * string.
     */
    public String toString() {
        try {
            return mObj.toString(2);
        } catch (Exception e) {

        }

        return "";
    }

}
