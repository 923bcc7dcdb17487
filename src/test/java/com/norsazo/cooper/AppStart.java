package com.norsazo.cooper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start, under Robolectric, which stands in for Android here: the host's part and no
 * more (HomeScreen: the stand-in server, the manifest's providers, the launcher activity and each
 * activity the app starts, until the home screen shows). Writes a PNG of the screen it ends on to
 * target/start-screen.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HomeActivity home = HomeScreen.start();
        // 40 rounds give 4 s of main-looper time and at least 2 s of real time; the real sleeps
        // let work off the main thread catch up.
        for (int i = 0; i < 40; i++) { // time passes while the home screen's pictures load
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        System.out.println("The app ends on " + home.getClass().getName());
        writePng(home.getWindow().getDecorView(), new File("target/start-screen.png"));
    }

    private static void writePng(View view, File file) throws Exception {
        // createBitmap rejects a width or height of 0, which an unlaid-out view has, so each is at
        // least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
