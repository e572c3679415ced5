/*
 * Shows one weather forecast at a time, chosen from a list of WeatherForcast values built from
 * WeatherModel objects. Callers fill the list with addWeatherForcast or clearWeatherForcast and
 * then call displayForcast or showNextWeatherData, which picks an index and binds the child views.
 * The list and the shown index are guarded by a static lock that all instances share. The index is
 * saved to SharedPreferences in onDestroy and read back at construction, so a recreated view
 * returns to the same entry. An empty list binds a placeholder that shows the default city prompt.
 */
package com.motorola.smartmode.bedsidedock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.services.weather.WeatherUtil;
import com.motorola.smartmode.services.weather.provider.WeatherModel;

import java.util.ArrayList;

public class WeatherGroupView extends LinearLayout {

    private static boolean LOG_ENABLE = true;
    private static String TAG = WeatherGroupView.class.getSimpleName();
    private static String PREF_NAME = "WeatherGroupView";
    /**
     * Marks a temperature that the model did not supply; bindView shows it as ERROR_TEXT instead
     * of a number.
     */
    private static int ERROR_INT = Integer.MAX_VALUE;
    private static String ERROR_TEXT = "--";
    private static int DEFAULT_ICON = R.drawable.ic_weather_partlycloudy_day;
    private static String EMPTY_TEXT = "";
    public final int WEATHER_VIEW_STATE_DEFAULT = 0;
    public final int WEATHER_VIEW_STATE_ACTIVE = 1;

    /**
     * Static, so every instance of this view takes the same lock for its list and index, even
     * though each instance has its own list.
     */
    private static Object LockObject = new Object();
    private ImageView mWeatherIconView;
    private TextView mTemperatureView;
    private TextView mTemperatureHView;
    private TextView mTemperatureLView;
    private TextView mTemperatureHDegreeView;
    private TextView mTemperatureLDegreeView;
    private TextView mCityView;
    private TextView mConditionView;
    private View mCityConditionlayout;
    private LinearLayout mAddCitylayout;
    private TextView mAddCityView;
    private int mWeatherViewState;
    /**
     * May point past the end of the list, for example a restored index after the list has shrunk;
     * bindView and displayForcast(int) treat an out-of-range index as 0.
     */
    private int mForcastDisplayed = 0;
    private ArrayList<WeatherForcast> mWeatherForcastList = new ArrayList<WeatherForcast>();

    public WeatherGroupView(Context context) {
        super(context);
        initWeatherGroupView();
    }

