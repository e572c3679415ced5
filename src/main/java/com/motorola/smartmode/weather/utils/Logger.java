package com.motorola.smartmode.weather.utils;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * Logging for the weather classes: the parts of a message are joined only when the level is
 * logged. reset / split / dump time a sequence of steps and log the splits together.
 */
public final class Logger {

	private static final String TAG = "SmartModeWeather";

	private static final ArrayList<String> sSplits = new ArrayList<String>();
	private static long sStart = SystemClock.elapsedRealtime();
	private static long sLast = sStart;

	private Logger() {
	}

	public static void v(String tag, Object... parts) {
		log(Log.VERBOSE, tag, null, parts);
	}

	public static void d(String tag, Object... parts) {
		log(Log.DEBUG, tag, null, parts);
	}

	public static void i(String tag, Object... parts) {
		log(Log.INFO, tag, null, parts);
	}

	public static void w(String tag, Object... parts) {
		log(Log.WARN, tag, null, parts);
	}

	public static void w(String tag, Throwable tr, Object... parts) {
		log(Log.WARN, tag, tr, parts);
	}

	public static void e(String tag, Object... parts) {
		log(Log.ERROR, tag, null, parts);
	}

	public static void e(String tag, Throwable tr, Object... parts) {
		log(Log.ERROR, tag, tr, parts);
	}

	/** Starts a new timing sequence. */
	public static synchronized void reset() {
		sSplits.clear();
		sStart = SystemClock.elapsedRealtime();
		sLast = sStart;
	}

	/** Records the time since the previous split under the given label. */
	public static synchronized void split(String tag, String label) {
		long now = SystemClock.elapsedRealtime();
		sSplits.add(tag + ": " + label + ", " + (now - sLast) + " ms");
		sLast = now;
	}

	/** Logs the splits recorded since reset and their total. */
	public static synchronized void dump() {
		for (String split : sSplits) {
			Log.d(TAG, split);
		}
		Log.d(TAG, "total, " + (sLast - sStart) + " ms");
	}

	private static void log(int level, String tag, Throwable tr, Object[] parts) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (Object part : parts) {
				sb.append(part);
			}
		}
		if (tr != null) {
			sb.append('\n').append(Log.getStackTraceString(tr));
		}
		Log.println(level, tag, sb.toString());
	}
}
