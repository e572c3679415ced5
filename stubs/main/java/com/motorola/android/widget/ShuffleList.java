/*
 * Stand-in for com.motorola.android.widget.ShuffleList, a list widget of the vendor's platform that
 * no registry serves. Written from WeatherSettingsActivity's use of it: a vertical list of text
 * rows; in edit mode each row has a handle to drag it to another place and a delete button, and
 * the OnShuffleListener hears of moves, deletes and clicks. With no rows it shows the empty-list
 * label.
 */
package com.motorola.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShuffleList extends LinearLayout {

    public interface OnShuffleListener {
        /** A row was dragged from fromIndex to toIndex. */
        boolean onShuffleDone(ShuffleList from, int fromIndex, int toIndex);

        /**
         * The delete button of a row was pressed; ad asks the user and removes the row. Returning
         * true means the listener handles the delete itself and ad is not shown.
         */
        boolean onDeleteStart(ShuffleList from, int index, AlertDialog ad);

        /** The row at index was removed through ad. */
        boolean onDeleteDone(ShuffleList from, int index);

        boolean onClicked(ShuffleList from, int index);
    }

    private OnShuffleListener mListener;
    private View mSuperParent;
    private String mEmptyListLabel;
    private boolean mEditMode;
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDragStartY;

    public ShuffleList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (48 * density));
        mLabelPaint.setTextSize(16 * density);
        mLabelPaint.setColor(Color.GRAY);
    }

    public void setShuffleListener(OnShuffleListener listener) {
        mListener = listener;
    }

    /** The scrolling view around the list; it is kept from scrolling while a row is dragged. */
    public void setSuperParent(View superParent) {
        mSuperParent = superParent;
    }

    public void setEmptyListLabel(String label) {
        mEmptyListLabel = label;
        invalidate();
    }

    public void appendRow(String text) {
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView handle = new TextView(getContext());
        handle.setText("\u2261");
        handle.setTextSize(24);
        handle.setPadding(24, 0, 24, 0);
        handle.setOnTouchListener(mDragListener);
        row.addView(handle);

        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(18);
        row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ImageButton delete = new ImageButton(getContext());
        delete.setImageResource(android.R.drawable.ic_menu_delete);
        delete.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                deleteRow(indexOfChild(row));
            }
        });
        row.addView(delete);

        row.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClicked(ShuffleList.this, indexOfChild(row));
                }
            }
        });
        showEditControls(row);
        addView(row);
    }

    /** Shows the handles and delete buttons; the list must have rows. */
    public void enterEditMode() {
        if (getChildCount() == 0) {
            throw new IllegalStateException("ShuffleList is empty");
        }
        mEditMode = true;
        for (int i = 0; i < getChildCount(); i++) {
            showEditControls(getChildAt(i));
        }
    }

    private void showEditControls(View row) {
        ViewGroup group = (ViewGroup) row;
        int visibility = mEditMode ? VISIBLE : GONE;
        group.getChildAt(0).setVisibility(visibility);
        group.getChildAt(2).setVisibility(visibility);
    }

    private void deleteRow(final int index) {
        CharSequence text = ((TextView) ((ViewGroup) getChildAt(index)).getChildAt(1)).getText();
        AlertDialog ad = new AlertDialog.Builder(getContext())
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeViewAt(index);
                        if (mListener != null) {
                            mListener.onDeleteDone(ShuffleList.this, index);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        if (mListener == null || !mListener.onDeleteStart(this, index, ad)) {
            ad.show();
        }
    }

    /** Drags a row by its handle; on release the row moves to the place it was dropped on. */
    private final OnTouchListener mDragListener = new OnTouchListener() {
        public boolean onTouch(View handle, MotionEvent event) {
            View row = (View) handle.getParent();
            float y = event.getY() + handle.getTop() + row.getTop() + row.getTranslationY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDragStartY = y;
                    if (mSuperParent instanceof ViewGroup) {
                        ((ViewGroup) mSuperParent).requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    row.setTranslationY(y - mDragStartY);
                    break;
                case MotionEvent.ACTION_UP:
                    row.setTranslationY(0);
                    int from = indexOfChild(row);
                    int to = getChildCount() - 1;
                    while (to > 0 && y < getChildAt(to).getTop()) {
                        to--;
                    }
                    if (to != from) {
                        removeViewAt(from);
                        addView(row, to);
                        if (mListener != null) {
                            mListener.onShuffleDone(ShuffleList.this, from, to);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    row.setTranslationY(0);
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getChildCount() == 0 && mEmptyListLabel != null) {
            canvas.drawText(mEmptyListLabel, getPaddingLeft(),
                    (getHeight() - mLabelPaint.ascent() - mLabelPaint.descent()) / 2, mLabelPaint);
        }
    }
}
