/*
 * Runs the account step of the checkout flow: the user logs in to a commerce account, sees the
 * account's details, and can log out. When the view is created, it shows the account panel with
 * blank details if the controller has stored credentials and starts a stored log-in. If the
 * controller has none, it shows the log-in panel instead. Log-in and log-out go through the
 * injected AccountController, and its handler callbacks drive the progress dialog, the panel swap,
 * error events posted on the bus and a refresh of basket prices. Progress calls do nothing unless
 * the fragment is attached, because the progress manager exists only between onAttach and
 * onDetach.
 */
package com.norsazo.cooper.commerce.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.ProgressDialogManager;
import com.norsazo.cooper.R;
import com.norsazo.cooper.account.errors.AccountError;
import com.norsazo.cooper.account.errors.ServerSpecifiedError;
import com.norsazo.cooper.commerce.CheckoutFragment;
import com.norsazo.cooper.commerce.OnlineBasketController;
import com.norsazo.cooper.commerce.account.errors.CommerceNetworkError;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class AccountFragment extends CheckoutFragment {
	/**
	 * Tells newInstance whether to offer the skip button; it is stored in the arguments as a
	 * boolean.
	 */
	public static enum ShowSkipLogIn {
		YES,
		NO
	}

	/**
	 * Key of the arguments entry that onCreate reads back into showSkipLogIn.
	 */
	private static final String SHOW_SKIP_LOG_IN_ARG = "com.norsazo.cooper.SHOW_SKIP_LOG_IN";

	private ViewGroup logInLayout;
	private EditText usernameBox;
	private EditText passwordBox;
	private ViewGroup logOutLayout;
	private TextView loggedInEmail;
	private TextView loggedInName;
	private TextView loggedInNumber;
	/**
	 * Stays false when the fragment has no arguments, so the skip controls are hidden.
	 */
	private boolean showSkipLogIn;

	/**
	 * Non-null only while attached, which is why hideProgress and showProgress check for null.
	 */
	private ProgressDialogManager progressManager;

	@Inject
	AccountController accountController;

	@Inject
	Bus bus;

	@Inject
	OnlineBasketController basketController;

	/**
	 * Putting the choice in the arguments rather than a field lets it survive when the framework
	 * re-creates the fragment.
	 */
	public static AccountFragment newInstance(final ShowSkipLogIn showSkipLogIn) {
		final AccountFragment fragment = new AccountFragment();

		final Bundle args = new Bundle();
		args.putBoolean(SHOW_SKIP_LOG_IN_ARG, showSkipLogIn == ShowSkipLogIn.YES);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public String getTitle() {
		return getString(R.string.title_fragment_account);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			showSkipLogIn = args.getBoolean(SHOW_SKIP_LOG_IN_ARG, false);
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// Built per attach because it needs the activity, and dropped in onDetach so the activity
		// is not held.
		progressManager = new ProgressDialogManager(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		progressManager = null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_account, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		logInLayout = (ViewGroup) view.findViewById(R.id.layout_log_in_controls);
		usernameBox = (EditText) view.findViewById(R.id.edit_text_username);
		passwordBox = (EditText) view.findViewById(R.id.edit_text_password);

		logOutLayout = (ViewGroup) view.findViewById(R.id.layout_log_out_controls);
		loggedInEmail = (TextView) view.findViewById(R.id.text_view_email);
		loggedInName = (TextView) view.findViewById(R.id.text_view_account_name);
		loggedInNumber = (TextView) view.findViewById(R.id.text_view_account_number);

		passwordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Only the GO key starts a log-in; returning false for any other action leaves it
				// to the default handling.
				if(actionId == EditorInfo.IME_ACTION_GO) {
					startLogIn();
					return true;
				}

				return false;
			}
		});

		view.findViewById(R.id.action_button_log_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startLogIn();
			}
		});

		view.findViewById(R.id.button_create_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				createAccount();
			}
		});

		if (showSkipLogIn) {
			view.findViewById(R.id.button_skip_log_in).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					skipLogIn();
				}
			});
		} else {
			// Without skipping, the whole skip group is removed from the layout rather than left
			// showing a button with no listener.
			view.findViewById(R.id.skip_log_in_controls).setVisibility(View.GONE);
		}

		view.findViewById(R.id.action_button_log_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startLogOut();
			}
		});

		if (accountController.hasStoredCredentials()) {
			// Show the account view with placeholder details while the stored log-in runs
			showLogOutControls(new UserAccount("", "", "", "", true, ""));

			// With the controller shown, this either finishes at once with a cached account or
			// calls onPreLogIn(true) and then runs a network log-in.
			accountController.logInWithStoredCredentials(new BasicLogInHandler() {
				@Override
				protected String getLoggingInMessage() {
					return getString(R.string.commerce_getting_account_details);
				}

				@Override
				public void onFinish(final UserAccount account, final AccountError error) {
					// A null account with a null error means nothing was stored; onPreLogIn(false)
					// has already shown the log-in panel, so there is nothing left to do.
					if (account == null || error != null) {
						if (error != null) {
							handleLogInError(error);
							showLogInControls();
						}

						return;
					}

					// Fills the boxes with the returned credentials so they are already filled in
					// after a later log-out.
					usernameBox.setText(account.username);
					passwordBox.setText(account.password);

					showLogOutControls(account);
					hideProgress();
					// The pricing warning is shown only after the progress dialog is hidden, so
					// the two dialogs never overlap.
					if (!account.pricingLive) {
						showPricingNotLiveMessage(account.pricingNotLiveMessage);
					}
				}
			});
		} else {
			showLogInControls();
		}
	}

	private void hideProgress() {
		if (progressManager == null) {
			return;
		}

		progressManager.hide();
	}

	private void showProgress(final String message) {
		if (progressManager == null) {
			return;
		}

		progressManager.show(message);
	}

	private void startLogIn() {
		final String username = usernameBox.getText().toString();
		final String password = passwordBox.getText().toString();

		// An empty username or password does nothing: no request is sent and no message is shown.
		if (username.length() > 0 && password.length() > 0) {
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

			// The keyboard is hidden first so it does not cover the progress dialog and the
			// results.
			accountController.logInWithCredentials(username, password, new BasicLogInHandler() {
				@Override
				public String getLoggingInMessage() {
					return getString(R.string.commerce_logging_in);
				}

				@Override
				public void onFinish(final UserAccount account, final AccountError error) {
					if (account != null && error == null) {
						showLogOutControls(account);
						hideProgress();
						// The checkout flow is told about the log-in before basket prices are
						// refreshed for the logged-in account.
						checkoutControlListener.onLogInSuccess();
						basketController.updateLocalPrices();
						if (!account.pricingLive) {
							showPricingNotLiveMessage(account.pricingNotLiveMessage);
						}
					} else {
						// The error can be null here; handleLogInError then falls through to the
						// general message, because instanceof is false for null.
						handleLogInError(error);
					}
				}
			});
		}
	}

	private void showPricingNotLiveMessage(final String pricingMessage) {
		// The server's text goes under a fixed warning title, and the OK button has a null
		// listener, so it only dismisses the dialog.
		final AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(getActivity(), getString(R.string.commerce_user_pricing_warning), android.R.drawable.ic_dialog_alert);
		builder.setMessage(pricingMessage);
		builder.setNegativeButton(getString(android.R.string.ok), null);
		builder.show();
	}

	private void createAccount() {
		// Opens the account page in whichever app handles viewing that URI.
		final Intent intent = new Intent(Intent.ACTION_VIEW, accountController.uriForCreatingAccount());
		startActivity(intent);
	}

	private void skipLogIn() {
		checkoutControlListener.onSkipLogIn();
	}

	private void startLogOut() {
		// With the controller shown, the log-out callback runs on success and on failure alike, so
		// this dialog is always hidden again.
		showProgress(getString(R.string.commerce_logging_out));
		accountController.logOut(new AccountController.LogOutHandler() {
			@Override
			public void onFinish() {
				showLogInControls();
				hideProgress();
				// Basket prices are refreshed so they drop any account-specific pricing.
				basketController.updateLocalPrices();
			}
		});
	}

	private void handleLogInError(final AccountError error) {
		hideProgress();

		// Only these two error types carry text meant for the user; anything else, such as an
		// InvalidJsonError, gets the general log-in message.
		if (error instanceof ServerSpecifiedError || error instanceof CommerceNetworkError) {
			bus.post(new ErrorEvent(getActivity(), error.getLocalisedErrorDescription(getResources())));
		} else {
			bus.post(new ErrorEvent(getActivity(), getString(R.string.general_log_in_error)));
		}
	}

	private void showLogInControls() {
		// INVISIBLE keeps each panel's space, so swapping the panels does not shift the rest of
		// the layout.
		logOutLayout.setVisibility(View.INVISIBLE);
		logInLayout.setVisibility(View.VISIBLE);
	}

	private void showLogOutControls(final UserAccount account) {
		loggedInEmail.setText(account.username);
		loggedInName.setText(account.accountName);
		loggedInNumber.setText(account.accountNumber);

		logInLayout.setVisibility(View.INVISIBLE);
		logOutLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public String getAnalyticsName() {
		return "YourAccount";
	}

	/**
	 * Implements basic handling of the progress popup using the
	 * {@link #showProgress} and {@link #hideProgress} methods.
	 */
	private abstract class BasicLogInHandler implements AccountController.LogInHandler {
		/**
		 * loggingIn is false when the controller has nothing to log in with, so the log-in panel
		 * is shown without a progress dialog.
		 */
		@Override
		public void onPreLogIn(final boolean loggingIn) {
			if (loggingIn) {
				showProgress(getLoggingInMessage());
			} else {
				showLogInControls();
			}
		}

		/**
		 * Lets each caller choose the progress text, such as "logging in" or "getting account
		 * details".
		 */
		protected abstract String getLoggingInMessage();
	}
}
