/*
 * Maps numeric weather codes to display conditions and reads the latest stored forecast for the
 * dock screens. The constructor fills two static tables from resource arrays and a fixed night
 * remap, and getCondition only reads them, so an instance must be built (normally through
 * singleton) before lookups return anything. The two getWeatherData methods start the weather
 * service, read the unit and location choice from SmartDockSettings, query the weather content
 * provider for one row of city and forecast JSON, and wrap it in a WeatherData. Temperatures are
 * converted to Fahrenheit through WeatherModel only when that unit string is requested.
 */
package com.motorola.smartmode.services.weather;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.smartmode.R;
import com.motorola.smartmode.datamodel.WeatherData;
import com.motorola.smartmode.providers.SmartDockSettings;
import com.motorola.smartmode.services.weather.provider.Weather;
import com.motorola.smartmode.services.weather.provider.WeatherModel;

import java.util.HashMap;

public class WeatherUtil {

    static final String TAG = WeatherUtil.class.getSimpleName();

    /**
     * Each constant pairs the small icon drawable for a condition with the int-array resource
     * listing the weather codes that map to it; night constants reuse the day rain, storm and snow
     * icons but have their own code arrays.
     */
    public enum Condition {
        CLEAR(R.drawable.ic_weather_sunny, R.array.weather_sunny),
        CLOUDY(R.drawable.ic_weather_partlycloudy, R.array.weather_cloudy),
        RAINING(R.drawable.ic_weather_rain, R.array.weather_raining),
        THUNDER(R.drawable.ic_weather_storm, R.array.weather_thunder),
        SNOWING(R.drawable.ic_weather_snow, R.array.weather_snowing),

        NIGHT_CLEAR(R.drawable.ic_weather_night, R.array.weather_night),
        NIGHT_CLOUDY(R.drawable.ic_weather_night_cloudy, R.array.weather_night_cloudy),
        NIGHT_RAINING(R.drawable.ic_weather_rain, R.array.weather_night_raining),
        NIGHT_THUNDER(R.drawable.ic_weather_storm, R.array.weather_night_thunder),
        NIGHT_SNOWING(R.drawable.ic_weather_snow, R.array.weather_night_snowing);

        private int mLittleIcon;
        private int mArrayId;

        Condition(int littleIcon, int arrayId) {
            mLittleIcon = littleIcon;
            mArrayId = arrayId;
        }

        /**
         * Resource id of the int array the WeatherUtil constructor reads to build the
         * code-to-condition table.
         */
        public int getCodesArrayId() {
            return mArrayId;
        }


        public int getLittleIcon() {
             return mLittleIcon;
        }

    }

    /**
     * Static code-to-condition table shared by every instance; only the constructor fills it, so
     * it stays empty until one is built. If a code appears in two arrays, the constant later in
     * Condition.values() order wins because put overwrites.
     */
    private static HashMap<Integer, Condition> sCode2Condition
                                               = new HashMap<Integer, Condition>();
    /**
     * Static day-to-night code remap that getCondition consults before the table lookup when it is
     * not daytime; codes that are not keys here are looked up unchanged.
     */
    private static HashMap<Integer, Integer> sNightRemapping
                                               = new HashMap<Integer, Integer>();

    /// create a WeatherUtill singleton
    private static WeatherUtil sWeatherUtil = null;

