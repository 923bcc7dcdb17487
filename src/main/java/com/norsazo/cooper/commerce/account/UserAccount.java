package com.norsazo.cooper.commerce.account;

/**
 * A logged-in shop account; pricingLive false means the shop shows no prices for it yet, with
 * pricingNotLiveMessage telling why.
 */
public class UserAccount {
    public final String username;
    public final String password;
    public final String accountName;
    public final String accountNumber;
    public final boolean pricingLive;
    public final String pricingNotLiveMessage;

    public UserAccount(String username, String password, String accountName, String accountNumber,
                       Boolean pricingLive, String pricingNotLiveMessage) {
        this.username = username;
        this.password = password;
        this.accountName = accountName;
        this.accountNumber = accountNumber;
        // A null Boolean counts as false, so pricingLive is false unless the value is explicitly
        // true.
        this.pricingLive = Boolean.TRUE.equals(pricingLive);
        this.pricingNotLiveMessage = pricingNotLiveMessage;
    }
}
