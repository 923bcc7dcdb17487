/*
 * Implements account registration, log-in, session checking and log-out against a JSON web
 * service. It keeps the current session in memory and saves the last successful email and password
 * in SharedPreferences. Behaviour branches on the account type: SCRAPBOOK accounts log in and out
 * over the network, while other types skip those calls and finish their handlers at once. A
 * successful registration or log-in stores the credentials and replaces the in-memory session,
 * which getValidSession later verifies with the server or rebuilds by logging in again with the
 * stored credentials. setCredentialPreferences must be called before any method that reads or
 * writes credentials, and setAcceptLanguageProvider must be called before register.
 */
package com.norsazo.cooper.santamaria;

import android.content.SharedPreferences;

import com.norsazo.cooper.R;
import com.norsazo.cooper.account.AccountController;
import com.norsazo.cooper.account.AccountType;
import com.norsazo.cooper.account.FormData;
import com.norsazo.cooper.account.errors.AccountError;
import com.norsazo.cooper.account.errors.LocalisedError;
import com.norsazo.cooper.account.errors.RegistrationEntitiesError;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

import static com.norsazo.cooper.account.AccountController.AccountField.CONFIRM_EMAIL;
import static com.norsazo.cooper.account.AccountController.AccountField.CONFIRM_PASSWORD;
import static com.norsazo.cooper.account.AccountController.AccountField.EMAIL;
import static com.norsazo.cooper.account.AccountController.AccountField.FIRST_NAME;
import static com.norsazo.cooper.account.AccountController.AccountField.LAST_NAME;
import static com.norsazo.cooper.account.AccountController.AccountField.MARKETING;
import static com.norsazo.cooper.account.AccountController.AccountField.PASSWORD;
import static com.norsazo.cooper.account.AccountController.AccountField.TERMS_CONDITIONS;
import static com.norsazo.cooper.account.AccountController.AccountField.TITLE;

public class SantaMariaAccountController implements AccountController {

    /**
     * Retrofit binds these declarations when the controller is constructed; each call returns
     * immediately and reports its outcome to the given callback. The session endpoints take the
     * session id in a Session-Id header, and registration sends the locale as Accept-Language.
     */
    private interface WebService {

        @Headers({"Content-Type: application/json", "Accept: application/json"})
        @POST("/api/users")
        void register(@Header("Accept-Language") String locale, @Body Object parameters, Callback<RegistrationResponse> callback);

        @Headers({"Content-Type: application/json", "Accept: application/json"})
        @POST("/api/sessions")
        void logIn(@Body Object parameters, Callback<LogInResponse> callback);

        @DELETE("/api/sessions")
        @Headers("Accept: application/json")
        void logOut(@Header("Session-Id") String sessionId, Callback<Response> callback);

        @GET("/api/sessions")
        @Headers("Accept: application/json")
        void checkSessionValidity(@Header("Session-Id") String sessionId, Callback<Response> callback);
    }

    private final WebService webService;
    private final AccountType accountType;
    private final String siteCode;

    /**
     * Current session, or null when logged out or after a failed validity check. Registration sets
     * it without a scrapbook id and log-in sets it with one; log-out clears it, and so does
     * getValidSession before it logs in again.
     */
    private SantaMariaSession loggedInSession;

    private SharedPreferences credentialPreferences;
    /**
     * Both strings are used as the preference keys exactly as written, with nothing substituted
     * into them, so each preferences file holds one set of credentials.
     */
    private static final String USERNAME_KEY = "%sUsername";
    private static final String PASSWORD_KEY = "%sPassword";

    /**
     * Read on every register call for the Accept-Language header; register fails its precondition
     * check if this was never set.
     */
    private Provider<String> acceptLanguageProvider;

    // Used to get the translated field while parsing the server response
    private Map<String, Integer> fieldResByFieldIdentifier;

    /**
     * The site code goes into every registration and log-in body, so a null one is rejected here
     * rather than when a request is built.
     */
    public SantaMariaAccountController(final AccountType accountType, final RestAdapter restAdapter, final String siteCode) {
        this.accountType = accountType;
        this.siteCode = Preconditions.checkNotNull(siteCode);
        webService = restAdapter.create(WebService.class);
    }

