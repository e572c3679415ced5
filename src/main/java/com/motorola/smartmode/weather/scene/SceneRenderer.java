/*
 * Draws the current scene with OpenGL ES 1.0 as a GLSurfaceView.Renderer. Callers add and remove
 * TextureViews and queue one-shot tasks under locks on the two lists. Each frame runs at most one
 * queued task, clears the screen and draws every visible item in insertion order. onSurfaceChanged
 * sets a pixel-sized orthographic projection centred on the screen and passes the size to
 * TextureView.
 */
package com.motorola.smartmode.weather.scene;

import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import com.motorola.smartmode.weather.utils.BlurUtils;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.SpriteSheet;
import com.motorola.smartmode.weather.utils.TextureView;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class SceneRenderer implements GLSurfaceView.Renderer {
    /**
     * Draw order is insertion order, so items added later are drawn over earlier ones.
     */
    private final LinkedList<TextureView> mItems = new LinkedList<TextureView>();
    /**
     * Tasks run first in, first out, and onDrawFrame takes one per frame, so three showScene calls
     * need three frames to take effect.
     */
    private final LinkedList<Runnable> mRunOnce = new LinkedList<Runnable>();
    private volatile Runnable mOnSurfaceChangeComplete = null;

    //  debug stuff
    private long lastTime = 0, lastCount = 100;

    /**
     * Every 100 frames the debug block logs the average frame period. For example, 100 frames in
     * 1700 ms gives 17 ms, or 58.8 FPS. The period is a fraction, since 100 fast frames can take
     * less than 100 ms.
     */
    public void onDrawFrame(GL10 gl) {
        /*  [START DEBUG]  */
        if ((--lastCount) == 0) {
            long t = System.currentTimeMillis();
            float framePeriod = (t - lastTime) / 100f;
            Log.v(TAG, "frame period = " + framePeriod + "ms (" + (1000 / framePeriod) + " FPS)");
            lastCount = 100;
            lastTime = t;
        }
        /*  [END DEBUG]  */

        synchronized (mRunOnce) {
            // The task runs while the lock is held, so addRunOnce blocks until it returns. A task
            // that itself calls addRunOnce still works because Java locks are reentrant.
            if (mRunOnce.size() != 0)
                mRunOnce.removeFirst().run();
        }
        gl.glClear(GLES10.GL_COLOR_BUFFER_BIT);
        gl.glLoadIdentity();
        synchronized (mItems) {
            for (TextureView i : mItems) {
                if (i.getVisibility() == View.VISIBLE)
                    i.onDraw();
            }
        }
        gl.glFlush();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        //  update viewports
        Logger.d(TAG, "onSurfaceChanged", " width:", width, " height:", height);
        gl.glMatrixMode(GLES10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The projection gives one unit per pixel with the origin at the centre: a 1080 by 1920
        // surface spans x from -540 to 540 and y from -960 to 960.
        gl.glOrthof(-width / 2.0f, width / 2.0f,
                -height / 2.0f, height / 2.0f, -1.0f, 1.0f);
        gl.glMatrixMode(GLES10.GL_MODELVIEW);
        gl.glLoadIdentity();
        BlurUtils.checkGlError("onSurfaceChanged");

        //  update viewport in texture skin objects
        TextureView.setScreenSize(width, height);

        if (mOnSurfaceChangeComplete != null) {
            mOnSurfaceChangeComplete.run();
            mOnSurfaceChangeComplete = null;
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig arg) {
        Logger.d(TAG, "onSurfaceCreated");

        SpriteSheet.Texture.clear();

        GLES10.glDisable(GLES10.GL_DITHER);
        GLES10.glDisable(GLES10.GL_DEPTH_TEST);
        GLES10.glDisable(GLES10.GL_LIGHTING);
        GLES10.glDisable(GLES10.GL_CULL_FACE);
        GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES10.glEnable(GLES10.GL_TEXTURE_2D);
        GLES10.glEnable(GLES10.GL_BLEND);
        // The source colour is added unscaled and the destination is scaled by one minus source
        // alpha, which is the blend used for premultiplied-alpha textures.
        GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);

        BlurUtils.checkGlError("onSurfaceChanged");
    }


    public final void addTextureView(ArrayList<TextureView> views) {
        synchronized (mItems) {
            for (TextureView i : views) {
                // Items already present, as judged by equals, are skipped, so re-adding a scene
                // does not draw it twice.
                if (!mItems.contains(i))
                mItems.add(i);
            }
        }
    }

    public final void removeTextureView(ArrayList<TextureView> views) {
        synchronized (mItems) {
            // LinkedList.remove drops only the first match and ignores items that are not in the
            // list.
            for (TextureView i : views)
                mItems.remove(i);
        }
    }

    public final void cleanTextureView() {
        synchronized (mItems) {
            mItems.clear();
        }
    }

    public final void addRunOnce(Runnable runnable) {
        synchronized (mRunOnce) {
            mRunOnce.add(runnable);
        }
    }

    private static final String TAG = "SceneRenderer";
}
