/*
 * Builds drifting cloud layers for a scene from numbered conditions 1 to 5. CloudView parses a
 * flat typed-array resource into one CloudLayerInfo per cloud, turns each into a baked Layer at
 * its configured start position, and attaches a fade-out animation. For condition 4 only, it also
 * attaches a show set built from the layers' show animation ids. On each onDraw it samples the
 * current inherited animation per layer for alpha, adds the layer's DeltaAnimation dx to its x
 * with wrap-around at mSpanWidth, then binds and draws the layer.
 */
package com.motorola.smartmode.weather.scene.factory;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.utils.BlurAnimation;
import com.motorola.smartmode.weather.utils.BlurAnimationSet;
import com.motorola.smartmode.weather.utils.DeltaAnimation;
import com.motorola.smartmode.weather.utils.Layer;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.SpriteSheet;
import com.motorola.smartmode.weather.utils.TextureView;

public class CloudFactory {

    private CloudFactory() {}

    /**
     * Returns null for any condition outside 1 to 5, so callers must handle a null result.
     */
    public static TextureView create(Context context, int condition) {
        TextureView ret = null;

        switch (condition) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                ret = new CloudView(context, condition);
                break;

        }

        return ret;
    }

    /**
     * Settings parsed from one cell of the resource array. Image, flip option and start position
     * are fixed at construction, while deltaAnim and the two animation ids are filled in
     * afterwards.
     */
    static class CloudLayerInfo {

        final int imageResId;

        final int flipOption;

        final float x;

        final float y;

        /**
         * Left null by the four-argument constructor, which is why onDraw tests it before use.
         */
        DeltaAnimation deltaAnim;

        int showAnimResId;

        int inAnimResId;

        CloudLayerInfo(int imageResId, int flipOption, float x, float y) {
            this.imageResId = imageResId;
            this.flipOption = flipOption;
            this.x = x;
            this.y = y;
        }

        CloudLayerInfo(int imageResId, int flipOption, float x, float y, DeltaAnimation deltaAnim) {
            this(imageResId, flipOption, x, y);
            this.deltaAnim = deltaAnim;
        }

    }

    static class CloudView extends TextureView {

        private static final String TAG = 
            CloudView.class.getSimpleName();

        private final CloudLayerInfo[] mCloudLayersInfo;

        private final Layer[] mLayers;

        /**
         * A cloud's x may run anywhere from -mSpanWidth to mSpanWidth before it wraps.
         */
        private final int mSpanWidth;

        public CloudView(Context context, int condition) {
            super();

            Logger.d(TAG, "Create for condition: ", condition);

            switch (condition) {
                case 1:
                    mCloudLayersInfo = getCloudLayersInfo(context, R.array.scene_clouds_back);
                    break;
                case 2:
                    mCloudLayersInfo = getCloudLayersInfo(context, R.array.scene_clouds_light);
                    break;
                case 3:
                    mCloudLayersInfo = getCloudLayersInfo(context, R.array.scene_clouds_dark);
                    break;
                case 4:
                    mCloudLayersInfo = getCloudLayersInfo(context, R.array.scene_clouds_front);

                    // getShowAnimations keeps layer order, so entry ii of the show set corresponds
                    // to mLayers[ii].
                    mAnimationShow = new BlurAnimationSet(
                            context, getShowAnimations(mCloudLayersInfo), null);
                    break;
                case 5:
                    mCloudLayersInfo = getCloudLayersInfo(context, R.array.scene_clouds_heavy);
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Cannot create CloudView, invalid condition: " + condition);
            }

            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.scene_fade_out));

            mLayers = new Layer[mCloudLayersInfo.length];
            for (int ii = 0; ii < mLayers.length; ii++) {

                mLayers[ii] = new Layer(SpriteSheet.create(context,
                        mCloudLayersInfo[ii].imageResId, 
                        mCloudLayersInfo[ii].flipOption));

                // The location is set before add and bake; afterwards onDraw changes only x.
                mLayers[ii].setLocation(mCloudLayersInfo[ii].x, 
                        mCloudLayersInfo[ii].y, 0f); 

                mLayers[ii].add(0, 0f, 0f);
                mLayers[ii].bake();
            }

            // Half of the screen width plus a configured margin. For example, 1080 plus 200 gives
            // 640, and integer division floors odd sums.
            mSpanWidth = (sWidth + 
                    context.getResources().getInteger(R.integer.scene_cloud_span_extra))/2;
        }

        @Override
        public void onDraw() {
            final BlurAnimation animationIn = mAnimationCurrent;
            final Transformation ot = mOutTransformation;

            final CloudLayerInfo[] cl = mCloudLayersInfo;
            final long t = AnimationUtils.currentAnimationTimeMillis();

            final Layer[] ll = mLayers;

            final int count = ll.length;
            for (int ii = 0; ii < count; ii++) {

                float alpha = 1f;

                if (animationIn != null) {
                    // The layer index is passed along with the time. The shared Transformation is
                    // read at once, before the next layer reuses it.
                    animationIn.getTransformation(ii, t, ot); 
                    alpha = ot.getAlpha();
                }

                final DeltaAnimation deltaAnimation = cl[ii].deltaAnim;
                final Layer l = ll[ii];

                if (deltaAnimation != null) {

                    // dx is added to the layer's current x each frame, so drift accumulates in the
                    // layer's own location rather than being recomputed from the start x.
                    deltaAnimation.updateData(t);

                    // Wrap the cloud back to the left edge once it leaves the span
                    float px = l.getX() + deltaAnimation.getData().getDx();
                    // Only the right edge is tested. With mSpanWidth 640, a cloud at 630 moving 15
                    // reaches 645 and is placed at -640.
                    if (px > mSpanWidth) {
                        px = -mSpanWidth;
                    }

                    l.setLocation(px, l.getY(), 0f);
                }

                // Set every frame, so alpha returns to 1 once no animation is current.
                l.setAlpha(alpha);

                l.bind();
                l.draw();
            }
        }

        /**
         * Each cloud occupies cellSize consecutive entries, and integer resources give each
         * attribute's position inside a cell. Integer division drops a trailing partial cell: 15
         * entries with a cell size of 7 give two clouds, read at offsets 0 and 7. Missing entries
         * default to 0, and dimensions are truncated to whole pixels before being stored as
         * floats.
         */
        private static final CloudLayerInfo[] getCloudLayersInfo(
                Context context, int cloudArrayId) {

            final Resources res = context.getResources();

            final int imgResIdIndex = res.getInteger(R.integer.scene_cloud_image);
            final int flipOptionIndex = res.getInteger(R.integer.scene_cloud_flip);
            final int xIndex = res.getInteger(R.integer.scene_cloud_x);
            final int yIndex = res.getInteger(R.integer.scene_cloud_y);        
            final int xVelIndex = res.getInteger(R.integer.scene_cloud_velocity_x); 
            final int inAnimResIdIndex = res.getInteger(R.integer.scene_cloud_anim_in);
            final int showAnimResIdIndex = res.getInteger(R.integer.scene_cloud_anim_show);

            final TypedArray ta = res.obtainTypedArray(cloudArrayId);
            final int cellSize = res.getInteger(R.integer.scene_cloud_cell_size);
            final int cellCount = ta.length()/cellSize;

            CloudLayerInfo[] cloudLayersInfo = new CloudLayerInfo[cellCount];

            for (int ii = 0, offset = 0; ii < cellCount; ii++, offset += cellSize) {

                final int imageResId = ta.getResourceId(offset + imgResIdIndex, 0);
                final int flipOption = ta.getInt(offset + flipOptionIndex, 0);

                final float x = ta.getDimensionPixelOffset(offset + xIndex, 0);
                final float y = ta.getDimensionPixelOffset(offset + yIndex, 0);
                final float xVel = ta.getFloat(offset + xVelIndex, 0);

                final int inAnimResId = ta.getResourceId(offset + inAnimResIdIndex, 0);
                final int showAnimResId = ta.getResourceId(offset + showAnimResIdIndex, 0);

                // Every parsed cloud gets x drift at its configured velocity, with zero y
                // velocity.
                final DeltaAnimation deltaAnim = new DeltaAnimation(xVel, 0f);

                cloudLayersInfo[ii] = new CloudLayerInfo(imageResId, flipOption, x, y, deltaAnim);
                cloudLayersInfo[ii].inAnimResId = inAnimResId;
                cloudLayersInfo[ii].showAnimResId = showAnimResId; 
            }

            // Recycled only after all cells are read, since a recycled TypedArray must not be used
            // again.
            ta.recycle();

            return cloudLayersInfo;
        }

        /**
         * Returns the show animation ids with the same length and order as the layers.
         */
        private static final int[] getShowAnimations(CloudLayerInfo[] cloudLayersInfo) {
            final int[] ret = new int[cloudLayersInfo.length];
            for (int ii = 0; ii < cloudLayersInfo.length; ii++) {
                ret[ii] = cloudLayersInfo[ii].showAnimResId;
            }

            return ret;
        }

    }

}
