/*
 * Both methods run the same forecast query: rows with a display order or flagged as the current
 * location, current location first, then by display order. queryData runs it synchronously and
 * returns null on a database disk I/O error; getCursorLoader defers it to a CursorLoader.
 */
package com.motorola.smartmode.weather.utils;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;

import com.motorola.smartmode.weather.provider.Weather;

public class QueryUtils {

	public static Cursor queryData(Context context) {
		Cursor cursor = null;
                try {
	              cursor = context.getContentResolver().query(
			      Weather.Forecast.CONTENT_URI,
			      null,
			      "display_order IS NOT NULL OR is_current_location == 1",
	                      null,
	                      "is_current_location DESC, display_order");
                } catch (SQLiteDiskIOException sq) {
                      Logger.w("QueryUtils", "queryData exception:", sq.toString());
                }
		return cursor;
	}
	
	public static CursorLoader getCursorLoader(Context context)
	{
		return new CursorLoader(context,
				Weather.Forecast.CONTENT_URI, null,
				"display_order IS NOT NULL OR is_current_location == 1",
				null, "is_current_location DESC, display_order");
	}
}
