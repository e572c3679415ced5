/*
 * Drives a dock screen's music bar and next-calendar-event line. It shows either an in-app control
 * bar backed by MusicControl or a hosted app widget. start() finds the views, subscribes
 * mCalendarHandler to the data model's calendar topic and lets updateMusicWidget() pick the mode.
 * resume() refreshes the bar and stop() drops the subscription, receiver and timer, so start()
 * must run first. In control mode a Timer posts ANIMATION messages to mMusicHandler every 8
 * seconds to cross-fade the song title and the event text; in widget mode a MediaStore song count
 * picks between the widget and a no-music button.
 */
package com.motorola.smartmode.common;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.smartmode.R;
import com.motorola.smartmode.bedsidedock.RepeatingImageButton;
import com.motorola.smartmode.datamodel.DataModel;
import com.motorola.smartmode.providers.Event;

import java.util.Timer;
import java.util.TimerTask;

public class MusicBarManager implements View.OnClickListener{
    
    static final String TAG = "Common.MusicBarManagerView";
    
    private static final boolean DEBUG = true;
    
    private static final String IR_STOP = "com.motorola.music.irstop";

    /**
     * Source of every view lookup, package query, broadcast registration and toast, so its layout
     * must already hold the ids used in start() and createMusicView().
     */
    private Activity mActivity;
    
    public static final String SHARED_PREFERENCES = "DockSharedPref";
    // buttons
    private ImageButton       mMusicBtn;
    /**
     * Created only by createMusicView(); null in widget mode, where updateMusicTitleView() skips
     * its update.
     */
    private TextView          mMusicTitleView;
    /**
     * Shows the next event, or the no-calendar default text when the data model has no event.
     */
    private TextView          mCalendarView;
    /**
     * Transport control row; start() hides it first, and mIsMusicControlDisplayed mirrors whether
     * it was last faded in.
     */
    private View              mMusicControl;
    /**
     * In control mode it holds the music button; in widget mode updateMusicView() clears it and
     * may re-add mHostView as its only child.
     */
    private LinearLayout      mMusicLayout;
    /**
     * The no_music button, found only in widget mode and shown only when the song count is zero.
     */
    private ImageButton       mMusicView;
    // state
    private boolean           mFtrMusicEnable = true;
    /**
     * Feature switch read by the ANIMATION case; with either switch off, the views follow the
     * flags and no cross-fade runs.
     */
    private boolean           mFtrNextEventEnable = true;
    /**
     * Refreshed from MusicControl each time updateMusicViews() runs.
     */
    private boolean           mIsMusicRunning = false;
    /**
     * Kept in step with the controls by updateMusicControlView() and doMusicControlFadeIn(); only
     * changed when the fade animation loads or the INVISIBLE path is taken.
     */
    private boolean           mIsMusicControlDisplayed = false;
    /**
     * Starts true because the button bar is shown at first; cleared when the controls replace it.
     */
    private boolean           mIsMusicBtnDisplayed = true;

    /**
     * Recreated by each setMusicNextEventTimer() call, since a cancelled Timer cannot schedule
     * again; null once stopped.
     */
    Timer                     mMusicNextEventTimer = null;
    TimerTask                 mTimerTask = null;
    /**
     * Fade-in and fade-out pair reused for every title/event swap; durations and offset are set in
     * start() before the timer is scheduled.
     */
    private Animation         mMusicNextEventAnimationIn  = new AlphaAnimation(0.0f, 1.0f);
    private Animation         mMusicNextEventAnimationOut = new AlphaAnimation(1.0f, 0.0f);

    /**
     * Message codes for mMusicHandler; only PLAYING and ANIMATION are handled, other codes fall
     * through.
     */
    private static final int PAUSED    = 1;
    private static final int PLAYING   = 2;
    private static final int STOPPED   = 3;
    private static final int ANIMATION = 4;
    
    public static final int FIRST_HOTSEAT_MANAGER_REQUEST_CODE = 10000;
    public static final int LAST_HOTSEAT_MANAGER_REQUEST_CODE = 10100;
    
    private BroadcastReceiver mUnmountReceiver = null;
    
    private static int APPWIDGET_HOST_ID = 1024;
    
    /**
     * Widget view handed in by the caller; updateMusicWidget() inspects its first child and
     * updateMusicView() embeds it in the music bar.
     */
    private AppWidgetHostView   mHostView = null;
    private SharedPreferences   mSharedPrefs = null;
    private AppWidgetManager    mAppWidgetManager;
    private MusicAppWidgetHost  mAppWidgetHost = null;
    /*
     * Start Control Music
     */
    // music control buttons
    private RepeatingImageButton mPrevButton;
    private ImageButton          mPauseButton;
    private RepeatingImageButton mNextButton;
    private ImageButton          mShuffleButton;
    private ImageButton          mListButton;
    
