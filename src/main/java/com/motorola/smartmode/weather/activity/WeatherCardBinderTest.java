/*
 * Builds weather cards from forecasts stored in the raw JSON resource test_forecasts. The
 * constructor calls queryData once. queryData turns each array entry into a WeatherModel, wraps it
 * in a TestForecast stamped with the load time, and flags the first entry as the current location.
 * bind and getCount then read that list by position, and bind fills the card through the inherited
 * configure helpers. hasTestData reports whether the resource exists at all.
 */
package com.motorola.smartmode.weather.activity;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.IOUtils;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.WeatherUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;

class WeatherCardBinderTest extends WeatherCardBinder {

    private ArrayList<TestForecast> mTestForecasts;

    WeatherCardBinderTest(Context context, WeatherUtil.WeatherWidgetInfo widgetInfo) {
        super(context, widgetInfo, null);
        queryData();
    }

    @Override
    void bind(int pos, View view) {

        // A null list or an out-of-range position is logged and the view is left as it was, so
        // callers may pass any position without a crash.
        if (mTestForecasts == null || pos < 0 || pos >= mTestForecasts.size()) {
            Logger.e("WeatherViewPagerAdapterTest", "Position: " + pos + " not in test set!!");
            return;
        }
        final TestForecast forecast = mTestForecasts.get(pos);
        // The view must already carry a WeatherCardHolder under the weatherCard tag; the calls
        // below rely on it.
        final WeatherCardHolder holder = (WeatherCardHolder) view
                .getTag(R.id.weatherCard);

        configureCapCard(holder, forecast.model);

        configureSegmentsArea(holder, forecast.model);

        configureBackground(view, holder, forecast.model);

        setTextInView(mContext.getString(R.string.last_update, forecast.updatedTime),
                holder.updatedTime);

        if (forecast.isCurrentLocation) {
            holder.satelliteIcon.setImageResource(R.drawable.ic_stat_satellite);
            holder.satelliteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.satelliteIcon.setVisibility(View.GONE);
        }
    }

    @Override
    int getCount() {
        return mTestForecasts == null ? 0 : mTestForecasts.size();
    }

    protected void queryData() {
        // Repeated calls keep the first list. The list is assigned before parsing starts, so after
        // a failure getCount still reports however many entries were added before it.
        if (mTestForecasts != null) {
            return;
        }

        mTestForecasts = new ArrayList<TestForecast>();

        try {
            final InputStream rawJson = mResources.openRawResource(R.raw.test_forecasts);
            final byte[] buffer = IOUtils.toByteArray(rawJson);
            // The bytes are decoded with the platform default charset.
            final String jsontext = new String(buffer);
            final JSONArray entries = new JSONArray(jsontext);
            for (int city = 0; city < entries.length(); ++city) {
                final TestForecast forecast = new TestForecast();

                WeatherModel model;
                try {
                    model = new WeatherModel(entries.getString(city));
                } catch (Exception e) {
                    Logger.w("WeatherViewPagerAdapterTest", e, "Unable to form weather model from json, ",
                            entries.getString(city));
                    // One unparsable entry ends the whole load, keeping only the earlier entries.
                    // For example, if entries 0 and 1 parse and entry 2 fails, getCount returns 2
                    // and entry 3 is never read.
                    return;
                }
                forecast.model = model;
                // Every card shows the time the data was loaded, not a time taken from the JSON.
                Long updateMillis = System.currentTimeMillis();
                String dateStr = DateUtils.formatDateTime(mContext, updateMillis,
                        getDefaultTimeFlag(mContext));
                forecast.updatedTime = dateStr;

                // Only the first array entry gets the satellite icon in bind.
                forecast.isCurrentLocation = city == 0;

                mTestForecasts.add(forecast);
            }
        } catch (Exception e) {
            Logger.e("WeatherViewPagerAdapterTest", e, "Error parsing JSON file");
        }
    }

    private static final class TestForecast {
        public String updatedTime;
        public WeatherModel model;
        public boolean isCurrentLocation;
    }

    /**
     * getIdentifier returns 0 when no raw resource of that name is packaged.
     */
    static final boolean hasTestData(Context ctx) {
        return ctx.getResources().getIdentifier("test_forecasts", "raw",
                ctx.getPackageName()) != 0;
    }

}
