package com.norsazo.cooper.project;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.network.LoginHandlerActivity;
import com.norsazo.cooper.infrastructure.network.http.WebClient;

import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import retrofit.RestAdapter;
import stubs.StubServer;

/**
 * For the project screens' tests: their rows, options menus and action modes as the user works
 * them, the project log-in, and the test's own calls to the stand-in project service (a web page's
 * or a second device's).
 */
public final class ProjectScreens {

    public static final String SERVICE = "http://localhost:" + StubServer.PORT + "/projects";

    private ProjectScreens() {
    }

    /** The screen that the home screen shows. */
    public static Fragment current(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_content);
    }

    /**
     * Opens the projects tab with a project of this title (kept as if made earlier) and taps it;
     * answers the project's screen.
     */
    public static <T extends Fragment> T openProject(HomeActivity home, String title) throws Exception {
        ChooseProjectFragment projects = (ChooseProjectFragment) HomeScreen.openTab(home, R.string.title_tab_projects);
        Project project = new Project();
        project.setTitle(title);
        projects.projectItemsRepository.addProject(project);
        HomeScreen.openTab(home, R.string.title_tab_projects);
        return tapProject(home, title);
    }

    /** Taps the project of this title in the projects tab that shows; answers the project's screen. */
    public static <T extends Fragment> T tapProject(HomeActivity home, String title) throws Exception {
        AdapterView<?> grid = current(home).getView().findViewById(android.R.id.list);
        for (int i = 1; i < grid.getAdapter().getCount(); i++) {
            if (((Project) grid.getAdapter().getItem(i)).getTitle().equals(title)) {
                row(grid, i).findViewById(R.id.content_holder).performClick();
                HomeScreen.idleUntil(() -> true);
                @SuppressWarnings("unchecked")
                T screen = (T) current(home);
                return screen;
            }
        }
        throw new AssertionError("no project " + title);
    }

    /** The row at this position of a project or surface grid, as its adapter makes it. */
    public static View row(AdapterView<?> grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /** The activity's options menu, made as the window makes it (its own items and its fragments'). */
    public static Menu optionsMenu(Activity activity) throws Exception {
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps an item of the action mode that the screen has open. */
    public static void clickActionItem(Fragment screen, int itemId) throws Exception {
        java.lang.reflect.Field field = screen.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(screen);
        assertTrue("no action mode", mode != null && mode.getMenu().findItem(itemId).isVisible());
        ((ActionMode.Callback) screen).onActionItemClicked(mode, mode.getMenu().findItem(itemId));
        HomeScreen.idleUntil(() -> true);
    }

    /** Pulls the list down past the refresh height and lets go. */
    public static void pullToRefresh(View container) {
        long now = SystemClock.uptimeMillis();
        int[] ys = {0, 10, 20, 40, 80, 160, 200};
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
        for (int y : ys) {
            container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Waits until the app's network work, and what it posts back, is done: a later test must not
     * meet this one's calls (the cookie store is shared by the tests).
     */
    public static void awaitQuiet(WebClient webClient) throws Exception {
        java.lang.reflect.Field field = WebClient.class.getDeclaredField("executor");
        field.setAccessible(true);
        awaitQuiet((ThreadPoolExecutor) field.get(webClient));
    }

    /** Waits until the calls of a Retrofit service's adapter, and what they post back, are done. */
    public static void awaitServiceQuiet(Object retrofitService) throws Exception {
        InvocationHandler handler = Proxy.getInvocationHandler(retrofitService);
        java.lang.reflect.Field adapter = handler.getClass().getDeclaredField("this$0");
        adapter.setAccessible(true);
        java.lang.reflect.Field executor = RestAdapter.class.getDeclaredField("httpExecutor");
        executor.setAccessible(true);
        awaitQuiet((ThreadPoolExecutor) executor.get(adapter.get(handler)));
    }

    /** Waits until the calls on this network executor, and what they post back, are done. */
    public static void awaitQuiet(ThreadPoolExecutor network) throws Exception {
        for (int quiet = 0; quiet < 2; ) {
            HomeScreen.idleUntil(() -> network.getActiveCount() == 0 && network.getQueue().isEmpty());
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && network.getActiveCount() == 0 ? quiet + 1 : 0;
        }
    }

    /** A new user of the project service, registered on its web page; answers its user name. */
    public static String newUser(String password) throws Exception {
        String user = UUID.randomUUID() + "@example.com";
        call(null, "/account/register", "username", user, "password", password);
        return user;
    }

    /** Logs in on the log-in screen that the projects tab's button opens, and comes back to home. */
    public static void logIn(HomeActivity home, String user, String password) throws Exception {
        HomeScreen.idleUntil(() -> true);
        ChooseProjectFragment projects = (ChooseProjectFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_content);
        projects.getView().findViewById(R.id.button_login).performClick();
        LoginHandlerActivity login = HomeScreen.next();
        ((EditText) login.findViewById(R.id.authentication_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.authentication_login_password)).setText(password);
        login.findViewById(R.id.authentication_login_button_ok).performClick();
        HomeScreen.idleUntil(login::isFinishing);
    }

    /**
     * The test's own form POST to the project service; answers the page, and the session cookie
     * it set (first line) if any.
     */
    public static String call(String cookie, String path, String... form) throws Exception {
        HttpURLConnection connection = post(cookie, path, form);
        String setCookie = connection.getHeaderField("Set-Cookie");
        String page = new String((connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(),
                StandardCharsets.UTF_8);
        return (setCookie == null ? "" : setCookie.split(";")[0]) + "\n" + page;
    }

    /** Sends the test's own form POST to the project service, in the cookie's session if any. */
    public static HttpURLConnection post(String cookie, String path, String... form) throws Exception {
        StubServer.start();
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }
}
