/*
 * Defines one ConditionFactory per weather condition, each appending its layer TextureViews to a
 * scene list that SceneFactory.build has already started with the background gradient. The numeric
 * arguments select variants inside CloudFactory, LightFactory and the other factories, and are
 * passed as they stand. SceneRenderer draws in list order, so the order of the add calls sets
 * which layer covers which.
 */
package com.motorola.smartmode.weather.scene;

import android.content.Context;

import com.motorola.smartmode.weather.scene.factory.CloudFactory;
import com.motorola.smartmode.weather.scene.factory.LightFactory;
import com.motorola.smartmode.weather.scene.factory.RainFactory;
import com.motorola.smartmode.weather.scene.factory.SnowFactory;
import com.motorola.smartmode.weather.scene.factory.StarsFactory;
import com.motorola.smartmode.weather.scene.factory.StormLightningFactory;
import com.motorola.smartmode.weather.utils.TextureView;

import java.util.ArrayList;

final class WatherConditionFactory {
    /**
     * Implementations append to items and must not clear it, since index 0 holds the background.
     */
    static interface ConditionFactory {
        void create(Context ctx, ArrayList<TextureView> items);
    }

    static final class CLEAR_DAY implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            items.add(LightFactory.create(ctx, 1));
            items.add(LightFactory.create(ctx, 3));
            items.add(LightFactory.create(ctx, 4));
        }
    }

    static final class PARTLY_CLOUDY_DAY implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            items.add(LightFactory.create(ctx, 1));
            items.add(LightFactory.create(ctx, 3));
            // The clouds come after the lights, so they are drawn over them.
            items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 2));
            items.add(CloudFactory.create(ctx, 4));
        }
    }

    /**
     * Uses cloud variants 1, 5, 2 and 4; RAINING_DAY repeats this set and adds rain.
     */
    static final class CLOUDY_DAY implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 2));
            items.add(CloudFactory.create(ctx, 4));
        }
    }

    static final class RAINING_DAY implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 2));
            items.add(CloudFactory.create(ctx, 4));
            // Rain is added last, so it is drawn over every cloud.
            items.add(RainFactory.create(ctx, 1));
        }
    }

    static final class THUNDER_DAY implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            // Uses cloud variant 3 where CLOUDY_DAY and RAINING_DAY use 2, matching the night
            // sets.
            items.add(CloudFactory.create(ctx, 3));
            items.add(CloudFactory.create(ctx, 4));
            // Lightning is added before rain, so rain is drawn over it. With the background, this
            // row makes seven items, the most of any row.
            items.add(StormLightningFactory.create(ctx, 1));
            items.add(RainFactory.create(ctx, 1));
        }
    }

    static final class SNOWING_DAY implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            items.add(CloudFactory.create(ctx, 1));
            // Snow comes after the single cloud, so it is drawn over it.
            items.add(SnowFactory.create(ctx, 1));
        }
    }

    static final class CLEAR_NIGHT implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            // The three star variants come first, so the light item added last is drawn above
            // them.
            items.add(StarsFactory.create(ctx, 1));
            items.add(StarsFactory.create(ctx, 2));
            items.add(StarsFactory.create(ctx, 3));
            items.add(LightFactory.create(ctx, 2));
        }
    }

    static final class PARTLY_CLOUDY_NIGHT implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            // Unlike CLEAR_NIGHT, this row uses only one star variant, and its clouds are drawn
            // over the light.
            items.add(StarsFactory.create(ctx, 1));
            items.add(LightFactory.create(ctx, 2));
            items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 3));
            items.add(CloudFactory.create(ctx, 4));
        }
    }

    static final class CLOUDY_NIGHT implements ConditionFactory {
        /**
         * Uses the same clouds as CLOUDY_DAY except that variant 3 replaces 2; the rain and
         * thunder night rows build on this set.
         */
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 3));
            items.add(CloudFactory.create(ctx, 4));
        }
    }

    static final class RAINING_NIGHT implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 3));
            items.add(CloudFactory.create(ctx, 4));
            items.add(RainFactory.create(ctx, 1));
        }
    }

    static final class THUNDER_NIGHT implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 3));
            items.add(CloudFactory.create(ctx, 4));
            // Identical to THUNDER_DAY, including the lightning-before-rain order.
            items.add(StormLightningFactory.create(ctx, 1));
            items.add(RainFactory.create(ctx, 1));
        }
    }

    static final class SNOWING_NIGHT implements ConditionFactory {
        @Override public void create(Context ctx, ArrayList<TextureView> items) {
            // Identical to SNOWING_DAY; the difference comes only from the background value in
            // sWeatherMap.
            items.add(CloudFactory.create(ctx, 1));
            items.add(SnowFactory.create(ctx, 1));
        }
    }
}
