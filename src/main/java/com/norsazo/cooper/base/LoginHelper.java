package com.norsazo.cooper.base;

import android.app.Activity;

import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.network.LoginHandlerActivity;
import com.norsazo.cooper.infrastructure.network.MonitoredHTMLViewActivity;
import com.norsazo.cooper.infrastructure.network.SessionHandler;

/**
 * Opens the project service's log-in screen and its registration page, and tells the user when the
 * session has been logged in.
 */
public final class LoginHelper {

    private LoginHelper() {
    }

    /**
     * Opens the log-in screen with its own entry message.
     */
    public static void startLogin(Activity activity, SessionHandler sessionHandler) {
        startLogin(activity, sessionHandler, 0);
    }

    /**
     * messageRes is shown on the log-in screen in place of its entry message; 0 for none.
     */
    public static void startLogin(Activity activity, SessionHandler sessionHandler, int messageRes) {
        activity.startActivity(LoginHandlerActivity.createIntent(activity, messageRes));
    }

    /**
     * The service's registration page; once it has logged the new account in, the log-in screen
     * asks for the new account's details.
     */
    public static void startRegister(Activity activity, SessionHandler sessionHandler) {
        // The page is titled with the projects tab's title, and the registration path is resolved
        // against the session handler's service.
        activity.startActivity(MonitoredHTMLViewActivity.createIntent(activity,
                activity.getString(R.string.title_tab_projects), sessionHandler.resolveUrl("/account/register"),
                MonitoredHTMLViewActivity.FLAG_REGISTRATION_REDIRECT_NEW_ACCOUNT));
    }

    /**
     * Only a logged-in session gets the toast; nothing is shown when the callback reports logged
     * out.
     */
    public static void checkAndNotifyLoggedIn(final Activity activity, SessionHandler sessionHandler) {
        sessionHandler.isLoggedIn(new SessionHandler.SessionCallback() {
            @Override
            public void handleCallback(boolean loggedIn) {
                if (loggedIn) {
                    // The callback holds on to the activity so it can show the toast whenever the
                    // answer comes.
                    Toasts.showProminentToast(activity, activity.getString(R.string.login_handler_logged_in));
                }
            }
        });
    }
}
