/*
 * Holds a string resource ID and resolves it through the given Resources for display and logging.
 */
package com.norsazo.cooper.account.errors;

import android.content.res.Resources;

public class LocalisedError extends UserDisplayableError {

    private int localisedErrorRes;

    public LocalisedError(int localisedErrorRes) {
        this.localisedErrorRes = localisedErrorRes;
    }

    @Override public String getLocalisedErrorDescription(Resources resources) {
        return resources.getString(localisedErrorRes);
    }

    @Override public String getInternalLogMessage(Resources resources) {
        // The log message embeds the localised text, so it follows the device locale.
        return String.format("Custom Error: %s", getLocalisedErrorDescription(resources));
    }
}