    /**
     * A null context skips the resource step, leaving only the night remap filled; building
     * another instance puts the same entries again into the shared maps.
     */
    public WeatherUtil(Context context) {

        for (Condition c : Condition.values()) {
            if ((context == null) || (c == null)) {
                continue;
            }
            // Reads the codes listed in this condition's int-array resource.
            int[] codes = context.getResources().getIntArray(c.getCodesArrayId());
            if (codes == null) {
                continue;
            }
            for (int code : codes) {
                sCode2Condition.put(code, c);
            }
        }

        // Daytime weather codes mapped to their night-time equivalents
        sNightRemapping.put(7, 35);
        // Several day codes share one night code, e.g. 7, 8 and 11 all become 35, so the remap is
        // many-to-one and cannot be reversed.
        sNightRemapping.put(8, 35);
        sNightRemapping.put(11, 35);
        sNightRemapping.put(12, 39);
        sNightRemapping.put(18, 39);
        sNightRemapping.put(15, 41);
        sNightRemapping.put(19, 44);
        sNightRemapping.put(22, 44);
        sNightRemapping.put(24, 44);
        sNightRemapping.put(25, 44);
        sNightRemapping.put(26, 44);
        sNightRemapping.put(29, 44);
        sNightRemapping.put(30, 33);
        sNightRemapping.put(31, 33);
        sNightRemapping.put(32, 33);

    }

    /**
     * @return a singleton of WeatherUtil class.
     */
    public static WeatherUtil singleton(Context context) {
        // The instance is created only on the first call, so that call's context decides the code
        // table and contexts passed later are ignored.
        if (sWeatherUtil == null) {
            sWeatherUtil = new WeatherUtil(context);
        }
        return sWeatherUtil;
    }

    /**
     * Remaps only at night and only when the code is a remap key, then looks it up: (7, false)
     * becomes 35 and returns the condition whose array lists 35, while (7, true) looks up 7
     * directly. Returns null for a code in no resource array.
     */
    public Condition getCondition(int accuweatherCode, boolean isDaytime) {

        Integer code = new Integer(accuweatherCode);

        if (!isDaytime && sNightRemapping.containsKey(code)) {
            code = sNightRemapping.get(code);
        }

        return code == null ? null : sCode2Condition.get(code);
    }


    /**
     * Converts only when destUnit is exactly "Fahrenheit" (case-sensitive; a null destUnit is fine
     * because the literal is the receiver); any other value, such as "Celsius", returns the input
     * unchanged.
     */
    public static int convertTemp(int sourceTemp, String destUnit) {
        return "Fahrenheit".equals(destUnit) ? WeatherModel.toFahrenheit(sourceTemp) : sourceTemp;
    }

    /**
     * Passes its unit argument to convertTemp as the destination, so the value is converted only
     * when that string is "Fahrenheit".
     */
    public static int convertTempIfNecessary(int sourceTemp, String sourceUnit) {
        return convertTemp(sourceTemp,  sourceUnit);
    }


