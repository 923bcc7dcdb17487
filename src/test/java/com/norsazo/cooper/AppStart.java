package com.norsazo.cooper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.StubServer;

/**
 * The app's start, under Robolectric, which stands in for Android here: the host's part and no
 * more. Starts the stand-in server, launches the manifest's launcher activity, follows each
 * activity the app starts until the home screen shows, and writes a PNG of the screen it ends on
 * to target/start-screen.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final String HOME = "com.norsazo.cooper.HomeActivity";
    private static final long TIMEOUT_MILLIS = 120_000;

    @Test
    public void start() throws Exception {
        StubServer.start();
        HomeScreen.createProviders();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!activity.getClass().getName().equals(HOME) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                activity = launch(next);
            } else {
                Thread.sleep(50); // the app's background work posts back to the main thread
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("The app ends on " + activity.getClass().getName());
        writePng(activity.getWindow().getDecorView(), new File("target/start-screen.png"));
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
