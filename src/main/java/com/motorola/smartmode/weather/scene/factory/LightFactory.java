/*
 * Creates the light elements of a weather scene: a single sun, moon or sun-rays sprite for
 * conditions 1 to 3, and a multi-layer lens flare for condition 4. Both views give each Layer the
 * same 16-float array once through setTransform. While an inherited animation is current, they
 * rewrite that array each frame from the animation's 3x3 matrix via BlurUtils.fillGlMatrix, then
 * bind and draw. The lens flare reads its layers, per-layer animation ids and sizes from a flat
 * resource array, plays them as an AnimationSet indexed by layer, and marks itself INVISIBLE when
 * that set ends.
 */
package com.motorola.smartmode.weather.scene.factory;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.utils.BlurAnimation;
import com.motorola.smartmode.weather.utils.BlurUtils;
import com.motorola.smartmode.weather.utils.Layer;
import com.motorola.smartmode.weather.utils.SpriteSheet;
import com.motorola.smartmode.weather.utils.TextureView;

public class LightFactory {

    private LightFactory() {}

    /**
     * Returns null for conditions other than 1 to 4.
     */
    public static TextureView create(Context context, int condition) {
        TextureView ret = null;

        switch (condition) {
            case 1:
            case 2:
            case 3:
                ret = new LightView(context, condition);
                break;

            case 4:
                ret = new LensFlareView(context);
                break;
        }

        return ret;
    }

    private static final class LightView extends TextureView {

        private static final String TAG = 
            LightView.class.getSimpleName();

        private final Layer mLayer;

        /**
         * mAnimMatrix receives the nine values of an android.graphics.Matrix. mGlMatrix is the
         * 16-entry form filled from them and handed to mLayer.
         */
        private final float[] mAnimMatrix = new float[9];
        private final float[] mGlMatrix = new float[16];

        public LightView(Context context, int condition) {
            super();

            // Conditions 1 and 2 differ only in the drawable and share the generic fades.
            // Condition 3 has its own show, in and out animations.
            switch (condition) {
                case 1:
                    mLayer = new Layer(SpriteSheet.create(context, R.drawable.scene_sun));

                    mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.scene_fade_in));

