package com.motorola.smartmode.weather.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Base class for all drawable objects.
 * Don't treat me like an ordinary Android View:
 * I can't play animation and sequence by myself.
 * I am a very lazy object - always sleeping until
 * someone passes one of my animation into me.
 */

public abstract class TextureView {
    private static final String TAG = "TextureView";
    /**
     * Shared by every texture view, and zero until setScreenSize is called.
     */
    protected static int sWidth = 0, sHeight = 0;

    private int mVisibility = View.VISIBLE;

    protected final Transformation mOutTransformation = new Transformation();
    protected BlurAnimation mAnimationCurrent = null;
    protected BlurAnimation mAnimationIn = null;
    protected BlurAnimation mAnimationOut = null;
    protected BlurAnimation mAnimationShow = null;

    protected final SpriteSheet mSpriteSheet;

    /**
     * more of a place holder, so that  derived class can
     * construct without spriteSheet
     */
    public TextureView() {
        // This leaves mSpriteSheet null, so a subclass built this way must override onDraw.
        mSpriteSheet = null;
    }

    public TextureView(Context ctx, int resId) {
        mSpriteSheet = SpriteSheet.create(ctx, resId, (int[][]) null);
    }

    public TextureView(SpriteSheet tex) {
        mSpriteSheet = tex;
    }

    public void onDraw() {
        mSpriteSheet.bind();
        mSpriteSheet.draw(0);
    }

    /**
     *
     * @param visibility One of {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}.
     * @return this
     */
    public final TextureView setVisibility(int visibility) {
        mVisibility = visibility;
        return this;
    }

    public final int getVisibility() {
        return mVisibility;
    }

    /**
     * Used for the entire flow of state transition into -> show -> out
     */
    public void startAnimationIn() {
        if (RunTimeLogger.isEnabled(TAG)) Logger.d(TAG, "startAnimationIn");
        if (mAnimationIn != null) {
            // Chains in -> show: the show animation starts only when the in animation ends.
            mAnimationIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {}

                @Override
                public void onAnimationEnd(final Animation animation) {
                    startAnimationShow();
                }
            });
            mAnimationIn.start();
            mAnimationCurrent = mAnimationIn;
        } else {
            // With no in animation, show starts at once.
            startAnimationShow();
        }
        // Set in both branches and set immediately, not after the in animation ends.
        setVisibility(View.VISIBLE);
    }

    public void startAnimationOut() {
        if (RunTimeLogger.isEnabled(TAG)) Logger.d(TAG, "startAnimationOut");
        if (mAnimationOut != null) {
            mAnimationOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Hidden only after the out animation ends, so it is still drawn while that
                    // runs.
                    setVisibility(View.INVISIBLE);
                }
            });
            mAnimationOut.start();
        } else {
            setVisibility(View.INVISIBLE);
        }
        // Assigned in both branches, so it is null when no out animation is set.
        mAnimationCurrent = mAnimationOut;
    }

    public void startAnimationShow() {
        if (RunTimeLogger.isEnabled(TAG)) Logger.d(TAG, "startAnimationShow");
        if (mAnimationShow != null)
            mAnimationShow.start();
        // This is also null when no show animation is set.
        mAnimationCurrent = mAnimationShow;
    }

    /**
     * Stores the screen size shared by all texture views.
     */
    public static void setScreenSize(final int width, final int height) {
        sWidth = width;
        sHeight = height;
    }
}
