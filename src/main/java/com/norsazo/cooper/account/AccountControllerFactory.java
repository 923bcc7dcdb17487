package com.norsazo.cooper.account;

public interface AccountControllerFactory {

    AccountController getAccountControllerWithType(AccountType type);
}
