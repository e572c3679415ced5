/*
 * Keeps one shared registry of topics (time, date and several calendar-event ranges), each with
 * its subscribed Handlers, cached Event list and loading AsyncTask. The first registration hooks a
 * receiver for clock, date, timezone and reload broadcasts plus a calendar-provider observer, and
 * these are removed once no topic has a Handler left. Clock changes message time and date Handlers
 * directly, while calendar changes restart each event topic's task. Each task calls
 * Event.loadEvents off the main thread, stores the result under mLock, marks it ready and sends
 * every Handler a message whose what is the topic number; Handlers then read the data through the
 * getters.
 */
package com.motorola.smartmode.datamodel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.motorola.smartmode.providers.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;


public class DataModel {

	/**
	 * This is an instance constant, not static; it is the day count used when a reload intent is
	 * null or lacks the eventsDays extra.
	 */
	public final int DEFAULT_SPECIFIED_DAYS = 7;

	private static final String DEBUG_TAG = "DataModel";
	/**
	 * Sent by the AlarmManager alarm that CalendarNextEventTask sets; mIntentReceiver turns it
	 * into reloadNextEvent().
	 */
	private static final String ACTION_LOAD_NEXT_EVENT = "com.motorola.smartmode.datamodel.LOAD_NEXT_EVENT";
	/**
	 * mIntentReceiver passes this intent to reloadSpecificDaysEvent, which reads its
	 * eventsStartDay and eventsDays extras.
	 */
	private static final String ACTION_LOAD_SPECIFIC_EVENTS = "com.motorola.smartmode.datamodel.LOAD_SPECIFIC_EVENTS";

	/**
	 * Topic numbers also serve as the what field of the Messages sent to Handlers, and
	 * isValidTopic accepts only these seven values.
	 */
	public static final int TOPIC_TIME = 1;
	public static final int TOPIC_DATE = 2;
	public static final int TOPIC_NEXT_EVENT = 3;
	public static final int TOPIC_TODAYS_EVENTS = 4;
	public static final int TOPIC_THIS_MONTHS_EVENTS = 5;
	public static final int TOPIC_SPECIFIED_DAYS = 6;
	public static final int TOPIC_ALL_EVENTS = 7;

	// 12 hours
	private static final long NEXT_EVENT_THRESHOLD = 43200000L;
	
	/**
	 * Maps a topic number to its TopicContext; an entry is created on the first registration and
	 * is later only emptied, never removed, and every access to it is made under mLock.
	 */
	private HashMap<Integer, TopicContext> mTopicHandlers = new HashMap<Integer, TopicContext>();
	private Context mContext;
	private static DataModel sInstance;
	private boolean mListenersRegistered;
	private AlarmManager mAlarmManager;
	private PendingIntent mAlarmIntent;
	/**
	 * Static lock guarding the singleton, mTopicHandlers and each TopicContext; the main thread
	 * and the AsyncTask worker threads both take it.
	 */
	private static Object mLock = new Object();
	/**
	 * Start (local midnight) and length in days of the specified-days window; setSpecifiedDays
	 * writes them and CalendarSpecifiedDaysEventsTask reads them.
	 */
	private static long mStartMillis;
	private static int mDays;
	
