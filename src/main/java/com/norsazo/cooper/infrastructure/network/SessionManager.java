/*
 * Holds the project service session: resolveUrl puts each path after the base address, isLoggedIn
 * and tryLogin call the service through the WebClient, and the account lives in the private
 * "ProjectServiceAccount" preferences. Every answer from the network reaches its SessionCallback
 * through report, on the main thread executor. ensureLoggedIn chains the two calls, checking the
 * session first and logging in with the stored account only when that check fails. NULL takes the
 * manager's place where the build has no project service.
 */
package com.norsazo.cooper.infrastructure.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norsazo.cooper.infrastructure.network.http.ResponseHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;

import java.util.concurrent.Executor;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * The session on the project service at the given address ("https://" is put in front of a bare
 * domain). Logging in is a form POST of user name and password to /account/login, answered 200
 * with the session cookie, which the WebClient keeps in the CookieJar; /account/session answers
 * 200 while that session is valid. The account is stored after a successful log-in.
 */
public class SessionManager implements SessionHandler {

    /** For builds without projects: no account, never logged in, no service address. */
    public static final SessionHandler NULL = new SessionHandler() {
        @Override
        public boolean hasValidAccount() {
            return false;
        }

        @Override
        public void ensureLoggedIn(Context context) {
        }

        @Override
        public void isLoggedIn(SessionCallback callback) {
            // Callbacks here run at once on the calling thread, unlike those of the real manager.
            callback.handleCallback(false);
        }

        @Override
        public void tryLogin(String username, String password, SessionCallback callback) {
            callback.handleCallback(false);
        }

        @Override
        public void tryLoginWithSavedCredentials(SessionCallback callback) {
            callback.handleCallback(false);
        }

        @Override
        public String getUsername() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public String getUserId() {
            return null;
        }

        @Override
        public long getLastSyncDate() {
            return 0;
        }

        @Override
        public String getProjectPaintSpecUrl() {
            // Callers must not ask for service addresses in such builds; both address methods
            // throw.
            throw new Resources.NotFoundException("This build has no project service");
        }

        @Override
        public String resolveUrl(String path) {
            throw new Resources.NotFoundException("This build has no project service");
        }
    };

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    private final String baseUrl;
    private final Executor mainThreadExecutor;
    private final WebClient webClient;
    private final SharedPreferences account;

    public SessionManager(String domain, Context context, Executor mainThreadExecutor, WebClient webClient) {
        this.baseUrl = domain.contains("://") ? domain : "https://" + domain;
        this.mainThreadExecutor = mainThreadExecutor;
        this.webClient = webClient;
        this.account = context.getSharedPreferences("ProjectServiceAccount", Context.MODE_PRIVATE);
    }

    /**
     * Needs no manager instance; a missing connectivity service or no active network counts as
     * offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    @Override
    public boolean hasValidAccount() {
        // Only presence is checked: the stored values are not tested against the service.
        return getUsername() != null && getPassword() != null;
    }

    @Override
    public void ensureLoggedIn(final Context context) {
        isLoggedIn(new SessionCallback() {
            @Override
            public void handleCallback(boolean loggedIn) {
                // When no account is stored, the inner call reports false and nothing further
                // happens.
                if (!loggedIn) {
                    tryLoginWithSavedCredentials(new SessionCallback() {
                        @Override
                        public void handleCallback(boolean success) {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void isLoggedIn(final SessionCallback callback) {
        webClient.get(resolveUrl("/account/session"), new ResponseHandler() {
            @Override
            public void onPreExecute(HttpRequestBase request) {
            }

            @Override
            public void handleResponse(String url, HttpResponse response) {
                // Only status 200 counts; a 401 or a redirect status reports false, and so does
                // any exception.
                report(callback, response.getStatusLine().getStatusCode() == 200);
            }

            @Override
            public void handleException(Exception e) {
                report(callback, false);
            }

            @Override
            public void onPostExecute() {
            }
        });
    }

    @Override
    public void tryLogin(final String username, final String password, final SessionCallback callback) {
        SessionLoginHandler loginHandler = new SessionLoginHandler(username, password) {
            @Override
            public void handleException(Exception e) {
                super.handleException(e);
                report(callback, false);
            }

            @Override
            public void onPostExecute() {
                // Success is read from the status the login handler recorded; only 200 stores the
                // account.
                boolean success = getStatusLine().getStatusCode() == 200;
                if (success) {
                    // The account is written before the callback is queued, so a callback that
                    // reads getUsername sees the new value.
                    account.edit().putString(USERNAME, username).putString(PASSWORD, password).apply();
                }
                report(callback, success);
            }
        };
        // The form fields come from the login handler, which was built from the same username and
        // password.
        webClient.post(resolveUrl("/account/login"), loginHandler.getServiceParameters(), loginHandler);
    }

    @Override
    public void tryLoginWithSavedCredentials(SessionCallback callback) {
        if (hasValidAccount()) {
            tryLogin(getUsername(), getPassword(), callback);
        } else {
            // With no stored account the callback runs at once on the calling thread, not through
            // report.
            callback.handleCallback(false);
        }
    }

    @Override
    public String getUsername() {
        return account.getString(USERNAME, null);
    }

    @Override
    public String getPassword() {
        return account.getString(PASSWORD, null);
    }

    @Override
    public String getUserId() {
        // The user name doubles as the user id.
        return getUsername();
    }

    /**
     * Always the beginning: the synchronization merges the full list of the user's projects.
     */
    @Override
    public long getLastSyncDate() {
        return 0;
    }

    @Override
    public String getProjectPaintSpecUrl() {
        return resolveUrl("/paintspec");
    }

    @Override
    public String resolveUrl(String path) {
        // Plain concatenation: paths must start with "/" and the base must not end with one, or
        // resolveUrl("/paintspec") gives a double or missing slash.
        return baseUrl + path;
    }

    /**
     * Posts to the main thread executor, so callbacks run there whatever thread the WebClient
     * answers on.
     */
    private void report(final SessionCallback callback, final boolean success) {
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                callback.handleCallback(success);
            }
        });
    }
}
