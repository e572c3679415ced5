package com.motorola.smartmode.weather.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.weather.utils.RunTimeLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** One test per weather-screen job, each started the way the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreensTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /** Job 24: a broadcast to the registered RunTimeLogger switches a log category on and off. */
    @Test
    public void runTimeLoggerSwitchesDebugLogging() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent on = new Intent().setComponent(new ComponentName(app, RunTimeLogger.class))
                .putExtra("WeatherActivity2", 1);
        app.sendBroadcast(on);
        ShadowLooper.idleMainLooper();
        assertTrue(RunTimeLogger.isEnabled("WeatherActivity2"));

        app.sendBroadcast(new Intent(on).putExtra("WeatherActivity2", 0));
        ShadowLooper.idleMainLooper();
        assertFalse(RunTimeLogger.isEnabled("WeatherActivity2"));
    }
}
