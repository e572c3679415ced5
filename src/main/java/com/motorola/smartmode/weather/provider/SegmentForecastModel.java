package com.motorola.smartmode.weather.provider;

import com.motorola.smartmode.weather.utils.Logger;

import org.json.JSONObject;

/**
 * Model for the segment forecast.
 */

public class SegmentForecastModel extends JsonBackedModel {
    /**
     * Names are the JSON keys that isValid checks. Adding a constant makes that field required.
     */
    public enum Key {
        INT_TEMPERATURE,
        INT_WEATHER_ICON,
        TEXT_SEGMENTNAME,
        BOOL_DAYLIGHT,
    }

    private static final String TAG = SegmentForecastModel.class.getSimpleName();

    public SegmentForecastModel(JSONObject obj) {
        super(obj);
    }

    /**
     * Returns true if all fields in this model are valid, false otherwise
     */
    public boolean isValid() {
        for (SegmentForecastModel.Key key : SegmentForecastModel.Key.values()) {
            // isNull is true both for an absent key and for an explicit JSON null, so either one
            // fails.
            if (mObj.isNull(key.name())) {
                Logger.w(TAG, "found invalid key in segment: ", key);
                return false;
            }
        }
        return true;
    }
}
