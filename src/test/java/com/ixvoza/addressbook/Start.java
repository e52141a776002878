package com.ixvoza.addressbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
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
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo info : launchers) {
            Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name);
            for (int screen = 0; intent != null && screen < MAX_SCREENS; screen++) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
                System.out.println("Showing: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
                screenshot(activity, info.activityInfo.name + "-" + screen);
                intent = shadowOf(app).getNextStartedActivity();
                if (activity.isFinishing() && intent == null) {
                    System.out.println("  finished");
                }
            }
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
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
