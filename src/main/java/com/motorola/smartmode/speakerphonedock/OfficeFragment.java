/*
 * Inflates the dock office main layout without a parent and passes it to the base fragment's
 * initCommonView before returning it as this fragment's view.
 */
package com.motorola.smartmode.speakerphonedock;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.OfficeModeBaseFragment;

public class OfficeFragment extends OfficeModeBaseFragment {
    private static final String TAG = "OfficeFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() start");
        View view = inflater.inflate(R.layout.dock_office_main, null);
        initCommonView(view);
        return view;
    }

}
