/*
 * Tests the dock settings activity reached from the dock's menu button. Each test opens
 * DeskDockSettingsActivity with open() and picks a row with clickRow. It then drives the resulting
 * dialog through Robolectric shadows and checks stored shared preferences, started intents or the
 * dock's views. The row constants are list positions, and clickRow passes each one as both
 * position and id.
 */
package com.motorola.smartmode.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.motorola.smartmode.R;
import com.motorola.smartmode.bedsidedock.BedsideFragment;
import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.weather.activity.WeatherSettingsActivity;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The dock settings screen, opened from the dock's menu button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class DockSettingsTest {
    // rows of the settings list, in the order of layout/deskdock_settings
    private static final int SLEEP_TIMER = 0;
    private static final int NIGHT_BRIGHTNESS = 1;
    private static final int MUSIC = 2;
    private static final int WEATHER = 3;

    /**
     * The application gives the shared preferences, the package manager and the queue of started
     * intents that the assertions read.
     */
    private Application mApp;

    @Before
    public void setUp() {
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void menuOpensSettingsThatStoreSleepTimerAndNightBrightnessAndLinkWeather() {
        ActivityController<DeskDock> dock = Robolectric.buildActivity(DeskDock.class).setup();
        ShadowLooper.idleMainLooper();
        ((ViewPager) dock.get().findViewById(R.id.deskdock_viewpager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        dock.get().findViewById(R.id.menu).performClick();
        // getNextStartedActivity removes the intent that the click started. Robolectric does not
        // launch it, so the test builds the settings activity from it.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DeskDockSettingsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<DeskDockSettingsActivity> settings = open(started);

        // sleep timer: "30 minutes"; the bedside page's timer reads it
        clickRow(settings, SLEEP_TIMER);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        // 30 * 60 * 1000 is 1800000 ms, read from the bedside fragment of the dock still open from
        // the start of the test.
        assertEquals(30 * 60 * 1000, ((BedsideFragment) dock.get().mAdapter.getItem(0))
                .getSleepTimerVal());

        // night brightness: the seek bar previews it on the dialog's window and stores it on OK
        clickRow(settings, NIGHT_BRIGHTNESS);
        Dialog brightness = ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) brightness.findViewById(R.id.deskdock_brightness_seek_bar);
        // The seek bar's progress is the brightness minus 2, so a stored 41 shows as 39 and
        // progress 98 stands for 100.
        assertEquals(41 - 2, bar.getProgress());
        bar.setProgress(100 - 2);
        // Moving the bar changes the dialog window's screenBrightness at once; 100 shows as 0.5f,
        // checked within 0.001.
        assertEquals(0.5f, brightness.getWindow().getAttributes().screenBrightness, 0.001f);
        ((AlertDialog) brightness).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the OK button writes the value to the DeskDockSharedPref preferences.
        assertEquals(100, BrightnessPreference.getNightModeBrightness(
                mApp.getSharedPreferences("DeskDockSharedPref", Context.MODE_PRIVATE)));

        // weather settings: opened by their action
        clickRow(settings, WEATHER);
        Intent weather = shadowOf(mApp).getNextStartedActivity();
        // The weather intent is resolved through the package manager instead of reading a
        // component, since it names an action.
        assertEquals(WeatherSettingsActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(weather, 0).activityInfo.name);
    }

    /** Of four music apps at most three can be chosen; the dock's music bar shows those three. */
    @Test
    public void atMostThreeMusicAppsAreChosenAndTheMusicBarShowsThem() throws Exception {
        // Each of the four activities gets an ACTION_VIEW filter for audio/mpeg, so the package
        // manager reports four music apps.
        for (int i = 1; i <= 4; i++) {
            ComponentName player = new ComponentName("com.example.player" + i, "Player");
            shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(player);
            IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW);
            audio.addDataType("audio/mpeg");
            shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(player, audio);
        }
        ActivityController<DeskDockSettingsActivity> settings = open(new Intent());
        clickRow(settings, MUSIC);
        AlertDialog kinds = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(kinds.getListView().getAdapter().isEnabled(0)); // Google Music not installed
        // Item 1 of the kinds dialog opens a second dialog that lists the apps.
        shadowOf(kinds).clickOnItem(1);
        AlertDialog apps = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 4; i++) {
            shadowOf(apps).clickOnItem(i);
        }
        // All four rows were clicked, but the fourth stays unchecked because three are already
        // chosen.
        assertFalse(apps.getListView().isItemChecked(3));
        assertEquals("Music apps: 3 of 3 chosen", shadowOf(apps).getTitle().toString());
        apps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The choice is stored as a JSON array string. If the key were missing, the "" default
        // would make the JSONArray constructor throw and fail the test.
        JSONArray chosen = new JSONArray(mApp.getSharedPreferences("music_shortcut_shref",
                Context.MODE_PRIVATE).getString(MusicManager.KEY_MUSIC_APP, ""));
        assertEquals(3, chosen.length());
        // A new dock built after the save reads the choice, and its music bar holds one child per
        // chosen app.
        DeskDock dock = Robolectric.buildActivity(DeskDock.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup bar = (ViewGroup) ((BedsideFragment) dock.mAdapter.getItem(0)).getView()
                .findViewById(R.id.bedside_music_bar);
        assertEquals(3, bar.getChildCount());
    }

    /** With no music app at all the music setting offers the app market. */
    @Test
    public void noMusicAppOffersTheMarket() {
        // No music app is registered in this test, so the music row's dialog offers the market
        // through its positive button.
        ActivityController<DeskDockSettingsActivity> settings = open(new Intent());
        clickRow(settings, MUSIC);
        AlertDialog none = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent market = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(market);
        assertTrue(market.hasCategory(Intent.CATEGORY_APP_MARKET));
    }

    /**
     * setup() runs the activity through create, start and resume, and idling the looper then runs
     * any work the activity posted.
     */
    private static ActivityController<DeskDockSettingsActivity> open(Intent intent) {
        ActivityController<DeskDockSettingsActivity> settings =
                Robolectric.buildActivity(DeskDockSettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /**
     * The settings page is taken as the first fragment in the activity's FragmentManager.
     * performItemClick gets no view, and row serves as both position and id; idling the looper
     * lets the row's dialog or activity start.
     */
    private static void clickRow(ActivityController<DeskDockSettingsActivity> settings, int row) {
        DeskDockSettings page =
                (DeskDockSettings) settings.get().getFragmentManager().getFragments().get(0);
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }
}
