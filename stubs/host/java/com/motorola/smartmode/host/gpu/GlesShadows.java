/*
 * Stands in for the GPU driver behind android.opengl.GLES10, GLES11 and GLUtils: each static GL
 * call the app makes goes to the current Gpu context. Put in place by the shadows line of
 * src/test/resources/robolectric.properties.
 */
package com.motorola.smartmode.host.gpu;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;

public final class GlesShadows {
    private GlesShadows() {
    }

    @Implements(GLES10.class)
    public static class Gles10 {
        @Implementation
        protected static int glGetError() {
            return Gpu.current().glGetError();
        }

        @Implementation
        protected static void glEnable(int cap) {
            Gpu.current().glEnable(cap);
        }

        @Implementation
        protected static void glDisable(int cap) {
            Gpu.current().glDisable(cap);
        }

        @Implementation
        protected static void glEnableClientState(int array) {
            Gpu.current().glEnableClientState(array);
        }

        @Implementation
        protected static void glDisableClientState(int array) {
            Gpu.current().glDisableClientState(array);
        }

        @Implementation
        protected static void glGenTextures(int n, int[] textures, int offset) {
            Gpu.current().glGenTextures(n, textures, offset);
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            Gpu.current().glDeleteTextures(n, textures, offset);
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            Gpu.current().glBindTexture(target, texture);
        }

        @Implementation
        protected static void glTexParameterf(int target, int pname, float param) {
            Gpu.current().glTexParameterf(target, pname, param);
        }

        @Implementation
        protected static void glTexEnvf(int target, int pname, float param) {
            Gpu.current().glTexEnvf(target, pname, param);
        }

        @Implementation
        protected static void glPushMatrix() {
            Gpu.current().glPushMatrix();
        }

        @Implementation
        protected static void glPopMatrix() {
            Gpu.current().glPopMatrix();
        }

        @Implementation
        protected static void glColor4f(float red, float green, float blue, float alpha) {
            Gpu.current().glColor4f(red, green, blue, alpha);
        }

        @Implementation
        protected static void glVertexPointer(int size, int type, int stride, Buffer pointer) {
            Gpu.current().glVertexPointer(size, type, stride, pointer);
        }

        @Implementation
        protected static void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
            Gpu.current().glTexCoordPointer(size, type, stride, pointer);
        }

        @Implementation
        protected static void glColorPointer(int size, int type, int stride, Buffer pointer) {
            Gpu.current().glColorPointer(size, type, stride, pointer);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            Gpu.current().glDrawArrays(mode, first, count);
        }
    }

    @Implements(GLES11.class)
    public static class Gles11 {
        @Implementation
        protected static boolean glIsEnabled(int cap) {
            return Gpu.current().glIsEnabled(cap);
        }

        @Implementation
        protected static void glTexEnvi(int target, int pname, int param) {
            Gpu.current().glTexEnvi(target, pname, param);
        }

        @Implementation
        protected static void glTexEnviv(int target, int pname, int[] params, int offset) {
            Gpu.current().glTexEnviv(target, pname, params, offset);
        }

        @Implementation
        protected static void glGetTexEnviv(int target, int pname, int[] params, int offset) {
            Gpu.current().glGetTexEnviv(target, pname, params, offset);
        }

        @Implementation
        protected static void glGetTexParameterfv(int target, int pname, float[] params,
                int offset) {
            Gpu.current().glGetTexParameterfv(target, pname, params, offset);
        }
    }

    @Implements(GLUtils.class)
    public static class Utils {
        /** Uploads the bitmap as the bound texture's image, RGBA, at the bitmap's size. */
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            if (bitmap == null)
                throw new NullPointerException("texImage2D can't be used with a null Bitmap");
            if (bitmap.isRecycled())
                throw new IllegalArgumentException("bitmap is recycled");
            // Gpu gets only the bitmap's width and height, with null for the pixels and always
            // RGBA with unsigned bytes, in this stub. Android's GLUtils.texImage2D uploads the
            // bitmap's pixels and picks the format and type from the bitmap's config, for example
            // RGB with 5-6-5 shorts for an RGB_565 bitmap.
            Gpu.current().glTexImage2D(target, level, GLES10.GL_RGBA, bitmap.getWidth(),
                    bitmap.getHeight(), border, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, null);
        }
    }
}
