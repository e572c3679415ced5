/*
 * Checks that the weather screen draws a stored city's scene through the GL shadows. It stores a
 * single city whose forecast is a night snow scene and starts WeatherActivity. It then finds the
 * GLSurfaceView in the view tree and reads the draws of the last frame from that view's Gpu. The
 * test waits for frames both before and after letting a second of fade-in time pass.
 */
package com.motorola.smartmode.weather.scene;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.host.gpu.GlSurfaceDriver;
import com.motorola.smartmode.host.gpu.GlesShadows;
import com.motorola.smartmode.host.gpu.Gpu;
import com.motorola.smartmode.weather.activity.WeatherActivity;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/** The weather screen draws the shown city's scene behind the cards, frame after frame. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlesShadows.Gles10.class, GlesShadows.Gles11.class, GlesShadows.Utils.class})
public class WeatherSceneTest {

    @Test
    public void shownCityDrawsItsSceneEveryFrame() throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        // Current location is off, so the only city shown is the one inserted below.
        Preferences.setUseCurrentLocation(app, false);
        // snow (code 22) at night
        ContentValues city = new ContentValues();
        city.put("location_code", "cityId:20001");
        city.put("display_order", 0);
        city.put("last_update", System.currentTimeMillis());
        city.put("last_partial_update", System.currentTimeMillis());
        city.put("forecast_json",
                "{\"TEXT_CITY\":\"Oslo\",\"INT_WEATHER_ICON\":22,\"BOOL_DAYLIGHT\":false}");
        app.getContentResolver().insert(Weather.Forecast.CONTENT_URI, city);

        ActivityController<WeatherActivity> controller =
                Robolectric.buildActivity(WeatherActivity.class).setup();
        // Idling the main looper lets the activity load the city before the surface's Gpu is
        // looked up.
        ShadowLooper.idleMainLooper();
        Gpu gpu = GlSurfaceDriver.gpu(find(controller.get().getWindow().getDecorView()));
        // Waits up to 10000 ms for three more frames; the second wait, after a second of main
        // looper time, makes the checked frame one drawn after the fade-in.
        gpu.awaitFrames(gpu.frames() + 3, 10000);
        // the scene fades in
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        gpu.awaitFrames(gpu.frames() + 3, 10000);

        List<Gpu.Draw> frame = gpu.lastFrame();
        // the night sky of the snow scenes, then its cloud and snow layers
        Gpu.Draw sky = frame.get(0);
        assertEquals(0, sky.texture);
        // Only the green and blue of the sky colour are checked, at 5/255 and 49/255.
        assertEquals(5 / 255f, sky.color[1], 0.002f);
        assertEquals(49 / 255f, sky.color[2], 0.002f);
        int clouds = 0;
        int snow = 0;
        for (Gpu.Draw d : frame) {
            // Draws are sorted by texture size: 256x128 is counted as cloud and 128x128 as snow.
            clouds += d.textureWidth == 256 && d.textureHeight == 128 ? 1 : 0;
            snow += d.textureWidth == 128 && d.textureHeight == 128 ? 1 : 0;
        }
        assertEquals(2, clouds);
        // two snow layers, four copies each as they slide
        assertEquals(8, snow);

        // the GL thread pauses with the screen; the scene drew without a GL error
        controller.pause();
        // The GL error flag is read after pause, so it covers every frame drawn up to then.
        assertEquals(GL10.GL_NO_ERROR, gpu.glGetError());
    }

    // Depth-first search of the view tree for the first GLSurfaceView; returns null if there is
    // none.
    private static GLSurfaceView find(View view) {
        if (view instanceof GLSurfaceView)
            return (GLSurfaceView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GLSurfaceView v = find(((ViewGroup) view).getChildAt(i));
                if (v != null)
                    return v;
            }
        }
        return null;
    }
}
