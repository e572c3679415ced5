/*
 * Stands in for the GPU (an OpenGL ES 1.x context), a device this machine lacks. It keeps the
 * state the app sets (texture names, their image sizes and parameters, the texture environment,
 * enabled capabilities and client arrays, array pointers, colour, matrix stack depths), records
 * GL errors the way a driver does, and lists the glDrawArrays calls of each frame. asGL10() is the
 * GL10 handed to a GLSurfaceView renderer; GlesShadows route the app's static GLES10 / GLES11 /
 * GLUtils calls to the current context. Matrices and pixels are not computed.
 */
package com.motorola.smartmode.host.gpu;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class Gpu {
    private static final ThreadLocal<Gpu> sCurrent = new ThreadLocal<Gpu>();

    /**
     * The context GL calls of this thread go to, as eglMakeCurrent binds one to a thread. A thread
     * with none (such as the finalizer deleting textures) gets a throwaway one: its calls change
     * nothing.
     */
    public static Gpu current() {
        final Gpu gpu = sCurrent.get();
        return gpu != null ? gpu : new Gpu();
    }

    public static void makeCurrent(Gpu gpu) {
        sCurrent.set(gpu);
    }

    /** One glDrawArrays call. */
    public static final class Draw {
        public final int mode;
        public final int count;
        /** The bound texture's name and image size while texturing is on; else 0. */
        public final int texture;
        public final int textureWidth;
        public final int textureHeight;
        /** The first vertex's colour: from the colour array when it is on, else glColor's. */
        public final float[] color;

        Draw(int mode, int count, int texture, int width, int height, float[] color) {
            this.mode = mode;
            this.count = count;
            this.texture = texture;
            this.textureWidth = width;
            this.textureHeight = height;
            this.color = color;
        }
    }

    private static final class Texture {
        int width;
        int height;
        final HashMap<Integer, Float> params = new HashMap<Integer, Float>();
    }

    private static final class Pointer {
        int size;
        int stride;
        Buffer buffer;
        int position;
    }

    private int mError = GL10.GL_NO_ERROR;
    private int mNextName = 1;
    private final HashMap<Integer, Texture> mTextures = new HashMap<Integer, Texture>();
    private int mBound = 0;
    private final HashSet<Integer> mEnabled =
            new HashSet<Integer>(Arrays.asList(GL10.GL_DITHER, GL10.GL_MULTISAMPLE));
    private final HashMap<Integer, Float> mTexEnv = new HashMap<Integer, Float>();
    private int mMatrixMode = GL10.GL_MODELVIEW;
    private final HashMap<Integer, Integer> mDepth = new HashMap<Integer, Integer>();
    private final Pointer mVertex = new Pointer();
    private final Pointer mColorArray = new Pointer();
    private final Pointer mTexCoord = new Pointer();
    private final float[] mColor = {1f, 1f, 1f, 1f};
    private final ArrayList<Draw> mFrame = new ArrayList<Draw>();
    private List<Draw> mLastFrame = Collections.emptyList();
    private int mFrames;
    private Throwable mCrash;

    public Gpu() {
        mTexEnv.put(GL10.GL_TEXTURE_ENV_MODE, (float) GL10.GL_MODULATE);
        mDepth.put(GL10.GL_MODELVIEW, 0);
        mDepth.put(GL10.GL_PROJECTION, 0);
        mDepth.put(GL10.GL_TEXTURE, 0);
    }

    private void error(int code) {
        // Like a driver, only the first error is kept until glGetError reads it.
        if (mError == GL10.GL_NO_ERROR)
            mError = code;
    }

    public int glGetError() {
        final int e = mError;
        mError = GL10.GL_NO_ERROR;
        return e;
    }

    public void glEnable(int cap) {
        mEnabled.add(cap);
    }

    public void glDisable(int cap) {
        mEnabled.remove(cap);
    }

    public void glEnableClientState(int array) {
        mEnabled.add(array);
    }

    public void glDisableClientState(int array) {
        mEnabled.remove(array);
    }

    public boolean glIsEnabled(int cap) {
        return mEnabled.contains(cap);
    }

    public void glGenTextures(int n, int[] names, int offset) {
        if (n < 0) {
            error(GL10.GL_INVALID_VALUE);
            return;
        }
        for (int i = 0; i < n; i++) {
            mTextures.put(mNextName, new Texture());
            names[offset + i] = mNextName++;
        }
    }

    public void glDeleteTextures(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            final int name = names[offset + i];
            if (name == 0)
                continue;
            mTextures.remove(name);
            if (mBound == name)
                mBound = 0;
        }
    }

    public void glBindTexture(int target, int name) {
        if (target != GL10.GL_TEXTURE_2D) {
            error(GL10.GL_INVALID_ENUM);
            return;
        }
        // Binding a name not in use makes a new texture, as in GL.
        bound(name);
        mBound = name;
    }

    private Texture bound(int name) {
        Texture t = mTextures.get(name);
        if (t == null) {
            t = new Texture();
            mTextures.put(name, t);
        }
        return t;
    }

    public void glTexImage2D(int target, int level, int internalformat, int width, int height,
            int border, int format, int type, Buffer pixels) {
        if (target != GL10.GL_TEXTURE_2D) {
            error(GL10.GL_INVALID_ENUM);
            return;
        }
        if (level < 0 || width < 0 || height < 0 || border != 0) {
            error(GL10.GL_INVALID_VALUE);
            return;
        }
        if (level == 0) {
            final Texture t = bound(mBound);
            t.width = width;
            t.height = height;
        }
    }

    public void glTexParameterf(int target, int pname, float param) {
        if (target != GL10.GL_TEXTURE_2D) {
            error(GL10.GL_INVALID_ENUM);
            return;
        }
        bound(mBound).params.put(pname, param);
    }

    public void glGetTexParameterfv(int target, int pname, float[] params, int offset) {
        if (target != GL10.GL_TEXTURE_2D) {
            error(GL10.GL_INVALID_ENUM);
            return;
        }
        final Float v = bound(mBound).params.get(pname);
        if (v != null) {
            params[offset] = v;
        } else if (pname == GL10.GL_TEXTURE_WRAP_S || pname == GL10.GL_TEXTURE_WRAP_T) {
            params[offset] = GL10.GL_REPEAT;
        } else if (pname == GL10.GL_TEXTURE_MIN_FILTER) {
            params[offset] = GL10.GL_NEAREST_MIPMAP_LINEAR;
        } else if (pname == GL10.GL_TEXTURE_MAG_FILTER) {
            params[offset] = GL10.GL_LINEAR;
        } else {
            error(GL10.GL_INVALID_ENUM);
        }
    }

    public void glTexEnvf(int target, int pname, float param) {
        if (target != GL10.GL_TEXTURE_ENV) {
            error(GL10.GL_INVALID_ENUM);
            return;
        }
        mTexEnv.put(pname, param);
    }

    public void glTexEnvi(int target, int pname, int param) {
        glTexEnvf(target, pname, param);
    }

    public void glTexEnviv(int target, int pname, int[] params, int offset) {
        glTexEnvf(target, pname, params[offset]);
    }

    public void glGetTexEnviv(int target, int pname, int[] params, int offset) {
        final Float v = mTexEnv.get(pname);
        if (target != GL10.GL_TEXTURE_ENV || v == null) {
            error(GL10.GL_INVALID_ENUM);
            return;
        }
        params[offset] = v.intValue();
    }

    public void glMatrixMode(int mode) {
        if (!mDepth.containsKey(mode)) {
            error(GL10.GL_INVALID_ENUM);
            return;
        }
        mMatrixMode = mode;
    }

    public void glPushMatrix() {
        final int depth = mDepth.get(mMatrixMode);
        // OpenGL ES 1.x stacks hold at least 16 model-view and 2 other matrices.
        final int max = mMatrixMode == GL10.GL_MODELVIEW ? 16 : 2;
        if (depth + 1 >= max) {
            error(GL10.GL_STACK_OVERFLOW);
            return;
        }
        mDepth.put(mMatrixMode, depth + 1);
    }

    public void glPopMatrix() {
        final int depth = mDepth.get(mMatrixMode);
        if (depth == 0) {
            error(GL10.GL_STACK_UNDERFLOW);
            return;
        }
        mDepth.put(mMatrixMode, depth - 1);
    }

    public void glColor4f(float r, float g, float b, float a) {
        mColor[0] = r;
        mColor[1] = g;
        mColor[2] = b;
        mColor[3] = a;
    }

    public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
        pointer(mVertex, size, type, stride, pointer, 2);
    }

    public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
        pointer(mTexCoord, size, type, stride, pointer, 1);
    }

    public void glColorPointer(int size, int type, int stride, Buffer pointer) {
        pointer(mColorArray, size, type, stride, pointer, 4);
    }

    private void pointer(Pointer p, int size, int type, int stride, Buffer buffer, int minSize) {
        if (size < minSize || size > 4 || stride < 0) {
            error(GL10.GL_INVALID_VALUE);
            return;
        }
        if (type != GL10.GL_FLOAT && type != GL10.GL_FIXED && type != GL10.GL_SHORT
                && type != GL10.GL_BYTE && type != GL10.GL_UNSIGNED_BYTE) {
            error(GL10.GL_INVALID_ENUM);
            return;
        }
        // The array starts at the buffer's position when the pointer is set.
        p.size = size;
        p.stride = stride;
        p.buffer = buffer;
        p.position = buffer.position();
    }

    public void glDrawArrays(int mode, int first, int count) {
        if (mode < GL10.GL_POINTS || mode > GL10.GL_TRIANGLE_FAN) {
            error(GL10.GL_INVALID_ENUM);
            return;
        }
        if (first < 0 || count < 0) {
            error(GL10.GL_INVALID_VALUE);
            return;
        }
        // Without the vertex array nothing is drawn.
        if (!mEnabled.contains(GL10.GL_VERTEX_ARRAY) || mVertex.buffer == null || count == 0)
            return;
        float[] color = mColor.clone();
        if (mEnabled.contains(GL10.GL_COLOR_ARRAY) && mColorArray.buffer instanceof FloatBuffer) {
            final FloatBuffer b = (FloatBuffer) mColorArray.buffer;
            final int step = mColorArray.stride == 0 ? mColorArray.size : mColorArray.stride / 4;
            for (int i = 0; i < mColorArray.size; i++)
                color[i] = b.get(mColorArray.position + first * step + i);
        }
        int texture = 0;
        int width = 0;
        int height = 0;
        if (mEnabled.contains(GL10.GL_TEXTURE_2D)) {
            final Texture t = bound(mBound);
            texture = mBound;
            width = t.width;
            height = t.height;
        }
        mFrame.add(new Draw(mode, count, texture, width, height, color));
    }

    /** The end of a frame, as eglSwapBuffers: its draws become lastFrame(). */
    public synchronized void swapBuffers() {
        mLastFrame = Collections.unmodifiableList(new ArrayList<Draw>(mFrame));
        mFrame.clear();
        mFrames++;
        notifyAll();
    }

    public synchronized int frames() {
        return mFrames;
    }

    public synchronized List<Draw> lastFrame() {
        return mLastFrame;
    }

    /** The renderer threw on the GL thread: the thread ends, and waiting callers see it. */
    public synchronized void crashed(Throwable t) {
        mCrash = t;
        notifyAll();
    }

    /** Waits until the frame count reaches frames; fails when the GL thread died or time ran out. */
    public synchronized void awaitFrames(int frames, long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (mFrames < frames && mCrash == null) {
            final long left = end - System.currentTimeMillis();
            if (left <= 0)
                throw new AssertionError("GL thread drew " + mFrames + " of " + frames + " frames");
            wait(left);
        }
        if (mCrash != null)
            throw new AssertionError("GL thread died", mCrash);
    }

    /**
     * The GL10 a renderer is handed: each call goes to the method of this class with the same
     * name and parameters. Calls it does not model (clear, flush, load identity, translate,
     * blending...) are accepted and change nothing kept here.
     */
    public GL10 asGL10() {
        return (GL10) Proxy.newProxyInstance(Gpu.class.getClassLoader(),
                new Class<?>[] {GL10.class, GL11.class}, (proxy, method, args) -> {
                    Method m;
                    try {
                        m = Gpu.class.getMethod(method.getName(), method.getParameterTypes());
                    } catch (NoSuchMethodException e) {
                        return defaultValue(method.getReturnType());
                    }
                    return m.invoke(Gpu.this, args);
                });
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class)
            return false;
        if (type == int.class)
            return 0;
        if (type == float.class)
            return 0f;
        return null;
    }
}
