/*
 * Contract for the weather content provider: the authority and content URIs, the SQL for the
 * location, forecast and current-location forecast tables, column names, MIME types, preference
 * keys and intent actions. The Location table points at a Forecast row through forecast_id, and
 * the join URI and join string describe a left outer join between them. Forecast rows keep the
 * whole forecast as JSON text in forecast_json, which matches what WeatherModel parses. Callers,
 * the database helper and broadcasters share these constants, so renaming any value changes the
 * stored schema or the intents on the wire.
 */
package com.motorola.smartmode.services.weather.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Weather {

    /**
     * The authority of this content provider
     */
    public static final String AUTHORITY = "com.motorola.smartmode";

    /**
     * The content URI for this Provider
     */
    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Weather data keys
     */
    public static final String LOCATION_CODE = "location_code";
    public static final String CITY = "city";
    public static final String UUID = "uuid";

    /**
     * Table names are compile-time constants, so this expands to "location LEFT OUTER JOIN
     * forecast ON (location.forecast_id = forecast._id)" regardless of static initialisation
     * order.
     */
    private static final String SQL_LOCATION_JOIN_FORECAST =
            Location.TABLE_NAME + " LEFT OUTER JOIN " + Forecast.TABLE_NAME + " ON (" +
                    Location.TABLE_NAME + "." + Location.FORECAST_ID + " = " + Forecast.TABLE_NAME +
                    "." + Forecast._ID + ")";

    /**
     * Define location table
     */
    public static final class Location implements BaseColumns {

        /**
         * The appended path segment is the same join clause written out literally, so it must be
         * kept in step with the table and column names below.
         */
        public static final Uri LOCATIONFORECAST_CONTENTURI = Uri.withAppendedPath(Weather.CONTENT_URI,
                "location LEFT OUTER JOIN forecast ON (location.forecast_id = forecast._id)");

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, Location.TABLE_NAME);

        public static final String LOCATION_JOIN_FORECAST = "location_forecast";

        public static final String TABLE_NAME = "location";

        /**
         * Nullable foreign key to forecast._id, which lets several locations share one forecast
         * row.
         */
        public static final String FORECAST_ID = "forecast_id";

        public static final String REFERENCE_COUNT = "reference_count";

        /**
         * Declared TEXT NOT NULL, so every location insert must supply it; formSelectionForLoopId
         * compares it to a number.
         */
        public static final String LOOP_ID = "loop_id";

        public static final String ACTION_FORECAST_UPDATE =
                "com.motorola.blur.weather.ACTION_FORECAST_UPDATE";

        /**
         * The dir type describes a cursor over many location rows and the item type describes a
         * single row, following the Android cursor MIME convention.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.motorola.blur.weather.location";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.motorola.blur.weather.location";

        /**
         * "if not exists" lets this run on every database open without failing on an existing
         * table; _id autoincrements and only loop_id is required.
         */
        public static final String CREATE_STATEMENT = "create table if not exists "
                + TABLE_NAME + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOOP_ID + " TEXT NOT NULL, "
                + FORECAST_ID + " INTEGER REFERENCES " + Forecast.TABLE_NAME + "(" + Forecast._ID
                + ")"
                + ");";
    }

    /**
     * Define forecast table
     */
    public static final class Forecast implements BaseColumns {

        public static final String CURRENT_LOCATION_FORECAST_TABLE_NAME =
                "forecast_current_location";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, Forecast.TABLE_NAME);

        public static final Uri CONTENT_CURRENT_LOCATION_FORECAST_URI = Uri.withAppendedPath(
                Weather.CONTENT_URI, CURRENT_LOCATION_FORECAST_TABLE_NAME);

        public static final String TABLE_NAME = "forecast";

        public static final String LOCATION_CODE = "location_code";

        /**
         * Holds a serialized WeatherModel JSON object, the form WeatherModel(String) parses back.
         */
        public static final String FORECAST_JSON = "forecast_json";

        public static final String CITY = "city";

        public static final String STATE = "state";

        /**
         * Stored as an INTEGER, so any timestamp written here must be a whole number.
         */
        public static final String LAST_UPDATE = "last_update";

        public static final String LATITUDE = "latitude";

        public static final String LONGITUDE = "longitude";

        public static final String IS_CURRENT_LOCATION = "is_current_location";

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.motorola.blur.weather.forecast";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.motorola.blur.weather.forecast";

        /**
         * location_code is UNIQUE, so a second plain insert for the same code fails; forecast_json
         * and last_update are required and is_current_location defaults to 0.
         */
        public static final String CREATE_STATEMENT = "create table if not exists "
                + TABLE_NAME + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOCATION_CODE + " TEXT NOT NULL UNIQUE, "
                + CITY + " TEXT, "
                + STATE + " TEXT, "
                + FORECAST_JSON + " TEXT NOT NULL, "
                + LAST_UPDATE + " INTEGER NOT NULL, "
                + IS_CURRENT_LOCATION + " INTEGER DEFAULT 0 "
                + ");";

        /**
         * Same columns as the forecast table plus REAL latitude and longitude, so a
         * current-location forecast can be tied to coordinates as well as a location code.
         */
        public static final String CREATE_STATEMENT_CURRENT_FORECAST = "create table if not exists "
                + CURRENT_LOCATION_FORECAST_TABLE_NAME + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOCATION_CODE + " TEXT NOT NULL UNIQUE, "
                + CITY + " TEXT, "
                + STATE + " TEXT, "
                + FORECAST_JSON + " TEXT NOT NULL, "
                + LAST_UPDATE + " INTEGER NOT NULL, "
                + LATITUDE + " REAL, "
                + LONGITUDE + " REAL, "
                + IS_CURRENT_LOCATION + " INTEGER DEFAULT 0 " + ");";

        /**
         * Utility method to form a loop id based selection criteria.
         * Returns null for a negative loop id.
         */
        public static String formSelectionForLoopId(long loopId) {
            // Negative ids give no selection, and a null selection usually means no filter; for
            // example loopId 7 yields "loop_id=7".
            if (loopId < 0) {
                return null;
            }

            // This uses the Location table's loop_id column even though it sits in Forecast, so
            // the selection only fits queries on the location table or the join.
            return Location.LOOP_ID + "=" + loopId;
        }

    }

    /**
     * Preference keys for weather preference
     */
    public final static class Settings {

        public final static String KEY_USE_CURRENT_LOCATION = "use_current_location";

        public final static String KEY_LOCATION_CODES = "location_codes";

        public final static String KEY_TEMPERATURE_UNIT = "temperature_unit";

        /**
         * The unit strings are stored as preference values under KEY_TEMPERATURE_UNIT and compared
         * by exact text.
         */
        public final static String UNIT_FAHRENHEIT = "Fahrenheit";

        public final static String UNIT_CELSIUS = "Celsius";

        /**
         * Lists the units with Celsius first; this array is public and not final, so its contents
         * can be replaced at runtime.
         */
        public static String[] sTempUnitValues = {
                UNIT_CELSIUS,
                UNIT_FAHRENHEIT
        };

    }

    /**
     * Weather settings contract name
     */
    public final static String USE_CURRENT_LOCATION = "use_current_location";

    /**
     * Weather intents
     */
    public static final class Intents {

        /** Initiates the refreshing of stale weather forecasts. */
        public final static String ACTION_UPDATE_STALE_FORECASTS = "com.motorola.blur.weather.UPDATE_STALE_FORECASTS";

        /** Starts the weather service. */
        public final static String ACTION_START_SERVICE = "com.motorola.blur.weather.START_SERVICE";

        /** Updates the weather cards. */
        public final static String ACTION_UPDATE_WEATHER_CARDS = "com.motorola.blur.weather.UPDATE_WEATHER_CARDS";

        /** Updates the current location forecast. */
        public final static String ACTION_UPDATE_CURRENT_LOCATION_FORECAST = "com.motorola.blur.weather.UPDATE_CURRENT_LOCATION_FORECAST";

        /** The current location has been updated. */
        public final static String ACTION_CURRENT_LOCATION_UPDATED = "com.motorola.blur.weather.CURRENT_LOCATION_UPDATED";

        /** The current location update has been cancelled. */
        public final static String ACTION_CURRENT_LOCATION_UPDATE_CANCELLED = "com.motorola.blur.weather.CURRENT_LOCATION_UPDATE_CANCELLED";

        /**
         * The action to update weather client UI.
         */
        public final static String ACTION_UPDATE_WEATHER_CLIENT_UI =
                "com.motorola.smartmode.weather.UPDATE_WEATHER_CLIENT_UI";
    }

}
