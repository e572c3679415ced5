package com.motorola.smartmode.weather.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * One animation per layer, loaded from anim resource ids in layer order. A layer whose id is 0 (no
 * animation given) follows the animation handed to the constructor, which may be null.
 */
public class BlurAnimationSet extends BlurAnimation {
    private final Animation[] mChildren;

    public BlurAnimationSet(Context context, int[] animIds, Animation animation) {
        super(animation);
        mChildren = new Animation[animIds.length];
        for (int i = 0; i < animIds.length; i++) {
            if (animIds[i] != 0)
                mChildren[i] = AnimationUtils.loadAnimation(context, animIds[i]);
        }
    }

    @Override
    public void start() {
        super.start();
        for (Animation a : mChildren) {
            if (a != null)
                a.start();
        }
    }

    @Override
    public boolean getTransformation(int index, long currentTime,
            Transformation outTransformation) {
        final Animation a = index < mChildren.length ? mChildren[index] : null;
        if (a == null)
            return super.getTransformation(index, currentTime, outTransformation);
        outTransformation.clear();
        return a.getTransformation(currentTime, outTransformation);
    }
}
