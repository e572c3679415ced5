/*
 * Host stand-in for the phone's ambient light sensor: puts a light sensor into the sensor
 * service, and shine() delivers a reading in lux to the listeners registered on it.
 */
package com.motorola.smartmode.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public final class LightSensor {
    private LightSensor() {
    }

    static void install() {
        sensorManager().addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
    }

    public static void shine(float lux) {
        Sensor light = sensorManager().getSensorList(Sensor.TYPE_LIGHT).get(0);
        sensorManager().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[] { lux }).build(), light);
    }

    private static org.robolectric.shadows.ShadowSensorManager sensorManager() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
    }
}
