/*
 * Builds a Scene, the ordered list of TextureViews for one weather condition, from the table
 * sWeatherMap. Each row holds a background value for ColorGradientFactory and a ConditionFactory
 * that appends the remaining items. SceneDirector and SceneRenderer then read the list through
 * getItems.
 */
package com.motorola.smartmode.weather.scene;

import android.content.Context;

import com.motorola.smartmode.weather.scene.factory.ColorGradientFactory;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.RunTimeLogger;
import com.motorola.smartmode.weather.utils.TextureView;

import java.util.ArrayList;

public final class SceneFactory {
    private SceneFactory() {
    }

    public static final class Scene {
        /**
         * Capacity 7 fits the largest scene: the gradient plus the six items of a thunder row.
         */
        private final ArrayList<TextureView> mItems = new ArrayList <TextureView> (7);

        final ArrayList<TextureView> getItems() {
            return mItems;
        }

        /**
         * Both animation loops walk the list in order, background first; an empty list does
         * nothing.
         */
        final void startAnimationIn(int newCondition, int prevCondition) {
            final int size = mItems.size();
            for (int i = 0; i < size; i++)
                mItems.get(i).startAnimationIn();
        }

        final void startAnimationOut(int newCondition, int prevCondition) {
            final int size = mItems.size();
            for (int i = 0; i < size; i++)
                mItems.get(i).startAnimationOut();
        }
    }

    public static Scene build(Context ctx, int newCondition) {
        if (RunTimeLogger.isEnabled(TAG))
            Logger.d(TAG, "buid: ", newCondition);
        Scene ret = new Scene();
        // newCondition indexes the row directly, so it must be 0 to 11; SceneDirector filters out
        // only negative values.
        final Object[] items = sWeatherMap[newCondition];
        final Integer bg = (Integer) items[0];
        // The gradient is added first, and the renderer draws in list order, so the gradient is
        // drawn beneath every other item.
        ret.mItems.add(ColorGradientFactory.create(ctx, bg.intValue()));
        final WatherConditionFactory.ConditionFactory factory = (WatherConditionFactory.ConditionFactory) items[1];
        // Example: condition 3 gives background 4 and RAINING_DAY, which appends five items for a
        // six-item scene.
        factory.create(ctx, ret.getItems());
        return ret;
    }

    /**
     * The row index is the condition number. Column 0 is a boxed Integer and column 1 is a shared
     * ConditionFactory instance with no fields.
     */
    static final Object[][] sWeatherMap = {
        {1, new WatherConditionFactory.CLEAR_DAY() },           //  WEATHER_CLEAR_DAY
        {1, new WatherConditionFactory.PARTLY_CLOUDY_DAY() },   //  WEATHER_PARTLY_CLOUDY_DAY
        {3, new WatherConditionFactory.CLOUDY_DAY() },          //  WEATHER_CLOUDY_DAY
        {4, new WatherConditionFactory.RAINING_DAY() },         //  WEATHER_RAINING_DAY
        {4, new WatherConditionFactory.THUNDER_DAY() },         //  WEATHER_THUNDER_DAY
        {6, new WatherConditionFactory.SNOWING_DAY() },         //  WEATHER_SNOWING_DAY
        {2, new WatherConditionFactory.CLEAR_NIGHT() },         //  WEATHER_CLEAR_NIGHT
        {2, new WatherConditionFactory.PARTLY_CLOUDY_NIGHT()},  //  WEATHER_PARTLY_CLOUDY_NIGHT
        {5, new WatherConditionFactory.CLOUDY_NIGHT() },        //  WEATHER_CLOUDY_NIGHT
        {5, new WatherConditionFactory.RAINING_NIGHT() },       //  WEATHER_RAINING_NIGHT
        {5, new WatherConditionFactory.THUNDER_NIGHT() },       //  WEATHER_THUNDER_NIGHT
        {5, new WatherConditionFactory.SNOWING_NIGHT() },       //  WEATHER_SNOWING_NIGHT
    };

    private static final String TAG = "SceneFactory";
}
