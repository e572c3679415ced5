/*
 * Wraps a location JSON object with city, state and location code, exposing the raw object through
 * obj().
 */
package com.motorola.smartmode.services.weather.provider;

import org.json.JSONObject;

/**
 * The location model.
 */
public class LocationModel extends JsonBackedModel {

    public static enum Key {
        TEXT_CITY,
        TEXT_STATE,
        TEXT_LOCATION_CODE
    }

    @Override
    public boolean isValid() {
        // All three keys must be present and non-null; a model built with the empty default
        // constructor is invalid until they are set.
        for (Key p : Key.values()) {
            if (mObj.isNull(p.name())) {
                return false;
            }
        }

        return true;
    }

    public JSONObject obj() {
        return mObj;
    }

}
