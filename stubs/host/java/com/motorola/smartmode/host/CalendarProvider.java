/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which the host
 * lacks. It keeps calendars and single (non-repeating) events in an in-memory SQLite database,
 * stores one instance row per event as the calendar does, and answers the dock's queries:
 * instances between two times (Instances.query), events (declined ones) and calendars (visible
 * ones). Rows are put in through insert, as the calendar app does; each change is announced to
 * the observers of content://com.android.calendar.
 */
package com.motorola.smartmode.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {
    private static final int INSTANCES_WHEN = 1;
    private static final int EVENTS = 2;
    private static final int CALENDARS = 3;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // Only these three URIs are matched, so any other, such as a single event by id or the
        // reminders and attendees tables, throws IllegalArgumentException here, where the calendar
        // provider serves it.
        mMatcher.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
        mMatcher.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        mMatcher.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, "
                + "visible INTEGER NOT NULL DEFAULT 1)");
        mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER NOT NULL, "
                + "title TEXT, eventLocation TEXT, dtstart INTEGER NOT NULL, dtend INTEGER NOT NULL, "
                + "allDay INTEGER NOT NULL DEFAULT 0, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0)");
        mDb.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER, "
                + "end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)");
        mDb.execSQL("CREATE VIEW instances_view AS SELECT instances._id AS _id, event_id, begin, end, "
                + "startDay, endDay, startMinute, endMinute, title, eventLocation, allDay, "
                + "selfAttendeeStatus, calendar_id, visible FROM instances "
                + "JOIN events ON events._id = event_id JOIN calendars ON calendars._id = calendar_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (mMatcher.match(uri)) {
            case INSTANCES_WHEN: {
                // Instances overlapping [begin, end], as the calendar's instances/when does.
                String begin = uri.getPathSegments().get(2);
                String end = uri.getPathSegments().get(3);
                String where = "begin <= ? AND end >= ?"
                        + (selection == null ? "" : " AND (" + selection + ")");
                String[] args = concat(new String[] { end, begin }, selectionArgs);
                return mDb.query("instances_view", projection, where, args, null, null, sortOrder);
            }
            case EVENTS:
                return mDb.query("events", projection, selection, selectionArgs, null, null, sortOrder);
            case CALENDARS:
                return mDb.query("calendars", projection, selection, selectionArgs, null, null,
                        sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (mMatcher.match(uri)) {
            case EVENTS:
                // Each event gets exactly one instance row, written at insert time, whereas the
                // calendar provider expands repeating events into instances when they are queried;
                // a column the events table lacks, such as rrule, makes insertOrThrow throw.
                id = mDb.insertOrThrow("events", null, values);
                mDb.insert("instances", null, instanceOf(id, values));
                break;
            case CALENDARS:
                id = mDb.insertOrThrow("calendars", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The instance of a single event: its days and minutes in local time, all-day ones in UTC. */
    private static ContentValues instanceOf(long eventId, ContentValues event) {
        long begin = event.getAsLong("dtstart");
        long end = event.getAsLong("dtend");
        Integer allDay = event.getAsInteger("allDay");
        String zone = (allDay != null && allDay == 1) ? Time.TIMEZONE_UTC : TimeZone.getDefault().getID();
        ContentValues instance = new ContentValues();
        instance.put("event_id", eventId);
        instance.put("begin", begin);
        instance.put("end", end);
        Time time = new Time(zone);
        time.set(begin);
        instance.put("startDay", Time.getJulianDay(begin, time.gmtoff));
        instance.put("startMinute", time.hour * 60 + time.minute);
        time.set(end);
        instance.put("endDay", Time.getJulianDay(end, time.gmtoff));
        instance.put("endMinute", time.hour * 60 + time.minute);
        return instance;
    }

    private static String[] concat(String[] a, String[] b) {
        if (b == null) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes throw here, and getType gives null, while the calendar provider
        // supports both operations and reports MIME types for its URIs.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
