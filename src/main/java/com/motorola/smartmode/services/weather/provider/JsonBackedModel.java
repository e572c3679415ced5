/*
 * Base for the weather models: holds one JSONObject and reads or writes its fields by the name()
 * of an enum constant, so each subclass's Key enum also gives the JSON field names. Read failures
 * are logged and turned into null, or false for booleans, rather than thrown, and write failures
 * are logged and dropped. Subclasses supply isValid to decide which keys must be present.
 */
package com.motorola.smartmode.services.weather.provider;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model that is backed by a json object.
 */
public abstract class JsonBackedModel {
    protected JSONObject mObj;
    private static final String TAG = JsonBackedModel.class.getSimpleName();

    /**
     * Starts with an empty object, so subclasses built this way fail their isValid until every
     * required key is set.
     */
    JsonBackedModel() {
        mObj = new JSONObject();
    }

    JsonBackedModel(String obj) {
        try {
            mObj = new JSONObject(obj);
        } catch (JSONException e) {
            // Malformed JSON is reported as an unchecked IllegalArgumentException carrying the
            // offending text.
            throw new IllegalArgumentException("Encountered an invalid json string, " + obj);
        }
    }

    public JsonBackedModel(JSONObject obj) {
        mObj = obj;
    }

    /**
     * Returns null and logs a warning when the key is missing, so callers must null-check.
     */
    public String getString(Enum<?> key) {
        String finding = null;
        try {
            finding = mObj.getString(key.name());
        } catch (JSONException e) {
            Log.w(TAG, "Unable to find string value for key, " + key);
        }

        return finding;
    }

    /**
     * Returns null when the field is missing or cannot be read as an int by JSONObject.getInt.
     */
    public Integer getInteger(Enum<?> key) {
        Integer finding = null;
        try {
            finding = mObj.getInt(key.name());
        } catch (JSONException e) {
            Log.w(TAG, "Unable to find int value for key, " + key);
        }

        return finding;
    }

    public Long getLong(Enum<?> key) {
        Long finding = null;
        try {
            finding = mObj.getLong(key.name());
        } catch (JSONException e) {
            Log.w(TAG, "Unable to find int value for key, " + key);
        }

        return finding;
    }

    /**
     * Unlike the other getters this defaults to false, not null, so a missing key and a stored
     * false look the same here.
     */
    public Boolean getBoolean(Enum<?> key) {
        Boolean ret = false;
        try {
            ret = mObj.getBoolean(key.name());
        } catch (JSONException e) {
            Log.w(TAG, "Unable to find boolean value for key, " + key);
        }

        return ret;
    }

    /**
     * A missing key gives defaultVal; getBoolean(key) never returns null, so presence is checked
     * on the object.
     */
    public boolean getBoolean(Enum<?> key, boolean defaultVal) {
        boolean ret = defaultVal;
        Boolean boolObj = getBoolean(key);
        // A present key whose value cannot be read as a boolean still gives false here, not
        // defaultVal.
        if (mObj.has(key.name())) {
            ret = boolObj;
        }

        return ret;
    }

    /**
     * Putting a null value removes the key from the JSON object, which then counts as missing for
     * isValid.
     */
    public void setString(Enum<?> key, String val) {
        try {
            mObj.put(key.name(), val);
        } catch (JSONException e) {
            Log.w(TAG, "Unable to set value for key, " + key);
        }
    }

    public void setInteger(Enum<?> key, Integer val) {
        try {
            mObj.put(key.name(), val);
        } catch (JSONException e) {
            Log.w(TAG, "Unable to set value for key, " + key);
        }
    }

    public void setBoolean(Enum<?> key, Boolean val) {
        try {
            mObj.put(key.name(), val);
        } catch (JSONException e) {
            Log.w(TAG, "Unable to set value for key, " + key);
        }
    }

    public abstract boolean isValid();

}
