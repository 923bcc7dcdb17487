package com.norsazo.cooper.account.errors;

import android.content.res.Resources;

import com.norsazo.cooper.R;

public class WebServiceError extends AccountError {

    @Override
    public String getLocalisedErrorDescription(Resources resources) {
        return resources.getString(R.string.account_error_web_service);
    }
}
