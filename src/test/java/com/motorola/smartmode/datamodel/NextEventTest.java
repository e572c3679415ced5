/*
 * Robolectric tests of the line the bedside page shows for the next calendar event. Events are
 * inserted through the calendar content provider under a single calendar made in setUp.
 * nextEventLine opens a dock, waits until the line leaves its placeholder text, records it and
 * closes the dock, so each call loads afresh from everything inserted so far. The second test puts
 * the package's code on Robolectric's clock so Dock.pass can bring a timed event into the 12-hour
 * window while the dock stays open.
 */
package com.motorola.smartmode.datamodel;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.Dock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

/**
 * The next event the bedside page shows: a timed event in progress or starting within 12 hours,
 * the earliest first, before an all-day event; declined events left out when the dock hides them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class NextEventTest {
    private static final long HOUR = DateUtils.HOUR_IN_MILLIS;
    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Captured once per test instance, so all events in a test are placed relative to the same
     * instant.
     */
    private final long mNow = System.currentTimeMillis();

    @After
    public void tearDown() {
        Dock.closeAll();
    }

    private void event(String title, long start, long end, boolean allDay, boolean declined) {
        ContentValues event = new ContentValues();
        // Events are filed under calendar id 1, and setUp inserts exactly one calendar.
        event.put("calendar_id", 1);
        event.put("title", title);
        event.put("dtstart", start);
        event.put("dtend", end);
        event.put("allDay", allDay ? 1 : 0);
        // Events that are not declined get attendee status 0.
        event.put("selfAttendeeStatus", declined
                ? CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED : 0);
        mApp.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    /** Opens a dock, which loads the next event afresh, and returns the line it shows. */
    private static String nextEventLine() throws Exception {
        final Dock dock = Dock.open();
        final TextView line = (TextView) dock.find(R.id.bedside_next_event_text);
        Dock.waitFor(() -> !line.getText().toString().equals("No upcoming events"));
        String shown = line.getText().toString();
        // Closing here makes the next call open a new dock, which loads the events again.
        Dock.closeAll();
        return shown;
    }

    @Before
    public void setUp() {
        Dock.newProcess();
        ContentValues calendar = new ContentValues();
        calendar.put("calendar_displayName", "Home");
        mApp.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
    }

    @Test
    public void choosesTimedBeforeAllDayEarliestFirstAndHidesDeclined() throws Exception {
        // Late show starts 13 h away, beyond the 12-hour window, and Finished ended an hour ago,
        // so neither counts and the all-day Holiday is shown.
        event("Late show", mNow + 13 * HOUR, mNow + 14 * HOUR, false, false);
        event("Finished", mNow - 2 * HOUR, mNow - HOUR, false, false);
        // Midnight UTC of the current day. For example, mNow = 3 * 86400000 + 5000 gives
        // 259200000.
        long utcDay = mNow - mNow % DateUtils.DAY_IN_MILLIS;
        event("Holiday", utcDay, utcDay + DateUtils.DAY_IN_MILLIS, true, false);
        // All-day lines are formatted in UTC and show the date, one space, then the title.
        assertEquals(DateUtils.formatDateTime(mApp, utcDay, DateUtils.FORMAT_UTC) + " Holiday",
                nextEventLine());

        event("Meeting", mNow + 2 * HOUR, mNow + 3 * HOUR, false, false);
        assertEquals(expected("Meeting", mNow + 2 * HOUR), nextEventLine());
        // Standup began 30 minutes ago and is still running, so its earlier start beats Meeting.
        event("Standup", mNow - HOUR / 2, mNow + HOUR / 2, false, false);
        assertEquals(expected("Standup", mNow - HOUR / 2), nextEventLine());

        event("Skipped", mNow - HOUR, mNow + HOUR, false, true);
        // The declined Skipped event is shown while the flag is off, because it has the earliest
        // start.
        assertEquals(expected("Skipped", mNow - HOUR), nextEventLine());
        // Both the preference file name and the key are the same string, and setting it true hides
        // Skipped, so Standup returns.
        mApp.getSharedPreferences("com.android.calendar_preferences_dock", 0).edit()
                .putBoolean("com.android.calendar_preferences_dock", true).commit();
        assertEquals(expected("Standup", mNow - HOUR / 2), nextEventLine());
    }

    /** While an all-day event shows, a timed event coming within 12 hours takes its place. */
    @Test
    @Config(instrumentedPackages = "com.motorola.smartmode.datamodel") // on Robolectric's clock
    public void aTimedEventComingIntoTheWindowReplacesTheAllDayOne() throws Exception {
        // Read from ShadowSystem so this value matches the clock that the package's code sees.
        long now = ShadowSystem.currentTimeMillis();
        long utcDay = now - now % DateUtils.DAY_IN_MILLIS;
        event("Trip", utcDay, utcDay + 2 * DateUtils.DAY_IN_MILLIS, true, false);
        event("Late show", now + 13 * HOUR, now + 14 * HOUR, false, false);
        final TextView line = (TextView) Dock.open().find(R.id.bedside_next_event_text);
        Dock.waitFor(() -> line.getText().toString().endsWith("Trip"));
        // Two hours later, Late show is 11 h away and inside the window, so it replaces Trip.
        Dock.pass(Duration.ofHours(2));
        Dock.waitFor(() -> line.getText().toString().endsWith("Late show"));
        assertEquals(expected("Late show", now + 13 * HOUR), line.getText().toString());
    }

    private String expected(String title, long start) {
        // Timed lines show the date, two spaces, the time, two spaces and the title.
        return DateUtils.formatDateTime(mApp, start, DateUtils.FORMAT_SHOW_DATE) + "  "
                + DateUtils.formatDateTime(mApp, start, DateUtils.FORMAT_SHOW_TIME) + "  " + title;
    }
}
