/*
 * Drives the dock's office page through Robolectric. Every test starts from newProcess, which
 * installs the host, clears ShortCutHotSeat's static holder and widget list by reflection, and
 * registers a calendar activity with the shadow package manager. openOfficePage builds DeskDock
 * and moves its pager to the office page; slot and slotName read a grid cell found by its string
 * tag. The first test goes from a slot tap through the menu, the settings list and
 * ShortCutEditApp, where chooseInRow and pick answer the row menu and the activity picker, then
 * returns to the dock to check the slots. The second seeds the edit_shortcut preference with JSON
 * and reads back what the page stores.
 */
package com.motorola.smartmode.speakerphonedock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.DeskDock;
import com.motorola.smartmode.common.DeskDockSettingsActivity;
import com.motorola.smartmode.common.ShortCutEditApp;
import com.motorola.smartmode.common.ShortCutHotSeat;
import com.motorola.smartmode.host.Host;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** The office page's app slots and their edit screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class OfficeAppsTest {
    /**
     * newProcess installs CALENDAR for every test, while NOTES is installed only where a test asks
     * for it, so NOTES can stand for an app that is absent.
     */
    public static final ComponentName CALENDAR = new ComponentName("com.android.calendar",
            "com.android.calendar.AllInOneActivity");
    public static final ComponentName NOTES = new ComponentName("com.example.notes",
            "com.example.notes.NotesActivity");

    /**
     * Set afresh in setUp from newProcess, so each test installs into and reads from the
     * application of its own process.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = newProcess();
    }

    /** A new app process in the host, with the calendar app installed. */
    public static Application newProcess() throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        // the slot holder lives as long as the app's process; each test is a new process
        Field holder = ShortCutHotSeat.class.getDeclaredField("sInstance");
        // setAccessible allows the reflective write whatever access the field declares, and
        // set(null, null) works because the field is static.
        holder.setAccessible(true);
        holder.set(null, null);
        // The widget list is cleared the same way, so a page built in this test sees no widgets
        // registered by an earlier one.
        Field widgets = ShortCutHotSeat.class.getDeclaredField("sWidgetList");
        widgets.setAccessible(true);
        widgets.set(null, null);
        // Only the calendar is installed here, so a stored NOTES slot resolves as a gone app
        // unless the test installs NOTES itself.
        install(app, CALENDAR, "Calendar");
        return app;
    }

    @Test
    public void slotsLaunchAppsAndTheEditScreenAddsReplacesRemoves() throws Exception {
        // NOTES is installed before the dock opens so that the edit screen and the dock can
        // resolve its label after it is picked.
        install(mApp, NOTES, "Notes");
        ActivityController<DeskDock> dock = openOfficePage();
        // xml/default_shortcut: the calendar is installed, the other defaults are not
        assertEquals("Calendar", slotName(dock, 0));
        assertNull(slotName(dock, 1));
        slot(dock, 0).performClick();
        // getNextStartedActivity takes the launch off the recorded queue, so the next read below
        // sees the start caused by the menu tap.
        assertEquals(CALENDAR, shadowOf(mApp).getNextStartedActivity().getComponent());

        // the edit screen: menu, dock settings, office apps
        dock.get().findViewById(R.id.menu).performClick();
        // The dock is paused and stopped as if the settings screen covered it, so the restart
        // below runs its return path and reloads the slots.
        dock.pause().stop();
        ActivityController<DeskDockSettingsActivity> settings = Robolectric.buildActivity(
                DeskDockSettingsActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        // The settings screen's first fragment holds the preference list under android.R.id.list.
        ListView rows = (ListView) settings.get().getFragmentManager().getFragments().get(0)
                .getView().findViewById(android.R.id.list);
        // Row 4 of that list opens the office-apps editor; the item view is passed as null and the
        // id equals the position.
        rows.performItemClick(null, 4, 4);
        Intent editing = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ShortCutEditApp.class.getName(), editing.getComponent().getClassName());
        ActivityController<ShortCutEditApp> edit =
                Robolectric.buildActivity(ShortCutEditApp.class, editing).setup();
        // Trace: row 1 starts empty and Add app puts NOTES there; row 0 holds Calendar and Replace
        // turns it into Notes; Remove empties row 1 again, so the rows end as Notes then Add app.
        chooseInRow(edit, 1, "Add app");
        pick(edit, NOTES);
        chooseInRow(edit, 0, "Replace");
        pick(edit, NOTES);
        chooseInRow(edit, 1, "Remove");
        assertEquals("Notes", rowText(edit, 0));
        assertEquals("Add app", rowText(edit, 1));
        // The editor is taken through pause, stop and destroy before the dock comes back, so its
        // lifecycle has ended when the dock reloads.
        edit.pause().stop().destroy();

        // restart, start and resume mirror a return to the dock, and idling the main looper runs
        // posted slot updates before the slots are read.
        dock.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Notes", slotName(dock, 0));
        assertNull(slotName(dock, 1));
        slot(dock, 0).performClick();
        assertEquals(NOTES, shadowOf(mApp).getNextStartedActivity().getComponent());
    }

    /**
     * The slots are kept as JSON in preferences; a slot whose app is gone, or whose widget names
     * no backing app, is stored empty.
     */
    @Test
    public void slotsKeptInPreferencesAndAGoneAppLeavesItsSlotEmpty() throws Exception {
        // A receiver with the STATE_CHANGE filter is registered but no activity of that package is
        // installed, so the third slot names a widget with no backing app.
        ComponentName widget = new ComponentName("com.example.clock", "com.example.clock.Widget");
        shadowOf(mApp.getPackageManager()).addReceiverIfNotPresent(widget);
        shadowOf(mApp.getPackageManager()).addIntentFilterForReceiver(widget,
                new IntentFilter("com.motorola.action.STATE_CHANGE"));
        // Three slots: NOTES at grid 0 (not installed in this test), CALENDAR at grid 1, and the
        // widget at grid 2 with no appwidgetid key. commit is used rather than apply, so the value
        // is written before the dock reads it.
        mApp.getSharedPreferences("edit_shortcut", Context.MODE_PRIVATE).edit()
                .putString("key_shortcut", "[{\"componentname\":\"" + NOTES.flattenToString()
                        + "\",\"grid\":0,\"appwidgetid\":0},{\"componentname\":\""
                        + CALENDAR.flattenToString() + "\",\"grid\":1,\"appwidgetid\":0},"
                        + "{\"componentname\":\"" + widget.flattenToString() + "\",\"grid\":2}]")
                .commit();
        ActivityController<DeskDock> dock = openOfficePage();
        assertNull(slotName(dock, 0));
        assertEquals("Calendar", slotName(dock, 1));
        assertNull(slotName(dock, 2));
        dock.pause().stop();

        // All three entries are still stored: the slots whose app is gone are written back with an
        // empty componentname instead of being dropped, and each keeps its grid number.
        JSONArray stored = new JSONArray(mApp.getSharedPreferences("edit_shortcut",
                Context.MODE_PRIVATE).getString("key_shortcut", ""));
        assertEquals(3, stored.length());
        assertEquals("", stored.getJSONObject(0).getString("componentname"));
        assertEquals(0, stored.getJSONObject(0).getInt("grid"));
        assertEquals(CALENDAR.flattenToString(), stored.getJSONObject(1).getString("componentname"));
        assertEquals(1, stored.getJSONObject(1).getInt("grid"));
        assertEquals("", stored.getJSONObject(2).getString("componentname"));
    }

    /**
     * Registers a package with one exported activity; the label goes into nonLocalizedLabel so it
     * is shown without a string resource.
     */
    public static void install(Application app, ComponentName cmp, String label) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = cmp.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg.packageName;
        activity.name = cmp.getClassName();
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.applicationInfo = pkg.applicationInfo;
        pkg.activities = new ActivityInfo[] { activity };
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    /**
     * Builds the dock and idles so its start-up posts run, then jumps to page 1 without animation
     * and idles again so that page is laid out before any slot is looked up.
     */
    public static ActivityController<DeskDock> openOfficePage() {
        ActivityController<DeskDock> dock = Robolectric.buildActivity(DeskDock.class).setup();
        ShadowLooper.idleMainLooper();
        ((ViewPager) dock.get().findViewById(R.id.deskdock_viewpager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        return dock;
    }

    /**
     * Each grid cell under office_apps carries its grid number as a String tag, and the slot is
     * the cell's first child; a grid with no tagged cell ends in a NullPointerException.
     */
    static View slot(ActivityController<DeskDock> dock, int grid) {
        View apps = dock.get().findViewById(R.id.office_apps);
        return ((ViewGroup) apps.findViewWithTag(String.valueOf(grid))).getChildAt(0);
    }

    /** The app name a slot shows, or null for an empty slot. */
    public static String slotName(ActivityController<DeskDock> dock, int grid) {
        // An empty slot has no shortcutname TextView, and that is what tells null apart from a
        // blank name.
        TextView name = (TextView) slot(dock, grid).findViewById(R.id.shortcutname);
        return name == null ? null : name.getText().toString();
    }

    /**
     * Clicks the row in the edit list, treats the latest alert dialog as that row's menu and
     * clicks the first item whose text equals choice; if the choice is absent, the test fails with
     * the row number.
     */
    private static void chooseInRow(ActivityController<ShortCutEditApp> edit, int row,
            String choice) {
        ListView list = edit.get().getListView();
        list.performItemClick(null, row, row);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (choice.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no " + choice + " in the menu of row " + row);
    }

    /**
     * Answers the picker opened by the last menu choice: the intent started for result must be
     * ACTION_PICK_ACTIVITY, and the reply carries app as the chosen component with RESULT_OK.
     */
    private static void pick(ActivityController<ShortCutEditApp> edit, ComponentName app) {
        Intent picker = shadowOf(edit.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, picker.getAction());
        shadowOf(edit.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setComponent(app));
    }

    /**
     * The row's view is built from the adapter rather than read from the list's children, so it
     * does not depend on what the ListView has laid out.
     */
    private static String rowText(ActivityController<ShortCutEditApp> edit, int row) {
        ListView list = edit.get().getListView();
        View item = list.getAdapter().getView(row, null, list);
        return ((TextView) item.findViewById(R.id.appname)).getText().toString();
    }
}