    public void setCredentialPreferences(final SharedPreferences credentialPreferences) {
        this.credentialPreferences = credentialPreferences;
    }

    public void setAcceptLanguageProvider(final Provider<String> acceptLanguageProvider) {
        this.acceptLanguageProvider = acceptLanguageProvider;
    }

    @Override
    public boolean canRegister() {
        return false;
    }

    @Override
    public AccountType getAccountType() {
        return accountType;
    }

    @Override
    public int getRegistrationFragmentTitleRes() {
        switch (accountType) {
            case SCRAPBOOK:
                return R.string.title_account_signup;
            case NEWSLETTER:
                return R.string.title_newsletter_signup;
        }
        // No title resource exists for other account types.
        return 0;
    }

    /**
     * Newsletter sign-up asks for the same fields minus the two password fields; this class never
     * logs newsletter accounts in.
     */
    @Override
    public EnumSet<AccountField> getRequiredRegistrationFields() {
        switch (accountType) {
            case SCRAPBOOK:
                return EnumSet.of(
                        TITLE,
                        FIRST_NAME,
                        LAST_NAME,
                        EMAIL,
                        CONFIRM_EMAIL,
                        PASSWORD,
                        CONFIRM_PASSWORD,
                        TERMS_CONDITIONS
                );
            case NEWSLETTER:
                return EnumSet.of(
                        TITLE,
                        FIRST_NAME,
                        LAST_NAME,
                        EMAIL,
                        CONFIRM_EMAIL,
                        TERMS_CONDITIONS
                );
        }
        return EnumSet.noneOf(AccountField.class);
    }

    @Override
    public EnumSet<AccountField> getOptionalRegistrationFields() {
        switch (accountType) {
            case SCRAPBOOK:
                return EnumSet.of(MARKETING);
            case NEWSLETTER:
                return EnumSet.noneOf(AccountField.class);
        }
        return EnumSet.noneOf(AccountField.class);
    }

    @Override
    public FormData.ValidationResult validateRegistration(final FormData formData) {
        // Only the required set is passed to validation; optional fields such as the marketing
        // opt-in are not checked here.
        return formData.validate(getRequiredRegistrationFields());
    }

    @Override
    public void register(final FormData formData, final RegistrationHandler registrationHandler) {
        // Both checks run before any request, so a missing handler or language provider throws
        // straight away instead of failing inside a callback.
        Preconditions.checkNotNull(registrationHandler, "Registration handler is required when asynchronously registering");
        Preconditions.checkNotNull(acceptLanguageProvider, "Accept language provider must be set in order to register");
        // The email and password are captured from the form now so that the success callback can
        // save them as the stored credentials.
        webService.register(acceptLanguageProvider.get(), getRegistrationBody(formData), getRegistrationCallback(
                formData.get(AccountField.EMAIL),
                formData.get(AccountField.PASSWORD),
                registrationHandler));
    }

    private Map<String, Object> getRegistrationBody(final FormData formData) {
        final Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("title", formData.get(TITLE));
        parameters.put("firstNames", formData.get(FIRST_NAME));
        parameters.put("surname", formData.get(LAST_NAME));
        parameters.put("email", formData.get(EMAIL));
        parameters.put("password", formData.get(PASSWORD));
        // Check boxes arrive as strings; anything other than exactly "true", including null or
        // "TRUE", becomes false.
        parameters.put("optIntoMarketing", "true".equals(formData.get(MARKETING)) ? Boolean.TRUE : Boolean.FALSE);
        parameters.put("acceptTCs", "true".equals(formData.get(TERMS_CONDITIONS)) ? Boolean.TRUE : Boolean.FALSE);
        parameters.put("siteCode", siteCode);
        parameters.put("withSession", Boolean.TRUE);
        // The following fields are sent empty; no data is gathered for them
        parameters.put("address1", "");
        parameters.put("address2", "");
        parameters.put("town", "");
        parameters.put("country", "");
        parameters.put("postcode", "");
        parameters.put("telephone", "");
        return parameters;
    }

