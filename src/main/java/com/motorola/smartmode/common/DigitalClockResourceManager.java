/*
 * Maps an animation style to drawable resource ids for the clock's digit and separator images.
 * Every style currently gets the same set.
 */
package com.motorola.smartmode.common;

import com.motorola.smartmode.R;

public class DigitalClockResourceManager {
    /**
     * Ordered so that the array index equals the digit value.
     */
    private final static int[] normalClockDigitals = {
            R.drawable.pd_clock_digital_0, R.drawable.pd_clock_digital_1, R.drawable.pd_clock_digital_2,
            R.drawable.pd_clock_digital_3, R.drawable.pd_clock_digital_4, R.drawable.pd_clock_digital_5,
            R.drawable.pd_clock_digital_6, R.drawable.pd_clock_digital_7, R.drawable.pd_clock_digital_8,
            R.drawable.pd_clock_digital_9
    };
    
    /**
     * The style is ignored, and the same static array is returned to every caller, so writing into
     * it would change the images for all callers.
     */
    public static int[] getImageClockDigitals(int style) {
        switch (style) {
            default:
                break;
        }
        return normalClockDigitals;
    }
    
    public static int getBlankClockDigital() {
        return R.drawable.pd_clock_digital_blank;
    }
    
    /**
     * isFitLocale true gives the colon image, and false gives the dot image, for every style.
     */
    public static int getImageClockColon(int style, boolean isFitLocale) {
        switch (style) {
            default:
                break;
        }
        return isFitLocale ? R.drawable.pd_clock_digital_colon : R.drawable.pd_clock_digital_dot;
    }
}
