package com.norsazo.cooper.account.errors;

import android.content.res.Resources;

/**
 * A failure the server explained in its own words; without them the general text stands.
 */
public class ServerSpecifiedError extends UserDisplayableError {

    private final String serverMessage;

    public ServerSpecifiedError(String serverMessage) {
        super();
        this.serverMessage = serverMessage;
    }

    @Override
    public String getLocalisedErrorDescription(Resources resources) {
        return serverMessage != null ? serverMessage : new UnexpectedResponseError().getLocalisedErrorDescription(resources);
    }
}