    private Callback<RegistrationResponse> getRegistrationCallback(final String username, final String password,
            final RegistrationHandler registrationHandler) {
        return new Callback<RegistrationResponse>() {
            @Override
            public void success(final RegistrationResponse registrationResponse, final Response response) {
                // A session built from a registration has no scrapbook id, so getValidSession
                // treats it as incomplete and logs in again with the credentials stored here.
                storeCredentials(username, password);
                loggedInSession = registrationResponse.getSantaMariaSession();
                // A null error tells the handler that registration succeeded.
                registrationHandler.onFinish(null);
            }

            @Override
            public void failure(final RetrofitError error) {
                // A 422 whose body parses as a map yields per-field errors. Every other HTTP
                // status, a 422 whose body gives no map, and network or conversion failures all
                // fall through the switch to the generic error.
                switch (error.getKind()) {
                    case HTTP:
                        if (error.getResponse() != null && error.getResponse().getStatus() == 422) {
                            final RegistrationEntitiesError registrationError = getRegistrationEntitiesError(error);
                            if (registrationError != null) {
                                registrationHandler.onFinish(registrationError);
                                break;
                            }
                        }
                    default:
                        finishWithGenericError();
                }
            }

            private void finishWithGenericError() {
                registrationHandler.onFinish(new LocalisedError(R.string.santamaria_scrapbook_generic_registration_error));
            }
        };
    }

    // Maps error identifiers from the server response to translatable fields to show in the UI
    private Map<String, Integer> getFieldResByFieldIdentifier() {
        // Built on first use and then reused; the keys match the parameter names sent by
        // getRegistrationBody, so server errors line up with form fields.
        if (fieldResByFieldIdentifier == null) {
            fieldResByFieldIdentifier = Maps.newHashMap();
            fieldResByFieldIdentifier.put("title", R.string.registration_title_field);
            fieldResByFieldIdentifier.put("firstNames", R.string.registration_first_name_field);
            fieldResByFieldIdentifier.put("surname", R.string.registration_last_name_field);
            fieldResByFieldIdentifier.put("email", R.string.registration_email_field);
            fieldResByFieldIdentifier.put("password", R.string.registration_password_field);
            fieldResByFieldIdentifier.put("optIntoMarketing", R.string.registration_marketing_field);
            fieldResByFieldIdentifier.put("acceptTCs", R.string.registration_terms_conditions_field);
        }
        return fieldResByFieldIdentifier;
    }

    private RegistrationEntitiesError getRegistrationEntitiesError(final RetrofitError error) {
        final Object errorBody = error.getBodyAs(new TypeToken<Map<String, Object>>() { }.getType());
        // Expect a Map in return here, or else give up
        if (errorBody instanceof Map) {
            final Map<String, Object> errorMap = (Map<String, Object>) errorBody;
            final RegistrationEntitiesError registrationEntitiesError = new RegistrationEntitiesError();
            // Example: a body of {"email": ["taken"], "foo": ["x"], "code": 7} adds one error with
            // the email field resource and the text "email-taken". "foo" has no mapped field and
            // "code" is not a list, so both are skipped.
            for (final Map.Entry entry : errorMap.entrySet()) {
                if (entry.getValue() instanceof List) {
                    final String fieldKey = (String) entry.getKey();
                    for (final Object errorObject : (List) entry.getValue()) {
                        final Integer fieldRes = getFieldResByFieldIdentifier().get(fieldKey);
                        if (fieldRes != null) {
                            registrationEntitiesError.addEntityError(
                                    fieldRes, String.format("%s-%s", fieldKey, errorObject.toString()));
                        }
                    }
                }
            }
            // An error with no entries is still returned, so a 422 map with no recognised fields
            // reaches the handler as an entity error rather than the generic one.
            return registrationEntitiesError;
        }
        return null;
    }

    @Override
    public int getRegistrationSuccessTitleRes() {
        switch (accountType) {
            case SCRAPBOOK:
                return R.string.scrapbook_registration_succeeded_title;
            case NEWSLETTER:
                return R.string.newsletter_registration_succeeded_title;
        }
        return 0;
    }

