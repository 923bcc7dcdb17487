package com.norsazo.cooper.account;

import com.norsazo.cooper.account.errors.AccountError;

import java.util.EnumSet;

public interface AccountController {

    /**
     * @return True if the current state will allow the user to register
     */
    boolean canRegister();

    /**
     * @return The {@link AccountType} this controller was created for
     */
    AccountType getAccountType();

    /**
     * @return string resource to put as prompt on login screen
     */
    int getLogInPromptRes();

    /**
     * @return The registration fragment title resource identifier
     */
    int getRegistrationFragmentTitleRes();

    /**
     * String resource for the dialog title shown after a successful registration.
     */
    int getRegistrationSuccessTitleRes();

    int getRegistrationSuccessMessageRes();

    /**
     * Fields that must be filled in; RegistrationFragment adds the optional set into the returned
     * set, so it is modified by the caller.
     */
    EnumSet<AccountField> getRequiredRegistrationFields();

    EnumSet<AccountField> getOptionalRegistrationFields();

    /**
     * @return True if login that does not require user intervention is possible, false otherwise
     */
    boolean hasStoredCredentials();

    /**
     * Checks the log-in form before any network call; failed fields drive which form views are
     * marked invalid.
     */
    FormData.ValidationResult validateLogin(FormData formData);

    FormData.ValidationResult validateRegistration(FormData formData);

    void logInWithCredentials(FormData formData, LogInHandler handler);

    /**
     * Called from LogInFragment.onResume whenever hasStoredCredentials is true, so it can run on
     * every resume.
     */
    void logInWithStoredCredentials(LogInHandler handler);

    void logOut(LogOutHandler handler);

    void register(FormData formData, RegistrationHandler handler);

    /**
     * Declaration order is the order RegistrationFragment walks fields, so every constant needs a
     * form view there.
     */
    enum AccountField {
        TITLE,
        FIRST_NAME,
        LAST_NAME,
        EMAIL,
        CONFIRM_EMAIL,
        PASSWORD,
        CONFIRM_PASSWORD,
        MARKETING,
        TERMS_CONDITIONS
    }

    interface LogInHandler {
        /**
         * Called before the attempt; loggingIn tells the handler whether to show progress.
         */
        void onPreLogIn(boolean loggingIn);

        /**
         * A null error means success.
         */
        void onFinish(AccountError error);

    }

    interface LogOutHandler {
        void onFinish();
    }

    interface RegistrationHandler {
        /**
         * A null error means success; RegistrationFragment requires any non-null error to be a
         * UserDisplayableError.
         */
        void onFinish(AccountError error);
    }
}
