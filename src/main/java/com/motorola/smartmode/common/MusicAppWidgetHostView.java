/*
 * Hosts the music app widget on the dock and restyles what the widget inflates. After each update
 * the root layout and its image views lose their backgrounds, while buttons and nested
 * LinearLayouts get the dock button drawable. setAppWidget adds a start padding whenever provider
 * info is given.
 */
package com.motorola.smartmode.common;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.motorola.smartmode.R;

/**
 * AppWidgetHostView for the music widget that replaces the widget's
 * backgrounds with the dock's own button background.
 */
public class MusicAppWidgetHostView extends AppWidgetHostView{
	private LayoutInflater mInflater;
    private Context mContext = null;

    public MusicAppWidgetHostView(Context context) {
        super(context);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    /**
     * Clears the backgrounds of the widget's root layout and image views, and
     * gives its buttons and nested layouts the dock button background.
     */
    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
    	// The super call applies the RemoteViews first, so the children inspected below already
    	// exist.
    	super.updateAppWidget(remoteViews);
    	Log.d("MusicAppWidgetHostView", "updateAppWidget() start");
        int count = getChildCount();
        // Only the first child and its direct children are restyled; deeper views keep the
        // widget's own backgrounds.
        if (count > 0){
        	View child = getChildAt(0);
        	try{
	        	Log.d("MusicAppWidgetHostView", "reset bg. view=" + child.toString());
	        	// A root that is not a LinearLayout throws ClassCastException here, which the
	        	// empty catch absorbs, so nothing is restyled.
	        	LinearLayout  linearLayout = (LinearLayout) child;
	        	linearLayout.setBackgroundResource(0);

                count = linearLayout.getChildCount();
	        	Log.d("MusicAppWidgetHostView", "reset bg. count=" + count);

	        	for(int i=0;i<count;i++){
	        		child = linearLayout.getChildAt(i);
	        		if (child instanceof ImageView){
                        Log.d("MusicAppWidgetHostView", "child is " + child);
	        			child.setBackgroundResource(0);
	        		}

	        		// An ImageButton is also an ImageView, so it passes both checks: its
	        		// background is cleared and then replaced.
	        		if (child instanceof ImageButton || child instanceof LinearLayout){
                        Log.d("MusicAppWidgetHostView", "child is " + child);
	        			// Loaded again for each child so every view gets its own Drawable
	        			// instance.
	        			Drawable newDrawable = mContext.getResources().getDrawable(R.drawable.dock_music_button);
	        			child.setBackgroundDrawable(newDrawable);
	        		}


	        	}
        	}catch(Exception e){

        	}
        }
    }

    @Override
    public void setAppWidget(int appWidgetId, AppWidgetProviderInfo info) {
        super.setAppWidget(appWidgetId, info);
        if (info != null){
            // getDimension returns a float in pixels, which the cast truncates.
            int padding = (int) mContext.getResources().getDimension(R.dimen.dock_music_padding_start);
            setPadding(padding, 0, 0, 0);
        }
    }
}
