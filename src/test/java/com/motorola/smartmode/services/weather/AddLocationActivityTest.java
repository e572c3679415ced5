/*
 * Robolectric tests of the weather location search screen. A search runs on the MyLooper worker
 * looper and hands its results back to the main looper, so settle idles both. The first test goes
 * from the settings' add button through a search and a pick, and checks the saved forecast row,
 * the result intent and the city shown in settings. The second test pauses the worker so queued
 * work waits while the screen is left, and then runs it.
 */
package com.motorola.smartmode.services.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.providers.SmartDockSettings;
import com.motorola.smartmode.services.weather.provider.Weather;
import com.motorola.smartmode.weather.utils.MyLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A city searched on the weather server, picked, and handed back to the settings. */
@RunWith(RobolectricTestRunner.class)
public class AddLocationActivityTest {

    private static void settle() {
        // The worker is idled before the main looper, so results posted from the worker to the
        // main looper are delivered in the same call.
        shadowOf(MyLooper.singleton()).idle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickedCityComesBackToTheSettingsWithItsForecast() throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        // The settings screen is opened in bedside dock mode.
        WeatherSettingsActivity settings = Robolectric.buildActivity(WeatherSettingsActivity.class,
                new Intent(app, WeatherSettingsActivity.class)
                        .putExtra("dock_mode", SmartDockSettings.DOCK_MODE_BEDSIDE))
                .setup().get();
        settings.findViewById(R.id.settings_add).performClick();
        // The add button starts the search screen for a result, and that request's intent is
        // reused to build it.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();

        AddLocationActivity add = Robolectric.buildActivity(AddLocationActivity.class, request.intent)
                .setup().get();
        ((EditText) add.findViewById(R.id.addlocation_term)).setText("Par");
        add.findViewById(R.id.addlocation_search).performClick();
        settle();
        ListView list = add.getListView();
        // The search for "Par" gives one row, shown as "Paris, France".
        assertEquals(1, list.getCount());
        assertEquals("Paris, France", ((TextView) list.getChildAt(0)).getText().toString());

        // Tapping the row saves the forecast on the worker and finishes the screen with RESULT_OK.
        shadowOf(list).performItemClick(0);
        settle();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent picked = shadowOf(add).getResultIntent();
        assertEquals("Paris", picked.getStringExtra("city"));
        // Nothing else inserted a forecast, so the first row is the one just saved, and its id and
        // code must match the result extras.
        Cursor c = app.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] { "_id", "location_code" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(c.getLong(0), picked.getLongExtra("forecast_id", 0));
        assertEquals(picked.getStringExtra("location_code"), c.getString(1));
        c.close();

        // Handing the result back adds the city as the first entry of the locations list, with the
        // name as the row's second child.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, picked);
        ViewGroup cities = settings.findViewById(R.id.settings_locations);
        assertEquals("Paris", ((TextView) ((ViewGroup) cities.getChildAt(0)).getChildAt(1)).getText());
    }

    /** Work the screen queued on the worker looper runs only after the user has left it. */
    @Test
    @Config(qualifiers = "de")
    public void leavingBeforeTheQueuedSaveOrRetryRunsSavesNothing() throws Exception {
        Host.install();
        Looper worker = MyLooper.singleton();
        ActivityController<AddLocationActivity> controller =
                Robolectric.buildActivity(AddLocationActivity.class).setup();
        AddLocationActivity add = controller.get();
        ((EditText) add.findViewById(R.id.addlocation_term)).setText("Par");
        add.findViewById(R.id.addlocation_search).performClick();
        settle();
        // While paused, the worker runs nothing until it is idled explicitly. The finally block
        // unpauses it because MyLooper.singleton is shared across tests.
        shadowOf(worker).pause();
        try {
            // a city tapped, its progress cancelled and the screen left before the save runs
            shadowOf(add.getListView()).performItemClick(0);
            // Cancelling the progress dialog happens before the queued save gets a chance to run.
            ShadowDialog.getLatestDialog().cancel();
            controller.pause().stop().destroy();
            shadowOf(worker).idle();
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(Weather.Forecast.CONTENT_URI, null, null, null, null);
            // The save runs only after destroy and stores no forecast row.
            assertEquals(0, c.getCount());
            c.close();

            // "Munich" matches no German name; the screen is left before the English retry runs
            controller = Robolectric.buildActivity(AddLocationActivity.class).setup();
            ((EditText) controller.get().findViewById(R.id.addlocation_term)).setText("Munich");
            controller.get().findViewById(R.id.addlocation_search).performClick();
            // The first worker idle runs the German search, and the main idle then queues the
            // English retry.
            shadowOf(worker).idle();
            ShadowLooper.idleMainLooper();
            controller.pause().stop().destroy();
            // No assertion follows: the test passes as long as running the retry after the screen
            // is destroyed throws nothing.
            shadowOf(worker).idle();
        } finally {
            shadowOf(worker).unPause();
        }
    }
}
