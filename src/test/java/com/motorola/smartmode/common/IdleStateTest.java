/*
 * Robolectric tests that move the bedside page through its idle states using taps, simulated time,
 * pager moves and pause/resume of the activity controller. Each check reads the state number the
 * bedside fragment reports together with the visibility of the inactive clock view. Every test
 * opens a dock in the fresh process that setUp makes, and tearDown closes all docks. Dock.pass
 * steps time just below and just past the 30 s countdown to pin down when the page goes inactive.
 */
package com.motorola.smartmode.common;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.motorola.smartmode.R;
import com.motorola.smartmode.speakerphonedock.OfficeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The bedside page's idle state machine: active (0), inactive (1), none (2) when not shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class IdleStateTest {

    @Before
    public void setUp() {
        Dock.newProcess();
    }

    @After
    public void tearDown() {
        Dock.closeAll();
    }

    /**
     * State and inactive clock are checked together because they must change in step: state 1
     * always pairs with a visible clock, and states 0 and 2 with a gone one.
     */
    private static void assertState(Dock dock, int state, int inactiveClock) {
        assertEquals(state, dock.bedside().getCurrentState());
        assertEquals(inactiveClock, dock.find(R.id.screen_inactive).getVisibility());
    }

    @Test
    public void tapsIdleAndPagesDriveTheStates() {
        Dock dock = Dock.open();
        assertState(dock, 0, View.GONE);
        // A tap on the clock makes the page inactive at once, without waiting for the countdown.
        dock.find(R.id.clock_layout).performClick();
        assertState(dock, 1, View.VISIBLE);
        dock.find(R.id.screen_inactive).performClick();
        assertState(dock, 0, View.GONE);

        // Waking restarts the 30 s countdown.
        Dock.pass(Duration.ofSeconds(25));
        assertState(dock, 0, View.GONE);
        // The total is 25 + 6 = 31 s after the wake, just past 30 s, so only this second step may
        // flip the page to inactive.
        Dock.pass(Duration.ofSeconds(6));
        assertState(dock, 1, View.VISIBLE);

        // Leaving the page from the inactive state takes the inactive clock down and stops the timer.
        ViewPager pager = (ViewPager) dock.activity.findViewById(R.id.deskdock_viewpager);
        pager.setCurrentItem(1);
        assertState(dock, 2, View.GONE);
        OfficeFragment office = (OfficeFragment) dock.activity.mAdapter.getItem(1);
        // The office page at pager item 1 keeps its own state numbers: 10 when first shown, 11
        // after 31 s there, and 12 once the pager goes back to the bedside page.
        assertEquals(10, office.getCurrentState());
        // After 31 s away the bedside page is still 2, so its countdown did not run while the page
        // was off screen.
        Dock.pass(Duration.ofSeconds(31));
        assertState(dock, 2, View.GONE);
        assertEquals(11, office.getCurrentState());

        pager.setCurrentItem(0);
        assertState(dock, 0, View.GONE);
        assertEquals(12, office.getCurrentState());
        // Coming back starts a full new countdown, which 31 s completes.
        Dock.pass(Duration.ofSeconds(31));
        assertState(dock, 1, View.VISIBLE);
    }

    @Test
    public void pausingStopsTheCountdownAndResumingRestartsIt() {
        Dock dock = Dock.open();
        // The numbers separate the two readings: 20 s before the pause plus 20 s while paused
        // would pass 30 s if the count kept running, and the page still being active after 25 s
        // from the resume shows the count starts again from zero.
        Dock.pass(Duration.ofSeconds(20));
        dock.controller.pause();
        Dock.pass(Duration.ofSeconds(20));
        assertState(dock, 0, View.GONE);
        dock.controller.resume();
        Dock.pass(Duration.ofSeconds(25));
        assertState(dock, 0, View.GONE);
        Dock.pass(Duration.ofSeconds(6));
        assertState(dock, 1, View.VISIBLE);
    }
}
