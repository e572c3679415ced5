/*
 * Host stand-in for the desk dock and the system's dock observer: putting the phone in or out of
 * the dock sends the sticky ACTION_DOCK_EVENT with the dock state. As on Android, the receivers
 * the running app registered get a normal broadcast before the receivers declared in its
 * manifest (Robolectric would hand it to the manifest ones first).
 */
package com.motorola.smartmode.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DockStation {
    private DockStation() {
    }

    /** state: an Intent.EXTRA_DOCK_STATE_* value. */
    public static void dock(int state) {
        final Intent intent = new Intent(Intent.ACTION_DOCK_EVENT)
                .putExtra(Intent.EXTRA_DOCK_STATE, state);
        ShadowInstrumentation instrumentation =
                Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<String, Intent> sticky = ReflectionHelpers.getField(instrumentation, "stickyIntents");
        sticky.put(intent.getAction(), intent);

        Application app = RuntimeEnvironment.getApplication();
        List<String> declared = new ArrayList<String>();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            declared.add(info.activityInfo.name);
        }
        List<ShadowApplication.Wrapper> registered = new ArrayList<ShadowApplication.Wrapper>();
        List<ShadowApplication.Wrapper> manifest = new ArrayList<ShadowApplication.Wrapper>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(intent.getAction())) {
                boolean inManifest = declared.contains(wrapper.getBroadcastReceiver().getClass().getName());
                (inManifest ? manifest : registered).add(wrapper);
            }
        }
        registered.addAll(manifest);
        Handler main = new Handler(Looper.getMainLooper());
        for (final ShadowApplication.Wrapper wrapper : registered) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    wrapper.getBroadcastReceiver().onReceive(wrapper.getContext(), intent);
                }
            });
        }
    }
}
