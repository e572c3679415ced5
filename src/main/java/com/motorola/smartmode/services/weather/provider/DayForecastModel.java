/*
 * Wraps one day of a forecast JSON object and turns its ARRAY_SEGMENTFORECAST array into
 * SegmentForecastModel wrappers that share the same underlying JSON objects. isValid checks the
 * day's own keys first and then asks every segment to validate itself, so a day is valid only if
 * all its segments are.
 */
package com.motorola.smartmode.services.weather.provider;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A day forecast of a json string that can have multiple segment forecast.
 */
public class DayForecastModel extends JsonBackedModel {
    private static final String TAG = DayForecastModel.class.getSimpleName();

    public DayForecastModel(JSONObject obj) {
        super(obj);
    }

    /**
     * Keys for fetching values
     */
    public static enum Key {
        INT_TEMP_HIGH,
        INT_TEMP_LOW,
        INT_WEATHER_ICON,
        // Segment forecast as array (JSONArray)
        ARRAY_SEGMENTFORECAST
    }

    /**
     * Builds a fresh list on each call; a missing or non-array field throws inside the try and
     * gives null, and an empty array also gives null rather than an empty list.
     */
    public List<SegmentForecastModel> getSegmentForecasts() {
        try {
            JSONArray array = mObj.getJSONArray(Key.ARRAY_SEGMENTFORECAST.name());
            List<SegmentForecastModel> list = null;
            if (array != null && array.length() != 0) {
                list = new ArrayList<SegmentForecastModel>();
                for (int index = 0; index < array.length(); index++) {
                    JSONObject sub = array.getJSONObject(index);
                    SegmentForecastModel obj = new SegmentForecastModel(sub);
                    list.add(obj);
                }
            }
            return list;
        } catch (Exception e) {
            Log.w(TAG, "Unable to get day forecasts from model", e);
        }

        return null;
    }

    @Override
    public boolean isValid() {
        // Key names double as JSON field names, and isNull is true both for a missing field and
        // for an explicit JSON null, so ARRAY_SEGMENTFORECAST must be present here.
        for (Key key : Key.values()) {
            if (mObj.isNull(key.name())) {
                Log.w(TAG, "found invalid key in day:" + key.toString());
                return false;
            }
        }

        // An empty segment array yields null from getSegmentForecasts, so such a day still passes.
        List<SegmentForecastModel> segments = getSegmentForecasts();
        if (segments != null) {
            for (SegmentForecastModel segment : segments) {
                if (!segment.isValid()) {
                    return false;
                }
            }
        }

        return true;
    }
}
