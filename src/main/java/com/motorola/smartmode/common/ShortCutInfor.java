/*
 * Holds what one slot shows: either a component to launch or, when isWidget is set, a widget's id
 * and grid, along with the slot's view, label and icon.
 */
package com.motorola.smartmode.common;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ShortCutInfor {
	public ComponentName mComponentName; // this is for shortcut
	public ComponentName mBackApp;

	// this is for widget
	public int grid = 0;
	public int appwidgetId = 0;
	public boolean isWidget = false;

	public View mView = null;
	public String appname = null;
	public Drawable appicon = null;
	public ShortCutInfor(ComponentName componentname) {
		mComponentName = componentname;
		mBackApp = componentname;
		isWidget = false;
	}

	/**
	 * Resets every field except mBackApp, which keeps the component given to the constructor after
	 * clearing.
	 */
	public void clear() {
		mComponentName = null;
		mView = null;
		appicon = null;
		isWidget = false;
		appwidgetId = 0;
		grid = 0;
		appname = null;
	}
}
