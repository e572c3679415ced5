/*
 * Host part for Robolectric's ContextImpl: on Android a receiver registered through an activity
 * gets that activity, the ContextImpl's outer context, as the context of onReceive; Robolectric
 * hands it the bare ContextImpl. This shadow registers receivers with the outer context, as
 * Android does. Put in place by robolectric.properties; Host.install() has Robolectric give each
 * activity its own ContextImpl, whose outer context is the activity.
 */
package com.motorola.smartmode.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowOuterContextImpl extends ShadowContextImpl {
    @RealObject
    private Context mReal;

    static void install() {
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(receiver, filter, null, null, 0);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registerReceiver(receiver, filter, null, null, flags);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter,
            String permission, Handler scheduler) {
        return registerReceiver(receiver, filter, permission, scheduler, 0);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter,
            String permission, Handler scheduler, int flags) {
        Context outer = ReflectionHelpers.callInstanceMethod(mReal, "getOuterContext");
        ShadowInstrumentation instrumentation =
                Shadow.extract(ShadowInstrumentation.getInstrumentation());
        return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
                ClassParameter.from(BroadcastReceiver.class, receiver),
                ClassParameter.from(IntentFilter.class, filter),
                ClassParameter.from(String.class, permission),
                ClassParameter.from(Handler.class, scheduler),
                ClassParameter.from(int.class, flags),
                ClassParameter.from(Context.class, outer));
    }
}
