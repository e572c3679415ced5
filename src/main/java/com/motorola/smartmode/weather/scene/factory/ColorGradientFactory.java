/*
 * Supplies a full-screen quad filled with a two-tone vertical color gradient chosen by condition
 * number. create accepts conditions 1 to 8 and builds a ColorGradientView. Its constructor sizes
 * the quad from the inherited screen dimensions and picks one of the static RGBA tables. For every
 * condition except 8 it also loads fade-in and fade-out animations. onDraw takes alpha from the
 * current inherited animation, or uses 1 when there is none, applies it to all four vertices and
 * draws the ColorLayer.
 */
package com.motorola.smartmode.weather.scene.factory;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.utils.BlurAnimation;
import com.motorola.smartmode.weather.utils.ColorLayer;
import com.motorola.smartmode.weather.utils.TextureView;

public class ColorGradientFactory {

    private ColorGradientFactory() {}

    /**
     * Returns null for conditions outside 1 to 8.
     */
    public static TextureView create(Context context, int condition) {
        ColorGradientView ret = null;

        switch (condition) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                ret = new ColorGradientView(context, condition);
                break;
        }

        return ret;
    }

    /**
     * |0|1|
     * |2|3|
     */
    private static final int[] sVerts = new int[]{0, 1, 2, 3};

    /*
     * RGBA colors for the four vertices: two top, two bottom
     */
    private static final float[] sColorDay = new float[]{1f*1/255, 1f*70/255, 1f*142/255, 1f,
                                                1f*1/255, 1f*70/255, 1f*142/255, 1f,
                                                1f*18/255, 1f*129/255, 1f*242/255, 1f,
                                                1f*18/255, 1f*129/255, 1f*242/255, 1f};

    /**
     * Each component is a channel value divided by 255, which keeps it between 0 and 1. The first
     * pair of vertices shares one color and the second pair another, so the quad blends from top
     * to bottom.
     */
    private static final float[] sColorLightGray = new float[]{1f*167/255, 1f*169/255, 1f*172/255, 1f,
                                                1f*167/255, 1f*169/255, 1f*172/255, 1f,
                                                1f*58/255, 1f*58/255, 1f*58/255, 1f,
                                                1f*58/255, 1f*58/255, 1f*58/255, 1f};

    private static final float[] sColorDarkGray = new float[]{1f*73/255, 1f*83/255, 1f*89/255, 1f,
                                                1f*73/255, 1f*83/255, 1f*89/255, 1f,
                                                1f*43/255, 1f*48/255, 1f*53/255, 1f,
                                                1f*43/255, 1f*48/255, 1f*53/255, 1f};

    private static final float[] sColorNight = new float[]{1f*1/255, 1f*0/255, 1f*35/255, 1f,
                                               1f*1/255, 1f*0/255, 1f*35/255, 1f, 
                                               1f*13/255, 1f*32/255, 1f*68/255, 1f, 
                                               1f*13/255, 1f*32/255, 1f*68/255, 1f};

    /**
     * All four vertices share one color here, so this table gives a flat fill rather than a
     * gradient.
     */
    private static final float[] sColorDarkNight = new float[]{1f*1/255, 1f*5/255, 1f*49/255, 1f,
                                               1f*1/255, 1f*5/255, 1f*49/255, 1f, 
                                               1f*1/255, 1f*5/255, 1f*49/255, 1f, 
                                               1f*1/255, 1f*5/255, 1f*49/255, 1f};

    private static final float[] sColorSnowyDay = new float[]{1f*204/255, 1f*204/255, 1f*204/255, 1f,
                                                1f*204/255, 1f*204/255, 1f*204/255, 1f,
                                                1f*111/255, 1f*112/255, 1f*112/255, 1f,
                                                1f*111/255, 1f*112/255, 1f*112/255, 1f};


    /**
     * Used for condition 8 and, through the default branch, for condition 7 or any other value
     * passed straight to the constructor.
     */
    private static final float[] sColorBackground = new float[]{0.5f, 0.5f, 0.5f, 1f, 
                                                0.5f, 0.5f, 0.5f, 1f, 
                                                0f/255, 0f/255, 0f/255, 1f, 
                                                0f/255, 0f/255, 0f/255, 1f};

    private static final class ColorGradientView extends TextureView {

        private final ColorLayer mColorLayer;

        public ColorGradientView(Context context, int condition) {
            super();

            // hw and hh are integer halves of the inherited screen size, so the quad is centered
            // on the origin. A 1080 by 1920 screen gives x from -540 to 540 and y from -960 to
            // 960. The vertex order is top-left, top-right, bottom-left, bottom-right.
            final int hw = sWidth/2;
            final int hh = sHeight/2;

            final float[] verts = new float[]{-hw,  hh, 0f, 
                                               hw,  hh, 0f, 
                                              -hw, -hh, 0f, 
                                               hw, -hh, 0f};

            switch (condition) {
                case 1:
                    mColorLayer = new ColorLayer(verts, sColorDay);
                    break;
                case 2:
                    mColorLayer = new ColorLayer(verts, sColorNight);
                    break;
                case 3:
                    mColorLayer = new ColorLayer(verts, sColorLightGray);
                    break;
                case 4:
                    mColorLayer = new ColorLayer(verts, sColorDarkGray);
                    break;
                case 5:
                    mColorLayer = new ColorLayer(verts, sColorDarkNight);
                    break;
                case 6:
                    mColorLayer = new ColorLayer(verts, sColorSnowyDay);
                    break;
                // Returning here skips the fade assignments below, so the in and out animation
                // fields keep their inherited values.
                case 8:
                    // Static background: no in/out animations
                    mColorLayer = new ColorLayer(verts, sColorBackground);
                    return;
                // Condition 7 lands here: it shares the background colors with 8 but, unlike 8,
                // still gets both fades.
                default:
                    mColorLayer = new ColorLayer(verts, sColorBackground);
                    break;
            }

            mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.scene_fade_in));

            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.scene_fade_out));
        }

        @Override
        public void onDraw() {
            // The two-argument getTransformation is used, so one alpha covers the whole quad.
            // setAlpha writes that alpha to the four vertex indices listed in sVerts.
            final BlurAnimation animation = mAnimationCurrent;
            if (animation != null) {
                final Transformation ot = mOutTransformation;

                final long t = AnimationUtils.currentAnimationTimeMillis();

                animation.getTransformation(t, ot);

                float alpha = ot.getAlpha();
                mColorLayer.setAlpha(alpha, sVerts);
            } else {
                // Alpha is reset to 1 when no animation is current, so a finished fade does not
                // leave the quad partly transparent.
                mColorLayer.setAlpha(1f, sVerts);
            }

            mColorLayer.draw();
        }
    }

}
