/*
 * Wraps one segment of a day forecast JSON object, created by DayForecastModel from its segment
 * array.
 */
package com.motorola.smartmode.services.weather.provider;

import android.util.Log;

import org.json.JSONObject;

/**
 * The forecast model of a json string.
 */
public class SegmentForecastModel extends JsonBackedModel {
    private static final String TAG = SegmentForecastModel.class.getSimpleName();

    public SegmentForecastModel(JSONObject obj) {
        super(obj);
    }

    public static enum Key {
        INT_TEMPERATURE,
        INT_WEATHER_ICON,
        TEXT_SEGMENTNAME,
        BOOL_DAYLIGHT
    }

    @Override
    public boolean isValid() {
        // Every key, including BOOL_DAYLIGHT and TEXT_SEGMENTNAME, must be present and non-null or
        // the whole day and weather model fail validation.
        for (Key key : Key.values()) {
            if (mObj.isNull(key.name())) {
                Log.w(TAG, "found invalid key in segment: " + key.toString());
                return false;
            }
        }

        return true;
    }
}
