/*
 * Dock weather card: a LinearLayout that finds its child views after inflation and then shows one
 * WeatherForcast built from a WeatherModel. Callers load data with addWeatherForcast, which
 * replaces the list with a single entry, and draw it with displayForcast; these and
 * clearWeatherForcast share one static lock. An empty list draws placeholders: the unknown icon, a
 * "--" temperature and a visible add-city prompt. A filled list hides the prompt, fills in the
 * temperatures and city, and changes paddings and width when the current temperature text grows
 * past two characters. The index to display is read from private preferences on inflate and
 * written back in onDestroy.
 */
package com.motorola.smartmode.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.WeatherUtil;

import java.util.ArrayList;

public class DockWeatherView extends LinearLayout {
    private static boolean LOG_ENABLE    = true;
    private static String  TAG           = DockWeatherView.class.getSimpleName();
    private static String  PREF_NAME     = TAG;

    /**
     * Sentinel, equal to Integer.MAX_VALUE, stored when a temperature is missing; bindView turns
     * it into ERROR_TEXT for display.
     */
    private static int     ERROR_INT     = 0x7FFFFFFF;
    private static String  ERROR_TEXT    = "--";
    private static int     DEFAULT_ICON  = com.motorola.smartmode.weather.R.drawable.wth_unkn_big_ns;

    private TextView  mCityView;
    private ImageView mWeatherIconView;     // weather icon
    private TextView  mAddCityView;

    private TextView  mTemperatureView;
    private TextView  mTemperatureHView;
    private TextView  mTemperatureLView;
    private TextView  mTemperatureHDegreeView;
    private TextView  mTemperatureLDegreeView;
    private TextView  mTempDegreeSymbolView;

    private ViewGroup mWeatherMainView;
    private ViewGroup mCityHighLowView;

    /**
     * Set only by bindView: DEFAULT when the list is empty, ACTIVE when an entry is shown.
     */
    public final int WEATHER_VIEW_STATE_DEFAULT   = 0;
    public final int WEATHER_VIEW_STATE_ACTIVE    = 1;
    private int mWeatherViewState;

    /**
     * Index of the entry to display, kept across instances through SharedPreferences; bindView
     * falls back to 0 when it is out of range.
     */
    private int       mForcastDisplayed = 0;
    /**
     * Last width mode applied, so bindView redoes paddings and width only when the mode flips;
     * starting true means nothing is resized until a temperature longer than two characters
     * appears.
     */
    private boolean   mIsNormalTempWidth = true;

    private ArrayList<WeatherForcast> mWeatherForcastList = new ArrayList<WeatherForcast>();
    /**
     * Static, so every instance in the process shares this one lock around its list.
     */
    private static Object LockObject = new Object();

    static String EMPTY_TEXT = "";

    private static void LOG(String text){
        if(LOG_ENABLE) Log.d(TAG, text);
    }

    /**
     * Built from the text on screen, not from the model: it returns empty when the view is missing
     * or hidden or shows the placeholder, and otherwise the prefix plus the number plus the degree
     * string, e.g. "23" becomes prefix + "23" + symbol.
     */
    public String getCurrentWeather() {
        String current_weather = EMPTY_TEXT;
        if (mTemperatureView != null && mTemperatureView.getVisibility() == View.VISIBLE) {
            String temperature = (String) mTemperatureView.getText();
            Log.d(TAG, "getCurrentWeather() temp =" + temperature);
            if (temperature == ERROR_TEXT || temperature == null
                    || temperature == EMPTY_TEXT)
                return current_weather;

            String temp = getContext().getString(R.string.dweather_temperature_string);
            String degree = getContext().getString(R.string.dweather_temperature_symbol);
            current_weather = temp + temperature + degree;
        }
        return current_weather;
    }

    public DockWeatherView(Context context) {
        super(context);
    }

    public DockWeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from onFinishInflate so findViewById can see the inflated children; an id not in the
     * layout leaves its field null, and later code null-checks each view before using it.
     */
    private void initDockWeatherView() {
        LOG("initDockWeatherView");
        mWeatherViewState = WEATHER_VIEW_STATE_DEFAULT;

        mWeatherMainView    = findViewById(R.id.dweather_main_layout);
        mTempDegreeSymbolView= findViewById(R.id.dock_weather_temperature_degree_symbo);
        mCityHighLowView    = findViewById(R.id.dock_weather_city_high_low_layout);
        mWeatherIconView    = findViewById(R.id.dock_weather_icon);
        mTemperatureView    = findViewById(R.id.dock_weather_temperature);
        mTemperatureHView   = findViewById(R.id.dock_weather_temperature_h);
        mTemperatureLView   = findViewById(R.id.dock_weather_temperature_l);
        mTemperatureHDegreeView = findViewById(R.id.dock_weather_temperature_h_degree);
        mTemperatureLDegreeView = findViewById(R.id.dock_weather_temperature_l_degree);
        mCityView = findViewById(R.id.dock_weather_city);
        mAddCityView        = findViewById(R.id.dweather_add_city);

        // The add-city prompt stays visible until bindView shows a forecast.
        if (mAddCityView != null){
            mAddCityView.setText(R.string.dweather_add_city);
            mAddCityView.setVisibility(View.VISIBLE);
        }

        // The layout editor preview returns here, before any preferences are read.
        if (isInEditMode()) return; // designer

        SharedPreferences settings = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mForcastDisplayed = settings.getInt("mForcastDisplayed", 0);
    }

