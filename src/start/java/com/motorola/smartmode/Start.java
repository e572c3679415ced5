/*
 * The start: opens one screen of the app (-Dscreen=class name, DeskDock by default) through the
 * real Android lifecycle under Robolectric with the stand-ins of stubs/ in place, lets the main
 * looper run, prints the texts shown and writes the screen to target/screen.png.
 * Run: mvn test -Pstart [-Dscreen=com.motorola.smartmode....]
 */
package com.motorola.smartmode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.smartmode.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs as a Robolectric JUnit test; native graphics mode lets the draw below produce real pixels,
 * and the qualifiers fix a 640 by 400 dp landscape display.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land")
public class Start {

    @Test
    public void start() throws Exception {
        // Host.install runs before the activity is built, so whatever it puts in place is there by
        // onCreate.
        Host.install();
        String screen = System.getProperty("screen", "com.motorola.smartmode.common.DeskDock");
        // Class.forName throws if the name does not resolve, and asSubclass throws
        // ClassCastException if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Idling the main looper runs what create, start and resume posted before any view is
        // read.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out at the display's pixel size so that draw has a defined size to
        // paint.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);

        System.out.println("== " + type.getSimpleName() + " ==");
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must exist there; the stream is
        // closed even if compress fails.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== written to target/screen.png ==");
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees print
        // nothing; the rest is walked depth first in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank and whitespace-only texts are skipped.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
