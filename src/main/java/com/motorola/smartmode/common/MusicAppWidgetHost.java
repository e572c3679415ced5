package com.motorola.smartmode.common;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * AppWidgetHost for the music bar; the widgets it hosts are shown in MusicAppWidgetHostViews.
 */
public class MusicAppWidgetHost extends AppWidgetHost {

    public MusicAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        return new MusicAppWidgetHostView(context);
    }
}
