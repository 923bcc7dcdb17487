/*
 * Starts the local HTTP server and downloads a PDF through WebClient into a DownloadDataHandler.
 * The request runs on a background executor, and results are posted to the main looper. The test
 * polls until the bytes arrive, then checks that they match the served file and that the
 * completion toast was shown.
 */
package com.norsazo.cooper.infrastructure.network.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;

import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.JsonClient;
import com.norsazo.cooper.infrastructure.network.CookieJar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadDataHandlerTest {

    @Test
    public void downloadsADocumentWithProgress() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler main = new Handler(Looper.getMainLooper());
        // Posting to the main looper means each callback runs only when the test idles that
        // looper.
        Executor mainThread = main::post;
        // A single background thread runs the request, so the test thread stays free to poll.
        WebClient webClient = new WebClient(Executors.newSingleThreadExecutor(), () -> AndroidHttpClient.newInstance("Cooper"),
                new JsonClient(activity.getAssets()), new CookieJar(activity));
        // The completion callback sets the bytes on the main looper. The polling loop reads them.
        final AtomicReference<byte[]> downloaded = new AtomicReference<>();

        // The 30000 timeout and the "Safety" title are handed to WebClient and to the handler with
        // the URL.
        webClient.get("http://localhost:" + StubServer.PORT + "/data/docs/safety.pdf", 30000, new DownloadDataHandler(mainThread, activity, "Safety") {
            @Override
            public void onDownloadComplete(byte[] data) {
                downloaded.set(data);
            }
        });
        // Polls up to 2000 times with 5 ms sleeps, about 10 s, idling the main looper each time so
        // posted callbacks run. It stops early once bytes arrive.
        for (int i = 0; i < 2000 && downloaded.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        // The expected bytes come from the same file the server reads from.
        assertArrayEquals(Files.readAllBytes(StubServer.data("data/docs/safety.pdf")), downloaded.get());
        assertEquals(activity.getString(R.string.subtitle_file_download_complete_msg), ShadowToast.getTextOfLatestToast());
    }
}
