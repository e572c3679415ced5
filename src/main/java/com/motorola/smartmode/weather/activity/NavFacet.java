/*
 * A row of page indicator items, one inflated child per page, where only the selected child's
 * marker image is shown and animated. setNumOfItems grows or shrinks the children from the end to
 * match a count, and setSelection hides the old marker and starts the expand animation on the new
 * one. mSelection is -1 while nothing is selected and is pulled back into range when children are
 * removed.
 */
package com.motorola.smartmode.weather.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.motorola.smartmode.weather.R;

public class NavFacet extends LinearLayout {

    protected int mNumOfItems = 0;
    protected volatile int mSelection = -1;

    public NavFacet(Context context) {
        super(context);
    }

    public NavFacet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void inflateAndAddViews(int num) {
        for (int i=0;i<num;i++) {
            inflate(getContext(), R.layout.facet_nav_item, this);
        }
    }

    protected void removeViews(int num) {
        int count = getChildCount();
        // Walks back from the last child, e.g. 5 children and num 2 remove indexes 4 and 3; the
        // loop stops early if children run out.
        for (int i=count-1, j=0;i>=0 && j<num;j++, i--) {
            removeViewAt(i);
        }
        if (getChildCount() == 0) {
            mSelection = -1;
        } else if (mSelection > getChildCount()-1) {
            setSelection(getChildCount()-1);
        }
    }

    public void setNumOfItems(int num) {
        if (num != mNumOfItems) {
            int oldNum = mNumOfItems;
            mNumOfItems = num;
            if (num > oldNum) {
                inflateAndAddViews(num-oldNum);
            } else {
                removeViews(oldNum-num);
            }
        }
    }

    public void setSelection(int position) {
        // The position is clamped into range, e.g. 7 with 3 children becomes 2; with no children
        // it ends as -1 and the mNumOfItems check blocks any change.
        if (position<0) {
            position = 0;
        } else if (position >= getChildCount()) {
            position = getChildCount()-1;
        }

        if (mNumOfItems > 0 && mSelection != position) {
            // On the first selection mSelection is -1, getChildAt returns null, and there is no
            // old marker to hide.
            FrameLayout container = (FrameLayout) getChildAt(mSelection);
            ImageView view = null;
            if (container != null) {
                view = container.findViewById(R.id.page_marker);
            }
            if (view != null) {
                view.setVisibility(GONE);
            }

            startSelectedAnimation(position);

            mSelection = position;
        }
    }

    private void startSelectedAnimation(int position) {
        FrameLayout container = (FrameLayout) getChildAt(position);
        ImageView view = null;
        if (container != null) {
            view = container.findViewById(R.id.page_marker);
        }
        if (view != null) {
            // Clearing first stops any running animation so the expand animation starts over.
            view.clearAnimation();
            view.setVisibility(VISIBLE);

            // choose expand anim
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.location_indicator_expand);
            view.startAnimation(anim);
        }
    }
}
