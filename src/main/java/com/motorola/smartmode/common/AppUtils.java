/*
 * Static helpers for dock screens: keeping an Activity's screen on according to charger state, a
 * process-wide flag for launches by dock hardware, launching activities with a toast instead of a
 * crash, checking installed packages, and listing apps that can play MP3 files.
 */
package com.motorola.smartmode.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.motorola.smartmode.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppUtils {
	private static final String TAG = "smartmode.AppUtils";

	/**
	 * Static, so it lasts for the life of the process and stays false until setLaunchedByHD is
	 * called.
	 */
	private static boolean isLaunchedByCarDockHW = false;

	/**
	 * Any nonzero "plugged" extra counts as plugged in: 2 keeps the screen on, while a missing
	 * extra reads as 0 and releases it. The context must be an Activity, since setWakeLock casts
	 * it to reach its window.
	 */
	public static void updateWakelock(Context context, Intent start) {
		boolean mPluggedIn;
		final int incomingPlugged = start.getIntExtra("plugged", 0);
		if (incomingPlugged != 0) {
			mPluggedIn = true;
		} else {
			mPluggedIn = false;
		}
		setWakeLock(context, mPluggedIn);
	}

	private static void setWakeLock(Context context, boolean hold) {
		Window win = ((Activity) context).getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// These two flags are added on every call and never cleared here; only KEEP_SCREEN_ON
		// follows hold.
		winParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		winParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		Log.d(TAG, " ==> setWakeLock(): hold = " + hold);
		if (hold) {
			winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		} else {
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		}
		win.setAttributes(winParams);
	}

	public static void setLaunchedByHD(boolean by) {
		isLaunchedByCarDockHW = by;
	}

	public static boolean isLaunchedByHD() {
		return isLaunchedByCarDockHW;
	}

	public static void startActivitySafely(Context context, String pkg, String cls) {
		try {
			Intent i = new Intent();
			i.setClassName(pkg, cls);
			// NEW_TASK lets a non-Activity context, such as an application context, start the
			// activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {
			// Any failure, including a missing package or class, is logged and shown as a long
			// toast instead of being thrown.
			Log.d(TAG, "startActivitySafely() Fail to start activity caused by " + e);
			Toast.makeText(context, context.getString(R.string.msg_fail_open_app), Toast.LENGTH_LONG).show();
		}
	}
	
	public static void startActivitySafely(Context context, Intent intent) {
		try {
			// A null intent is skipped silently; unlike the overload above, no flags are added, so
			// callers set NEW_TASK when it is needed.
			if(intent!=null)
				context.startActivity(intent);
		} catch (Exception e) {
			Log.d(TAG, "startActivitySafely() Fail to start activity caused by " + e);
			Toast.makeText(context, context.getString(R.string.msg_fail_open_app), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Starts the home screen, as the Home key does.
	 */
	public static void launchHomeScreen(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivitySafely(context, intent);
	}

	public static boolean isGoogleMusicAvailable(Context context) {
		boolean result = false;
    	if(context==null){
    		Log.d(TAG, "isGoogleMusicAvailable(). context is null. return false");
    		return result;
    	}
    		
		// Returns true only if the package exists and its top-level activity resolves; if the
		// first lookup fails, the second is skipped and the result stays false.
		ComponentName cn = new ComponentName("com.google.android.music", "com.android.music.MediaAppWidgetProvider");
		PackageManager mPackageManager = context.getPackageManager();
		
		try {
			mPackageManager.getPackageInfo(cn.getPackageName(),PackageManager.GET_PROVIDERS);
			Log.d(TAG, "isGoogleMusicAvailable(). getPackageInfo com.android.music.MediaAppWidgetProvider");
			cn= new ComponentName("com.google.android.music", "com.android.music.activitymanagement.TopLevelActivity");
			mPackageManager.getActivityInfo(cn,PackageManager.GET_ACTIVITIES);
			Log.d(TAG, "isGoogleMusicAvailable(). getPackageInfo com.android.music.activitymanagement.TopLevelActivity");
			Log.d(TAG, "isGoogleMusicAvailable(). return true");
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "isGoogleMusicAvailable(). return false");
		}
		return result;
    }

	public static boolean isPackageInstalled(Context context, String packagename) {
		if (context == null) 
			return false;
		
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// Any NameNotFoundException means not installed; a null context also yields false.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return installed;
	}
	
	public static class MusicAppInfo{
		public ComponentName cmp =null;
		public String name = null;
	}
	
	public static ArrayList<MusicAppInfo> getMusicList(Context context, int maxAppNumber){
		// A null context gives null rather than an empty list.
		if (context == null)
			return null;
		
		ArrayList<MusicAppInfo> musicList = new ArrayList<MusicAppInfo>();
		
		PackageManager pm = context.getPackageManager();
		int m = 0;
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		// The file URI only shapes the query by scheme and type; the file need not exist.
		Uri uri = Uri.parse("file:///mnt/sdcard/11.mp3");
		i.setDataAndType(uri, "audio/mpeg");
		List<ResolveInfo> infolist = pm.queryIntentActivities(i, 0);
		for (Iterator<ResolveInfo> it = infolist.iterator(); it.hasNext();) {
			ResolveInfo info = it.next();
			ComponentName cmp = new ComponentName(
					info.activityInfo.packageName, info.activityInfo.name);
			ComponentName GOOGLE_MUSIC  =new ComponentName(
					"com.google.android.music", "com.google.android.music.AudioPreview");
			// Google Music's preview activity is left out; every other handler is added in the
			// order the package manager returns.
			if (!GOOGLE_MUSIC.equals(cmp)) {
				MusicAppInfo music = new MusicAppInfo();
				music.cmp =cmp;
				music.name = (String) info.activityInfo.loadLabel(pm);
				musicList.add(music);
				m++;
				// Counted after adding, so with maxAppNumber 3 the list holds at most three apps,
				// and a value of 0 or less still returns one.
				if (m >= maxAppNumber)
					break;
			}
		}
		return musicList;
	}
}
