/*
 * Robolectric tests of how package broadcasts rewrite two stored lists: the music choices in the
 * "music_shortcut_shref" preferences and the office shortcut slots, a JSON array of objects with
 * componentname, grid and appwidgetid. setUp starts a fresh process with only NOTES installed. The
 * send helpers deliver package intents the way the system does: they look up the manifest receiver
 * through the package manager, call its onReceive directly and then idle the main looper. A last
 * test sends the hide-declined broadcast through sendBroadcast and checks that later event loading
 * leaves declined events out.
 */
package com.motorola.smartmode.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;

import com.motorola.smartmode.providers.Event;
import com.motorola.smartmode.speakerphonedock.OfficeAppsTest;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Package changes keep the stored music and shortcut choices valid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class PackageChangeReceiverTest {
    private static final ComponentName NOTES = OfficeAppsTest.NOTES;
    private static final ComponentName CALENDAR = OfficeAppsTest.CALENDAR;
    /**
     * PLAYER is never installed here, yet it keeps its music entry when NOTES is removed, so only
     * entries of the package named in the broadcast are dropped.
     */
    private static final ComponentName PLAYER = new ComponentName("com.example.player",
            "com.example.player.Player");

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // mApp is the application of the fresh process and is shared by every helper below.
        mApp = OfficeAppsTest.newProcess();
        OfficeAppsTest.install(mApp, NOTES, "Notes");
    }

    @Test
    public void removedAppLeavesTheMusicChoicesAndItsOfficeSlot() throws Exception {
        // Music entries store components in flattenToShortString form, while the slots helpers
        // store flattenToString form, so the assertions use whichever form each list holds.
        music().edit().putBoolean(MusicManager.KEY_GOOGLE_MUSIC, false)
                .putString(MusicManager.KEY_MUSIC_APP, "[{\"component\":\""
                        + PLAYER.flattenToShortString() + "\"},{\"component\":\""
                        + NOTES.flattenToShortString() + "\"}]").commit();
        // CALENDAR sits in grid 0 and NOTES in grid 1.
        storeSlots(CALENDAR, NOTES);
        ActivityController<com.motorola.smartmode.common.DeskDock> dock =
                OfficeAppsTest.openOfficePage();
        assertEquals("Notes", OfficeAppsTest.slotName(dock, 1));

        // The package is removed from the package manager before the broadcast, so the receiver
        // sees the same state the system would show after an uninstall.
        shadowOf(mApp.getPackageManager()).removePackage(NOTES.getPackageName());
        send(Intent.ACTION_PACKAGE_REMOVED, NOTES.getPackageName());

        JSONArray apps = new JSONArray(music().getString(MusicManager.KEY_MUSIC_APP, ""));
        assertEquals(1, apps.length());
        assertEquals(PLAYER.flattenToShortString(), apps.getJSONObject(0).getString("component"));
        JSONArray slots = slots();
        assertEquals(CALENDAR.flattenToString(), slots.getJSONObject(0).getString("componentname"));
        // The emptied slot keeps its grid number 1, so the other slots do not shift position.
        assertEquals("", slots.getJSONObject(1).getString("componentname"));
        assertEquals(1, slots.getJSONObject(1).getInt("grid"));
        // the page hears of it at once
        assertEquals("Calendar", OfficeAppsTest.slotName(dock, 0));
        assertNull(OfficeAppsTest.slotName(dock, 1));
    }

    /** An update removes the old version, flagged as replacing, then adds the new one. */
    @Test
    public void updatedAppKeepsItsMusicEntryAndItsOfficeSlot() throws Exception {
        // The string is compared exactly afterwards, so the receiver must leave the stored text
        // unchanged through the remove-and-add pair.
        String notes = "[{\"component\":\"" + NOTES.flattenToShortString() + "\"}]";
        music().edit().putString(MusicManager.KEY_MUSIC_APP, notes).commit();
        storeSlots(NOTES);
        // NOTES is still installed from setUp, and EXTRA_REPLACING marks this removal as half of
        // an update.
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:" + NOTES.getPackageName())).putExtra(Intent.EXTRA_REPLACING, true));
        send(Intent.ACTION_PACKAGE_ADDED, NOTES.getPackageName());
        assertEquals(notes, music().getString(MusicManager.KEY_MUSIC_APP, ""));
        assertEquals(NOTES.flattenToString(), slots().getJSONObject(0).getString("componentname"));
    }

    /** Removing Google Music only drops it as the choice; the chosen apps stay. */
    @Test
    public void removedGoogleMusicIsNoLongerTheChoice() throws Exception {
        // Google Music is the current choice here, with widget id 7 and one other app stored.
        music().edit().putBoolean(MusicManager.KEY_GOOGLE_MUSIC, true)
                .putInt(MusicManager.KEY_GOOGLE_MUSIC_WIDGETID, 7)
                .putString(MusicManager.KEY_MUSIC_APP, "[{\"component\":\""
                        + PLAYER.flattenToShortString() + "\"}]").commit();
        send(Intent.ACTION_PACKAGE_REMOVED, MusicManager.GOOGLE_MUSIC_PACKAGE);
        assertFalse(music().getBoolean(MusicManager.KEY_GOOGLE_MUSIC, true));
        // Dropping Google Music also resets its stored widget id to 0.
        assertEquals(0, music().getInt(MusicManager.KEY_GOOGLE_MUSIC_WIDGETID, -1));
        // Occurrences of "component" are counted by splitting: one entry splits the text into 2
        // pieces, so length - 1 gives 1.
        assertEquals(1, music().getString(MusicManager.KEY_MUSIC_APP, "").split("component").length - 1);
    }

    /** A changed package empties only the slots whose activity it no longer has. */
    @Test
    public void changedPackageEmptiesOnlySlotsOfItsGoneActivities() throws Exception {
        // The "Old" activity is in NOTES' package but is not installed, while NOTES itself is.
        ComponentName gone = new ComponentName(NOTES.getPackageName(), "com.example.notes.Old");
        storeSlots(gone, NOTES, CALENDAR);
        // Slot 0 is emptied but keeps grid 0, NOTES stays because its activity still exists, and
        // CALENDAR stays because it belongs to a different package.
        send(Intent.ACTION_PACKAGE_CHANGED, NOTES.getPackageName());
        JSONArray slots = slots();
        assertEquals(3, slots.length());
        assertEquals("", slots.getJSONObject(0).getString("componentname"));
        assertEquals(0, slots.getJSONObject(0).getInt("grid"));
        assertEquals(NOTES.flattenToString(), slots.getJSONObject(1).getString("componentname"));
        assertEquals(CALENDAR.flattenToString(), slots.getJSONObject(2).getString("componentname"));
    }

    /** The calendar's hide-declined flag is stored where the dock's event loading reads it. */
    @Test
    public void hideDeclinedFlagHidesDeclinedEventsFromTheDock() {
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        long calendarId = ContentUris.parseId(mApp.getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        // Both events start an hour from now and last 30 minutes.
        long start = System.currentTimeMillis() + 3600000;
        for (String title : new String[] { "Standup", "Lunch" }) {
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DTSTART, start);
            event.put(CalendarContract.Events.DTEND, start + 1800000);
            // Only Lunch is declined, so after the flag is set Standup is the one event left.
            event.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, "Lunch".equals(title)
                    ? CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
                    : CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
            mApp.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        }
        ArrayList<Event> events = new ArrayList<Event>();
        // Before the flag is set, both events load, the declined one included.
        Event.loadEvents(mApp, events, start - 3600000, 1);
        assertEquals(2, events.size());

        // This broadcast carries only an action and an extra, no data URI, so sendBroadcast is
        // enough to reach its receiver, and idling the main looper lets it run.
        mApp.sendBroadcast(new Intent("android.intent.action.HIDE_DECLINED")
                .putExtra("HIDE_DECLINED", true));
        ShadowLooper.idleMainLooper();
        events.clear();
        Event.loadEvents(mApp, events, start - 3600000, 1);
        assertEquals(1, events.size());
        assertEquals("Standup", events.get(0).title);
    }

    /**
     * Sends a package broadcast as the system does, to the receivers the manifest declares for it
     * (the host's sendBroadcast gives manifest receivers only their actions, not their data).
     */
    private void send(String action, String packageName) throws Exception {
        send(new Intent(action, Uri.parse("package:" + packageName)));
    }

    private void send(Intent intent) throws Exception {
        // Exactly one receiver must resolve for the intent, so a missing or doubled manifest entry
        // fails here instead of quietly delivering nothing or delivering twice.
        List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance())
                    .onReceive(mApp, intent);
        }
        // Work that onReceive posts to the main looper has finished before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences music() {
        return mApp.getSharedPreferences("music_shortcut_shref", Context.MODE_PRIVATE);
    }

    private void storeSlots(ComponentName... apps) throws Exception {
        JSONArray slots = new JSONArray();
        for (int grid = 0; grid < apps.length; grid++) {
            // Each slot's grid is its array position, and appwidgetid is 0.
            slots.put(new org.json.JSONObject().put("componentname", apps[grid].flattenToString())
                    .put("grid", grid).put("appwidgetid", 0));
        }
        mApp.getSharedPreferences(ShortCutHotSeat.SHORTCUT_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(ShortCutHotSeat.SHORTCUT_PREF_KEY, slots.toString()).commit();
    }

    private JSONArray slots() throws Exception {
        // If nothing is stored, the empty default makes the JSONArray constructor throw, which
        // fails the test.
        return new JSONArray(mApp.getSharedPreferences(ShortCutHotSeat.SHORTCUT_PREF_NAME,
                Context.MODE_PRIVATE).getString(ShortCutHotSeat.SHORTCUT_PREF_KEY, ""));
    }
}
