/*
 * Static accessors over the app's default SharedPreferences, fetched through the application
 * context and cached on first use. They cover the temperature unit, the use-current-location flag
 * and a cached latitude/longitude pair. Writes use apply(), which updates memory at once and
 * writes to disk asynchronously.
 */
package com.motorola.smartmode.weather.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Preferences {

	private static volatile SharedPreferences sPref;
	
	private Preferences(){}
	
	private static SharedPreferences getAppSharedPreferences(Context context)
	{
		if(sPref == null)
			sPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sPref;
	}

	public static String getTemperatureUnit(Context context) {
		String defaultUnit = TemperatureUnit.getDefaultTempUnit(context);
		try {
			SharedPreferences prefs = getAppSharedPreferences(context);
			// The unit is stored as a string index into TemperatureUnit's list, e.g. "1" gives
			// "Fahrenheit"; when absent the default position is used, and a value that does not
			// parse falls back to the default unit.
			String spinnerIndex = prefs.getString(
					"unit_list_preference", Integer
							.toString(TemperatureUnit
									.getDefaultTempUnitPosition(context)));
			return TemperatureUnit.getTempUnitByPosition(Integer
					.parseInt(spinnerIndex));

		} catch (NumberFormatException ex) {
			Logger.e("WeatherUtilsPreferences",
					 "Temperature unit is unknown.");
		}
		return defaultUnit;
	}
	
	public static boolean getUseCurrentLocation(Context context) {
		SharedPreferences prefs = getAppSharedPreferences(context);
		// Defaults to true when the flag has never been stored.
		return prefs.getBoolean("current_location_checkbox",
				true);
	}
	
	public static void setUseCurrentLocation(Context context, boolean val)
	{
		SharedPreferences.Editor editor = getAppSharedPreferences(context).edit();
		editor.putBoolean("current_location_checkbox", val);
		editor.apply();
	}

	public static float[] getCurrentLocationData(Context context) {
		SharedPreferences prefs = getAppSharedPreferences(context);

		// if we do have the data, then return
		if (prefs.contains("latitude")
				&& prefs.contains("longitude")) {
			float[] data = new float[2];
			data[0] = prefs.getFloat("latitude", 0);
			data[1] = prefs.getFloat("longitude", 0);
			return data;
		} else
			return null;
	}

	public static void setCurrentLocation(Context context, float lat, float lon) {

		SharedPreferences.Editor editor = getAppSharedPreferences(context)
				.edit();
		editor.putFloat("latitude", lat);
		editor.putFloat("longitude", lon);
		editor.apply();
	}
	
	public static void removeCurrentLocationCache(Context context)
	{
		SharedPreferences.Editor editor = getAppSharedPreferences(context)
				.edit();
		editor.remove("latitude");
		editor.remove("longitude");
		editor.apply();
	}
}
