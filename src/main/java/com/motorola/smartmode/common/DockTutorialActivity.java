/*
 * Shows a docking tutorial and marks it as seen by writing FirstTimeStartDeskDock as false to the
 * DeskDockSharedPref preferences in onCreate. It closes when the get-started button is tapped or
 * when a dock broadcast reports the device undocked; the dock receiver is registered in onCreate
 * and removed in onDestroy.
 */
package com.motorola.smartmode.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.motorola.smartmode.R;

public class DockTutorialActivity extends Activity {

    private View mBtnGetStarted;
    private IntentFilter mDockEventFilter = null;
    private DockTutorialReceiver mDockTutorialReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("DockTutorialActivity", "onCreate() start");
        setContentView(R.layout.dock_tutorial_activity);

        /* buttons */
        mBtnGetStarted = findViewById(R.id.btn_getstarted);
        if (mBtnGetStarted != null) {
            mBtnGetStarted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("DockTutorialActivity", "mBtnGetStarted.onClick() v=" + v);
                    finish();

                }
            });
        }
        // The flag is written on creation, not when the button is tapped, so leaving the tutorial
        // any other way still counts as seen.
        SharedPreferences sharedPrefs = getSharedPreferences("DeskDockSharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("FirstTimeStartDeskDock", false);
        editor.apply();

        mDockTutorialReceiver = new DockTutorialReceiver();
        mDockEventFilter = new IntentFilter();
        mDockEventFilter.addAction(Intent.ACTION_DOCK_EVENT);
        // ACTION_DOCK_EVENT is a sticky broadcast, so the receiver can get the current dock state
        // as soon as it is registered and finish at once if undocked.
        this.registerReceiver(mDockTutorialReceiver, mDockEventFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(mDockTutorialReceiver);
        Log.d("DockTutorialActivity", "onDestroy");

    }

    public class DockTutorialReceiver extends BroadcastReceiver {
        public DockTutorialReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("DockTutorialActivity", "DockTutorialActivity - onReceive()");
            String action = intent.getAction();

            if (action == null || !action.equals(Intent.ACTION_DOCK_EVENT)) {
                return;
            }

            // A missing extra is read as undocked, which finishes the activity; every other dock
            // state leaves it open.
            int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE,
                    Intent.EXTRA_DOCK_STATE_UNDOCKED);
            switch (dockState) {
                case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                    Log.d("DockTutorialActivity", "FINISH");
                    finish();
                    break;
                default:
                    break;

            }
        }
    };

}
