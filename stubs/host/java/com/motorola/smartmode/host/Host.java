/*
 * Host stand-in: puts in place, inside the Robolectric host, the other apps, devices and servers
 * the app talks to. The start and the tests call install() before they open a screen.
 */
package com.motorola.smartmode.host;

public final class Host {
    private Host() {
    }

    public static void install() {
        MusicPlayerService.install();
        MediaStoreProvider.install();
        WeatherServer.install();
        org.robolectric.Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        com.motorola.smartmode.host.gpu.GlSurfaceDriver.install(org.robolectric.RuntimeEnvironment.getApplication());
        Battery.plug(android.os.BatteryManager.BATTERY_PLUGGED_AC);
        org.robolectric.Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        LightSensor.install();
        TtsEngine.install();
    }
}
