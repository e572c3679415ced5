/*
 * Builds the rain scene as a stack of scrolling textured layers drawn with OpenGL ES. create maps
 * texture id 1 to a RainView. The view reads one cell per layer from a resource array and turns
 * each cell into an image resource and a DeltaAnimation velocity. Each pair is wrapped in a
 * TiledLayer whose single sprite element is sized from the computed texture size. Each frame,
 * onDraw advances every layer's DeltaAnimation, applies the current fade alpha by layer index and
 * draws the layers in array order, between a save and a restore of the texture wrap parameters.
 */
package com.motorola.smartmode.weather.scene.factory;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.utils.BlurAnimation;
import com.motorola.smartmode.weather.utils.BlurUtils;
import com.motorola.smartmode.weather.utils.DeltaAnimation;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.SpriteSheet;
import com.motorola.smartmode.weather.utils.TextureView;
import com.motorola.smartmode.weather.utils.TiledLayer;

import javax.microedition.khronos.opengles.GL10;

public class RainFactory {
    private RainFactory() {
        // Avoid instantiation.
    }

    /**
     * Only id 1 yields a view; any other id falls through the switch and null is returned, so
     * callers must check the result.
     */
    public static TextureView create(Context context, int textureId) {
        TextureView view = null;

        switch (textureId) {
            case 1:
                view = new RainView(context, textureId);
                break;
        }

        return view;
    }

    /**
     * Keeps one TiledLayer per configured layer, matched by index with mRainLayersInfo; both
     * arrays are fixed in the constructor.
     */
    static class RainView extends TextureView {
        private static final String TAG = RainView.class.getSimpleName();

        /**
         * Scratch holders for the GL_TEXTURE_WRAP_S and GL_TEXTURE_WRAP_T values, filled by save
         * at the start of each onDraw and written back by restore at its end.
         */
        private final BlurUtils.TexfParam mWrapSParam = new BlurUtils.TexfParam();
        private final BlurUtils.TexfParam mWrapTParam = new BlurUtils.TexfParam();
        private final TiledLayer[] mLayers;
        private final RainLayerInfo[] mRainLayersInfo;

