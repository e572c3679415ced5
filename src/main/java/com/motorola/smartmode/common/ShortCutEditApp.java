/*
 * Runs a list screen for editing the shortcut slots that the shared ShortCutHotSeat keeps. The
 * screen holds the singleton's live slot map, and its adapter draws one row per slot. Tapping a
 * row opens a dialog: an empty slot offers add, and a filled one offers remove or replace. Add and
 * replace open the system activity picker, and its result is written into the slot through
 * reAssign and save. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * reloads the map and redraws the rows whenever the update action arrives.
 */
package com.motorola.smartmode.common;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.smartmode.R;

import java.util.HashMap;

public class ShortCutEditApp extends ListActivity {

    private String TAG = "EditApp";
    ShortCutHotSeat hotseat;
    private EditAppListAdapter mAdapter;
    private HashMap<Integer, ShortCutInfor> mAppList;
    /**
     * Slot key waiting for a picker result; -1 means no pick is pending.
     */
    private int mNeedReplace = -1;
    private AlertDialog dialogMenu = null;
    /**
     * Labels shown in the open dialog; the click handler compares these strings to decide which
     * action was chosen.
     */
    private String[] menuItems = null;
    /**
     * Row position of the last tapped row, read later by the dialog's click handler.
     */
    private int mClickedId = 0;
    private IconUtil mIconUtil = null;

    private BroadcastReceiver mEditAppLauncherUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.motorola.smartmode.updateui".equals(intent.getAction())) {
                // syncData clears and refills the same HashMap that getShortCutList returns, so
                // the list redraws with fresh slot data.
                hotseat.syncData();
                mAppList = hotseat.getShortCutList();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }

        // The singleton is built from the application context, so it outlives this activity and is
        // shared with other users of the hot seat.
        hotseat = ShortCutHotSeat.getInstance(getApplicationContext());

        mAdapter = new EditAppListAdapter(getApplicationContext());
        // Must be assigned before setListAdapter, because getCount reads mAppList without a null
        // check.
        mAppList = hotseat.getShortCutList();

        setContentView(R.layout.edit_app_layout);
        setListAdapter(mAdapter);

	mIconUtil = new IconUtil(getApplicationContext());
	IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.smartmode.updateui");
        // With a null permission and a null handler, onReceive runs on the main thread, so
        // touching the adapter there is allowed.
        registerReceiver(mEditAppLauncherUpdateReceiver, filter, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from preferences so that changes made while the screen was hidden show up.
        hotseat.syncData();
        mAppList = hotseat.getShortCutList();
        mAdapter.notifyDataSetChanged();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onPause");
        if (dialogMenu != null) {
            // Dismiss any open dialog while the activity is no longer visible.
            dialogMenu.dismiss();
        }
        dialogMenu = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mEditAppLauncherUpdateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mClickedId = position;
        if (mAppList != null) {
            // Looks up the slot whose grid key equals the row position; a null component marks an
            // empty slot.
            if (null == mAppList.get(position).mComponentName) {
                menuItems = new String[] { getString(R.string.edit_app_add) };
                dialogMenu(true, null);
            } else {
                menuItems = new String[] { getString(R.string.edit_app_remove),
                        getString(R.string.edit_app_replace) };
                dialogMenu(false, mAppList.get(position).appname);
            }
        }
    }

    private class EditAppListAdapter extends BaseAdapter {

        private Context mContext;

        public EditAppListAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return mAppList.size();
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public Object getItem(int position) {
            // Returns the position itself, not a slot object; rows are drawn straight from
            // mAppList.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View tv;

            if (convertView == null) {
                tv = LayoutInflater.from(mContext).inflate(R.layout.edit_app_list_item, parent,
                        false);
            } else {
                // A recycled row keeps its earlier icon and visibility, so every branch below
                // resets them.
                tv = convertView;
            }

            if (mAppList != null) {
                ImageView img = tv.findViewById(R.id.appicon);
                TextView txt = tv.findViewById(R.id.appname);
                // An empty slot shows only the label. For filled slots the icon, cleared when the
                // slot has none, is made VISIBLE again because a recycled row may have hidden it.
                if (null == mAppList.get(position).mComponentName) {
                    txt.setText(R.string.edit_app_add);
                    img.setVisibility(View.GONE);
                } else {
                    if (mAppList.get(position).appicon != null) {
                        img.setImageBitmap(mIconUtil.createIconBitmap(mAppList.get(position).appicon));
                    } else {
                        img.setImageDrawable(null);
                    }
                    txt.setText(mAppList.get(position).appname);
                    img.setVisibility(View.VISIBLE);
                }
            }
            return tv;
        }
    }

    private void remove(int id) {
        if (mAppList != null) {
            // Passing a null component empties the slot but keeps its grid; save then persists the
            // change and rebuilds the map.
            hotseat.reAssign(mAppList.get(id), null);
            hotseat.save();
        }
        mAdapter.notifyDataSetChanged();
    }

    private void replace(int id) {
        mNeedReplace = id;
        // The request code 10000 must match the case in onActivityResult, or the pick is ignored.
        startAppPickerActivity(10000);
    }

    public void startAppPickerActivity(int requestCode) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The picker lists activities matching the MAIN/LAUNCHER intent given as EXTRA_INTENT, and
        // its result intent carries the chosen component.
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.select_application));
        try {
            startActivityForResult(pickIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            // A launch failure is only logged, and mNeedReplace stays set until a later pick
            // succeeds.
            Log.e(TAG, "ActivityNotFound. intent=" + pickIntent);
        } catch (Exception e) {
            Log.e(TAG, "Unable to launch intent=" + pickIntent);
        }
    }

    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode != RESULT_OK) {
            // A cancelled pick returns here and leaves mNeedReplace set; the next replace call
            // overwrites it anyway.
            return;
        }
        switch (requestCode) {
        case 10000: {
            if (mNeedReplace != -1 && data != null) {
                ComponentName cmp = data.getComponent();
                if (mAppList != null) {
                    hotseat.reAssign(mAppList.get(mNeedReplace), cmp);
                    hotseat.save();
                    mAdapter.notifyDataSetChanged();
                }
                // Cleared so that an unrelated later result cannot write into this slot.
                mNeedReplace = -1;
            }
        }
        }
    }

    private void dialogMenu(boolean ifadd, String title) {
        final String menuTitle;
        if (ifadd) {
            menuTitle = getString(R.string.edit_app_add_title);
        } else {
            menuTitle = title;
        }

        dialogMenu = new AlertDialog.Builder(this).setTitle(menuTitle)
                .setItems(menuItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Add and replace both open the picker for the tapped slot; any other
                        // label is remove.
                        if (getString(R.string.edit_app_add).equals(menuItems[which])
                                || getString(R.string.edit_app_replace).equals(menuItems[which])) {
                            replace(mClickedId);
                        } else {
                            remove(mClickedId);
                        }
                        dialogMenu.dismiss();
                        dialogMenu = null;
                    }
                }).create();
        dialogMenu.show();
    }
}
