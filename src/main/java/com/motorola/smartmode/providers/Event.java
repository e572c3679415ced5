/*
 * Represents one calendar instance as a plain mutable record and fills lists of such records from
 * the platform calendar provider. loadEvents queries the Instances table for a span of whole days.
 * When a boolean in a private preferences file is set, it first asks getDeclinedEventIds for the
 * ids of declined events in visible calendars and skips every instance whose event id is among
 * them. Each remaining row becomes a new Event appended to the caller's list, and every cursor
 * opened here is closed in a finally block.
 */
package com.motorola.smartmode.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;

import java.util.ArrayList;

/**
 * Fields map one-to-one onto the Instances columns copied in loadEvents, with no validation or
 * normalizing on the way in.
 */
public class Event implements Cloneable {
    public int id = 0;
    public CharSequence title = null;
    public CharSequence location = null;
    public boolean allDay = false;
    /**
     * Julian day numbers from START_DAY and END_DAY, so an event within one day has equal values.
     */
    public int startDay = 0;
    public int endDay = 0;
    /**
     * Minutes after local midnight from START_MINUTE and END_MINUTE, for example 570 for 9:30.
     */
    public int startTime = 0;
    public int endTime = 0;

    /**
     * Instance begin and end in UTC epoch milliseconds, read from BEGIN and END.
     */
    public long startMillis = 0;

    public long endMillis = 0;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // The superclass call only enforces the Cloneable check and its result is dropped; a fresh
        // Event receives each field, with the title and location references shared rather than
        // copied.
        super.clone();
        Event newEvent = new Event();
        newEvent.id = id;
        newEvent.title = title;
        newEvent.location = location;
        newEvent.allDay = allDay;
        newEvent.startDay = startDay;
        newEvent.endDay = endDay;
        newEvent.startTime = startTime;
        newEvent.endTime = endTime;
        newEvent.startMillis = startMillis;
        newEvent.endMillis = endMillis;
        return newEvent;
    }

    /**
     * Sets every field to the value its initializer already gives, so the result matches a plain
     * new Event.
     */
    public static final Event newInstance() {
        Event event = new Event();
        event.title = null;
        event.location = null;
        event.allDay = false;
        event.startDay = 0;
        event.endDay = 0;
        event.startTime = 0;
        event.endTime = 0;
        event.startMillis = 0;
        event.endMillis = 0;
        event.id = 0;

        return event;
    }

    /**
     * Returns the ids of declined events whose calendar is visible; any exception ends the scan
     * and returns what was collected up to that point.
     */
    private static ArrayList<Integer> getDeclinedEventIds(Context context) {
        ArrayList<Integer> declinedEventsList = new ArrayList<Integer>();
        Cursor eventCursor = null;
        Cursor calendarCursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            String declined_selection = Events.SELF_ATTENDEE_STATUS + "=" +
                Attendees.ATTENDEE_STATUS_DECLINED;

            eventCursor = contentResolver
                .query(Events.CONTENT_URI, null, declined_selection, null, null);
            calendarCursor = contentResolver
                .query(Calendars.CONTENT_URI, null, Calendars.VISIBLE + " = 1", null,
                    null);

            int id_column = eventCursor.getColumnIndexOrThrow(Events._ID);
            int calendarId_column = eventCursor.getColumnIndexOrThrow(Instances.CALENDAR_ID);

            if (eventCursor != null) {
                if (calendarCursor != null) {
                    calendarCursor.moveToFirst();
                }

                // Calendar ids are read starting at the first row; with no visible calendar this
                // read throws, and the catch returns the still empty list.
                int calendarIdColumn = calendarCursor.getColumnIndexOrThrow(Calendars._ID);
                ArrayList<Integer> displayCalendars = new ArrayList<Integer>();
                do {
                    displayCalendars.add(calendarCursor.getInt(calendarIdColumn));
                } while (calendarCursor.moveToNext());

                if (eventCursor.getCount() != 0) {
                    eventCursor.moveToFirst();
                    do {
                        // Linear search over the visible calendar ids, so declined events in
                        // hidden calendars stay out of the result.
                        if (displayCalendars.contains(eventCursor.getInt(calendarId_column))) {
                            declinedEventsList.add(eventCursor.getInt(id_column));
                        }
                    } while (eventCursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            return declinedEventsList;
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
            if (calendarCursor != null) {
                calendarCursor.close();
            }
        }

        return declinedEventsList;
    }

    /**
     * Appends to values without clearing it, and returns early with values untouched when the
     * provider gives no cursor or no rows.
     */
    public static void loadEvents(Context context, ArrayList<Event> values, long dayTime, int days) {
        ArrayList<Integer> declinedEventsList = new ArrayList<Integer>();
        SharedPreferences remindersPrefs = context.getSharedPreferences(
                "com.android.calendar_preferences_dock", Context.MODE_PRIVATE);
        // The flag defaults to false; the declined list then stays empty and no instance is
        // filtered.
        boolean declinedHiddenInDocks = remindersPrefs.getBoolean(
            "com.android.calendar_preferences_dock", false);

        if (declinedHiddenInDocks) {
            declinedEventsList = getDeclinedEventIds(context);
        }

        final ContentResolver resolver = context.getContentResolver();

        // The window ends days whole days after dayTime, so days 3 adds 259,200,000 ms; the
        // multiplication is done in long because DAY_IN_MILLIS is a long.
        long endTime = dayTime + DateUtils.DAY_IN_MILLIS * days;

        Cursor instancesCursor = Instances
                .query(resolver, null, dayTime, endTime);

        if (instancesCursor == null)
            return;

        int count = instancesCursor.getCount();
        if (count <= 0) {
            instancesCursor.close();
            return;
        }

        try {
            final int eventId = instancesCursor.getColumnIndex(Instances.EVENT_ID);
            final int titleColumn = instancesCursor.getColumnIndex(Instances.TITLE);
            final int locationColumn = instancesCursor.getColumnIndex(Instances.EVENT_LOCATION);
            final int allDayColumn = instancesCursor.getColumnIndex(Instances.ALL_DAY);
            final int startDayColumn = instancesCursor.getColumnIndex(Instances.START_DAY);
            final int endDayColumn = instancesCursor.getColumnIndex(Instances.END_DAY);
            final int startTimeColumn = instancesCursor.getColumnIndex(Instances.START_MINUTE);
            final int endTimeColumn = instancesCursor.getColumnIndex(Instances.END_MINUTE);
            final int startMillisColumn = instancesCursor.getColumnIndex(Instances.BEGIN);
            final int endMillisColumn = instancesCursor.getColumnIndex(Instances.END);
            while (instancesCursor.moveToNext()) {

                // Matching on event id drops every occurrence of a declined recurring event within
                // the window.
                if (declinedEventsList.contains(instancesCursor.getInt(eventId))) {
                    continue;
                }

                Event event = newInstance();
                event.id = instancesCursor.getInt(eventId);
                event.title = instancesCursor.getString(titleColumn);
                event.location = instancesCursor.getString(locationColumn);
                // The provider stores the all-day flag as an integer, so only 1 counts as true.
                event.allDay = instancesCursor.getInt(allDayColumn) == 1;
                event.startDay = instancesCursor.getInt(startDayColumn);
                event.endDay = instancesCursor.getInt(endDayColumn);
                event.startTime = instancesCursor.getInt(startTimeColumn);
                event.endTime = instancesCursor.getInt(endTimeColumn);
                event.startMillis = instancesCursor.getLong(startMillisColumn);
                event.endMillis = instancesCursor.getLong(endMillisColumn);

                values.add(event);
            }
        } finally {
            instancesCursor.close();
        }
    }
}
