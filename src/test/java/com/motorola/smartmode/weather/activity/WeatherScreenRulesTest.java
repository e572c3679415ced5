/*
 * Checks rules of the weather screens against rows written into the weather provider through the
 * Cities helper. setUp installs the host and calls Cities.forgetStatics, so the static preferences
 * and looper and the async executor start fresh for each test's application. Tests that open
 * WeatherActivity, WeatherSettingsActivity or ReorderActivity poll with Cities.waitFor until their
 * loaders have delivered, then drive the views and read them back. snowCard and shownTimes flatten
 * a card into strings for comparison. The search test points the weather.server property at a
 * closed local port and runs Host.install again in a finally block.
 */
package com.motorola.smartmode.weather.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.utils.QueryUtils;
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** The rules the weather screens rest on: units, the tabs, the city cap, the stored order, error paths. */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreenRulesTest {
    private Application mApp;

    @Before
    public void setUp() {
        Host.install();
        // forgetStatics runs before any preference or provider access, so the statics bind to this
        // test's application.
        Cities.forgetStatics();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Forecasts are kept in Celsius; cards convert to Fahrenheit when it is chosen. */
    @Test
    public void cardsShowTemperaturesInTheChosenUnit() {
        // With the default unit the card shows the stored Celsius values, joined with '|' in the
        // order snowCard reads them.
        assertEquals("-3|High -1°|Low -8°|Feels like -7°|0°|-6°", snowCard());
        // The value "1" of unit_list_preference selects Fahrenheit for the next card.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("unit_list_preference", "1").commit();
        // -3 °C is 26.6 °F, shown truncated as the code converts
        assertEquals("27|High 31°|Low 18°|Feels like 20°|32°|22°", snowCard());
    }

    /**
     * Binds item 2 of the binder's data into a freshly created card; tomorrow is the first child
     * of the card's forecast row.
     */
    private String snowCard() {
        WeatherCardBinderTest binder =
                new WeatherCardBinderTest(mApp, new WeatherUtil.WeatherWidgetInfo());
        View card = binder.createCard();
        binder.bind(2, card);
        WeatherCardBinder.WeatherCardHolder h = WeatherScreensTest.holder(card);
        View tomorrow = h.forecast.getChildAt(0);
        return h.currentTemp.getText() + "|" + h.high.getText() + "|" + h.low.getText() + "|"
                + h.realtemp.getText() + "|"
                + ((TextView) tomorrow.findViewById(R.id.forecast_segment_temperature_high)).getText()
                + "|"
                + ((TextView) tomorrow.findViewById(R.id.forecast_segment_temperature_low)).getText();
    }

    /** Switching tabs shows only the new tab's segments, none left over from the other. */
    @Test
    public void eachTabShowsOnlyItsOwnSegments() throws Exception {
        // One city at order 0, with a forecast fetched through Cities.store.
        Cities.store(mApp, "cityId:20001", 0);
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        final WeatherViewPager pager = weather.findViewById(R.id.pager);
        // The pager gets its adapter only once the loader delivers, so waitFor polls until then.
        Cities.waitFor(() -> pager.getAdapter() != null);
        WeatherCardBinder.WeatherCardHolder h = WeatherScreensTest.holder(pager, 0);
        String days = shownTimes(h);
        // The tab title toggles between the daily and hourly segment sets, and one second of
        // idling lets the switch finish.
        h.panelTabTitle.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String hours = shownTimes(h);
        // The hourly tab shows more visible segments than the daily one, which is how the two are
        // told apart.
        assertTrue(hours.split(",").length > days.split(",").length);
        h.panelTabTitle.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Toggling back and then again reproduces the exact strings, so no segment of one tab
        // stays visible on the other.
        assertEquals(days, shownTimes(h));
        h.panelTabTitle.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(hours, shownTimes(h));
    }

    /** A forecast without temperatures or links shows its card, both tabs and the details link. */
    @Test
    public void aForecastWithoutTemperaturesOrLinksIsShown() throws Exception {
        // One day with a single segment named 06 and no temperatures, an empty second day, and no
        // link fields anywhere.
        Cities.insert(mApp, "bare", "Bare", 0, "{\"TEXT_CITY\":\"Bare\",\"INT_WEATHER_ICON\":1,\"ARRAY_DAYFORECAST\":["
                + "{\"ARRAY_SEGMENTFORECAST\":[{\"TEXT_SEGMENTNAME\":\"06\"}]},{}]}");
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        final WeatherViewPager pager = weather.findViewById(R.id.pager);
        Cities.waitFor(() -> pager.getAdapter() != null);
        WeatherCardBinder.WeatherCardHolder h = WeatherScreensTest.holder(pager, 0);
        // moreDetail is clicked on both tabs, and both clicks must complete without throwing.
        h.moreDetail.performClick();
        h.panelTabTitle.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        h.moreDetail.performClick();
        // A segment with no temperature shows 0°.
        assertEquals("0°", ((TextView) h.forecast.getChildAt(0)
                .findViewById(R.id.forecast_segment_temperature_high)).getText().toString());
    }

    /** A day without hourly forecasts shows no segments on the hourly tab, not the daily ones. */
    @Test
    public void aDayWithoutHoursShowsNoSegmentsOnItsTab() throws Exception {
        // Both days are empty objects, so there are no hourly segments at all.
        Cities.insert(mApp, "bare", "Bare", 0,
                "{\"TEXT_CITY\":\"Bare\",\"INT_WEATHER_ICON\":1,\"ARRAY_DAYFORECAST\":[{},{}]}");
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        final WeatherViewPager pager = weather.findViewById(R.id.pager);
        Cities.waitFor(() -> pager.getAdapter() != null);
        WeatherCardBinder.WeatherCardHolder h = WeatherScreensTest.holder(pager, 0);
        assertTrue(shownTimes(h).length() > 0);
        h.panelTabTitle.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The hourly tab shows nothing rather than leaving the daily segments visible.
        assertEquals("", shownTimes(h));
    }

    /**
     * Joins with commas the time text of each visible segment and skips hidden ones, so an empty
     * string means none is shown.
     */
    private static String shownTimes(WeatherCardBinder.WeatherCardHolder h) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < h.forecast.getChildCount(); i++) {
            View segment = h.forecast.getChildAt(i);
            if (segment.getVisibility() == View.VISIBLE) {
                b.append(b.length() == 0 ? "" : ",").append(
                        ((TextView) segment.findViewById(R.id.forecast_segment_time)).getText());
            }
        }
        return b.toString();
    }

    /** No city is added past max_number_of_cities; the current location does not count. */
    @Test
    public void noCityIsAddedPastTheCap() throws Exception {
        // The current location (null order) plus max-1 ordered cities; the list waits for max-1
        // entries because the current location is not listed as a city.
        int max = mApp.getResources().getInteger(R.integer.max_number_of_cities);
        Cities.insert(mApp, "here", "Here", null, "{}");
        for (int i = 0; i < max - 1; i++) {
            Cities.insert(mApp, "code" + i, "City " + i, i, "{}");
        }
        WeatherSettingsActivity settings =
                Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        final PreferenceCategory cities = (PreferenceCategory) settings.findPreference("location_list");
        Cities.waitFor(() -> cities.getPreferenceCount() == max - 1);
        ShadowActivity shadow = shadowOf(settings);
        shadow.clickMenuItem(R.id.action_add_location);
        // Below the cap, the add action starts the location search for result.
        assertNotNull(shadow.getNextStartedActivityForResult());

        // The max-th ordered city reaches the cap, so the add action starts nothing and shows a
        // toast that contains max.
        Cities.insert(mApp, "last", "City last", max - 1, "{}");
        Cities.waitFor(() -> cities.getPreferenceCount() == max);
        shadow.clickMenuItem(R.id.action_add_location);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals("You can add up to " + max + " cities.", ShadowToast.getTextOfLatestToast());
    }

    /** After a drop the listed cities are numbered in list order; the current location stays first. */
    @Test
    public void theOrderWrittenAfterADrop() throws Exception {
        // Here is the current location (null order); A, B and C have orders 0, 1 and 2.
        Cities.insert(mApp, "here", "Here", null, "{}");
        Cities.insert(mApp, "a", "A", 0, "{}");
        Cities.insert(mApp, "b", "B", 1, "{}");
        Cities.insert(mApp, "c", "C", 2, "{}");
        ActivityController<ReorderActivity> controller =
                Robolectric.buildActivity(ReorderActivity.class).setup();
        final ReorderActivity reorder = controller.get();
        // The reorder list has three rows, because it does not include the current location.
        Cities.waitFor(() -> reorder.getListAdapter().getCount() == 3);
        ((TouchInterceptor.DropListener) reorder.getListAdapter()).drop(2, 0);
        // The provider is read only after pause and stop.
        controller.pause().stop();

        // The ordered cities now follow list order, and the current location keeps its null order.
        assertEquals("C,A,B", Cities.list(mApp, "display_order IS NOT NULL"));
        assertEquals("Here", Cities.list(mApp, "display_order IS NULL"));
        // queryData returns the current location first and then the ordered cities.
        Cursor shown = QueryUtils.queryData(mApp);
        StringBuilder order = new StringBuilder();
        while (shown.moveToNext()) {
            order.append(shown.getString(shown.getColumnIndexOrThrow("city")));
        }
        shown.close();
        assertEquals("HereCAB", order.toString());
    }

    /** A search the server does not answer shows the warning and no results. */
    @Test
    public void aFailedSearchShowsItsWarning() throws Exception {
        // Port 0 binds a free loopback port, and closing the socket leaves a port with no
        // listener, so the search's connection fails.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("weather.server", "http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort());
        try {
            AddLocationActivity add = Robolectric.buildActivity(AddLocationActivity.class,
                    new Intent(Intent.ACTION_INSERT, Weather.Forecast.CONTENT_URI)).setup().get();
            ((EditText) add.findViewById(R.id.location_search_text)).setText("Lon");
            add.findViewById(R.id.location_search_button).performClick();
            // The failure is reported from another thread, so the error dialog is polled for
            // instead of read at once.
            Cities.waitFor(() -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && "The city search failed. Try again later."
                        .equals(shadowOf(dialog).getMessage().toString());
            });
            assertEquals("Results (0)",
                    ((TextView) add.findViewById(R.id.location_results)).getText().toString());
        } finally {
            // Host.install runs again even when an assertion above fails.
            Host.install();
        }
    }

    /** With no city the weather screen opens settings; coming back from them closes it. */
    @Test
    public void withoutCitiesTheWeatherScreenOpensSettingsThenCloses() throws Exception {
        // No city is stored, so on start the screen starts WeatherSettingsActivity for result.
        final WeatherActivity weather =
                Robolectric.buildActivity(WeatherActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(weather);
        // peek leaves the intent queued, so getNextStartedActivityForResult below still returns
        // it.
        Cities.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(WeatherSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // A cancelled result with no data makes the weather screen finish.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(weather.isFinishing());
    }
}
