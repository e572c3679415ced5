/*
 * Loads a drawable resource as a cached GL texture and turns element descriptions into vertex and
 * texture-coordinate buffers shared by all elements. Each element row holds a reference point in
 * pixels (y from the top), flip flags, then x,y pixel pairs in triangle-strip order.
 * vertOffsets[i] to vertOffsets[i+1] is element i's vertex range. bind() points the GL client
 * arrays at these buffers and draw(i) renders one element as a strip, while Layer reads
 * vertOffsets, verts and textCoords directly. Construction issues GL calls, so it needs a current
 * GL context.
 */
package com.motorola.smartmode.weather.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

public final class SpriteSheet {
    static final int COORDS_PER_VERTEX = 3;
    static final int COORDS_PER_TEXTURE = 2;

    public static final int TRANS_H = 1;
    public static final int TRANS_V = 2;

    /**
     * Has one more entry than there are elements; the last entry is the total vertex count.
     */
    int[] vertOffsets;
    FloatBuffer textCoords;
    FloatBuffer verts;

    private final Texture mTexture;
    private int mElementCount;

    public static SpriteSheet create(Context context, int resId) {
        // Null element data makes the constructor use one full-image quad without flipping.
        return create(context, resId, (int[][]) null);
    }

    public static SpriteSheet create(Context context, int resId,
            int defaultFlipOption) {

        final Texture tex = Texture.create(context, resId);
        return new SpriteSheet(tex, createElementData(tex.getWidth(),
                tex.getHeight(), defaultFlipOption));
    }

    public static SpriteSheet create(Context context, int resId,
            int[][] elementData) {
        final Texture tex = Texture.create(context, resId);
        return new SpriteSheet(tex, elementData);
    }

    private SpriteSheet(Texture tex, int[][] elementData) {
        mTexture = tex;

        int w = mTexture.getWidth();
        int h = mTexture.getHeight();

        if (elementData == null) {
            elementData = createElementData(mTexture.getWidth(),
                    mTexture.getHeight(), 0);
        }
        mElementCount = elementData.length;

        int vertCount = 0;
        vertOffsets = new int[mElementCount + 1];
        for (int element = 0; element < mElementCount; element++) {
            // Three header values precede the pairs, so a row of 11 ints holds 4 vertices.
            int len = (elementData[element].length - 3) / 2;
            vertOffsets[element] = vertCount;
            vertCount += len;
        }
        vertOffsets[mElementCount] = vertCount;

        float[] vData = new float[vertCount * COORDS_PER_VERTEX];
        float[] tData = new float[vertCount * COORDS_PER_TEXTURE];
        int vPos = 0, tPos = 0;

        for (int element = 0; element < mElementCount; element++) {
            int[] data = elementData[element];
            int len = (data.length - 3) / 2;
            // Fewer than three vertices cannot form a triangle strip; an odd number of coordinates
            // is rejected too.
            if (len < 3) {
                throw new IllegalArgumentException(
                        "Sprite element must have at least 4 vertices");
            }
            if ((data.length - 3 & 1) != 0) {
                throw new IllegalArgumentException(
                        "Sprite element must have two values per vertex");
            }
            int src = 3;
            for (int i = len; i > 0; i--) {
                // Texture coordinates are the pixel position divided by the texture size, e.g. x
                // 100 on a 100-pixel-wide texture gives 1.
                tData[tPos++] = (float) data[src++] / w;
                tData[tPos++] = (float) data[src++] / h;
            }
            int refX = data[0];
            // Positions become relative to the reference point with y pointing up: h - py - refY
            // equals data[1] - py. For a 100x50 default quad, ref (50,25) and corner (0,50) give
            // vertex (-50,-25), centring the image on the origin; flip flags then negate an axis.
            int refY = h - data[1];
            float hflip = ((data[2] & TRANS_H) > 0) ? -1f : 1f;
            float vflip = ((data[2] & TRANS_V) > 0) ? -1f : 1f;
            src = 3;
            for (int i = len; i > 0; i--) {
                vData[vPos++] = (data[src++] - refX) * hflip;
                vData[vPos++] = (h - data[src++] - refY) * vflip;
                vData[vPos++] = 0;
            }
        }

        textCoords = createFloatBuffer(vertCount
                * SpriteSheet.COORDS_PER_TEXTURE);
        textCoords.rewind();
        textCoords.put(tData);
        textCoords.position(0);

        verts = createFloatBuffer(vertCount
                * SpriteSheet.COORDS_PER_VERTEX);
        verts.rewind();
        verts.put(vData);
        verts.position(0);
    }

