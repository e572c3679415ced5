package com.motorola.smartmode.common;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.smartmode.bedsidedock.BedsideFragment;
import com.motorola.smartmode.datamodel.DataModel;
import com.motorola.smartmode.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Opens DeskDock the way the system does and waits on it, for the dock tests. */
public final class Dock {
    public final ActivityController<DeskDock> controller;
    public final DeskDock activity;

    private Dock(ActivityController<DeskDock> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    private static final List<Dock> sOpen = new ArrayList<Dock>();

    /**
     * Starts each test as a fresh app process in the host: the stand-ins in place and the app's
     * process-wide state (the calendar data model, the dock flag) new.
     */
    public static void newProcess() {
        Host.install();
        ReflectionHelpers.setStaticField(DataModel.class, "sInstance", null);
        AppUtils.setLaunchedByHD(false);
    }

    /** Opens DeskDock in the host (newProcess() has put the stand-ins in place). */
    public static Dock open() {
        Dock dock = new Dock(Robolectric.buildActivity(DeskDock.class).setup());
        ShadowLooper.idleMainLooper();
        sOpen.add(dock);
        return dock;
    }

    /** Closes the docks a test left open, so none of them lingers into the next test. */
    public static void closeAll() {
        for (Dock dock : sOpen) {
            if (!dock.activity.isDestroyed()) {
                dock.controller.pause().stop().destroy();
            }
        }
        sOpen.clear();
    }

    public BedsideFragment bedside() {
        return (BedsideFragment) activity.mAdapter.getItem(0);
    }

    public View find(int id) {
        return bedside().getView().findViewById(id);
    }

    /** Lets the clock run on by the given time, with the alarms and messages due in it. */
    public static void pass(Duration time) {
        ShadowSystemClock.advanceBy(time);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, 10 ms at a time, until the condition holds (at most 5 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Swipes the pager one page to the left with a finger's moves. */
    public static void swipeLeft(ViewPager pager) {
        int y = pager.getHeight() / 2;
        int from = pager.getWidth() * 9 / 10;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    from - i * pager.getWidth() / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP,
                from - 8 * pager.getWidth() / 10, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
