/*
 * Reads the phone's call state from the telephony service and keeps a single call number in a
 * private shared-preferences file, which the setter writes and the getter reads back under the
 * same key.
 */
package com.motorola.smartmode.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SmartDockCallUtil {
    private static final String TAG = "SmartDockCallUtil";
    private static final String CALL_PREFERENCE = "call_state_preferences";
    private static final String CURRENT_CALL_NUMBER = "current_call_number";

    /* Returns true only while the phone is off-hook; idle and ringing count as inactive */
    public static boolean isCallActive(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = telephony.getCallState();
        if (state == TelephonyManager.CALL_STATE_IDLE)
        {
            Log.v(TAG, "====isCallActive = false. State = IDLE");
            return false;
        }
        else if (state == TelephonyManager.CALL_STATE_RINGING)
        {
            Log.v(TAG, "====isCallActive = false. State = RINGING");
            return false;
        }
        else
        {
            // Any state other than idle or ringing lands here and is reported as off-hook.
            Log.v(TAG, "====isCallActive = true. State = OFFHOOK");
            return true;
        }
    }

    /* Stores the current call number in the call state preferences */
    public static void setCurrentCallNumberPreference(Context context, String number) {
        // Setter and getter must open the same file name and key, or the stored number is not
        // found.
        SharedPreferences callSharedPreferences = context.getSharedPreferences(CALL_PREFERENCE,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = callSharedPreferences.edit();
        editor.putString(CURRENT_CALL_NUMBER, number);
        // commit writes synchronously, so a getter call made right after sees the new number.
        editor.commit();
    }
    public static String getCurrentCallNumberPreference(Context context) {
        SharedPreferences callSharedPreferences = context.getSharedPreferences(CALL_PREFERENCE,
                Context.MODE_PRIVATE);

        // Yields null until a number has been stored.
        String number = callSharedPreferences.getString(CURRENT_CALL_NUMBER, null);
        return number;
    }
}