    public WeatherGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWeatherGroupView();
    }

    private static void LOG(String msg) {
        if (LOG_ENABLE) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Children are looked up right after inflation, so the weather_groupview layout must contain
     * every id used here or later binds will fail on null views.
     */
    private void initWeatherGroupView() {
        LOG("initWeatherGroupView");
        inflate(getContext(), R.layout.weather_groupview, this);
        mWeatherViewState = WEATHER_VIEW_STATE_DEFAULT;
        mWeatherIconView = this.findViewById(R.id.icon_condition);
        mTemperatureView = this.findViewById(R.id.txt_tempetature);
        mTemperatureHView = this.findViewById(R.id.txt_tempetature_h);
        mTemperatureLView = this.findViewById(R.id.txt_tempetature_l);
        mTemperatureHDegreeView = this.findViewById(R.id.txt_tempetature_h_degree);
        mTemperatureLDegreeView = this.findViewById(R.id.txt_tempetature_l_degree);
        mCityView = this.findViewById(R.id.txt_city);
        mConditionView = this.findViewById(R.id.txt_condition);
        mCityConditionlayout = this.findViewById(R.id.city_condition);
        mAddCitylayout = this.findViewById(R.id.add_city);
        mAddCityView = this.findViewById(R.id.txt_add_city);
        mForcastDisplayed = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(
                "mForcastDisplayed", 0);
    }

    /**
     * Becomes ACTIVE only after a bind on a non-empty list and falls back to DEFAULT after any
     * bind on an empty one; adding forecasts alone does not change it.
     */
    public int getWeatherViewState() {
        return mWeatherViewState;
    }

    /**
     * Reads the size without taking LockObject.
     */
    public int getWeatherForcastListSize() {
        return mWeatherForcastList.size();
    }

    /**
     * Does not rebind, so nothing on screen changes until a display method is called.
     */
    public void addWeatherForcast(WeatherModel model, int unit) {
        synchronized (LockObject) {
            mWeatherForcastList.add(new WeatherForcast(model, unit));
        }
    }

    public void clearWeatherForcast() {
        synchronized (LockObject) {
            mWeatherForcastList.clear();
        }
    }

    public void showNextWeatherData() {
        LOG("showNextWeatherData");
        synchronized (LockObject) {
            // Advances with wrap-around: with 3 forecasts, index 2 moves to 0 and index 0 moves to
            // 1; an empty list resets the index to 0 and shows the placeholder.
            mForcastDisplayed = mWeatherForcastList.size() > 0 ? (mForcastDisplayed + 1)
                    % mWeatherForcastList.size() : 0;
            bindView(mForcastDisplayed);
        }
    }

    public void displayForcast() {
        synchronized (LockObject) {
            bindView(mForcastDisplayed);
        }
    }

    /**
     * An out-of-range position resets to the first entry; for example position 5 with 3 forecasts
     * shows entry 0 and stores 0.
     */
    public void displayForcast(int position) {
        synchronized (LockObject) {
            mForcastDisplayed = (position < 0 || position >= mWeatherForcastList.size()) ? 0
                    : position;
            bindView(mForcastDisplayed);
        }
    }

    /**
     * Placeholder state: temperature and condition show ERROR_TEXT, the city and condition block
     * is hidden and the add-city block is shown.
     */
    private void bindEmptyView() {
        mWeatherIconView.setImageResource(DEFAULT_ICON);
        mTemperatureView.setText(ERROR_TEXT);
        mTemperatureHView.setText(EMPTY_TEXT);
        mTemperatureLView.setText(EMPTY_TEXT);
        mTemperatureHDegreeView.setText(EMPTY_TEXT);
        mTemperatureLDegreeView.setText(EMPTY_TEXT);
        mCityView.setText(EMPTY_TEXT);
        mConditionView.setText(ERROR_TEXT);
        mCityConditionlayout.setVisibility(View.GONE);
        mAddCitylayout.setVisibility(View.VISIBLE);
        mAddCityView.setText(R.string.default_city);
    }

    /**
     * Callers hold LockObject. The clamp below changes only the local position, so
     * mForcastDisplayed can stay out of range after displayForcast() until a later call resets it.
     */
    private void bindView(int position) {
        if (mWeatherForcastList.size() <= 0) {
            mWeatherViewState = WEATHER_VIEW_STATE_DEFAULT;
            bindEmptyView();
        } else {
            mWeatherViewState = WEATHER_VIEW_STATE_ACTIVE;
            position = (position < 0 || position >= mWeatherForcastList.size()) ? 0 : position;
            mCityConditionlayout.setVisibility(View.VISIBLE);
            mAddCitylayout.setVisibility(View.GONE);
            WeatherForcast forcast = mWeatherForcastList.get(position);
            if (forcast != null) {
                mWeatherIconView.setImageResource(forcast.mIconID);
                String temp = ERROR_TEXT;

                // The sentinel is turned back into ERROR_TEXT here; any other value is shown as a
                // plain integer in the temp_degree format.
                temp = (forcast.mTemperature == ERROR_INT) ? ERROR_TEXT : String
                        .valueOf(forcast.mTemperature);
                mTemperatureView.setText(getContext().getString(R.string.temp_degree, temp));

                String labelTempH = getContext().getString(R.string.label_temperature_high);
                String labelTempL = getContext().getString(R.string.label_temperature_low);
                mTemperatureHView.setText(labelTempH);
                mTemperatureLView.setText(labelTempL);

                // keep the high label at least as wide as the low label
                float highMeasureWidth = mTemperatureHView.getPaint().measureText(labelTempH);
                float lowMeasureWidth = mTemperatureLView.getPaint().measureText(labelTempL);
                Log.d(TAG, "bindView() highMeasureWidth=" + highMeasureWidth
                        + ",lowMeasureWidth=" + lowMeasureWidth);
                // Both min and max width are set to the low label's width, which pins the view to
                // that width; this method never clears it afterwards.
                if (highMeasureWidth < lowMeasureWidth) {
                    mTemperatureHView.setMinimumWidth((int) lowMeasureWidth);
                    mTemperatureHView.setMaxWidth((int) lowMeasureWidth);
                }

                temp = (forcast.mTemperatureH == ERROR_INT) ? ERROR_TEXT : String
                        .valueOf(forcast.mTemperatureH);
                String tempH = getContext().getString(R.string.temp_degree, temp);
                mTemperatureHDegreeView.setText(tempH);
                temp = (forcast.mTemperatureL == ERROR_INT) ? ERROR_TEXT : String
                        .valueOf(forcast.mTemperatureL);
                String tempL = getContext().getString(R.string.temp_degree, temp);
                mTemperatureLDegreeView.setText(tempL);

                // Same width matching for the formatted values, for example a high of "9" is
                // widened to the width of a low of "-12" so the two columns line up; a wider high
                // clears the width an earlier forecast set.
                float highDegreeWidth = mTemperatureHDegreeView.getPaint().measureText(tempH);
                float lowDegreeWidth = mTemperatureLDegreeView.getPaint().measureText(tempL);
                Log.d(TAG, "bindView() highDegreeWidth=" + highDegreeWidth + ",lowDegreeWidth="
                        + lowDegreeWidth);
                if (highDegreeWidth < lowDegreeWidth) {
                    mTemperatureHDegreeView.setMinimumWidth((int) lowDegreeWidth);
                    mTemperatureHDegreeView.setMaxWidth((int) lowDegreeWidth);
                } else {
                    mTemperatureHDegreeView.setMinimumWidth(0);
                    mTemperatureHDegreeView.setMaxWidth(Integer.MAX_VALUE);
                }

                mCityView.setText(forcast.mCity);
                mConditionView.setText(forcast.mCondition);
            } else {
                LOG("forcast list is null");
            }
        }
    }

    /**
     * Holds values read once from a WeatherModel when the object is built; bindView uses only
     * these fields and does not consult the model again.
     */
    public class WeatherForcast {

        public String mCity;
        public String mCondition;
        public int mTemperature;
        public int mTemperatureH;
        public int mTemperatureL;
        public int mIconID;
        public boolean mIsDayLight;
        public int mUnit = 0;

        public WeatherForcast(WeatherModel model, int unit) {
            // The unit is reduced modulo 2, so 3 becomes 1 (converted) and 2 becomes 0; a negative
            // unit such as -1 stays -1 and is left unconverted.
            mUnit = unit % 2;
            String text = model.getString(WeatherModel.Key.TEXT_CITY);
            mCity = (text == null) ? ERROR_TEXT : text;
            text = model.getString(WeatherModel.Key.TEXT_WEATHER_DESCRIPTION);
            mCondition = (text == null) ? ERROR_TEXT : text;
            // A missing value becomes ERROR_INT and skips conversion, so the sentinel reaches
            // bindView unchanged; a real value equal to Integer.MAX_VALUE would also display as
            // missing.
            Integer value = model.getInteger(WeatherModel.Key.INT_TEMP);
            mTemperature = (value == null) ? ERROR_INT
                    : value;
            mTemperature = (mTemperature == ERROR_INT) ? ERROR_INT : convertTemp(mTemperature);
            value = model.getInteger(WeatherModel.Key.INT_TEMP_HIGH);
            mTemperatureH = (value == null) ? ERROR_INT
                    : value;
            mTemperatureH = (mTemperatureH == ERROR_INT) ? ERROR_INT : convertTemp(mTemperatureH);
            value = model.getInteger(WeatherModel.Key.INT_TEMP_LOW);
            mTemperatureL = (value == null) ? ERROR_INT
                    : value;
            mTemperatureL = (mTemperatureL == ERROR_INT) ? ERROR_INT : convertTemp(mTemperatureL);
            // Daylight defaults to true when the model lacks it, which selects the day variant of
            // the icon lookup.
            mIsDayLight = model.getBoolean(WeatherModel.Key.BOOL_DAYLIGHT,true);
            value = model.getInteger(WeatherModel.Key.INT_WEATHER_ICON);
            // A missing icon code is looked up as 0, and if WeatherUtil finds no condition the
            // default partly-cloudy day icon is used.
            value = (value == null) ? 0 : value;
            WeatherUtil.Condition condition = WeatherUtil.singleton(getContext()).getCondition(
                    value, mIsDayLight);
            mIconID = (condition == null) ? DEFAULT_ICON : condition.getLittleIcon();
        }

        // unit 1 means Fahrenheit, otherwise the value is kept as is
        private int convertTemp(int temp) {
            if (mUnit == 1) {
                return WeatherModel.toFahrenheit(temp);
            } else {
                return temp;
            }
        }
    }

    /**
     * Not a View lifecycle callback, so the owner must call it or the shown index is not saved;
     * apply writes the preference in the background.
     */
    public void onDestroy() {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("mForcastDisplayed", mForcastDisplayed);
        editor.apply();
    }
}
