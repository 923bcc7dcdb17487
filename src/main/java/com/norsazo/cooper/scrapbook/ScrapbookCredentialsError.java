package com.norsazo.cooper.scrapbook;

import android.content.res.Resources;

import com.norsazo.cooper.R;
import com.norsazo.cooper.account.errors.UserDisplayableError;

/**
 * The scrapbook can't be read before the user logs in.
 */
public class ScrapbookCredentialsError extends UserDisplayableError {

    @Override
    public String getLocalisedErrorDescription(Resources resources) {
        // The text comes from the app's resources, so it follows the device language.
        return resources.getString(R.string.scrapbook_credentials_error);
    }
}
