/*
 * ViewPager of weather cards that keeps a NavFacet indicator and a SceneDirector in step with the
 * selected page. setNavFacet and setSceneDirector must be called before setAdapter or any page
 * change, since both fields are used without null checks. setAdapter picks the start page from a
 * pending city id set by setTopCity, else from the last remembered position, and then clamps it to
 * the card count. Page changes record the position and post the indicator and scene updates to the
 * handler. getCurrentTopCityId maps the remembered position back to a city id through the adapter.
 */
package com.motorola.smartmode.weather.activity;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.motorola.smartmode.weather.scene.SceneDirector;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.RunTimeLogger;

final class WeatherViewPager extends ViewPager {

    private NavFacet mNavLayout;
    private SceneDirector mSceneDirector;

    /**
     * -1 means no city id is pending. setAdapter uses a pending id once and then clears it.
     */
    private int mTopCityId = -1;
    /**
     * Last selected position. setAdapter uses it when no city id is pending, and
     * getCurrentTopCityId maps it to a city.
     */
    private int mTopCityPos = 0;

    private final Handler mHandler = new Handler();

    public WeatherViewPager(Context context) {
        super(context);
        init();
    }

    public WeatherViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                if (RunTimeLogger.isEnabled("WeatherViewPager")) {
                    Logger.d("WeatherViewPager", "onPageSelected: ", position);
                }

                mTopCityPos = position;
                // The indicator and scene updates are posted to the handler's queue instead of
                // running inside the listener callback.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mNavLayout.setSelection(position);

                        mSceneDirector.showScene(((WeatherViewPagerAdapter) getAdapter())
                                .getCondition(position));
                    }
                });
            }
        });
    }

    void setNavFacet(NavFacet view) {
        mNavLayout = view;
    }

    void setSceneDirector(SceneDirector director) {
        mSceneDirector = director;
    }

    void setTopCity(int cityId) {
        if (RunTimeLogger.isEnabled("WeatherViewPager")) {
            Logger.d("WeatherViewPager", "setTopCity:", cityId);
        }
        mTopCityId = cityId;
    }

    void setCityPos(int pos) {
        mTopCityPos = pos;
    }

    /**
     * Returns the pager's current item, which can differ from mTopCityPos after setCityPos.
     */
    int getCityPos() {
        return getCurrentItem();
    }

    void setAdapter(WeatherViewPagerAdapter adapt) {
        Logger.d("WeatherViewPager", "setAdapter");

        // The adapter resizes its condition array to the binder's count before the pager starts
        // instantiating pages.
        adapt.refresh();

        super.setAdapter(adapt);

        mNavLayout.setNumOfItems(adapt.getCount());

        int currCityPos;
        // A pending city id wins over the remembered position, and it is reset so later setAdapter
        // calls fall back to mTopCityPos.
        if (mTopCityId != -1) {
            currCityPos = adapt.findPositionByCityId(mTopCityId);
            if (RunTimeLogger.isEnabled("WeatherViewPager")) {
                Logger.d("WeatherViewPager", "refresh mTopCityId: ", mTopCityId, " currCityPos: ",
                        currCityPos);
            }
            mTopCityId = -1;
        } else {
            currCityPos = mTopCityPos;
        }

        // Clamps a remembered position past the end. For example, position 4 with 3 cards becomes
        // 2.
        if (currCityPos >= adapt.getCount()) {
            currCityPos = adapt.getCount() - 1;
        }
        mNavLayout.setSelection(currCityPos);
        setCurrentItem(currCityPos, false);

        if (currCityPos == 0) {
            // setCurrentItem() will not trigger listener to set the scene
            // if it is at the first position, we need to set it here
            final int pos = currCityPos;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mSceneDirector.showScene(((WeatherViewPagerAdapter) getAdapter())
                            .getCondition(pos));
                }
            });
        }
    }

    void clearView() {
        // Drops the child views and then closes the adapter's binder.
        removeAllViewsInLayout();
        final WeatherViewPagerAdapter adapt = (WeatherViewPagerAdapter) getAdapter();
        if (adapt != null) {
            adapt.clean();
        }
    }

    int getCurrentTopCityId() {
        final WeatherViewPagerAdapter adapt = (WeatherViewPagerAdapter) getAdapter();
        // Returns 0 when no adapter is set.
        return adapt == null ? 0 : adapt.findCityIdByPosition(mTopCityPos);
    }

}
