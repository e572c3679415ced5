package com.motorola.smartmode.weather.utils;

/**
 * Steady motion: each updateData gives the distance moved since the update before, from a
 * velocity in pixels per second. The first update only takes the time, so its distance is zero.
 */
public class DeltaAnimation {
    private final float mVelocityX;
    private final float mVelocityY;
    private final Data mData = new Data();
    private long mLastTime = -1;

    public DeltaAnimation(float velocityX, float velocityY) {
        mVelocityX = velocityX;
        mVelocityY = velocityY;
    }

    public float getVelocityX() {
        return mVelocityX;
    }

    public float getVelocityY() {
        return mVelocityY;
    }

    public void updateData(long currentTime) {
        if (mLastTime < 0) {
            mData.mDx = 0f;
            mData.mDy = 0f;
        } else {
            final float dt = (currentTime - mLastTime) / 1000f;
            mData.mDx = mVelocityX * dt;
            mData.mDy = mVelocityY * dt;
        }
        mLastTime = currentTime;
    }

    public Data getData() {
        return mData;
    }

    public static final class Data {
        private float mDx;
        private float mDy;

        public float getDx() {
            return mDx;
        }

        public float getDy() {
            return mDy;
        }
    }
}
