/*
 * Robolectric tests of night mode on the bedside dock, driven by fake light sensor readings and
 * the window attributes they produce. The shine helper feeds a lux value and then waits past the
 * sensor's 3 s check, so each assertion sees the result of exactly that reading. One test walks
 * through the entry and exit thresholds and out-of-range readings. The other reads the curtain
 * views' alpha and the window dimAmount before and after a stored night brightness is set.
 */
package com.motorola.smartmode.common;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;

import com.motorola.smartmode.R;
import com.motorola.smartmode.host.LightSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The night-mode rules: thresholds with a dead band, clamped readings, the dimming it sets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class NightModeTest {
    /**
     * Window screenBrightness expected while night mode is on.
     */
    private static final float NIGHT = 0.01f;
    /** The system brightness setting of 100 (of 200) as a window brightness. */
    private static final float DAY = 0.5f;

    @Before
    public void setUp() {
        Dock.newProcess();
        // The system brightness is set before any dock opens, so the day brightness the tests
        // compare against is fixed at DAY.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 100);
    }

    @After
    public void tearDown() {
        Dock.closeAll();
    }

    private static float brightness(Dock dock) {
        return dock.activity.getWindow().getAttributes().screenBrightness;
    }

    /** Shines the light and waits past the next 3 s check of the sensor. */
    private static void shine(float lux) throws Exception {
        LightSensor.shine(lux);
        // The 3300 ms wait is 300 ms past the 3 s check interval, so at least one check runs after
        // the new reading.
        final long until = System.currentTimeMillis() + 3300;
        Dock.waitFor(() -> System.currentTimeMillis() > until);
    }

    private static int curtainAlpha(Dock dock, int id) {
        // The unsigned shift keeps only the top byte of the ARGB colour, the alpha, so an opaque
        // curtain gives 0xff (255) and not a negative number.
        return ((ColorDrawable) dock.find(id).getBackground()).getColor() >>> 24;
    }

    @Test
    public void thresholdsHoldBetweenAndClampReadings() throws Exception {
        Dock dock = Dock.open();
        // The order matters: 6 lux is tested while in day mode and 9 lux while in night mode, so
        // together they show the gap between the 5 lux entry and the 10 lux exit.
        shine(6);
        assertEquals("6 lux is not dark enough", DAY, brightness(dock), 0);
        shine(5);
        assertEquals(NIGHT, brightness(dock), 0);
        shine(9);
        assertEquals("9 lux keeps night mode", NIGHT, brightness(dock), 0);
        shine(10);
        assertEquals(DAY, brightness(dock), 0);
        // Readings far outside the sensor range still pick a side: -40 counts as dark and 30000 as
        // bright.
        shine(-40);
        assertEquals(NIGHT, brightness(dock), 0);
        shine(30000);
        assertEquals(DAY, brightness(dock), 0);
    }

    @Test
    public void dimmedCurtainsFollowNightBrightness() throws Exception {
        Dock dock = Dock.open();
        // With no stored night brightness, going inactive gives a fully opaque dim curtain, a
        // clock curtain alpha of 0xc0 and a dimAmount of 0.4.
        dock.find(R.id.clock_layout).performClick();
        assertEquals(0xff, curtainAlpha(dock, R.id.dim));
        assertEquals(0xc0, curtainAlpha(dock, R.id.clock_dim_curtain));
        assertEquals(0.4f, dock.activity.getWindow().getAttributes().dimAmount, 0.001f);

        // A stored night brightness of 100 changes the clock curtain alpha to 127 and the
        // dimAmount to 0.9, while the dim curtain stays opaque.
        dock.activity.getSharedPreferences("DeskDockSharedPref", 0).edit()
                .putInt("deskdock_night_mode_brightness", 100).commit();
        // The page is woken first, then darkened, then made inactive again so the curtains are set
        // with the new stored value.
        dock.find(R.id.screen_inactive).performClick();
        shine(0);
        dock.find(R.id.clock_layout).performClick();
        assertEquals(0xff, curtainAlpha(dock, R.id.dim));
        assertEquals(127, curtainAlpha(dock, R.id.clock_dim_curtain));
        assertEquals(0.9f, dock.activity.getWindow().getAttributes().dimAmount, 0.001f);
    }
}
