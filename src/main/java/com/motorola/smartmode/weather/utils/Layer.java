/*
 * Collects sprite elements from one SpriteSheet in a linked list, then bake() expands each
 * element's triangle strip into a flat triangle list and stores it in direct buffers. The
 * element's offset and flip are applied during that expansion. Callers add elements, call bake(),
 * then bind() to select the sheet texture and draw() to render everything with one glDrawArrays
 * call. draw() applies the layer's position, scale, optional matrix and alpha. Until bake() runs,
 * bakedCount is zero and draw() does nothing.
 */
package com.motorola.smartmode.weather.utils;

import android.opengl.GLES10;

import java.nio.FloatBuffer;

/**
 * A manifold of sprite elements from a single {@link SpriteSheet}.
 * It pre-bakes the final Vertex list so that a single {@code glDrawArrays}
 * call can be made to draw the whole thing.
 */
public class Layer {
    /**
     * Node of the singly linked element list; count copies are emitted, each shifted by pitchX and
     * pitchY from the previous one, and trans holds SpriteSheet TRANS_H/TRANS_V bits.
     */
    private static final class Element {
        Element next;
        int elementIndex;
        float x, y;
        int count = 1;
        int pitchX;
        int pitchY;
        int trans = 0;
    }

    /**
     * Most recently added element; add() pushes at the front, so bake() emits elements in reverse
     * order of adding.
     */
    private Element head;

    protected SpriteSheet mSheet;
    private float[] mTransformMatrix;
    protected float x = 0F;
    protected float y = 0F;
    protected float z = 0F;
    protected float scale = 1F;

    private FloatBuffer bakedVerts = null;
    private FloatBuffer bakedTex = null;
    protected int bakedCount = 0;
    /**
     * scaleX and scaleY are never changed in this class, so bake() multiplies sheet coordinates by
     * plus or minus one.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float mAlpha = 1f;
    private final BlurUtils.TexEnvivParam mTexEnvivParam = new BlurUtils.TexEnvivParam();

    public Layer(SpriteSheet source) {
        mSheet = source;
    }

    /**
     * Convert the contents of this {@code Layer} into a static pre-baked
     * list of Vertices. You must call this method after adding any elements
     * to this layer, before using the {@link #draw()} method.
     */
    public void bake() {
        int vertexCount = 0;
        for (Element e = head; e != null; e = e.next) {
            // An element with n strip vertices yields n - 2 triangles of three vertices each; the
            // default full-image quad has 4 vertices, so it bakes to 6.
            int nv = mSheet.vertOffsets[e.elementIndex + 1]
                    - mSheet.vertOffsets[e.elementIndex];
            nv = (nv - 2) * 3;
            nv *= e.count;
            vertexCount += nv;
        }

        float[] verts = new float[vertexCount
                * SpriteSheet.COORDS_PER_VERTEX];
        float[] tex = new float[vertexCount
                * SpriteSheet.COORDS_PER_TEXTURE];
        int vIndex = 0;
        int tIndex = 0;

        // The last offset is the sheet's total vertex count; both sheet buffers are copied out and
        // rewound so their positions stay at 0 for SpriteSheet.bind().
        int sheetVerts = mSheet.vertOffsets[mSheet.vertOffsets.length - 1];
        float[] sverts = new float[sheetVerts * SpriteSheet.COORDS_PER_VERTEX];
        mSheet.verts.get(sverts, 0, sverts.length);
        mSheet.verts.rewind();
        float[] stex = new float[sheetVerts * SpriteSheet.COORDS_PER_TEXTURE];
        mSheet.textCoords.get(stex, 0, stex.length);
        mSheet.textCoords.rewind();

        for (Element e = head; e != null; e = e.next) {
            int count = e.count;
            int base = mSheet.vertOffsets[e.elementIndex];
            int nv = mSheet.vertOffsets[e.elementIndex + 1] - base - 2;
            float rx = e.x;
            float ry = e.y;
            float sx = (e.trans & SpriteSheet.TRANS_H) > 0 ? -scaleX : scaleX;
            float sy = (e.trans & SpriteSheet.TRANS_V) > 0 ? -scaleY : scaleY;
            while (count-- > 0) {
                int vi = base * SpriteSheet.COORDS_PER_VERTEX;
                int ti = base * SpriteSheet.COORDS_PER_TEXTURE;
                // Each pass copies strip vertices i, i+1, i+2 as one triangle, scaling x and y
                // (which mirrors them when flipped) and adding the element position; z and texture
                // coordinates are copied unchanged.
                for (int i = nv; i > 0; --i) {
                    verts[vIndex++] = sverts[vi++] * sx + rx;
                    verts[vIndex++] = sverts[vi++] * sy + ry;
                    verts[vIndex++] = sverts[vi++];
                    tex[tIndex++] = stex[ti++];
                    tex[tIndex++] = stex[ti++];

                    verts[vIndex++] = sverts[vi++] * sx + rx;
                    verts[vIndex++] = sverts[vi++] * sy + ry;
                    verts[vIndex++] = sverts[vi++];
                    tex[tIndex++] = stex[ti++];
                    tex[tIndex++] = stex[ti++];

                    verts[vIndex++] = sverts[vi++] * sx + rx;
                    verts[vIndex++] = sverts[vi++] * sy + ry;
                    verts[vIndex++] = sverts[vi++];
                    tex[tIndex++] = stex[ti++];
                    tex[tIndex++] = stex[ti++];
                    // step back so the next triangle starts at the following vertex
                    vi -= 2 * SpriteSheet.COORDS_PER_VERTEX;
                    ti -= 2 * SpriteSheet.COORDS_PER_TEXTURE;
                }
                rx += e.pitchX;
                ry += e.pitchY;
            }
        }
        // GL client arrays are read from direct, native-order buffers from position 0, hence
        // createFloatBuffer and position(0) after the put.
        bakedVerts = SpriteSheet.createFloatBuffer(verts.length);
        bakedVerts.rewind();
        bakedVerts.put(verts);
        bakedVerts.position(0);
        bakedTex = SpriteSheet.createFloatBuffer(tex.length);
        bakedTex.rewind();
        bakedTex.put(tex);
        bakedTex.position(0);
        bakedCount = vertexCount;
    }