    /**
     * Chooses control mode (true) or widget mode (false); after start() it holds the result of
     * updateMusicWidget(), and resume(), stop() and updateMusicViews() branch on it.
     */
    private boolean              mMotMusicInstalled = false;
    /**
     * Created only by createMusicView(); stays null in widget mode, which is why onClick() and
     * stopMusicPlayback() check it.
     */
    private MusicControl         mMusic;
    private Toast                mToast;
    
    /**
     * Start time in milliseconds of the shown event, or -1 when there is none; the handlers use -1
     * to hide the event line and to skip the cross-fade.
     */
    private long                 mCalendarNextEventTime;
    /*
     * Calendar next event handler call back
     */
    private Handler mCalendarHandler = new Handler() {
        // Runs for next-event posts from the data model: it refreshes the event text first, because
        // the visibility choice reads the mCalendarNextEventTime that update sets.
        public void handleMessage(Message msg) {
            if (msg.what == DataModel.TOPIC_NEXT_EVENT) {
               Log.v(TAG, " ==> mCalendarHandler.handleMessage(): TOPIC_CALENDAR_NEXT_EVENT");
               updateNextEventTextView();
               // Visibility is only adjusted in control mode; in widget mode just the text
               // changes.
               if(mMotMusicInstalled) {
                   if(mCalendarNextEventTime != -1) {
                       mCalendarView.setVisibility(View.VISIBLE);
                   } else {
                       mCalendarView.setVisibility(View.INVISIBLE);
                   }
               }
            }
        }
    };

    private Handler mMusicHandler = new Handler() {
        // Runs on the looper of the thread that built this manager. MusicControl receives this
        // handler in createMusicView(), and the timer task posts ANIMATION here so view changes
        // leave the Timer thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PLAYING:
                if (mMusic.isMusicPlaying()) {
                    // Brings the control row in only if it is not yet shown and was not set
                    // INVISIBLE; INVISIBLE is left alone.
                    if (!mIsMusicControlDisplayed && 
                        View.INVISIBLE != mMusicControl.getVisibility()) {
                        updateMusicViews(View.VISIBLE);
                    }
                    updateMusicTitleView();
                    mPauseButton.setImageResource(R.drawable.ic_pause);
                } else {
                    // Not playing: the button shows the play icon so the next press starts
                    // playback.
                    mPauseButton.setImageResource(R.drawable.ic_musicbar_play);
                }
                break;

            case ANIMATION:
                // With both features on, title and event alternate only when music plays and an
                // event exists (time not -1). Otherwise the title is shown only while playing and
                // the event only when one exists.
                if (mFtrMusicEnable && mFtrNextEventEnable) {
                    if ((mMusic != null) 
                       && mMusic.isMusicPlaying() 
                       && mCalendarNextEventTime != -1) {
                        doMusicNextEventTrans();
                    } else {
                        if (!mFtrMusicEnable) {
                            mMusicTitleView.setVisibility(View.GONE);
                        } else if ((mMusic != null) && mMusic.isMusicPlaying()) { 
                            mMusicTitleView.setVisibility(View.VISIBLE);
                        } else {
                            mMusicTitleView.setVisibility(View.GONE);
                        }
                        if (!mFtrNextEventEnable) {
                            mCalendarView.setVisibility(View.INVISIBLE);
                        } else if (mCalendarNextEventTime != -1) {
                            mCalendarView.setVisibility(View.VISIBLE);
                        } else {
                            mCalendarView.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    // With a feature off, each line follows its own flag alone, whatever the
                    // playback or event state.
                    if (!mFtrMusicEnable) {
                        mMusicTitleView.setVisibility(View.GONE);
                    } else {
                        mMusicTitleView.setVisibility(View.VISIBLE);
                    } 
                    if (!mFtrNextEventEnable) {
                        mCalendarView.setVisibility(View.INVISIBLE);
                    } else {
                        mCalendarView.setVisibility(View.VISIBLE);
                    }
                }
                break;

            default:
                break;
            }
        }
    };

    /* Custom Listener */

