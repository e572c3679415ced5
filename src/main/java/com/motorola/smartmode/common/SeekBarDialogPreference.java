package com.motorola.smartmode.common;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.motorola.smartmode.R;

/**
 * Dialog preference whose dialog holds a seek bar. Subclasses may give their own dialog layout
 * and bind the seek bar in onBindDialogView.
 */
public class SeekBarDialogPreference extends DialogPreference {

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.seekbar_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }
}