    /**
     * Always returns a non-null WeatherData; with a null context or resolver nothing is filled.
     * The mode picks which mode-specific SmartDockSettings names are read for unit, location flag
     * and UUID.
     */
    public static WeatherData getWeatherData(Context context, Integer mode) {
        WeatherData weatherData = new WeatherData();

        if (context != null) {
            // startService returns without waiting, so the query below reads whatever the provider
            // holds at this moment.
            Intent intent = new Intent("com.motorola.smartmode.services.weather.START_SERVICE");
            context.startService(intent);

            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                boolean useCurrentLocation = true;
                // Defaults to 1 so a missing or unreadable setting yields Fahrenheit.
                int unit = 1;
                try {
                    unit = SmartDockSettings.getInt(cr,
                            SmartDockSettings.TEMPERATURE_UNIT.get(mode));
                } catch (Exception e) {
                    // ignore
                }
                // Only 1 means Fahrenheit; any other stored value, e.g. 0, gives Celsius.
                weatherData.mUnit = unit == 1 ? "Fahrenheit" : "Celsius";

                String forecastUuid = "";
                // A stored 0 selects a saved location by UUID; any other value, or a failed read,
                // keeps the current-location forecast. The flag is cleared only after getString
                // succeeds, so a failed UUID read also falls back to the current location.
                try {
                    int current = SmartDockSettings.getInt(cr,
                            SmartDockSettings.CURRENT_LOCATION.get(mode));
                    if (current == 0) {
                        forecastUuid = SmartDockSettings.getString(cr,
                                SmartDockSettings.FORCAST_UUID.get(mode));
                        useCurrentLocation = false;
                    }
                } catch (Exception e) {
                    // ignore
                }

                Cursor c = null;
                String[] projection = new String[] {
                        "city",
                        "forecast_json"
                };
                String selection = null;
                String[] selectionArgs = null;
                Uri uri = Weather.Forecast.CONTENT_CURRENT_LOCATION_FORECAST_URI;

                // A saved location is read from the location-forecast URI filtered by loop_id,
                // with the UUID bound as the selection argument.
                if (!useCurrentLocation) {
                    uri = Weather.Location.LOCATIONFORECAST_CONTENTURI;
                    selection = "loop_id=?";
                    selectionArgs = new String[] {
                            forecastUuid
                    };
                }

                try {
                    // Only the first row is used, and an empty cursor leaves city and model unset.
                    // getColumnIndexOrThrow and the WeatherModel JSON constructor can throw; the
                    // catch below logs it, so the result may carry a city but no model.
                    c = cr.query(uri, projection, selection, selectionArgs, null);
                    if (c != null) {
                        int indexCity = c.getColumnIndexOrThrow("city");
                        int indexForecastJson = c.getColumnIndexOrThrow("forecast_json");
                        if (c.moveToFirst()) {
                            weatherData.mCity = c.getString(indexCity);
                            String json = c.getString(indexForecastJson);
                            if (json != null) {
                                weatherData.mWeatherModel = new WeatherModel(json);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Fail to get weather data for productivity due to " + e);
                } finally {
                    // Closing in finally releases the cursor on both success and exception.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }

        return weatherData;
    }

    /**
     * Same steps as getWeatherData, but the unit, location flag and UUID come from fixed
     * productivity_weather_* setting names instead of names chosen by mode.
     */
    public static WeatherData getWeatherDataForProductivity(Context context) {
        WeatherData weatherData = new WeatherData();

        if (context != null) {
            Intent intent = new Intent("com.motorola.smartmode.services.weather.START_SERVICE");
            context.startService(intent);

            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                boolean useCurrentLocation = true;
                int unit = 1;
                try {
                    unit = SmartDockSettings.getInt(cr,
                            "productivity_weather_temperature_unit");
                } catch (Exception e) {
                    // ignore
                }
                // Same rule as getWeatherData: only 1 means Fahrenheit.
                weatherData.mUnit = unit == 1 ? "Fahrenheit" : "Celsius";

                String forecastUuid = "";
                try {
                    int current = SmartDockSettings.getInt(cr, "productivity_weather_current_location");
                    if (current == 0) {
                        forecastUuid = SmartDockSettings.getString(cr, "productivity_weather_forcast_uuid");
                        useCurrentLocation = false;
                    }
                } catch (Exception e) {
                    // ignore
                }

                Cursor c = null;
                String[] projection = new String[] {
                        "city",
                        "forecast_json"
                };
                String selection = null;
                String[] selectionArgs = null;
                Uri uri = Weather.Forecast.CONTENT_CURRENT_LOCATION_FORECAST_URI;

                if (!useCurrentLocation) {
                    uri = Weather.Location.LOCATIONFORECAST_CONTENTURI;
                    selection = "loop_id=?";
                    selectionArgs = new String[] {
                            forecastUuid
                    };
                }

                try {
                    c = cr.query(uri, projection, selection, selectionArgs, null);
                    if (c != null) {
                        int indexCity = c.getColumnIndexOrThrow("city");
                        int indexForecastJson = c.getColumnIndexOrThrow("forecast_json");
                        if (c.moveToFirst()) {
                            weatherData.mCity = c.getString(indexCity);
                            String json = c.getString(indexForecastJson);
                            if (json != null) {
                                weatherData.mWeatherModel = new WeatherModel(json);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Fail to get weather data for productivity due to " + e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }

        return weatherData;
    }
}
