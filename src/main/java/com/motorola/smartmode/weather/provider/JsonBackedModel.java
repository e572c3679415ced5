package com.motorola.smartmode.weather.provider;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base model class for storing json weather data. Implements some behavior to make
 * dealing with it easier
 */
public abstract class JsonBackedModel
{
    private static final String TAG = JsonBackedModel.class.getSimpleName();
    /**
     * Shared with subclasses. The JSONObject constructor keeps the caller's instance, so changes
     * on either side are seen by both.
     */
    protected JSONObject mObj;

    /**
     * Constructs an uninitiated json object backing
     */
    JsonBackedModel() {
        mObj = new JSONObject();
    }

    /**
     * Constructs a json object backing with 'json'
     *
     * @throws IllegalArgumentException if json is invalid
     */
    JsonBackedModel(String json) {
        try {
            mObj = new JSONObject(json);
        } catch (JSONException e) {
            // The checked JSONException becomes an unchecked one, so callers need no try/catch.
            // The whole input is put in the message.
            throw new IllegalArgumentException("Encountered an invalid json string, " + json);
        }
    }

    /**
     * Constructs a json object backing with json object obj
     */
    public JsonBackedModel(JSONObject obj) {
        mObj = obj;
    }

    /**
     * Gets the string at key k. Null if no string for that key exists
     */
    public String getString(Enum<?> k) {
        String ret = null;
        try {
            // org.json turns non-string values into text, so a numeric field comes back as its
            // decimal form.
            ret = mObj.getString(k.name());
        } catch (JSONException e) {
            Log.w(TAG, "Unable to find string value for key, " + k);
        }
        return ret;
    }

    /**
     * Gets the integer at key k. Null if no int for that key exists
     */
    public Integer getInteger(Enum<?> k) {
        Integer ret = null;
        try {
            // Numbers and numeric strings are accepted and doubles are cut down to an int, e.g.
            // 21.7 gives 21.
            ret = mObj.getInt(k.name());
        } catch (JSONException e) {
            Log.w(TAG, "Unable to find int value for key, " + k);
        }
        return ret;
    }

    /**
     * Returns the boolean value for that key. Returns null if no value is found
     */
    public Boolean getBoolean(Enum<?> k) {
        Boolean ret = null;
        try {
            ret = mObj.getBoolean(k.name());
        } catch (JSONException e) {
            Log.w(TAG, "Unable to find boolean value for key, " + k);
        }
        return ret;
    }

    /**
     * Returns the boolean value for that key. If not present or error, returns defValue instead
     */
    public boolean getBoolean(Enum<?> k, boolean defValue) {
        // defValue is returned when the key is absent or not a boolean, e.g. a missing key with
        // defValue true gives true.
        Boolean b = getBoolean(k);
        return (getBoolean(k) != null) ? b : defValue;
    }
}
