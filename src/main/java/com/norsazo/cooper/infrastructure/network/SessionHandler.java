package com.norsazo.cooper.infrastructure.network;

import android.content.Context;

/**
 * The user's session on the project service: the stored account, logging in, and the addresses
 * of the service.
 */
public interface SessionHandler {

    interface SessionCallback {
        /**
         * Called once per request, with false for a failure of any kind.
         */
        void handleCallback(boolean success);
    }

    /** True when an account (user name and password) is stored. */
    boolean hasValidAccount();

    /** Logs in again with the stored account if the session is gone; without one, asks the user to log in. */
    void ensureLoggedIn(Context context);

    /** Asks the service whether the current session cookie is valid. */
    void isLoggedIn(SessionCallback callback);

    /** Logs in and, on success, stores the account. */
    void tryLogin(String username, String password, SessionCallback callback);

    /**
     * Like tryLogin with the stored account; without one it reports false.
     */
    void tryLoginWithSavedCredentials(SessionCallback callback);

    String getUsername();

    String getPassword();

    String getUserId();

    /** Projects changed after this time (epoch milliseconds) are downloaded by a synchronization. */
    long getLastSyncDate();

    /** The address of every project call. */
    String getProjectPaintSpecUrl();

    /**
     * The path is appended as it is, so it starts with '/', as in "/paintspec".
     */
    String resolveUrl(String path);
}
