/*
 * Wraps the JSON object for one forecast day and reads its nested segment forecasts.
 * getSegmentForecasts builds a fresh list of SegmentForecastModel from the segment array on every
 * call. isValid first requires every Key to be present and non-null, then asks each segment to
 * validate itself.
 */
package com.motorola.smartmode.weather.provider;

import com.motorola.smartmode.weather.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model for daily forecasts
 */
public class DayForecastModel extends JsonBackedModel {
    /**
     * Each constant's name() is used verbatim as the JSON field name, and isValid requires all of
     * them, so adding a constant makes that field mandatory.
     */
    public enum Key {
        INT_TEMP_HIGH,
        INT_TEMP_LOW,
        INT_WEATHER_ICON,
        ARRAY_SEGMENTFORECAST,
    }

    private static final String TAG = DayForecastModel.class.getSimpleName();

    public DayForecastModel(JSONObject obj) {
        super(obj);
    }

    /**
     * Returns the segment forecasts, null if none present
     */
    public List<SegmentForecastModel> getSegmentForecasts() {
        // Stays null when the field is missing, is not an array, or is an empty array, so callers
        // never get an empty list.
        List<SegmentForecastModel> forecasts = null;
        try {
            // get the forecast array
            JSONArray arr = mObj.getJSONArray(Key.ARRAY_SEGMENTFORECAST.name());
            if(arr != null && arr.length() != 0) {
                forecasts = new ArrayList<SegmentForecastModel>();
                for(int i = 0; i < arr.length(); i++) {
                    // If an element is not a JSON object, the exception ends the loop and the list
                    // built so far is returned.
                    SegmentForecastModel model = new SegmentForecastModel(arr.getJSONObject(i));
                    forecasts.add(model);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "Unable to get day forecasts from model", e);
        }
        return forecasts;
    }

    /**
     * Returns true if all fields in this model are valid, false otherwise
     */
    public boolean isValid() {
        for(DayForecastModel.Key key : DayForecastModel.Key.values()) {
            if(mObj.isNull(key.name())) {
                Logger.w(TAG, "found invalid key in day: ", key);
                return false;
            }
        }

        // The key loop above already proved the array field is non-null, but this can still be
        // null for an empty or non-array value, which counts as valid.
        List<SegmentForecastModel> segments = getSegmentForecasts();
        if(segments != null) {
            for(SegmentForecastModel segment : segments) {
                if(!segment.isValid()) {
                    return false;
                }
            }
        }
        return true;
    }

}
