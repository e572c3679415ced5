package com.motorola.smartmode.weather.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place: a long press picks a row up, moving reports
 * each row passed with DragListener.drag(from, to), and lifting the finger calls
 * DropListener.drop(from, to) with the row picked up and the row it was let go over.
 */
public class TouchInterceptor extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    private DragListener mDragListener;
    private DropListener mDropListener;
    /** Row picked up, or INVALID_POSITION when no drag is going on. */
    private int mSrcDragPos = INVALID_POSITION;
    /** Row the dragged item is over now. */
    private int mDragPos = INVALID_POSITION;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mSrcDragPos = position;
                mDragPos = position;
                return true;
            }
        });
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mSrcDragPos == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        final int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pos != INVALID_POSITION && pos != mDragPos) {
                    if (mDragListener != null) {
                        mDragListener.drag(mDragPos, pos);
                    }
                    mDragPos = pos;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pos != INVALID_POSITION) {
                    mDragPos = pos;
                }
                if (mDropListener != null) {
                    mDropListener.drop(mSrcDragPos, mDragPos);
                }
                mSrcDragPos = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_CANCEL:
                mSrcDragPos = INVALID_POSITION;
                break;
        }
        return true;
    }
}
