/*
 * Runs a dock activity that shows a hotseat of apps, a music widget bar and a one-tap
 * conference-call button, and switches to a dimmed clock screen after a period without touches.
 * onCreate wires the receivers, views and helper managers. onResume reads the system screen-off
 * timeout and arms an AlarmManager alarm whose broadcast moves the screen to the inactive state,
 * and any touch on the active screen re-arms that alarm. The conference number and optional ID
 * live in private SharedPreferences: the setup dialog fills them from a picked contact's numbers
 * or hands off to a manual-entry dialog, and the call button dials number;ID. Dock, reset and
 * screen-off broadcasts finish the activity, clear the stored info or close open dialogs, and
 * onDestroy releases everything onCreate registered.
 */
package com.motorola.smartmode.speakerphonedock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.AppUtils;
import com.motorola.smartmode.common.DeskDock;
import com.motorola.smartmode.common.DeskDockSettingsActivity;
import com.motorola.smartmode.common.DigitalClockRenderer;
import com.motorola.smartmode.common.HotseatManager;
import com.motorola.smartmode.common.MusicAppWidgetHost;
import com.motorola.smartmode.common.MusicBarManager;

import java.util.ArrayList;

/**
 * The activity is its own click, long-click and popup-menu listener, so onClick and onLongClick
 * dispatch on the id of the view that fired.
 */