    private View.OnClickListener mListListener = new View.OnClickListener() {
        // Opens the library browser only for the MUSIC_CMP2 source; a failed launch is logged and
        // otherwise ignored.
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (mMusic.getMusicSource() == MusicControl.MusicSource.MUSIC_CMP2.ordinal()) {
                if (DEBUG)
                    Log.d(TAG, "launch play list for cmp2 music player");
                Intent music_lib_intent = new Intent();
                music_lib_intent
                        .setComponent(new ComponentName("com.motorola.motmusic",
                                "com.motorola.motmusic.MotoMusicBrowserActivityGroup"));
                // NEW_TASK starts the browser in its own task rather than on top of the dock
                // activity's stack.
                music_lib_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mActivity.startActivity(music_lib_intent);
                } catch (Exception e) {
                    if (DEBUG)
                        Log.d(TAG, "exception on launching moto music" + e.toString());
                }
            } else {
                if (DEBUG)
                    Log.d(TAG, "only support cmp2, no music player found");
            }
        }
        
    };
    
    private View.OnClickListener mMusicRepeatListener = new View.OnClickListener() {
        // Shuffle press. It returns early when MusicControl is not ready or no media exists, which
        // also shows the no-music toast.
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (!mMusic.isReady() || !isMediaAvailable()) {
                return;
            }
            // Before any command, radio or podcast playback is switched to local content so the
            // command applies to the song library.
            ensureLocalContentPlayBackType();
            if (mMusic.getMusicSource() == MusicControl.MusicSource.MUSIC_CMP2.ordinal()
                    || mMusic.getMusicSource() == MusicControl.MusicSource.MUSIC_TW.ordinal()) {
                // only shuffle play for cmp2 and tw
                mMusic.setShuffleMode(MusicControl.SHUFFLE_NORMAL);
                showToast(R.string.toast_shuffle);
            } else {
                int mode = mMusic.getShuffleMode();
                if (mode == MusicControl.SHUFFLE_NONE) {
                    mMusic.setShuffleMode(MusicControl.SHUFFLE_NORMAL);
                } else {
                    mMusic.setShuffleMode(MusicControl.SHUFFLE_NONE);
                }
                setMusicShuffleButton();
            }
        }
    };
    
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        // Play/pause press: the same readiness and media checks, then the MusicControl service
        // call, then the title is pinned by showMusic().
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (!mMusic.isReady() || !isMediaAvailable()) {
                return;
            }
            ensureLocalContentPlayBackType();
            mMusic.startMusicService();
            showMusic();
        }
    };
   
    /**
     * Previous-track press, guarded and followed by showMusic() like the other transport buttons.
     */
    private View.OnClickListener mPrevListener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (!mMusic.isReady() || !isMediaAvailable()) {
                return;
            }
            ensureLocalContentPlayBackType();
            mMusic.prevSong();
            showMusic();
        }
    };
   
    /**
     * Next-track press, guarded and followed by showMusic() like the other transport buttons.
     */
    private View.OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (!mMusic.isReady() || !isMediaAvailable()) {
                return;
            }
            ensureLocalContentPlayBackType();
            mMusic.nextSong();
            showMusic();
        }
    };
    
    /**
     * Called while the previous button is held; the repeat count and hold time go to scanBackward.
     * The playback type is not forced here.
     */
    private RepeatingImageButton.RepeatListener mRewListener = new RepeatingImageButton.RepeatListener() {
        public void onRepeat(View v, long howlong, int repcnt) {
            if (!mMusic.isReady() || !isMediaAvailable()) {
                return;
            }
            mMusic.scanBackward(repcnt, howlong);
            showMusic();
        }
    };
    
    /**
     * Hold counterpart for the next button; repeat count and hold time go to scanForward.
     */
    private RepeatingImageButton.RepeatListener mFfwdListener = new RepeatingImageButton.RepeatListener() {
        public void onRepeat(View v, long howlong, int repcnt) {
            if (!mMusic.isReady() || !isMediaAvailable()) {
                return;
            }
            mMusic.scanForward(repcnt, howlong);
            showMusic();
        }
    };
    
    private View.OnLongClickListener mMusicLongClickListener = new View.OnLongClickListener() {
        // Returning true consumes the long press, so no click fires after it; only haptic feedback
        // is given.
        public boolean onLongClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return true;
        }
    };
    
    /*
     * End Control Music
     */

    public MusicBarManager(Activity actv,MusicAppWidgetHost appWidgetHost,
            AppWidgetHostView hostView) {
        // Only stores references; no view is touched until start().
        mAppWidgetHost = appWidgetHost;
        mActivity = actv;
        mHostView = hostView;
    }
    
    /**
     * Must run once the activity layout is set, because every view used later is looked up here;
     * resume() and stop() rely on these fields.
     */
    public void start() {
        // subscribe to the calendar next event topic
        DataModel.getInstance(mActivity).registerTopic(DataModel.TOPIC_NEXT_EVENT,
                mCalendarHandler,
                null);
        // MusicBar
        mCalendarView = mActivity.findViewById(R.id.next_calendar_event);
        mMusicLayout = mActivity.findViewById(R.id.layout_musicbar);
        mMusicControl = mActivity.findViewById(R.id.view_music_control);
        mMusicControl.setVisibility(View.GONE);
        
        try {
            // Throws NameNotFoundException when the package is missing; the result is overwritten
            // just below.
            mActivity.getPackageManager().getPackageInfo("com.motorola.motmusic", PackageManager.GET_ACTIVITIES);
            mMotMusicInstalled = true;
        } catch (PackageManager.NameNotFoundException e1) {
            Log.d(TAG, "not found motmusic");
            mMotMusicInstalled = false;
        }
        // the motmusic controls are always disabled here
        mMotMusicInstalled = false;
        // The flag is false here, so the else branch runs and updateMusicWidget() sets the mode.
        if (mMotMusicInstalled) {
            createMusicView();
            mMusicBtn = mActivity.findViewById(R.id.btn_music);
            if (mMusicBtn != null) {
                mMusicBtn.setOnClickListener(this);
            }
            registerExternalStorageListener();
            // The in-fade waits 1500 ms and then lasts 1500 ms, so each swap lets the out-fade
            // finish before the other view appears: 3000 ms in all.
            mMusicNextEventAnimationIn.setDuration(1500L);
            mMusicNextEventAnimationIn.setStartOffset(1500L);
            mMusicNextEventAnimationOut.setDuration(1500L);
            // First ANIMATION post after 1000 ms, then every 8000 ms.
            setMusicNextEventTimer(1000);
            updateMusicViews(View.VISIBLE);
        } else {
            // Decides the mode from the hosted widget: true when there is no usable widget view,
            // false when it is shown.
            updateMusicWidget();
            // Control mode: builds MusicControl and the buttons, watches storage, configures the
            // cross-fade and starts the timer; the first tick comes after 1000 ms.
            if(mMotMusicInstalled) {
                createMusicView();
                mMusicBtn = mActivity.findViewById(R.id.btn_music);
                if (mMusicBtn != null) {
                    mMusicBtn.setOnClickListener(this);
                }
                registerExternalStorageListener();
                mMusicNextEventAnimationIn.setDuration(1500L);
                mMusicNextEventAnimationIn.setStartOffset(1500L);
                mMusicNextEventAnimationOut.setDuration(1500L);
                setMusicNextEventTimer(1000);
                updateMusicViews(View.VISIBLE);
            } else {
                // Widget mode: only the music and no-music buttons are looked up;
                // updateMusicView() then fills the bar from the song count.
                mMusicBtn = mActivity.findViewById(R.id.btn_music);
                mMusicView = mActivity.findViewById(R.id.no_music);
                if (mMusicView != null) {
                    mMusicView.setOnClickListener(this);
                }
                updateMusicView();
            }
        }
    }
    
    public boolean getMusicEnable() {
        return mFtrMusicEnable;
    }
    
    public boolean getNextEventEnable() {
        return mFtrNextEventEnable;
    }
    
    /**
     * Read when the next ANIMATION message is handled, and by updateMusicViews(); nothing is
     * redrawn at once.
     */
    public void setMusicEnable(boolean musicEnable) {
        mFtrMusicEnable = musicEnable;
    }
    
    public void setNextEventEnable(boolean nextEventEnable) {
        mFtrNextEventEnable = nextEventEnable;
    }
    
    /**
     * Only acts when music is playing, using the same service call as the pause button; with
     * mMusic null (widget mode) it does nothing.
     */
    public void stopMusicPlayback(){
        // stop music play if music is running 
        if (mMusic != null && mMusic.isMusicPlaying()) {
            mMusic.startMusicService();
        }
    }

    /**
     * Control mode refreshes the pause icon, title and shuffle icon. Widget mode counts songs
     * again, since media may have changed while paused, and rebuilds the bar.
     */
    public void resume() {
        if (mMotMusicInstalled) {
            if (mMusic.isMusicPlaying()) {
                updateMusicTitleView();
                mPauseButton.setImageResource(R.drawable.ic_pause);
            } else {
                mPauseButton.setImageResource(R.drawable.ic_musicbar_play);
            }
            setMusicShuffleButton();
        } else {
            Log.d(TAG, "getAllSongsCount(mActivity)" + getAllSongsCount(mActivity));
            updateMusicView();
        }
    }

    /**
     * Always drops the topic subscription. The receiver and timer exist only in control mode, so
     * they are released only there, and the receiver field is cleared so a later registration can
     * add a new one.
     */
    public void stop(){
        // unregister Topic
        DataModel.getInstance(mActivity).unregisterTopic(DataModel.TOPIC_NEXT_EVENT, 
                mCalendarHandler);
        
        if (mMotMusicInstalled) {
            mMusic.stopMusic();
            if (mUnmountReceiver != null) {
                mActivity.unregisterReceiver(mUnmountReceiver);
                mUnmountReceiver = null;
            }
            stopMusicNextEventTimer();
        }
    }
    
    @Override
    public void onClick(View v) {
        // touch tick
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        int id = v.getId();
        
        switch (id) {
            case R.id.btn_music:
            case R.id.no_music:
            Log.d(TAG, " ==> onClick -- btn_music");
                if (mMusic != null) {
                    // MUSIC_ANDROID2 source: open Google Music if its package is installed,
                    // otherwise the motmusic dashboard. Launch failures are only logged.
                    if (mMusic.getMusicSource() == MusicControl.MusicSource.MUSIC_ANDROID2.ordinal()) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        boolean bGoogleMusic = false;
                        try {
                            mActivity.getPackageManager().getPackageInfo(
                                    "com.google.android.music", 
                                    PackageManager.GET_ACTIVITIES);
                            bGoogleMusic = true;
                        } catch (PackageManager.NameNotFoundException e1) {
                            Log.d(TAG, "not found motmusic");
                        }

                        if (bGoogleMusic) {
                            intent.setComponent(new ComponentName("com.google.android.music",
                                    "com.android.music.activitymanagement.TopLevelActivity"));
                        } else {
                            intent.setComponent(new ComponentName("com.motorola.motmusic",
                                    "com.motorola.motmusic.DashboardActivity"));
                        }

                        try {
                            mActivity.startActivity(intent);
                        } catch(Exception e) {
                            Log.d(TAG, "exception on launching music " + e.toString());
                        }
                    } else {
                        // Other sources: replace the button with the controls, then end radio or
                        // podcast playback. Local content is left playing.
                        doMusicControlFadeIn();
                        int playbackType = mMusic.getPlayBackType();
                        if (playbackType == MusicControl.MediaPlaybackType.LOCAL_CONTENT.ordinal()) {
                        } else if (playbackType == MusicControl.MediaPlaybackType.INTERNET_RADIO.ordinal()) {
                            stopInternetRadio(playbackType);
                        } else {
                            stopPodcast(playbackType);
                        }
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("com.google.android.music",
                            "com.android.music.activitymanagement.TopLevelActivity"));
                    try {
                        mActivity.startActivity(intent);
                    } catch(Exception e) {
                        Log.d(TAG, "exception on launching music " + e.toString());
                    }
                }
                break;

            default:
                Log.d(TAG, "====onClickListener: hit default");
                break;
        }
    }

    /*
     * Update NextEventTextView
     */
    private void updateNextEventTextView(){
        // get next calendar event and update text view
        Event event = getNextCalendarEvent();
        if (event != null) {
            // All-day events show a date from DateUtils with the given flags, plus the title;
            // timed events show the start time in the user's 12/24-hour format plus the title, for
            // example "9:30 AM Standup".
            if (event.allDay) {
                int flags = DateUtils.FORMAT_UTC;
                mCalendarView.setText(DateUtils.formatDateTime(mActivity,
                       event.startMillis, flags) + " " + event.title);
            } else {
               String startTime = DateFormat.getTimeFormat(mActivity).format(event.startMillis);
               Log.d(TAG, " ==> updateNextEventTextView -- startTime :" + startTime);
               mCalendarView.setText(startTime + " " + event.title);
            }
            mCalendarNextEventTime = event.startMillis;
        } else {
            // No event: default text, and -1 so both handlers treat the event line as empty.
            mCalendarView.setText(mActivity.getResources().getString(R.string.no_calendar_default));
            mCalendarNextEventTime = -1;
        }
    }

    /*
     * Update MusicControlView
     */
    private void updateMusicControlView(int visible) {
        // GONE fades out and INVISIBLE hides at once. Any other value fades in and is applied as
        // given. If an animation fails to load, neither visibility nor the flag changes.
        if (mMusicControl != null) {
            if(View.GONE == visible){
                Animation fadeOutAnim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out_y);
                if (null != fadeOutAnim) {
                    mMusicControl.startAnimation(fadeOutAnim);
                    mMusicControl.setVisibility(View.GONE);
                    mIsMusicControlDisplayed = false;
                }
            } else if (View.INVISIBLE == visible) {
                mMusicControl.setVisibility(View.INVISIBLE);
                mIsMusicControlDisplayed = false;
            } else {
                Animation fadeInAnim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in_y);
                if (null != fadeInAnim){
                    mMusicControl.startAnimation(fadeInAnim);
                    mMusicControl.setVisibility(visible);
                    mIsMusicControlDisplayed = true;
                }
            }
        }
    }
    
    /*
     * Update the playing music title
     */
    private void updateMusicTitleView() {
        // A null title is shown as empty text; a null view or MusicControl leaves it unchanged.
        String s = "";
        if (mMusic != null && mMusicTitleView != null) {
            if (mMusic.getMusicTitle() == null) {
                s = "";
            } else {
                s = mMusic.getMusicTitle();
            }
            mMusicTitleView.setText(s);
        }
    }
    
    /*
     * Update MusicBtnView
     */
    private void updateMusicBtnView(int visible) {
        // Same three-way rule as updateMusicControlView(), applied to the layout and the music
        // button together; both must exist or nothing happens.
        if(mMusicLayout != null && mMusicBtn != null){
            if(View.GONE == visible){
                Animation fadeOutAnim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out_y);
                if(null != fadeOutAnim){
                    mMusicLayout.startAnimation(fadeOutAnim);
                    mMusicLayout.setVisibility(View.GONE);
                    mIsMusicBtnDisplayed = false;
                    mMusicBtn.setVisibility(View.GONE);
                }
            } else if(View.INVISIBLE == visible){
                mMusicLayout.setVisibility(View.INVISIBLE);
                mMusicBtn.setVisibility(View.INVISIBLE);
                mIsMusicBtnDisplayed = false;
            } else {
                Animation fadeInAnim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in_y);
                if(null != fadeInAnim){
                    mMusicLayout.startAnimation(fadeInAnim);
                    mMusicLayout.setVisibility(visible);
                    mIsMusicBtnDisplayed = true;
                    mMusicBtn.setVisibility(visible);
                }
            }
        }
    }
    
    /*
     * Set the music layout visibility
     */
    private void updateMusicLayoutView(int visible){
        if(mMusicLayout != null){
            mMusicLayout.setVisibility(visible);
        }
    }
    
    /**
     * Quick swap from button bar to controls. If the fast fade-out cannot be loaded it returns at
     * once, so the controls stay hidden as well.
     */
    private void doMusicControlFadeIn() {
        if (mMusicLayout != null && mMusicBtn != null) {
            Animation fadeOutAnim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out_fast);
            if (null == fadeOutAnim) {
                return;
            }
            mMusicLayout.startAnimation(fadeOutAnim);
            mMusicLayout.setVisibility(View.GONE);
            mMusicBtn.setVisibility(View.GONE);
            mIsMusicBtnDisplayed = false;
        }
        
        if (mMusicControl != null) {
            Animation fadeInAnim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in_fast);
            if (null != fadeInAnim) {
                mMusicControl.startAnimation(fadeInAnim);
                mMusicControl.setVisibility(View.VISIBLE);
                mIsMusicControlDisplayed = true;
            }
        }
    }

    /**
     * Control mode only. Music feature on: controls while a titled track plays, otherwise the
     * button, each hidden before the other appears. Feature off: both are hidden.
     */
    public void updateMusicViews(int visible) {
        if (mMotMusicInstalled) {
            if (mFtrMusicEnable) {
                mIsMusicRunning = mMusic.isMusicPlaying();
                if ( mIsMusicRunning &&
                     mMusic.getMusicTitle() != null) {
                   if(mIsMusicBtnDisplayed){
                       updateMusicBtnView(View.GONE);
                   }
                   updateMusicControlView(visible);
                } else {
                   if(mIsMusicControlDisplayed){
                       updateMusicControlView(View.GONE);
                   }
                   updateMusicBtnView(visible);
                }
            } else {
                if(mIsMusicControlDisplayed){
                   updateMusicControlView(View.GONE);
                }
                updateMusicBtnView(View.GONE);
            }
        }
    }
    
    // datamodel related API
    /*
     * Get the next calendar event from data model
     */
    public Event getNextCalendarEvent() {
        // Delegates to the data model; null means no upcoming event, which
        // updateNextEventTextView() maps to -1.
        return DataModel.getInstance(mActivity).getNextCalendarEvent();
    }


    /*
     * Create the music view
     */
    private void createMusicView() {
        // Volume keys then adjust the music stream while this activity is in front.
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // MusicControl gets mMusicHandler, so messages it sends are handled by the switch above.
        mMusic = new MusicControl(mActivity, mMusicHandler);
        mShuffleButton = mActivity.findViewById(R.id.music_repeat);
        mShuffleButton.setOnClickListener(mMusicRepeatListener);
        mShuffleButton.setOnLongClickListener(mMusicLongClickListener);
        mPrevButton = mActivity.findViewById(R.id.music_prev);
        mPrevButton.setOnClickListener(mPrevListener);
        // Each transport button gets a click listener for one step and a repeat listener for
        // holds, given 260 with the listener.
        mPrevButton.setRepeatListener(mRewListener, 260);
        mPauseButton = mActivity.findViewById(R.id.music_pause);
        mPauseButton.requestFocus();
        mPauseButton.setOnClickListener(mPauseListener);
        mPauseButton.setOnLongClickListener(mMusicLongClickListener);
        mNextButton = mActivity.findViewById(R.id.music_next);
        mNextButton.setOnClickListener(mNextListener);
        mNextButton.setRepeatListener(mFfwdListener, 260);
        mListButton = mActivity.findViewById(R.id.music_list);
        mListButton.setOnClickListener(mListListener);
        mListButton.setOnLongClickListener(mMusicLongClickListener);
        
        mMusicTitleView = mActivity.findViewById(R.id.playing_music_title);
        
        // The title is only filled here when playing; otherwise it stays empty until a PLAYING
        // message or showMusic().
        if (mMusic.isMusicPlaying()) {
            updateMusicTitleView();
        }
        setMusicShuffleButton();
    }
    
    private void showMusic() {
        // Called after each transport action. The rotation is stopped and the event line cleared
        // so the song title shows at once, then restarted with an 8000 ms first delay so the title
        // stays a full period before alternation resumes.
        stopMusicNextEventTimer();
        mCalendarView.clearAnimation();
        mCalendarView.setVisibility(View.INVISIBLE);
        mMusicTitleView.setVisibility(View.VISIBLE);
        updateMusicTitleView();
        setMusicNextEventTimer(8000);
    }
    
    private boolean isMediaAvailable() {
        // Shows the no-music toast as a side effect when MusicControl reports no media, so guards
        // need no message of their own.
        boolean avl = mMusic.isMediaAvailable();
        if (!avl) {
            showToast(R.string.error_no_music_files);
        }
        
        return avl;
    }
        
    private void showToast(int resid) {
        // One Toast is created lazily and reused, so repeated taps change its text instead of
        // stacking new toasts.
        if (mToast == null) {
            mToast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
        }
        mToast.setText(resid);
        mToast.show();
    }
    
    private void doMusicNextEventTrans() {
        // Clearing running animations first stops a late fade from a previous tick overriding the
        // new swap.
        mCalendarView.clearAnimation();
        mMusicTitleView.clearAnimation();
        Log.v("doMusicNextEventTrans:", mCalendarView.getText() + "");
        Log.v("doMusicNextEventTrans:", mCalendarView.getVisibility() + "");
        // Swaps whichever line is showing: visible event → title fades in and event hides;
        // otherwise event fades in and title becomes GONE.
        if (mCalendarView.getVisibility() == View.VISIBLE) {
            mMusicTitleView.startAnimation(mMusicNextEventAnimationIn);
            mMusicTitleView.setVisibility(View.VISIBLE);
            mCalendarView.startAnimation(mMusicNextEventAnimationOut);
            mCalendarView.setVisibility(View.INVISIBLE);
        } else {
            mCalendarView.startAnimation(mMusicNextEventAnimationIn);
            mCalendarView.setVisibility(View.VISIBLE);
            mMusicTitleView.startAnimation(mMusicNextEventAnimationOut);
            mMusicTitleView.setVisibility(View.GONE);
        }
    }
    
    private void setMusicNextEventTimer(int waiting) {
        // An earlier timer is cancelled first so only one rotation posts messages.
        if (mMusicNextEventTimer != null) {
            mMusicNextEventTimer.cancel();
        }
        
        mTimerTask = new TimerTask() {
            public void run() {
                // Runs on the Timer thread, so it only posts to the handler; pending ANIMATION
                // messages are removed first so late ticks do not stack up.
                Message msg = mMusicHandler.obtainMessage(ANIMATION);
                mMusicHandler.removeMessages(ANIMATION);
                msg.what = ANIMATION;
                mMusicHandler.sendMessageDelayed(msg, 1);
            }
        };
        mMusicNextEventTimer = new Timer();
        // With waiting 1000 the first tick comes at 1 s, then 9 s, 17 s; with 8000 at 8 s, 16 s,
        // and so on.
        mMusicNextEventTimer.scheduleAtFixedRate(mTimerTask, waiting, 8000);
    }

    private void stopMusicNextEventTimer() {
        if (mMusicNextEventTimer != null) {
            mMusicNextEventTimer.cancel();

            mTimerTask = null;
            mMusicNextEventTimer = null;
        }
    }

    private void setMusicShuffleButton() {
        // Syncs the icon from MusicControl's mode and writes the mode back as 0 or 1. A mode of 2,
        // say, shows the on icon and is stored as 1.
        if (mMusic.getMusicSource() == MusicControl.MusicSource.MUSIC_CMP2.ordinal()
                || mMusic.getMusicSource() == MusicControl.MusicSource.MUSIC_TW.ordinal()) {
            // shuffle button state is left unchanged for cmp2 and tw
        } else {
            int mode = mMusic.getShuffleMode();

            if (mode == MusicControl.SHUFFLE_NONE) {
                mShuffleButton.setImageResource(R.drawable.ic_shuffle);
                mMusic.setShuffleMode(MusicControl.SHUFFLE_NONE);
            } else {
                mShuffleButton.setImageResource(R.drawable.ic_shuffle_on);
                mMusic.setShuffleMode(MusicControl.SHUFFLE_NORMAL);
            }
        }
    }

    public void registerExternalStorageListener() {
        // The null check keeps a second call from registering another receiver; stop() clears the
        // field after unregistering.
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = null;
                    
                    if (intent != null) {
                        action = intent.getAction();
                        if (action != null) {
                            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                                if (DEBUG) Log.d(TAG, "Intent.ACTION_MEDIA_EJECT");
                                // After eject or mount the pause button shows play, since playback
                                // state is unknown; bad removal and unmount are only logged.
                                mPauseButton.setImageResource(R.drawable.ic_musicbar_play);
                            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                                if (DEBUG) Log.d(TAG, "Intent.ACTION_MEDIA_MOUNTED");
                                mPauseButton.setImageResource(R.drawable.ic_musicbar_play);
                            } else if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                                if (DEBUG) Log.d(TAG, "Intent.ACTION_MEDIA_BAD_REMOVAL");
                            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                                if (DEBUG) Log.d(TAG, "Intent.ACTION_MEDIA_UNMOUNTED");
                            }
                        }
                    }
                }
            };
     
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry a file: data URI, and a filter matches data-bearing intents
            // only if it lists their scheme, so without this none would arrive.
            iFilter.addDataScheme("file");
            mActivity.registerReceiver(mUnmountReceiver, iFilter);
        }
    }
    
    private void stopInternetRadio(int playbackType) {
        // Only internet radio is stopped, by broadcasting IR_STOP; other types do nothing here.
        if (playbackType == MusicControl.MediaPlaybackType.INTERNET_RADIO.ordinal()) {
            Intent intent = new Intent();
            intent.setAction(IR_STOP);
            mActivity.sendBroadcast(intent);
        }
    }
    
    private void stopPodcast(int playbackType) {
        // Local and remote podcasts are stopped with the same service call the pause button uses;
        // other types are ignored.
        if (playbackType == MusicControl.MediaPlaybackType.PODCAST_AUDIO_LOCAL.ordinal()
                || playbackType == MusicControl.MediaPlaybackType.PODCAST_AUDIO_REMOTE.ordinal()) {
            mMusic.startMusicService();
        }
    }
    
    /*
     * Set playback type as local content.
     */
    private void ensureLocalContentPlayBackType() {
        // Writes only when the type differs, so local content stays as it is.
        int playbackType = mMusic.getPlayBackType();
        if (playbackType != MusicControl.MediaPlaybackType.LOCAL_CONTENT.ordinal()) {
            mMusic.setPlayBackType(MusicControl.MediaPlaybackType.LOCAL_CONTENT.ordinal());
        }
    }    
    
    public void updateMusicWidget() {
        // With no host view, or one without children, control mode is chosen.
        if (mHostView == null || mHostView.getChildCount() == 0) {
            mMotMusicInstalled = true;
        } else {
            View view = mHostView.getChildAt(0);
            try {               
                Log.d(TAG, " view is " + view.toString());
                // A first child that is a LinearLayout has its background cleared and selects
                // widget mode. Any other view type fails the cast and selects control mode.
                View l = (LinearLayout) view;
                l.setBackgroundResource(0);
                mMotMusicInstalled = false;
            } catch (Exception e) {
                mMotMusicInstalled = true;
            }
        }
    }
    
    private long getAllSongsCount(Context context) {
        long size = 0;
        Cursor c = null;
        try {
            // Asks MediaStore for a single count(_id) over external audio marked as music, so the
            // cursor holds one row: 42 music tracks give 42.
            c = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                        "count(" + MediaStore.Audio.Media._ID + ")"
                    }, MediaStore.Audio.Media.IS_MUSIC + "=1", null,
                    null);
            if (null != c) {
                c.moveToFirst();
            }
            
            // A null cursor counts as zero songs; the finally block closes the cursor even if
            // reading it throws.
            size = (null == c) ? 0 : c.getInt(0);
        } finally {
            if (null != c) {
                c.close();
            }
        }

        return size;
    }
    private void updateMusicView() {
        // Zero songs: the bar is emptied, the music button hidden and the no-music button shown.
        // Its clicks go to onClick(), which opens a music app.
        if (getAllSongsCount(mActivity) == 0) {
           mMusicLayout.removeAllViews();
           mMusicBtn.setVisibility(View.INVISIBLE);
           mMusicView.setVisibility(View.VISIBLE);
        } else {
           // Emptying the bar first also detaches mHostView if an earlier call added it, so
           // resume() can add it again without it having two parents.
           mMusicLayout.removeAllViews();

           // This params object belongs to mMusicLayout itself, so setting MATCH_PARENT also
           // resizes the layout within its parent, and the widget fills it.
           ViewGroup.LayoutParams lp = mMusicLayout.getLayoutParams();
           lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
           lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

           mMusicLayout.addView(mHostView, lp);
           mMusicBtn.setVisibility(View.INVISIBLE);
           mMusicView.setVisibility(View.INVISIBLE);
        }
    }
}
