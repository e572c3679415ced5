/*
 * Puts the shortcut hot seat into this fragment's LinearLayout and keeps it updated while the
 * fragment is visible. onResume attaches the layout to the ShortCutHotSeat obtained in onCreate,
 * starts its widget updates, and registers a receiver for the updateui action on the application
 * context; the receiver refreshes the hot seat on each matching broadcast. onPause unregisters
 * that receiver from the same context and onStop stops the widget updates, so resume and pause
 * calls pair up.
 */
package com.motorola.smartmode.speakerphonedock;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.ShortCutHotSeat;

public class OfficeAppFragment extends Fragment {
    private static final String TAG = "OfficeAppFragment";

    private Activity mActivity;

    LinearLayout mRootView;

    ShortCutHotSeat mHotSeat;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "onCreate()");
        mActivity = getActivity();
        // onResume and onStop use mHotSeat without a null check, so both rely on this assignment.
        mHotSeat = ShortCutHotSeat.getInstance(getActivity().getApplicationContext());
    }

    private BroadcastReceiver mMusicUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Null intents and other actions are ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.motorola.smartmode.updateui".equals(action)) {
                if (mHotSeat != null) {
                    mHotSeat.refresh();
                }
            }

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that exception is caught and logged here.
        try {
            if (mMusicUIUpdateReceiver != null) {
                getActivity().getApplicationContext().unregisterReceiver(mMusicUIUpdateReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unregisterReceiver failed");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        mHotSeat.StopUpdateWidget();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() start");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView() start");

        // The layout root must be a LinearLayout for the cast below, and it is inflated without
        // the container as parent.
        View grid = inflater.inflate(R.layout.office_app_fragment, null);
        Log.d(TAG, "onCreateView() get grid:" + (grid == null ? "null" : "success"));

        mRootView = (LinearLayout) grid;

        return grid;
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        Log.d(TAG, "onActivityCreated()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        mHotSeat.attach(mRootView);
        mHotSeat.StartUpdateWidget();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.smartmode.updateui");
        // Registered on the application context with no permission and no handler, so onReceive
        // runs on the main thread; unregistration must use the same context.
        getActivity().getApplicationContext().registerReceiver(mMusicUIUpdateReceiver, filter,
                null, null);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(), requestCode=" + requestCode);
    }

}
