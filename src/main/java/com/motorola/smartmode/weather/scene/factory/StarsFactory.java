/*
 * Builds three star effects for a night sky, drawn with OpenGL ES and chosen by texture id: a
 * fixed star field, ten stars that blink on their own schedules, and a single shooting star. At
 * draw time each view takes an alpha from its current animation, and the shooting star also a
 * transform, then draws its texture. The static field reads star positions from resources and
 * bakes them into one Layer. The blinking view draws one sprite ten times at hardcoded offsets.
 * The shooting star copies its animation's matrix into the array its Layer was given.
 */
package com.motorola.smartmode.weather.scene.factory;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.utils.BlurAnimation;
import com.motorola.smartmode.weather.utils.BlurUtils;
import com.motorola.smartmode.weather.utils.Layer;
import com.motorola.smartmode.weather.utils.SpriteSheet;
import com.motorola.smartmode.weather.utils.TextureView;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class StarsFactory {
    private StarsFactory() {
        // Avoid instantiation.
    }

    /**
     * Ids 1, 2 and 3 select a view; any other id returns null.
     */
    public static TextureView create(Context context, int textureId) {
        TextureView view = null;

        switch (textureId) {
            case 1:
                view = new StaticStartsView(context);
                break;
            case 2:
                view = new BlinkingStarsView(context);
                break;
            case 3:
                view = new ShootingStarView(context);
                break;
        }

        return view;
    }

    /**
     * Star positions are read from resources once and baked, so only the alpha changes from frame
     * to frame.
     */
    private static final class StaticStartsView extends TextureView {
        private final Layer mLayer;

        public StaticStartsView(Context context) {
            final SpriteSheet texture = SpriteSheet.create(context, R.drawable.scene_stars,
                    new int[][] { { 255, 255, 0, 0, 0, 512, 0, 0, 512, 512, 512 } });
            mLayer = new Layer(texture);
            mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.scene_fade_in));
            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.scene_fade_out));

            // Positions arrive as flat triples of x, y and the flip value, so the loop steps by
            // three.
            final int[] pos = loadConfiguration(context);
            for (int i = 0; i < pos.length; i += 3) {
                mLayer.add(0, pos[i], pos[i + 1], pos[i + 2]);
            }

            mLayer.bake();
        }

        @Override
        public void onDraw() {
            final BlurAnimation animation = mAnimationCurrent;

            if (animation != null) {
                // The non-indexed transformation is used here, so the whole star field shares one
                // alpha.
                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                        mOutTransformation);
                final float alpha = mOutTransformation.getAlpha();
                mLayer.setAlpha(alpha);
            } else {
                mLayer.setAlpha(1.0f);
            }

            mLayer.bind();
            mLayer.draw();
        }

        private static int[] loadConfiguration(Context context) {
            final Resources res = context.getResources();
            final int idxPosX = res.getInteger(R.integer.scene_star_x);
            final int idxPosY = res.getInteger(R.integer.scene_star_y);
            final int idxTrans = res.getInteger(R.integer.scene_star_flip);
            // itemSize is the number of array entries per star; the three idx values are offsets
            // inside one star's entries.
            final int itemSize = res.getInteger(R.integer.scene_star_cell_size);

            final TypedArray items = res.obtainTypedArray(R.array.scene_star_positions);
            final int cnt = items.length();
            // The result has one slot per resource entry, and star j writes its triple at j*3.
            // With itemSize 3 and 6 entries, the stars at entries 0 and 3 fill slots 0 to 5
            // exactly.
            final int[] ret = new int[cnt];
            for (int i = 0, j = 0; i < cnt; i += itemSize, ++j) {
                // getDimensionPixelOffset converts the dimension to whole pixels by truncating; a
                // missing value becomes 0.
                final int posX = items.getDimensionPixelOffset(i + idxPosX, 0);
                final int posY = items.getDimensionPixelOffset(i + idxPosY, 0);
                final int trans = items.getInt(i + idxTrans, 0);
                ret[j * 3 + 0] = posX;
                ret[j * 3 + 1] = posY;
                ret[j * 3 + 2] = trans;
            }
            // Recycled only after every value has been copied into ret.
            items.recycle();

            return ret;
        }
    }// StaticStartsView

    private static final class BlinkingStarsView extends TextureView {
        /**
         * Ten x, y offset pairs, one per star. Star i uses entries 2*i and 2*i+1, which matches
         * the loops of 10 in onDraw.
         */
        private static final int[] sPositions = { -150, -10, -120, 230, 140, 60, -160, 180, -210,
            270, 20, 320, -40, 330, 180, 100, -100, 110, 10, -50 };

        /**
         * Keeps the texture environment mode across onDraw, so GL_MODULATE is in effect only while
         * the stars draw.
         */
        private final BlurUtils.TexEnvivParam mTexEnvivParam = new BlurUtils.TexEnvivParam();

        public BlinkingStarsView(Context context) {
            super(SpriteSheet.create(context, R.drawable.scene_stars,
                    new int[][] { { 174, 161, 0, 166, 153, 182, 153, 166, 169, 182, 169 } }));
            mAnimationShow = new AnimationShow(context);
            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.scene_fade_out));
        }

        @Override
        public void onDraw() {
            mTexEnvivParam.save(GL11.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE);
            // With GL_MODULATE the texture color is multiplied by the current color, which is how
            // glColor4f in onDrawStar fades each star.
            GLES11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

            // The sprite sheet is bound once and reused for all ten stars.
            mSpriteSheet.bind();

            final BlurAnimation animation = mAnimationCurrent;

            if (animation != null) {
                final Transformation out = mOutTransformation;
                final long currentTime = AnimationUtils.currentAnimationTimeMillis();

                for (int i = 0; i < 10; ++i) {
                    // When the current animation is AnimationShow, index i selects star i's own
                    // ValueAnimation.
                    animation.getTransformation(i, currentTime, out);
                    final float alpha = out.getAlpha();
                    onDrawStar(i, alpha);
                }
            } else {
                for (int i = 0; i < 10; ++i) {
                    onDrawStar(i, 1.0f);
                }
            }

            mTexEnvivParam.restore();
        }

        private final void onDrawStar(int i, float alpha) {
            // All four components get the alpha, so under GL_MODULATE a star dims in color as well
            // as in opacity.
            GLES10.glColor4f(alpha, alpha, alpha, alpha);

            // Push and pop keep each translation local to one star, so offsets do not add up
            // across the loop.
            GLES10.glPushMatrix();

            GLES10.glTranslatef(sPositions[2 * i], sPositions[2 * i + 1], 0.0f);
            mSpriteSheet.draw(0);

            GLES10.glPopMatrix();
        }

        private static final class AnimationShow extends BlurAnimation {
            /**
             * One timing row per star, with row i handed whole to the ValueAnimation for star i.
             */
            private static final float[][][] sStarTiming = {
                { { 1000, 0.0f }, { 100, 0.5f }, { 400, 1.0f }, { 1000, 0.2f } },
                { { 2300, 0.0f }, { 100, 0.5f }, { 450, 1.0f } },
                { { 3000, 0.2f }, { 100, 0.5f }, { 400, 1.0f } },
                { { 3400, 0.0f }, { 100, 0.5f }, { 450, 1.0f } },
                { { 4000, 0.2f }, { 100, 0.5f }, { 400, 1.0f } },
                { { 4200, 0.0f }, { 100, 0.5f }, { 450, 1.0f } },
                { { 5000, 0.2f }, { 100, 0.5f }, { 430, 1.0f } },
                { { 500, 0.0f }, { 100, 0.5f }, { 400, 1.0f }, { 2400, 0.2f } },
                { { 3500, 0.2f }, { 100, 0.5f }, { 430, 1.0f } },
                { { 4400, 0.0f }, { 100, 0.5f }, { 400, 1.0f } },
                { { 5100, 0.2f }, { 100, 0.5f }, { 430, 1.0f } } };

            private final BlurUtils.ValueAnimation[] mValueAnimation = new BlurUtils.ValueAnimation[10];

            public AnimationShow(Context context) {
                // No Animation is wrapped; start and the indexed getTransformation are overridden
                // to drive the stars from mValueAnimation instead.
                super(null);
                for (int i = 0; i < mValueAnimation.length; ++i) {
                    float[][] timing = sStarTiming[i];
                    mValueAnimation[i] = new BlurUtils.ValueAnimation(timing, true);
                }
            }

            @Override
            public void start() {
                // Every star gets the same start time, so the stars keep the offsets the timing
                // table gives them.
                final long time = AnimationUtils.currentAnimationTimeMillis();
                for (int i = 0; i < mValueAnimation.length; ++i) {
                    mValueAnimation[i].setStartTime(time);
                }
            }

            @Override
            public boolean getTransformation(int index, long currentTime,
                    Transformation outTransformation) {
                // index must be 0 to 9 or the array access throws. The result is always true, and
                // only the alpha of outTransformation is set.
                final float alpha = mValueAnimation[index].getValue(currentTime);
                outTransformation.setAlpha(alpha);
                return true;
            }
        }
    }// BlinkingStarsView

    private static final class ShootingStarView extends TextureView {
        private final Layer mLayer;

        /**
         * Receives the 9 values of the animation's 3 by 3 Matrix each frame.
         */
        private final float[] mAnimMatrix = new float[9];

        /**
         * The 16-entry array given to the layer through setTransform; onDraw refills this same
         * array instead of passing a new one.
         */
        private final float[] mGlMatrix = new float[16];

        public ShootingStarView(Context context) {
            final SpriteSheet texture = SpriteSheet.create(context, R.drawable.scene_shooting_star);

            mLayer = new Layer(texture);
            mLayer.setTransform(mGlMatrix);
            mLayer.add(0, 0.0f, 0.0f);
            mLayer.bake();

            // The 128 by 64 size is resolved against the sWidth by sHeight parent inside
            // AnimationShow.
            mAnimationShow = new AnimationShow(context, 128, 64, sWidth, sHeight);
            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.scene_fade_out));

            // Hides the view once the shooting star animation ends; start and repeat need no
            // action.
            mAnimationShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void onDraw() {
            final BlurAnimation animation = mAnimationCurrent;

            float alpha = 1.0f;
            if (animation != null) {
                final long currentTime = AnimationUtils.currentAnimationTimeMillis();
                // The non-indexed form gives the whole layer one alpha and one matrix.
                animation.getTransformation(currentTime, mOutTransformation);
                alpha = mOutTransformation.getAlpha();
                mOutTransformation.getMatrix().getValues(mAnimMatrix);
                // Without a current animation, mGlMatrix keeps whatever it was last filled with.
                BlurUtils.fillGlMatrix(mAnimMatrix, mGlMatrix);
            }

            mLayer.setAlpha(alpha);
            mLayer.bind();
            mLayer.draw();
        }

        private static final class AnimationShow extends BlurAnimation {
            AnimationShow(Context context, int w, int h, int parentW, int parentH) {
                super(AnimationUtils.loadAnimation(context, R.anim.scene_shooting_star));

                // initialize must run before the animation is used, so that size-relative values
                // in the animation resource resolve against these dimensions.
                mAnimation.initialize(w, h, parentW, parentH);

                // Random start delay between 500 and 2499 ms
                final long startOffset = new Random().nextInt(2000) + 500;
                // A new Random per construction gives each shooting star view its own delay before
                // the animation runs.
                mAnimation.setStartOffset(startOffset);
            }
        }
    }// ShootingStarView
}
