package com.motorola.smartmode.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.AndroidException;

import com.motorola.smartmode.services.weather.provider.Weather;

import java.util.HashMap;

/**
 * The dock settings store: name/value rows in the settings table of the app's own provider
 * (SmartDockProvider). Values are kept as text; the int getters parse them.
 */
public final class SmartDockSettings {

    public static final String TABLE_NAME = "settings";

    public static final Uri CONTENT_URI = Uri.parse("content://" + Weather.AUTHORITY + "/" + TABLE_NAME);

    public static final String NAME = "name";
    public static final String VALUE = "value";

    /** A second put under the same name replaces the row. */
    public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NAME + " TEXT UNIQUE ON CONFLICT REPLACE, "
            + VALUE + " TEXT);";

    /** The dock_mode extra of the older bedside screen. */
    public static final int DOCK_MODE_BEDSIDE = 1;

    /** Weather setting names, by dock mode. */
    public static final HashMap<Integer, String> TEMPERATURE_UNIT = new HashMap<Integer, String>();
    public static final HashMap<Integer, String> CURRENT_LOCATION = new HashMap<Integer, String>();
    public static final HashMap<Integer, String> FORCAST_UUID = new HashMap<Integer, String>();

    static {
        TEMPERATURE_UNIT.put(DOCK_MODE_BEDSIDE, "bedsidedock_weather_temperature_unit");
        CURRENT_LOCATION.put(DOCK_MODE_BEDSIDE, "bedsidedock_weather_current_location");
        FORCAST_UUID.put(DOCK_MODE_BEDSIDE, "bedsidedock_weather_forcast_uuid");
    }

    public static class SettingNotFoundException extends AndroidException {
        public SettingNotFoundException(String msg) {
            super(msg);
        }
    }

    private SmartDockSettings() {
    }

    /** Returns the stored value, or null when the name (or no name) has none. */
    public static String getString(ContentResolver resolver, String name) {
        String value = null;
        if (name == null) {
            return null;
        }
        Cursor c = resolver.query(CONTENT_URI, new String[] { VALUE }, NAME + "=?",
                new String[] { name }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    value = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return value;
    }

    public static boolean putString(ContentResolver resolver, String name, String value) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(VALUE, value);
        return resolver.insert(CONTENT_URI, values) != null;
    }

    /** Throws when the name has no value or its value is not a number. */
    public static int getInt(ContentResolver resolver, String name) throws SettingNotFoundException {
        String value = getString(resolver, name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SettingNotFoundException(name);
        }
    }

    public static int getInt(ContentResolver resolver, String name, int def) {
        try {
            return getInt(resolver, name);
        } catch (SettingNotFoundException e) {
            return def;
        }
    }

    public static boolean putInt(ContentResolver resolver, String name, int value) {
        return putString(resolver, name, Integer.toString(value));
    }
}
