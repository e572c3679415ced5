/*
 * Checks DeskDock's two-page ViewPager: bedside at index 0 and office at index 1, both added with
 * their views inflated. setUp resets process-wide state through Dock.newProcess, and tearDown
 * destroys every dock that Dock.open registered. After a swipe, the test destroys the activity,
 * opens a new one and expects the new one to start on the office page.
 */
package com.motorola.smartmode.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.motorola.smartmode.R;
import com.motorola.smartmode.bedsidedock.BedsideFragment;
import com.motorola.smartmode.speakerphonedock.OfficeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Robolectric qualifiers give a 640 by 400 dp landscape screen for layout and resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class DeskDockTest {

    @Before
    public void setUp() {
        Dock.newProcess();
    }

    @After
    public void tearDown() {
        Dock.closeAll();
    }

    /** Both pages show, a swipe goes to the office page, a new start reopens it. */
    @Test
    public void opensWithBothPagesAndSwipesToOffice() {
        // This dock is built directly rather than through Dock.open, so closeAll does not know it
        // and the test destroys it itself.
        ActivityController<DeskDock> controller = Robolectric.buildActivity(DeskDock.class).setup();
        ShadowLooper.idleMainLooper();
        DeskDock dock = controller.get();
        ViewPager pager = (ViewPager) dock.findViewById(R.id.deskdock_viewpager);
        assertEquals(0, pager.getCurrentItem());
        BedsideFragment bedside = (BedsideFragment) dock.mAdapter.getItem(0);
        OfficeFragment office = (OfficeFragment) dock.mAdapter.getItem(1);
        assertTrue(bedside.isAdded() && office.isAdded());
        assertNotNull(bedside.getView().findViewById(R.id.bedside_next_alarm));
        assertNotNull(office.getView().findViewById(R.id.agenda_pager));

        Dock.swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        // These are the values that getCurrentState on each fragment returns after the swipe.
        assertEquals(10, office.getCurrentState());
        assertEquals(2, bedside.getCurrentState());

        controller.pause().stop().destroy();
        // Dock.open registers this second dock, so tearDown destroys it.
        DeskDock again = Dock.open().activity;
        assertEquals(1, ((ViewPager) again.findViewById(R.id.deskdock_viewpager)).getCurrentItem());
    }
}