	/**
	 * One PendingIntent for ACTION_LOAD_NEXT_EVENT is built here and reused, so each later
	 * AlarmManager.set replaces the earlier alarm and cancel removes it.
	 */
	private DataModel(Context context) {
        mContext = context;
        if (mContext != null) {
        	mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ACTION_LOAD_NEXT_EVENT);
        	mAlarmIntent = PendingIntent.getBroadcast(mContext, 
                    0,
                    intent,
                    0);
        }
    }

    /**
     * Creates the single instance on first use and keeps the application context rather than the
     * caller's; a null context before creation returns null.
     */
    public static DataModel getInstance(Context context) {
    	synchronized (mLock) {
            if (sInstance == null && context != null) {
                sInstance = new DataModel(context.getApplicationContext());
            }
            return sInstance;
    	}
    }
    
    
    /**
     * Turns a day offset from today into the window start: startDay 2 at 15:00 on day D adds 2 ×
     * 86,400,000 ms, and getFirstMillisOfDay then moves the result back to 00:00 on day D+2. The
     * days value is stored as given.
     */
    public void setSpecifiedDays(int startDay, int days){
    	long currentMillis = System.currentTimeMillis();
    	long days24MillSecs = startDay* DateUtils.DAY_IN_MILLIS;
    	long millis = days24MillSecs + currentMillis;
    	mStartMillis =getFirstMillisOfDay(millis);
    	mDays = days;
    }
    
    public static long getFirstMillisOfDay(long currentTimeMillis){
    	// midnight at the start of the day containing the given time
        Log.d(DEBUG_TAG, "getFirstMillisOfDay(), startMillis of one day=" + currentTimeMillis);
        Time time = new Time();
        time.set(currentTimeMillis);
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        // normalize(true) works out daylight saving from the date itself instead of using the
        // isDst value copied by set(), then returns epoch milliseconds for local midnight.
        long firstMillis = time.normalize(true);
        Log.d(DEBUG_TAG, "getFirstMillisOfDay(), firstMillisOfDay=" + firstMillis);
        return firstMillis;
    }
    
    /**
     * Runs when the next-event alarm fires and does nothing if TOPIC_NEXT_EVENT was never
     * registered. A running task is cancelled before the new one starts, so two next-event loads
     * do not normally run side by side.
     */
    private void reloadNextEvent() {
    	Log.d(DEBUG_TAG, "reloadNextEvent");
    	synchronized(mLock){
    		TopicContext context = mTopicHandlers.get(TOPIC_NEXT_EVENT);
    		if (context != null) {
    			if (context.mAsyncTask != null && context.mAsyncTask.getStatus()== Status.RUNNING) {
    				context.mAsyncTask.cancel(true);
    			}
    			context.mAsyncTask = new CalendarNextEventTask().execute();
    		}
    	}
    }
    /**
     * Reads eventsStartDay (default 0) and eventsDays (default 7), so a null intent loads the 7
     * days that start today.
     */
    public void reloadSpecificDaysEvent(Intent intent) {
    	
    	int startDay = 0, days = DEFAULT_SPECIFIED_DAYS;//default days=7
    	if(intent != null){
    		startDay = intent.getIntExtra("eventsStartDay", 0);
    		days = intent.getIntExtra("eventsDays", DEFAULT_SPECIFIED_DAYS);//default days=7
    	}
    	Log.d(DEBUG_TAG, "reloadSpecificDaysEvent(), startDay=" + startDay + ", days=" + days);
    	
    	// The window must be set before the task starts, because the task reads mStartMillis and
    	// mDays only when it runs.
    	setSpecifiedDays( startDay, days);
    	synchronized(mLock){
    		TopicContext context = mTopicHandlers.get(TOPIC_SPECIFIED_DAYS);
    		if (context != null) {
    			if (context.mAsyncTask != null && context.mAsyncTask.getStatus()== Status.RUNNING) {
    				context.mAsyncTask.cancel(true);
    			}
    			context.mAsyncTask = new CalendarSpecifiedDaysEventsTask().execute();
    		}
    	}
    }

    /**
     * Restarts the load for each calendar topic that has a context; TOPIC_TIME, TOPIC_DATE and
     * TOPIC_ALL_EVENTS match no case. A context stays in the map after its last Handler leaves, so
     * its topic is reloaded here as well.
     */
    private void updateCalendarEvents() {
    	Log.d(DEBUG_TAG, "updateCalendarEvents");

    	synchronized(mLock){
    		Iterator<Map.Entry<Integer, TopicContext>> it = mTopicHandlers.entrySet().iterator();
    		while (it.hasNext()) {
    			Map.Entry<Integer, TopicContext> pairs = it.next();
    			Integer topic = pairs.getKey();
    			TopicContext context = pairs.getValue();
    			if (topic != null && context != null) {
    				switch (topic) {
    				case TOPIC_NEXT_EVENT:
    					Log.d(DEBUG_TAG, "update next calendar event, cancel any alarm for the staled event");
    					// The pending alarm belongs to the event that is being replaced, so it is
    					// cancelled here, and the new task sets a fresh one.
    					if (mAlarmManager != null && mAlarmIntent != null) {
    						mAlarmManager.cancel(mAlarmIntent);
    					}
    					if (context.mAsyncTask != null && context.mAsyncTask.getStatus()== Status.RUNNING) {
            				context.mAsyncTask.cancel(true);
            			}
    					context.mAsyncTask = new CalendarNextEventTask().execute();
    					break;
    				case TOPIC_TODAYS_EVENTS:
    					Log.d(DEBUG_TAG, "update today's calendar event");
    					if (context.mAsyncTask != null && context.mAsyncTask.getStatus()== Status.RUNNING) {
            				context.mAsyncTask.cancel(true);
            			}
    					context.mAsyncTask = new CalendarTodaysEventsTask().execute();
    					break;
    				case TOPIC_THIS_MONTHS_EVENTS:
    					Log.d(DEBUG_TAG, "update this month's calendar event");
    					if (context.mAsyncTask != null && context.mAsyncTask.getStatus()== Status.RUNNING) {
            				context.mAsyncTask.cancel(true);
            			}
    					context.mAsyncTask = new CalendarThisMonthsEventsTask().execute();
    					break;
    				case TOPIC_SPECIFIED_DAYS:
    					Log.d(DEBUG_TAG, "update special day's calendar event");
    					if (context.mAsyncTask != null && context.mAsyncTask.getStatus()== Status.RUNNING) {
            				context.mAsyncTask.cancel(true);
            			}
    					context.mAsyncTask = new CalendarSpecifiedDaysEventsTask().execute();
    					break;
    				}
    			}
    		}
    	}
    }

    /**
     * registerTopic can add a null Handler to the list, so null entries are skipped; each other
     * time Handler gets a message whose what is TOPIC_TIME.
     */
    private void sendTimeChange() {
        Log.d(DEBUG_TAG, "sendTimeChange, notify all time change handlers");
        
        synchronized(mLock){
	        TopicContext context = mTopicHandlers.get(TOPIC_TIME);
	        if (context != null) {
	        	Iterator<Handler> it = context.mHandlers.iterator();
	        	while (it.hasNext()){
	        		Handler h = it.next();
	        		if (h != null) {
	            		h.sendMessage(h.obtainMessage(TOPIC_TIME));
	            	}
	        	}
	        }
    	}
    }
    
    /**
     * Uses the same fan-out as sendTimeChange, but for the date topic's Handlers.
     */
    private void sendDateChange() {
        Log.d(DEBUG_TAG, "sendDateChange, notify all date change handlers");
        
        synchronized(mLock){
	        TopicContext context = mTopicHandlers.get(TOPIC_DATE);
	        if (context != null) {
	        	Iterator<Handler> it = context.mHandlers.iterator();
	        	while (it.hasNext()){
	        		Handler h = it.next();
	        		if (h != null) {
	            		h.sendMessage(h.obtainMessage(TOPIC_DATE));
	            	}
	        	}
	        }
    	}
    }
    
    /**
     * Accepts exactly the seven TOPIC_ constants; registerTopic and unregisterTopic ignore any
     * other number without logging an error.
     */
    private boolean isValidTopic(int topic) {
    	boolean ret = false;
        switch(topic) {
        case TOPIC_TIME:
        case TOPIC_DATE:
        case TOPIC_NEXT_EVENT:
        case TOPIC_TODAYS_EVENTS:
        case TOPIC_THIS_MONTHS_EVENTS:
        case TOPIC_SPECIFIED_DAYS:
        case TOPIC_ALL_EVENTS:
        	ret = true;
            break;
        default:
        	 break;
        }
        return ret;
    }
    
   

	public void registerTopic(int topic, Handler handler, Object object) {
    	Log.d(DEBUG_TAG, "register topic " + topic);
    	if (isValidTopic(topic)) {
    		synchronized(mLock){
	    		// The receiver and the calendar observer are shared by all topics and registered
	    		// once; unregisterTopic resets mListenersRegistered when no topic has a Handler
	    		// left.
	    		if (mContext != null && !mListenersRegistered) {
	        		Log.d(DEBUG_TAG, "register listener for time, date, timezone change and event expiring");
	                IntentFilter filter = new IntentFilter();
	                filter.addAction(Intent.ACTION_TIME_TICK);
	                filter.addAction(Intent.ACTION_TIME_CHANGED);
	                filter.addAction(Intent.ACTION_DATE_CHANGED);
	                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	                filter.addAction(ACTION_LOAD_NEXT_EVENT);
	                filter.addAction(ACTION_LOAD_SPECIFIC_EVENTS);
	                mContext.registerReceiver(mIntentReceiver, filter);
	                ContentResolver cr = mContext.getContentResolver();
	                if (cr != null) {
	                	Log.d(DEBUG_TAG, "register observer for calendar provider");
	                	// With notifyForDescendants set to true, a change under any URI below
	                	// CalendarContract.CONTENT_URI triggers mCalendarObserver.
	                	cr.registerContentObserver(CalendarContract.CONTENT_URI,
	                			true, mCalendarObserver);
	                }
	                mListenersRegistered = true;
	    		}
	        
	        	TopicContext context = mTopicHandlers.get(topic);
	        	if (context == null) {
	        		Log.d(DEBUG_TAG, "the first time of registering this topic " + topic);
	        		context = new TopicContext();
	        		mTopicHandlers.put(topic, context);
	        	}
	        	// The same Handler can be added twice, and unregisterTopic removes one occurrence
	        	// per call. mObject is replaced by the latest caller's object.
	        	context.mHandlers.add(handler);
	        	context.mObject = object;
	        	// A null mAsyncTask means no load is in flight, because each task clears it when
	        	// it finishes. An event-topic registration made while no task runs therefore
	        	// starts a fresh load rather than reusing the cache, and time or date Handlers are
	        	// always messaged at once.
	        	if(context.mAsyncTask == null){
	    	        switch(topic) {
	    	        case TOPIC_TIME:
	    	        case TOPIC_DATE:
	    	        	if (handler != null) {
	                    	Log.d(DEBUG_TAG, "notify the time/date handler immediately");
	                    	handler.sendMessage(handler.obtainMessage(topic));
	                    }
	    	            break;
	    	        case TOPIC_NEXT_EVENT:
	    	        	Log.d(DEBUG_TAG, "create task for next calendar event");
	    	        	context.mAsyncTask = new CalendarNextEventTask().execute();
	    	            break;
	    	        case TOPIC_TODAYS_EVENTS:
	    	        	Log.d(DEBUG_TAG, "create task for today's calendar event");
	    	        	context.mAsyncTask = new CalendarTodaysEventsTask().execute();
	    	            break;
	    	        case TOPIC_THIS_MONTHS_EVENTS:
	    	        	Log.d(DEBUG_TAG, "create task for this month's calendar event");
	    	        	context.mAsyncTask = new CalendarThisMonthsEventsTask().execute();
	    	            break;
	    	        case TOPIC_SPECIFIED_DAYS:
	    	        	Log.d(DEBUG_TAG, "create task for specified day's calendar event");
	    	        	context.mAsyncTask = new CalendarSpecifiedDaysEventsTask().execute();
	    	            break;
	    	        // No loader exists for TOPIC_ALL_EVENTS, so its Handlers get no message from
	    	        // registration, from broadcasts or from calendar changes.
	    	        case TOPIC_ALL_EVENTS:
	    	        	break;
	    	        default:
	    	        	 break;
	    	        }
	        	}else if (context.mDataReady && handler != null) {
	            	// Registration during a load gets the cached data at once if an earlier load
	            	// finished, and the running load then messages this Handler again.
	            	Log.d(DEBUG_TAG, "notify the handler of the existing data");
	            	handler.sendMessage(handler.obtainMessage(topic));
	            }
	        }
    	}
    }
    

    public void unregisterTopic(int topic, Handler handler) {
    	Log.d(DEBUG_TAG, "unregister topic " + topic);
        if (isValidTopic(topic)) {
        	synchronized(mLock){
	            TopicContext context = mTopicHandlers.get(topic);
	            if (context != null) {
	            	// Removes one occurrence of the Handler; an unknown Handler leaves the list
	            	// unchanged.
	            	context.mHandlers.remove(handler);
	            	// When a topic loses its last Handler, its cache is dropped and mDataReady is
	            	// cleared, so the getters return nothing stale and the next registration
	            	// starts a new load.
	            	if (context.mHandlers.isEmpty()) {
	            			// Only the next-event topic owns the reload alarm.
	            			if (topic == TOPIC_NEXT_EVENT) {
		                		Log.d(DEBUG_TAG, "no handler for next event topic, cancel any alarm for next event");
		                		if (mAlarmManager != null && mAlarmIntent != null) {
		                			mAlarmManager.cancel(mAlarmIntent);
		                		}
		                	}
	            		Log.d(DEBUG_TAG, "no handler for this topic, cancel the task");
		            	context.mDataReady = false;
		            	if (context.mAsyncTask != null) {
		            		if (context.mAsyncTask.getStatus()== Status.RUNNING) {
		        				context.mAsyncTask.cancel(true);
		        			}
		            		context.mAsyncTask = null;
	            		}
	            		context.mCalendarEvents.clear();
	            	}
	            }
	            
	            // Scans every topic, so the listeners stay registered while any topic, including
	            // time or date, still has a Handler.
	            boolean allHandlerEmpty = true;
	            Iterator<Map.Entry<Integer, TopicContext>> it = mTopicHandlers.entrySet().iterator();
	    		while (it.hasNext()) {
	    			Map.Entry<Integer, TopicContext> pairs = it.next();
	    			TopicContext otherContext = pairs.getValue();
	    			if (otherContext != null) {
	    				if (!otherContext.mHandlers.isEmpty()) {
	    					allHandlerEmpty = false;
	    					break;
	    				}
	    			}
	    		}
	            // Checking mListenersRegistered avoids calling unregisterReceiver on a receiver
	            // that is not registered, which Android rejects with IllegalArgumentException.
	            if (allHandlerEmpty && mContext != null && mListenersRegistered) {
	            	Log.d(DEBUG_TAG, "no handler for any topic, unregister listener for time, date, timezone change and event expiring");
	                ContentResolver cr = mContext.getContentResolver();
	                if (cr != null) {
	                	Log.d(DEBUG_TAG, "no handler for any topic, unregister observer for calendar provider");
	                	cr.unregisterContentObserver(mCalendarObserver);
	                }
	            	mContext.unregisterReceiver(mIntentReceiver);
	            	mListenersRegistered = false;
	            }
        	}
        }
    }

    
    
    /**
     * Returns null until a next-event load has finished, after the topic has lost its last
     * Handler, or when no event is current or starts within 12 hours.
     */
    public Event getNextCalendarEvent() {
    	Log.d(DEBUG_TAG, "getNextCalendarEvent");
    	Event ret = null;
    	synchronized(mLock){
	    	TopicContext context = mTopicHandlers.get(TOPIC_NEXT_EVENT);
	        if (context != null && context.mDataReady && context.mCalendarEvents.size() > 0) {
	            ret = context.mCalendarEvents.get(0);
	        }
    	}
        return ret;
    }
    
    /**
     * Returns the cached list object itself, not a copy. A later load swaps in a new list, but
     * unregistering the last Handler clears this one in place; null means no load has finished.
     */
    public  ArrayList<Event> getSpecifiedDaysEvents(){
    	ArrayList<Event> ret = null;
    	synchronized(mLock){
	    	TopicContext context = mTopicHandlers.get(TOPIC_SPECIFIED_DAYS);
	        if (context != null && context.mDataReady) {
	            ret = context.mCalendarEvents;
	        }
    	}
        return ret;
    }
    
    
    private class CalendarNextEventTask extends AsyncTask<Void, Void, Void>  {
        @Override
        protected Void doInBackground(Void... params) {
            // Find the current or upcoming event within the next 12 hours
            long startMillis = System.currentTimeMillis();
            ArrayList<Event> foundEvents = new ArrayList<Event>();
            int requestDays = 1;
            Log.d(DEBUG_TAG, "loading the next event ...");
            // Asks Event.loadEvents for one day starting at the current time; the loop below keeps
            // only events that overlap the next 12 hours.
            Event.loadEvents(mContext, foundEvents, startMillis, requestDays);
            synchronized(mLock){
            	TopicContext context = mTopicHandlers.get(TOPIC_NEXT_EVENT);
                if (context != null) {
                	Event next = null;
                    Event nextAllDay = null;
                    boolean foundAllDay = false;
                    boolean findNormalEvent = false;
                    startMillis = System.currentTimeMillis();
                    
                    // Walks the events in loadEvents' order. The first timed event that matches
                    // wins, while matching all-day events are remembered and a later one replaces
                    // an earlier one; for [all-day A, all-day B, timed D at +3 h] the result is D,
                    // and without D it is B.
                    for (int i = 0; i < foundEvents.size(); i++) {
                        Event event = foundEvents.get(i);
                        Log.d(DEBUG_TAG, "ensure the event is current and within next 12 hours");
                        startMillis = System.currentTimeMillis();
                        // At 10:00, an event from 09:00 to 11:00 passes (it ends after now and
                        // starts before 22:00), an event ending at 09:30 fails, and one starting
                        // at 23:00 fails.
                        if (event != null && event.endMillis > startMillis && event.startMillis < (startMillis + NEXT_EVENT_THRESHOLD)) {
                        	next = event;
                            if(!next.allDay) {
                                findNormalEvent = true;
                                break;
                            }else{
                            	nextAllDay = next;
                            	foundAllDay = true;
                            }
                        }
                    }
                    
                    // choose the normal event first, then choose the all day event
                    if (findNormalEvent) {
                        // keep the normal event found above
                    } else if(foundAllDay){
                        next = nextAllDay;
                    } else {
                        next = null;
                    }
                    
                    // set the next event to the final list.
                    ArrayList<Event> result = new ArrayList<Event>();
                    // Rounds up to the next whole minute: 10:15:42.300 plus one minute gives
                    // 10:16:42.300, which is truncated to 10:16:00.000, so with no timed event the
                    // reload runs once a minute.
                    long nextMostOneMinutes = startMillis + 1 * DateUtils.MINUTE_IN_MILLIS;// one minute
            		nextMostOneMinutes = (nextMostOneMinutes / DateUtils.MINUTE_IN_MILLIS) * DateUtils.MINUTE_IN_MILLIS; // only keep minute
                    long loadAlarmTime = nextMostOneMinutes;
                    // With a timed event found, the alarm moves to that event's end so the next one
                    // is loaded then. An all-day event keeps the minute reload, so a timed event
                    // coming into the 12 hours replaces it.
                    if (next != null) {
                        result.add(next);
                        // load the next event once the current event expires
                        if (!next.allDay) {
                            loadAlarmTime = next.endMillis;
                        }
                    }
                    // set an alarm to load the next event if this event expires
    	            if (mAlarmManager != null && mAlarmIntent != null) {
    	            	Log.d(DEBUG_TAG, "register alarm to load next event if this event expires");
    	            	// RTC does not wake the device, so an alarm whose time passes during sleep
    	            	// is delivered when the device next wakes. Because the PendingIntent is
    	            	// shared, this call replaces any alarm set earlier.
    	            	mAlarmManager.set(AlarmManager.RTC, loadAlarmTime, mAlarmIntent);
    	            }
                    
                    // The data is published, Handlers are messaged and the task is cleared all
                    // under mLock, and Handlers read the result later through the getters, which
                    // wait on the same lock.
                    context.mCalendarEvents = result;
                    context.mDataReady = true;
                    Log.d(DEBUG_TAG, "notify all handlers of next event topic");
                    Iterator<Handler> it = context.mHandlers.iterator();
    	        	while (it.hasNext()){
    	        		Handler h = it.next();
    	        		if (h != null) {
    	            		h.sendMessage(h.obtainMessage(TOPIC_NEXT_EVENT));
    	            	}
    	        	}
                    context.mAsyncTask = null;
                }
            }
            return null;
        }
    }

    private class CalendarTodaysEventsTask extends AsyncTask<Void, Void, Void>  {
        @Override
        protected Void doInBackground(Void... params) {
            // Starts at local midnight, so events from earlier today that have already ended are
            // included, unlike in the next-event topic.
            long startMillis = getFirstMillisOfDay (System.currentTimeMillis());
            ArrayList<Event> foundEvents = new ArrayList<Event>();
            int requestDays = 1; //one day
            Log.d(DEBUG_TAG, "CalendarTodaysEventsTask doInBackground() loading today' events ...");
            Event.loadEvents(mContext, foundEvents, startMillis, requestDays);
            synchronized(mLock){
            	TopicContext context = mTopicHandlers.get(TOPIC_TODAYS_EVENTS);
                if (context != null) {
                    context.mCalendarEvents = foundEvents;
                    context.mDataReady = true;
                    Log.d(DEBUG_TAG, "notify all handlers of today's events topic");
                    Iterator<Handler> it = context.mHandlers.iterator();
    	        	while (it.hasNext()){
    	        		Handler h = it.next();
    	        		if (h != null) {
    	            		h.sendMessage(h.obtainMessage(TOPIC_TODAYS_EVENTS));
    	            	}
    	        	}
                    context.mAsyncTask = null;
                }
            }
            return null;
        }
    }
   
    
    private class CalendarThisMonthsEventsTask extends AsyncTask<Void, Void, Void>  {
        @Override
        protected Void doInBackground(Void... params) {
        	Time time = new Time();
            time.set(System.currentTimeMillis());
            // Moves the time to 00:00 on the 1st of the current month.
            time.monthDay = 1;
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            long startMillis = time.normalize(true);
            ArrayList<Event> foundEvents = new ArrayList<Event>();
            // The 31-day request covers the longest month; starting from the 1st of a 28-day
            // February, 31 days reach the end of 3 March.
            int requestDays = 31;
            Log.d(DEBUG_TAG, "loading this month' events ...");
            Event.loadEvents(mContext, foundEvents, startMillis, requestDays);
            synchronized(mLock){
            	TopicContext context = mTopicHandlers.get(TOPIC_THIS_MONTHS_EVENTS);
                if (context != null) {
                    context.mCalendarEvents = foundEvents;
                    context.mDataReady = true;
                    Log.d(DEBUG_TAG, "notify all handlers of this month's events topic");
                    Iterator<Handler> it = context.mHandlers.iterator();
    	        	while (it.hasNext()){
    	        		Handler h = it.next();
    	        		if (h != null) {
    	            		h.sendMessage(h.obtainMessage(TOPIC_THIS_MONTHS_EVENTS));
    	            	}
    	        	}
                    context.mAsyncTask = null;
                }
            }
            return null;
        }
    }
    
    private class CalendarSpecifiedDaysEventsTask extends AsyncTask<Void, Void, Void>  {
        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<Event> foundEvents = new ArrayList<Event>();
            Log.d(DEBUG_TAG, "CalendarSpecifiedDaysEventsTask.doInBackground()" + ". loading the specified days' events .mStartMillis=" + mStartMillis + ",mDays="+mDays);
            // The window values are static fields read when the task runs, not when it was
            // created, so a setSpecifiedDays call in between changes what this task loads.
            Event.loadEvents(mContext, foundEvents, mStartMillis, mDays);
            if(foundEvents != null){
            	Log.d(DEBUG_TAG, "loading the specified days' events" + ". events.size=" + foundEvents.size());
            }
            synchronized(mLock){
            	TopicContext context = mTopicHandlers.get(TOPIC_SPECIFIED_DAYS);
                if (context != null) {
                    context.mCalendarEvents = foundEvents;
                    context.mDataReady = true;
                    Log.d(DEBUG_TAG, "notify all handlers of specified day's events topic");
                    Iterator<Handler> it = context.mHandlers.iterator();
    	        	while (it.hasNext()){
    	        		Handler h = it.next();
    	        		if (h != null) {
    	            		h.sendMessage(h.obtainMessage(TOPIC_SPECIFIED_DAYS));
    	            	}
    	        	}
                    context.mAsyncTask = null;
                }
            }
            return null;
        }
        /**
         * Runs on the main thread after doInBackground and only logs the window that was used.
         */
        @Override
        protected void onPostExecute(Void v) {
        	Log.d(DEBUG_TAG, "CalendarSpecifiedDaysEventsTask.onPostExecute()" + ".mStartMillis=" + mStartMillis + ",mDays="+mDays);

        }
    
    }

    /**
     * Per-topic state: the subscribed Handlers, the latest loaded events, whether a load has
     * finished since the topic last lost all its Handlers, the latest caller's object and the load
     * in flight. All of it is read and written under mLock.
     */
    private class TopicContext {
        ArrayList<Handler> mHandlers = new ArrayList<Handler>();
        boolean mDataReady;
        ArrayList<Event> mCalendarEvents = new ArrayList<Event>();
        Object mObject;
        AsyncTask<Void, Void, Void> mAsyncTask;
        
    }
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(DEBUG_TAG, "IntentReceiver.onReceive: " + intent);
            if (null != intent) {
            	if (ACTION_LOAD_NEXT_EVENT.equals(intent.getAction())) {
	        		reloadNextEvent();
	        	}else if (ACTION_LOAD_SPECIFIC_EVENTS.equals(intent.getAction())) {
	        		
	        		reloadSpecificDaysEvent(intent);
	        	}else if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
	        		// TIME_TICK arrives once a minute and only refreshes the time Handlers;
	        		// calendar data is not reloaded then.
	        		sendTimeChange();
	        	}else {
	        		// TIME_CHANGED, DATE_CHANGED and TIMEZONE_CHANGED reach this branch. Time and
	        		// date Handlers are notified, and every event topic reloads because the today
	        		// and this-month windows depend on the local date.
	        		sendTimeChange();
	            	sendDateChange();
	                updateCalendarEvents();
	            }

            }
        }
    };
    /**
     * new Handler() runs during DataModel construction, so onChange is delivered on the looper of
     * the thread that first called getInstance with a context, and that thread must have a Looper
     * or construction throws.
     */
    private final ContentObserver mCalendarObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Log.d(DEBUG_TAG, "CalendarObserver.onChange");
            
            updateCalendarEvents();
        }
    };
}
