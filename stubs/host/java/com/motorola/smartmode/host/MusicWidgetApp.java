/*
 * Host stand-in for the music app with a home-screen widget (package com.google.android.music),
 * which this machine lacks, and for the part of the system's app widget service that hands a
 * widget's views to the host that shows it. install() puts the app in place: its main and
 * preview activities, and its widget provider (com.android.music.MediaAppWidgetProvider, layout
 * music_app_widget) registered with the app widget manager. As on Android, a host's createView()
 * for a widget bound to that provider fills the view with the provider's views at once
 * (Robolectric's host leaves it empty). Tests that need the app call install(); without it the
 * dock shows its other music choices. Named as a shadow in
 * src/test/resources/robolectric.properties.
 */
package com.motorola.smartmode.host;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.RemoteViews;

import com.motorola.smartmode.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;

import static org.robolectric.Shadows.shadowOf;

@Implements(AppWidgetHost.class)
public class MusicWidgetApp extends ShadowAppWidgetHost {
    public static final String PACKAGE = "com.google.android.music";
    public static final ComponentName PROVIDER = new ComponentName(PACKAGE,
            "com.android.music.MediaAppWidgetProvider");

    /** Installs the app and registers its widget provider. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PACKAGE;
        pkg.applicationInfo.nonLocalizedLabel = "Music";
        pkg.activities = new ActivityInfo[] {
                component(pkg, "com.android.music.activitymanagement.TopLevelActivity"),
                component(pkg, "com.google.android.music.AudioPreview") };
        pkg.receivers = new ActivityInfo[] { component(pkg, PROVIDER.getClassName()) };
        shadowOf(app.getPackageManager()).installPackage(pkg);

        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = PROVIDER;
        widget.providerInfo = pkg.receivers[0];
        widget.initialLayout = R.layout.music_app_widget;
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(widget);
    }

    private static ActivityInfo component(PackageInfo pkg, String name) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg.packageName;
        info.name = name;
        info.applicationInfo = pkg.applicationInfo;
        return info;
    }

    @Implementation
    @Override
    protected AppWidgetHostView createView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        AppWidgetHostView view = super.createView(context, appWidgetId, appWidget);
        if (appWidget != null && PROVIDER.equals(appWidget.provider)) {
            view.updateAppWidget(new RemoteViews(PACKAGE, appWidget.initialLayout));
        }
        return view;
    }
}
