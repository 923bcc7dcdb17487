/*
 * Shows the email and password log-in form for one account type and hands log-in to the
 * AccountController that the injected factory builds for that type. The type travels in the
 * fragment arguments set by newInstance, and the controller is created lazily on first use. On
 * resume it logs in with stored credentials when the controller has them; otherwise the submitted
 * form is validated locally before logInWithCredentials runs. Both paths share one handler shape:
 * onPreLogIn may show the progress dialog, and onFinish hides it and either tells the listener of
 * success or posts an ErrorEvent on the bus.
 */
package com.norsazo.cooper.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.R;
import com.norsazo.cooper.account.errors.AccountError;
import com.norsazo.cooper.account.errors.UserDisplayableError;
import com.norsazo.cooper.base.Keyboard;
import com.norsazo.cooper.views.FormView;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class LogInFragment extends ProgressFragment {

    /**
     * Key for the serialized AccountType; newInstance writes it and getAccountController reads it.
     */
    private static final String ACCOUNT_CONTROLLER_TYPE_ARG = "com.norsazo.ACCOUNT_CONTROLLER_TYPE";

    @Inject
    AccountControllerFactory accountControllerFactory;

    @Inject
    Bus bus;

    private FormView emailFormView;
    private FormView passwordFormView;
    private AccountController accountController;

    /**
     * Does nothing, so logInListener is never null while detached and a late success callback is
     * simply dropped.
     */
    private LogInFragmentListener DUMMY_LISTENER = new LogInFragmentListener() {
        @Override
        public void onLogInSuccess() {
        }
    };

    private LogInFragmentListener logInListener = DUMMY_LISTENER;

    /**
     * Use this instead of the constructor so the account type is kept in the arguments when the
     * fragment is recreated.
     */
    public static LogInFragment newInstance(AccountType accountType) {
        LogInFragment fragment = new LogInFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ACCOUNT_CONTROLLER_TYPE_ARG, accountType);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds the controller once and caches it; it needs the arguments set by newInstance, and
     * without them it returns null.
     */
    private AccountController getAccountController() {
        if (accountController == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                AccountType type = (AccountType) arguments
                        .getSerializable(ACCOUNT_CONTROLLER_TYPE_ARG);
                accountController = accountControllerFactory.getAccountControllerWithType(type);
            }
        }
        return accountController;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity takes priority over a target fragment, then the fragment holding this
        // one, as the listener.
        if (activity instanceof LogInFragmentListener) {
            logInListener = (LogInFragmentListener) activity;
        } else if (getTargetFragment() instanceof LogInFragmentListener) {
            logInListener = (LogInFragmentListener) getTargetFragment();
        } else if (getParentFragment() instanceof LogInFragmentListener) {
            logInListener = (LogInFragmentListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restored so callbacks that arrive after detach do not reach the old host.
        logInListener = DUMMY_LISTENER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_log_in, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView loginPromptTextView = (TextView) view.findViewById(R.id.login_prompt_text);
        // The prompt text comes from the controller, so it depends on the account type.
        loginPromptTextView.setText(getAccountController().getLogInPromptRes());

        emailFormView = (FormView) view.findViewById(R.id.email_field);
        passwordFormView = (FormView) view.findViewById(R.id.password_field);
        emailFormView.setIsOptional(false);
        // Finishing the email entry moves focus on to the password field.
        emailFormView.setFormViewListener(new FormView.FormViewListener() {
            @Override
            public void formViewFinishedEntry(FormView formView) {
                passwordFormView.requestFocus();
            }
        });

        passwordFormView.setIsOptional(false);
        // Finishing the password entry hides the keyboard and submits, the same as tapping the
        // log-in button.
        passwordFormView.setFormViewListener(new FormView.FormViewListener() {
            @Override
            public void formViewFinishedEntry(FormView formView) {
                Keyboard.hideKeyboard(formView);
                formView.clearFocus();
                startSignIn();
            }
        });

        view.findViewById(R.id.log_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });

        view.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration opens in its own activity for the same account type.
                startActivity(RegistrationActivity.getIntent(LogInFragment.this.getActivity(),
                        getAccountController().getAccountType()));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen tries a stored-credential log-in
        // again whenever the controller reports stored credentials.
        if (getAccountController().hasStoredCredentials()) {
            getAccountController().logInWithStoredCredentials(getLogInHandler());
        }
    }

    @Override
    public String getAnalyticsName() {
        return "AccountLogIn";
    }

    /**
     * Only email and password are sent; the controller decides what validateLogin requires. On
     * failure each of the two views is marked invalid if its field failed, the result's message is
     * posted as an ErrorEvent, and no log-in is attempted.
     */
    private void startSignIn() {
        FormData formData = new FormData();
        formData.put(AccountController.AccountField.EMAIL, emailFormView.getValue());
        formData.put(AccountController.AccountField.PASSWORD, passwordFormView.getValue());
        FormData.ValidationResult result = getAccountController().validateLogin(formData);
        if (result.getState() == FormData.ValidationResult.State.SUCCESS) {
            attemptLogin(formData);
        } else {
            for (AccountController.AccountField invalidField : result.getFailedFields()) {
            }
            emailFormView.setIsValid(!result.getFailedFields()
                    .contains(AccountController.AccountField.EMAIL));
            passwordFormView.setIsValid(!result.getFailedFields()
                    .contains(AccountController.AccountField.PASSWORD));
            bus.post(new ErrorEvent(getActivity(), result.getFailureMessage(getResources())));
        }
    }

    private void attemptLogin(FormData formData) {
        // The keyboard is hidden from the window's root view, since the focused field is not known
        // here.
        Keyboard.hideKeyboard(getActivity().getWindow().getDecorView());
        getAccountController().logInWithCredentials(formData, getLogInHandler());
    }

    /**
     * Makes a fresh handler for each log-in; on success it hides progress before telling the
     * listener, and on error it defers to handleLogInError.
     */
    private AccountController.LogInHandler getLogInHandler() {
        return new BasicLogInHandler() {
            @Override
            public String getLoggingInMessage() {
                return getString(R.string.log_in_progress_message);
            }

            @Override
            public void onFinish(AccountError error) {
                if (error == null) {
                    hideProgress();
                    logInListener.onLogInSuccess();
                } else {
                    handleLogInError(error);
                }
            }
        };
    }

    private void handleLogInError(AccountError error) {
        // Progress is hidden before the attached check so the dialog is dismissed on both paths.
        hideProgress();
        // A failure that comes after the screen was left has no screen to show it on.
        if (!isAdded()) {
            return;
        }
        // Errors that carry their own localized text show it; any other error shows the general
        // log-in failure message.
        if (error instanceof UserDisplayableError) {
            bus.post(new ErrorEvent(getActivity(), error
                    .getLocalisedErrorDescription(getResources())));
        } else {
            bus.post(new ErrorEvent(getActivity(), getString(R.string.general_log_in_error)));
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    public interface LogInFragmentListener {
        void onLogInSuccess();
    }

    /**
     * Shows the progress dialog with the subclass's message only when onPreLogIn is passed true;
     * when false nothing is shown.
     */
    private abstract class BasicLogInHandler implements AccountController.LogInHandler {

        @Override
        public void onPreLogIn(boolean needsProgress) {
            if (needsProgress) {
                showProgress(getLoggingInMessage());
            }
        }

        protected abstract String getLoggingInMessage();
    }
}
