package com.norsazo.cooper.account;

/**
 * The accounts a user can have on the account service.
 */
public enum AccountType {
    SCRAPBOOK,
    NEWSLETTER
}
