package com.norsazo.cooper.commerce.account;

import android.net.Uri;

import com.norsazo.cooper.account.errors.AccountError;

/**
 * The shop account: logging in (with the stored credentials or new ones), logging out, and where
 * an account is created.
 */
public interface AccountController {

    /**
     * The handler first gets onPreLogIn, then onFinish.
     */
    void logInWithStoredCredentials(LogInHandler handler);

    void logInWithCredentials(String username, String password, LogInHandler handler);

    void logOut(LogOutHandler handler);

    Uri uriForCreatingAccount();

    boolean hasStoredCredentials();

    interface LogInHandler {
        /**
         * Called before the attempt; loggingIn is false when there is nothing to log in with.
         */
        void onPreLogIn(boolean loggingIn);

        /**
         * The account on success, else the error; both null when no log-in was attempted.
         */
        void onFinish(UserAccount account, AccountError error);
    }

    interface LogOutHandler {
        /**
         * Called with no arguments, whether or not the log-out reached the shop.
         */
        void onFinish();
    }
}
