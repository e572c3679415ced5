/*
 * Robolectric tests of the content provider behind the weather Forecast and Location tables and
 * SmartDockSettings, called through the application's ContentResolver. Helpers insert forecast
 * rows, which return their new id, and location rows, which point at a forecast by id and belong
 * to a loop. The tests cover the loop-filtered join of locations to forecasts, the
 * one-forecast-per-location-code rule, updates by row URI, and how the settings getters and
 * putters handle missing, replaced and non-numeric values.
 */
package com.motorola.smartmode.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.smartmode.services.weather.provider.Weather;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider behind services/weather/provider/Weather and SmartDockSettings. */
@RunWith(RobolectricTestRunner.class)
public class SmartDockProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long insertForecast(String code, String city) {
        ContentValues v = new ContentValues();
        v.put("location_code", code);
        v.put("city", city);
        v.put("forecast_json", "{}");
        v.put("last_update", 1L);
        Uri uri = mResolver.insert(Weather.Forecast.CONTENT_URI, v);
        // The new row id is parsed from the URI the insert returns.
        return ContentUris.parseId(uri);
    }

    private void insertLocation(long forecastId, String loop) {
        ContentValues v = new ContentValues();
        v.put("forecast_id", forecastId);
        // A location row links one forecast to a loop, and the same forecast may appear in several
        // loops.
        v.put("loop_id", loop);
        mResolver.insert(Weather.Location.CONTENT_URI, v);
    }

    @Test
    public void joinGivesEachLocationOfALoopItsForecastInOrder() {
        long paris = insertForecast("P1", "Paris");
        long oslo = insertForecast("O1", "Oslo");
        // Oslo's location is inserted first even though Paris's forecast is older, so the expected
        // Oslo-then-Paris order follows the location rows, not the forecast ids.
        insertLocation(oslo, "loop");
        insertLocation(paris, "loop");
        insertLocation(paris, "other");
        // The selection keeps only the two "loop" rows, and the Paris row in "other" is left out.
        Cursor c = mResolver.query(Weather.Location.LOCATIONFORECAST_CONTENTURI,
                new String[] { "city", "forecast_json" }, "loop_id=?", new String[] { "loop" }, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Oslo", c.getString(0));
        c.moveToNext();
        assertEquals("Paris", c.getString(0));
        c.close();
    }

    @Test
    public void secondForecastOfACodeIsRefusedAndRowUriPicksOne() {
        long id = insertForecast("P1", "Paris");
        ContentValues v = new ContentValues();
        v.put("location_code", "P1");
        v.put("forecast_json", "{}");
        v.put("last_update", 2L);
        // A second forecast with the same location code is refused, and the insert returns null.
        assertNull(mResolver.insert(Weather.Forecast.CONTENT_URI, v));
        ContentValues city = new ContentValues();
        city.put("city", "Lyon");
        // A row URI limits the update to that id: the existing row gives 1, and the id after it
        // matches no row and gives 0.
        assertEquals(1, mResolver.update(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, id),
                city, null, null));
        assertEquals(0, mResolver.update(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, id + 1),
                city, null, null));
    }

    @Test
    public void settingsStoreReplacesAndThrowsOnMissing() throws Exception {
        try {
            // getInt without a default throws SettingNotFoundException for a missing key.
            SmartDockSettings.getInt(mResolver, "bedsidedock_weather_temperature_unit");
            fail();
        } catch (SmartDockSettings.SettingNotFoundException expected) {
        }
        SmartDockSettings.putInt(mResolver, "bedsidedock_weather_temperature_unit", 0);
        // The second put replaces the first value rather than adding a second row.
        SmartDockSettings.putInt(mResolver, "bedsidedock_weather_temperature_unit", 1);
        assertEquals(1, SmartDockSettings.getInt(mResolver, "bedsidedock_weather_temperature_unit"));
        // getString gives null for a missing key instead of throwing.
        assertNull(SmartDockSettings.getString(mResolver, "bedsidedock_weather_forcast_uuid"));
        assertTrue(SmartDockSettings.putString(mResolver, "bedsidedock_weather_forcast_uuid", "u"));
        // The stored "u" is not a number, so getInt with a default falls back to 7.
        assertEquals(7, SmartDockSettings.getInt(mResolver, "bedsidedock_weather_forcast_uuid", 7));
    }
}