                    mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.scene_fade_out));
                    break;
                case 2:
                    mLayer = new Layer(SpriteSheet.create(context, R.drawable.scene_moon));

                    mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.scene_fade_in));

                    mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.scene_fade_out));
                    break;
                case 3:
                    mLayer = new Layer(SpriteSheet.create(context, R.drawable.scene_sun_rays));

                    mAnimationShow = new BlurAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.scene_sun_rays_show));

                    mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.scene_sun_rays_in));

                    mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.scene_sun_rays_out));
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Cannot create LightView, invalid condition: " + condition);
            }

            // The position comes from dimension resources in pixels and is the same for all three
            // conditions.
            mLayer.setLocation(context.getResources().getDimension(R.dimen.scene_light_x),
                    context.getResources().getDimension(R.dimen.scene_light_y), 0f);

            mLayer.add(0, 0f, 0f);
            mLayer.bake();

            // Set once. onDraw refills mGlMatrix in place instead of calling setTransform again,
            // so this array must stay the one the animation writes into.
            mLayer.setTransform(mGlMatrix);
        }

        @Override
        public void onDraw() {
            final BlurAnimation animationIn = mAnimationCurrent;
            if (animationIn != null) {

                final long t = AnimationUtils.currentAnimationTimeMillis();

                animationIn.getTransformation(t, mOutTransformation); 
                mLayer.setAlpha(mOutTransformation.getAlpha());

                // Matrix.getValues yields nine row-major values, which fillGlMatrix converts into
                // the 16-entry array. When no animation is current, the array keeps its last
                // filled values.
                mOutTransformation.getMatrix().getValues(mAnimMatrix);
                BlurUtils.fillGlMatrix(mAnimMatrix, mGlMatrix);
            } else {
                mLayer.setAlpha(1f);
            }

            mLayer.bind();
            mLayer.draw();
        }

    }

    private static final class LensFlareView extends TextureView {

        private static final String TAG = 
            LensFlareView.class.getSimpleName();

        /**
         * Holds the flare layers and, at matching indices, each layer's animation id and size.
         */
        private final Config mConfig;

        private final float[] mAnimMatrix = 
            new float[9];

        private final float[] mGlMatrix = 
            new float[16];

        public LensFlareView(Context context) {
            super();

            mConfig = loadConfiguration(context);

            mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.scene_lens_flare_in));

            // Built from mConfig.mAnimation, so the set has one child animation per layer in layer
            // order; onDraw relies on this when it asks for index ii.
            mAnimationShow = new AnimationShow(context, mConfig.mAnimation, 
                    sWidth, sHeight);

            // When the show animation reports its end, the view sets itself INVISIBLE.
            mAnimationShow.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    LensFlareView.this.setVisibility(View.INVISIBLE);
                }
            });

            // Every layer shares one GL matrix array, so that array must be filled for a layer
            // immediately before the layer is bound and drawn.
            for (int ii = 0; ii < mConfig.mLayer.length; ii++) {
                mConfig.mLayer[ii].setTransform(mGlMatrix);
            }
        }

        @Override
        public void onDraw() {
            final BlurAnimation animationIn = mAnimationCurrent;
            final Transformation ot = mOutTransformation;
            final long t = AnimationUtils.currentAnimationTimeMillis();

            final Layer[] layer = mConfig.mLayer;

            final int len = layer.length;
            // For each layer, sample the current animation at the layer's index, take its alpha
            // and matrix, write the matrix into the shared array, then bind and draw. Binding
            // before the matrix is written would draw a layer with the previous layer's matrix.
            for (int ii = 0; ii < len; ii++) {

                float alpha = 1f;

                if (animationIn != null) {
                    animationIn.getTransformation(ii, t, ot); 
                    alpha = ot.getAlpha();

                    ot.getMatrix().getValues(mAnimMatrix);
                    BlurUtils.fillGlMatrix(mAnimMatrix, mGlMatrix);
                }

                layer[ii].setAlpha(alpha);

                layer[ii].bind();
                layer[ii].draw();
            }
        }

        /**
         * Reads scene_lens_flare_layers as consecutive cells of cell_size entries, with each
         * attribute at its configured index inside a cell. The loop advances by offset while the
         * arrays are sized len / cell_size, so len must be a whole multiple of cell_size. For
         * example, 15 entries with a cell size of 5 give three layers at offsets 0, 5 and 10.
         */
        private static final Config loadConfiguration(Context context) {
            final Resources res = context.getResources();

            final int res_id_idx = res.getInteger(R.integer.scene_flare_image);
            final int anim_idx = res.getInteger(R.integer.scene_flare_anim);
            final int dimen_idx = res.getInteger(R.integer.scene_flare_size);
            final int x_idx = res.getInteger(R.integer.scene_flare_x);
            final int y_idx = res.getInteger(R.integer.scene_flare_y);
            final int cell_size = res.getInteger(R.integer.scene_flare_cell_size);

            final TypedArray ta = res.obtainTypedArray(R.array.scene_lens_flare_layers);
            final int len = ta.length();

            final Layer[] layer = new Layer[len/cell_size];
            final int[][] anim = new int[len/cell_size][];

            /*
             * Each (offset + idx) addresses one attribute of a cell:
             * drawable, animation, animation size, x, y
             */
            for (int ii = 0, offset = 0; offset < len; offset += cell_size, ii++) {
                final int resId = ta.getResourceId(offset + res_id_idx, 0);
                final int animId = ta.getResourceId(offset + anim_idx, 0);
                final int dimen = ta.getDimensionPixelOffset(offset + dimen_idx, 0);
                final int x = ta.getDimensionPixelOffset(offset + x_idx, 0);
                final int y = ta.getDimensionPixelOffset(offset + y_idx, 0);

                layer[ii] = new Layer(SpriteSheet.create(context, resId));
                layer[ii].setLocation(x, y, 0f); 
                layer[ii].add(0, 0f, 0f);
                layer[ii].bake();

                // Stored as {animation id, size}. createAnimation reads index 0 as the resource id
                // and index 1 as both width and height.
                anim[ii] = new int[]{animId, dimen}; 
            }
            // Recycled only after every cell has been read.
            ta.recycle();

            return new Config(layer, anim);
        }

        private static final class Config {

            final Layer[] mLayer;

            final int[][] mAnimation;

            Config(Layer[] layer, int[][] animation) {
                mLayer = layer;
                mAnimation = animation;
            }
        }

        /**
         * A BlurAnimation over an AnimationSet whose children are used one per layer rather than
         * combined.
         */
        private static final class AnimationShow extends BlurAnimation {

            private final AnimationSet mAnimationSet;

            public AnimationShow(Context context, int[][] animation, int width, int height) {
                super(createAnimation(context, animation, width, height));
                // The cast holds because createAnimation always returns an AnimationSet.
                mAnimationSet = (AnimationSet) mAnimation;
            }

            @Override
            public boolean getTransformation(int index, long currentTime, 
                    Transformation outTransformation) {

                // Returns the chosen child's own transformation, not the set's combined result.
                // index must be below the child count, which equals the number of flare layers.
                final Animation a = mAnimationSet.getAnimations().get(index);
                return a.getTransformation(currentTime, outTransformation); 
            }

            private static final Animation createAnimation(Context context, 
                    int[][] animArr, int width, int height) {

                // Passing true makes the children share the set's interpolator.
                final AnimationSet tmp = new AnimationSet(true);
                for (int ii = 0; ii < animArr.length; ii++) { 
                    final Animation a = AnimationUtils.loadAnimation(context, animArr[ii][0]);
                    // The configured size serves as both object width and height, and the screen
                    // size as the parent size, so relative values in the animation resource
                    // resolve against these.
                    a.initialize(animArr[ii][1], animArr[ii][1], width, height); 
                    tmp.addAnimation(a);
                }

                return tmp;
            }
        }

    }

}
