package com.motorola.smartmode.weather.provider;

import com.motorola.smartmode.weather.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model for the json encoded weather data
 */
public class WeatherModel extends JsonBackedModel {
    /**
     * Names are the JSON keys. isValid requires every one of them, including ARRAY_DAYFORECAST.
     */
    public enum Key {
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
        ARRAY_DAYFORECAST,
    }

    private static final String TAG = WeatherModel.class.getSimpleName();
    /**
     * Filled on the first successful parse. Replacing the array later through obj() does not reset
     * it.
     */
    private List<DayForecastModel> mDayForecastModels;

    /**
     * @throws IllegalArgumentException if the json is invalid
     */
    public WeatherModel(String json) {
        super(json);
    }

    public WeatherModel() {
    }

    /**
     * Returns the day forecasts, null if no day forecasts are present
     * for this model.
     */
    public List<DayForecastModel> getDayForecasts() {
        // Only a non-null list is kept, so a missing or empty array is parsed again on every call.
        if(mDayForecastModels == null) {
            mDayForecastModels = loadDayForecasts();
        }
        return mDayForecastModels;
    }

    /**
     * Parses the day forecasts out of the json
     */
    private List<DayForecastModel> loadDayForecasts() {
        List<DayForecastModel> models = null;
        try {
            // get the forecast array
            JSONArray arr = mObj.getJSONArray(Key.ARRAY_DAYFORECAST.name());
            // An empty array gives null. A bad element partway through leaves the entries read
            // before it.
            if(arr != null && arr.length() != 0) {
                models = new ArrayList<DayForecastModel>();
                for(int i = 0; i < arr.length(); i++) {
                    DayForecastModel model = new DayForecastModel(arr.getJSONObject(i));
                    models.add(model);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "Unable to get day forecasts from model", e);
        }
        return models;
    }

    /**
     * Converts a value in celsius to fahrenheit
     */
    static public int toFahrenheit(int c) {
        // Integer math truncates toward zero: 21 gives 189 / 5 = 37, plus 32 = 69. -1 gives -9 / 5
        // = -1, plus 32 = 31.
        return c * 9 / 5 + 32;
    }

    /**
     * Returns true if all of the fields in this weather model are valid and present, false otherwise
     */
    public boolean isValid() {
        // Runs before the day list is read, so a missing array fails here without any parsing.
        for(WeatherModel.Key key : WeatherModel.Key.values()) {
            if(mObj.isNull(key.name())) {
                Logger.w(TAG, "isValid found null obj, key=", key);
                return false;
            }
        }
        // Comes from the cache when an earlier call already parsed it.
        List<DayForecastModel> dayforecasts = getDayForecasts();
        if(dayforecasts != null) {
            for(DayForecastModel daymodel : dayforecasts) {
                if(!daymodel.isValid()) {
                    Logger.w(TAG, "isValid found invalid dayforecast, daymodel=", daymodel);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the internal jsonobject representing this weather data
     */
    public JSONObject obj() {
        // This is the live backing object. Edits show up in toString and isValid, but not in an
        // already cached day list.
        return mObj;
    }

    /**
     * Returns a json encoded string of this object
     */
    public String toString() {
        String s = "";
        // assume this doesn't throw
        try {
            s = mObj.toString(2);
        } catch (Exception e) {}
        return s;
    }
}
