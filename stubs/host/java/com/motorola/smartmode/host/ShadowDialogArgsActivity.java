/*
 * Host part for Robolectric's Activity: on Android, showDialog(id, args) builds a managed dialog
 * with onCreateDialog(id, args), which an activity may override to use the args; Robolectric's
 * shadow calls onCreateDialog(id) only, so such dialogs never show. This shadow builds them with
 * onCreateDialog(id, args), as Android does, and keeps the rest of Robolectric's activity shadow.
 * Put in place by robolectric.properties.
 */
package com.motorola.smartmode.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

@Implements(Activity.class)
public class ShadowDialogArgsActivity extends ShadowActivity {
    @RealObject
    private Activity mReal;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(mReal, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(mReal, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                ClassParameter.from(Bundle.class, args));
        // Robolectric's own showDialog finds the dialog made here and shows it.
        return super.showDialog(id, args);
    }
}
