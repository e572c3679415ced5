/*
 * Pager adapter that builds one card per item of a WeatherCardBinder. It also records each card's
 * weather condition ordinal by position so the pager can pick a scene for the selected page. Card
 * count and city lookups are delegated to the binder. The condition array is sized to that count,
 * and -1 marks a page that has not been instantiated yet.
 */
package com.motorola.smartmode.weather.activity;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.RunTimeLogger;
import com.motorola.smartmode.weather.utils.WeatherUtil;

import java.util.Arrays;

final class WeatherViewPagerAdapter extends PagerAdapter {

    private final WeatherCardBinder mCardBinder;
    /**
     * Replaced as a whole by refresh; each slot is filled when its page is instantiated.
     */
    private volatile int[] mCondition;

    WeatherViewPagerAdapter(WeatherCardBinder cardBinder) {
        mCardBinder = cardBinder;
        mCondition = new int[mCardBinder.getCount()];
        Arrays.fill(mCondition, -1);
    }

    void refresh() {
        // The array is reallocated only when the count changes, and every slot then resets to -1.
        // Otherwise the known conditions are kept.
        if (mCardBinder.getCount() != mCondition.length) {
            mCondition = new int[mCardBinder.getCount()];
            Arrays.fill(mCondition, -1);
        }
    }

    int getCondition(int position) {
        // Positions past the array's end give -1 instead of throwing.
        return position >= mCondition.length ? -1 : mCondition[position];
    }

    int findPositionByCityId(int cityId) {
        return mCardBinder.findPositionByCityId(cityId);
    }

    int findCityIdByPosition(int pos) {
        return mCardBinder.findCityIdByPosition(pos);
    }

    public void clean() {
        mCardBinder.close();
    }

    @Override
    public int getCount() {
        return mCardBinder.getCount();
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        if (RunTimeLogger.isEnabled("WeatherViewPagerAdapter")) {
            Logger.d("WeatherViewPagerAdapter", "destroyItem ", position, " view:", view);
        }
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        if (RunTimeLogger.isEnabled("WeatherViewPagerAdapter")) {
            Logger.d("WeatherViewPagerAdapter", "instantiateItem ", position);
        }

        final View card = mCardBinder.createCard();
        mCardBinder.bind(position, card);

        // After bind, the card must carry a WeatherUtil.Condition under the weatherCardBackground
        // tag; its ordinal is stored for getCondition.
        final WeatherUtil.Condition condition = (WeatherUtil.Condition) card.getTag(R.id.weatherCardBackground);
        mCondition[position] = condition.ordinal();

        ((ViewPager) collection).addView(card, 0);

        return card;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return -3;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved, and restoreState ignores what it receives.
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

}
