/*
 * Shows a day-by-day agenda in a ViewPager backed by three list views that onCreate inflates and
 * hands to CalendarManager. The adapter reports 100 pages but maps each position onto one of the
 * three views with position modulo 3, so the pages reuse the same views while CalendarManager
 * switches their content by day offset. Page swipes, the back, today and forward buttons, and a
 * restored page all call switchAgendaListView and then move the pager. The current page is kept in
 * a static field and written to the saved instance state.
 */
package com.motorola.smartmode.speakerphonedock;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.CalendarManager;
import com.motorola.smartmode.common.DeskDock;

import java.util.ArrayList;
import java.util.List;

public class OfficeAgendaFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "OfficeAgendaFragment";

    private static final String CURRENT_PAGE_BUNDLE_KEY = "AgendaCurrentPage";

    private View mMainView;

    private CalendarManager mCalendarManager;

    private DeskDock mDockActivity;

    DockAgendaPagerAdapter mAgendaAdapter;

    ViewPager mAgendaPager;

    /**
     * Static, so each onCreate replaces it and the static adapter class reads it; pages must not
     * be instantiated before onCreate has filled it.
     */
    private static List<View> mAgendaViews;

    /**
     * Number of pages the pager reports, giving positions 0 to 99.
     */
    private static int AGENDA_PAGER_MAX_ITEMS = 100;

    public static class DockAgendaPagerAdapter extends PagerAdapter {

        public DockAgendaPagerAdapter(Fragment fragment) {
            super();
        }

        @Override
        public int getCount() {
            return AGENDA_PAGER_MAX_ITEMS;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the view itself as the
            // page key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d(TAG, "instantiateItem() start.  old position=" + position);
            // Folds positions past the third onto the three views, so position 7 maps to 1, and
            // counts each fold in mCount.
            if (position >= 3) {
                position = position % 3;
                mCount++;
            }
            Log.d(TAG, "instantiateItem().  new position=" + position + ", mCount=" + mCount);
            // addView throws when the view already has a parent, as it does when a folded position
            // reuses an attached view; the exception is ignored and the same view is returned.
            try {
                ((ViewPager) container).addView(mAgendaViews.get(position));
            } catch (Exception e) {

            }

            return mAgendaViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only folds the position and removes no view, so the three shared views stay in the
            // pager.
            if (position >= 3) {
                position = position % 3;
            }
        }
    }

    /**
     * Static, so the last selected page also carries over to a new fragment instance in the same
     * process.
     */
    private static int mCurrentPage = 0;

    private static int mCount = 3;

    private class AgendaPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        public AgendaPageChangeListener() {

        }

        @Override
        public void onPageSelected(int position) {
            // The pager position is passed on unchanged as the day offset for the agenda list.
            mCurrentPage = position;
            mCalendarManager.switchAgendaListView(position);
            Log.d(TAG, "onPageSelected(), mCurrentPage=" + mCurrentPage + ", position=" + position);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "onCreate()");

        // The host activity must be a DeskDock, because the CalendarManager is taken from it.
        mDockActivity = (DeskDock) getActivity();
        mCalendarManager = mDockActivity.mCalendarManager;

        if (icicle != null) {
            mCurrentPage = icicle.getInt(CURRENT_PAGE_BUNDLE_KEY, 0);
        }

        mCalendarManager.registerSpecifiedTopic(mCurrentPage);

        LayoutInflater inflater = mDockActivity.getLayoutInflater();
        mAgendaViews = new ArrayList<View>();
        for (int i = 0; i < 3; i++) {
            // Inflated without a parent; the adapter attaches these views to the pager later.
            View agendaView = inflater.inflate(R.layout.oa_calendar_listview, null);
            mAgendaViews.add(agendaView);
        }
        mCalendarManager.initAgendaListViews(mAgendaViews);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() start");

        mMainView = inflater.inflate(R.layout.office_agenda_fragment, container, false);
        mAgendaPager = mMainView.findViewById(R.id.agenda_pager);

        mAgendaPager.setOnPageChangeListener(new AgendaPageChangeListener());
        mAgendaAdapter = new DockAgendaPagerAdapter(this);
        mAgendaPager.setAdapter(mAgendaAdapter);
        mDockActivity.mCalendarManager.setAgendaViews(mMainView, this);

        return mMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated(), mCurrentPage=" + mCurrentPage);
        // Page 0 needs no switch. Only a restored later page is switched to once the view exists,
        // and the pager turns to it too.
        if (mCurrentPage > 0) {
            mCalendarManager.switchAgendaListView(mCurrentPage);
            mAgendaPager.setCurrentItem(mCurrentPage);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_button:
                // Steps back only while the shown day is after today, then moves the pager to
                // mDayAfterToday as it stands after the switch call.
                if (mCalendarManager.mDayAfterToday > 0) {
                    Log.d(TAG, "onClick(). date_back");
                    mCalendarManager.switchAgendaListView(mCalendarManager.mDayAfterToday - 1);
                    mAgendaPager.setCurrentItem(mCalendarManager.mDayAfterToday);
                }
                break;

            case R.id.today_button:
                Log.d(TAG, "onClick(). agenda_today");
                mCalendarManager.switchAgendaListView(0);
                mAgendaPager.setCurrentItem(0);
                break;

            case R.id.forward_button:
                Log.d(TAG, "onClick(). date_forward");
                mCalendarManager.switchAgendaListView(mCalendarManager.mDayAfterToday + 1);
                mAgendaPager.setCurrentItem(mCalendarManager.mDayAfterToday);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState() start.");
        super.onSaveInstanceState(outState);
        // Page 0 is not written, and onCreate reads the missing key as 0, which gives the same
        // result.
        if (mCurrentPage > 0) {
            outState.putInt(CURRENT_PAGE_BUNDLE_KEY, mCurrentPage);
        }
    }

}