    public void addWeatherForcast(WeatherModel model, int units) {
        synchronized(LockObject) {
            // Clearing first keeps at most one entry, so any saved index other than 0 falls back
            // to 0 in bindView.
            mWeatherForcastList.clear();
            mWeatherForcastList.add(new WeatherForcast(model, units));
        }
    }

    public void clearWeatherForcast() {
        synchronized(LockObject) {
            mWeatherForcastList.clear();
        }
    }

    public void displayForcast() {
        synchronized(LockObject) {
            // Binding under the lock stops another thread from clearing or refilling the list
            // while an entry is read.
            bindView(mForcastDisplayed);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initDockWeatherView();
    }

    /**
     * Holds a model's values already converted for display; a null model leaves the defaults: null
     * city and text, zero temperatures, icon 0 and unit 0.
     */
    public class WeatherForcast {
        public String  mCity;
        public int     mIconID;
        public int     mTemperature;
        public int     mTemperatureH;
        public int     mTemperatureL;
        public boolean mIsDayLight;
        public String  mCondition;
        public int     mUnit = 0;

        public WeatherForcast(WeatherModel model, int units) {
            if (model == null) {
                return;
            }

            // Reduces units to 0 or 1, e.g. 3 gives 1 (Fahrenheit); a negative value gives a
            // negative remainder and is treated as not Fahrenheit.
            mUnit = units % 2;
            Integer temp;

            String city = model.getString(WeatherModel.Key.TEXT_CITY);
            if (city == null)
                city = ERROR_TEXT;
            mCity = city;

            String condition = model.getString(WeatherModel.Key.TEXT_WEATHER_DESCRIPTION);
            if (condition == null)
                condition = ERROR_TEXT;
            mCondition = condition;

            temp = model.getInteger(WeatherModel.Key.INT_TEMP);
            mTemperature = temp == null ? ERROR_INT : temp;
            // The sentinel check comes before conversion so a missing value stays ERROR_INT and is
            // never converted.
            mTemperature = mTemperature == ERROR_INT ? ERROR_INT : convertTemp(mTemperature);

            temp = model.getInteger(WeatherModel.Key.INT_TEMP_HIGH);
            mTemperatureH = temp == null ? ERROR_INT : temp;
            mTemperatureH = mTemperatureH == ERROR_INT ? ERROR_INT : convertTemp(mTemperatureH);

            temp = model.getInteger(WeatherModel.Key.INT_TEMP_LOW);
            mTemperatureL = temp == null ? ERROR_INT : temp;
            mTemperatureL = mTemperatureL == ERROR_INT ? ERROR_INT : convertTemp(mTemperatureL);

            mIsDayLight = model.getBoolean(WeatherModel.Key.BOOL_DAYLIGHT, true);

            temp = model.getInteger(WeatherModel.Key.INT_WEATHER_ICON);
            // A missing icon code is looked up as code 0.
            temp = temp == null ? 0 : temp;
            WeatherUtil.Condition cond = WeatherUtil.singleton(getContext()).getCondition(temp, mIsDayLight);
            // With no matching condition, DEFAULT_ICON is still passed through getBigWeatherIcon
            // like any little icon.
            int icon_l = cond == null ? DEFAULT_ICON : cond.getLittleIcon();
            mIconID = WeatherUtil.getBigWeatherIcon(icon_l);
        }

        // unit 1 means Fahrenheit
        private int convertTemp(int temp) {
            return mUnit == 1 ? WeatherModel.toFahrenheit(temp) : temp;
        }
    }

    /**
     * Placeholder state: the unknown icon, "--" for the current temperature, blank high/low and
     * city text, and the add-city prompt shown.
     */
    private void bindEmptyView() {
        Log.d(TAG, "bindEmptyView()");
        if (mWeatherIconView != null)
            mWeatherIconView.setImageResource(DEFAULT_ICON);

        if (mTemperatureView != null)
            mTemperatureView.setText(ERROR_TEXT);

        if (mTemperatureHView != null)
            mTemperatureHView.setText(EMPTY_TEXT);

        if (mTemperatureLView != null)
            mTemperatureLView.setText(EMPTY_TEXT);

        if (mTemperatureHDegreeView != null)
            mTemperatureHDegreeView.setText(EMPTY_TEXT);

        if (mTemperatureLDegreeView != null)
            mTemperatureLDegreeView.setText(EMPTY_TEXT);

        if (mCityView != null)
            mCityView.setText(EMPTY_TEXT);

        if (mAddCityView != null){
            mAddCityView.setVisibility(View.VISIBLE);
        }
    }

    private void bindView(int index) {
        Log.d(TAG, "bindView(), mWeatherForcastList.size()=" + mWeatherForcastList.size());
        // An empty list draws placeholders instead of reading an entry.
        if (mWeatherForcastList.size() <= 0) {
            mWeatherViewState = WEATHER_VIEW_STATE_DEFAULT;
            bindEmptyView();
            return;
        }

        mWeatherViewState = WEATHER_VIEW_STATE_ACTIVE;
        // Clamps a stale saved index so get() below cannot go out of bounds.
        if (index < 0 || index >= mWeatherForcastList.size())
            index = 0;

        if (mAddCityView != null){
            mAddCityView.setVisibility(View.GONE);
        }
        WeatherForcast forcast = mWeatherForcastList.get(index);
        if (forcast != null) {
            if (mWeatherIconView != null)
                mWeatherIconView.setImageResource(forcast.mIconID);

            String temp = forcast.mTemperature == ERROR_INT ?
                ERROR_TEXT : String.valueOf(forcast.mTemperature);

            // Two characters or fewer counts as normal width: "23" and "--" are normal, while
            // "-12" and "105" switch to the wide layout.
            boolean isNormalTempWidth = temp.length() > 2 ? false : true;

            Configuration config = getContext().getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
                // add landscape here
            }

            // The layout changes only when the mode flips, not on every bind.
            if (mIsNormalTempWidth != isNormalTempWidth){
                mIsNormalTempWidth = isNormalTempWidth;
                int padding = mIsNormalTempWidth? getContext().getResources().getDimensionPixelSize(R.dimen.dock_weather_padding_end) : 0;
                if (mTemperatureView != null)
                    mTemperatureView.setPadding(padding, 0, 0, 0);

                // A fixed 5 pixels here, where the other paddings come from dimension resources.
                padding = mIsNormalTempWidth? 5: 0;
                if (mTempDegreeSymbolView != null)
                    mTempDegreeSymbolView.setPadding(padding, 0, 0, 0);

                padding = mIsNormalTempWidth?  getContext().getResources().getDimensionPixelSize(R.dimen.dock_weather_padding_start_large) : 0;
                if (mCityHighLowView != null)
                    mCityHighLowView.setPadding(padding, 0, 0, 0);

                if (mWeatherMainView != null){
                    int tempWidth = mIsNormalTempWidth ? getContext().getResources().getDimensionPixelSize(R.dimen.dock_weather_width):
                        getContext().getResources().getDimensionPixelSize(R.dimen.dock_weather_width_large_temperature);
                    ViewGroup.LayoutParams lp = mWeatherMainView.getLayoutParams();
                    Log.d(TAG, "temp=" + temp + ", tempWidth=" + tempWidth + "lp.width=" + lp.width);
                    // Sets the width on the existing LayoutParams object directly rather than
                    // through setLayoutParams.
                    mWeatherMainView.getLayoutParams().width = tempWidth;
                }
            }

            if (mTemperatureView != null)
                mTemperatureView.setText(temp);

            String TemperatureHText = getContext().getString(R.string.dweather_temperature_h);
            String TemperatureLText = getContext().getString(R.string.dweather_temperature_l);

            if (mTemperatureHView != null)
                mTemperatureHView.setText(TemperatureHText);

            if (mTemperatureLView != null)
                mTemperatureLView.setText(TemperatureLText);

            temp = forcast.mTemperatureH == ERROR_INT ? ERROR_TEXT : String.valueOf(forcast.mTemperatureH);

            // The degree format string takes the number or "--", e.g. a high of 18 is formatted
            // from "18".
            String TemperatureHDegreeText = getContext().getString(R.string.dweather_temperature_degree_symbol, temp);

            if (mTemperatureHDegreeView != null)
                mTemperatureHDegreeView.setText(TemperatureHDegreeText);

            temp = forcast.mTemperatureL == ERROR_INT ? ERROR_TEXT : String.valueOf(forcast.mTemperatureL);

            String TemperatureLDegreeText = getContext().getString(R.string.dweather_temperature_degree_symbol, temp);

            if (mTemperatureLDegreeView != null)
                mTemperatureLDegreeView.setText(TemperatureLDegreeText);

            if (mCityView != null)
                mCityView.setText(forcast.mCity);
        } else {
            // A null entry only shows the prompt again and leaves the other views as they were.
            LOG("forcast list is null");
            if (mAddCityView != null){
                mAddCityView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onDestroy() {
        // Saves the display index that initDockWeatherView reads back; apply() writes in the
        // background without blocking.
        SharedPreferences settings = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("mForcastDisplayed", mForcastDisplayed);
        editor.apply();
    }
}
