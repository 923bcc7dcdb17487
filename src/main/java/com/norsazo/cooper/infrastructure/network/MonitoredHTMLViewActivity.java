/*
 * Shows a web page in a web view with JavaScript enabled. After each link navigation and each
 * finished page load, it asks the session handler whether the user is now logged in. The first
 * logged-in answer that arrives while the screen is not already finishing reports the login and
 * closes the screen. When the intent carries the registration flag, that step also clears every
 * cookie and opens the login screen with a registration message. A loading dialog appears for each
 * page that starts and is dismissed when the page finishes.
 */
package com.norsazo.cooper.infrastructure.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.LoginHelper;
import com.norsazo.cooper.infrastructure.HTMLViewActivity;

import javax.inject.Inject;

public class MonitoredHTMLViewActivity extends HTMLViewActivity {

    /**
     * Intent extra key for the bit flags; when it is absent, onCreate reads 0, meaning no flags.
     */
    private static final String RAW_EXTRA_FLAGS = "BitFlags";
    public static final int FLAG_REGISTRATION_REDIRECT_NEW_ACCOUNT = 1;

    @Inject
    SessionHandler sessionManager;

    @Inject
    CookieJar cookieJar;

    /**
     * Read once from the intent in onCreate and tested in performAfterWebViewNavigate.
     */
    private int flags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.flags = getIntent().getIntExtra(RAW_EXTRA_FLAGS, 0);
        WebView webView = viewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SessionWebClient());
    }

    public static Intent createIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, MonitoredHTMLViewActivity.class);
        intent.putExtra("Title", title);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Same intent as the three-argument overload, with the flag bits added as an extra.
     */
    public static Intent createIntent(Context context, String title, String url, int bitFlags) {
        Intent intent = createIntent(context, title, url);
        intent.putExtra(RAW_EXTRA_FLAGS, bitFlags);
        return intent;
    }

    private void onUrlActivity(String url) {

        SessionHandler.SessionCallback callback = new SessionHandler.SessionCallback() {

            @Override
            public void handleCallback(boolean isLoggedIn) {
                // A not-logged-in result is ignored, so the page stays open. The link override and
                // the page finish both check, so only the first logged-in answer closes the page.
                if (isLoggedIn && !isFinishing()) {
                    performAfterWebViewNavigate();
                    finish();
                }
            }
        };

        // The answer arrives through the callback, so one URL event can close the page only after
        // this call returns.
        sessionManager.isLoggedIn(callback);
    }

    private void performAfterWebViewNavigate() {
        // Nothing is reported when no session handler was injected.
        if (sessionManager != null) {
            LoginHelper.checkAndNotifyLoggedIn(this, sessionManager);
            // Tests a single bit. With flags 1, 1 & 1 equals 1 and the cookie reset and re-login
            // run; with flags 0 they do not.
            if ((flags & FLAG_REGISTRATION_REDIRECT_NEW_ACCOUNT) == FLAG_REGISTRATION_REDIRECT_NEW_ACCOUNT) {
                cookieJar.removeAllCookies();
                LoginHelper.startLogin(MonitoredHTMLViewActivity.this, sessionManager, R.string.login_handler_registration);
            }
        }
    }

    @Override
    public String getAnalyticsName() {
        return "AuthenticationPage";
    }

    private class SessionWebClient extends WebViewClient {
        
        private ProgressDialog pd = null;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new dialog per started page; one left from a redirect's earlier start is closed.
            if (pd != null) {
                pd.dismiss();
            }
            pd = new ProgressDialog(view.getContext());
            pd.setMessage(getString(R.string.loading_message));
            pd.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            onUrlActivity(url);
            // Returns the default decision, so the session check only observes the URL and does
            // not alter navigation.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Checks again once a page finishes, covering loads that never passed through the link
            // override.
            onUrlActivity(url);
            super.onPageFinished(view, url);
            pd.dismiss();
        }
    }
}
