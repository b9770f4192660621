/*
 * Starts the app as the launcher would and saves a picture of its first screen. The launcher
 * activity is resolved from the package's MAIN and LAUNCHER intent, built with setup(), and after
 * idle its decor view is drawn into a bitmap written as PNG to target/start.png. The NATIVE
 * graphics mode makes that drawing produce real pixels.
 */
package tr.com.norlelio.MuNetas;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in cloud, then the launcher activity, and a picture of its
 * screen in target/start.png. Kept out of the default test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        cloud();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first matching activity is taken, and the intent then gets its class name, so the
        // built activity receives the same intent the launcher would send.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        idle();
        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; setup() and idle must run first, since a zero width
        // or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality value 100 has no effect for PNG, which is lossless.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println(info.activityInfo.name + " started; screen in " + out);
    }
}
