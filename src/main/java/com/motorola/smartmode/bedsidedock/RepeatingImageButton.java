package com.motorola.smartmode.bedsidedock;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that, while held after a long press, calls its RepeatListener every interval
 * with the time held and a growing repeat count, and once more with a count of -1 on release.
 * A short tap stays an ordinary click.
 */
public class RepeatingImageButton extends ImageButton {

    private long mStartTime;
    private int mRepeatCount;
    private RepeatListener mListener;
    private long mInterval;

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
    }

    /**
     * Sets the listener called while the button is held, and the time in ms between calls.
     */
    public void setRepeatListener(RepeatListener l, long interval) {
        mListener = l;
        mInterval = interval;
    }

    @Override
    public boolean performLongClick() {
        mStartTime = SystemClock.elapsedRealtime();
        mRepeatCount = 0;
        post(mRepeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // the held button is let go: one last call with -1 ends the repeat
            removeCallbacks(mRepeater);
            if (mStartTime != 0) {
                doRepeat(true);
                mStartTime = 0;
            }
        }
        return super.onTouchEvent(event);
    }

    private Runnable mRepeater = new Runnable() {
        public void run() {
            doRepeat(false);
            if (isPressed()) {
                postDelayed(this, mInterval);
            }
        }
    };

    private void doRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (mListener != null) {
            mListener.onRepeat(this, now - mStartTime, last ? -1 : mRepeatCount++);
        }
    }

    public interface RepeatListener {
        /**
         * @param v the button held
         * @param howlong the time in ms it has been held
         * @param repcount 0 on the first call, then 1, 2...; -1 once it is let go
         */
        void onRepeat(View v, long howlong, int repcount);
    }
}
