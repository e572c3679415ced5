/*
 * Tests the office page agenda of the desk dock: a ViewPager whose item is a day offset from
 * today, with back, forward and today buttons, a title naming the shown day and a list of that
 * day's events. setUp resets the DataModel singleton and the fragment's static current page by
 * reflection and inserts a new calendar that addEvent files events under. Each test opens the dock
 * through OfficeAppsTest.openOfficePage, waits with Dock.waitFor for events to load, then reads
 * the page found by shownPage. Further tests cover all-day events west and east of UTC, a
 * broadcast that loads named days into the data model, and a weather update still being read when
 * the dock is destroyed.
 */
package com.motorola.smartmode.speakerphonedock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.CalendarManager;
import com.motorola.smartmode.common.DeskDock;
import com.motorola.smartmode.common.Dock;
import com.motorola.smartmode.datamodel.DataModel;
import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.providers.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

/** The office page's agenda, a day a page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class OfficeAgendaTest {
    private Application mApp;
    private long mCalendarId;

    @Before
    public void setUp() throws Exception {
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
        // each test is a new process: no calendar data model, agenda on its first page
        Field model = DataModel.class.getDeclaredField("sInstance");
        model.setAccessible(true);
        model.set(null, null);
        // mCurrentPage is static, so it outlives a destroyed dock; the second test relies on that
        // to reopen on page 8, which is why it is zeroed here.
        Field page = OfficeAgendaFragment.class.getDeclaredField("mCurrentPage");
        page.setAccessible(true);
        page.set(null, 0);
        // setUp inserts a new calendar with only a display name, and the all-day test calls it
        // again so that each time zone gets its own calendar.
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        mCalendarId = ContentUris.parseId(mApp.getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, calendar));
    }

    @Test
    public void agendaPagesByDayWithButtonsAndSwipeAndATapOpensTheEvent() throws Exception {
        long now = System.currentTimeMillis();
        // Standup began ten minutes ago and ends ten minutes from now, or one millisecond before
        // tomorrow's midnight if that comes first. For example, at 23:55 it ends at 23:59:59.999
        // instead of 00:05.
        long standup = addEvent("Standup", now - 10 * 60000,
                Math.min(now + 10 * 60000, dayStart(1) - 1)); // in progress, ends today
        // Review runs from 10:00 to 11:00 tomorrow, 10 * 3,600,000 ms after that day's midnight.
        addEvent("Review", dayStart(1) + 10 * 3600000, dayStart(1) + 11 * 3600000);
        ActivityController<DeskDock> dock = OfficeAppsTest.openOfficePage();
        View agenda = dock.get().findViewById(R.id.office_agenda);
        // The events appear after the dock opens, so the title checks wait until the first listed
        // event is Standup.
        Dock.waitFor(() -> "Standup".equals(shownTitle(agenda)));
        assertEquals(dayTitle(0), text(agenda, R.id.calendar_event_name));
        // The today button is hidden on page 0 and visible on any later page.
        assertEquals(View.GONE, agenda.findViewById(R.id.today_button).getVisibility());

        ListView list = shownList(agenda);
        // Tapping the first row must start a VIEW intent whose data is the event URI built from
        // the id addEvent returned.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, standup),
                open.getData());

        agenda.findViewById(R.id.forward_button).performClick();
        // After each button click the main looper is idled before checking; the swipe below is
        // checked without that step.
        ShadowLooper.idleMainLooper();
        assertEquals(dayTitle(1), text(agenda, R.id.calendar_event_name));
        assertEquals("Review", shownTitle(agenda));
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.today_button).getVisibility());

        Dock.swipeLeft((ViewPager) agenda.findViewById(R.id.agenda_pager));
        assertEquals(dayTitle(2), text(agenda, R.id.calendar_event_name));
        // Day 2 has no events, so the shown page's no_event view is visible.
        assertEquals(View.VISIBLE, shownPage(agenda).findViewById(R.id.no_event).getVisibility());

        agenda.findViewById(R.id.back_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(dayTitle(1), text(agenda, R.id.calendar_event_name));
        assertEquals("Review", shownTitle(agenda));

        // Today jumps straight back from page 1 to page 0.
        agenda.findViewById(R.id.today_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(dayTitle(0), text(agenda, R.id.calendar_event_name));
        assertEquals("Standup", shownTitle(agenda));
    }

    /**
     * The page shown is the day shown: back stops at today, a page in a later week loads that
     * week's events, and a reopened dock pages on from the day it kept.
     */
    @Test
    public void thePageShownIsTheDayShown() throws Exception {
        addEvent("Offsite", dayStart(8) + 9 * 3600000, dayStart(8) + 17 * 3600000);
        ActivityController<DeskDock> dock = OfficeAppsTest.openOfficePage();
        View agenda = dock.get().findViewById(R.id.office_agenda);
        ViewPager pager = (ViewPager) agenda.findViewById(R.id.agenda_pager);
        // Back on page 0 does nothing: the item stays 0 and the title still names today.
        agenda.findViewById(R.id.back_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(dayTitle(0), text(agenda, R.id.calendar_event_name));

        // setCurrentItem(8) jumps there directly. The title must follow at once, while the event
        // list needs the wait below.
        pager.setCurrentItem(8);
        ShadowLooper.idleMainLooper();
        assertEquals(dayTitle(8), text(agenda, R.id.calendar_event_name));
        Dock.waitFor(() -> "Offsite".equals(shownTitle(agenda)));
        assertEquals("Offsite", shownTitle(agenda));

        // The dock is torn down fully. The reopened one must start from page 8, kept in the static
        // field, and swiping on from there reaches day 9.
        dock.pause().stop().destroy();
        ActivityController<DeskDock> again = OfficeAppsTest.openOfficePage();
        View reopened = again.get().findViewById(R.id.office_agenda);
        ViewPager pages = (ViewPager) reopened.findViewById(R.id.agenda_pager);
        assertEquals(8, pages.getCurrentItem());
        assertEquals(dayTitle(8), text(reopened, R.id.calendar_event_name));
        Dock.swipeLeft(pages);
        assertEquals(dayTitle(9), text(reopened, R.id.calendar_event_name));
    }

    /** An all-day event is listed on its own day alone, west of UTC and east of it. */
    @Test
    public void anAllDayEventShowsOnItsOwnDay() throws Exception {
        // The default zone is saved and restored in finally, since TimeZone.setDefault changes it
        // for the whole JVM and for the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        try {
            for (String id : new String[] { "America/Chicago", "Asia/Tokyo" }) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // setUp runs again for each zone to reset the model and the page and add a
                // calendar, because @Before ran only once for this method.
                setUp();
                // the calendar keeps an all-day event at UTC midnight of its day
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                // Tomorrow's local year, month and day are set on a cleared UTC calendar, which
                // gives UTC midnight of that date. In Tokyo (UTC+9) that instant is 09:00 local
                // tomorrow; in Chicago it is 18:00 or 19:00 local today, the case where the event
                // could land on the wrong day.
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utc.clear();
                utc.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                        tomorrow.get(Calendar.DAY_OF_MONTH));
                ContentValues event = new ContentValues();
                event.put(CalendarContract.Events.CALENDAR_ID, mCalendarId);
                event.put(CalendarContract.Events.TITLE, "Holiday");
                event.put(CalendarContract.Events.ALL_DAY, 1);
                event.put(CalendarContract.Events.DTSTART, utc.getTimeInMillis());
                // The event lasts exactly 86,400,000 ms, one UTC day.
                event.put(CalendarContract.Events.DTEND, utc.getTimeInMillis() + 86400000);
                mApp.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);

                ActivityController<DeskDock> dock = OfficeAppsTest.openOfficePage();
                View agenda = dock.get().findViewById(R.id.office_agenda);
                // In either zone, forward to tomorrow must show Holiday and back to today must
                // show no event; the zone id is the assertion message.
                agenda.findViewById(R.id.forward_button).performClick();
                Dock.waitFor(() -> "Holiday".equals(shownTitle(agenda)));
                assertEquals(id, "Holiday", shownTitle(agenda));
                agenda.findViewById(R.id.back_button).performClick();
                ShadowLooper.idleMainLooper();
                assertEquals(id, null, shownTitle(agenda));
                dock.pause().stop().destroy();
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A broadcast asking for the events of given days loads those days. */
    @Test
    public void aLoadSpecificEventsBroadcastLoadsTheDaysItNames() throws Exception {
        OfficeAppsTest.openOfficePage();
        addEvent("Offsite", dayStart(15) + 10 * 3600000, dayStart(15) + 11 * 3600000);
        // With start 14 and 10 days, the range counts from day 14 through day 23 as dayStart
        // counts, so it holds the day-15 event. The wait ends once exactly one event is listed.
        mApp.sendBroadcast(new Intent("com.motorola.smartmode.datamodel.LOAD_SPECIFIC_EVENTS")
                .putExtra("eventsStartDay", 14).putExtra("eventsDays", 10));
        DataModel model = DataModel.getInstance(mApp);
        Dock.waitFor(() -> model.getSpecifiedDaysEvents() != null
                && model.getSpecifiedDaysEvents().size() == 1);
        assertEquals(1, model.getSpecifiedDaysEvents().size());
        assertEquals("Offsite", model.getSpecifiedDaysEvents().get(0).title);
    }

    /** A weather update still being read when the dock closes ends without a crash. */
    @Test
    public void weatherReadAsTheDockClosesEndsCleanly() throws Exception {
        ActivityController<DeskDock> dock = OfficeAppsTest.openOfficePage();
        Object office = ReflectionHelpers.getField(dock.get(), "mOfficeFragment");
        // The fragment's lock and weather handler are private, so they are reached by reflection.
        Handler weather = ReflectionHelpers.getField(office, "mWeatherHandler");
        Throwable[] crash = new Throwable[1];
        // An exception on any other thread is stored in crash[0] rather than ending the run; the
        // handler is cleared in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // the update's read of the forecasts is still under way when the dock closes
            synchronized (ReflectionHelpers.getField(office, "mLock")) {
                // Holding the fragment's mLock keeps the update's read blocked while the broadcast
                // is delivered and the dock destroyed. Leaving the block lets the read go on after
                // the dock is gone.
                mApp.sendBroadcast(
                        new Intent("com.motorola.smartmode.weather.UPDATE_TOP_FORECASTS"));
                ShadowLooper.idleMainLooper();
                dock.pause().stop().destroy();
            }
            // Waits up to 500 × 10 ms = 5 s for either a recorded crash or a message with what 10
            // on the weather handler; no crash may have been recorded by then.
            for (int i = 0; i < 500 && crash[0] == null && !weather.hasMessages(10); i++) {
                Thread.sleep(10);
            }
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /**
     * Inserts a timed event in the setUp calendar and returns its row id, from which the first
     * test builds the URI the tap must open.
     */
    private long addEvent(String title, long start, long end) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, mCalendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, end);
        Uri uri = mApp.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        return ContentUris.parseId(uri);
    }

    /**
     * Local midnight of the day that many days after today. Calendar.add rolls over month and
     * year, so 8 days after the 28th lands in the next month.
     */
    private static long dayStart(int daysAfterToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, daysAfterToday);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private String dayTitle(int daysAfterToday) {
        // The agenda title is expected to be CalendarManager's formatted date for the offset, in
        // upper case.
        return CalendarManager.formatDate(mApp, daysAfterToday).toUpperCase();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The agenda page laid out for the pager's current item. */
    private static View shownPage(View agenda) {
        ViewPager pager = (ViewPager) agenda.findViewById(R.id.agenda_pager);
        // Each attached page is matched by its left edge against the current item times the pager
        // width. For example, item 8 in a 640-pixel pager is the child whose left is 5120.
        int left = pager.getCurrentItem() * pager.getWidth();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == left) {
                return pager.getChildAt(i);
            }
        }
        // No child at that edge means the pager has not laid out its current item.
        throw new AssertionError("no page at " + left);
    }

    private static ListView shownList(View agenda) {
        return (ListView) shownPage(agenda).findViewById(R.id.agenda_date_layout_list);
    }

    /** The title of the first event the shown page lists, or null when it shows none. */
    private static String shownTitle(View agenda) {
        View page = shownPage(agenda);
        ListView list = shownList(agenda);
        // A visible no_event view, a missing adapter and an empty adapter all count as showing no
        // event.
        if (page.findViewById(R.id.no_event).getVisibility() == View.VISIBLE
                || list.getAdapter() == null || list.getAdapter().isEmpty()) {
            return null;
        }
        // String.valueOf turns a null title into the text "null" rather than returning null.
        return String.valueOf(((Event) list.getAdapter().getItem(0)).title);
    }
}
