/*
 * Shows rows of a weather cursor as card views. Each row's stored forecast JSON becomes a
 * WeatherModel, drawn as a header of current conditions over a row of forecast segments.
 * createCard inflates a card and tags it with a WeatherCardHolder; bind(pos, view) reads that
 * holder back, fills it from the cursor row at pos, and wires clicks that switch between a week of
 * days and today's time segments. The shared WeatherWidgetInfo holds the current city position,
 * that city's chosen tab, and the location status that drives the satellite icon. close() stops
 * the satellite blinking and also runs from finalize.
 */
package com.motorola.smartmode.weather.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.provider.DayForecastModel;
import com.motorola.smartmode.weather.provider.SegmentForecastModel;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.Preferences;
import com.motorola.smartmode.weather.utils.TemperatureUnit;
import com.motorola.smartmode.weather.utils.WeatherUtil;
import com.motorola.smartmode.weather.utils.WeatherUtil.Condition;
import com.motorola.smartmode.weather.utils.WeatherUtil.WeatherWidgetInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * Binder for one cursor. The cursor is read through position moves, so bind and the two find
 * methods all change its current row.
 */
class WeatherCardBinder {

    private static final String TAG = "WeatherCardBinder";
    /**
     * One LayoutParams instance is shared by every appended segment view. Weight 1 with
     * wrap_content widths makes the segments split the row's spare width equally, centered.
     */
    protected static LinearLayout.LayoutParams sSegmentParams = new LinearLayout.LayoutParams(
    		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    static {
        sSegmentParams.weight = 1;
        sSegmentParams.gravity = Gravity.CENTER;
    }

    /**
     * Read on every bind and by BlinkingSatellite. mCurCityPos and mCurCityIsShowWeek let the
     * current city's chosen tab survive a rebind.
     */
    protected volatile WeatherWidgetInfo mWidgetInfo;
    protected final Context mContext;
    /**
     * close() does not close this cursor; it only stops the satellite blinking.
     */
    protected final Cursor mCursor;
    /**
     * Static, so all binders share one array, and each init() replaces it from resources.
     * configureSegments indexes it by day of week, 0 through 6.
     */
    protected static String[] sDayNamesAbbreviatedArray;
    protected Resources mResources = null;
    /**
     * Only the satellite of the most recently bound current-location row is kept here, so only
     * that one can be stopped by close().
     */
    protected BlinkingSatellite mBlinkingSatellite;

    /**
     * mResources must be assigned before init(), which reads the day-name array from it.
     */
    WeatherCardBinder(Context context, WeatherWidgetInfo widgetInfo, Cursor cursor) {
        mContext = context;
        mResources = context.getResources();
        mWidgetInfo = widgetInfo;
        mCursor = cursor;
        init();

    }

    /**
     * Stops any blinking when the binder is finalized, removing the pending toggle from the
     * handler.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Fills a card made by createCard with the cursor row at pos. On a bad position, empty JSON or
     * unparsable JSON it returns early, and the view keeps whatever it showed before.
     */
    void bind(int pos, View view) {
        final Cursor cursor = mCursor;

        Logger.d(TAG, "bind() pos: ", pos);

        // A position outside 0..count-1, or a null cursor, only logs an error. For example, pos 3
        // with a 3-row cursor is rejected.
        if (cursor != null && (pos >= 0 && pos < cursor.getCount())) {
            cursor.moveToPosition(pos);

            final String json = cursor.getString(cursor
                    .getColumnIndexOrThrow("forecast_json"));
            if (TextUtils.isEmpty(json)) {
                Logger.w(TAG, "Unable to form city model from json string, ", json);
                return;
            }

            final WeatherModel model;
            try {
                model = new WeatherModel(json);
            } catch (Exception e) {
                Logger.w(TAG, e, "Unable to form weather model from json, ", json);
                return;
            }

            // last_update is taken as epoch milliseconds and formatted as a time of day only, in
            // the device's 12- or 24-hour style.
            final Long updateMillis = cursor.getLong(cursor
                    .getColumnIndexOrThrow("last_update"));
            final String updatetime = DateUtils.formatDateTime(mContext, updateMillis,
                    WeatherCardBinder.getDefaultTimeFlag(mContext));

            // The tag is set only by createCard under the same key, so a view not made there
            // yields null and fails on the next line.
            final WeatherCardHolder h = (WeatherCardHolder) view.getTag(R.id.weatherCard);
            h.rowId = cursor.getInt(cursor
                    .getColumnIndexOrThrow("_id"));
            h.pos = pos;
            // Only the current city takes the remembered tab. Other rows keep the tab their holder
            // already had, which is week view for a fresh card.
            if (pos == mWidgetInfo.mCurCityPos) {
                h.isShowWeek = mWidgetInfo.mCurCityIsShowWeek;
            }

            // Segments are built after isShowWeek is settled above, since configureSegments picks
            // the week or day view from it.
            configureCapCard(h, model);
            configureSegmentsArea(h, model);
            configureBackground(view, h, model);
            setTextInView(mContext.getString(R.string.updated_at_text, updatetime), h.updatedTime);

            // Only the value 1 counts as current location; any other value hides the satellite
            // icon.
            boolean isCurrentLocation = cursor.getInt(
                    cursor.getColumnIndexOrThrow("is_current_location")) == 1;

            // Only rows flagged as current location get the satellite indicator. The instance
            // created before is stopped first, and close() stops the one created last.
            if (isCurrentLocation) {
                close();
                mBlinkingSatellite = new BlinkingSatellite(h.satelliteIcon, mWidgetInfo);
                mBlinkingSatellite.check();
            } else {
                h.satelliteIcon.setVisibility(View.GONE);
            }
        } else {
            Logger.e(TAG, "Position: " + pos + " not in cursor!!");
        }
    }

    /**
     * An absent cursor counts as an empty list.
     */
    int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Runs from the constructor; overridable, so a subclass runs before its own fields are set.
     */
    protected void init() {
        sDayNamesAbbreviatedArray = mResources.getStringArray(R.array.day_name_abbreviated_array);
    }

    /**
     * Scans rows from the first until _id equals cityId and returns that row's position. A missing
     * id, a null cursor or an exception all return 0, the same as a match on the first row. The
     * cursor is left on the matched row or past the end.
     */
    int findPositionByCityId(int cityId) {
        int result = 0;

        Logger.d(TAG, "findPositionByCityId: ", cityId);
        if (mCursor != null) {
            try {
                final int columnIndexId = mCursor.getColumnIndexOrThrow("_id");

                if (mCursor.moveToFirst()) {
                    do {
                        if (mCursor.getInt(columnIndexId) == cityId) {
                            return mCursor.getPosition();
                        }
                    } while (mCursor.moveToNext());

                }
                Logger.w(TAG, "findPositionByCityId: no city");
            } catch (Exception e) {
                Logger.e(TAG, "Unable to findCityIdByPosition", e);
            }
        }

        return result;
    }

    /**
     * Returns the _id at pos. An out-of-range pos, a null cursor or an exception returns 0.
     */
    int findCityIdByPosition(int pos) {
        int result = 0;

        Logger.d(TAG, "findCityIdByPosition: ", pos);
        if (mCursor != null) {
            try {
                final int columnIndexId = mCursor.getColumnIndexOrThrow("_id");
                if (mCursor.moveToPosition(pos)) {
                    result = mCursor.getInt(columnIndexId);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Unable to findCityIdByPosition", e);
            }
        }

        return result;
    }

    /**
     * Safe to call repeatedly: stop() does nothing once blinking is off.
     */
    void close() {
        if (mBlinkingSatellite != null) {
            mBlinkingSatellite.stop();
        }
    }

    /**
     * The condition is only stored on the card view under the weatherCardBackground key; nothing
     * is drawn here. A missing icon code becomes 0, and missing daylight counts as day.
     */
    protected final void configureBackground(View v, WeatherCardHolder h, WeatherModel model) {
    	// Configure the weather icon information
        Integer val = model.getInteger(WeatherModel.Key.INT_WEATHER_ICON);
        int iconCode = val != null ? val : 0;

        Boolean isDaylight = model.getBoolean(WeatherModel.Key.BOOL_DAYLIGHT, true);
        final Condition condition = WeatherUtil.singleton(mContext).getCondition(iconCode, isDaylight);

        Logger.i(TAG, "configureBackground - iconCode: ", iconCode, " isDaylight: ", isDaylight, " condition: ", condition);
        v.setTag(R.id.weatherCardBackground, condition);
    }

    /**
     * Each temperature that is absent from the model becomes 0 before conversion, so a missing
     * reading still shows as the converted value of 0.
     */
    protected final void configureCapCard(WeatherCardHolder h, WeatherModel model) {
        // Get preference setting for what unit
        final String unit = getTemperatureUnit();
        
        // Configure the cap card
        final String city = model.getString(WeatherModel.Key.TEXT_CITY);
        // A null city name hides the view but keeps its space. A null description is passed
        // straight to setText instead.
        setTextInView(city, h.city);
        h.description.setText(model.getString(WeatherModel.Key.TEXT_WEATHER_DESCRIPTION));

        Integer val = model.getInteger(WeatherModel.Key.INT_TEMP);
        int temp = val != null ? val : 0;
        // The unit string comes from preferences on each call, so a unit change shows on the next
        // bind.
        temp = TemperatureUnit.convertTemp(temp, unit);
        h.currentTemp.setText(String.valueOf(temp));

        val = model.getInteger(WeatherModel.Key.INT_REALFEEL_TEMP);
        int rtemp = val != null ? val : 0;
        rtemp = TemperatureUnit.convertTemp(rtemp, unit);
        final String realFeelCombinedText = mContext.getString(R.string.realfeel_temperature, String.valueOf(rtemp));
        h.realtemp.setText(realFeelCombinedText);

        val = model.getInteger(WeatherModel.Key.INT_TEMP_HIGH);
        int high = val != null ? val : 0;
        high = TemperatureUnit.convertTemp(high, unit);

        val = model.getInteger(WeatherModel.Key.INT_TEMP_LOW);
        int low = val != null ? val : 0;
        low = TemperatureUnit.convertTemp(low, unit);

        h.high.setText(mContext.getString(R.string.high_text, high));
        h.low.setText(mContext.getString(R.string.low_text, low));
    }

    /**
     * Rebuilds the forecast row for the tab in h.isShowWeek. It reuses or appends segment views,
     * then hides every view past the count bound this time. Day forecast 0 is today: week view
     * skips it, and day view shows its time segments.
     */
    protected final void configureSegments(WeatherCardHolder h, WeatherModel model) {
        // Get preference setting for what unit
        final String unit = getTemperatureUnit();

        final List<DayForecastModel> dayforecasts = model.getDayForecasts();

        // A list with only today counts as missing, so the day-segment tab is also left unbound in
        // that case, its earlier segments hidden.
        if (dayforecasts == null || dayforecasts.size() <= 1) {
            Logger.i(TAG, "Day forecasts missing for this city");
            showSegments(h, 0);
            return;
        }
        
        // Screen size and density are read on each call, so rotation is picked up on the next bind
        // or tab switch.
        final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Landscape here just means the display is wider than tall.
        final boolean isLandscape = (display.getWidth() > display.getHeight());
        final boolean isQVGA = displayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW;

        if (h.isShowWeek) {
            // A missing day of week starts the labels at index 0.
            Integer val = model.getInteger(WeatherModel.Key.INT_DAY_OF_WEEK);
            int dayOfWeek = 0;
            if (val != null) {
                dayOfWeek = val;
            }

            // loop over the day forecasts of the week
            int segment = 0;
            // Example: dayOfWeek 5 with four future days gives labels from indices 5, 6, 0, 1,
            // because the index wraps past 6.
            ListIterator<DayForecastModel> dayforecastsItr = dayforecasts.listIterator(1); // skip over the current day
            while (dayforecastsItr.hasNext()) {
                DayForecastModel dayforecast = dayforecastsItr.next();
                
                // On a low-density screen in landscape the last segment
                // doesn't fit, so stop before it
                if (isQVGA && isLandscape && !dayforecastsItr.hasNext()) {
                    break;
                }

                if (dayOfWeek > 6) {
                    dayOfWeek = 0;
                }
                final String timeperiod = sDayNamesAbbreviatedArray[dayOfWeek++];

                // A missing temperature becomes 0, as on the cap card.
                Integer high = dayforecast.getInteger(DayForecastModel.Key.INT_TEMP_HIGH);
                // Each high and low is converted to the preferred unit just as on the cap card.
                high = TemperatureUnit.convertTemp(high != null ? high : 0, unit);

                Integer low = dayforecast.getInteger(DayForecastModel.Key.INT_TEMP_LOW);
                low = TemperatureUnit.convertTemp(low != null ? low : 0, unit);

                // May be null; bindToSegment maps null to icon code 0.
                final Integer weatherCode = dayforecast.getInteger(DayForecastModel.Key.INT_WEATHER_ICON);

                ForecastSegmentHolder holder;
                // Segment holders are reused by index and only ever appended to. The views past
                // this bind's count are hidden after the loop.
                if (segment < h.segmentHolders.size()) {
                    holder = h.segmentHolders.get(segment);
                } else {
                    holder = new ForecastSegmentHolder();
                    final View view = inflateSegment(holder);
                    h.forecast.addView(view, sSegmentParams);
                    h.segmentHolders.add(holder);
                }

                // Day segments always use day icons. They also show the low temperature, since
                // isShowWeek is true in this branch.
                bindToSegment(holder, timeperiod, high, low, weatherCode, true, h.isShowWeek);
                segment++;
            }
            showSegments(h, segment);

        } else {

            // The size check above ensures index 0 exists here.
            final DayForecastModel today = dayforecasts.get(0);
            final List<SegmentForecastModel> segmentforecasts = today.getSegmentForecasts();
            if (segmentforecasts != null) {

                // loop over the time segments of the day
                int segment = 0;
                final ListIterator<SegmentForecastModel> segmentForecastItr = segmentforecasts.listIterator(0);
                while (segmentForecastItr.hasNext()) {

                    SegmentForecastModel segmentforecast = segmentForecastItr.next();
                    // On a low-density screen in landscape the last segment
                    // doesn't fit, so stop before it
                    if (isQVGA && isLandscape && !segmentForecastItr.hasNext()) {
                        break;
                    }

                    // A null name becomes empty, which getTimeStringFromHour returns unchanged
                    // after its index error.
                    String timeperiod = segmentforecast.getString(SegmentForecastModel.Key.TEXT_SEGMENTNAME);
                    if (timeperiod == null) {
                        timeperiod = "";
                    }

                    Integer high = segmentforecast.getInteger(SegmentForecastModel.Key.INT_TEMPERATURE);
                    high = TemperatureUnit.convertTemp(high != null ? high : 0, unit);

                    final Integer weatherCode = segmentforecast.getInteger(SegmentForecastModel.Key.INT_WEATHER_ICON);

                    boolean isDaylight = segmentforecast.getBoolean(SegmentForecastModel.Key.BOOL_DAYLIGHT, true);

                    ForecastSegmentHolder holder;
                    if (segment < h.segmentHolders.size()) {
                        holder = h.segmentHolders.get(segment);
                    } else {
                        holder = new ForecastSegmentHolder();
                        final View view = inflateSegment(holder);
                        h.forecast.addView(view, sSegmentParams);
                        h.segmentHolders.add(holder);
                    }

                    // A time segment has one temperature, passed as both high and low. The low
                    // view is hidden in this mode anyway.
                    bindToSegment(holder, timeperiod, high, high, weatherCode, isDaylight, h.isShowWeek);
                    segment++;
                }
                showSegments(h, segment);
            } else {
                Logger.i(TAG, "No segment forecasts for the day");
                showSegments(h, 0);
            }
        }

    }

    /** Shows the first count segment views of the card's forecast row and hides the rest. */
    private static void showSegments(WeatherCardHolder h, int count) {
        // Hides views beyond count with GONE so they take no row width. Reused holders beyond
        // count stay attached for the next bind.
        for (int i = 0; i < h.forecast.getChildCount(); i++) {
            h.forecast.getChildAt(i).setVisibility(i < count ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Inflates a segment without a parent and caches its four child views in holder; the caller
     * attaches the returned view.
     */
    protected final View inflateSegment(ForecastSegmentHolder holder) {
        final View segment = View.inflate(mContext, R.layout.weather_forecast_segment, null);
        holder.time = segment.findViewById(R.id.forecast_segment_time);
        holder.high = segment.findViewById(R.id.forecast_segment_temperature_high);
        holder.low = segment.findViewById(R.id.forecast_segment_temperature_low);
        holder.icon = segment.findViewById(R.id.forecast_segment_icon);
        return segment;
    }

    /**
     * Week mode shows the day name and both temperatures. Day mode turns the segment name into a
     * clock time and hides the low view, and the week branch's setTextInView makes it visible
     * again.
     */
    protected final void bindToSegment(ForecastSegmentHolder holder, String timeperiod, int high, int low, Integer weatherCode, boolean isDaylight, boolean isShowWeek) {
        final String time = isShowWeek ? timeperiod : getTimeStringFromHour(timeperiod);
        holder.time.setText(time);
        setTextInView(mContext.getString(R.string.temperature, String.valueOf(high)), holder.high);
        if (isShowWeek) {
            setTextInView(mContext.getString(R.string.temperature, String.valueOf(low)), holder.low);
        } else {
            holder.low.setVisibility(View.GONE);
        }

        // A missing icon code falls back to 0, as for the background.
        final Condition condition = WeatherUtil.singleton(mContext).getCondition(
                weatherCode != null ? weatherCode : 0, isDaylight);
        // With no matching condition the icon keeps its previous image, which can be stale on a
        // reused segment.
        if (condition != null) {
            holder.icon.setImageResource(condition.getLittleIcon());
        }
    }

    /**
     * Example: "14:00" gives "14", which parses as 14:00 on the epoch day in the local zone and
     * shows as 14:00 or 2 PM by the device setting. "ab" fails to parse and returns "ab". A string
     * under two characters returns whole.
     */
    protected final String getTimeStringFromHour(String hourAsString) {
        String timeStringFromHour = null;
        try {
            // the hour is the first two characters
            String timeHour = hourAsString.substring(0, 2);
            timeStringFromHour = timeHour;
            try {
                // parsing String to Date
                final SimpleDateFormat df = new SimpleDateFormat("HH");
                final Date date = df.parse(timeHour);
                timeStringFromHour = DateUtils.formatDateTime(mContext, date.getTime(), WeatherCardBinder.getDefaultTimeFlag(mContext));
            } catch (ParseException e) {
                Logger.e(TAG, e.getMessage());
            }
        } catch (IndexOutOfBoundsException e) {
            Logger.w(TAG, e, "Failed to parse time for weather");
            // Too short for two characters, so the input is shown as is; an empty name comes back
            // empty.
            timeStringFromHour = hourAsString;
        }
        return timeStringFromHour;
    }

    /**
     * Gives time-only flags: 24-hour style if the device uses it, otherwise 12-hour with
     * abbreviated time.
     */
    protected final static int getDefaultTimeFlag(Context context) {
        int flag = DateUtils.FORMAT_SHOW_TIME;

        if (DateFormat.is24HourFormat(context)) {
            flag |= DateUtils.FORMAT_24HOUR;
        } else {
            flag |= DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_TIME;
        }
        return flag;
    }

    /**
     * Runs on every bind, replacing earlier listeners. Each click therefore uses the holder and
     * model of the latest bind of this card.
     */
    protected final void configureSegmentsArea(final WeatherCardHolder h, final WeatherModel model) {
        h.weatherLogo.setImageResource(R.drawable.setting_data_provider);
        h.weatherLogo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoClicked();
            }
        });

        configureForecastTypeText(h);
        configureSegments(h, model);

        // Both the tab title and the forecast row flip the tab, so tapping the segments also
        // switches views.
        h.panelTabTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTabInfo(h, model);
            }
        });

