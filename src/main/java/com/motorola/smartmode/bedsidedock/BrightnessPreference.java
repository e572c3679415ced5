package com.motorola.smartmode.bedsidedock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.SeekBarDialogPreference;
import com.motorola.smartmode.providers.SmartDockSettings;

public class BrightnessPreference extends SeekBarDialogPreference implements SeekBar.OnSeekBarChangeListener
{
    /** Logger tag */
    private static final String LOG_TAG = "BrightnessPreference";

    /**
     * Debug logging is always on as the flag stands.
     */
    private static final boolean DEBUG = true;

    /** Minimum brightness level of the backlight */
    public static final int MINIMUM_BACKLIGHT = 2;

    /** Maximum brightness level of the backlight */
    public static final int MAXIMUM_BACKLIGHT = 200;

    /**
     * Backlight value used while displaying the seek bar of the <b>Brightness</b> attribute.
     */
    private static final int BACKLIGHT_SEEK_BAR_VALUE = MAXIMUM_BACKLIGHT - MINIMUM_BACKLIGHT;

    /** Seeker bar for adjusting brightness */
    private SeekBar mSeekBar;

    /** To store the current value of brightness */
    private int mOldBrightness;

    public BrightnessPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_dialog_brightness);
    }

    /** {@inheritDoc} */
    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        mSeekBar = view.findViewById(R.id.seekbar);
        mSeekBar.setMax(BACKLIGHT_SEEK_BAR_VALUE);
        int brightness = SmartDockSettings.getInt(getContext().getContentResolver(),
                "bedsidedock_night_mode_brightness", 0);
        // A missing or out-of-range stored value falls back to one fifth of the range above the
        // minimum: 2 + 198/5 = 2 + 39 = 41.
        if(brightness < MINIMUM_BACKLIGHT || brightness > MAXIMUM_BACKLIGHT)
            brightness = MINIMUM_BACKLIGHT+ (MAXIMUM_BACKLIGHT - MINIMUM_BACKLIGHT)/5;
        mOldBrightness = brightness;
        // Progress is offset by the minimum, so brightness 41 shows as progress 39.
        mSeekBar.setProgress(mOldBrightness - MINIMUM_BACKLIGHT);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void showDialog(Bundle state)
    {
        if (DEBUG) {
            Log.d(LOG_TAG, " ==> showDialog ");
        }

        super.showDialog(state);

        // Applied after the dialog is shown because setScreenBrightness needs the dialog window;
        // before that it just returns.
        setScreenBrightness(mOldBrightness);
    }

    /** {@inheritDoc} */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
    {
        // Previews the brightness live on the dialog window only, not the system setting.
        setScreenBrightness(progress + MINIMUM_BACKLIGHT);
    }

    /** {@inheritDoc} */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // not needed method but do not remove
    }

    /** {@inheritDoc} */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // not needed method but do not remove
    }

    /** {@inheritDoc} */
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Saved only on the positive button; the dialog window brightness is reset either way.
            int progress = mSeekBar.getProgress() + MINIMUM_BACKLIGHT;
            SmartDockSettings.putInt(getContext().getContentResolver(),
                    "bedsidedock_night_mode_brightness", progress);
        }
        // -1 is out of range, so the window goes back to the system brightness.
        setScreenBrightness(-1);
    }

    /**
     * This sets up the current window brightness. Setting a value of -1 will reset the brightness
     * back to the System brightness value.
     *
     * @param brightness The brightness level, between -1 (system default) and
     *         {@link #MAXIMUM_BACKLIGHT}.
     */
    private void setScreenBrightness(int brightness)
    {
        Dialog dlg = getDialog();
        if (dlg == null) {
            if (DEBUG) {
                Log.d(LOG_TAG, " ==> setScreenBrightness : dlg not available");
            }
            return;
        }

        Window win = dlg.getWindow();
        if (win == null) {
            if (DEBUG) {
                Log.d(LOG_TAG, " ==> setScreenBrightness : window not available");
            }
            return;
        }


        float newBacklight;
        WindowManager.LayoutParams winParams = win.getAttributes();

        // System brightness
        if ((brightness > MAXIMUM_BACKLIGHT) || (brightness < MINIMUM_BACKLIGHT)) {
            newBacklight = -1;
        } else {
            // Window brightness is a 0 to 1 fraction of the maximum, e.g. 100 / 200 = 0.5; the
            // minimum 2 gives 0.01.
            newBacklight = (float) brightness / (float) MAXIMUM_BACKLIGHT;
        }

        // Window brightness
        winParams.screenBrightness = newBacklight;
        win.setAttributes(winParams);
    }
}
