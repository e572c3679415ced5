package com.motorola.smartmode.weather.utils;

import android.opengl.GLES10;
import android.opengl.GLES11;

import java.nio.FloatBuffer;

/**
 * A quad of four vertices (x, y, z each), each with its own RGBA colour, drawn as a triangle
 * strip with texturing off. Colours are premultiplied by each vertex's alpha to suit the
 * renderer's blending.
 */
public class ColorLayer {
    private static final int VERTEX_COUNT = 4;

    private final float[] mColors;
    private final float[] mAlphaColors;
    private final FloatBuffer mVerts;
    private final FloatBuffer mColorBuffer;

    public ColorLayer(float[] verts, float[] colors) {
        // Copied: callers pass shared constant tables.
        mColors = colors.clone();
        mAlphaColors = colors.clone();

        mVerts = SpriteSheet.createFloatBuffer(verts.length);
        mVerts.put(verts);
        mVerts.position(0);

        mColorBuffer = SpriteSheet.createFloatBuffer(mAlphaColors.length);
        mColorBuffer.put(mAlphaColors);
        mColorBuffer.position(0);
    }

    /**
     * Gives the listed vertices (0 to 3) the alpha, on top of their own colour's alpha.
     */
    public void setAlpha(float alpha, int[] vertices) {
        for (int v : vertices) {
            final int i = v * 4;
            final float a = mColors[i + 3] * alpha;
            mAlphaColors[i] = mColors[i] * a;
            mAlphaColors[i + 1] = mColors[i + 1] * a;
            mAlphaColors[i + 2] = mColors[i + 2] * a;
            mAlphaColors[i + 3] = a;
        }
        mColorBuffer.position(0);
        mColorBuffer.put(mAlphaColors);
        mColorBuffer.position(0);
    }

    public void draw() {
        final boolean texture = GLES11.glIsEnabled(GLES10.GL_TEXTURE_2D);
        final boolean colorArray = GLES11.glIsEnabled(GLES10.GL_COLOR_ARRAY);
        if (texture)
            GLES10.glDisable(GLES10.GL_TEXTURE_2D);
        if (!colorArray)
            GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);

        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glVertexPointer(SpriteSheet.COORDS_PER_VERTEX, GLES10.GL_FLOAT, 0, mVerts);
        GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, mColorBuffer);
        GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);

        if (!colorArray)
            GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
        if (texture)
            GLES10.glEnable(GLES10.GL_TEXTURE_2D);
    }
}
