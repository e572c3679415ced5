/*
 * Drives each weather screen under Robolectric from the intent the app uses to open it, then
 * checks what the screen shows and what it writes back to the city store. Each test seeds cities
 * through the Cities helper and builds the activity with an ActivityController. It then uses
 * Cities.waitFor to wait for loading that finishes after setup before it asserts. The static
 * helpers at the end find a card's holder through its view tag and click list rows, idling the
 * main looper after each click so posted work has run. setUp runs before each test, installing the
 * Host and clearing Cities' statics so earlier tests leave nothing behind.
 */
package com.motorola.smartmode.weather.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.utils.Preferences;
import com.motorola.smartmode.weather.utils.RunTimeLogger;
import com.motorola.smartmode.weather.utils.WeatherUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.ToIntFunction;


/** One test per weather screen, each started the way the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreensTest {
    /**
     * Location codes the tests store; the assertions expect them to show as London, New York and
     * Tokyo.
     */
    private static final String LONDON = "cityId:20001";
    private static final String NEW_YORK = "cityId:10001";
    private static final String TOKYO = "cityId:30001";

    /**
     * The Robolectric application, fetched again for each test in setUp.
     */
    private Application mApp;

    @Before
    public void setUp() {
        // Host.install and Cities.forgetStatics run before any test stores a city, so each test
        // begins from the same host setup and Cities state.
        Host.install();
        Cities.forgetStatics();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** The dock's weather tile opens a card per city, the current location first. */
    @Test
    public void weatherScreenShowsACardPerCity() throws Exception {
        // The city stored with a null order is expected below to be the first card with the
        // satellite icon shown; the cities with orders 0 and 1 follow it.
        Cities.store(mApp, LONDON, null);
        Cities.store(mApp, NEW_YORK, 0);
        Cities.store(mApp, TOKYO, 1);
        Intent tile = new Intent("com.motorola.smartmode.weather.action.START_WEATHER_APPLICATION");
        // Checks that the tile's action resolves to WeatherActivity, so the test starts the screen
        // the app would start.
        assertEquals(WeatherActivity.class.getName(), Cities.resolve(mApp, tile));

        // setup takes the activity through create, start and resume; the pager's adapter is set
        // later, hence the wait that follows.
        ActivityController<WeatherActivity> controller =
                Robolectric.buildActivity(WeatherActivity.class, tile).setup();
        final WeatherViewPager pager = controller.get().findViewById(R.id.pager);
        Cities.waitFor(() -> pager.getAdapter() != null);
        // Three cities give three pages and three navigation dots, with the first dot's marker
        // visible.
        assertEquals(3, pager.getAdapter().getCount());
        NavFacet dots = controller.get().findViewById(R.id.nav_facet);
        assertEquals(3, dots.getChildCount());
        assertEquals(View.VISIBLE,
                dots.getChildAt(0).findViewById(R.id.page_marker).getVisibility());

        // holder finds the laid-out child whose bound position is 0, not child 0, and fails with
        // an AssertionError if no such card is laid out.
        WeatherCardBinder.WeatherCardHolder here = holder(pager, 0);
        assertEquals("London", here.city.getText().toString());
        assertEquals(View.VISIBLE, here.satelliteIcon.getVisibility());
        assertTrue(here.realtemp.getText().toString().startsWith("Feels like "));
        assertTrue(here.updatedTime.getText().toString().startsWith("Updated "));
        assertEquals(4, here.forecast.getChildCount());
        WeatherCardBinder.WeatherCardHolder next = holder(pager, 1);
        assertEquals("New York", next.city.getText().toString());
        assertEquals(View.GONE, next.satelliteIcon.getVisibility());

        // the hourly tab of the shown card is kept over a restart
        here.panelTabTitle.performClick();
        // Clicking the tab title switches the first card away from its week view, so the saved
        // state must hold false under current_city_show_week; the default of true makes a missing
        // key fail the check.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertFalse(state.getBoolean("current_city_show_week", true));
    }

    /** The dock settings' link opens unit, current location and the city list. */
    @Test
    public void settingsChangeUnitLocationAndCities() throws Exception {
        // New York's id is kept so it can be made the top city before settings open; the delete
        // step below relies on it being top.
        Cities.store(mApp, LONDON, null);
        long newYork = Cities.store(mApp, NEW_YORK, 0);
        Cities.store(mApp, TOKYO, 1);
        WeatherUtil.topCityChanged(mApp, newYork);
        Intent link = new Intent("com.motorola.smartmode.weather.action.START_WEATHER_SETTINGS");
        assertEquals(WeatherSettingsActivity.class.getName(), Cities.resolve(mApp, link));

        ActivityController<WeatherSettingsActivity> controller =
                Robolectric.buildActivity(WeatherSettingsActivity.class, link).setup();
        final WeatherSettingsActivity settings = controller.get();
        final PreferenceCategory cities = (PreferenceCategory) settings.findPreference("location_list");
        // Only two of the three stored cities are expected in the location_list category; the one
        // stored without an order is not among them.
        Cities.waitFor(() -> cities.getPreferenceCount() == 2);
        ListView list = settings.getListView();

        // unit: the list dialog's second entry
        clickRow(list, 0);
        // Row 0 opens the unit list dialog and item 1 is expected to be Fahrenheit; idling the
        // looper lets the choice reach both the summary and the stored preference.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Fahrenheit", settings.findPreference("unit_list_preference").getSummary());
        assertEquals("Fahrenheit", Preferences.getTemperatureUnit(mApp));

        // current location off: its row goes when the screen is left
        clickRow(list, 1);
        // Pausing the screen is what removes the current location row, so the test waits for the
        // store to hold no is_current_location=1 row before resuming.
        controller.pause();
        Cities.waitFor(() -> Cities.list(mApp, "is_current_location=1").isEmpty());
        controller.resume();

        // delete the top city; the next one becomes the top city
        View newYorkRow = list.getChildAt(3);
        // The list's fourth child is expected to be New York's row; this check guards the index
        // before its delete button is clicked.
        assertEquals("New York", ((TextView) newYorkRow.findViewById(R.id.text1)).getText());
        newYorkRow.findViewById(R.id.delete_location).performClick();
        // Confirming the dialog deletes New York; once the category shrinks to one row, Tokyo is
        // both the only city and the one marked current_top.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Cities.waitFor(() -> cities.getPreferenceCount() == 1);
        // Cities.list joins the names of the matching cities with commas, so a single name means
        // exactly one row matched.
        assertEquals("Tokyo", Cities.list(mApp, null));
        assertEquals("Tokyo", Cities.list(mApp, "current_top=1"));
    }

    /** The cities are still listed when settings or reorder come back rotated. */
    @Test
    public void settingsAndReorderKeepTheirCitiesOverARotation() throws Exception {
        // Two cities are inserted directly with empty forecast JSON, so this test depends only on
        // the lists being filled and not on any forecast.
        Cities.insert(mApp, "a", "A", 0, "{}");
        Cities.insert(mApp, "b", "B", 1, "{}");
        ActivityController<WeatherSettingsActivity> settings =
                Robolectric.buildActivity(WeatherSettingsActivity.class).setup();
        Cities.waitFor(() -> cityCount(settings.get()) == 2);
        // shownAfterRotation reads the count at the moment the recreated activity resumes, so 2
        // means the cities were kept over the rotation without waiting for a reload.
        assertEquals(2, shownAfterRotation(settings, a -> cityCount((WeatherSettingsActivity) a)));

        ActivityController<ReorderActivity> reorder =
                Robolectric.buildActivity(ReorderActivity.class).setup();
        Cities.waitFor(() -> reorder.get().getListAdapter().getCount() == 2);
        assertEquals(2, shownAfterRotation(reorder,
                a -> ((ReorderActivity) a).getListAdapter().getCount()));
    }

    /** Rotates the screen and returns the count shown when it resumes, before any reload. */
    private int shownAfterRotation(ActivityController<?> controller, ToIntFunction<Activity> count) {
        // A one-element array lets the anonymous callback write the count; -1 is returned if no
        // activity resumed during recreate.
        final int[] shown = { -1 };
        Resumed resumed = new Resumed() {
            @Override
            public void onActivityResumed(Activity activity) {
                shown[0] = count.applyAsInt(activity);
            }
        };
        // The callback is registered only around recreate, so it records the new instance's resume
        // and no other.
        mApp.registerActivityLifecycleCallbacks(resumed);
        controller.recreate();
        mApp.unregisterActivityLifecycleCallbacks(resumed);
        return shown[0];
    }

    /**
     * Number of rows in the settings screen's location_list category.
     */
    private static int cityCount(WeatherSettingsActivity settings) {
        return ((PreferenceCategory) settings.findPreference("location_list")).getPreferenceCount();
    }

    /** Lifecycle callbacks that watch only onActivityResumed. */
    private abstract static class Resumed implements Application.ActivityLifecycleCallbacks {
        /**
         * The empty bodies leave onActivityResumed as the only method a subclass has to supply.
         */
        public void onActivityCreated(Activity activity, Bundle state) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        public void onActivityDestroyed(Activity activity) {}
    }

    /** A city found through the weather server is stored and becomes the top city. */
    @Test
    public void addCityBySearch() throws Exception {
        // New York is stored at order 0, so the city added by search has a city to sort after.
        Cities.store(mApp, NEW_YORK, 0);
        final WeatherSettingsActivity settings =
                Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        // Clicking the menu item only records the intent; the test resolves it and builds
        // AddLocationActivity itself from a copy of it.
        shadowOf(settings).clickMenuItem(R.id.action_add_location);
        Intent insert = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AddLocationActivity.class.getName(), Cities.resolve(mApp, insert));

        final AddLocationActivity add =
                Robolectric.buildActivity(AddLocationActivity.class, new Intent(insert)).setup().get();
        EditText term = add.findViewById(R.id.location_search_text);
        TextView results = add.findViewById(R.id.location_results);
        // A term with no match is expected to give a toast and a zero result count before a
        // matching term is tried.
        term.setText("Atlantis");
        add.findViewById(R.id.location_search_button).performClick();
        Cities.waitFor(() -> "No city found.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Results (0)", results.getText().toString());

        term.setText("Lon");
        add.findViewById(R.id.location_search_button).performClick();
        // The search for Lon is expected to return one result, and clicking that row makes the
        // activity finish with RESULT_OK.
        Cities.waitFor(() -> add.getListAdapter().getCount() == 1);
        assertEquals("Results (1)", results.getText().toString());
        clickRow(add.getListView(), 0);
        Cities.waitFor(add::isFinishing);

        ShadowActivity shadow = shadowOf(add);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result is handed back to settings by hand; settings then stores London, makes it the
        // top city and lists it after New York.
        shadowOf(settings).receiveResult(insert, shadow.getResultCode(), shadow.getResultIntent());
        Cities.waitFor(() -> "London".equals(Cities.list(mApp, "current_top=1")));
        assertEquals("New York,London", Cities.list(mApp, null));
    }

    /** The reorder action lists the cities; a dragged city drops where it is let go. */
    @Test
    public void reorderCitiesByDragging() throws Exception {
        // Stored in the order New York, Tokyo, London, so dragging the first row onto the third
        // should give Tokyo, London, New York.
        Cities.store(mApp, NEW_YORK, 0);
        Cities.store(mApp, TOKYO, 1);
        Cities.store(mApp, LONDON, 2);
        WeatherSettingsActivity settings =
                Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.action_reorder);
        Intent reorder = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ReorderActivity.class.getName(), Cities.resolve(mApp, reorder));

        ActivityController<ReorderActivity> controller =
                Robolectric.buildActivity(ReorderActivity.class, new Intent(reorder)).setup();
        final ListView list = controller.get().getListView();
        Cities.waitFor(() -> list.getChildCount() == 3);

        // x is the list's horizontal middle; from and to are the vertical centres of the first and
        // third rows.
        float x = list.getWidth() / 2f;
        float from = center(list.getChildAt(0));
        float to = center(list.getChildAt(2));
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        // Holding the touch longer than the tap and long-press timeouts, plus 50 ms, lets the drag
        // start before the move arrives.
        ShadowLooper.idleMainLooper(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50,
                java.util.concurrent.TimeUnit.MILLISECONDS);
        long now = SystemClock.uptimeMillis();
        // The move and up events keep the down time; dropping at the third row's centre puts New
        // York last.
        list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, x, to, 0));

        assertEquals("Tokyo", list.getItemAtPosition(0).toString());
        assertEquals("London", list.getItemAtPosition(1).toString());
        assertEquals("New York", list.getItemAtPosition(2).toString());
        // The new order is checked in the store only after pause and stop, which are expected to
        // write it.
        controller.pause().stop();
        assertEquals("Tokyo,London,New York", Cities.list(mApp, null));
    }

    /** With the TEST_FORECASTS extra the cards come from raw/test_forecasts. */
    @Test
    public void testForecastsFillTheCards() throws Exception {
        // Only one city is stored, yet with the extra the pager is expected to hold three cards.
        Cities.store(mApp, NEW_YORK, 0);
        Intent intent = new Intent(mApp, WeatherActivity.class)
                .putExtra("com.motorola.smartmode.weather.extra.TEST_FORECASTS", true);
        final WeatherViewPager pager = Robolectric.buildActivity(WeatherActivity.class, intent)
                .setup().get().findViewById(R.id.pager);
        Cities.waitFor(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());

        StringBuilder shown = new StringBuilder();
        // Only laid-out children are read, in reverse child order; the expected string names two
        // cards, the first with the satellite icon shown.
        for (int i = pager.getChildCount() - 1; i >= 0; i--) {
            WeatherCardBinder.WeatherCardHolder h = holder(pager.getChildAt(i));
            shown.append(h.city.getText()).append(h.satelliteIcon.getVisibility() == View.VISIBLE
                    ? " (here);" : ";");
        }
        assertEquals("Test Sunny (here);Test Rain;", shown.toString());
    }

    /** A broadcast to the registered RunTimeLogger switches a log category on and off. */
    @Test
    public void runTimeLoggerSwitchesDebugLogging() {
        // The broadcast is addressed to RunTimeLogger by component; value 1 for the
        // WeatherActivity2 extra turns that category on and 0 turns it off, each after the main
        // looper has run the receiver.
        Intent on = new Intent().setComponent(new ComponentName(mApp, RunTimeLogger.class))
                .putExtra("WeatherActivity2", 1);
        mApp.sendBroadcast(on);
        ShadowLooper.idleMainLooper();
        assertTrue(RunTimeLogger.isEnabled("WeatherActivity2"));

        mApp.sendBroadcast(new Intent(on).putExtra("WeatherActivity2", 0));
        ShadowLooper.idleMainLooper();
        assertFalse(RunTimeLogger.isEnabled("WeatherActivity2"));
    }

    /**
     * Each card view carries its holder as the tag stored under R.id.weatherCard.
     */
    static WeatherCardBinder.WeatherCardHolder holder(View card) {
        return (WeatherCardBinder.WeatherCardHolder) card.getTag(R.id.weatherCard);
    }

    static WeatherCardBinder.WeatherCardHolder holder(WeatherViewPager pager, int pos) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (holder(pager.getChildAt(i)).pos == pos) {
                return holder(pager.getChildAt(i));
            }
        }
        // Reached only when no laid-out child is bound to the requested position.
        throw new AssertionError("no card " + pos);
    }

    static void clickRow(ListView list, int position) {
        // performItemClick needs the row view, so the position must be one currently laid out; the
        // looper idle afterwards runs whatever the click posted.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static float center(View row) {
        // Vertical centre of a row in list coordinates, used as the touch y.
        return row.getTop() + row.getHeight() / 2f;
    }
}
