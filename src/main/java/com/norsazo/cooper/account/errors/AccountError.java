package com.norsazo.cooper.account.errors;

import android.content.res.Resources;

import retrofit.RetrofitError;

/**
 * Why an account or shop call failed. Unchecked, so the Rx steps can throw it.
 */
public abstract class AccountError extends RuntimeException {

    /**
     * A failure of the connection, an unreadable reply, a refusal by the server or anything else.
     */
    public static AccountError fromRetrofitError(RetrofitError error) {
        switch (error.getKind()) {
            case NETWORK:
                return new NetworkError();
            case CONVERSION:
                return new InvalidJsonError();
            case HTTP:
                return new WebServiceError();
            default:
                return new UnexpectedResponseError();
        }
    }

    public abstract String getLocalisedErrorDescription(Resources resources);

    public String getInternalLogMessage(Resources resources) {
        return String.format("%s: %s", getClass().getSimpleName(), getLocalisedErrorDescription(resources));
    }
}
