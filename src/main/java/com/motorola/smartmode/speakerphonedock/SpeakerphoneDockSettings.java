/*
 * Shows the speakerphone dock settings screen as a preference fragment, and closes its host
 * activity when the dock is removed or the dock service asks it to exit. onCreate loads the
 * preferences, sets up the home-as-up action and registers a receiver, which onDestroy
 * unregisters. Clicking the conference-call or reset entry goes through showDialog, which hands
 * this fragment and a dialog id to DockSettingDialogFragment. onCreateDialog and onPrepareDialog
 * build and fill the dialog for that id. The conference call number and id are read from the
 * private SpeakerphoneDockSharedPref file, the same file the entry dialog writes to.
 */
package com.motorola.smartmode.speakerphonedock;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.DockSettingDialogCreatable;
import com.motorola.smartmode.common.DockSettingPreferenceFragment;

public class SpeakerphoneDockSettings extends DockSettingPreferenceFragment
    implements Preference.OnPreferenceChangeListener,
        DockSettingDialogCreatable {
    private static final String TAG = "SpeakerphoneDockSettings";

    private static final String ACTION_DOCK_SERVICE_STATE_CHANGED =
        "com.motorola.dockservice.action.DOCK_SERVICE_STATE_CHANGED";

    private static final String CONF_CALL_SETTINGS = "conf_call_settings";
    private static final String RESET_SETTINGS = "reset_settings";

    private static final int DOCKED_NONE = 0;

    /**
     * Dialogs built by onCreateDialog, kept so that onStop can dismiss them; each is null when
     * that dialog is not open.
     */
    Dialog mEnterConfInfoDlg = null;
    Dialog mResetCnfDlg = null;
    private static final String EXTRA_SHOULD_EXIT = "com.motorola.dockservice.extra.SHOULD_EXIT";

    private SharedPreferences mSharedPrefs = null;

    /**
     * Dialog ids passed to showDialog and matched again in onCreateDialog and onPrepareDialog.
     */
    private static final int CONF_CALL_INFO_DIALOG = 2;
    private static final int RESET_TO_DEFAULT_CONF_DIALOG = 3;
    private DialogFragment mDialogFragment;

    protected void showDialog(int dialogId) {
        Log.d(TAG, "showDialog().");

        // Only one dialog fragment is kept at a time: any earlier one is dismissed before the new
        // one is created, so repeated clicks do not stack dialogs.
        if (mDialogFragment != null) {
            Log.d(TAG, "Old dialog fragment not null!");
            mDialogFragment.dismiss();
            mDialogFragment = null;
        }
        mDialogFragment = new DockSettingDialogFragment(this, dialogId);
        // The id as a string doubles as the fragment tag, for example "2" for the conference-call
        // dialog.
        mDialogFragment.show(mActivity.getFragmentManager(), Integer.toString(dialogId));
    }

    /**
     * Finishes the host activity on either of the two broadcasts registered in onCreate, when that
     * broadcast's extras say the screen should close.
     */
    public class DockEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BedsideDockSettings", "====DockEventReceiver onReceive()");
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_DOCK_SERVICE_STATE_CHANGED)) {
                    // A missing extra counts as true, so a state-change broadcast without it also
                    // closes the screen.
                    if (intent.getBooleanExtra(EXTRA_SHOULD_EXIT, true)) {
                        if(!mActivity.isFinishing()) {
                            mActivity.finish();
                        }
                    }
                }
                /* simply finish activity when dock state turns to DOCKED_NONE */    
                if(Intent.ACTION_DOCK_EVENT.equals(action)) {
                    // A dock event without a dock state extra defaults to DOCKED_NONE and is
                    // handled as an undock.
                    final int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, DOCKED_NONE);
                    if(dockState == DOCKED_NONE) {
                        mActivity.finish();
                    }
                }
            }
        }
    }

    private DockEventReceiver mDockEventReceiver = null;
    private IntentFilter mDockEventFilter = null;

    private Activity mActivity = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity must be set first, because the receiver, the dialogs and showDialog all go
        // through it.
        mActivity = getActivity();
        mSharedPrefs = mActivity.getSharedPreferences("SpeakerphoneDockSharedPref", Context.MODE_PRIVATE);
        addPreferencesFromResource(R.layout.speakerphone_dock_settings);
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);
        }

        mDockEventReceiver = new DockEventReceiver();
        mDockEventFilter = new IntentFilter();
        mDockEventFilter.addAction(Intent.ACTION_DOCK_EVENT);
        mDockEventFilter.addAction(ACTION_DOCK_SERVICE_STATE_CHANGED);
        // The receiver stays registered on the activity for the fragment's whole life. onDestroy
        // unregisters it and clears the field so it is not unregistered twice.
        mActivity.registerReceiver(mDockEventReceiver, mDockEventFilter);
    }

    @Override
    public void onStop() {
        // Open dialogs are dismissed when the fragment stops and their fields are cleared, so
        // onCreateDialog builds fresh ones next time.
        if (mEnterConfInfoDlg != null) {
            mEnterConfInfoDlg.dismiss();
            mEnterConfInfoDlg = null;
        }

        if (mResetCnfDlg != null) {
            mResetCnfDlg.dismiss();
            mResetCnfDlg = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mDockEventReceiver != null) {
            mActivity.unregisterReceiver(mDockEventReceiver);
            mDockEventReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the action bar closes this fragment; any other item returns false and is
                // left to other handlers.
                finishFragment();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The two dialog entries are consumed here and return true; any other key falls back to
        // the default handling.
        boolean result = true;
        String key = preference.getKey();

        if (CONF_CALL_SETTINGS.equals(key)) {
            showDialog(CONF_CALL_INFO_DIALOG);
        } else if (RESET_SETTINGS.equals(key)) {
            showDialog(RESET_TO_DEFAULT_CONF_DIALOG);
        } else {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return result;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Always returns false, so a change reported to this listener is not applied.
        return false;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        Log.d(TAG, "onPrepareDialog() id=" + id);

        switch (id) {
        case CONF_CALL_INFO_DIALOG: {
            EditText input_conf_call_no = (EditText) dialog
                    .findViewById(R.id.conf_no_edit);
            EditText input_conf_call_id = (EditText) dialog
                    .findViewById(R.id.conf_id_edit);
            // Both fields are refilled from the shared preferences each time the dialog is
            // prepared, so typed text that was never saved is discarded.
            if (input_conf_call_no != null) {
                // restore the saved number and put the cursor at its end
                input_conf_call_no.requestFocus();
                String conf_no = null;
                if (mSharedPrefs != null) {
                    conf_no = mSharedPrefs.getString("conf_call_no",
                            null);
                }
                // setText(null) leaves the field empty when nothing is saved. With a saved
                // "12345", the selection is set to 5, which puts the cursor after the last digit.
                input_conf_call_no.setText(conf_no);
                if (conf_no != null) {
                    input_conf_call_no.setSelection(conf_no.length());
                }
            }

            if (input_conf_call_id != null) {
                String conf_id = null;
                if (mSharedPrefs != null) {
                    conf_id = mSharedPrefs.getString("conf_call_id", null);
                }
                input_conf_call_id.setText(conf_id);
                if (conf_id != null) {
                    input_conf_call_id.setSelection(conf_id.length());
                }
            }
            break;
        }
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        Log.d(TAG, "onCreateDialog() id=" + id);

        switch (id) {
        case CONF_CALL_INFO_DIALOG:
            mEnterConfInfoDlg = new SpeakerphoneEnterConfInfoDialog(mActivity);
            dialog = mEnterConfInfoDlg;
            break;

        case RESET_TO_DEFAULT_CONF_DIALOG:
            // Built here and shown by the dialog fragment; it is kept in mResetCnfDlg so that
            // onStop can dismiss it.
            mResetCnfDlg = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.menu_settings_reset_to_default)
                    .setIcon(R.drawable.ic_dialog_warning)
                    .setMessage(R.string.reset_to_default_conf_dlg_content)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK only announces the reset by broadcast; this screen does not
                            // change the stored values itself. Cancel has no listener and just
                            // closes the dialog.
                            mActivity.sendBroadcast(new Intent("com.motorola.smartmode.speakerphonedock.RESET_EVT"));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog = mResetCnfDlg;
            break;
        }

        // An unknown id returns null.
        return dialog;
    }
}