        public RainView(Context context, int textureId) {
            switch (textureId) {
                case 1:
                    // Layer data must be read first, because its length sets the size of mLayers
                    // below.
                    mRainLayersInfo = getRainLayersInfo(context, R.array.scene_rain_layers);
                    mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.scene_fade_in));
                    mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.scene_fade_out));
                    break;
                default:
                    // Direct construction with any id other than 1 is rejected here, before any
                    // texture is loaded.
                    throw new IllegalArgumentException(
                            "Cannot create RainView, invalid condition: " + textureId);
            }

            mLayers = new TiledLayer[mRainLayersInfo.length];

            // Both sizes are computed once from sWidth and sHeight as they stand at construction,
            // so every layer shares one texture size and one element layout.
            final int textureWidth = getTexWidth(context);
            final int textureHeight = getTexHeight(context);
            final int[][] elementData = createElementData(textureWidth, textureHeight);

            for (int i = 0; i < mRainLayersInfo.length; ++i) {
                // The layer receives the same DeltaAnimation instance stored in mRainLayersInfo,
                // and onDraw advances that instance each frame.
                mLayers[i] = new TiledLayer(SpriteSheet.create(context, mRainLayersInfo[i].imageResId, elementData), textureWidth, textureHeight, mRainLayersInfo[i].deltaAnim);
                // Each layer holds exactly one placement of sprite 0 at the origin, and bake
                // follows that add.
                mLayers[i].add(0, 0.0f, 0.0f);
                mLayers[i].bake();
            }
        }

        @Override
        public void onDraw() {
            // Current wrap settings are stored first so that restore at the end puts GL back to
            // the values it had before this frame's layers were drawn.
            mWrapSParam.save(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S);
            mWrapTParam.save(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T);

            final BlurAnimation animation = mAnimationCurrent;
            final Transformation out = mOutTransformation;
            final RainLayerInfo[] rainLayersInfo = mRainLayersInfo;
            // One timestamp is taken per frame so all layers fade and move in step.
            final long currentTime = AnimationUtils.currentAnimationTimeMillis();
            final int count = mLayers.length;
            final TiledLayer[] layers = mLayers;

            for (int i = 0; i < count; ++i) {
                float alpha;
                if (animation != null) {
                    // The layer index selects a per-layer value from the current fade animation;
                    // with no current animation every layer is fully opaque.
                    animation.getTransformation(i, currentTime, out);
                    alpha = out.getAlpha();
                } else {
                    alpha = 1.0f;
                }

                final DeltaAnimation delta = rainLayersInfo[i].deltaAnim;
                if (delta != null) {
                    // Advanced before the layer is bound and drawn, so the shared DeltaAnimation
                    // reflects currentTime when this layer draws.
                    delta.updateData(currentTime);
                }

                final TiledLayer l = layers[i];
                l.setAlpha(alpha);
                l.bind();
                l.draw();
            }

            mWrapSParam.restore();
            mWrapTParam.restore();
        }

        private static final int[][] createElementData(int texWidth, int texHeight) {
            // For a 256 by 128 texture this returns the single element {128, 64, 0, 0, 128, 256,
            // 128, 0, 0, 256, 0}; the first two values use integer division, so an odd width of
            // 255 gives 127.
            Logger.d(TAG, "Texture size, w: ", texWidth, ", h: ", texHeight);
            return new int[][] {
                    new int[] {
                        texWidth / 2,
                        texHeight / 2,
                        0,
                        0,
                        texHeight,
                        texWidth,
                        texHeight,
                        0, 0,
                        texWidth,
                        0
                    }
            };
        }

        private static final int getTexWidth(Context context) {
            // The configured tile width and sWidth are combined by
            // BlurUtils.getMultipleSizeFactor; getTexHeight does the same with the tile height and
            // sHeight.
            return BlurUtils.getMultipleSizeFactor(
                    context.getResources().getInteger(R.integer.scene_rain_tile_width), sWidth);
        }

        private static final int getTexHeight(Context context) {
            return BlurUtils.getMultipleSizeFactor(
                    context.getResources().getInteger(R.integer.scene_rain_tile_height), sHeight);
        }

        private static final RainLayerInfo[] getRainLayersInfo(Context context, int arrayId) {
            final Resources res = context.getResources();
            // These three integers are offsets inside one cell of the resource array, not absolute
            // indexes.
            final int indexImageResId = res.getInteger(R.integer.scene_rain_image);
            final int indexVelocityX = res.getInteger(R.integer.scene_rain_velocity_x);
            final int indexVelocityY = res.getInteger(R.integer.scene_rain_velocity_y);
            final TypedArray array = res.obtainTypedArray(arrayId);
            final int scale = res.getInteger(R.integer.scene_rain_cell_size);
            // Integer division drops a trailing partial cell: 8 entries with a cell size of 3 give
            // 2 layers, read from entries 0 to 5. A cell size of 0 throws ArithmeticException.
            final int count = array.length() / scale;
            final RainLayerInfo[] rainLayersInfo = new RainLayerInfo[count];
            for (int i = 0, j = 0; i < count; ++i, j += scale) {
                // Missing entries fall back to resource id 0 and velocity 0.
                final int imageResId = array.getResourceId(j + indexImageResId, 0);
                final float velocityX = array.getFloat(j + indexVelocityX, 0);
                final float velocityY = array.getFloat(j + indexVelocityY, 0);
                rainLayersInfo[i] = new RainLayerInfo(imageResId, new DeltaAnimation(velocityX, velocityY));
            }
            // The TypedArray must not be used after recycle, so every value is copied out in the
            // loop above.
            array.recycle();

            return rainLayersInfo;
        }
    }// class RainView

    /**
     * Pairs a layer's image resource with its velocity animation; both fields are final.
     */
    static class RainLayerInfo {
        final int imageResId;
        final DeltaAnimation deltaAnim;

        RainLayerInfo(int imageResId, DeltaAnimation deltaAnim) {
            this.imageResId = imageResId;
            this.deltaAnim = deltaAnim;
        }
    }
}
