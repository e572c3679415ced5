package com.motorola.smartmode.common;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Dialog preference whose dialog holds a seek bar. Subclasses give the dialog layout and bind the
 * seek bar in onBindDialogView.
 */
public class SeekBarDialogPreference extends DialogPreference {

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
