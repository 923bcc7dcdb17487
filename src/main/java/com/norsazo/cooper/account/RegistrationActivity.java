package com.norsazo.cooper.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norsazo.cooper.base.BaseActivity;

/**
 * The registration screen of one AccountType (its RegistrationFragment), opened from the log-in
 * screen and the newsletter sign-up; it closes once the registration succeeded.
 */
public class RegistrationActivity extends BaseActivity {

    private static final String ACCOUNT_TYPE_EXTRA = "com.norsazo.cooper.ACCOUNT_TYPE";

    public static Intent getIntent(Context context, AccountType accountType) {
        return new Intent(context, RegistrationActivity.class).putExtra(ACCOUNT_TYPE_EXTRA, accountType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            AccountType accountType = (AccountType) getIntent().getSerializableExtra(ACCOUNT_TYPE_EXTRA);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, RegistrationFragment.newInstance(accountType))
                    .commitNow();
        }
        setTitle(((RegistrationFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).getTitle());
    }

    @Override
    public boolean isModalWorkflow() {
        return true;
    }

    @Override
    public String getAnalyticsName() {
        // The fragment gives the screen's name.
        return null;
    }
}