    @Override
    public int getRegistrationSuccessMessageRes() {
        switch (accountType) {
            case SCRAPBOOK:
                return R.string.scrapbook_registration_succeeded_message;
            case NEWSLETTER:
                return R.string.newsletter_registration_succeeded_message;
        }
        return 0;
    }

    @Override
    public int getLogInPromptRes() {
        switch (accountType) {
            case SCRAPBOOK:
                return R.string.scrapbook_log_in_prompt;
        }
        // Only scrapbook accounts have a log-in prompt; 0 means none.
        return 0;
    }

    /**
     * Other account types require no log-in fields.
     */
    private EnumSet<AccountField> getRequiredLoginFields() {
        switch (accountType) {
            case SCRAPBOOK:
                return EnumSet.of(
                        AccountField.EMAIL,
                        AccountField.PASSWORD
                );
        }
        return EnumSet.noneOf(AccountField.class);
    }

    @Override
    public FormData.ValidationResult validateLogin(final FormData loginFormData) {
        return loginFormData.validate(getRequiredLoginFields());
    }

    /**
     * Returns credentials only when both keys are present; if either is missing, none are treated
     * as stored. Requires credentialPreferences to have been set.
     */
    private FormData getStoredCredentials() {
        final String username = credentialPreferences.getString(USERNAME_KEY, null);
        final String password = credentialPreferences.getString(PASSWORD_KEY, null);
        if (username != null && password != null) {
            final FormData credentials = new FormData();
            credentials.put(EMAIL, username);
            credentials.put(PASSWORD, password);
            return credentials;
        }
        return null;
    }

    /**
     * Passing nulls, as log-out does, removes both keys, because SharedPreferences treats a null
     * string as a removal; apply writes in the background.
     */
    private void storeCredentials(final String username, final String password) {
        credentialPreferences.edit()
                .putString(USERNAME_KEY, username)
                .putString(PASSWORD_KEY, password)
                .apply();
    }

    @Override
    public boolean hasStoredCredentials() {
        return getStoredCredentials() != null;
    }

    @Override
    public void logInWithStoredCredentials(final LogInHandler logInHandler) {
        if (hasStoredCredentials()) {
            if (loggedInSession == null) {
                logInWithCredentials(getStoredCredentials(), logInHandler);
            } else {
                logInHandler.onPreLogIn(true);
                logInHandler.onFinish(null);
            }
        } else {
            logInHandler.onPreLogIn(false);
            logInHandler.onFinish(null);
        }
    }

    @Override
    public void logInWithCredentials(final FormData loginFormData, final LogInHandler logInHandler) {
        // Only SCRAPBOOK logs in over the network, and onPreLogIn(true) is sent before the request
        // starts. Other types report false and finish at once with no error.
        switch (accountType) {
            case SCRAPBOOK:
                logInHandler.onPreLogIn(true);
                webService.logIn(
                        getLogInBody(loginFormData.get(EMAIL), loginFormData.get(PASSWORD)),
                        getLogInCallback(loginFormData.get(PASSWORD), logInHandler));
                break;
            default:
                logInHandler.onPreLogIn(false);
                logInHandler.onFinish(null);
        }
    }

    private Map<String, String> getLogInBody(final String username, final String password) {
        final Map<String, String> parameters = Maps.newHashMap();
        parameters.put("siteCode", siteCode);
        parameters.put("email", username);
        parameters.put("password", password);
        return parameters;
    }

