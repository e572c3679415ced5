/*
 * Robolectric tests of the bedside page opened through Dock, one per feature: clock and idle
 * dimming, 24-hour time, next alarm and next calendar event, the weather tile and its layout,
 * speaking time and weather on a long press, the music bar, night brightness, keeping the screen
 * on while charging, the sleep timer, the first-start tutorial and closing on undock. Each test
 * begins with Dock.newProcess and ends with Dock.closeAll; data the page reads at start is written
 * before Dock.open, and Dock.pass or Dock.waitFor lets time or background work move on.
 */
package com.motorola.smartmode.bedsidedock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.DigitalClockResourceManager;
import com.motorola.smartmode.common.Dock;
import com.motorola.smartmode.common.DockTutorialActivity;
import com.motorola.smartmode.common.MusicAppWidgetHostView;
import com.motorola.smartmode.host.Battery;
import com.motorola.smartmode.host.DockStation;
import com.motorola.smartmode.host.LightSensor;
import com.motorola.smartmode.host.MusicWidgetApp;
import com.motorola.smartmode.weather.provider.Weather;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** One test per feature of the bedside page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class BedsidePageTest {
    /**
     * The application whose content resolver, preferences and record of started activities every
     * test uses.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Dock.newProcess();
    }

    @After
    public void tearDown() {
        Dock.closeAll();
    }

    /** Waits out a minute's last 2 s, so the clock shows the minute and hour read after opening. */
    private static void awayFromMinuteEnd() throws InterruptedException {
        // Polls every 100 ms while the second is 58 or 59, so the minute cannot roll over between
        // opening the dock and reading the calendar for the expected digit.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
            Thread.sleep(100);
        }
    }

    private static String text(Dock dock, int id) {
        return ((TextView) dock.find(id)).getText().toString();
    }

    /** The clock shows the time and date; 30 s idle shows the inactive clock; a tap wakes. */
    @Test
    public void clockDimsAfterIdleAndWakesOnTap() throws Exception {
        awayFromMinuteEnd();
        Dock dock = Dock.open();
        // Read after opening; the minute's units digit picks the expected image of digit set 0, so
        // minute 37 expects the image at index 7.
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        View clock = dock.find(R.id.digital_clock);
        assertEquals(DigitalClockResourceManager.getImageClockDigitals(0)[minute % 10],
                shadowOf(((ImageView) clock.findViewById(R.id.el_m2)).getDrawable()).getCreatedFromResId());
        assertTrue(((TextView) clock.findViewById(R.id.date)).getText().length() > 0);

        // 25 s is still short of the 30 s idle time, so the inactive clock stays GONE; the next 5
        // s reach it.
        Dock.pass(Duration.ofSeconds(25));
        assertEquals(View.GONE, dock.find(R.id.screen_inactive).getVisibility());
        Dock.pass(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, dock.find(R.id.screen_inactive).getVisibility());
        assertEquals(View.GONE, dock.find(R.id.screen_active).getVisibility());

        // A click on the inactive layer wakes the page, swapping the two layers back.
        dock.find(R.id.screen_inactive).performClick();
        assertEquals(View.GONE, dock.find(R.id.screen_inactive).getVisibility());
        assertEquals(View.VISIBLE, dock.find(R.id.screen_active).getVisibility());
    }

    /** With 24-hour time set, the clock shows the hour of the day and no AM/PM. */
    @Test
    public void clockFollowsTheTwentyFourHourSetting() throws Exception {
        // Written before open, so the clock reads 24-hour time from the start.
        Settings.System.putString(mApp.getContentResolver(), Settings.System.TIME_12_24, "24");
        awayFromMinuteEnd();
        View clock = Dock.open().find(R.id.digital_clock);
        // HOUR_OF_DAY runs from 0 to 23, so at 15 o'clock el_h2 must show digit 5; AM/PM is
        // INVISIBLE rather than GONE.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(DigitalClockResourceManager.getImageClockDigitals(0)[hour % 10],
                shadowOf(((ImageView) clock.findViewById(R.id.el_h2)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.el_amcaps).getVisibility());
    }

    /** The next alarm from the system setting; a tap opens the alarm clock. */
    @Test
    public void nextAlarmShownAndOpensAlarmClock() {
        Settings.System.putString(mApp.getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED, "Thu 7:00 AM");
        Dock dock = Dock.open();
        assertEquals("Thu 7:00 AM", text(dock, R.id.bedside_next_alarm_text));

        // Tapping the alarm line starts the desk clock's AlarmClock component by its explicit
        // name.
        dock.find(R.id.bedside_next_alarm).performClick();
        assertEquals(new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock"),
                shadowOf(mApp).getNextStartedActivity().getComponent());
    }

    /** Adds a calendar with the given events to the calendar provider, as the calendar app does. */
    private void addCalendarWith(ContentValues... events) {
        // The calendar is inserted first; each event then gets calendar_id 1, which relies on the
        // new calendar taking id 1.
        ContentValues calendar = new ContentValues();
        calendar.put("calendar_displayName", "Home");
        mApp.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        for (ContentValues event : events) {
            event.put("calendar_id", 1);
            mApp.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        }
    }

    /** The next calendar event from the calendar; a tap opens the calendar. */
    @Test
    public void nextEventShownAndOpensCalendar() throws Exception {
        long now = System.currentTimeMillis();
        ContentValues event = new ContentValues();
        event.put("title", "Dentist");
        // The event runs from one to two hours ahead, so it is the next one.
        event.put("dtstart", now + DateUtils.HOUR_IN_MILLIS);
        event.put("dtend", now + 2 * DateUtils.HOUR_IN_MILLIS);
        addCalendarWith(event);

        final Dock dock = Dock.open();
        // The line is filled after the page opens, so the test waits; the title follows two spaces
        // after whatever comes first.
        Dock.waitFor(() -> text(dock, R.id.bedside_next_event_text).endsWith("Dentist"));
        assertTrue(text(dock, R.id.bedside_next_event_text).endsWith("  Dentist"));

        dock.find(R.id.bedside_next_event).performClick();
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.android.calendar.AllInOneActivity", open.getComponent().getClassName());
        // The calendar is opened at the event, whose start is at or after the time the test began.
        assertTrue(open.getLongExtra("beginTime", 0) >= now);
    }

    /** The calendar's hide-declined flag, changed while the dock is away, reaches the line. */
    @Test
    public void nextEventLineFollowsTheHideDeclinedFlagOnResume() throws Exception {
        long now = System.currentTimeMillis();
        String[] titles = { "Vendor pitch", "Team sync" };
        ContentValues[] events = new ContentValues[titles.length];
        for (int i = 0; i < titles.length; i++) {
            events[i] = new ContentValues();
            events[i].put("title", titles[i]);
            // Half-hour steps: the declined pitch runs from 30 to 60 minutes ahead and the
            // accepted sync from 90 to 120.
            events[i].put("dtstart", now + (1 + 2 * i) * DateUtils.HOUR_IN_MILLIS / 2);
            events[i].put("dtend", now + (2 + 2 * i) * DateUtils.HOUR_IN_MILLIS / 2);
            events[i].put(CalendarContract.Events.SELF_ATTENDEE_STATUS, i == 0
                    ? CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
                    : CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        }
        addCalendarWith(events);
        final Dock dock = Dock.open();
        Dock.waitFor(() -> text(dock, R.id.bedside_next_event_text).endsWith("Vendor pitch"));
        // With no hide flag received yet, the declined pitch still shows as the next event.
        assertTrue(text(dock, R.id.bedside_next_event_text).endsWith("  Vendor pitch"));

        // The flag is sent as true, then false; the line must skip the declined pitch for the sync
        // and then bring it back.
        for (boolean hide : new boolean[] { true, false }) {
            mApp.sendBroadcast(new Intent("android.intent.action.HIDE_DECLINED")
                    .putExtra("HIDE_DECLINED", hide));
            ShadowLooper.idleMainLooper();
            // The flag is applied on resume, so after the broadcast is delivered the page is
            // paused and resumed.
            dock.controller.pause().resume();
            final String shown = hide ? "Team sync" : "Vendor pitch";
            Dock.waitFor(() -> text(dock, R.id.bedside_next_event_text).endsWith(shown));
            assertTrue(text(dock, R.id.bedside_next_event_text).endsWith("  " + shown));
        }
    }

    /** Adds the top city to the weather provider as the weather service does, and announces it. */
    private void addTopCity(String json) {
        // current_top 1 marks this row as the top city; the broadcast then tells the page the top
        // forecasts changed.
        ContentValues city = new ContentValues();
        city.put("location_code", "city:1");
        city.put("city", "Chicago");
        city.put("forecast_json", json);
        city.put("last_update", System.currentTimeMillis());
        city.put("last_partial_update", System.currentTimeMillis());
        city.put("current_top", 1);
        mApp.getContentResolver().insert(Weather.Forecast.CONTENT_URI, city);
        mApp.sendBroadcast(new Intent("com.motorola.smartmode.weather.UPDATE_TOP_FORECASTS"));
    }

    /**
     * Temperatures in Celsius, icon code 1 with daylight on.
     */
    private static final String CHICAGO = "{\"TEXT_CITY\":\"Chicago\",\"INT_TEMP\":20,"
            + "\"INT_TEMP_HIGH\":25,\"INT_TEMP_LOW\":12,\"INT_WEATHER_ICON\":1,"
            + "\"BOOL_DAYLIGHT\":true,\"TEXT_WEATHER_DESCRIPTION\":\"Sunny\"}";

    /** The add-city prompt, then the top city in the chosen unit; a tap starts weather. */
    @Test
    public void weatherTileShowsTopCityInChosenUnit() throws Exception {
        // Unit "1" is stored before open; the tile then shows Fahrenheit: 20 becomes 68, 25
        // becomes 77, and 12, which is 53.6, shows as 53.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("unit_list_preference", "1").commit();
        final Dock dock = Dock.open();
        // Before any city exists the temperature reads "--" and the add-city prompt is visible.
        Dock.waitFor(() -> text(dock, R.id.dock_weather_temperature).equals("--"));
        assertEquals(View.VISIBLE, dock.find(R.id.dweather_add_city).getVisibility());

        addTopCity(CHICAGO);
        Dock.waitFor(() -> text(dock, R.id.dock_weather_temperature).equals("68"));
        assertEquals("68", text(dock, R.id.dock_weather_temperature));
        assertEquals("77°", text(dock, R.id.dock_weather_temperature_h_degree));
        assertEquals("53°", text(dock, R.id.dock_weather_temperature_l_degree));
        assertEquals("Chicago", text(dock, R.id.dock_weather_city));
        assertEquals(R.drawable.weather_icon_clear_big, shadowOf(((ImageView) dock.find(R.id.dock_weather_icon))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, dock.find(R.id.dweather_add_city).getVisibility());

        // A tap on the tile starts the weather application by intent action.
        dock.find(R.id.dock_view_weather).performClick();
        assertEquals("com.motorola.smartmode.weather.action.START_WEATHER_APPLICATION",
                shadowOf(mApp).getNextStartedActivity().getAction());
    }

    /** At the start's size the tile leaves room for its low and the date line. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weatherTileLeavesRoomForLowAndDate() throws Exception {
        final Dock dock = Dock.open();
        assertTrue(hasRoom(dock.find(R.id.date)));
        addTopCity(CHICAGO);
        // No unit preference is stored here, so the tile shows the Celsius 20.
        Dock.waitFor(() -> text(dock, R.id.dock_weather_temperature).equals("20"));
        // 100 ms more after the text arrives lets the new layout happen before sizes are read.
        Dock.pass(Duration.ofMillis(100));
        assertTrue(hasRoom(dock.find(R.id.dock_weather_temperature_l_degree)));
        assertTrue(hasRoom(dock.find(R.id.date)));
    }

    /** Whether the view was laid out at least as large as it asks to be. */
    private static boolean hasRoom(View view) {
        // The laid-out size is read first, since measure with UNSPECIFIED overwrites only the
        // measured size; true means nothing was cut off.
        int width = view.getWidth();
        int height = view.getHeight();
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return width >= view.getMeasuredWidth() && height >= view.getMeasuredHeight();
    }

    /** A long press on the dimmed clock reads the time and weather aloud. */
    @Test
    public void longPressReadsTimeAndWeather() throws Exception {
        final Dock dock = Dock.open();
        addTopCity(CHICAGO);
        Dock.waitFor(() -> text(dock, R.id.dock_weather_temperature).equals("20"));
        // A click on the clock dims the page, so the long press goes to the inactive layer.
        dock.find(R.id.clock_layout).performClick();
        // Formatted as the page is expected to speak it, in 12-hour form, at nearly the same
        // moment.
        String time = DateUtils.formatDateTime(mApp, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);

        assertTrue(dock.find(R.id.screen_inactive).performLongClick());
        Dock.pass(Duration.ofMillis(500));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The time, a comma with no space, then the temperature sentence from the top city.
        assertEquals(time + ",Temperature 20 degrees", shadowOf(tts).getLastSpokenText());
    }

    /** The setup prompt opens the dock settings; chosen music apps show as shortcuts. */
    @Test
    public void musicBarShowsPromptThenChosenApps() {
        Dock dock = Dock.open();
        ViewGroup bar = (ViewGroup) dock.find(R.id.bedside_music_bar);
        // With no apps chosen, the bar's only child is the setup prompt, and tapping it starts the
        // dock settings by action.
        assertEquals("Tap to choose music apps",
                ((TextView) bar.getChildAt(0).findViewById(R.id.music_setup)).getText().toString());
        bar.getChildAt(0).performClick();
        assertEquals("com.motorola.smartdock.DESKDOCK_SETTINGS",
                shadowOf(mApp).getNextStartedActivity().getAction());

        // Registers the player activity so the shortcut can resolve its label and component.
        ActivityInfo player = new ActivityInfo();
        player.packageName = "org.example.player";
        player.name = "org.example.player.Player";
        player.nonLocalizedLabel = "Player";
        shadowOf(mApp.getPackageManager()).addOrUpdateActivity(player);
        // google_music false and one component in short form; org.example.player/.Player expands
        // to org.example.player.Player, as the assertion below expects.
        mApp.getSharedPreferences("music_shortcut_shref", Context.MODE_PRIVATE).edit()
                .putBoolean("google_music", false)
                .putString("music_app", "[{\"component\":\"org.example.player/.Player\"}]").commit();
        // After this broadcast the bar's first child is read again, now the shortcut.
        mApp.sendBroadcast(new Intent("com.motorola.smartmode.updateui"));
        ShadowLooper.idleMainLooper();

        View shortcut = bar.getChildAt(0);
        assertEquals("Player",
                ((TextView) shortcut.findViewById(R.id.all_application_title)).getText().toString());
        shortcut.performClick();
        assertEquals(new ComponentName("org.example.player", "org.example.player.Player"),
                shadowOf(mApp).getNextStartedActivity().getComponent());
    }

    /** Tapping the shortcut of a chosen music app that is gone says it cannot open. */
    @Test
    public void musicShortcutOfRemovedAppFailsSafely() {
        mApp.getSharedPreferences("music_shortcut_shref", Context.MODE_PRIVATE).edit()
                .putBoolean("google_music", false)
                .putString("music_app", "[{\"component\":\"org.example.player/.Player\"}]").commit();
        Dock dock = Dock.open();
        // With activity checking on, starting an intent that resolves to no activity throws, since
        // the player was never registered; the page must answer with the fail-to-open toast.
        shadowOf(mApp).checkActivities(true);
        ((ViewGroup) dock.find(R.id.bedside_music_bar)).getChildAt(0).performClick();
        assertEquals(mApp.getString(R.string.msg_fail_open_app), ShadowToast.getTextOfLatestToast());
    }

    /** With the music app that has a widget, the bar hosts its widget in the dock's look. */
    @Test
    public void musicBarHostsTheMusicAppWidget() throws Exception {
        MusicWidgetApp.install();
        Dock dock = Dock.open();
        final ViewGroup bar = (ViewGroup) dock.find(R.id.bedside_music_bar);
        // The widget is attached after open, so the test waits for the bar to get a child.
        Dock.waitFor(() -> bar.getChildCount() > 0);
        MusicAppWidgetHostView widget = (MusicAppWidgetHostView) bar.getChildAt(0);
        assertEquals(MusicWidgetApp.PROVIDER, widget.getAppWidgetInfo().provider);
        ViewGroup panel = (ViewGroup) widget.getChildAt(0);
        // The dock's look: no panel background, and the third child drawn with the dock's music
        // button.
        assertNull(panel.getBackground());
        assertEquals(R.drawable.dock_music_button,
                shadowOf(panel.getChildAt(2).getBackground()).getCreatedFromResId());
    }

    /** Darkness dims the window to night brightness; light brings it back. */
    @Test
    public void nightModeFollowsLightSensor() throws Exception {
        final Dock dock = Dock.open();
        LightSensor.shine(2);
        // 2 lux must set exactly 0.01; the exact float comparison works because the same literal
        // is compared.
        Dock.waitFor(() -> dock.activity.getWindow().getAttributes().screenBrightness == 0.01f);
        assertEquals(0.01f, dock.activity.getWindow().getAttributes().screenBrightness, 0);

        LightSensor.shine(50);
        // 50 lux must move brightness off 0.01, to any other value.
        Dock.waitFor(() -> dock.activity.getWindow().getAttributes().screenBrightness != 0.01f);
        assertTrue(dock.activity.getWindow().getAttributes().screenBrightness != 0.01f);
    }

    /** The screen stays on while the phone charges, and not once it is unplugged. */
    @Test
    public void screenKeptOnWhileCharging() {
        Dock dock = Dock.open();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((dock.activity.getWindow().getAttributes().flags & keepOn) != 0);
        // Plugged state 0 means unplugged, so the flag is cleared; plugging into USB sets it
        // again.
        Battery.plug(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, dock.activity.getWindow().getAttributes().flags & keepOn);
        Battery.plug(BatteryManager.BATTERY_PLUGGED_USB);
        ShadowLooper.idleMainLooper();
        assertTrue((dock.activity.getWindow().getAttributes().flags & keepOn) != 0);
    }

    /** Once the page dims, the sleep timer takes the music's audio focus after its time. */
    @Test
    public void sleepTimerStopsMusicAfterChosenTime() {
        // 90 s stored in the page's own preferences before open.
        mApp.getSharedPreferences("BedsideSharedPref", Context.MODE_PRIVATE).edit()
                .putInt(BedsideFragment.KEY_SLEEP_TIMER_VAL, 90 * 1000).commit();
        Dock dock = Dock.open();
        // The click dims the page, which starts the timer.
        dock.find(R.id.clock_layout).performClick();
        ShadowAudioManager audio = shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE));

        // 80 s is short of the 90 s timer; 10 s more reach it and music focus is requested with
        // AUDIOFOCUS_GAIN.
        Dock.pass(Duration.ofSeconds(80));
        assertNull(audio.getLastAudioFocusRequest());
        Dock.pass(Duration.ofSeconds(10));
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
    }

    /** The tutorial shows on the first start only and closes with its button. */
    @Test
    public void tutorialOnFirstStartOnly() {
        Dock dock = Dock.open();
        // The first open starts the tutorial, and its button finishes it.
        Intent tutorial = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DockTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        DockTutorialActivity shown =
                Robolectric.buildActivity(DockTutorialActivity.class, tutorial).setup().get();
        shown.findViewById(R.id.btn_getstarted).performClick();
        assertTrue(shown.isFinishing());

        // Opened again in the same test, the dock starts nothing, so the first start is
        // remembered.
        Dock.open();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * Sets the dock state, then idles the main looper so the dock event is delivered.
     */
    private static void dock(int state) {
        DockStation.dock(state);
        ShadowLooper.idleMainLooper();
    }

    /** Undocking closes a dock the dock started, but not one later opened by hand. */
    @Test
    public void undockClosesDockStartedByDock() {
        // The phone is docked before open, so this page counts as started by the dock; undocking
        // finishes it.
        dock(Intent.EXTRA_DOCK_STATE_DESK);
        Dock docked = Dock.open();
        assertFalse(docked.activity.isFinishing());
        dock(Intent.EXTRA_DOCK_STATE_UNDOCKED);
        assertTrue(docked.activity.isFinishing());

        // Opened after undocking, this page counts as opened by hand and stays open.
        Dock byHand = Dock.open();
        assertFalse(byHand.activity.isFinishing());
    }
}
