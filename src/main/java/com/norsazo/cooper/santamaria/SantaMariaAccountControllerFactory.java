/*
 * Hands out one of the two account controllers given at construction, chosen by account type.
 */
package com.norsazo.cooper.santamaria;

import com.norsazo.cooper.account.AccountController;
import com.norsazo.cooper.account.AccountControllerFactory;
import com.norsazo.cooper.account.AccountType;

public class SantaMariaAccountControllerFactory implements AccountControllerFactory {

    private final AccountController newsletterAccountController;
    private final AccountController scrapbookAccountController;

    public SantaMariaAccountControllerFactory(AccountController newsletterAccountController,
                                              AccountController scrapbookAccountController) {
        this.newsletterAccountController = newsletterAccountController;
        this.scrapbookAccountController = scrapbookAccountController;
    }

    @Override
    public AccountController getAccountControllerWithType(AccountType type) {
        // Only NEWSLETTER selects the newsletter controller. Every other type, null included, gets
        // the scrapbook controller.
        return type == AccountType.NEWSLETTER ? newsletterAccountController : scrapbookAccountController;
    }
}
