package com.motorola.smartmode.weather.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.Preferences;
import com.motorola.smartmode.weather.utils.QueryUtils;
import com.motorola.smartmode.weather.utils.RunTimeLogger;
import com.motorola.smartmode.weather.utils.TemperatureUnit;
import com.motorola.smartmode.weather.utils.WeatherUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class to store static methods needed by several classes within this
 * package.
 */
final class WeatherServiceUtil {
	private WeatherServiceUtil() {
	}

	/**
	 * Packs JSON representations of all of the forecast data for the cities the
	 * user is following and broadcast an intent containing that JSON
	 */
	static void packAllForecastAndSend(final Context context) {
        if (RunTimeLogger.isEnabled("WeatherServiceUtil")) {
            Logger.d("WeatherServiceUtil", "packAllForecastAndSend");
        }

		// Closed in finally even if packing a row throws.
		final Cursor cur = QueryUtils.queryData(context);
		try {
			final JSONArray arr = new JSONArray();
			// A null or empty cursor still broadcasts an empty array, unlike the single-city
			// variants, which send nothing.
			if ((cur != null) && cur.moveToFirst())
				do {
					packForecast(context, cur, arr);
				} while (cur.moveToNext());

			int topCity = WeatherUtil.getTopCity(context);
			final Intent in = new Intent(
					"com.motorola.smartmode.weather.action.NEW_WEATHER_INFO");
			in.putExtra("weather_info", arr.toString());
			in.putExtra("update_all", true);
			in.putExtra(
					"city_id",
					topCity == 0 ? -1 : topCity);
			context.sendBroadcast(in);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Packs JSON representations of all of the forecast data for the individual
	 * cursor and broadcast an intent containing that JSON
	 */
	static void pack1ForecastAndSend(final Context context, final Cursor cursor) {
        if (RunTimeLogger.isEnabled("WeatherServiceUtil")) {
            Logger.d("WeatherServiceUtil", "pack1ForecastAndSend");
        }

		final JSONArray arr = new JSONArray();
		packForecast(context, cursor, arr);

		// Nothing is broadcast when the row's forecast JSON is empty or cannot be parsed.
		if (arr.length() != 0) {
			final Intent in = new Intent(
					"com.motorola.smartmode.weather.action.NEW_WEATHER_INFO");
			in.putExtra("weather_info", arr.toString());
			in.putExtra("update_all", false);
			context.sendBroadcast(in);
		}
	}

	/**
	 * Packs JSON representations of all of the forecast data for the given model
	 * and broadcast an intent containing that JSON
	 */
	static void pack1ForecastAndSend(
			final Context context,
			final WeatherModel model,
			int cityId) {
        if (RunTimeLogger.isEnabled("WeatherServiceUtil")) {
            Logger.d("WeatherServiceUtil", "pack1ForecastAndSend model:", model);
        }

		if (model == null) {
			Logger.w("WeatherServiceUtil", "pack1ForecastAndSend no model");
			return;
		}

		final JSONArray arr = new JSONArray();
		final JSONObject obj = packHeroWeatherModel(
				context,
				model,
				cityId);

		if (obj != null) {
			arr.put(obj);

			final Intent in = new Intent(
					"com.motorola.smartmode.weather.action.NEW_WEATHER_INFO");
			in.putExtra("weather_info", arr.toString());
			in.putExtra("update_all", false);
			context.sendBroadcast(in);
		}
	}

	private static void packForecast(
			final Context context,
			final Cursor cursor,
			final JSONArray retArray) {
		// The cursor must be on a row; a missing column throws.
		final String json = cursor
				.getString(cursor
						.getColumnIndexOrThrow("forecast_json"));
		// Rows without a forecast are skipped so the rest of the batch still goes out.
		if (TextUtils.isEmpty(json)) {
			Logger.w("WeatherServiceUtil", "Unable to form city model from json string, ", json);
			return;
		}
		final WeatherModel model;
		try {
			model = new WeatherModel(json);
		} catch (final Exception ex) {
			Logger.w("WeatherServiceUtil", ex, "Unable to form weather model from json, ", json);
			return;
		}
		// The city id comes from the row's _id column, not from the forecast JSON.
		int cityId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		final JSONObject obj = packHeroWeatherModel(
				context,
				model,
				cityId);

		if (obj != null) {
			retArray.put(obj);
		}
	}

	/*
	 * {
	 * "city": String with city name,
	 * "id": city ID,
	 * "curr": numeric temperature, already converted to the preferred unit,
	 * "unit": position of the preferred temperature unit,
	 * "high": numeric temperature, already converted to the preferred unit,
	 * "low": numeric temperature, already converted to the preferred unit,
	 * "cond": String with current weather condition,
	 * "cond_id": ordinal of the weather condition,
	 * "error_id": error ID, always 0 here,
	 * }
	 */
	private static JSONObject packHeroWeatherModel(
			final Context context,
			final WeatherModel model,
			final int cityId) {
		// Every value is stored as a string, numbers included.
		final JSONObject obj = new JSONObject();
		try {
			obj.put("city",
					model.getString(WeatherModel.Key.TEXT_CITY));
			obj.put("id",
					Integer.toString(cityId));

			int temp;
			final String tempUnit = Preferences.getTemperatureUnit(context);

			Integer val = model.getInteger(WeatherModel.Key.INT_TEMP);
			// A missing temperature becomes 0 before conversion, so it shows as a converted 0
			// rather than being omitted.
			temp = val != null ? val : 0;
			obj.put("curr",
					Integer.toString(TemperatureUnit.convertTemp(temp, tempUnit)));
			obj.put("unit",
					Integer.toString(TemperatureUnit.getPositionByTempUnit(context, tempUnit)));

			val = model.getInteger(WeatherModel.Key.INT_TEMP_HIGH);
			temp = val != null ? val : 0;
			obj.put("high",
					Integer.toString(TemperatureUnit.convertTemp(temp, tempUnit)));

			val = model.getInteger(WeatherModel.Key.INT_TEMP_LOW);
			temp = val != null ? val : 0;
			obj.put("low",
					Integer.toString(TemperatureUnit.convertTemp(temp, tempUnit)));

			obj.put("cond",
					model.getString(WeatherModel.Key.TEXT_WEATHER_DESCRIPTION));

			val = model.getInteger(WeatherModel.Key.INT_WEATHER_ICON);
			final int icon = val != null ? val : 0;
			// Daylight is assumed when the model lacks the flag.
			boolean isDaylight = model.getBoolean(WeatherModel.Key.BOOL_DAYLIGHT, true);
			WeatherUtil.Condition condition = WeatherUtil.singleton(context).getCondition(icon, isDaylight);
			if (RunTimeLogger.isEnabled("WeatherServiceUtil")) {
                Logger.d(
                        "WeatherServiceUtil",
                        "packHeroWeatherModel: condition:", condition,
                        " icon:", icon,
                        " isDaylight:", isDaylight);
			}
			// The ordinal depends on the declaration order of Condition; reordering it changes the
			// values receivers see.
			obj.put("cond_id", Integer.toString(condition.ordinal()));
			obj.put("error_id", Integer.toString(0));
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return obj;
	}

	/**
	 * Writes the error code onto the forecast row whose _id equals cityId. The updated-row count
	 * is ignored.
	 */
	static void setForecastError(final Context ctx, int cityId, int error) {
        ContentResolver cr = ctx.getContentResolver();
		ContentValues values = new ContentValues();
        values.put("error", error);
		cr.update(
		        Weather.Forecast.CONTENT_URI,
                values,
		        "_id = " + cityId,
		        null);
	}
}
