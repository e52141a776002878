package com.ixvoza.addressbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app under Robolectric as a phone would. The Application comes from the
 * manifest; each launcher activity is started through its MAIN/LAUNCHER intent, and each activity
 * that it starts in turn is followed. Prints which activity is showing and writes a PNG of each
 * screen to target/screens/. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final int MAX_SCREENS = 6;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Host.startStandIns();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo info : launchers) {
            Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name);
            for (int screen = 0; intent != null && screen < MAX_SCREENS; screen++) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                Host.settle();
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
                Host.settle();
                System.out.println("Showing: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
                String name = activity.getClass().getName() + "-" + screen;
                screenshot(activity.getWindow().getDecorView(), name);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("  dialog: " + ((TextView) dialog.findViewById(android.R.id.message) != null
                            ? ((TextView) dialog.findViewById(android.R.id.message)).getText() : dialog.getClass().getName()));
                    screenshot(dialog.getWindow().getDecorView(), name + "-dialog");
                }
                intent = shadowOf(app).getNextStartedActivity();
                if (activity.isFinishing() && intent == null) {
                    System.out.println("  finished");
                }
            }
        }
    }

    static void screenshot(View view, String name) throws Exception {
        int w = 480, h = 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen: " + file);
    }
}
