package com.motorola.smartmode.weather.activity;

import static org.junit.Assert.fail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import com.motorola.smartmode.weather.client.WeatherClient;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.provider.WeatherModel;
import com.motorola.smartmode.weather.utils.MyLooper;
import com.motorola.smartmode.weather.utils.Preferences;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Cities stored through the weather provider, with forecasts from the weather server stand-in. */
final class Cities {
    private Cities() {
    }

    /**
     * Preferences keeps the first application's preferences and MyLooper its thread, which
     * Robolectric quits after each test; each test has its own application and loopers. Loaders
     * run their queries at once, so none delivers into a later test.
     */
    static void forgetStatics() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(Preferences.class, "sPref", null);
        ReflectionHelpers.setStaticField(MyLooper.class, "sLooper", null);
    }

    /** Stores the city; a null order stores it as the current location. Returns its row id. */
    static long store(Context context, String code, Integer order) {
        WeatherModel model = WeatherClient.Factory.produce(context).getWeather(context, code);
        return insert(context, code, model.getString(WeatherModel.Key.TEXT_CITY), order,
                model.toString());
    }

    static long insert(Context context, String code, String city, Integer order, String json) {
        ContentValues values = new ContentValues();
        values.put("city", city);
        values.put("location_code", code);
        values.put("forecast_json", json);
        values.put("last_update", System.currentTimeMillis());
        values.put("last_partial_update", System.currentTimeMillis());
        values.put("display_order", order);
        values.put("is_current_location", order == null ? 1 : 0);
        return ContentUris.parseId(
                context.getContentResolver().insert(Weather.Forecast.CONTENT_URI, values));
    }

    /** The activity the intent starts, its type resolved through the provider as Android does. */
    static String resolve(Context context, Intent intent) {
        Intent typed = new Intent(intent);
        if (typed.getData() != null) {
            typed.setDataAndType(typed.getData(), context.getContentResolver().getType(typed.getData()));
        }
        ResolveInfo info = context.getPackageManager().resolveActivity(typed,
                PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? null : info.activityInfo.name;
    }

    /** The cities column of every row matching the selection, in display order. */
    static String list(Context context, String selection) {
        Cursor c = context.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] { "city" }, selection, null, "display_order");
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            b.append(b.length() == 0 ? "" : ",").append(c.getString(0));
        }
        c.close();
        return b.toString();
    }

    /** Runs the main looper until the condition holds; loaders and MyLooper work on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
