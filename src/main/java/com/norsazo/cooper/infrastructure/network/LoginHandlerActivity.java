/*
 * Shows a login form, keeps its login button enabled only while both fields hold non-blank text,
 * and sends the pair to the injected session handler along with a callback. On creation it
 * prefills the fields from stored session credentials and flags them as invalid. It then shows any
 * message whose string resource id arrives in the intent extra. A successful login closes the
 * screen and reports the logged-in state, while a failure shows an error. Both outcomes dismiss
 * the progress dialog opened before the request. The register and forgotten-password controls open
 * other screens, and the hint views post a notification on the event bus.
 */
package com.norsazo.cooper.infrastructure.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norsazo.cooper.NotificationEvent;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.Keyboard;
import com.norsazo.cooper.base.LoginHelper;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class LoginHandlerActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    @Inject
    SessionHandler sessionManager;

    @Inject
    Bus bus;

    /**
     * Intent extra key holding a string resource id. A value of 0 means no message, so
     * createIntent only adds the extra for a non-zero id, and onCreate only shows it when the id
     * it reads back is non-zero.
     */
    public static final String EXTERNAL_DISPLAY_MESSAGE = "ExternalDisplayMessage";

    private TextView status = null;
    private Button btnLogin;
    private Button btnRegister;
    private TextView btnForgotten;
    private TextView txtUsername;
    private TextView txtPassword;
    /**
     * Created anew each time displayProgressMessage(true) runs; displayProgressMessage(false)
     * dismisses only the most recently created one.
     */
    private ProgressDialog pd;

    /**
     * Selects the text color used for the status line.
     */
    private enum DisplayType {
        Normal, Error
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_login);
        setTitle(R.string.title_dulux_login);

        status = (TextView) findViewById(R.id.authentication_login_status);
        btnLogin = (Button) findViewById(R.id.authentication_login_button_ok);
        btnRegister = (Button) findViewById(R.id.authentication_login_button_register);
        btnForgotten = (TextView) findViewById(R.id.authentication_login_button_forgotten_password);
        txtUsername = (TextView) findViewById(R.id.authentication_login_username);
        txtPassword = (TextView) findViewById(R.id.authentication_login_password);

        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnForgotten.setOnClickListener(this);
        txtPassword.addTextChangedListener(this);
        txtUsername.addTextChangedListener(this);

        findViewById(R.id.authentication_login_hint_frame).setOnClickListener(showHelpClickListener);
        findViewById(R.id.authentication_login_hint_button).setOnClickListener(showHelpClickListener);

        // Each displayMessage call replaces the status text. The entry text therefore shows only
        // when neither stored credentials nor an external message follow it.
        displayMessage(getString(R.string.login_handler_entry), DisplayType.Normal);

        // Stored credentials that reach this screen are treated as rejected. They are prefilled
        // for editing and marked with the invalid-credentials error.
        String username = sessionManager.getUsername();
        String password = sessionManager.getPassword();
        if (username != null && password != null) {
            txtUsername.setText(username);
            txtPassword.setText(password);
            displayMessage(getString(R.string.login_handler_invalid_credentials), DisplayType.Error);
        }
        // A missing extra reads as 0, which skips the external message.
        int messageId = getIntent().getIntExtra(EXTERNAL_DISPLAY_MESSAGE, 0);
        if (messageId != 0) {
            displayMessage(getString(messageId), DisplayType.Normal);
        }
        // Sets the starting state explicitly, because the text watchers only run when text
        // changes.
        checkEnableLoginButton();

        // let the window fill the full screen height
        Window window = getWindow();
        // Copies the current window attributes first, so only the height differs in what is set
        // back.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(window.getAttributes());
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        hideKeyboard();
    }

    private void hideKeyboard() {
        Keyboard.hideKeyboard(txtUsername);
    }

    private void checkEnableLoginButton() {
        // Both fields must be non-blank. For example, a username of "  " with any password keeps
        // the button disabled.
        btnLogin.setEnabled(!isEmpty(txtUsername) && !isEmpty(txtPassword));
    }

    private boolean isEmpty(TextView text) {
        // The text is trimmed, so whitespace-only input counts as empty.
        return text.getText().toString().trim().length() == 0;
    }

    private void displayMessage(String message, DisplayType displayType) {
        // Returns without doing anything when the status view was not found.
        if (status == null) {
            return;
        }
        switch (displayType) {
            case Normal:
                status.setTextColor(getResources().getColor(R.color.login_normal_color));
                break;
            case Error:
                status.setTextColor(getResources().getColor(R.color.login_error_color));
                break;
        }
        status.setText(message);
    }

    /**
     * Passing true builds and shows a non-cancelable, indeterminate dialog; passing false
     * dismisses the last one built, if any.
     */
    private void displayProgressMessage(boolean showState) {
        if (!showState) {
            if (pd != null) {
                pd.dismiss();
            }
        } else {
            pd = new ProgressDialog(this);
            pd.setTitle(getString(R.string.login_progress_title));
            pd.setMessage(getString(R.string.login_progress_message));
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }
    }

    public static Intent createIntent(Context context) {
        return createIntent(context, 0);
    }

    /**
     * For example, createIntent(ctx, R.string.login_handler_registration) stores that id under
     * EXTERNAL_DISPLAY_MESSAGE, and passing 0 adds no extra.
     */
    public static Intent createIntent(Context context, int displayMessage) {
        Intent target = new Intent(context, LoginHandlerActivity.class);
        target.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (displayMessage != 0) {
            target.putExtra(EXTERNAL_DISPLAY_MESSAGE, displayMessage);
        }
        return target;
    }

    @Override
    public void onClick(View view) {
        if (view == btnLogin) {
            // Checks connectivity before opening the dialog, so no dialog is left showing when the
            // device is offline.
            if (!SessionManager.isNetworkConnected(this)) {
                displayMessage(getString(R.string.login_handler_no_internet), DisplayType.Error);
            } else {
                displayProgressMessage(true);
                SessionHandler.SessionCallback callback = new SessionHandler.SessionCallback() {

                    @Override
                    public void handleCallback(boolean success) {
                        // Both branches dismiss the dialog; it is non-cancelable and would
                        // otherwise stay on screen.
                        if (success) {
                            finish();
                            displayProgressMessage(false);
                            LoginHelper.checkAndNotifyLoggedIn(LoginHandlerActivity.this, sessionManager);
                        } else {
                            displayMessage(getString(R.string.login_handler_failed), DisplayType.Error);
                            displayProgressMessage(false);
                        }
                    }
                };
                sessionManager.tryLogin(txtUsername.getText().toString(), txtPassword.getText().toString(), callback);
            }
        } else if (view == btnRegister) {
            // Starts the registration flow and closes this screen.
            LoginHelper.startRegister(this, sessionManager);
            finish();
        } else if (view == btnForgotten) {
            startForgottenPassword();
        }
    }

    @Override
    public boolean isModalWorkflow() {
        return true;
    }

    private void startForgottenPassword() {
        // Opens the resolved forgotten-password page in a monitored web view, which closes itself
        // once the session handler reports a logged-in user.
        String forgottenPasswordUrl = sessionManager.resolveUrl("/account/remember");
        Intent target = MonitoredHTMLViewActivity.createIntent(this, getString(R.string.title_tab_projects), forgottenPasswordUrl);
        startActivity(target);
    }

    @Override
    public String getAnalyticsName() {
        return "LoginHandler";
    }

    /**
     * Shared by the hint frame and the hint button; each tap posts one notification event with the
     * hint text.
     */
    private View.OnClickListener showHelpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            bus.post(new NotificationEvent(LoginHandlerActivity.this, null, getString(R.string.authentication_login_hint_message)));
        }

    };

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkEnableLoginButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
