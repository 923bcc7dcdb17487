/*
 * Implements AccountController over a Retrofit web service, keeping the credentials in
 * SharedPreferences and the last logged-in account in memory. A credential log-in posts form
 * fields and reads the first response element. A server error message in it becomes a
 * ServerSpecifiedError; otherwise a user in it becomes a UserAccount, which is stored and cached;
 * otherwise an UnexpectedResponseError is returned. Transport failures are mapped by their
 * Retrofit kind. A stored log-in reuses the cached account without a request when it has one.
 * Log-out clears the stored credentials and the cache whether or not the request succeeds.
 */
package com.norsazo.cooper.commerce.account;

import android.content.SharedPreferences;
import android.net.Uri;

import com.norsazo.cooper.account.errors.InvalidJsonError;
import com.norsazo.cooper.account.errors.ServerSpecifiedError;
import com.norsazo.cooper.account.errors.UnexpectedResponseError;
import com.norsazo.cooper.account.errors.WebServiceError;
import com.norsazo.cooper.commerce.UriFactory;
import com.norsazo.cooper.commerce.account.errors.CommerceNetworkError;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class DDCAccountController implements AccountController {
	/**
	 * hasStoredCredentials is true only when both keys hold a value.
	 */
	private static final String USERNAME_KEY = "CommerceUsername";
	private static final String PASSWORD_KEY = "CommercePassword";


	private final CommerceAccountWebService webService;
	private final UriFactory uriFactory;
	private final SharedPreferences credentialPreferences;
	/**
	 * Set after a successful credential log-in and cleared on log-out; while set, a stored log-in
	 * returns it without a network request.
	 */
	private UserAccount loggedInAccount;

	/**
	 * @param retrofit The Retrofit adapter used to create the web service.
	 */
	public DDCAccountController(final RestAdapter retrofit, final UriFactory uriFactory, final SharedPreferences credentialPreferences) {
		this.uriFactory = uriFactory;
		this.credentialPreferences = credentialPreferences;

		// Retrofit builds the implementation from the annotations on the interface below.
		webService = retrofit.create(CommerceAccountWebService.class);
	}

	@Override
	public void logInWithStoredCredentials(final LogInHandler handler) {
		if (hasStoredCredentials()) {
			if (loggedInAccount == null) {
				logInWithCredentials(getStoredUsername(), getStoredPassword(), handler);
			} else {
				// onPreLogIn is skipped here, so callers show no progress dialog for a cached
				// account.
				handler.onFinish(loggedInAccount, null);
			}
		} else {
			// Reports that no log-in will happen, then finishes with both values null, which
			// callers read as "nothing stored".
			handler.onPreLogIn(false);
			handler.onFinish(null, null);
		}
	}

	@Override
	public void logInWithCredentials(final String username, final String password, final LogInHandler handler) {
		// Called before the request so the caller can show progress while it runs.
		handler.onPreLogIn(true);
		webService.logInCommerceAccount(username, password, new Callback<List<LogInResponse>>() {
			@Override
			public void success(final List<LogInResponse> result, final Response response) {
				final LogInResponse logInResponse = result.get(0);

				final String errorMessage = logInResponse.getErrorMessage();
				final UserAccount account = logInResponse.getUserAccount(password);
				// A server error message wins even if the response also has a user.
				if (errorMessage != null) {
					handler.onFinish(null, new ServerSpecifiedError(errorMessage));
				} else if (account != null) {
					// The username stored is the one the server returned, while the password is
					// the typed one, since getUserAccount is handed it.
					storeCredentials(account.username, account.password);
					loggedInAccount = account;

					handler.onFinish(account, null);
				} else {
					handler.onFinish(null, new UnexpectedResponseError());
				}
			}

			@Override
			public void failure(final RetrofitError error) {
				// CONVERSION means the body could not be parsed and NETWORK means the server could
				// not be reached; any other kind, such as an HTTP error status, becomes a
				// WebServiceError.
				switch (error.getKind()) {
					case CONVERSION:
						handler.onFinish(null, new InvalidJsonError());
						break;

					case NETWORK:
						handler.onFinish(null, new CommerceNetworkError());
						break;

					default:
						handler.onFinish(null, new WebServiceError());
				}
			}
		});
	}

	@Override
	public void logOut(final LogOutHandler handler) {
		webService.logOutCommerceAccount("", new Callback<Response>() {
			@Override
			public void success(final Response result, final Response response) {
				handleLogOut();
			}

			@Override
			public void failure(final RetrofitError errors) {
				handleLogOut();
			}

			private void handleLogOut() {
				// Putting null values removes both keys, so hasStoredCredentials returns false
				// afterwards.
				storeCredentials(null, null);
				loggedInAccount = null;

				handler.onFinish();
			}
		});
	}

	@Override
	public Uri uriForCreatingAccount() {
		return uriFactory.getUriForPath("/profile/login");
	}

	@Override
	public boolean hasStoredCredentials() {
		return getStoredUsername() != null && getStoredPassword() != null;
	}

	private String getStoredUsername() {
		return credentialPreferences.getString(USERNAME_KEY, null);
	}

	private String getStoredPassword() {
		return credentialPreferences.getString(PASSWORD_KEY, null);
	}

	private void storeCredentials(final String username, final String password) {
		credentialPreferences.edit()
				.putString(USERNAME_KEY, username)
				.putString(PASSWORD_KEY, password)
				.apply();
	}


	///////////////////////////////
	// Web service
	///////////////////////////////

	private static interface CommerceAccountWebService {
		@FormUrlEncoded
		@POST("/api/login")
		public void logInCommerceAccount(@Field("username") final String username, @Field("password") final String password, final Callback<List<LogInResponse>> callback);

		@POST("/api/logout")
		public void logOutCommerceAccount(@Body final String emptyBody, final Callback<Response> callback);
	}

	/**
	 * Its field names match the response's JSON keys, because the converter fills the fields by
	 * name.
	 */
	private class LogInResponse {
		private class User {
			private String web_username;
			private String ddc_account_name;
			private String ddc_account_num;
		}

		private class PricingStatus {
			private Boolean live;
			private String not_live_message;
		}

		private String type;
		private String errormessage;
		private User currentUser;
		private PricingStatus userPricing;

		private String getErrorMessage() {
			// errormessage is used only when the response type is "error", so a stray message on a
			// success response is ignored.
			if ("error".equals(type)) {
				return errormessage;
			}

			return null;
		}

		private UserAccount getUserAccount(final String password) {
			if (currentUser != null) {
				// The pricing state comes from the userPricing part of the response, beside the
				// user.
				return new UserAccount(currentUser.web_username, password, currentUser.ddc_account_name, currentUser.ddc_account_num, userPricing.live, userPricing.not_live_message);
			}

			return null;
		}
	}
}
