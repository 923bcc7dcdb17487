package com.norsazo.cooper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * For the job tests: the app's start from the launcher to the home screen (with the stand-in
 * server), its tabs, the activities the app starts, and waiting for the app's background work.
 */
public final class HomeScreen {

    private HomeScreen() {
    }

    /** Launches the launcher activity and follows the activities it starts until home shows. */
    public static ActivityController<HomeActivity> startController() throws Exception {
        // Started before the launcher activity, since the first activities may already request
        // data from it.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Providers must exist before any activity runs, as they do on a device.
        installContentProviders();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // One 60 s budget for the whole chain of activities; past it the start fails instead of
        // hanging.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (next != null) {
                // Each started activity is built and resumed. Any that isn't HomeActivity is left
                // running so it can start the next.
                ActivityController<? extends Activity> controller = launch(next);
                if (controller.get() instanceof HomeActivity) {
                    @SuppressWarnings("unchecked")
                    ActivityController<HomeActivity> home = (ActivityController<HomeActivity>) controller;
                    return home;
                }
            }
            // Runs the main thread's queued work so the running activity gets to start its
            // successor.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // launched once.
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                // Nothing started yet: background work may still be running, so wait briefly
                // rather than spin.
                Thread.sleep(20);
            }
        }
        throw new AssertionError("The home screen didn't show");
    }

    public static HomeActivity start() throws Exception {
        return startController().get();
    }

    /** The home screen on its own, without the start and its updates. */
    public static HomeActivity home() {
        installContentProviders();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Android creates the manifest's providers at the app's start, Robolectric only on request
     * (Picasso.get() takes its context from its provider).
     */
    public static void installContentProviders() {
        try {
            // FileProvider keeps each authority's folders in a static cache, which outlives the
            // test whose temporary folders they are
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            Application app = RuntimeEnvironment.getApplication();
            // GET_META_DATA so each ProviderInfo carries its manifest meta-data into create().
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            for (ProviderInfo provider : info.providers) {
                // Creating with the manifest's ProviderInfo gives each provider its declared
                // authority.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A provider class that can't be loaded fails the test here, not at first use.
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the tab with this title and returns the screen it shows. */
    public static Fragment openTab(HomeActivity home, int titleRes) {
        ViewGroup tabs = home.findViewById(R.id.home_tabs);
        String title = home.getString(titleRes);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Matched by displayed text, so every child of home_tabs must be a TextView.
            // contentEquals compares characters, since getText() need not be a String.
            if (title.contentEquals(((TextView) tabs.getChildAt(i)).getText())) {
                tabs.getChildAt(i).performClick();
                return shown(home);
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /** The screen that the home screen shows now, once the app's work is done. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(HomeActivity home) {
        // Idle first so the transaction the click queued is committed before the lookup. The
        // result is null if home_content is empty.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) home.getSupportFragmentManager().findFragmentById(R.id.home_content);
    }

    /** Builds, creates and resumes the activity of an intent that the app started. */
    public static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        // Only explicit intents: without a component getComponent() is null and this throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The activity the app started last, built and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("No activity was started");
        }
        return (T) launch(intent).get();
    }

    /** Runs the main thread's work, and waits for the background work's, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 20 s budget in all.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idled on every pass so results that background threads post to the main thread run
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Gives background threads time between checks.
            Thread.sleep(20);
        }
    }

    /** Publishes a file on the stand-in data service (/data/name), for a test's own answers. */
    public static void publish(String name, String body) throws Exception {
        // The name goes into the path unencoded, so it must already be valid in a URL.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + StubServer.PORT + "/data/" + name).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request. Anything but 204 No Content fails the test.
        if (connection.getResponseCode() != 204) {
            throw new AssertionError("Not published: " + name);
        }
    }
}
