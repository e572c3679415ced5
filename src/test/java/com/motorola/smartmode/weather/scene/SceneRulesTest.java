package com.motorola.smartmode.weather.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.motorola.smartmode.host.gpu.GlesShadows;
import com.motorola.smartmode.host.gpu.Gpu;
import com.motorola.smartmode.weather.utils.TextureView;
import com.motorola.smartmode.weather.utils.WeatherUtil.Condition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * The rules the weather scene rests on, drawn through SceneRenderer and SceneDirector on the GPU
 * stand-in the way the GL thread draws them, one frame at a time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlesShadows.Gles10.class, GlesShadows.Gles11.class, GlesShadows.Utils.class})
public class SceneRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Gpu mGpu = new Gpu();
    private final GL10 mGl = mGpu.asGL10();
    private final SceneRenderer mRenderer = new SceneRenderer();
    private final SceneDirector mDirector = new SceneDirector(mContext, mRenderer);

    @Before
    public void surface() {
        Gpu.makeCurrent(mGpu);
        mRenderer.onSurfaceCreated(mGl, null);
        mRenderer.onSurfaceChanged(mGl, 320, 480);
    }

    private List<Gpu.Draw> frame() {
        mRenderer.onDrawFrame(mGl);
        mGpu.swapBuffers();
        assertEquals("GL error", GL10.GL_NO_ERROR, mGpu.glGetError());
        return mGpu.lastFrame();
    }

    private static void later(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void assertColor(float r, float g, float b, float a, float[] color) {
        assertEquals(r / 255, color[0], 0.002f);
        assertEquals(g / 255, color[1], 0.002f);
        assertEquals(b / 255, color[2], 0.002f);
        assertEquals(a, color[3], 0.002f);
    }

    @Test
    public void eachConditionBuildsItsScene() {
        final String[] expected = {
            "CLEAR: sky light light lensflare",
            "PARTLY_CLOUDY: sky light light cloud cloud cloud",
            "CLOUDY: sky cloud cloud cloud cloud",
            "RAINING: sky cloud cloud cloud cloud rain",
            "THUNDER: sky cloud cloud cloud cloud stromlightning rain",
            "SNOWING: sky cloud snow",
            "NIGHT_CLEAR: sky staticstarts blinkingstars shootingstar light",
            "NIGHT_PARTLY_CLOUDY: sky staticstarts light cloud cloud cloud",
            "NIGHT_CLOUDY: sky cloud cloud cloud cloud",
            "NIGHT_RAINING: sky cloud cloud cloud cloud rain",
            "NIGHT_THUNDER: sky cloud cloud cloud cloud stromlightning rain",
            "NIGHT_SNOWING: sky cloud snow",
        };
        final List<String> actual = new ArrayList<String>();
        for (Condition c : Condition.values()) {
            final StringBuilder s = new StringBuilder(c.name()).append(':');
            for (TextureView v : SceneFactory.build(mContext, c.ordinal()).getItems()) {
                s.append(' ').append(v.getClass().getSimpleName().replace("View", "")
                        .replace("ColorGradient", "sky").toLowerCase());
            }
            actual.add(s.toString());
        }
        assertEquals(String.join("\n", expected), String.join("\n", actual));
    }

    @Test
    public void dayAndNightSkiesFadeIn() {
        mDirector.showScene(Condition.CLEAR.ordinal());
        // The sky is drawn first, untextured, and fades in over 800 ms; its colours are
        // premultiplied by the alpha.
        Gpu.Draw sky = frame().get(0);
        assertEquals(0, sky.texture);
        assertColor(0, 0, 0, 0f, sky.color);
        later(400);
        assertColor(1 * 0.5f, 70 * 0.5f, 142 * 0.5f, 0.5f, frame().get(0).color);
        later(400);
        assertColor(1, 70, 142, 1f, frame().get(0).color);

        mDirector.showScene(Condition.NIGHT_CLEAR.ordinal());
        final List<Gpu.Draw> night = settled();
        assertColor(1, 0, 35, 1f, night.get(0).color);
        for (int i = 1; i < night.size(); i++)
            assertTrue(night.get(i).texture != 0);

        mDirector.showScene(Condition.SNOWING.ordinal());
        assertColor(204, 204, 204, 1f, settled().get(0).color);
        mDirector.showScene(Condition.NIGHT_SNOWING.ordinal());
        assertColor(1, 5, 49, 1f, settled().get(0).color);
    }

    /**
     * The frame after a scene change has settled: the new scene has faded in and the old one drew
     * its last faded-out frame and hid.
     */
    private List<Gpu.Draw> settled() {
        frame();
        later(800);
        assertColor(0, 0, 0, 0f, frame().get(0).color);
        return frame();
    }

    @Test
    public void lightningFlashesFollowTheirKeyframes() {
        mDirector.showScene(Condition.THUNDER.ordinal());
        frame();
        // Long flash: dark 2500 ms, up to 1 in 50 ms, down to 0.2 in 80 ms, to 0.9 in 60 ms, to 0
        // in 300 ms, over again every 2990 ms. Short flash: dark 3600 ms, up to 0.8 in 40 ms, to 0
        // in 250 ms.
        assertFlashes(2525, 0.5f, 0f);
        assertFlashes(2550, 1f, 0f);
        assertFlashes(2590, 0.6f, 0f);
        assertFlashes(3620, 0f, 0.4f);
        assertFlashes(2990 + 2525, 0.5f, 0f);
    }

    private long mElapsed = 0;

    private void assertFlashes(long time, float longFlash, float shortFlash) {
        later(time - mElapsed);
        mElapsed = time;
        final List<Float> alphas = new ArrayList<Float>();
        for (Gpu.Draw d : frame()) {
            // the lightning image is the only 128x256 texture of the scene
            if (d.textureWidth == 128 && d.textureHeight == 256)
                alphas.add(d.color[3]);
        }
        assertEquals(2, alphas.size());
        assertEquals(longFlash, alphas.get(0), 0.01f);
        assertEquals(shortFlash, alphas.get(1), 0.01f);
    }

    @Test
    public void fastFramesKeepDrawing() {
        // The renderer logs its frame rate every 100 frames; with nothing to draw yet, 100 frames
        // take well under 100 ms.
        for (int i = 0; i < 300; i++)
            frame();
        assertEquals(300, mGpu.frames());
    }
}
