/*
 * Loads calendar events from DataModel, shows them as a one-line next-event summary and as a paged
 * day-by-day agenda, and opens the calendar app when the user taps. The flow runs as follows.
 * start subscribes the handler to next-event updates. registerSpecifiedTopic asks DataModel for a
 * 10-day window that begins at a multiple of 7 days and subscribes to window updates. When
 * DataModel posts either topic, the handler redraws the next-event text, or re-reads the window
 * into mMultipleDaysEvents and redraws the current page. switchAgendaListView picks one day,
 * filters that day's events out of the cached window, fills the shared adapter and updates the
 * date title and arrows. setAgendaViews and initAgendaListViews (with at least one page) must run
 * before any page is switched, because that path dereferences their fields and divides by the page
 * count.
 */
package com.motorola.smartmode.common;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.datamodel.DataModel;
import com.motorola.smartmode.providers.Event;
import com.motorola.smartmode.speakerphonedock.OfficeAgendaFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * CalendarManager class provide Calendar's event related features
 */

public class CalendarManager implements ListView.OnItemClickListener {

    /**
     * Used for DataModel lookups, resources, date formatting, inflating rows and starting
     * activities.
     */
    private Context mContext;
    /**
     * msg.what selects which part to redraw, and any other topic value is ignored. The no-argument
     * Handler is bound to the Looper of the thread that constructs this manager, so the redraws
     * run on that thread.
     */
    private Handler mCalendarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DataModel.TOPIC_NEXT_EVENT) {
                Log.d("CalendarManager", "mCalendarHandler.handleMessage(): TOPIC_CALENDAR_NEXT_EVENT");
                updateNextEventTextView();
            } else if (msg.what == DataModel.TOPIC_SPECIFIED_DAYS) {
                Log.d("CalendarManager", " ==> mCalendarHandler.handleMessage(): TOPIC_CALENDAR_SPECIFIED_DAYS_EVENTS");
                refreshAgendaViews();
            }
        }
    };

    /**
     * Cleared and replaced each time the specified-days topic fires, and null until then; while it
     * is null, every single-day lookup yields null.
     */
    private ArrayList<Event> mMultipleDaysEvents; // full events from eventsStartDay to (eventsStartDay+eventsDays)
    /**
     * The agenda page being shown, counted in days from today with 0 meaning today; it is written
     * by registerSpecifiedTopic, initAgendaListViews and switchAgendaListView.
     */
    public int mDayAfterToday;
    /**
     * The 7-day block the loaded window starts in, equal to mDayAfterToday / 7 when the window was
     * requested; for example, day 9 gives cycle 1 and a window starting at day 7.
     */
    private int mCycleIndex;

    // for office application
    public OfficeAgendaFragment mAgendaFragment;
    private TextView mNextEventTextView;
    private TextView mAgendaTitleView;
    private TextView mAgendaTodayView;
    private ImageButton mAgendaForwardView;
    private ImageButton mAgendaBackView;
    /**
     * Page views in order; a day is shown on page day % mAgendaListNum.
     */
    private List<View> mAgendaViews;
    /**
     * Holds the list view of each page, in the same order as mAgendaViews.
     */
    private List<ListView> mAgendaListViews;
    private int mAgendaListNum;
    /**
     * Shared by every list view; it is created on the first day that has events and refilled for
     * each later day.
     */
    private AgendaEventAdapter mAgendaEventAdapter;

    /**
     * Renders one event per row as a title line and a detail line holding the time range or "All
     * day", plus the location when one is set.
     */
    public static class AgendaEventAdapter extends ArrayAdapter<Event> {
        private LayoutInflater mInflater;

        /**
         * The resource id 0 is never used, because getView inflates its own layout. With a null
         * context no inflater exists, so getView can only return the recycled view it was given.
         */
        public AgendaEventAdapter(Context context, ArrayList<Event> todayEvents) {
            super(context, 0, todayEvents);
            if (context != null) {
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Check if an existing view is being reused, otherwise inflate the view
            Event event = getItem(position);
            Log.d("CalendarManager", "getView(),  position=" + position + ", parent=" + parent);
            // Recycled rows are refilled in place, and a new row is inflated only when none is
            // offered.
            if (convertView == null && mInflater != null) {
                Log.d("CalendarManager", "getView(),  convertView is null, inflate.");
                convertView = mInflater.inflate(R.layout.agenda_list_item, parent, false);
            }

            // Populate the data into the template view using the data object
            if (event != null && convertView != null) {
                View agendaBarLayout = convertView.findViewById(R.id.agenda_bar_layout);
                TextView eventDetailView = convertView.findViewById(
                        R.id.calendar_event_detail);
                TextView eventTitleView = convertView.findViewById(R.id.calendar_event_name);

                if (eventDetailView != null && eventTitleView != null) {
                    // String concatenation makes a null title display as the text "null" instead
                    // of throwing.
                    String eventTitle = "" + event.title;
                    String eventDetail = "";

                    if (event.allDay) {
                        eventDetail = "All day";
                    } else {
                        final int flags = DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_NO_YEAR;
                        StringBuilder sb = new StringBuilder(50);
                        // Each row gets a fresh builder, because formatDateRange appends to the
                        // Formatter it is given and a shared builder would keep earlier rows'
                        // text.
                        Formatter f = new Formatter(sb, Locale.getDefault());
                        eventDetail = "" + DateUtils.formatDateRange(getContext(), f,
                                event.startMillis, event.endMillis, flags, null);
                    }
                    // A non-empty location is appended after a semicolon, for example "All day;
                    // Room 4".
                    if (event.location != null && ! event.location.equals(""))
                        eventDetail = eventDetail + "; " + event.location;
                    Log.d("CalendarManager", "eventDetail=" + eventDetail + ", eventTitle=" + eventTitle);
                    eventDetailView.setText(eventDetail);
                    eventTitleView.setText(eventTitle);
                }
            }
            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Only keeps the context; no topic is subscribed until start or registerSpecifiedTopic runs.
     */
    public CalendarManager(Context context) {
        mContext =  context;
    }

    public void start() {
        Log.d("CalendarManager", "CalendarManager start(). ");
        // Only the next-event topic is registered here; the specified-days topic is registered by
        // registerSpecifiedTopic.
        DataModel.getInstance(mContext).registerTopic(DataModel.TOPIC_NEXT_EVENT, mCalendarHandler, null);
    }

    public void stop() {
        Log.d("CalendarManager", "CalendarManager stop(). ");
        // The specified-days topic may never have been registered, so a failure to unregister is
        // logged and ignored.
        try {
            DataModel.getInstance(mContext).unregisterTopic(DataModel.TOPIC_NEXT_EVENT, mCalendarHandler);
            DataModel.getInstance(mContext).unregisterTopic(DataModel.TOPIC_SPECIFIED_DAYS, mCalendarHandler);
        } catch (Exception e) {
            Log.d("CalendarManager", "stop() catch unregistered case.");
        }
    }

    /**
     * Rounds the requested day down to its 7-day cycle and loads 10 days from there, so the window
     * covers the whole cycle plus 3 days. For example, day 9 gives cycle 1, a start of day 7 and
     * days 7 through 16.
     */
    public void registerSpecifiedTopic(int dayAfterToday) {
        mDayAfterToday = dayAfterToday;
        mCycleIndex = mDayAfterToday / 7;
        int eventsStartDay = mCycleIndex * 7;
        DataModel.getInstance(mContext).setSpecifiedDays(eventsStartDay, 10);
        DataModel.getInstance(mContext).registerTopic(
                DataModel.TOPIC_SPECIFIED_DAYS, mCalendarHandler, null);
        Log.d("CalendarManager","registerSpecifiedTopic(). mDayAfterToday=" + mDayAfterToday
                + ", mCycleIndex=" + mCycleIndex);
    }

    public static String formatCurrentDate(Context context) {
        return formatDate(context, 0);
    }

    /**
     * The offset is applied to the current instant rather than to midnight, and the output holds
     * the weekday and the abbreviated month and day without the year, in the device locale.
     */
    public static String formatDate(Context context, int dayAfterToday) {
        final int flags = DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_NO_YEAR
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_MONTH;
        // DAY_IN_MILLIS is a long, which keeps the offset from overflowing int: 99 days is
        // 8,553,600,000 ms. The offset is added to the current time in whole 24-hour steps.
        long dateMillis = System.currentTimeMillis() + dayAfterToday * DateUtils.DAY_IN_MILLIS;
        return DateUtils.formatDateTime(context, dateMillis, flags);
    }

    public void setNextEventView(TextView view) {
        mNextEventTextView = view;
        // The next event may have been loaded before the view existed.
        updateNextEventTextView();
    }

    /**
     * Both arrows start unclickable and are enabled later by updateDayIndicatorView. All three
     * buttons report clicks to the fragment, and the title starts as today's date in upper case.
     */
    public void setAgendaViews(View mainView, OfficeAgendaFragment agendaFragment) {
        Log.d("CalendarManager", "setAgendaViews()");
        mAgendaTitleView = mainView.findViewById(R.id.calendar_event_name);
        mAgendaTodayView = mainView.findViewById(R.id.today_button);
        mAgendaBackView = mainView.findViewById(R.id.back_button);
        mAgendaForwardView = mainView.findViewById(R.id.forward_button);
        mAgendaFragment = agendaFragment;

        String date_today = formatCurrentDate(mContext);
        mAgendaTitleView.setText(date_today.toUpperCase());
        mAgendaBackView.setOnClickListener(mAgendaFragment);
        mAgendaBackView.setClickable(false);

        mAgendaForwardView.setOnClickListener(mAgendaFragment);
        mAgendaForwardView.setClickable(false);
        mAgendaTodayView.setOnClickListener(mAgendaFragment);
    }

    /**
     * Resets the page to today and records each page's list view in page order. Item clicks in
     * every list arrive at onItemClick, and each page's no-event view opens the calendar app.
     * Every page view must contain both the list and the no-event view.
     */
    public void initAgendaListViews(List<View> views) {
        mAgendaViews = views;
        mAgendaListNum = mAgendaViews.size();
        mDayAfterToday = 0;
        mAgendaListViews = new ArrayList<ListView>();
        // init multiple listviews
        for (int i=0; i < mAgendaViews.size(); i++) {
            ListView listView = mAgendaViews.get(i).findViewById(R.id.agenda_date_layout_list);
            Log.d("CalendarManager", "initAgendaListViews() listView" + i + "=" + listView);
            mAgendaListViews.add(listView);
            mAgendaListViews.get(i).setOnItemClickListener(this);
            View noEventView = mAgendaViews.get(i).findViewById(R.id.no_event);
            noEventView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CalendarManager", "noEventView.onClick().");
                    startCalendarEvent(mContext);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("CalendarManager", "onItemClick(), position=" + position + ", id=" + id);
        Event evt =  (Event) parent.getAdapter().getItem(position);
        startCalendarEvent(mContext, evt.id);
    }

    public ArrayList<Event> getSpecifiedDaysEvent() {
        return DataModel.getInstance(mContext).getSpecifiedDaysEvents();
    }

    /**
     * Reads the current mDayAfterToday and sends DataModel a load request for 10 days from the
     * cycle start. mCycleIndex is updated straight away, so repeated calls within the same cycle
     * do not send a new request while the events are still loading.
     */
    public void resetSpecifiedDaysEvents() {
        int cycleIndex = mDayAfterToday / 7;
        // Reloads only when the day moves into another 7-day cycle. Day 13 stays in cycle 1 and
        // reloads nothing; day 14 reloads from day 14. The new events arrive later through the
        // specified-days topic.
        if (cycleIndex != mCycleIndex) {
            int eventsStartDay = cycleIndex * 7;
            Log.d("CalendarManager","resetSpecifiedDaysEvents() mDayAfterToday=" + mDayAfterToday
                    + ", cycleIndex=" + cycleIndex + ", startDay=" + eventsStartDay);
            Intent intent = new Intent("com.motorola.smartmode.datamodel.LOAD_SPECIFIC_EVENTS");
            intent.putExtra("eventsStartDay", eventsStartDay);
            intent.putExtra("eventsDays", 10);
            DataModel.getInstance(mContext).reloadSpecificDaysEvent(intent);
            mCycleIndex = cycleIndex;
        }
    }

    /**
     * Filters the cached window, which may still hold the previous cycle's events right after a
     * reload request; the page is redrawn once the new window arrives. Returns null when nothing
     * matches.
     */
    public ArrayList<Event> getSingleDayEvents(int daysAfterToday) {
        Log.d("CalendarManager", "getSingleDayEvents(), daysAfterToday=" + daysAfterToday);
        resetSpecifiedDaysEvents();

        // Adding to DAY_OF_YEAR rolls into the next year, so an offset that crosses 31 December
        // still gives the right date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_YEAR, daysAfterToday);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startMillis = calendar.getTimeInMillis();
        // The window runs from local midnight through the last millisecond before the next
        // local midnight.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        long endMillis = calendar.getTimeInMillis() - 1;
        // For today the window starts at the current time, so timed events that have already ended
        // are left out, while all-day events still match because only the day of startMillis is
        // compared.
        if (daysAfterToday == 0)
            startMillis = System.currentTimeMillis();

        return filterEvents(mMultipleDaysEvents, startMillis, endMillis);
    }

    /**
     * Does nothing until setNextEventView has supplied a view.
     */
    private void updateNextEventTextView() {
        Log.d("CalendarManager", "updateNextEventTextView()");
        if (mNextEventTextView != null) {
            Event event = getNextCalendarEvent();
            Log.d("CalendarManager", "updateNextEventTextView() get event");
            if (event != null) {
                // All-day starts are formatted in UTC, where the calendar stores them at midnight;
                // in a local zone west of UTC they would show as the day before.
                if (event.allDay) {
                    final int flags = DateUtils.FORMAT_UTC;
                    mNextEventTextView.setText(DateUtils.formatDateTime(mContext, event.startMillis, flags) + " " + event.title);
                } else {
                    // The date and the time are formatted separately and joined by two spaces,
                    // then the title follows after two more spaces.
                    String startTime = DateUtils.formatDateTime(mContext, event.startMillis, DateUtils.FORMAT_SHOW_DATE)
                                        + "  "
                                        + DateUtils.formatDateTime(mContext, event.startMillis, DateUtils.FORMAT_SHOW_TIME);
                    Log.d("CalendarManager", " ==> updateNextEventTextView -- startTime :" + startTime + ",event title=" + event.title);
                    mNextEventTextView.setText(startTime + "  " + event.title);
                }
            } else {
                mNextEventTextView.setText(mContext.getResources().getString(R.string.no_event));
            }
        }
    }

    /**
     * Returns null rather than an empty list when nothing matches. A timed event is kept when it
     * overlaps the window, that is, when it ends after startMillis and starts before endMillis, so
     * an event running from 22:00 yesterday to 01:00 today is kept.
     */
    private ArrayList<Event> filterEvents(ArrayList<Event> dayEvents, long startMillis, long endMillis) {
        Log.d("CalendarManager", "filterEvents() start. startMillis=" + startMillis + ", endMillis=" + endMillis);
        ArrayList<Event> selectedEvents = null;

        if (dayEvents != null) {
            Log.d("CalendarManager", "filterEvents() dayEvents.size()=" + dayEvents.size());
            for (int i = 0; i < dayEvents.size(); i++) {
                Event event = dayEvents.get(i);
                Log.d("CalendarManager", "filterEvents() event(" + i + ").title=" + event.title
                    + ", event.startMillis=" + event.startMillis + ", event.endMillis=" + event.endMillis);
                // All-day events are matched by comparing only the day of year of their start, read
                // in UTC where the calendar keeps it at midnight, with that of startMillis in the
                // default time zone; the year is not compared.
                if ( event.allDay ) {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    Date date = new Date(event.startMillis);
                    calendar.setTime(date);
                    int eventday = calendar.get(Calendar.DAY_OF_YEAR);

                    calendar = Calendar.getInstance();
                    date = new Date(startMillis);
                    calendar.setTime(date);
                    int startday = calendar.get(Calendar.DAY_OF_YEAR);
                    if (startday == eventday) {
                        if (selectedEvents == null)
                            selectedEvents = new ArrayList<Event>();
                        selectedEvents.add(event);
                    }
                } else {
                    if (event.endMillis > startMillis) {
                        // The first timed event starting at or after the window end stops the
                        // scan, and the events after it, including all-day ones, are not checked.
                        // This relies on dayEvents being ordered by start time.
                        if (event.startMillis >= endMillis)
                            return selectedEvents;
                        if (selectedEvents == null)
                            selectedEvents = new ArrayList<Event>();
                        selectedEvents.add(event);
                        Log.d("CalendarManager", "filterEvents() selectedEvents.size()=" + selectedEvents.size()
                                + "selectedEvents(" + (selectedEvents.size() - 1) + ").title=" + event.title);
                    }
                }
            }
        }

        return selectedEvents;

    }

    /**
     * Pages run from day 0 to day 99. On day 99 the forward arrow turns gray and unclickable, and
     * on day 0 the back arrow does the same and the Today button is hidden.
     */
    private void updateDayIndicatorView() {
        String date = formatDate(mContext, mDayAfterToday);
        Log.d("CalendarManager", "updateDayIndicatorView(), mDayAfterToday=" + mDayAfterToday + ", date=" + date);
        mAgendaTitleView.setText(date.toUpperCase());
        if (mDayAfterToday < 99) {
            mAgendaForwardView.setClickable(true);
            mAgendaForwardView.setImageResource(R.drawable.forward_arrow_white);
        } else {
            mAgendaForwardView.setClickable(false);
            mAgendaForwardView.setImageResource(R.drawable.forward_arrow_gray);
        }

        if (mDayAfterToday > 0) {
            mAgendaBackView.setClickable(true);
            mAgendaBackView.setImageResource(R.drawable.back_arrow_white);
            mAgendaTodayView.setVisibility(View.VISIBLE);
        } else {
            mAgendaBackView.setClickable(false);
            mAgendaBackView.setImageResource(R.drawable.back_arrow_gray);
            mAgendaTodayView.setVisibility(View.GONE);
        }
    }

    /**
     * index selects the page whose no-event view is toggled, and the method returns whether any
     * events were shown. The first non-empty day builds the adapter over that day's list and
     * attaches it to every list view; later days replace its contents with clear and add. All
     * pages therefore show the same rows, and only the no-event view differs from page to page.
     */
    private boolean updateAgendaSingleView(ArrayList<Event> dayEvents, int index) {
        Log.d("CalendarManager", "updateAgendaSingleView() start. index=" + index);
        boolean hasEvent = false;

        if (mAgendaListViews != null) {

            if ((dayEvents != null) && (dayEvents.size() > 0)) {
                showNoEventViews(index, false);
                hasEvent = true;

                if (mAgendaEventAdapter == null){
                    mAgendaEventAdapter =
                        new AgendaEventAdapter(mContext, dayEvents);
                    for (int i = 0; i < mAgendaListViews.size(); i++)
                        mAgendaListViews.get(i).setAdapter(mAgendaEventAdapter);
                }else{
                    mAgendaEventAdapter.clear();
                    for (int i = 0; i < dayEvents.size(); i++) {
                        Log.d("CalendarManager", "updateAgendaSingleView(). index="+index
                            +", dayEvent(" + i + ").title=" + dayEvents.get(i).title);
                        mAgendaEventAdapter.add(dayEvents.get(i));
                    }
                    Log.d("CalendarManager", "new evt size after updated ="+ mAgendaEventAdapter.getCount());
                    mAgendaEventAdapter.notifyDataSetChanged();
                }
            } else { // when no event, show no events layout
                Log.d("CalendarManager", "updateAgendaSingleView(). no event at index=" + index);
                showNoEventViews(index, true);
            }
        } else {
            Log.d("CalendarManager", "mAgendaListViews is null");
        }

        return hasEvent;
    }

    /**
     * Redraws the page that is currently selected, and does nothing before initAgendaListViews has
     * supplied pages.
     */
    private void updateAgendaViews() {
        Log.d("CalendarManager", "updateAgendaViews().");
        if (mAgendaViews == null) {
            Log.d("CalendarManager", "updateAgendaViews() mAgendaViews is null.");
        } else {
            switchAgendaListView(mDayAfterToday);
        }
    }

    /**
     * The page's no_event view covers the case of an empty day; tapping it opens the calendar app.
     */
    private void showNoEventViews(int index, boolean showNoEvent) {
        View noEventView = mAgendaViews.get(index).findViewById(R.id.no_event);
        if (showNoEvent)
            noEventView.setVisibility(View.VISIBLE);
        else
            noEventView.setVisibility(View.GONE);
    }

    /**
     * Runs when the specified-days topic fires. A null result leaves the page as it was; otherwise
     * the current day is filtered again from the new window.
     */
    private void refreshAgendaViews() {
        Log.d("CalendarManager", "refreshAgendaViews() start");
        if (mMultipleDaysEvents != null)
            mMultipleDaysEvents.clear();
        mMultipleDaysEvents = getSpecifiedDaysEvent();
        if (mMultipleDaysEvents == null) {
            Log.d("CalendarManager", "refreshAgendaViews(). mMultipleDaysEvents is null.");
        } else {
            Log.d("CalendarManager", "refreshAgendaViews(). new mMultipleDaysEvents.size()=" + mMultipleDaysEvents.size());
            updateAgendaViews();
        }
    }

    /**
     * Negative pages are ignored. The page position wraps over the page count, so with 3 pages day
     * 4 is drawn on position 1. The list is redrawn before the title and arrows.
     */
    public void switchAgendaListView(int pageIndex) {
        Log.d("CalendarManager", "switchAgendaListView(), pageIndex=" + pageIndex);
        if (pageIndex >= 0) {
            mDayAfterToday = pageIndex;
            int position = mDayAfterToday % mAgendaListNum;
            Log.d("CalendarManager", "switchAgendaListView(), mDayAfterToday=" + mDayAfterToday + ",position=" + position);
            updateAgendaSingleView(getSingleDayEvents(mDayAfterToday), position);
            updateDayIndicatorView();
        }
    }

    public Event getNextCalendarEvent() {
        return DataModel.getInstance(mContext).getNextCalendarEvent();
    }

    /**
     * A value of -1 means the matching extra is left out. If the first calendar activity is
     * missing, the same activity class in a second package is tried through
     * AppUtils.startActivitySafely.
     */
    public static void startCalendarDayActivity(Context context, long beginTime, long endTime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
            if (beginTime != -1)
                intent.putExtra("beginTime", beginTime);
            if (endTime != -1)
                intent.putExtra("endTime", endTime);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setClassName("com.motorola.calendar", "com.android.calendar.AllInOneActivity");
            AppUtils.startActivitySafely(context, intent);
        }
    }

    /**
     * Builds a view intent for the event's content URI; for example, id 42 gives the Events
     * content URI with "/42" appended. If no activity is found, the same intent is handed to
     * AppUtils.startActivitySafely.
     */
    public static void startCalendarEvent(Context context, int id) {
        try {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            AppUtils.startActivitySafely(context, intent);
        }
    }

    /**
     * Opens the calendar app's main activity with a view-type extra of 1, falling back to the same
     * activity class in a second package.
     */
    public static void startCalendarEvent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
            // Needed when the context is not an Activity, since starting an activity from any
            // other context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.motorola.contracts.calendar.Intent.EXTRA_VIEW_TYPE", 1);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setClassName("com.motorola.calendar", "com.android.calendar.AllInOneActivity");
            AppUtils.startActivitySafely(context, intent);
        }
    }
}