    public void loadVerts() {
        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glVertexPointer(SpriteSheet.COORDS_PER_VERTEX, GLES10.GL_FLOAT,
                0, bakedVerts);
        GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glTexCoordPointer(SpriteSheet.COORDS_PER_TEXTURE,
                GLES10.GL_FLOAT, 0, bakedTex);
    }

    public void bind() {
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mSheet.getTextureID());
    }

    public void draw() {
        if (bakedCount > 0) {
            // The push/pop pair keeps the translation, scale and optional matrix local to this
            // layer; scale applies to x and y only.
            GLES10.glPushMatrix();
            GLES10.glTranslatef(x, y, z);
            GLES10.glScalef(scale, scale, 1.0F);
            if (mTransformMatrix != null) {
                GLES10.glMultMatrixf(mTransformMatrix, 0);
            }
            // The texture environment mode is saved and switched to GL_MODULATE so the texture
            // colour is multiplied by glColor; with all four channels set to mAlpha the layer
            // fades as a whole, and restore() is called after drawing.
            mTexEnvivParam.save(GLES10.GL_TEXTURE_ENV,
                    GLES10.GL_TEXTURE_ENV_MODE);
            GLES10.glTexEnvf(GLES10.GL_TEXTURE_ENV,
                    GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
            GLES10.glColor4f(mAlpha, mAlpha, mAlpha, mAlpha);
            // draw() binds no texture, so bind() must have selected the sheet texture beforehand.
            loadVerts();
            drawArrays();
            GLES10.glPopMatrix();
            mTexEnvivParam.restore();
        }
    }

    public void add(int elementIndex, float x, float y) {
        add(elementIndex, x, y, 0);
    }

    public void add(int elementIndex, float x, float y, int transform) {
        Element obj = new Element();
        obj.elementIndex = elementIndex;
        obj.x = x;
        obj.y = y;
        obj.trans = transform;
        // New elements only affect rendering after the next bake().
        obj.next = head;
        head = obj;
    }

    /**
     * Sets the 4x4 Transform Matrix to be applied together with other
     * transformations.
     */
    public void setTransform(float[] values) {
        // The array is kept by reference and passed to glMultMatrixf from offset 0, so it needs 16
        // floats in GL column-major order; null turns the extra transform off.
        mTransformMatrix = values;
    }

    public void setAlpha(float value) {
        mAlpha = value;
    }

    public void setLocation(float pX, float pY, float pZ) {
        x = pX;
        y = pY;
        z = pZ;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * bakedCount is a vertex count, not a float count.
     */
    protected void drawArrays() {
        GLES10.glDrawArrays(GLES10.GL_TRIANGLES, 0, bakedCount);
    }
}
