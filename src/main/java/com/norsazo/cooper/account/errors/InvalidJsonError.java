package com.norsazo.cooper.account.errors;

import android.content.res.Resources;

import com.norsazo.cooper.R;

public class InvalidJsonError extends AccountError {

    @Override
    public String getLocalisedErrorDescription(Resources resources) {
        return resources.getString(R.string.account_error_invalid_json);
    }
}
