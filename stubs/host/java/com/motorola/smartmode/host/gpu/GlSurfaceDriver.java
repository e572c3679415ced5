/*
 * Stands in for GLSurfaceView's GL thread, which needs a GPU and a window surface this machine
 * lacks. While an activity is resumed, each GLSurfaceView in its window gets a thread of its own
 * that, like GLSurfaceView's, waits for the view to have a size, makes a new Gpu context current,
 * calls the renderer's onSurfaceCreated and onSurfaceChanged, then onDrawFrame about 60 times a
 * second (the continuous render mode), each frame ended by a buffer swap; onSurfaceChanged again
 * when the view's size changes. The thread stops before the activity's onPause runs, as
 * GLSurfaceView.onPause waits for its thread to pause; the context is lost then, so the next
 * resume starts with onSurfaceCreated again. It also ends when the view's own GL thread is told
 * to exit (the view left its window, or Robolectric ended the test).
 */
package com.motorola.smartmode.host.gpu;

import android.app.Activity;
import android.app.Application;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GlSurfaceDriver implements Application.ActivityLifecycleCallbacks {
    private static final long FRAME_MILLIS = 16;

    private static final Map<GLSurfaceView, Gpu> sContexts = new WeakHashMap<GLSurfaceView, Gpu>();

    private final HashMap<Activity, ArrayList<GlThread>> mThreads =
            new HashMap<Activity, ArrayList<GlThread>>();

    /** The GL context of the view's last surface, or null before its first resume. */
    public static synchronized Gpu gpu(GLSurfaceView view) {
        return sContexts.get(view);
    }

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new GlSurfaceDriver());
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        final ArrayList<GlThread> threads = new ArrayList<GlThread>();
        start(activity.getWindow().getDecorView(), threads);
        mThreads.put(activity, threads);
    }

    @Override
    public void onActivityPrePaused(Activity activity) {
        final ArrayList<GlThread> threads = mThreads.remove(activity);
        if (threads != null) {
            for (GlThread t : threads)
                t.finish();
        }
    }

    private static void start(View view, ArrayList<GlThread> threads) {
        if (view instanceof GLSurfaceView) {
            final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
            if (renderer != null) {
                final GlThread t = new GlThread((GLSurfaceView) view, renderer);
                t.start();
                threads.add(t);
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                start(group.getChildAt(i), threads);
        }
    }

    private static final class GlThread extends Thread {
        private final GLSurfaceView mView;
        private final GLSurfaceView.Renderer mRenderer;
        private final Gpu mGpu = new Gpu();
        private volatile boolean mDone;

        GlThread(GLSurfaceView view, GLSurfaceView.Renderer renderer) {
            super("GLThread stand-in");
            setDaemon(true);
            mView = view;
            mRenderer = renderer;
            synchronized (GlSurfaceDriver.class) {
                sContexts.put(view, mGpu);
            }
        }

        void finish() {
            mDone = true;
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            final Gpu gpu = mGpu;
            Gpu.makeCurrent(gpu);
            final GL10 gl = gpu.asGL10();
            try {
                int width = 0;
                int height = 0;
                boolean created = false;
                while (!mDone && !exitRequested()) {
                    final int w = mView.getWidth();
                    final int h = mView.getHeight();
                    if (!mView.isAttachedToWindow() || w == 0 || h == 0) {
                        // no surface yet
                        Thread.sleep(FRAME_MILLIS);
                        continue;
                    }
                    if (!created) {
                        mRenderer.onSurfaceCreated(gl, new EGLConfig() {});
                        created = true;
                    }
                    if (w != width || h != height) {
                        width = w;
                        height = h;
                        mRenderer.onSurfaceChanged(gl, width, height);
                    }
                    mRenderer.onDrawFrame(gl);
                    gpu.swapBuffers();
                    Thread.sleep(FRAME_MILLIS);
                }
            } catch (Throwable t) {
                gpu.crashed(t);
            }
        }

        private boolean exitRequested() {
            final Object glThread = ReflectionHelpers.getField(mView, "mGLThread");
            return glThread == null
                    || ReflectionHelpers.<Boolean>getField(glThread, "mShouldExit");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
