/*
 * A preference entry that shows a city name in a custom row layout and keeps the forecast row id
 * it stands for, which ForecastDbHelper reads back when saving display order. When a delete
 * listener is given, it is attached to the row's delete icon on every bind.
 */
package com.motorola.smartmode.weather.activity;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.smartmode.weather.R;

public class ForecastPreference extends Preference {
    private String mCityName;
    private long mRowId;
    private View.OnClickListener mDeleteOnClickListener = null;

    public ForecastPreference(Context context, String cityName, long rowId, View.OnClickListener deleteOnClickListener) {
        super(context);

        this.mCityName = cityName;
        this.mRowId = rowId;
        this.mDeleteOnClickListener = deleteOnClickListener;

        setLayoutResource(R.layout.new_forecast_list_item);
    }

    @Override
    protected void onBindView(View view) {
        TextView text1 = view.findViewById(R.id.text1);
        text1.setText(mCityName);

        // Without a listener, this class attaches no click handler to the delete icon.
        if (mDeleteOnClickListener != null) {
            ImageView delete = view.findViewById(R.id.delete_location);
            delete.setOnClickListener(mDeleteOnClickListener);
        }
    }

    public long getItemRowId() {
        return mRowId;
    }
}
