/*
 * Builds the shop's objects for a Dagger 1 graph, each at most once per graph: a RestAdapter and a
 * UriFactory on the same trimmed commerceDomain string, an account controller over both plus
 * private preferences, the device basket, and the online basket controller that ties them
 * together. The application Context passed in serves only to read that string and the preferences.
 */
package com.norsazo.cooper.commerce;

import android.content.Context;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.R;
import com.norsazo.cooper.commerce.account.AccountController;
import com.norsazo.cooper.commerce.account.DDCAccountController;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.product.ProductRepository;
import com.squareup.otto.Bus;

import dagger.Provides;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.NumberFormat;

import javax.inject.Qualifier;
import javax.inject.Singleton;

import retrofit.RestAdapter;
import retrofit.client.Client;

/**
 * The shop (the commerceDomain setting): its web service, account, and the basket kept on the
 * device and online. The web service goes through the app's HTTP client, whose cookies are the web
 * views', so the shop's pages share the session of its calls.
 */
@dagger.Module(
        complete = false,
        library = true
)
public class CommerceModule {

    private final Context appContext;

    public CommerceModule(Context appContext) {
        this.appContext = appContext;
    }

    private String commerceDomain() {
        // trim() strips whitespace around the resource value, which would otherwise sit inside the
        // endpoint and at the start of every address UriFactory builds by concatenation.
        return appContext.getString(R.string.commerceDomain).trim();
    }

    @Singleton
    @Account
    @Provides
    RestAdapter provideRestAdapter(Client client) {
        return new RestAdapter.Builder()
                .setClient(client)
                .setEndpoint(commerceDomain())
                .build();
    }

    @Singleton
    @Provides
    UriFactory provideUriFactory() {
        return new UriFactory(commerceDomain());
    }

    @Singleton
    @Provides
    AccountController provideAccountController(@Account RestAdapter restAdapter, UriFactory uriFactory) {
        // Credentials are kept in the app-private CommerceCredentials preferences file, which
        // persists across launches.
        return new DDCAccountController(restAdapter, uriFactory,
                appContext.getSharedPreferences("CommerceCredentials", Context.MODE_PRIVATE));
    }

    @Singleton
    @Provides
    LocalBasketRepository provideLocalBasketRepository(ProductRepository productRepository, Bus bus, NumberFormat currencyFormatter) {
        return new LocalBasketRepository(productRepository, bus, currencyFormatter);
    }

    @Singleton
    @Provides
    OnlineBasketController provideOnlineBasketController(AccountController accountController, LocalBasketRepository localBasketRepository,
                                                         UriFactory uriFactory, @Account RestAdapter restAdapter, CookieJar cookieJar,
                                                         ProductRepository productRepository, ColourDataRepository colourRepository,
                                                         SkuService skuService, Bus bus) {
        // The online basket controller receives the same account RestAdapter and UriFactory
        // singletons as the account controller, and the same LocalBasketRepository singleton as
        // any other user of it.
        return new DDCOnlineBasketController(accountController, localBasketRepository, uriFactory, restAdapter, cookieJar,
                productRepository, colourRepository, skuService, bus);
    }

    /**
     * Annotation for the shop's web service
     */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Account {
    }
}
