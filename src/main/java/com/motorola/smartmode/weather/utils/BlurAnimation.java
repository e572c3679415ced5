package com.motorola.smartmode.weather.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Drives one texture view's alpha and matrix from an android Animation. The scene is drawn on the
 * GL thread, not by a View, so the animation is stepped by hand with the frame time. The wrapped
 * animation may be null; then the transformation is the identity (fully opaque, no move).
 */
public class BlurAnimation {
    protected final Animation mAnimation;

    public BlurAnimation(Animation animation) {
        mAnimation = animation;
    }

    /**
     * The animation starts on the first frame drawn after this call.
     */
    public void start() {
        if (mAnimation != null)
            mAnimation.start();
    }

    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        outTransformation.clear();
        return mAnimation != null
                && mAnimation.getTransformation(currentTime, outTransformation);
    }

    /**
     * Per-layer form for views drawn in several layers. A single animation serves every layer.
     */
    public boolean getTransformation(int index, long currentTime,
            Transformation outTransformation) {
        return getTransformation(currentTime, outTransformation);
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        if (mAnimation != null)
            mAnimation.setAnimationListener(listener);
    }
}
