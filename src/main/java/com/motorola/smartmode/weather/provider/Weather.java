/*
 * Holds the provider's content URIs and the settings table's schema and default value. Each nested
 * class appends its own path to the shared authority URI. DEFAULT_SETTING is filled in a static
 * block before CREATE_STATEMENT is built, so the table default is its JSON text.
 */
package com.motorola.smartmode.weather.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants for the weather content provider
 */
public final class Weather {
    /**
     * Its authority must equal the one WeatherProvider registers with its UriMatcher, or these
     * URIs match nothing.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.motorola.smartmode.weather");

	public static final class AppForcast {
		/**
		 * The content:// style URL for this table.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, "AppForcast");
	}

	public static final class AppSettings {
		public static String[] sTempUnitValues = { "Celsius", "Fahrenheit" };
		
		public static final JSONObject DEFAULT_SETTING = new JSONObject();
		static {
			try {
				DEFAULT_SETTING.put("temperature_unit", "Fahrenheit");
				DEFAULT_SETTING.put("use_current_location", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Static initializers run in textual order, so the JSON default is already filled when it
		 * is copied into this SQL string.
		 */
		public static final String CREATE_STATEMENT = "create table if not exists settings("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "componentname TEXT NOT NULL UNIQUE, "
				+ "setting TEXT NOT NULL default '" + DEFAULT_SETTING.toString()
				+ "');";

		/**
		 * The content:// style URL for this table.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				Weather.CONTENT_URI, "settings");
	}

	public static final class Forecast implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, "forecast");
	}
}
