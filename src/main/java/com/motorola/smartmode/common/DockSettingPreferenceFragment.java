package com.motorola.smartmode.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A PreferenceFragment that can close itself and show the dialogs a DockSettingDialogCreatable
 * subclass builds.
 */
public class DockSettingPreferenceFragment extends PreferenceFragment {

    /**
     * Closes this settings page the way Back does; a page shown on its own ends its activity.
     */
    public void finishFragment() {
        getActivity().onBackPressed();
    }

    /**
     * Shows the dialog its owner builds for one id. The owner and the id are kept as the target
     * fragment and request code, so both come back when the fragment is restored.
     */
    public static class DockSettingDialogFragment extends DialogFragment {
        public DockSettingDialogFragment() {
        }

        public DockSettingDialogFragment(DockSettingDialogCreatable owner, int id) {
            setTargetFragment((Fragment) owner, id);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return ((DockSettingDialogCreatable) getTargetFragment()).onCreateDialog(getTargetRequestCode());
        }

        @Override
        public void onStart() {
            super.onStart();
            ((DockSettingDialogCreatable) getTargetFragment()).onPrepareDialog(getTargetRequestCode(), getDialog());
        }
    }
}
