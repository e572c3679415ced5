package com.motorola.smartmode.weather.provider;

import org.json.JSONObject;

/**
 * Model for the location, backed by json
 */
public class LocationModel extends JsonBackedModel {
    public enum Key {
        TEXT_CITY,
        TEXT_STATE,
        TEXT_LOCATION_CODE
    }

    /**
     * @throws IllegalArgumentException if the json is invalid
     */
    public LocationModel(String json) {
        super(json);
    }

    /**
     * Starts from an empty object through the package-private base constructor.
     */
    public LocationModel() {
    }

    /**
     * Returns the internal jsonobject representing this location
     */
    public JSONObject obj() {
        return mObj;
    }

    /**
     * Returns a json encoded string of this object
     */
    public String toString() {
        String s = "";
        // assume this doesn't throw
        try {
            // Indents two spaces per level. Any exception leaves the empty string as the result.
            s = mObj.toString(2);
        } catch (Exception e) {}
        return s;
    }
}
