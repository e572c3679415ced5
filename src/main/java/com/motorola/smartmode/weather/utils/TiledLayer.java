package com.motorola.smartmode.weather.utils;

import android.opengl.GLES10;

/**
 * Same as Layer, but allow u to assign the same texture multiple times
 * along the x, -x axis and the y, -y axis
 */

public class TiledLayer extends Layer {
    private final float mTexWidth, mTexHeight;

    private float mDeltaX, mDeltaY; // the delta x and delta y are used solely for animation
    private float mDistanceX;
    private float mDistanceY;

    // indicate whether we are using animation
    private final DeltaAnimation mDeltaAnim;

    /**
     * See {@link Layer#Layer(SpriteSheet)}
     */
    public TiledLayer(final SpriteSheet texture, final float texWidth, final float texHeight, final DeltaAnimation deltaAnim) {
        super(texture);
        mTexWidth = texWidth;
        mTexHeight = texHeight;

        mDeltaAnim = deltaAnim;
        if (mDeltaAnim != null) {
            // One texture size in the direction of motion, or zero when that velocity is zero; a
            // width of 256 with negative velocity gives -256.
            mDistanceX = mTexWidth * Math.signum(mDeltaAnim.getVelocityX());
            mDistanceY = mTexHeight * Math.signum(mDeltaAnim.getVelocityY());
        }
    }

    @Override
    protected void drawArrays() {
        // Repeat wrapping makes texture coordinates beyond the edge tile the image.
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);

        boolean isSwapH = false;
        boolean isSwapV = false;

        // advance the animated offset, wrapping it within one texture size
        if (mDeltaAnim != null) {
            final DeltaAnimation.Data delta = mDeltaAnim.getData();
            mDeltaX += delta.getDx();
            // Keeps the offset within one texture size: with width 100, 103 wraps to 3 and -103 to
            // -3, while exactly 100 is kept.
            if (Math.abs(mDeltaX) > mTexWidth) {
                mDeltaX %= mTexWidth;
                isSwapH = true;
            }
            mDeltaY += delta.getDy();
            if (Math.abs(mDeltaY) > mTexHeight) {
                mDeltaY %= mTexHeight;
                isSwapV = true;
            }
        }

        float tempX = x + mDeltaX;
        // A second copy one texture size behind fills the gap the first copy leaves as it slides.
        float tempGoAwayX = tempX - mDistanceX; // used keep scene animation alive

        // After a wrap, the two copies trade places for this frame.
        if (isSwapH) {
            final float temp = tempX;
            tempX = tempGoAwayX;
            tempGoAwayX = temp;
        }

        float tempY = y + mDeltaY;
        float tempGoAwayY = tempY - mDistanceY;

        if (isSwapV) {
            final float temp = tempY;
            tempY = tempGoAwayY;
            tempGoAwayY = temp;
        }

        // Four draws cover the primary and trailing copies on both axes.
        translateDraw(tempX, tempY, z);
        translateDraw(tempGoAwayX, tempY, z);
        translateDraw(tempX, tempGoAwayY, z);
        translateDraw(tempGoAwayX, tempGoAwayY, z);
    }

    private void translateDraw(final float translateX, final float translateY, final float translateZ) {
        GLES10.glPushMatrix();
        GLES10.glTranslatef(translateX, translateY, translateZ);
        GLES10.glDrawArrays(GLES10.GL_TRIANGLES, 0, bakedCount);
        GLES10.glPopMatrix();
    }
}
