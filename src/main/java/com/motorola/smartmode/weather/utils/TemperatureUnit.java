/*
 * Maps between unit positions (0 Celsius, 1 Fahrenheit), their names and a default position read
 * from resources, and converts Celsius values when the unit is Fahrenheit.
 */
package com.motorola.smartmode.weather.utils;

import android.content.Context;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.provider.WeatherModel;

public final class TemperatureUnit {
	private static final String[] sTempUnitValues = { "Celsius", "Fahrenheit" };

	public static int getDefaultTempUnitPosition(Context context) {
		int ret = 0;
		try {
			ret = context.getResources().getInteger(R.integer.default_temp_unit);
		} catch (Exception e) {
			ret = 0;
		}
		return ret;
	}

	public static String getDefaultTempUnit(Context context) {
		return sTempUnitValues[getDefaultTempUnitPosition(context)];
	}

	public static String getTempUnitByPosition(int pos) {
		return sTempUnitValues[pos];
	}

	public static int getPositionByTempUnit(Context context, String str) {
		for (int i = 0; i < sTempUnitValues.length; i++) {
			// Matching ignores case; an unknown name gives the default position.
			if (sTempUnitValues[i].equalsIgnoreCase(str)) {
				return i;
			}
		}
		return getDefaultTempUnitPosition(context);
	}

	public static Integer convertTemp(Integer tempInC, String unit) {
		// This comparison is case-sensitive; any other unit returns the Celsius value unchanged.
		if (unit.equals("Fahrenheit")) {
			tempInC = WeatherModel.toFahrenheit(tempInC);
		}
		return tempInC;
	}
}
