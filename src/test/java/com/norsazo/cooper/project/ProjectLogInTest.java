/*
 * Runs the projects tab under Robolectric against a local project service over HTTP. Each test
 * checks the outcome both on the app's screens and through the test's own ProjectScreens.call
 * requests to that service. The first test logs in after one wrong password. It then resumes the
 * home activity so that a local project is uploaded, pulls the list down to fetch a project
 * created directly on the service, and deletes a project through the action mode. The second
 * follows the forgotten-password and registration web pages by calling the WebView client's
 * callbacks directly. Both end by waiting for the app's web client to go quiet.
 */
package com.norsazo.cooper.project;

import static com.norsazo.cooper.project.ProjectScreens.call;
import static com.norsazo.cooper.project.ProjectScreens.clickActionItem;
import static com.norsazo.cooper.project.ProjectScreens.newUser;
import static com.norsazo.cooper.project.ProjectScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.network.LoginHandlerActivity;
import com.norsazo.cooper.infrastructure.network.MonitoredHTMLViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Logging in to the project service from the projects tab, and the two-way synchronization that
 * follows on resume, on pulling the list down and after a deletion; the service's forgotten-password
 * and registration pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectLogInTest {

    /**
     * Tapping OK gives no result at once; the outcome shows later, either in the status text or by
     * the activity finishing.
     */
    private static void enter(LoginHandlerActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.authentication_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.authentication_login_password)).setText(password);
        login.findViewById(R.id.authentication_login_button_ok).performClick();
    }

    private static String status(LoginHandlerActivity login) {
        return ((TextView) login.findViewById(R.id.authentication_login_status)).getText().toString();
    }

    /** What the web view tells its client when it has loaded a page. */
    private static void loaded(WebView view, String path) {
        // Page start comes before page finish here, in the same order as a real load, and both use
        // the service's base URL plus the path.
        shadowOf(view).getWebViewClient().onPageStarted(view, ProjectScreens.SERVICE + path, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, ProjectScreens.SERVICE + path);
    }

    private static int indexOf(GridView grid, String title) {
        // The search starts at position 1, as tapProject's does, because position 0 of this grid
        // isn't taken as a Project.
        for (int i = 1; i < grid.getAdapter().getCount(); i++) {
            if (((Project) grid.getAdapter().getItem(i)).getTitle().equals(title)) {
                return i;
            }
        }
        // Returning -1 when the title is absent lets the idleUntil(indexOf(...) > 0) calls wait
        // for a project to appear.
        return -1;
    }

    @Test
    public void logsInThenSynchronizesBothWays() throws Exception {
        // newUser registers a fresh random account with this password, so the two tests never
        // share a user.
        String user = newUser("painted1");
        // The controller is kept so the activity can be paused and resumed later to start a
        // synchronization.
        ActivityController<HomeActivity> controller = HomeScreen.startController();
        HomeActivity home = controller.get();
        ChooseProjectFragment projects = (ChooseProjectFragment) HomeScreen.openTab(home, R.string.title_tab_projects);
        Project kitchen = new Project();
        kitchen.setTitle("Kitchen");
        projects.projectItemsRepository.addProject(kitchen);

        projects.getView().findViewById(R.id.button_login).performClick();
        final LoginHandlerActivity login = HomeScreen.next();
        enter(login, user, "wrong1");
        // A wrong password leaves the log-in screen open and only shows the failure text.
        HomeScreen.idleUntil(() -> status(login).equals(home.getString(R.string.login_handler_failed)));
        assertFalse(login.isFinishing());
        enter(login, user, "painted1");
        HomeScreen.idleUntil(login::isFinishing);

        // back on the list, the local project goes to the service
        controller.pause().resume();
        // The local project counts as uploaded once it holds the service's id.
        HomeScreen.idleUntil(() -> projects.projectItemsRepository.getAllProjects().get(0).getServerId() != null);
        assertEquals(View.GONE, projects.getView().findViewById(R.id.button_login).getVisibility());
        // The first line of call's answer is the session cookie, or an empty string if the service
        // set none.
        String cookie = call(null, "/account/login", "username", user, "password", "painted1").split("\n")[0];
        assertTrue(call(cookie, "/paintspec", "action", "getProjects").contains("\"title\":\"Kitchen\""));

        // one added on another device comes with the pull
        call(cookie, "/paintspec", "action", "createProject", "title", "Loft", "dateModified", String.valueOf(System.currentTimeMillis()));
        final GridView grid = projects.getView().findViewById(android.R.id.list);
        ProjectScreens.pullToRefresh(projects.getView().findViewById(R.id.pull_refresh));
        HomeScreen.idleUntil(() -> indexOf(grid, "Loft") > 0);

        // a deletion is carried to the service, then the project is gone here too
        row(grid, indexOf(grid, "Kitchen")).findViewById(R.id.checkbox).performClick();
        // The checkbox tap opened the action mode whose delete item is tapped here; the confirming
        // dialog follows.
        clickActionItem(projects, R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleted projects stay in the repository until the service has taken the deletion, so an
        // empty list marks the end of the sync.
        HomeScreen.idleUntil(() -> projects.projectItemsRepository.getAllDeletedProjects().isEmpty());
        assertFalse(call(cookie, "/paintspec", "action", "getProjects").contains("Kitchen"));
        // Only Loft remains after Kitchen is deleted.
        assertEquals(1, projects.projectItemsRepository.getAllProjects().size());
        ProjectScreens.awaitQuiet(projects.webClient);
    }

    @Test
    public void theForgottenPasswordAndRegistrationPagesEndLoggedIn() throws Exception {
        String user = newUser("painted2");
        HomeActivity home = HomeScreen.start();
        ChooseProjectFragment projects = (ChooseProjectFragment) HomeScreen.openTab(home, R.string.title_tab_projects);
        projects.getView().findViewById(R.id.button_login).performClick();
        LoginHandlerActivity login = HomeScreen.next();

        login.findViewById(R.id.authentication_login_button_forgotten_password).performClick();
        MonitoredHTMLViewActivity remember = HomeScreen.next();
        WebView page = remember.findViewById(R.id.webView);
        assertEquals(ProjectScreens.SERVICE + "/account/remember", shadowOf(page).getLastLoadedUrl());
        // the user asks on the page, follows the mail's link and sets a new password
        loaded(page, "/account/remember");
        HomeScreen.idleUntil(() -> true);
        assertFalse(remember.isFinishing());
        // The test asks the service itself for the reset mail and takes the token, made of word
        // characters and hyphens, from the link in it.
        Matcher link = Pattern.compile("token=([\\w-]+)").matcher(call(null, "/account/remember", "username", user));
        assertTrue(link.find());
        String cookie = call(null, "/account/reset", "token", link.group(1), "password", "painted3").split("\n")[0];
        // The reset session is set in the cookie store for the reset page, where the app looks for
        // it once the page has loaded.
        CookieManager.getInstance().setCookie(ProjectScreens.SERVICE + "/account/reset", cookie);
        loaded(page, "/account/reset");
        HomeScreen.idleUntil(remember::isFinishing);

        // registering on the page logs the new account in: the app drops that session and asks for the log-in
        CookieManager.getInstance().removeAllCookies(null);
        login.findViewById(R.id.authentication_login_button_register).performClick();
        // The registration button closes the log-in screen at once.
        assertTrue(login.isFinishing());
        MonitoredHTMLViewActivity register = HomeScreen.next();
        WebView form = register.findViewById(R.id.webView);
        assertEquals(ProjectScreens.SERVICE + "/account/register", shadowOf(form).getLastLoadedUrl());
        String newUser = "new-" + user;
        cookie = call(null, "/account/register", "username", newUser, "password", "painted4").split("\n")[0];
        CookieManager.getInstance().setCookie(ProjectScreens.SERVICE + "/account/register", cookie);
        // the page's link goes through a redirect: the link, two page starts, one finish
        WebViewClient client = shadowOf(form).getWebViewClient();
        // Only shouldOverrideUrlLoading and onPageStarted are called for the welcome URL; the
        // finish comes for the register URL through loaded.
        client.shouldOverrideUrlLoading(form, ProjectScreens.SERVICE + "/account/welcome");
        client.onPageStarted(form, ProjectScreens.SERVICE + "/account/welcome", null);
        loaded(form, "/account/register");
        HomeScreen.idleUntil(register::isFinishing);
        ProjectScreens.awaitQuiet(projects.webClient);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        // The app dropped the session that registration left, so no cookie remains for the
        // service.
        assertNull(CookieManager.getInstance().getCookie(ProjectScreens.SERVICE));
        Intent next = shadowOf(home.getApplication()).peekNextStartedActivity();
        // The log-in screen started next carries the registration message as its extra.
        assertEquals(R.string.login_handler_registration, next.getIntExtra(LoginHandlerActivity.EXTERNAL_DISPLAY_MESSAGE, 0));
        final LoginHandlerActivity again = HomeScreen.next();
        // HomeScreen.next consumed that start, so no other activity is queued.
        assertNull(shadowOf(home.getApplication()).peekNextStartedActivity());
        assertEquals(home.getString(R.string.login_handler_registration), status(again));
        enter(again, newUser, "painted4");
        HomeScreen.idleUntil(again::isFinishing);
        ProjectScreens.awaitQuiet(projects.webClient);
    }
}
