/*
 * Builds the animated storm-lightning scene as a TextureView whose sprite layers fade on their own
 * alpha curves. Loading reads a flat typed array from resources, cuts it into fixed-size records,
 * and turns each record into a baked Layer plus a ValueAnimation built from that record's own
 * keyframe array. Both results sit in Config as parallel arrays, so the layer at index i is driven
 * by the curve at index i. Each onDraw samples the current animation at the animation clock, sets
 * each layer's alpha, then binds and draws the layers in array order.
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
import com.motorola.smartmode.weather.utils.Layer;
import com.motorola.smartmode.weather.utils.SpriteSheet;
import com.motorola.smartmode.weather.utils.TextureView;

import java.util.Random;

public class StormLightningFactory {
    private StormLightningFactory() {
    }

    /**
     * Only code 1 has a scene here; any other code yields null, so callers must check the result.
     */
    public static TextureView create(Context context, int code) {
        if (code == 1) {
            return new StromLightningView(context);
        } else {
            return null;
        }
    }

    /**
     * Each instance picks its sprite set once, at construction, and keeps it for its lifetime.
     */
    private static final class StromLightningView extends TextureView {
        private static final Random sRand = new Random();
        private final Config mConfig;

        StromLightningView(Context context) {
            mConfig = loadConfiguration(context);
            // Config must be loaded first because the show animation takes the same ValueAnimation
            // array that the layers are indexed against.
            mAnimationShow = new AnimationShow(mConfig.mValueAnimation);
        }

        @Override
        public void onDraw() {
            BlurAnimation animation = mAnimationCurrent;
            Transformation transformation = mOutTransformation;
            long currentTime = AnimationUtils.currentAnimationTimeMillis();
            Layer[] layer = mConfig.mLayer;
            for (int i = 0, length = layer.length; i < length; i++) {
                // Without a current animation every layer is drawn fully opaque.
                float alpha = 1.0f;
                if (animation != null) {
                    // The layer index selects which per-layer curve is sampled, so each layer gets
                    // its own alpha.
                    animation.getTransformation(i, currentTime, transformation);
                    alpha = transformation.getAlpha();
                }
                layer[i].setAlpha(alpha);
                layer[i].bind();
                layer[i].draw();
            }
        }

        private static Config loadConfiguration(Context context) {
            Resources res = context.getResources();
            // These integers describe the record layout: itemSize entries per sprite, and each idx
            // value is an offset inside one record.
            int imageWidth = res.getInteger(R.integer.blur_animation_image_width);
            int imageHeight = res.getInteger(R.integer.blur_animation_image_height);
            int idxDrawable = res.getInteger(R.integer.blur_animation_image_sprite_drawable);
            int idxPosX = res.getInteger(R.integer.blur_animation_image_sprite_posx);
            int idxPosY = res.getInteger(R.integer.blur_animation_image_sprite_posy);
            int idxAnim = res.getInteger(R.integer.blur_animation_image_sprite_animation);
            int idxClip = res.getInteger(R.integer.blur_animation_image_sprite_clip);
            int itemSize = res.getInteger(R.integer.blur_animation_image_sprite_item_size);
            TypedArray items;
            // A coin flip picks between two sprite lists, so two views built in turn may show
            // different sets.
            if (sRand.nextBoolean()) {
                items = res.obtainTypedArray(R.array.blur_animation_storm_lightning_sprite);
            } else {
                items = res.obtainTypedArray(R.array.blur_animation_storm_lightning_sprite_flip);
            }

            int cnt = items.length();
            // Example: with itemSize 5 and 15 entries, 3 layers are made; the loop visits i = 0,
            // 5, 10 while j counts 0, 1, 2.
            Layer[] layer = new Layer[cnt / itemSize];
            BlurUtils.ValueAnimation[] valueAnimation = new BlurUtils.ValueAnimation[cnt / itemSize];
            for (int i = 0, j = 0; i < cnt; i += itemSize, j++) {
                int drawableId = items.getResourceId(i + idxDrawable, 0);
                int posX = items.getInt(i + idxPosX, 0);
                int posY = items.getInt(i + idxPosY, 0);
                // A missing clip entry reads as -1, so any value of 0 or less loads the whole
                // sprite through the plain create call.
                int clip = items.getInt(i + idxClip, -1);
                if (clip > 0) {
                    // Only a positive clip builds this one-entry region table from the image size
                    // and the clip value.
                    int[][] dimen = {
                        {
                            imageWidth / 2, imageHeight / 2, 0,
                            0, 0, imageWidth,
                            0, 0, clip, imageWidth, clip
                        }
                    };
                    layer[j] = new Layer(SpriteSheet.create(context, drawableId, dimen));
                } else {
                    layer[j] = new Layer(SpriteSheet.create(context, drawableId));
                }
                // Each layer gets one placement at the record's position, added before bake is
                // called.
                layer[j].add(0, posX, posY);
                layer[j].bake();

                int animArray = items.getResourceId(i + idxAnim, 0);
                // Each record names its own keyframe array, so every layer can follow a different
                // schedule.
                float[][] anim = loadAnim(res, animArray);
                valueAnimation[j] = new BlurUtils.ValueAnimation(anim, true);
            }
            // Typed arrays must be recycled after use; every needed value has already been copied
            // out.
            items.recycle();
            return new Config(layer, valueAnimation);
        }

        /**
         * Reads a flat keyframe array as records of animSize entries, keeping the duration and
         * value at their offsets; e.g. animSize 2 and 7 entries give 3 keyframes, the last entry
         * dropped by the integer division, and missing floats read as 0.
         */
        private static float[][] loadAnim(Resources res, int animArray) {
            int idxDuration =
                    res.getInteger(R.integer.blur_animation_image_sprite_animation_duration);
            int idxValue =
                    res.getInteger(R.integer.blur_animation_image_sprite_animation_value);
            int animSize =
                    res.getInteger(R.integer.blur_animation_image_sprite_animation_item_size);
            TypedArray items = res.obtainTypedArray(animArray);
            float anim[][] = new float[items.length() / animSize][];
            for (int i = 0; i < anim.length; i++) {
                anim[i] = new float[] {
                        items.getFloat(i * animSize + idxDuration, 0f),
                        items.getFloat(i * animSize + idxValue, 0f)
                };
            }
            items.recycle();
            return anim;
        }

        /**
         * Presents the per-layer curves as one BlurAnimation; it passes null to the superclass and
         * answers getTransformation from its own array.
         */
        private static final class AnimationShow extends BlurAnimation {
            private final BlurUtils.ValueAnimation[] mValueAnimation;

            public AnimationShow(BlurUtils.ValueAnimation[] valueAnimation) {
                super(null);
                mValueAnimation = valueAnimation;
            }

            @Override
            public void start() {
                long startTime = AnimationUtils.currentAnimationTimeMillis();
                // All curves share one start time, so the layers keep their timing relative to
                // each other.
                for (int i = 0; i < mValueAnimation.length; i++) {
                    mValueAnimation[i].setStartTime(startTime);
                }
            }

            @Override
            public boolean getTransformation(int index, long currentTime, Transformation outTransformation) {
                // index must be a valid layer index; the method returns true on every call.
                float value = mValueAnimation[index].getValue(currentTime);
                outTransformation.setAlpha(value);
                return true;
            }
        }

        /**
         * Holds the two arrays built in the same loop, equal in length and aligned by index.
         */
        private static final class Config {
            final Layer[] mLayer;
            final BlurUtils.ValueAnimation[] mValueAnimation;

            Config(Layer[] layer, BlurUtils.ValueAnimation[] valueAnimation) {
                mLayer = layer;
                mValueAnimation = valueAnimation;
            }
        }
    }
}