    public void bind() {
        mTexture.bind();
        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glVertexPointer(COORDS_PER_VERTEX, GLES10.GL_FLOAT, 0, verts);
        GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glTexCoordPointer(COORDS_PER_TEXTURE, GLES10.GL_FLOAT, 0,
                textCoords);
    }

    public void draw(int elementIndex) {
        // Requires bind() first so the client arrays point at this sheet's buffers.
        int offset = vertOffsets[elementIndex];
        int length = vertOffsets[elementIndex + 1] - offset;
        GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, offset, length);
    }

    public int getTextureID() {
        return mTexture.getId();
    }
    
    private static final int[][] createElementData(int width, int height,
            int defaultFlipOption) {
        // Corners run bottom-left, bottom-right, top-left, top-right of the image, the order a
        // triangle strip needs to cover the rectangle with two triangles; the reference point is
        // the image centre.
        return new int[][] { {
                width / 2, height / 2, defaultFlipOption,
                0, height, width, height, 0, 0, width, 0,
        } };
    }

    public static FloatBuffer createFloatBuffer(int size) {
        // 4 bytes per float
        ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
        bb.order(ByteOrder.nativeOrder());
        return bb.asFloatBuffer();
    }

    public static final class Texture {

        /**
         * One Texture per resource id, shared by every SpriteSheet created from it, so a resource
         * is decoded and uploaded once.
         */
        private static final HashMap<Integer, Texture> sMap = new HashMap<Integer, Texture>();

        private final int[] mTextureID = { 0 };
        private final int mWidth;
        private final int mHeight;

        static Texture create(Context context, int resId) {
            synchronized (sMap) {
                Texture ret = sMap.get(resId);
                if (ret == null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Disabling density scaling keeps the bitmap at the resource's pixel size, the
                    // unit element coordinates use.
                    opts.inScaled = false;
                    Resources res = context.getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, resId,
                            opts);
                    ret = new Texture(bitmap);
                    // texImage2D has copied the pixels into GL, so the bitmap can be recycled.
                    bitmap.recycle();
                    sMap.put(resId, ret);
                }
                return ret;
            }
        }

        /**
         * Only empties the cache; later create() calls upload new textures, and old ones are
         * deleted when their Texture objects are finalized.
         */
        public static void clear() {
            synchronized (sMap) {
                sMap.clear();
            }
        }

        private Texture(Bitmap img) {
            mWidth = img.getWidth();
            mHeight = img.getHeight();
            GLES10.glGenTextures(1, mTextureID, 0);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mTextureID[0]);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
                    GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
                    GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
            // This sets the current texture environment mode, not state stored with this texture;
            // Layer.draw switches it to GL_MODULATE while it draws.
            GLES10.glTexEnvf(GLES10.GL_TEXTURE_ENV,
                    GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_REPLACE);
            GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, img, 0);
            BlurUtils.checkGlError("Texture");
        }

        protected void bind() {
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mTextureID[0]);
        }

        protected int getWidth() {
            return mWidth;
        }

        protected int getHeight() {
            return mHeight;
        }

        protected int getId() {
            return mTextureID[0];
        }

        private void delete() {
            // Zero marks a texture already deleted, so the GL name is freed at most once.
            if (mTextureID[0] != 0) {
                GLES10.glDeleteTextures(1, mTextureID, 0);
                mTextureID[0] = 0;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            delete();
            super.finalize();
        }
    }
}
