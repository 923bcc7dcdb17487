/*
 * Gives the shop-unreachable error a user-facing text, read from the commerce_error_network string
 * in the given resources.
 */
package com.norsazo.cooper.commerce.account.errors;

import android.content.res.Resources;

import com.norsazo.cooper.R;
import com.norsazo.cooper.account.errors.UserDisplayableError;

/**
 * The shop could not be reached.
 */
public class CommerceNetworkError extends UserDisplayableError {

    @Override
    public String getLocalisedErrorDescription(Resources resources) {
        return resources.getString(R.string.commerce_error_network);
    }
}