    private Callback<LogInResponse> getLogInCallback(final String password, final LogInHandler logInHandler) {
        return new Callback<LogInResponse>() {
            @Override
            public void success(final LogInResponse logInResponse, final Response response) {
                // The stored email comes from the server response rather than from the form,
                // paired with the password that was submitted.
                storeCredentials(logInResponse.email, password);
                loggedInSession = logInResponse.getSantaMariaSession();
                logInHandler.onFinish(null);
            }

            @Override
            public void failure(final RetrofitError error) {
                // A 401 maps to the credentials error. Any other HTTP status falls through the
                // switch to the generic log-in error, as do network and conversion failures.
                switch (error.getKind()) {
                    case HTTP:
                        if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                            logInHandler.onFinish(new LocalisedError(R.string.santamaria_credentials_error));
                            break;
                        }
                    default:
                        logInHandler.onFinish(new LocalisedError(R.string.santamaria_scrapbook_generic_log_in_error));
                }
            }
        };
    }

    /**
     * Receives a session with which to make scrapbook calls, or null when none could be obtained.
     */
    public interface ValidSessionHandler {
        void onFinish(SantaMariaSession santaMariaSession);
    }

    /**
     * A session that has a scrapbook id is checked with the server. Any failure of that check,
     * whether HTTP or network, discards the session and logs in again with the stored credentials.
     */
    public void getValidSession(final ValidSessionHandler validSessionHandler) {
        // Adapts log-in results: the session is passed on only if onPreLogIn reported a real
        // attempt and onFinish brought no error. Missing stored credentials or a non-scrapbook
        // account therefore yield null.
        final LogInHandler logInHandler = new LogInHandler() {
            boolean logInAttempted;

            @Override
            public void onPreLogIn(final boolean isLoggingIn) {
                logInAttempted = isLoggingIn;
            }

            @Override
            public void onFinish(final AccountError accountError) {
                if (logInAttempted && accountError == null) {
                    validSessionHandler.onFinish(loggedInSession);
                } else {
                    validSessionHandler.onFinish(null);
                }
            }
        };

        // Clearing first makes logInWithStoredCredentials take its network branch instead of
        // reporting an existing session that has no scrapbook id as logged in.
        if (loggedInSession == null || loggedInSession.scrapbookId == null) {
            loggedInSession = null;
            logInWithStoredCredentials(logInHandler);
        } else {
            webService.checkSessionValidity(loggedInSession.sessionId, new Callback<Response>() {
                @Override
                public void success(final Response response, final Response response2) {
                    validSessionHandler.onFinish(loggedInSession);
                }

                @Override
                public void failure(final RetrofitError error) {
                    loggedInSession = null;
                    logInWithStoredCredentials(logInHandler);
                }
            });
        }
    }

    @Override
    public void logOut(final LogOutHandler logOutHandler) {
        switch (accountType) {
            case SCRAPBOOK:
                // With no session there is nothing to end on the server, so only the stored
                // credentials are removed.
                if (loggedInSession == null) {
                    storeCredentials(null, null);
                    logOutHandler.onFinish();
                } else {
                    webService.logOut(loggedInSession.sessionId, getLogOutCallback(logOutHandler));
                }
                break;
            default:
                logOutHandler.onFinish();
        }
    }

    private Callback<Response> getLogOutCallback(final LogOutHandler logOutHandler) {
        return new Callback<Response>() {
            @Override
            public void success(final Response response, final Response response2) {
                handleLogOut();
            }

            @Override
            public void failure(final RetrofitError error) {
                // Every outcome ends in handleLogOut, whether success, a 404 or any other failure,
                // so stored credentials and the in-memory session are cleared whatever the server
                // answers.
                if(error.getResponse() != null && error.getResponse().getStatus() == 404) {
                    handleLogOut();
                } else {
                    try {
                        final String body = (String)error.getBodyAs(String.class);
                    } catch (final RuntimeException e) {
                        // Body could not be read as a string; log out regardless
                    }
                    handleLogOut();
                }
            }

            private void handleLogOut() {
                storeCredentials(null, null);
                loggedInSession = null;
                logOutHandler.onFinish();
            }
        };
    }

    /**
     * Read from the registration response body; only the session id is taken, so the resulting
     * session has no scrapbook id.
     */
    private class RegistrationResponse {
        private String sessionId;
        private SantaMariaSession getSantaMariaSession() {
            return new SantaMariaSession(sessionId, null);
        }
    }

    /**
     * Read from the log-in response body. If the nested scrapbook object is absent, the session
     * gets a null scrapbook id, and the next getValidSession call logs in again.
     */
    private class LogInResponse {
        private String sessionId;
        private Scrapbook scrapbook;
        private String email;

        private class Scrapbook {
            private String id;
        }

        private String getScrapbookId() {
            return scrapbook != null ? scrapbook.id : null;
        }

        private SantaMariaSession getSantaMariaSession() {
            return new SantaMariaSession(sessionId, getScrapbookId());
        }
    }
}
