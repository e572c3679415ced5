/*
 * Exercises the weather settings screen in bedside dock mode against the forecast and location
 * tables and the SmartDockSettings store. Each test seeds a loop of cities with saveCities, opens
 * the activity, acts on its views and presses done, then reads the stored order back through the
 * joined location-forecast URI. The first test covers the unit dialog, the current-location
 * checkbox, the values written on done and the client UI broadcast. The second reorders by
 * dragging a handle, deletes through the confirm dialog and adds a city through an activity
 * result, then checks the saved order and the forecast rows left.
 */
package com.motorola.smartmode.services.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.providers.SmartDockSettings;
import com.motorola.smartmode.services.weather.provider.Weather;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The older bedside weather settings, their city list and the stored order. */
@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsActivityTest {

    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
    }

    /** Saves a loop of cities the way the settings screen does: forecasts, then location rows. */
    private void saveCities(String... cities) {
        // Each city gets a forecast row with code "code:<city>" and last_update 1, then a location
        // row pointing at that forecast's id under loop "loop". The screen lists the cities in
        // this insertion order, as the first test checks with Paris at index 1.
        for (String city : cities) {
            ContentValues v = new ContentValues();
            v.put("location_code", "code:" + city);
            v.put("city", city);
            v.put("forecast_json", "{}");
            v.put("last_update", 1L);
            long id = ContentUris.parseId(mResolver.insert(Weather.Forecast.CONTENT_URI, v));
            ContentValues l = new ContentValues();
            l.put("forecast_id", id);
            l.put("loop_id", "loop");
            mResolver.insert(Weather.Location.CONTENT_URI, l);
        }
        // Storing the loop id under the bedside forecast key is what points the screen at these
        // rows.
        SmartDockSettings.putString(mResolver, "bedsidedock_weather_forcast_uuid", "loop");
    }

    private WeatherSettingsActivity open() {
        Intent intent = new Intent(mApp, WeatherSettingsActivity.class)
                .putExtra("dock_mode", SmartDockSettings.DOCK_MODE_BEDSIDE);
        // setup() takes the activity through create, start, resume and visibility, so its views
        // can be clicked at once.
        return Robolectric.buildActivity(WeatherSettingsActivity.class, intent).setup().get();
    }

    private List<String> storedCities() {
        List<String> cities = new ArrayList<String>();
        // The query filters on loop "loop" and passes no sort order, so the list follows the
        // provider's default order, which the tests take as the saved order.
        Cursor c = mResolver.query(Weather.Location.LOCATIONFORECAST_CONTENTURI,
                new String[] { "city" }, "loop_id=?", new String[] { "loop" }, null);
        while (c.moveToNext()) {
            cities.add(c.getString(0));
        }
        c.close();
        return cities;
    }

    private static String rowText(ViewGroup list, int index) {
        // In each row, child 0 is the drag handle, child 1 the city text and child 2 the delete
        // control, as the second test uses them.
        return ((TextView) ((ViewGroup) list.getChildAt(index)).getChildAt(1)).getText().toString();
    }

    @Test
    public void unitAndCurrentLocationAreSavedOnDone() throws Exception {
        saveCities("Oslo", "Paris");
        WeatherSettingsActivity activity = open();
        ViewGroup list = activity.findViewById(R.id.settings_locations);
        assertEquals(2, list.getChildCount());
        assertEquals("Paris", rowText(list, 1));
        TextView unit = activity.findViewById(R.id.chosen_temp_units);
        // Fahrenheit is the label shown before any change.
        assertEquals("Fahrenheit", unit.getText().toString());

        activity.findViewById(R.id.temperature_layout).performClick();
        // Item 0 of the unit dialog is Celsius, and the label must show it at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Celsius", unit.getText().toString());
        CheckBox current = activity.findViewById(R.id.use_current_location);
        assertTrue(current.isChecked());
        // Clicking the row's layout, not the box itself, toggles current location off.
        activity.findViewById(R.id.use_current_location_layout).performClick();
        assertFalse(current.isChecked());

        activity.findViewById(R.id.settings_done).performClick();
        assertTrue(activity.isFinishing());
        // Done writes 0 for Celsius and 0 for the unchecked current location, while the loop id
        // and the city order stay as seeded.
        assertEquals(0, SmartDockSettings.getInt(mResolver, "bedsidedock_weather_temperature_unit"));
        assertEquals(0, SmartDockSettings.getInt(mResolver, "bedsidedock_weather_current_location"));
        assertEquals("loop", SmartDockSettings.getString(mResolver, "bedsidedock_weather_forcast_uuid"));
        assertEquals("[Oslo, Paris]", storedCities().toString());
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        assertEquals("com.motorola.smartmode.weather.UPDATE_WEATHER_CLIENT_UI",
                sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void shuffledDeletedAndAddedCitiesAreStoredInTheNewOrder() throws Exception {
        saveCities("Oslo", "Paris", "Rome");
        WeatherSettingsActivity activity = open();
        ViewGroup list = activity.findViewById(R.id.settings_locations);

        // drag Rome by its handle onto the first row
        View handle = ((ViewGroup) list.getChildAt(2)).getChildAt(0);
        // The drop point is in the handle's own coordinates: the first row's top plus one, minus
        // the third row's top and the handle's top within its row. For example, with 50-pixel rows
        // and the handle at 0, it is 0 + 1 - 100 - 0 = -99, just inside the first row.
        float dropY = list.getChildAt(0).getTop() + 1 - list.getChildAt(2).getTop() - handle.getTop();
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp; the down at (1, 1) and the up at dropY are all the drag
        // needed to move Rome to index 0.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, dropY, 0));
        assertEquals("Rome", rowText(list, 0));

        // delete Oslo, now the second row, through the screen's own dialog
        ((ViewGroup) list.getChildAt(1)).getChildAt(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list only shrinks to two rows once the main looper is idled after the confirm.
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getChildCount());

        // a city picked afterwards is added below them
        ContentValues lyon = new ContentValues();
        // Lyon's forecast row is inserted first so that the result below can name a real
        // forecast_id.
        lyon.put("location_code", "code:Lyon");
        lyon.put("city", "Lyon");
        lyon.put("forecast_json", "{}");
        lyon.put("last_update", 1L);
        long lyonId = ContentUris.parseId(mResolver.insert(Weather.Forecast.CONTENT_URI, lyon));
        activity.findViewById(R.id.settings_add).performClick();
        // The intent the add button started comes back with RESULT_OK and Lyon's code, city and
        // forecast id, and the screen appends Lyon below the rows already there.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("location_code", "code:Lyon")
                        .putExtra("city", "Lyon").putExtra("forecast_id", lyonId));

        activity.findViewById(R.id.settings_done).performClick();
        assertEquals("[Rome, Paris, Lyon]", storedCities().toString());
        // Forecasts were 3 seeded plus Lyon, which makes 4, and deleting Oslo leaves 3, so the
        // delete also removed Oslo's forecast row.
        Cursor forecasts = mResolver.query(Weather.Forecast.CONTENT_URI, null, null, null, null);
        assertEquals(3, forecasts.getCount());
        forecasts.close();
    }
}