        h.forecast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTabInfo(h, model);
            }
        });

        h.moreDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreDetailClicked(model, h);
            }
        });
    }

    /**
     * Highlights the extended tab for week view and the detailed tab otherwise; exactly one is
     * selected.
     */
    protected final void configureForecastTypeText(WeatherCardHolder h) {
        setTabTitleSelected(h.forecastTypeExtended, h.isShowWeek);
        setTabTitleSelected(h.forecastTypeDetailed, !h.isShowWeek);
    }

    private void setTabTitleSelected(TextView textView, boolean selected) {
        textView.setBackgroundResource(selected ? R.drawable.weather_tab_hl : R.drawable.weather_tab);
    }

    /**
     * A null text hides the view but keeps its layout space. Any other text, even empty, makes it
     * visible.
     */
    protected void setTextInView(String text, TextView textView) {
        if (text == null) {
            // No text: hide the view but keep its space in the layout
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Opens a fixed web page. With no app to handle the view intent, the exception is swallowed
     * and the click does nothing.
     */
    private void onLogoClicked() {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.accuweather.com/")));
        } catch (ActivityNotFoundException e) {
        }
    }

    private void onMoreDetailClicked(WeatherModel model, WeatherCardHolder h) {
        final String url;
        // The link follows the tab in view: the extended forecast page for the week, the location
        // page otherwise. A forecast without that link ignores the click.
        if (h.isShowWeek) {
            url = model.getString(WeatherModel.Key.TEXT_LOCATION_EXTENDED_FORECAST_URL);
        } else {
            url = model.getString(WeatherModel.Key.TEXT_LOCATION_URL);
        }
        if (url == null) {
            return;
        }
        // An unhandled URL is ignored the same way as on the logo.
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Flips the tab, stores it in the widget info if this card is the current city, and plays the
     * out animation. Only when that animation ends are the tab highlight and segments rebuilt and
     * the in animation played, so the content changes while the row is hidden.
     */
    private void switchTabInfo(final WeatherCardHolder h, final WeatherModel model) {
        h.isShowWeek = !h.isShowWeek;

        // Storing the choice lets bind restore it later for the current city only.
        if (h.pos == mWidgetInfo.mCurCityPos) {
            mWidgetInfo.mCurCityIsShowWeek = h.isShowWeek;
        }

        final Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.weather_switch_out);
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Uses the holder and model captured at the click, not a later bind.
                configureForecastTypeText(h);
                configureSegments(h, model);
                h.forecast.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.weather_switch_in));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
        h.forecast.startAnimation(anim);
    }

    private String getTemperatureUnit() {
        return Preferences.getTemperatureUnit(mContext);
    }

    /**
     * Makes a new card whose holder fields are found once and reused by every bind. rowId and pos
     * stay -1 until the first bind, so pos never matches a valid current city before then.
     */
    View createCard() {
        final LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup view = (ViewGroup) li.inflate(R.layout.weather_card, null, false);
        final WeatherCardHolder h = new WeatherCardHolder();
        view.setTag(R.id.weatherCard, h);

        h.city = view.findViewById(R.id.cityName);
        h.description = view.findViewById(R.id.cityDescription);
        h.currentTemp = view.findViewById(R.id.cityCurrentTemperature);
        h.high = view.findViewById(R.id.cityTemperatureHigh);
        h.low = view.findViewById(R.id.cityTemperatureLow);
        h.realtemp = view.findViewById(R.id.cityRealtemp);
        h.weatherLogo = view.findViewById(R.id.weatherLogo);
        h.forecastTypeExtended = view.findViewById(R.id.forecast_type_extended);
        h.forecastTypeDetailed = view.findViewById(R.id.forecast_type_detailed);
        h.forecast = view.findViewById(R.id.forecast);
        h.panelTabTitle = view.findViewById(R.id.forecastPanelTabTitle);
        h.satelliteIcon = view.findViewById(R.id.satellite);
        h.updatedTime = view.findViewById(R.id.updatedTime);
        h.moreDetail = view.findViewById(R.id.moreDetail);
        // initial state
        h.isShowWeek = true;
        h.rowId = -1;
        h.pos = -1;

        return view;
    }

    /**
     * View cache for one forecast segment, filled by inflateSegment and reused across binds by
     * index.
     */
    private static class ForecastSegmentHolder {
        public TextView time;
        public TextView high;
        public TextView low;
        public ImageView icon;
    }

    /**
     * Per-card view cache stored as the card view's tag, plus the card's tab state and its bound
     * row.
     */
    static class WeatherCardHolder {
        public TextView description;
        public TextView city;
        public TextView updatedTime;
        public TextView moreDetail;
        public TextView currentTemp;
        public TextView high;
        public TextView low;
        public TextView realtemp;
        public TextView forecastTypeExtended;
        public TextView forecastTypeDetailed;
        public ImageView weatherLogo;
        public ImageView satelliteIcon;
        public ViewGroup forecast;
        public ViewGroup panelTabTitle;
        /**
         * true means the day-by-day week view; false means today's time segments.
         */
        public boolean isShowWeek = true;
        public int rowId;
        public int pos;
        /**
         * Grows only. Its index i matches child i of forecast, since both are appended together.
         */
        public ArrayList<ForecastSegmentHolder> segmentHolders = new ArrayList<ForecastSegmentHolder>();
    }

    /**
     * Shows the location status on one icon view. It polls the widget info every second while
     * blinking, and re-checks when the status differs from the one seen at construction.
     */
    private static final class BlinkingSatellite {
        /**
         * The no-argument Handler binds to the looper of the constructing thread, so toggles and
         * re-checks run on that thread.
         */
        private final Handler mHandler = new Handler();
        private volatile boolean mRunIt = false;
        private final Object mLock = new Object();
        private final ImageView mView;
        /**
         * Status captured at construction; the toggle compares the live status against it to
         * detect a change.
         */
        private final int mLocationStatus;
        private final WeatherWidgetInfo mWidgetInfo;

        // Constructor
        BlinkingSatellite(ImageView view, WeatherWidgetInfo widgetInfo) {
            mView = view;
            mWidgetInfo = widgetInfo;
            mLocationStatus = widgetInfo.mLocationStatus;
        }

        /**
         * Status 1 shows a steady on icon and stops blinking. Status 3 shows the blink image
         * steady and stops. Any other status besides 2 changes nothing.
         */
        final void check() {
            switch(mWidgetInfo.mLocationStatus) {
                case 1:{
                    mView.setImageResource(R.drawable.satellite_on);
                    mView.setVisibility(View.VISIBLE);
                    stop();
                    break;
                }
                // Status 2 sets the image but not visibility; start() makes it visible, and only
                // when not already running.
                case 2:{
                    // keep blinking while this status lasts
                    mView.setImageResource(R.drawable.satellite_blink);
                    start();
                    break;
                }
                case 3:{
                    mView.setImageResource(R.drawable.satellite_blink);
                    mView.setVisibility(View.VISIBLE);
                    stop();
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Every second while running, it flips the icon between visible and invisible and reposts
         * itself. Once the live status differs from the captured one, it calls check() for the new
         * status instead of reposting.
         */
        private final Runnable mToggleImageWrapper = new Runnable() {
            @Override
            public void run() {
                synchronized(mLock) {
                    if(mRunIt) {
                        if(mLocationStatus == mWidgetInfo.mLocationStatus) {
                            mView.setVisibility(mView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                            mHandler.postDelayed(mToggleImageWrapper, 1000);
                        } else {
                            // stop() inside check() takes the same lock again, which Java allows
                            // because monitors are re-entrant.
                            check();
                        }
                    }
                }
            }
        };

        /**
         * The running flag keeps a second start from posting a second toggle chain.
         */
        private final void start() {
            synchronized(mLock) {
                Logger.i(TAG, "start Blinking Satellite");
                if (!mRunIt) {
                    mRunIt = true;
                    mView.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(mToggleImageWrapper, 1000);
                }
            }
        }

        /**
         * Removing the callback drops a toggle that was already posted. The flag check in run()
         * covers a toggle that is about to run.
         */
        private final void stop() {
            synchronized(mLock) {
                if (mRunIt) {
                    mRunIt = false;
                    mHandler.removeCallbacks(mToggleImageWrapper);
                }
            }
        }
    }
}
