/*
 * Robolectric tests that drive the bedside dock activity as a user would: alarm and date lines,
 * the music controls or the hosted music widget, dimming after idle and waking on touch, the
 * overflow menu's exit and settings entries, the weather carousel, night mode from light readings
 * and the sleep timer's request for music audio focus. open builds the activity and drains its
 * loopers; text, tap, menu and choose act on the screen and settings. Settings and provider rows
 * that the dock reads at start are written before open.
 */
package com.motorola.smartmode.bedsidedock;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.DeskDockSettingsActivity;
import com.motorola.smartmode.common.MusicAppWidgetHostView;
import com.motorola.smartmode.host.DockStation;
import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.host.LightSensor;
import com.motorola.smartmode.host.MusicWidgetApp;
import com.motorola.smartmode.providers.SmartDockSettings;
import com.motorola.smartmode.services.weather.WeatherSettingsActivity;
import com.motorola.smartmode.services.weather.provider.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older bedside dock screen and its settings, used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class BedsideDockTest {

    /**
     * mDbLooper is idled before the main looper, so anything queued on it has run before the main
     * queue is drained; the controller is returned so each test can end by driving pause, stop and
     * destroy.
     */
    static ActivityController<BedsideDock> open() {
        Host.install();
        ActivityController<BedsideDock> controller =
                Robolectric.buildActivity(BedsideDock.class).setup();
        shadowOf(controller.get().mDbLooper).idle();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper by one second after the click, so work the click delays by up to
     * that long has run.
     */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Opens the overflow popup, then triggers the item by id on the most recent popup's menu, as
     * choosing it would.
     */
    static void menu(BedsideDock dock, int item) {
        dock.findViewById(R.id.overflow_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void bedsideScreenShowsTheNightAndPlaysMusic() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putString(resolver, Settings.System.NEXT_ALARM_FORMATTED, "Tue 7:00 AM ");
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();

        // The stored alarm text ends in a space; the screen shows it trimmed.
        assertEquals("Tue 7:00 AM", text(dock, R.id.next_alarm));
        assertTrue(text(dock, R.id.date_month).length() > 0);
        // no city yet: the weather carousel asks for one
        assertEquals(dock.getString(R.string.default_city), text(dock, R.id.txt_add_city));

        // the music button brings the transport controls; play, then the next song
        tap(dock, R.id.btn_music);
        // The music button shows the transport panel; the first tap on music_pause starts the
        // first song and music_next moves to the one after.
        assertEquals(View.VISIBLE, dock.findViewById(R.id.view_music_control).getVisibility());
        tap(dock, R.id.music_pause);
        assertEquals("Morning Light", text(dock, R.id.playing_music_title));
        tap(dock, R.id.music_next);
        assertEquals("Harbour Lines", text(dock, R.id.playing_music_title));

        // left alone for 30 s the dimmed clock shows; a touch on the curtain wakes the screen
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        // 31 s is one second past the 30 s idle time, so the inactive clock has replaced the
        // active screen.
        assertEquals(View.VISIBLE, dock.findViewById(R.id.screen_inactive).getVisibility());
        assertEquals(View.GONE, dock.findViewById(R.id.screen_active).getVisibility());
        // A single ACTION_DOWN on the curtain is enough to wake; no ACTION_UP is sent.
        dock.findViewById(R.id.Dim_Curtain).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, dock.findViewById(R.id.screen_active).getVisibility());

        menu(dock, R.id.menu_exit);
        // Exit starts the home screen and finishes the dock.
        Intent home = shadowOf(dock).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(dock.isFinishing());
        // Every test ends by taking the activity through to destroy.
        controller.pause().stop().destroy();
    }

    @Test
    public void musicBarHostsTheMusicAppWidgetInsteadOfTheControls() {
        // The widget app is installed before open, so it is present when the dock builds its music
        // bar.
        MusicWidgetApp.install();
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();
        ViewGroup bar = (ViewGroup) dock.findViewById(R.id.layout_musicbar);
        // With the widget present, the bar's first child is the widget host, the music button is
        // INVISIBLE and the control panel GONE.
        MusicAppWidgetHostView widget = (MusicAppWidgetHostView) bar.getChildAt(0);
        assertEquals(MusicWidgetApp.PROVIDER, widget.getAppWidgetInfo().provider);
        assertTrue(widget.getChildAt(0) instanceof LinearLayout);
        assertEquals(View.INVISIBLE, dock.findViewById(R.id.btn_music).getVisibility());
        assertEquals(View.GONE, dock.findViewById(R.id.view_music_control).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsMenuOpensBedsideSettingsThatStoreTheChoices() {
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();
        // Settings starts an activity; the test builds DeskDockSettingsActivity from that intent,
        // so the page shown is whichever fragment the intent names.
        menu(dock, R.id.menu_settings);
        Intent intent = shadowOf(dock).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(DeskDockSettingsActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        BedsideDockSettings page = null;
        // page stays null if no bedside fragment is attached, and the choose calls below would
        // then throw NullPointerException.
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof BedsideDockSettings) {
                page = (BedsideDockSettings) f;
            }
        }
        ContentResolver resolver = settings.getContentResolver();

        // Choices are the entries' string values; the sleep timer is stored as the int 1800000 ms,
        // which is 30 minutes.
        choose(page, "sleep_timer", "1800000");
        assertEquals(1800000, SmartDockSettings.getInt(resolver,
                "bedsidedock_settings_sleep_timer", 0));
        choose(page, "silent_mode", "vibrate");
        // The silent-mode choice lands in the AudioManager ringer mode, not in the settings store.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE,
                ((AudioManager) settings.getSystemService(Activity.AUDIO_SERVICE)).getRingerMode());
        choose(page, "wallpaper_select", "1");
        assertEquals(1, SmartDockSettings.getInt(resolver, "bedsidedock_wallpaper_select", 0));

        Preference weather = page.findPreference("weather_settings");
        // onPreferenceTreeClick is called directly instead of tapping a row; the weather settings
        // activity must carry dock_mode set to the bedside mode.
        page.onPreferenceTreeClick(page.getPreferenceScreen(), weather);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(WeatherSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SmartDockSettings.DOCK_MODE_BEDSIDE, next.getIntExtra("dock_mode", 0));
        controller.pause().stop().destroy();
    }

    @Test
    public void weatherCarouselShowsEachSavedCityInFahrenheitWhileNoUnitIsStored() {
        // Host.install comes first here because the cities are inserted before open builds the
        // dock.
        Host.install();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        city(resolver, "Oslo", "Snow", -5, 22);
        city(resolver, "Lisbon", "Cloudy", 20, 7);
        // Loop 7 matches the Location rows that city writes; current location 0 makes Oslo, the
        // first city saved, show first.
        SmartDockSettings.putString(resolver, "bedsidedock_weather_forcast_uuid", "7");
        SmartDockSettings.putInt(resolver, "bedsidedock_weather_current_location", 0);
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();

        assertEquals("Oslo", text(dock, R.id.txt_city));
        // Celsius is shown in Fahrenheit: -5 times 9/5 plus 32 is 23, and Lisbon's 20 below is 68.
        assertEquals("23°", text(dock, R.id.txt_tempetature));
        // Each tap moves to the next saved city and wraps from the last back to the first, as the
        // return to Oslo shows.
        tap(dock, R.id.weathergroupview);
        assertEquals("Lisbon", text(dock, R.id.txt_city));
        assertEquals("68°", text(dock, R.id.txt_tempetature));
        // a forecast without the daylight flag shows the day icon
        assertEquals(R.drawable.ic_weather_partlycloudy, shadowOf(((ImageView) dock.findViewById(
                R.id.icon_condition)).getDrawable()).getCreatedFromResId());
        tap(dock, R.id.weathergroupview);
        assertEquals("Oslo", text(dock, R.id.txt_city));
        controller.pause().stop().destroy();
    }

    /** A city saved for the bedside dock (loop 7) with its forecast, temperatures in Celsius. */
    private static void city(ContentResolver resolver, String name, String sky, int temp, int icon) {
        // The Forecast row is inserted first because the Location row needs its id; high and low
        // are temp + 3 and temp - 4, so Oslo gets -2 and -9.
        ContentValues forecast = new ContentValues();
        forecast.put(Weather.Forecast.LOCATION_CODE, name);
        forecast.put(Weather.Forecast.CITY, name);
        forecast.put(Weather.Forecast.LAST_UPDATE, System.currentTimeMillis());
        forecast.put(Weather.Forecast.FORECAST_JSON, "{\"TEXT_CITY\":\"" + name
                + "\",\"TEXT_WEATHER_DESCRIPTION\":\"" + sky + "\",\"INT_TEMP\":" + temp
                + ",\"INT_TEMP_HIGH\":" + (temp + 3) + ",\"INT_TEMP_LOW\":" + (temp - 4)
                + ",\"INT_WEATHER_ICON\":" + icon + "}");
        Uri row = resolver.insert(Weather.Forecast.CONTENT_URI, forecast);
        ContentValues location = new ContentValues();
        location.put(Weather.Location.LOOP_ID, "7");
        // ContentUris.parseId reads the id at the end of the URI returned by the insert.
        location.put(Weather.Location.FORECAST_ID, ContentUris.parseId(row));
        resolver.insert(Weather.Location.CONTENT_URI, location);
    }

    @Test
    public void nightModeTurnsOnAtFiveLuxOffAtTenWithTheStoredOrDefaultBrightness()
            throws Exception {
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();
        ContentResolver resolver = dock.getContentResolver();

        // 3 lux is below five, so night mode turns on and its flag reads 1.
        light(3);
        assertEquals(1, SmartDockSettings.getInt(resolver, NIGHT, 0));
        // no night brightness stored: 41 of 200
        assertEquals(41 / 200f, dock.getWindow().getAttributes().screenBrightness, 0.001f);
        // 7 lux lies between the two thresholds, so night mode stays on.
        light(7);
        assertEquals(1, SmartDockSettings.getInt(resolver, NIGHT, 0));
        // 12 lux is above ten, so night mode turns off.
        light(12);
        assertEquals(0, SmartDockSettings.getInt(resolver, NIGHT, 0));

        // Stored brightness 100 gives 100 / 200 = 0.5 at the next dark reading.
        SmartDockSettings.putInt(resolver, "bedsidedock_night_mode_brightness", 100);
        light(0);
        assertEquals(0.5f, dock.getWindow().getAttributes().screenBrightness, 0.001f);
        controller.pause().stop().destroy();
    }

    /**
     * Settings key of the night-mode flag that the assertions above read.
     */
    private static final String NIGHT = "bedsidedock_is_in_night_mode_brightness";

    /** A light reading, then one round of the dock's 3 s light check (a timer of its own). */
    private static void light(float lux) throws InterruptedException {
        LightSensor.shine(lux);
        // Real time is slept because looper time does not move that timer; 3.5 s leaves 0.5 s past
        // the 3 s period, and the 10 ms idle then runs what the check queued on the main looper.
        Thread.sleep(3500);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    @Test
    public void sleepTimerTakesTheMusicFocusOnlyAfterTheChosenTime() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();
        AudioManager audio = (AudioManager) dock.getSystemService(Context.AUDIO_SERVICE);
        // no sleep timer stored: going dark takes nothing
        touchClock(dock);
        // Two hours dark with no timer stored bring no focus request.
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        // The screen is woken so the next round of dimming starts afresh.
        dock.findViewById(R.id.Dim_Curtain).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        // 1200000 ms is 20 minutes: after 19 there is still no request, after 21 in all the music
        // stream's focus has been requested.
        SmartDockSettings.putInt(resolver, "bedsidedock_settings_sleep_timer", 1200000);
        touchClock(dock);
        ShadowLooper.idleMainLooper(19, TimeUnit.MINUTES);
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
        controller.pause().stop().destroy();
    }

    @Test
    public void undockingWhileDarkCancelsTheSleepTimer() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        SmartDockSettings.putInt(resolver, "bedsidedock_settings_sleep_timer", 1200000);
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();
        touchClock(dock);
        // Undocking while dark finishes the dock.
        DockStation.dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);
        ShadowLooper.idleMainLooper();
        assertTrue(dock.isFinishing());
        controller.pause().stop().destroy();
        // 21 minutes pass the 20 minute timer after destroy; no focus request shows that the timer
        // did not fire.
        ShadowLooper.idleMainLooper(21, TimeUnit.MINUTES);
        AudioManager audio = (AudioManager) dock.getSystemService(Context.AUDIO_SERVICE);
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
    }

    /**
     * A touch on the clock frame dims the screen at once; asserting it here makes the timing that
     * follows start from a known dark screen.
     */
    private static void touchClock(BedsideDock dock) {
        dock.findViewById(R.id.clockframe_layout).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, dock.findViewById(R.id.screen_inactive).getVisibility());
    }

    /** Picks a value in a list setting, as its dialog does. */
    static void choose(BedsideDockSettings page, String key, String value) {
        ListPreference list = (ListPreference) page.findPreference(key);
        // Runs the list's change listener as its dialog would and stores the value only if it
        // returns true, so a refused choice leaves the list unchanged; a list without a listener
        // throws NullPointerException here.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }
}
