/*
 * Dialog preference whose seek bar previews and saves the night-mode brightness, kept between 2
 * and 200 and stored under "deskdock_night_mode_brightness" in "DeskDockSharedPref". While the
 * dialog is open, its window brightness follows the bar. OK saves the value, and closing either
 * way hands brightness back to the system.
 */
package com.motorola.smartmode.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.motorola.smartmode.R;

public class BrightnessPreference extends SeekBarDialogPreference implements SeekBar.OnSeekBarChangeListener {

	private SeekBar mSeekBar;
	private SharedPreferences mSharedPrefs;
	private int mOldBrightness;

	public BrightnessPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mSharedPrefs = context.getSharedPreferences("DeskDockSharedPref", Context.MODE_PRIVATE);

		setDialogLayoutResource(R.layout.brightness_perf_dialog);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		mSeekBar = view.findViewById(R.id.deskdock_brightness_seek_bar);
		// Progress runs from 0 to 198 and maps to brightness as progress + 2; for example,
		// progress 39 is brightness 41.
		mSeekBar.setMax(200 - 2);

		mOldBrightness = getNightModeBrightness(mSharedPrefs);
		mSeekBar.setProgress(mOldBrightness - 2);

		// Attached after setProgress, so placing the thumb does not fire onProgressChanged.
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void showDialog(Bundle state) {
		Log.d("BrightnessPreference", " ==> showDialog ");

		super.showDialog(state);
		// Applied only after super has created the dialog, because setScreenBrightness does
		// nothing while getDialog is null.
		setScreenBrightness(mOldBrightness);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		setScreenBrightness(progress + 2);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			int newBrightness = mSeekBar.getProgress() + 2;
	
			SharedPreferences.Editor editor = mSharedPrefs.edit();
	
			editor.putInt("deskdock_night_mode_brightness", newBrightness);
	
			editor.apply();
		}

		// -1 is outside 2 to 200, so the window gets -1, which tells Android to use the normal
		// screen brightness again.
		setScreenBrightness(-1);
	}

	public static int getNightModeBrightness(SharedPreferences sharedPrefs) {
		int nightModeBrightness = 0;

		if (sharedPrefs != null) {
			nightModeBrightness = sharedPrefs.getInt("deskdock_night_mode_brightness", 0);
		}

		// A missing key reads as 0, which is out of range, so the default 41 is used.
		if (nightModeBrightness < 2 || nightModeBrightness > 200) {
			nightModeBrightness = 41; // default when the stored value is out of range
		}

		return nightModeBrightness;
	}

	private void setScreenBrightness(int brightness) {
		Dialog dlg = getDialog();
		if (dlg == null) {
			Log.d("BrightnessPreference", " ==> setScreenBrightness : dlg not available");
			return;
		}

		Window win = dlg.getWindow();
		if (win == null) {
			Log.d("BrightnessPreference", " ==> setScreenBrightness : window not available");
			return;
		}

		WindowManager.LayoutParams winParams = win.getAttributes();
		if (brightness > 200 || brightness < 2) {
			winParams.screenBrightness = -1;
		} else {
			// Scaled to the window's 0 to 1 range; for example, 41 gives 0.205 and 200 gives 1.0.
			winParams.screenBrightness = (float) brightness / 200; // max brightness:200, min brightness:2
		}
		win.setAttributes(winParams);
	}
}
