/*
 * Shows the current time as four digit images, a separator image and an AM/PM label, plus a
 * weekday and date text block, all looked up by id among the inflated children in onFinishInflate.
 * A broadcast receiver registered there refreshes the time and date on every minute tick, date
 * change or clock change, and onDestroy unregisters it. In the dance style, a Timer fires once a
 * minute and posts to a Handler. The Handler fades the clock layout out, moves it by a random
 * padding offset and fades it back in. stopAnimationStyle puts back the padding saved when the
 * layout was handed in.
 */
package com.motorola.smartmode.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.smartmode.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DigitalClockRenderer extends LinearLayout {
    private ImageView mViewH1 = null;
    private ImageView mViewH2 = null;
    private ImageView mViewM1 = null;
    private ImageView mViewM2 = null;
    private ImageView mViewColon = null;
    private TextView mViewAmPm = null;
    private boolean mIsReady = false;
    private boolean mIs24HOUR = false;
    String[] mAmpm = null;
    String mAmString = null;
    String mPmString = null;
    private int[] mImgDigitals = null;
    private int mBlankDigital = 0;
    private int mDigitalColon = 0;
    /**
     * These are static, so every instance shares them. They hold digit characters such as '0' to
     * '9', not numeric values. updateData overwrites all four before updateView reads them.
     */
    private static char mH1 = 1, mH2 = 2, mM1 = 0, mM2 = 0;
    private static int mAPM= 0;
    boolean mIsCommonLocale = true;
    private boolean isLandscape = true;
    private TextView mWeekDayView;
    private TextView mDateMonthView;
    /**
     * Records the last date visibility passed to updateDateView, so that the move step hides the
     * date block only when it is not already GONE.
     */
    private int mDateLayoutVisibility = GONE;
    private final static Integer DIGITAL_CLOCK_FADE_OUT_DURATION = 60000;   // 1 min.
    private Timer mDigitalClockFadeOutTimer = null;
    private TimerTask mDigitalClockFadeOutTimerTask = null;
    private int mPaddingLeft = 0, mPaddingRight = 0, mPaddingTop = 0, mPaddingBottom = 0;
    /**
     * Pixel sizes read from dimension resources in initDigitalClockView. Each offset is the
     * largest shift, and each range is the number of possible shifts, used when picking a random
     * position.
     */
    private int mAnimationOffsetLeft, mAnimationRangeLeft, mAnimationOffsetTop, mAnimationRangeTop;
    private int mAnimationStyle = 0;
    private Random mRandom;
    private LinearLayout mDigitalClockLayout;
    private View mDateLayout;
    private Context mContext;
    private ClockEventReceiver mClockEventReceiver = null;
    private IntentFilter mClockEventFilter = null;
    
    public static final int DIGITAL_CLOCK_ANIMATION_STYLE_NONE = 0;
    public static final int DIGITAL_CLOCK_ANIMATION_STYLE_DANCE = 1;
    
    /**
     * Handler() binds to the looper of the thread that creates the view, so the Timer's background
     * thread reaches the views only through these messages. Message 1 starts the fade-out, and
     * message 2 moves the clock and fades it back in.
     */
    private Handler mDigitalClockAnimationHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                	if (null != mDigitalClockLayout) {
                		Animation fadeOutAnim = new AlphaAnimation(1.0f, 0);
                		fadeOutAnim.setDuration(3000);
                		if(null != fadeOutAnim) {
                			mDigitalClockLayout.startAnimation(fadeOutAnim);
                			// Any pending move is removed first, so only one is queued. The 2500
                			// ms delay is shorter than the 3000 ms fade, so the move starts just
                			// before the fade-out ends.
                			Message message = mDigitalClockAnimationHandler.obtainMessage(2);
                			mDigitalClockAnimationHandler.removeMessages(2);
                			message.what = 2;
                			mDigitalClockAnimationHandler.sendMessageDelayed(message, 2500);
                		}
                	}
                	break;
                case 2:
                	if (null != mDigitalClockLayout) {
                		if (mDateLayoutVisibility != GONE) {
                			updateDateView(GONE, GONE);
                		}
                		Animation fadeInAnim = new AlphaAnimation(0f, 1.0f);
                		if (null == mRandom) {
                			mRandom = new Random();
                		}
                		boolean landscape = (Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation);
                		// left pixel
                		int nLeft = 0;
                		// top pixel
                		int nTop = 0;
                		// whether to calculate paddings at runtime instead of using those in the resources
                		boolean isDynamicPadding = false;

                		if (isDynamicPadding) {
                			View clockView = mDigitalClockLayout.findViewById(R.id.del_top_layout);
                			if (null != clockView) {
                				int screenWidth = mDigitalClockLayout.getWidth();
                				int screenHeight = mDigitalClockLayout.getHeight();
                				int clockWidth = clockView.getWidth();
                				int clockHeight = clockView.getHeight();
                				if (screenWidth > 0 && screenHeight > 0 && clockWidth > 0 && clockHeight > 0){
                					// max range for top pixel 
                					int nTopRange = screenHeight - clockHeight;
                					// max range for left pixel
                					int nLeftRange = screenWidth - clockWidth;
                					if (nTopRange > 0) {
                						nTopRange = landscape ? nTopRange : nTopRange - 45;
                						nTop = nTopRange - mRandom.nextInt(2*nTopRange);
                					}
                					if (nLeftRange > 0) {
                						nLeft = nLeftRange - mRandom.nextInt(2*nLeftRange);
                					}
                					Log.d("DigitalClockRenderer", "screenWidth=" + screenWidth 
                							+ ", clockWidth=" + clockWidth + ", nLeft=" + nLeft);
                					Log.d("DigitalClockRenderer", "screenHeight=" + screenHeight 
                							+ ", clockHeight=" + clockHeight + ", nTop=" + nTop);
                				}
                			}
                		} else {
                			// The left shift is the offset minus a random value in [0, range). For
                			// example, with offset 40 and range 80, nLeft falls between 40 and
                			// -39. The top shift works the same way. A range of zero or less keeps
                			// the shift at 0.
                			if (mAnimationRangeLeft > 0) {
                				nLeft = mAnimationOffsetLeft - mRandom.nextInt(mAnimationRangeLeft);
                			}
                			if (mAnimationRangeTop > 0) {
                				nTop = mAnimationOffsetTop - mRandom.nextInt(mAnimationRangeTop);
                			}
                		}
                		Log.d("DigitalClockRenderer", "nTop=" + nTop + ", nLeft=" + nLeft);
                		// Only the left and top padding are set, and right and bottom become 0.
                		// The padding saved by storeDigitalClockPosition is put back by
                		// stopAnimationStyle.
                		mDigitalClockLayout.setPadding(nLeft, nTop,  0,  0);
                		if(null != fadeInAnim) {
                			fadeInAnim.setDuration(4000);
                			mDigitalClockLayout.startAnimation(fadeInAnim);
                		}           	   
                	}
                	break;
            }
        }
    };

    public DigitalClockRenderer(Context context) {
        super(context);
        mContext = context;
    }

    public DigitalClockRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Call this once, after onFinishInflate has registered the receiver.
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    public void onDestroy(){
        getContext().unregisterReceiver(mClockEventReceiver);
        if(null != mDigitalClockLayout ){
        	mDigitalClockLayout.clearAnimation();
        	mDigitalClockLayout =null;
        }
        stopDigitalClockFadeOutTimer();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initDigitalClockView();
    }

    /**
     * Only the dance style does anything beyond recording NONE. The layout passed in is the one
     * that gets faded and moved, not this view.
     */
    public void startAnimationStyle(int style, LinearLayout layout) {
    	switch (style) {
    	case DIGITAL_CLOCK_ANIMATION_STYLE_DANCE:
    		mAnimationStyle = style;
        	mRandom = new Random();
        	// Padding is saved only when a different layout is handed in. Calling again with the
        	// same layout therefore keeps the first saved padding, which stopAnimationStyle later
        	// restores.
        	if (mDigitalClockLayout != layout) {
        		mDigitalClockLayout = layout;
        		storeDigitalClockPosition();
        	}
        	mImgDigitals = DigitalClockResourceManager.getImageClockDigitals(DIGITAL_CLOCK_ANIMATION_STYLE_DANCE);
        	mDigitalColon = DigitalClockResourceManager.getImageClockColon(DIGITAL_CLOCK_ANIMATION_STYLE_DANCE, mIsCommonLocale);
        	// The first fade-out comes after 60 s and then every 60 s. Calling this again cancels
        	// and replaces the previous timer.
        	setDigitalClockFadeOutTimer(DIGITAL_CLOCK_FADE_OUT_DURATION);
        	// mIsReady stays false until initDigitalClockView has found the digit views, so a call
        	// made before inflation skips the redraw.
        	if(mIsReady) {
        		updateView();
        	}
        	break;
    	default:
    		mAnimationStyle = DIGITAL_CLOCK_ANIMATION_STYLE_NONE;
    		break;
    	}
    }

    /**
     * Stop the clock animation.
     *
     * @param style Style of animation.
     */
    public void stopAnimationStyle(int style) {
    	switch (style) {
    	case DIGITAL_CLOCK_ANIMATION_STYLE_DANCE:
    		// The padding is restored before the layout reference is cleared, because
    		// restoreDigitalClockPosition needs that reference.
    		restoreDigitalClockPosition();
    		if(null != mDigitalClockLayout) {
    			mDigitalClockLayout.clearAnimation();
    			stopDigitalClockFadeOutTimer();
    			mDigitalClockLayout = null;
    		}
    		break;
    	default:
    		break;
    	}
    }

    /**
     * Refreshes the time fields and then maps each digit character to an image by subtracting '0'.
     * For example, '7' gives index 7 in mImgDigitals.
     */
    private void updateView() {
        updateData();
        debugPrint();
        try {
            if (mIs24HOUR) {
                mViewH1.setVisibility(View.VISIBLE);
                mViewH1.setImageResource(mImgDigitals[mH1-'0']);
            } else {
                // In 12-hour mode a leading zero is hidden, so 09:05 shows as 9:05. INVISIBLE
                // keeps its space in the layout.
                if (mH1 == '0') {
                    mViewH1.setVisibility(View.INVISIBLE);
                } else {
                    mViewH1.setVisibility(View.VISIBLE);
                    mViewH1.setImageResource(mImgDigitals[mH1-'0']);
                }
            }
            mViewH2.setImageResource(mImgDigitals[mH2-'0']);
            mViewM1.setImageResource(mImgDigitals[mM1-'0']);
            mViewM2.setImageResource(mImgDigitals[mM2-'0']);
            mViewColon.setImageResource(mDigitalColon);
            if (mIs24HOUR) {
                mViewAmPm.setVisibility(View.INVISIBLE);
            } else {
                if (mAPM == Calendar.AM) {
                    mViewAmPm.setText(mAmString);
                } else {
                    mViewAmPm.setText(mPmString);
                }
                mViewAmPm.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            Log.w("DigitalClockRenderer", e.toString());
        }
    }

    private void updateData() {
        mIs24HOUR = DateFormat.is24HourFormat(mContext);
        // "kk" and "hh" both give two-character strings, so charAt(0) and charAt(1) give the tens
        // and units of the hour.
        CharSequence timeStr = DateFormat.format(mIs24HOUR ? "kk" : "hh", new Date());
        CharSequence minuteStr = DateFormat.format("mm", new Date());
        // AM_PM is read from a separate Calendar. Calendar.AM is 0 and Calendar.PM is 1, which
        // updateView compares against.
        mAPM = Calendar.getInstance().get(Calendar.AM_PM);
        mH1 = timeStr.charAt(0);
        mH2 = timeStr.charAt(1);
        mM1 = minuteStr.charAt(0);
        mM2 = minuteStr.charAt(1);
    }

    private void debugPrint(){
    }

    /**
     * Formats the current time in 24-hour form to see which separator the locale uses. A result
     * such as "14.05", which has a dot and no colon, selects the dot image instead of the colon.
     */
    private void checkClockColonLocale() {
        Date date = new Date();
        String curTime = DateUtils.formatDateTime(mContext, date.getTime(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
        Log.d("DigitalClockRenderer", "checkClockColonLocale(), curTime="+curTime);
        mIsCommonLocale = true;
        if (curTime.contains(".") && !curTime.contains(":")) {
            mIsCommonLocale = false;
        }
    }
    
    /**
     * In landscape the weekday goes to its own view, and the month is abbreviated in the date
     * view. In portrait the weekday becomes part of the date string, and the weekday view gets an
     * empty string.
     */
    public void updateDateText() {
        String strDay = "";
        int flag = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        isLandscape = (Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation);
        if (isLandscape) {
        	flag |= DateUtils.FORMAT_ABBREV_MONTH;
            strDay = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_WEEKDAY);
            // A weekday name longer than six characters is shortened. For example, "Wednesday" has
            // 9 characters and becomes "Wed".
            if (strDay.length() > 6) {
            	// day e.g. Wed
            	strDay = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
            }
        } else {
        	flag |= DateUtils.FORMAT_SHOW_WEEKDAY;
        }
        // date e.g. Wednesday, July 6
        String date = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), flag);
        Log.d("DigitalClockRenderer", "updateDateText(), isLandscape="+isLandscape+",strDate="+date);

        if( null != mWeekDayView) {
        	mWeekDayView.setText(strDay);
        }
        if( null != mDateMonthView) {
        	mDateMonthView.setText( date );
        }
    }

    /**
     * All three views must have been found, because none of them is null-checked here. The first
     * argument sets the whole date block, and the second sets both text views.
     */
    public void updateDateView(int visibleDate, int visibleDay) {
        mDateLayout.setVisibility( visibleDate );
        mDateLayoutVisibility = visibleDate;
        mWeekDayView.setVisibility( visibleDay );
        mDateMonthView.setVisibility( visibleDay );
    }
    
    private void initDigitalClockView() {
        Log.d("DigitalClockRenderer", "initDigitalClockView() start");
        mViewH1 = findViewById(R.id.el_h1);
        mViewH2 = findViewById(R.id.el_h2);
        mViewM1 = findViewById(R.id.el_m1);
        mViewM2 = findViewById(R.id.el_m2);
        mViewColon = findViewById(R.id.el_colon);
        mViewAmPm = findViewById(R.id.el_amcaps);
        mWeekDayView = findViewById(R.id.day);
        mDateMonthView = findViewById(R.id.date);
        mDateLayout = findViewById(R.id.del_date_layout);

        // Must run before the separator image is chosen below, because it sets mIsCommonLocale.
        checkClockColonLocale();
        mImgDigitals = DigitalClockResourceManager.getImageClockDigitals(DIGITAL_CLOCK_ANIMATION_STYLE_NONE);
        mBlankDigital = DigitalClockResourceManager.getBlankClockDigital();
        mDigitalColon = DigitalClockResourceManager.getImageClockColon(DIGITAL_CLOCK_ANIMATION_STYLE_NONE, mIsCommonLocale);
        storeDigitalClockPosition();
        mClockEventReceiver = new ClockEventReceiver();
        mClockEventFilter = new IntentFilter();
        mClockEventFilter.addAction(Intent.ACTION_TIME_TICK);
        mClockEventFilter.addAction(Intent.ACTION_DATE_CHANGED);
        mClockEventFilter.addAction(Intent.ACTION_TIME_CHANGED);
        getContext().registerReceiver(mClockEventReceiver, mClockEventFilter);
        // The separator and date views are not part of this check.
        if ((null != mViewH1) && (null != mViewH2) && (null != mViewM1)
                && (null != mViewM2) && (null != mViewAmPm)) {
            mIsReady = true;
        }
        // The AM/PM strings come from the default locale. Index 0 is AM and index 1 is PM.
        mAmpm = new DateFormatSymbols().getAmPmStrings();
        mAmString = mAmpm[0];
        mPmString = mAmpm[1];
        mAnimationOffsetLeft = mContext.getResources().getDimensionPixelSize(R.dimen.animation_offset_left);
        mAnimationRangeLeft = mContext.getResources().getDimensionPixelSize(R.dimen.animation_range_left);
        mAnimationOffsetTop = mContext.getResources().getDimensionPixelSize(R.dimen.animation_offset_top);
        mAnimationRangeTop = mContext.getResources().getDimensionPixelSize(R.dimen.animation_range_top);
        if(mIsReady) {
            updateView();
        }
    }

	/**
	 * A cancelled Timer cannot schedule again, so each call builds a new Timer. The TimerTask runs
	 * on the Timer's thread and only posts message 1, with a 1 ms delay, to the handler.
	 */
	private void setDigitalClockFadeOutTimer( int waiting ){
		if(null != mDigitalClockFadeOutTimer ) {
			mDigitalClockFadeOutTimer.cancel();
		}
		
		mDigitalClockFadeOutTimerTask = new TimerTask() {               
			@Override
			public void run() {
				Message message = mDigitalClockAnimationHandler.obtainMessage(1);
				// Removing pending copies keeps at most one fade-out message queued, even if the
				// timer fires again before the handler runs.
				mDigitalClockAnimationHandler.removeMessages(1);
				message.what = 1;
				mDigitalClockAnimationHandler.sendMessageDelayed(message, 1);
			}
		};
		
		mDigitalClockFadeOutTimer = new Timer();
		mDigitalClockFadeOutTimer.scheduleAtFixedRate(mDigitalClockFadeOutTimerTask, waiting,
				DIGITAL_CLOCK_FADE_OUT_DURATION);
	}

	/**
	 * Only the Timer is cancelled here. Messages already posted to the handler stay queued.
	 */
	private void stopDigitalClockFadeOutTimer(){
		if(null != mDigitalClockFadeOutTimer){
			mDigitalClockFadeOutTimer.cancel();
			mDigitalClockFadeOutTimerTask = null;
			mDigitalClockFadeOutTimer = null;
		}
	}

    private void restoreDigitalClockPosition() {
    	if( null != mDigitalClockLayout ) {
    		mDigitalClockLayout.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    	}
    }
	
    /**
     * Does nothing until a layout has been handed in, so the restored values stay 0 until then.
     */
    private void storeDigitalClockPosition() {
    	if( null != mDigitalClockLayout ) {
    		mPaddingLeft = mDigitalClockLayout.getPaddingLeft();
    		mPaddingTop = mDigitalClockLayout.getPaddingTop();
    		mPaddingRight = mDigitalClockLayout.getPaddingRight();
    		mPaddingBottom = mDigitalClockLayout.getPaddingBottom();
    	}
    }

    /**
     * Each of the three actions redraws both the time and the date text, but only after the digit
     * views have been found.
     */
    public class ClockEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();

            if (Intent.ACTION_TIME_TICK.equals(action)
                    || Intent.ACTION_DATE_CHANGED.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)) {
                if (mIsReady) {
                    updateView();
                    updateDateText();
                }
            }
        }
    }
}
