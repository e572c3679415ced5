package com.motorola.smartmode.common;

import android.app.Dialog;

/**
 * A settings fragment that builds its own dialogs by id, for DockSettingDialogFragment to show:
 * onCreateDialog builds the dialog once, onPrepareDialog fills it each time it is shown.
 */
public interface DockSettingDialogCreatable {
    Dialog onCreateDialog(int id);

    void onPrepareDialog(int id, Dialog dialog);
}
