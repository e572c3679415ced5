package com.motorola.smartmode.weather.utils;

import android.opengl.GLES10;
import android.opengl.GLES11;
import android.view.animation.AnimationUtils;

/**
 * GL helpers shared by the scene's texture views.
 */
public final class BlurUtils {
    private static final String TAG = "BlurUtils";

    private BlurUtils() {
    }

    /**
     * Logs every error GL has recorded since the last check, naming the step that came before.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES10.glGetError()) != GLES10.GL_NO_ERROR) {
            Logger.e(TAG, op, ": glError ", error);
        }
    }

    /**
     * Copies the values of a 3x3 android Matrix (Matrix.getValues order: scaleX, skewX, transX,
     * skewY, scaleY, transY, persp0, persp1, persp2) into a 4x4 GL matrix, column-major, that does
     * the same to x and y and leaves z alone.
     */
    public static void fillGlMatrix(float[] m, float[] gl) {
        gl[0] = m[0];
        gl[1] = m[3];
        gl[2] = 0f;
        gl[3] = m[6];

        gl[4] = m[1];
        gl[5] = m[4];
        gl[6] = 0f;
        gl[7] = m[7];

        gl[8] = 0f;
        gl[9] = 0f;
        gl[10] = 1f;
        gl[11] = 0f;

        gl[12] = m[2];
        gl[13] = m[5];
        gl[14] = 0f;
        gl[15] = m[8];
    }

    /**
     * The smallest whole number of tiles of the given size that covers the screen length, in
     * pixels; at least one tile. A 256 tile on a 1080 screen gives 1280.
     */
    public static int getMultipleSizeFactor(int size, int screen) {
        final int count = Math.max(1, (screen + size - 1) / size);
        return count * size;
    }

    /**
     * Keeps one texture environment value across a draw that changes it.
     */
    public static final class TexEnvivParam {
        private final int[] mValue = new int[1];
        private int mTarget;
        private int mName;

        public void save(int target, int pname) {
            mTarget = target;
            mName = pname;
            GLES11.glGetTexEnviv(target, pname, mValue, 0);
        }

        public void restore() {
            GLES11.glTexEnviv(mTarget, mName, mValue, 0);
        }
    }

    /**
     * Keeps one texture parameter of the bound texture across a draw that changes it.
     */
    public static final class TexfParam {
        private final float[] mValue = new float[1];
        private int mTarget;
        private int mName;

        public void save(int target, int pname) {
            mTarget = target;
            mName = pname;
            GLES11.glGetTexParameterfv(target, pname, mValue, 0);
        }

        public void restore() {
            GLES10.glTexParameterf(mTarget, mName, mValue[0]);
        }
    }

    /**
     * A value over time from keyframes {duration, value}: the value reaches each keyframe's value
     * duration ms after the keyframe before, moving in a straight line. A repeating animation
     * starts over after the last keyframe, moving from the last value towards the first; one that
     * does not repeat holds the first value before it and the last value after.
     */
    public static final class ValueAnimation {
        private final float[][] mKeyframes;
        private final boolean mRepeat;
        private final long mPeriod;
        private long mStartTime = -1;

        public ValueAnimation(float[][] keyframes, boolean repeat) {
            mKeyframes = keyframes;
            mRepeat = repeat;
            long period = 0;
            for (float[] k : keyframes)
                period += (long) k[0];
            mPeriod = period;
        }

        public void setStartTime(long startTime) {
            mStartTime = startTime;
        }

        public float getValue(long currentTime) {
            if (mStartTime < 0)
                mStartTime = AnimationUtils.currentAnimationTimeMillis();
            final int n = mKeyframes.length;
            if (n == 0)
                return 0f;
            long t = currentTime - mStartTime;
            if (t < 0)
                t = 0;
            if (mRepeat && mPeriod > 0)
                t %= mPeriod;
            float from = mRepeat ? mKeyframes[n - 1][1] : mKeyframes[0][1];
            for (int i = 0; i < n; i++) {
                final float duration = mKeyframes[i][0];
                final float to = mKeyframes[i][1];
                if (t < duration)
                    return from + (to - from) * (t / duration);
                t -= (long) duration;
                from = to;
            }
            return mKeyframes[n - 1][1];
        }
    }
}
