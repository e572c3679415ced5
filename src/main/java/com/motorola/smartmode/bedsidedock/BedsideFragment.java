/*
 * Drives the bedside dock screen: next alarm text, a next-event text filled by the activity's
 * calendar manager, a music bar and the clock date views. onCreateView binds the views and builds
 * the MusicManager. Each onResume starts the music bar, refreshes the alarm and date views and
 * registers a receiver on the application context; onPause stops the music bar and unregisters the
 * receiver. Taps on the alarm and event areas open the clock and calendar apps, and other taps go
 * to the base class.
 */
package com.motorola.smartmode.bedsidedock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.AppUtils;
import com.motorola.smartmode.common.CalendarManager;
import com.motorola.smartmode.common.DockBaseFragment;
import com.motorola.smartmode.common.MusicManager;

public class BedsideFragment extends DockBaseFragment {
	private static final String KEY_MUSIC_APP_STATE = "musicAppState";
	private static final String TAG = "BedsideFragment";

	public static String KEY_SLEEP_TIMER_VAL = "sleepTimerVal";

	private static int MUSIC_APP_STATE_NONE = 0;
	private static int MUSIC_APP_STATE_MUSIC = 1;
	private static int MUSIC_APP_STATE_APP = 2;

	private View mBtnNextAlarm;
	private TextView mNextAlarmView;
	private View mBtnNextEvent;

	private LinearLayout mMusicMainView;
    public MusicManager mMusicManager;
    
	@SuppressWarnings("unused")
	private int mMusicAppNum = -1;
    
	/**
	 * Replaced in onCreate by the stored value, so MUSIC_APP_STATE_MUSIC only holds until then.
	 */
	private int mMusicAppState = MUSIC_APP_STATE_MUSIC;

	private SharedPreferences mBedsideSharedPrefs;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Log.d(TAG, "onCreate");

		// getSleepTimerVal reads from this store, so it relies on onCreate having run first.
		mBedsideSharedPrefs = mDockActivity.getSharedPreferences(
				"BedsideSharedPref", Context.MODE_PRIVATE);

		mMusicAppState = mBedsideSharedPrefs.getInt(KEY_MUSIC_APP_STATE, MUSIC_APP_STATE_NONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");

		updateMusicViews();

		updateAlarmView(View.VISIBLE);

		updateDateViews();
        
		// Registered on every resume and removed on every pause, so refresh broadcasts reach the
		// music bar only while the screen is in front.
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.smartmode.updateui");
        // With a null permission and a null handler, any sender may deliver, and onReceive runs on
        // the main thread.
        getActivity().getApplicationContext().registerReceiver(mMusicUIUpdateReceiver, intentFilter, null, null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

	@Override
	public void onPause() {
		super.onPause();
		
		Log.d(TAG, "onPause()");
		
		if(mMusicManager != null){
			mMusicManager.stop();
		}
		
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example after a pause with no matching resume; that case is only logged.
		try{
			if(mMusicUIUpdateReceiver!=null)
				getActivity().getApplicationContext().unregisterReceiver(mMusicUIUpdateReceiver);
	    }catch (IllegalArgumentException e){
	    	Log.e(TAG, "unregisterReceiver failed");
	    }
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View mainView = inflater.inflate(R.layout.fragment_bedside, null);

		/* Setup next alarm */
		mBtnNextAlarm = mainView.findViewById(R.id.bedside_next_alarm);
		mNextAlarmView = mainView.findViewById(R.id.bedside_next_alarm_text);
		mBtnNextAlarm.setOnClickListener(this);

		/* setup nextEvent */
		mBtnNextEvent = mainView.findViewById(R.id.bedside_next_event);
		mBtnNextEvent.setOnClickListener(this);
		TextView nextEventTextView = mainView.findViewById(R.id.bedside_next_event_text);
		// The calendar manager fills this text view with the next event itself; the fragment only
		// hands it over.
		mDockActivity.mCalendarManager.setNextEventView(nextEventTextView);
		// Fills the alarm text now that mNextAlarmView is bound; before this point updateAlarmView
		// returns at once.
		updateAlarmView(View.VISIBLE);

		/* bedside - music related views */
		mMusicMainView = mainView.findViewById(R.id.bedside_music_bar);
        // Built on the application context; onResume starts it and onPause stops it.
        mMusicManager = new MusicManager(getActivity().getApplicationContext(), mMusicMainView);
        
        initCommonView(mainView);
        updateDateViews();
             
        return mainView;
	}

	@Override
	public int getSleepTimerVal() {
		int sleepTimerVal = mBedsideSharedPrefs.getInt(KEY_SLEEP_TIMER_VAL, 0);
		Log.d(TAG, "getSleepTimerVal -" + sleepTimerVal);
		return sleepTimerVal;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.bedside_next_event:
			// Start and end are both the current time, so the calendar opens on today.
			long sTime = System.currentTimeMillis();
			long eTime = sTime;
			CalendarManager.startCalendarDayActivity(mDockActivity, sTime, eTime);
			break;
		case R.id.bedside_next_alarm:
			// Explicit component launch; if the clock app is missing, startActivitySafely logs it
			// and shows a failure toast instead of throwing.
			AppUtils.startActivitySafely(mDockActivity, "com.android.deskclock", "com.android.deskclock.AlarmClock");
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	protected void updateDateViews() {
		Log.d(TAG, "updateDateViews()");
        
		// Each clock view is skipped while still null; the active clock shows both date parts, and
		// the inactive-screen clock hides them.
		if (mDigitalClockView != null) {
			Log.d(TAG, "set VISIBLE for mDigitalClockView date view");
			mDigitalClockView.updateDateView(View.VISIBLE, View.VISIBLE);
			mDigitalClockView.updateDateText();
		}
		if (mScreenInactive != null) {
			Log.d(TAG, "set INVISIBLE for mScreenInactive date view");
			mScreenInactive.updateDateView(View.INVISIBLE, View.INVISIBLE);
			mScreenInactive.updateDateText();
		}
	}
	
	private void updateMusicViews(){
    	if(mMusicManager != null){
    		mMusicManager.start();
    	}
    }
	
	public String getNextAlarm() {
		String nextAlarm = Settings.System.getString(mDockActivity.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
		// Null and empty settings values both become null, so callers need only one check.
		if ((nextAlarm == null) || TextUtils.isEmpty(nextAlarm)) {
			return null;
		} else {
			return nextAlarm;
		}
	}

	/**
	 * Shows or hides the alarm button; only when it is shown is the text refreshed, falling back
	 * to next_alarm_view_empty_text when no alarm is set.
	 */
	private void updateAlarmView(int viewVisibility) {
		/* Setup next alarm */
		if (mNextAlarmView == null) {
			return;
		}

		mBtnNextAlarm.setVisibility(viewVisibility);
		
		if (View.VISIBLE != viewVisibility) {
			return;
		}

		String nextAlarm = getNextAlarm();
		if (nextAlarm == null || nextAlarm.length() <= 0) {
			mNextAlarmView.setText(mDockActivity.getResources().getString(R.string.next_alarm_view_empty_text));
		} else {
			nextAlarm = nextAlarm.trim();
			mNextAlarmView.setText(nextAlarm);
		}
	}

    private BroadcastReceiver mMusicUIUpdateReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
        	if (null != intent) {
            	String action = intent.getAction();
            	if ("com.motorola.smartmode.updateui".equals(action)) {
            		if(mMusicManager!=null)
            			mMusicManager.refresh();
            	} 
            }
        }
    };
}