public class SpeakerphoneDock extends DeskDock implements View.OnClickListener, View.OnLongClickListener, 
																	PopupMenu.OnMenuItemClickListener{
    private static final boolean DEBUG = true; 
    private static final String  TAG = "SpeakerphoneDock";  
    /**
     * Read with a default of true, so a state-change broadcast that lacks this extra still
     * finishes the activity. Only an explicit false keeps it open.
     */
    private static final String  EXTRA_SHOULD_EXIT = "com.motorola.dockservice.extra.SHOULD_EXIT";
    private static final String  ACTION_DOCK_SERVICE_STATE_CHANGED = "com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED";
    /**
     * Compared against Intent.EXTRA_DOCK_STATE in DockEventReceiver. A dock event carrying this
     * value finishes the activity.
     */
    private static final int     DOCKED_NONE = 0;
    
    public static final String   SHARED_PREFERENCES = "SpeakerphoneDockSharedPref";
    
    /**
     * Keys for the stored conference ID and number. updateHostMeetingIcon treats a null or empty
     * number as "not set". The ID is optional and is only appended when it is non-empty.
     */
    public static final String   SPEAKERPHONE_DOCK_CONF_CALL_ID_KEY = "conf_call_id";
    public static final String   SPEAKERPHONE_DOCK_CONF_CALL_NUMBER_KEY = "conf_call_no";
    
    /**
     * When this broadcast is received, the activity re-reads the stored number and refreshes the
     * call button icon. Other components can send it after they edit the stored info.
     */
    public static final String   SPEAKERPHONE_DOCK_CONF_INFO_UPDATE_EVT = 
    		"com.motorola.smartmode.speakerphonedock.CONF_UPDATE_EVT";
    
    /**
     * When this broadcast is received, the hotseat is reset and both conference keys are cleared,
     * which returns the call button to its setup state.
     */
    public static final String   SPEAKERPHONE_DOCK_RESET_EVT = 
    		"com.motorola.smartmode.speakerphonedock.RESET_EVT";
    

	private static final String EMPTY_STRING = "";
    
    /**
     * Local selectors for showDlg and dismissDlg, not managed-dialog ids. dismissDlg treats every
     * id other than CONF_CALL_INFO_DIALOG as the setup dialog.
     */
    private static final int   CONF_CALL_SETUP_DIALOG = 1;
	private static final int   CONF_CALL_INFO_DIALOG  = 2;
	
	/**
	 * These request codes sit outside the 10000 to 10100 range that onActivityResult forwards to
	 * the hotseat picker, so their results are never routed there.
	 */
	private static final int   REQUEST_LAUNCH_SETTINGS         = 20003;
	private static final int   SPEAKERPHONE_LAUNCH_ACTIVITY_REQUEST = 20000;
    
    private static final int REQUEST_START_CONF_CALL         = 20001;
    private static final int REQUEST_LAUNCH_CONTACT_PICKER   = 20002;
    
    
    private SharedPreferences mSharedPrefs          		= null;

	private DockEventReceiver mDockEventReceiver    		= null;
    private SpeakerphoneDockUpdateReceiver mModeUpdateReceiver     = null;
    
    private LinearLayout mConfCallSetupImageButton; 
    private IntentFilter mDockEventFilter           		= null;
    private IntentFilter mModeUpdateFilter         			= null;

	private ImageView    mConfCallSetupImageView;
	
	
    private View mScreenActive;
    private DigitalClockRenderer mScreenInactive;

    private Dialog mConfSetupDialog 						= null;
	private Dialog mConfCallInfoDialog                      = null;
    
	
    /**
     * -1 means no contact has been picked. The contact picker result sets it, and
     * updateContactNumberListView sets it back to -1 once the numbers list is built, so the next
     * setup dialog opens on the picker options again.
     */
    private long mContactRowId 					            = -1;
	private Uri  mContactUri 					            = null;
	
	/**
	 * Tracks whether a non-empty conference number is stored. onClick uses it to choose between
	 * opening the setup dialog and dialing.
	 */
	private boolean mConfInfoSet								    = false;
	private PhoneNumbersAdapter  mAdapter					= null;
	
	
	/**
	 * Blocks a second dial while one call request is outstanding. It is set after the call
	 * activity starts and cleared when any result for REQUEST_START_CONF_CALL arrives, whatever
	 * its result code.
	 */
	private boolean mConfReqSent                            = false;
    
	private BroadcastReceiver mBatteryReceiver 				= null;
    private View mOverflowMenuButton           				= null;
    

    Context mContext                         				= null;
    
    private HotseatManager mAddAppManager                	= null;
    
    // screen state
    private int      mScreenState                                   = SCREEN_STATE_ACTIVE;
    /**
     * Makes startStateMonitorTimer a no-op while an alarm is armed. Only clearStateMonitorTimer
     * resets it.
     */
    private boolean  mIsStateTimerRunning                           = false;
    
    /**
     * Created together with mStateTimerAlarmReceiver each time the timer is armed, and released
     * together in clearStateMonitorTimer. Both are null while no timer is armed.
     */
    private PendingIntent mStateTimerBroadcastIntent                = null;
    private AlarmReceiver mStateTimerAlarmReceiver                  = null;
    /**
     * Inactivity delay in milliseconds. onResume replaces it with the system screen-off timeout.
     * The static default it starts from is initialized when the class loads, so referring to it
     * before its declaration is valid.
     */
    private Integer       mStateMonitorDuration                     = DEFAULT_INACTIVE_STATE_TIME_INTERVAL;
    
    
    /**
     * 60 * 1000 = 60000 ms, one minute. It is used when the system setting is missing or not
     * positive.
     */
    private static final Integer DEFAULT_INACTIVE_STATE_TIME_INTERVAL = (60 * 1000); 
    
    /**
     * Host id for MusicAppWidgetHost. The widget id saved in preferences was allocated under this
     * host, so the two must stay paired.
     */
    private static int APPWIDGET_HOST_ID = 1025;
    
    private AppWidgetManager mAppWidgetManager;
    private MusicAppWidgetHost mAppWidgetHost = null;
    /**
     * Stays null when the music widget could not be created. It is handed to MusicBarManager as
     * is.
     */
    private AppWidgetHostView hostView = null;
    private MusicBarManager mMusicBar = null;
    private LinearLayout     mMusicLayout;
    
    /**called when the activity is first created*/
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "====onCreate() ");
        super.onCreate(savedInstanceState);    
        mContext = this;
        mSharedPrefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        setContentView(R.layout.speakerphone_main);
        // Launch the hotseat manager to manage the hotseat
        mAddAppManager = new HotseatManager(this, 
        		                            SHARED_PREFERENCES,
        		                            R.array.speakerphone_hotseat_default_component,
        		                            HOTSEAT_IMAGE_RES_ID, 
        		                            false);
        
        // The hotseat options are set before start(), so they are in place when the manager begins
        // its work.
        mAddAppManager.setCustomIconEnable(true);
        mAddAppManager.setHotseatButtonName(HOTSEAT_BUTTON_RES_ID);
        mAddAppManager.start();
        // Dock state, undock and screen-off broadcasts stay registered from here until onDestroy.
        mDockEventReceiver = new DockEventReceiver();
        mDockEventFilter = new IntentFilter();
        mDockEventFilter.addAction(ACTION_DOCK_SERVICE_STATE_CHANGED);  
        mDockEventFilter.addAction(Intent.ACTION_DOCK_EVENT);
        mDockEventFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mDockEventReceiver, mDockEventFilter);
        
        // Conference-update and reset broadcasts, also registered until onDestroy.
        mModeUpdateReceiver = new SpeakerphoneDockUpdateReceiver();
        mModeUpdateFilter = new IntentFilter();
        mModeUpdateFilter.addAction(SPEAKERPHONE_DOCK_CONF_INFO_UPDATE_EVT);  
        mModeUpdateFilter.addAction(SPEAKERPHONE_DOCK_RESET_EVT);
        registerReceiver(mModeUpdateReceiver, mModeUpdateFilter);
        
        // get the conference call button
        mConfCallSetupImageButton = findViewById(R.id.confcalls_imagebutton);
        // Both click and long-click on the call button go to this activity's onClick and
        // onLongClick.
        mConfCallSetupImageButton.setOnClickListener(this);
        mConfCallSetupImageButton.setOnLongClickListener(this);
        mConfCallSetupImageView = findViewById(R.id.confcalls_imageview);
        
        // screen layouts
        mScreenActive   = findViewById(R.id.screen_active);
        mScreenInactive = findViewById(R.id.screen_inactive);
        
        // Any touch on the clock screen returns to the active screen. Returning true consumes the
        // event, so it goes no further.
        mScreenInactive.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch (View view, MotionEvent event) {
                showScreen(SCREEN_STATE_ACTIVE);
                return true;
            }
        });
        
        // Each ACTION_DOWN on the active screen pushes the inactivity deadline out by a full
        // duration. Returning false leaves the touch to the child views as usual.
        mScreenActive.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event != null && event.getAction()== MotionEvent.ACTION_DOWN){
                    resetStateMonitorTimer();
                }
                return false;
            }
        });

        // Must run before MusicBarManager is built, because it fills mAppWidgetHost and hostView.
        // The host starts listening only after the bar holds both.
        createMusicWidgetView();
        mMusicBar = new MusicBarManager(this, mAppWidgetHost, hostView);
        mMusicBar.start();
        mAppWidgetHost.startListening();
        
        mMusicLayout = findViewById(R.id.music_bar);
        // Sets the call button icon from a number stored in an earlier session.
        updateHostMeetingIcon();
        // Kept so onDestroy can clear the drawables of the whole view tree.
        rootlayout = findViewById(R.id.rootlayout);
        handleOverFlowMenu();
        // The battery receiver also updates the wakelock straight away from the current battery
        // intent, not only on later changes.
        registerBatteryReceiver(); 
        // Turn the screen on and show the dock over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);   
    }
    

    /**
     * Reuses the widget id saved under "music_appwidgetID", where 0 means none was saved. If none
     * exists, a new id is allocated and bound to a fixed music widget provider. Any exception,
     * such as a missing provider or a refused bind, leaves hostView null. The id is saved only
     * after its view has been created.
     */
    private void createMusicWidgetView() {
        int appWidgetId = 0;
        // Re-reads the same private preferences file onCreate already opened.
        mSharedPrefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (mSharedPrefs != null) {
            appWidgetId = mSharedPrefs.getInt("music_appwidgetID",0);
        }
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        mAppWidgetHost = new MusicAppWidgetHost(this, APPWIDGET_HOST_ID);

        try {
            if (appWidgetId == 0) {
                appWidgetId = mAppWidgetHost.allocateAppWidgetId();
                mAppWidgetManager.bindAppWidgetId(appWidgetId, new ComponentName(
                        "com.google.android.music", 
                        "com.android.music.MediaAppWidgetProvider"));
            }
            AppWidgetProviderInfo appWidgetInfo = 
            mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            hostView = mAppWidgetHost.createView(this, appWidgetId, appWidgetInfo);
            // Binds the host view to the id and its provider info, so the widget content can be
            // delivered to it.
            hostView.setAppWidget(appWidgetId, appWidgetInfo);
            Log.d(TAG, " getChildCount is " + hostView.getChildCount());
            if (mSharedPrefs != null ) {
                // Saving the id means the next onCreate skips allocation and binding and reuses
                // the same widget.
                SharedPreferences.Editor edit = mSharedPrefs.edit();
                edit.putInt("music_appwidgetID", appWidgetId);
                edit.apply();
            }
        } catch (Exception e) {
            Log.d(TAG, " there is no google music");
            hostView = null;
        }
    }


    /** called when the activity goes to foreground */
	@Override 
    public void onResume() {
        Log.d(TAG, "====onResume() ");
        super.onResume();
        
        // Only FLAG_DISMISS_KEYGUARD is cleared. The SHOW_WHEN_LOCKED flag set in onCreate still
        // shows the dock over the lock screen without dismissing it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
       
        // showScreen returns early when the screen is already active, so the timer restart below
        // is what makes each resume begin a fresh inactivity period.
        showScreen(SCREEN_STATE_ACTIVE);

        // setup the screen monitoring timer information
        try {
            // SCREEN_OFF_TIMEOUT is in milliseconds. For example, a value of 30000 makes the clock
            // screen appear after 30 s without a touch.
            mStateMonitorDuration = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException ex) {
            mStateMonitorDuration = DEFAULT_INACTIVE_STATE_TIME_INTERVAL;
        }
        if (mStateMonitorDuration <= 0) {
            // The user elected the "never turn screen off", just set the minute time out 
            mStateMonitorDuration = DEFAULT_INACTIVE_STATE_TIME_INTERVAL;
        }
        // Reset rather than start, because showScreen above may already have armed the alarm with
        // the old duration, and startStateMonitorTimer would ignore the new value.
        resetStateMonitorTimer();
        mMusicBar.resume();

    }
    
    
    /**********************************************
	* Cntrl path activity and event processing 
	**********************************************/
	@Override 
    public void onPause() {
        super.onPause();
        
        // Removes the alarm and its receiver while in the background, and closes both conference
        // dialogs so neither stays open after the activity leaves the foreground.
        clearStateMonitorTimer();
        dismissDlg(CONF_CALL_SETUP_DIALOG);
        dismissDlg(CONF_CALL_INFO_DIALOG);
    }
    
      
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Cleared before the result code check, so a cancelled or failed call still unlocks the
        // call button.
        if (requestCode ==  REQUEST_START_CONF_CALL) {
            mConfReqSent = false;
        }
        
        // Cancelled results end here, including cancelled hotseat picker results.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
          case REQUEST_LAUNCH_CONTACT_PICKER:
              // An OK result from the contact picker is expected to carry the chosen contact's
              // URI.
              mContactUri = data.getData();
              if (mContactUri == null) {
                  Log.w(TAG, "====Expected Contacts URI in the intent");
              } else {
                  // parseId reads the last path segment of the URI and gives -1 when that segment
                  // is absent.
                  mContactRowId = ContentUris.parseId(mContactUri);
                  if (mContactRowId == -1) {
                      Log.w(TAG, "====Expected a person with a database id");
                  } else {
                      // This query only confirms that the contact still exists. showDlg queries
                      // mContactUri again to read the name and id. A null cursor leaves the dialog
                      // unopened.
                      Cursor contactCursor = getContentResolver().query(mContactUri, null, null, null, null);
                      if (contactCursor != null) {
                          if (contactCursor.getCount() == 0) {
                              Log.w(TAG, "====no contact found with the id");
                              contactCursor.close();
                          } else {
                              contactCursor.close();
                              // Reopens the setup dialog, which now finds mContactRowId set and
                              // lists that contact's numbers.
                              showDlg(CONF_CALL_SETUP_DIALOG);
                          }
                      }
                  }
              }
            break;
          default:
              // results of the hotseat app picker
              if (requestCode >= HotseatManager.FIRST_HOTSEAT_MANAGER_REQUEST_CODE
                          && requestCode <= HotseatManager.LAST_HOTSEAT_MANAGER_REQUEST_CODE) {
                  mAddAppManager.onActivityPickerResult(requestCode, data);                
              }
            break;
        }  
    }   

    @Override
    protected void onStop() {
        Log.d(TAG, "====onStop() ");
        super.onStop();
    }
    
        
	@Override
    public boolean onLongClick(View view) {
        // A long press only shows a hint toast. Returning true keeps the normal click from firing
        // as well.
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        int id = view.getId();

        switch (id) {
            case R.id.confcalls_imagebutton:
                Log.d(TAG, "====Long clicked Conf Call Set up");
                Toast.makeText(this, R.string.long_press_host_meeting, Toast.LENGTH_SHORT).show();
                break;  
            default: 
            {
                Log.d(TAG, "====onLongClick: hit default");
                break;
            }
        }
        return true;
    }
  
    
    public void onClick(View view) {
    	
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        int id = view.getId();

        switch (id) {
        
            case R.id.overflow_menu: {
                showPopupMenu();
                break;
            }
            
            case R.id.confcalls_imagebutton: {
                Log.d(TAG, "====Clicked Conf Call Set up");

                // Check if the conference info is set, if not pop up the option dialog box
                if (!mConfInfoSet) {
                    showDlg(CONF_CALL_SETUP_DIALOG);
                } else if (!mConfReqSent) {
                    try {
                        // For example, number "5551234" and ID "987" are dialled as "5551234;987",
                        // where ';' is the platform's wait character. A null or empty ID dials the
                        // number alone.
                        String phone_no = getSavedConfNum();
                        String conf_id = getSavedConfID();
                        if (phone_no != null && conf_id != null && !EMPTY_STRING.equals(conf_id)) {
                            phone_no = phone_no.concat(";").concat(conf_id);
                        }
                        // ACTION_CALL places the call directly, without the dialer confirmation
                        // step. The tel URI is built with Uri.fromParts, which encodes the number.
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone_no, null));
                        startActivityForResult(callIntent, REQUEST_START_CONF_CALL);
                        // Set only after startActivityForResult returns. If it throws
                        // ActivityNotFoundException, the flag stays false and the button can be
                        // tried again.
                        mConfReqSent = true;
                    } catch (ActivityNotFoundException ex) {
                        Log.e(TAG, "====Call failed", ex);
                    }
                } else {
                    // Reached while a call started from this button has not yet returned a result.
                    Log.e(TAG, "====Conf Call already initiated, so ignor the request");
                }
                break;
            }
          
            default:
            {
                Log.d(TAG, "====onClickListener: hit default");
                break;
            }
        }
    }
         
      
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "====onDestroy()");
        // unregister the receiver
        unregisterReceiver(mDockEventReceiver);
        unregisterReceiver(mModeUpdateReceiver);

        // stop the hotseat manager
        mAddAppManager.stop();
        mAddAppManager = null;
        
        // The widget view is emptied and released before the host stops listening.
        if (hostView != null) {
            hostView.destroyDrawingCache();
            hostView.removeAllViews();
            hostView = null;
        }
        
        // stop the music widget host and the music bar
        mAppWidgetHost.stopListening();
        mMusicBar.stop();
        mMusicBar = null;
        
        // Also runs when onPause already cleared the timer, because each part checks for null
        // first.
        clearStateMonitorTimer();
        
        unregisterReceiver(mBatteryReceiver);
        mBatteryReceiver = null;
        mScreenInactive.onDestroy();
        
        //Finish other activities as well
        finishActivity(REQUEST_START_CONF_CALL);
        finishActivity(REQUEST_LAUNCH_SETTINGS);
        
        dismissDlg(CONF_CALL_SETUP_DIALOG);
        dismissDlg(CONF_CALL_INFO_DIALOG);
        dismissPopupMenu();
        // Clears the drawables across the whole tree. The root is nulled afterwards so it is not
        // walked again.
        nullViewDrawablesRecursive(rootlayout);
        rootlayout = null;
    }

    private FrameLayout rootlayout;
  //update the contact number listview
    private void updateContactNumberListView(String contact_id, ListView numberList, 
                                         TextView contactPicker, TextView enterConfInfo) {

      
      // Reads every phone row of the contact. With no rows, the dialog falls back to the picker
      // and enter-info options. Otherwise it shows the list and hides those options.
      Cursor numbers = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null,
                                                  CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                                  new String[] { contact_id }, null);
      if (numbers != null) {
          if (numbers.getCount() == 0) {
              Log.w(TAG, "====no contact found with the id");
              numberList.setVisibility(View.GONE);
              contactPicker.setVisibility(View.VISIBLE);
              enterConfInfo.setVisibility(View.VISIBLE);
              numbers.close();
          } else {
              numberList.setVisibility(View.VISIBLE);
              contactPicker.setVisibility(View.GONE);
              enterConfInfo.setVisibility(View.GONE);
              // populate the adapter now.
              ArrayList<PhoneNumberRecord> phoneNumbers = new ArrayList<PhoneNumberRecord>();
              // moveToFirst followed by do-while is valid here, because the count was checked to
              // be above zero.
              numbers.moveToFirst();
              do {
                  String number = numbers.getString(numbers.getColumnIndex(Phone.NUMBER));
                  int    type = numbers.getInt(numbers.getColumnIndex(Phone.TYPE));
                  PhoneNumberRecord phoneNumberItem = new PhoneNumberRecord();
                  phoneNumberItem.phone_number = number;
                  phoneNumberItem.phone_type = getNumTypeString(type);
                  phoneNumbers.add(phoneNumberItem);
              } while (numbers.moveToNext());
              
              //Set the Enter Conf Info option 
              PhoneNumberRecord phoneNumberItem = new PhoneNumberRecord();
              // A trailing record with a null number stands for the "enter conference info" row.
              // Both the adapter and numberClickListener recognise it by that null.
              phoneNumberItem.phone_type = getString(R.string.menu_enter_conf_call_info);
              phoneNumberItem.phone_number = null;
              phoneNumbers.add(phoneNumberItem);
              
              numbers.close();
              // now update the content 
              mAdapter = new PhoneNumbersAdapter(mContext,phoneNumbers);
              numberList.setAdapter(mAdapter);
          
              //reset the mContactRowId 
              mContactRowId = -1;
              // Clearing the pick means the next time the setup dialog opens it starts from the
              // picker options again.
              mContactUri = null;
          }
      }
    }
    
    
    /**
     * Handles dock service state changes, dock events and screen off. The first two may finish the
     * activity, and screen off only closes dialogs.
     */
    public class DockEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentaction = intent.getAction();
            Log.d(TAG, "====DockEventReceiver onReceive() action=" + intentaction);
            if (intentaction != null) {
                if (intentaction.equals(ACTION_DOCK_SERVICE_STATE_CHANGED)) {                    
                	if (!intent.getBooleanExtra(EXTRA_SHOULD_EXIT, true)){
                        return;
                    }
                    // The guard avoids calling finish twice. Execution still falls through to the
                    // later checks, but the action cannot match them.
                    if (!isFinishing()){
                        finish();
                    }
                }
                if (Intent.ACTION_DOCK_EVENT.equals(intentaction)) {
                    // A missing extra defaults to the undocked state, which equals DOCKED_NONE
                    // (0), so a dock event without state also finishes the activity.
                    if (intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED) == DOCKED_NONE) {
                    	// Dock device is undocked, exit speakerphone dock too
                        finish();
                        return;
                    }
                }
                if (Intent.ACTION_SCREEN_OFF.equals(intentaction)) {
                    // On screen off, all open dialogs, including the hotseat's add-app dialog, are
                    // closed.
                    dismissDlg(CONF_CALL_SETUP_DIALOG);
                    dismissDlg(CONF_CALL_INFO_DIALOG);
                    mAddAppManager.dismissAddAppDlg(); 
                }
            }
        }
    }
    
    
    /**
     * A new instance is registered each time the timer is armed. It reacts only to the timer
     * action and then switches to the inactive screen.
     */
    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (SCREEN_STATE_MONITOR_TIMER_EVT.equals(action)) {
                showScreen(SCREEN_STATE_INACTIVE);
            }
        }
    } 
    
    
    /**
     * Passes layout resource 0 to the superclass, because getView inflates its own layouts and
     * never uses the default one.
     */
    private static class PhoneNumbersAdapter extends ArrayAdapter<PhoneNumberRecord> {
        
        private LayoutInflater mInflater;
        
        public PhoneNumbersAdapter(Context context, ArrayList<PhoneNumberRecord> phone_no_records) {
          super(context, 0, phone_no_records); 
          if (context != null) {
              mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              Resources r = context.getResources();
              if (r != null) {
                  r.getString(R.string.no_title_label);
              }
          }
      }
      /**
       * Ignores the recycled view and inflates a fresh row every time: a type and number row, or
       * an enter-info row when the number is null. It returns null for a null item, and returns
       * the recycled view unchanged when no inflater exists.
       */
      @Override
      public View getView(int position, View v, ViewGroup parent) {   
          View view = v;
          PhoneNumberRecord record = getItem(position);
          if (record == null) {
              return null;
          }
          if (mInflater != null) {
              if (record.phone_number != null)  {
                  view = mInflater.inflate(R.layout.phone_number_item, parent, false);
                  if (view != null) {
                      TextView type_view   = view.findViewById(R.id.number_type);
                      TextView number_view = view.findViewById(R.id.phone_number);
                      if (type_view != null) {
                          type_view.setText(record.phone_type);
                      }
                      if (number_view != null) {
                          number_view.setText(record.phone_number);
                      }
                  }
              } else {
                //Enter Conference info option
                  view = mInflater.inflate(R.layout.empty_phone_number_item, parent, false);
                  if (view != null) {
                      TextView type_view   = view.findViewById(R.id.number_type);
                      if (type_view != null) {
                          type_view.setText(record.phone_type);
                      }
                  }
              }       
          }
          return view;
      }
    }
    
    /**
     * phone_type holds a display label, not the raw type code. A null phone_number marks the
     * enter-info row.
     */
    private class PhoneNumberRecord {
       String phone_number;
       String phone_type;
    }
    
    /**
    * retrieve the contact number string for each types of number.
    */
    private String getNumTypeString (int type) {
          // Maps a contacts phone type code to a localized label. Types not listed, such as a
          // custom type, return null, so the adapter leaves the type label blank.
          String type_string = null;
          switch (type) {
          case Phone.TYPE_HOME:
              type_string = getResources().getString(R.string.phone_type_home);
              break;
          case Phone.TYPE_MOBILE:
              type_string = getResources().getString(R.string.phone_type_mobile);
              break;
          case Phone.TYPE_WORK:
              type_string = getResources().getString(R.string.phone_type_work);
              break;
          case Phone.TYPE_FAX_WORK:
              type_string = getResources().getString(R.string.phone_type_fax_work);
              break;
          case Phone.TYPE_FAX_HOME:
              type_string = getResources().getString(R.string.phone_type_fax_home);
              break;
          case Phone.TYPE_PAGER:
              type_string = getResources().getString(R.string.phone_type_pager);
              break;
          case Phone.TYPE_OTHER:
              type_string = getResources().getString(R.string.phone_type_other);
              break;
          case Phone.TYPE_CALLBACK:
              type_string = getResources().getString(R.string.phone_type_call_back);
              break;
          case Phone.TYPE_CAR:
              type_string = getResources().getString(R.string.phone_type_car);
              break;
          case Phone.TYPE_COMPANY_MAIN:
              type_string = getResources().getString(R.string.phone_type_company_main);
              break;
          case Phone.TYPE_ISDN:
              type_string = getResources().getString(R.string.phone_type_isdn);
              break;
          case Phone.TYPE_MAIN:
              type_string = getResources().getString(R.string.phone_type_main);
              break;
          case Phone.TYPE_OTHER_FAX:
              type_string = getResources().getString(R.string.phone_type_other_fax);
              break;
          case Phone.TYPE_RADIO:
              type_string = getResources().getString(R.string.phone_type_radio);
              break;
          case Phone.TYPE_TELEX:
              type_string = getResources().getString(R.string.phone_type_telex);
              break;
          case Phone.TYPE_TTY_TDD:
              type_string = getResources().getString(R.string.phone_type_tty_tdd);
              break;
          case Phone.TYPE_WORK_MOBILE:
              type_string = getResources().getString(R.string.phone_type_work_mobile);
              break;
          case Phone.TYPE_WORK_PAGER:
              type_string = getResources().getString(R.string.phone_type_work_pager);
              break;
          case Phone.TYPE_ASSISTANT:
              type_string = getResources().getString(R.string.phone_type_assistant);
              break;
          case Phone.TYPE_MMS:
              type_string = getResources().getString(R.string.phone_type_mms);
          default: 
              break;
          }
          return type_string;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d(TAG, "onMenuItemClick()");
        // Popup menu items go through the same handler as the options menu, so both menus behave
        // the same.
        return onOptionsItemSelected(item);
    }
    
    // Option menu starts
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Log.d(TAG, "====onCreateOptionsMenu()");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.common_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always returns true, so the menu is shown unchanged every time.
        Log.d(TAG, "====onPrepareOptionsMenu()");
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for unknown ids without calling the superclass.
        boolean handled = true;
        Log.d(TAG, "====onOptionsItemSelected()");

        switch (item.getItemId()) {
            case R.id.menu_settings:
              launchDockSettings();
              break;
            case R.id.menu_exit:
              // Opens the home screen and then finishes this activity.
              AppUtils.launchHomeScreen(mContext);
              finish();
              break;
            default:
              handled = false;
              break;
        }
        return handled;
    }


    /**
     * Handles the two text options in the setup dialog. The picker path closes the dialog first,
     * and its result comes back through onActivityResult.
     */
    private View.OnClickListener menuTextViewListener = new View.OnClickListener() {

        public void onClick(View childView) {
            switch(childView.getId()) {
                case R.id.contacts_picker :
                    Log.d(TAG, "====Clicked Conf Call Set up");
                    // set up from contact list
                    dismissDlg(CONF_CALL_SETUP_DIALOG);
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
                    contactPickerIntent.setType(Contacts.CONTENT_TYPE);
                    startActivityForResult(contactPickerIntent, REQUEST_LAUNCH_CONTACT_PICKER);
                    break;
                case R.id.ent_conf_call_info:
                    Log.d(TAG, "====Clicked Enter Conf Call Info");
                    // Enter the conference number directly
                    dismissDlg(CONF_CALL_SETUP_DIALOG);
                    showDlg(CONF_CALL_INFO_DIALOG);
                    break;
                default:
                    break;
            }
        }
    };

    
    /**
     * Saves the tapped number, clears the stored ID that belonged to the old number, and switches
     * the button to its dial icon. Tapping the enter-info row opens manual entry instead. The setup
     * dialog is closed on every path.
     */
    private AdapterView.OnItemClickListener numberClickListener = new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          
          if (id != -1 && mAdapter != null) {
              PhoneNumberRecord phone_num_record = mAdapter.getItem(position);
              if (phone_num_record != null) { 
                  if (phone_num_record.phone_number != null) {
                      // update the shared preferences
                      SharedPreferences.Editor editor = mSharedPrefs.edit();
                      editor.putString(SPEAKERPHONE_DOCK_CONF_CALL_NUMBER_KEY, phone_num_record.phone_number);
                      editor.putString(SPEAKERPHONE_DOCK_CONF_CALL_ID_KEY, null);
                      editor.apply();
                      // update the UI
                      mConfInfoSet = true;
                      if (mConfCallSetupImageView != null) {
                          mConfCallSetupImageView.setImageResource(R.drawable.ic_host_meeting);
                      }
                  } else {
                      Log.d(TAG, "====Clicked Enter Conf Call Info");
                      // Enter the conference number directly
                      dismissDlg(CONF_CALL_SETUP_DIALOG);
                      showDlg(CONF_CALL_INFO_DIALOG);
                  }
              }
          }
          // After the enter-info branch this call finds the setup dialog already null and does
          // nothing.
          dismissDlg(CONF_CALL_SETUP_DIALOG);
      }
    };
    
    /**
     * Handles the conference-update and reset broadcasts declared above.
     */
    public class SpeakerphoneDockUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "====SpeakerphoneDockUpdateReceiver onReceive()");
            String action = intent == null ? null : intent.getAction();
            if (action != null) {
                // update conference call information
                if (action.equals(SPEAKERPHONE_DOCK_CONF_INFO_UPDATE_EVT)) {                    
                    // update the UI
                    updateHostMeetingIcon();
                } else if (action.equals(SPEAKERPHONE_DOCK_RESET_EVT)) {
                    mAddAppManager.resetHotseatMgr(); 
                    if (mSharedPrefs != null) {
                        SharedPreferences.Editor edit = mSharedPrefs.edit();
                        // putString with a null value removes the key, so getSavedConfNum returns
                        // null afterwards and the icon goes back to setup.
                        edit.putString(SPEAKERPHONE_DOCK_CONF_CALL_NUMBER_KEY,null);
                        edit.putString(SPEAKERPHONE_DOCK_CONF_CALL_ID_KEY,null);
                        edit.apply();
                    }
                    updateHostMeetingIcon();
                   
                }
            }
        }
    } 
    
  
    private void handleOverFlowMenu() {
        // Shows the overflow button only if the layout has one, and routes its clicks to onClick.
        mOverflowMenuButton = findViewById(R.id.overflow_menu);
        if (mOverflowMenuButton != null) {
            mOverflowMenuButton.setVisibility(View.VISIBLE);
            mOverflowMenuButton.setOnClickListener(this); 
            
        }
    }
    private PopupMenu mPopupMenu;
    /**
     * Any popup already shown is dismissed first, so mPopupMenu only ever tracks one popup.
     */
    private void showPopupMenu() {
        Log.d(TAG, "showPopupMenu()");
        if (mPopupMenu != null) {
            dismissPopupMenu();
        }
        mPopupMenu = new PopupMenu(this, mOverflowMenuButton);
        mPopupMenu.inflate(R.menu.common_menu);
        mPopupMenu.setOnMenuItemClickListener(this);
        mPopupMenu.show();

    }
    
    private void dismissPopupMenu() {
        Log.d(TAG, "dismissPopupMenu()");
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
    }
    
    /**
     * Opens the settings screen with startActivity, so no result is returned.
     */
    private void launchDockSettings() {
        Intent in = new Intent();
        // The settings page is a fragment, shown in the dock's preference activity.
        in.setClass(this, DeskDockSettingsActivity.class);
        in.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SpeakerphoneDockSettings.class.getName());
        try {
            startActivity(in);
          } catch (Exception e) {
              Log.d(TAG, "exception on launching moto music" + e.toString());
          }
    }
    
    private void registerBatteryReceiver() {
        mBatteryReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
            	Log.d(TAG,"====BatteryReceiver onReceive()");
                //update the wakelock
            	AppUtils.updateWakelock(SpeakerphoneDock.this, intent);
            }
        };
        
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current battery intent
        // immediately. That intent lets the wakelock be set before the first change arrives.
        Intent in = registerReceiver(mBatteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        //update the wakelock
    	AppUtils.updateWakelock(mContext, in);
    }
    
	/**
	 * Builds and shows one of the two conference dialogs, closing an existing one of the same kind
	 * first. The setup dialog shows its options or the picked contact's numbers, and the info
	 * dialog is pre-filled with the saved values.
	 */
	private void showDlg(int id) {
		if (id == CONF_CALL_SETUP_DIALOG) {
		    // Check for other dialogs and dismiss them 
		    if (mConfSetupDialog != null) {
		        dismissDlg(CONF_CALL_SETUP_DIALOG);
		    }
		    LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.confcall_setup_preference, (ViewGroup)findViewById(R.id.setup_perf_diag));
		    ListView list = layout.findViewById(R.id.phonenumber_list);
		    list.setOnItemClickListener(numberClickListener);
		    View contacts_picker = layout.findViewById(R.id.contacts_picker);
		    contacts_picker.setOnClickListener(menuTextViewListener);
            View ent_conf_call_info = layout.findViewById(R.id.ent_conf_call_info);
            ent_conf_call_info.setOnClickListener(menuTextViewListener);
		    
		    // show() is called before the content is adjusted. The later show() calls act on a
		    // dialog that is already showing.
		    mConfSetupDialog = new AlertDialog.Builder(this).setTitle(R.string.menu_select_conf_call_info)
		                 .setView(layout).show(); 

		    ListView numberList = layout.findViewById(R.id.phonenumber_list);
		    TextView contactPicker =  layout.findViewById(R.id.contacts_picker);
		    TextView enterConfInfo = layout.findViewById(R.id.ent_conf_call_info);
		    
		    // Nulling the field on dismiss lets dismissDlg and the next showDlg treat the dialog
		    // as closed, however it was dismissed.
		    mConfSetupDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
		        public void onDismiss(DialogInterface dialog) {
		            Log.d(TAG,"loadContent(): onDismiss()");
		            mConfSetupDialog = null;
		        }
		    });
		            
		    // No contact has been picked in this round, so only the picker and enter-info options
		    // are shown.
		    if (mContactRowId == -1) {
		        Log.w(TAG, "====no contact selected for the conf call setup");
		        if (numberList != null )  numberList.setVisibility(View.GONE);
		        if (contactPicker != null) contactPicker.setVisibility(View.VISIBLE);
		        if (enterConfInfo != null) enterConfInfo.setVisibility(View.VISIBLE);
		        
		    } else {
		        // Re-queries the picked contact for its display name and _ID. The _ID is what the
		        // phone number query keys on.
		        Cursor contactCursor = getContentResolver().query(mContactUri, null, null, null, null);
		        if (contactCursor != null) {
		            contactCursor.moveToFirst();
		            if (contactCursor.getCount() == 0) {
		                Log.w(TAG, "====no contact found with the id");
		                if (numberList != null )  numberList.setVisibility(View.GONE);
		                if (contactPicker != null) contactPicker.setVisibility(View.VISIBLE);
		                if (enterConfInfo != null) enterConfInfo.setVisibility(View.VISIBLE);
		                contactCursor.close();
		                mConfSetupDialog.show();
		                return;
		            }
		            String contact_name = contactCursor.getString(contactCursor.getColumnIndex(Contacts.DISPLAY_NAME));
		            mConfSetupDialog.setTitle(contact_name);
		            String contact_id   = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));
		            contactCursor.close();
		            // now update the context with the id
		            updateContactNumberListView(contact_id, numberList, contactPicker, enterConfInfo);
		        }
		    }
        
		    // The title is set again whenever the picker option is not hidden, meaning no numbers
		    // list is shown.
		    if (contactPicker == null || contactPicker.getVisibility() != View.GONE) {                  
		        mConfSetupDialog.setTitle(R.string.menu_select_conf_call_info);
		    }
		    mConfSetupDialog.show();
		    
		} else if (id == CONF_CALL_INFO_DIALOG) {
		    // Check for other dialogs and dismiss them 
		    if (mConfCallInfoDialog != null) {
		        dismissDlg(CONF_CALL_INFO_DIALOG);
		    }
		    // Manual entry of the conference number and ID. Once the dialog is shown its fields
		    // are pre-filled from preferences with the cursor placed at the end of the text.
		    mConfCallInfoDialog = new SpeakerphoneEnterConfInfoDialog(this);
		    mConfCallInfoDialog.show();
		    EditText input_conf_call_no = mConfCallInfoDialog.findViewById(R.id.conf_no_edit);
		    EditText input_conf_call_id = mConfCallInfoDialog.findViewById(R.id.conf_id_edit);
		    
		    //show the saved conf info
		    if (input_conf_call_no != null)  {
		          input_conf_call_no.requestFocus();
		          input_conf_call_no.setText(getSavedConfNum());
		          if (getSavedConfNum() != null) {
		              input_conf_call_no.setSelection(getSavedConfNum().length());
		          }                  
		    }
		    if (input_conf_call_id != null) {
		          input_conf_call_id.setText(getSavedConfID());
		          if (getSavedConfID() != null) {
		              input_conf_call_id.setSelection(getSavedConfID().length());
		          }
		    }
		}
    }
    
	/**
	 * Dismisses and nulls the chosen dialog. Any id other than CONF_CALL_INFO_DIALOG targets the
	 * setup dialog, and an already-null dialog is skipped.
	 */
	private void dismissDlg(int id) {
	    Log.v(TAG, "dismissDlg is called");
	    if (id == CONF_CALL_INFO_DIALOG) {
	          if (mConfCallInfoDialog != null) {
	              mConfCallInfoDialog.dismiss();
	              mConfCallInfoDialog = null;
	          }
	    }  else  {
	          if (mConfSetupDialog != null) {
	              mConfSetupDialog.dismiss();
	              mConfSetupDialog = null;
	          }
	    }
	}

    private String getSavedConfNum() {
	    // Returns null when no number is stored or the preferences are not open yet.
	    return mSharedPrefs != null ? mSharedPrefs.getString(SPEAKERPHONE_DOCK_CONF_CALL_NUMBER_KEY, null) : null;
	}
	
	private String getSavedConfID() {
		return mSharedPrefs != null ? mSharedPrefs.getString(SPEAKERPHONE_DOCK_CONF_CALL_ID_KEY, null) : null;
	}
	
	//update the host meeting icon
    private void updateHostMeetingIcon() {
    	//check if meeting info has been set 
    	String conf_call_no = getSavedConfNum();
    	// An empty string counts as "not set", the same as null.
    	if (conf_call_no == null || conf_call_no.length() == 0) {
    	    if (mConfCallSetupImageView != null) {
    	        mConfCallSetupImageView.setImageResource(R.drawable.ic_setup_meeting);
    	    }
    	    mConfInfoSet = false;
    	} else {
    	    if (mConfCallSetupImageView != null) {
    	        mConfCallSetupImageView.setImageResource(R.drawable.ic_host_meeting);
    	    }
    	    mConfInfoSet = true;
    	}
    }
    
    /**
     * The early return keeps repeated calls for the same state from redoing the work. Going active
     * shows the dock, removes the dim and arms the timer. Going inactive closes dialogs, starts
     * the clock animation, dims and stops the timer, so the one-shot alarm is armed again only on
     * return to active.
     */
    private void showScreen(int state) {
        if (mScreenState == state) return;
        mScreenState = state;
        switch (mScreenState) {
            case SCREEN_STATE_ACTIVE:
                Log.d(TAG, " ==> stateTransition -- DOCK_STATE_ACTIVE");
                mScreenActive.setVisibility(View.VISIBLE);
                mScreenActive.setVisibility(View.VISIBLE);
                mScreenInactive.stopAnimationStyle(DigitalClockRenderer.DIGITAL_CLOCK_ANIMATION_STYLE_DANCE);
                mScreenInactive.setVisibility(View.GONE);
                mMusicLayout.setVisibility(View.VISIBLE);
                mMusicBar.updateMusicViews(View.VISIBLE);
                doDim(false);
                startStateMonitorTimer();
                break;
            
            case SCREEN_STATE_INACTIVE:
                Log.d(TAG, " ==> stateTransition -- DOCK_STATE_INACTIVE");
                dismissDlg(CONF_CALL_SETUP_DIALOG);
                dismissDlg(CONF_CALL_INFO_DIALOG);
                mAddAppManager.dismissAddAppDlg();
                mScreenActive.setVisibility(View.GONE);
                mScreenInactive.setVisibility(View.VISIBLE);
                mScreenInactive.startAnimationStyle(DigitalClockRenderer.DIGITAL_CLOCK_ANIMATION_STYLE_DANCE, mScreenInactive);
                mMusicBar.updateMusicViews(View.GONE);
                doDim(true);
                clearStateMonitorTimer();
               break;
            default:
                break;
        }
    } 
    
    
    public void resetStateMonitorTimer() {
        // Clearing first is needed because startStateMonitorTimer does nothing while a timer runs.
        // The new deadline is now plus the full duration.
        clearStateMonitorTimer();
        startStateMonitorTimer();
    }

    public void clearStateMonitorTimer() {
        // The running flag is cleared first, so a later start always arms a new alarm even if the
        // cleanup below finds nothing to release.
        mIsStateTimerRunning = false;
        if (mStateTimerAlarmReceiver != null) {
            unregisterReceiver(mStateTimerAlarmReceiver);
            mStateTimerAlarmReceiver = null;
        }
        if (mStateTimerBroadcastIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(mStateTimerBroadcastIntent);
                mStateTimerBroadcastIntent = null;
            }
        }
    }

    public void startStateMonitorTimer() {
        if (!mIsStateTimerRunning) { // if not already running 
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 
            if (am != null) { 
                // ELAPSED_REALTIME does not wake the device, and the alarm fires once. For
                // example, a 60000 ms duration fires 60 s after this call, and a touch re-arms it
                // through resetStateMonitorTimer.
                mStateTimerBroadcastIntent = PendingIntent.getBroadcast(this, 0, new Intent(SCREEN_STATE_MONITOR_TIMER_EVT), 0);
                mStateTimerAlarmReceiver   = new AlarmReceiver();
                registerReceiver(mStateTimerAlarmReceiver, new IntentFilter(SCREEN_STATE_MONITOR_TIMER_EVT));
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()  + mStateMonitorDuration,
                                                                 mStateTimerBroadcastIntent);
                mIsStateTimerRunning = true;
            }
        }
    }   
    
    
    static final int SCREEN_STATE_ACTIVE     = 0;
    static final int SCREEN_STATE_INACTIVE   = 1;
    /**
     * Broadcast action sent by the inactivity alarm and matched by AlarmReceiver.
     */
    static final String SCREEN_STATE_MONITOR_TIMER_EVT   = "com.motorola.speakerphonedock.STATE_MONITOR_TIMER_EVT";
    /**
     * Resource names handed to HotseatManager in onCreate.
     */
    static final String HOTSEAT_BUTTON_RES_ID = "hotseat_imagebutton";
    static final String HOTSEAT_IMAGE_RES_ID  = "hotseat_imageview"; 
    
    /**
     * Always sets LAYOUT_IN_SCREEN and DIM_BEHIND. Only FULLSCREEN is toggled, so the status bar
     * is hidden while the clock screen shows and returns on the active screen.
     */
    private void doDim(boolean fade) {
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND; 

        if (fade) {
            // go fullscreen while faded
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        win.setAttributes(params);
    }
    
    /**
     * Every view is cast to ViewGroup. For leaf views the cast throws, the exception is caught,
     * and only that view's own drawables are cleared. Children are cleared before their parent.
     */
    private void nullViewDrawablesRecursive(View view) {
        if (view != null) {
            try {
                ViewGroup viewGroup = ((ViewGroup) view);
                int childCount = viewGroup.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View child = viewGroup.getChildAt(index);
                    nullViewDrawablesRecursive(child);
                }
            } catch (Exception e) {
            }
            nullViewDrawable(view);
        }
    }
    
    /**
     * Each step has its own try, so a view that is not an ImageView still has its background
     * cleared.
     */
    private void nullViewDrawable(View view) {
        try {
            view.setBackgroundDrawable(null);
        } catch (Exception e) {
        }

        try {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
        } catch (Exception e) {
        }
    }

    protected SharedPreferences getSharedPrefs() {
        // Returns the same private preferences file used throughout this class. It is null until
        // onCreate has run.
        return mSharedPrefs;
    }

}
