/*
 * Supplies Dagger 1 objects for the Santa Maria service: a fixed endpoint taken from a string
 * resource, an interceptor that adds an API key header, and one RestAdapter built from both. Two
 * SantaMariaAccountController singletons, of types NEWSLETTER and SCRAPBOOK, share that
 * RestAdapter and the site code but keep credentials in separate private SharedPreferences files.
 * Both controllers are then handed to SantaMariaAccountControllerFactory. The Context given to the
 * constructor is the module's only source of resources, locale and preferences.
 */
package com.norsazo.cooper.santamaria;

import android.content.Context;
import android.content.SharedPreferences;

import com.norsazo.cooper.R;
import com.norsazo.cooper.account.AccountController;
import com.norsazo.cooper.account.AccountControllerFactory;
import com.norsazo.cooper.account.AccountType;

import dagger.Provides;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

import javax.inject.Provider;
import javax.inject.Qualifier;
import javax.inject.Singleton;

import retrofit.Endpoint;
import retrofit.Endpoints;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

@dagger.Module(
        complete = false,
        library = true
)
public class SantaMariaModule
{
    private static final String TAG = SantaMariaModule.class.getSimpleName();
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB

    /**
     * Read by every provider method for resources, configuration and preferences.
     */
    final Context appContext;

    public SantaMariaModule(final Context appContext)
    {
        this.appContext = appContext;
    }

    @Singleton
    @SantaMaria
    @Provides
    Endpoint provideAccountEndpoint()
    {
        // trim removes surrounding whitespace from the resource value before it becomes the fixed
        // base URL for every request.
        return Endpoints.newFixedEndpoint(appContext.getString(R.string.santaMariaBaseUrl).trim());
    }

    @Singleton
    @SantaMaria
    @Provides
    RequestInterceptor provideRequestInterceptor()
    {
        return new RequestInterceptor()
        {
            @Override
            public void intercept(RequestFacade request)
            {
                // Read inside intercept, so the key is looked up on every request rather than
                // captured once when the interceptor is built.
                String santaMariaApiKey = appContext.getString(R.string.santaMariaApiKey);
                // Every request sent through the SantaMaria RestAdapter carries this header.
                request.addHeader("X-API-Key", santaMariaApiKey);
            }
        };
    }

    @Singleton
    @SantaMaria
    @Provides
    RestAdapter provideRestAdapter(@SantaMaria Endpoint endpoint, @SantaMaria RequestInterceptor requestInterceptor)
    {
        // Only endpoint and interceptor are set; other builder settings keep Retrofit's defaults.
        return new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(requestInterceptor)
                .build();
    }

    @SantaMariaSiteCode
    @Provides
    String provideSiteCode()
    {
        return appContext.getString(R.string.santaMariaSiteCode);
    }

    @Singleton
    @Newsletter
    @Provides
    AccountController provideAccountController(@SantaMaria RestAdapter restAdapter, @SantaMariaSiteCode String siteCode)
    {
        // Same RestAdapter and site code as the Scrapbook controller; only the account type and
        // the per-account setup below differ.
        final SantaMariaAccountController accountController = new SantaMariaAccountController(AccountType.NEWSLETTER, restAdapter, siteCode);
        // Registering needs a language and stores what it registered with; kept apart from the scrapbook's
        accountController.setCredentialPreferences(appContext.getSharedPreferences("SantaMariaNewsletterCredentialPreferences", Context.MODE_PRIVATE));
        // The method reference recomputes the language whenever the controller asks, just as the
        // injected Provider does for the Scrapbook controller.
        accountController.setAcceptLanguageProvider(this::provideSantaMariaLanguage);
        return accountController;
    }

    @SantaMariaLanguage
    @Provides
    String provideSantaMariaLanguage()
    {
        // Only the locale's language code is compared, not the country.
        String defaultLanguage = appContext.getResources().getConfiguration().locale.getLanguage();
        List<String> santaMariaLanguages = Arrays.asList(appContext.getResources().getStringArray(R.array.santaMariaLanguages));
        if (!santaMariaLanguages.contains(defaultLanguage))
        {
            // Example: device language de with a resource list of en and fr yields en, the first
            // entry; an empty list makes get(0) throw IndexOutOfBoundsException.
            defaultLanguage = santaMariaLanguages.get(0);
        }

        return defaultLanguage;
    }

    @Scrapbook
    @Provides
    SharedPreferences provideScrapbookCredentialPreferences()
    {
        // The file name differs from the Newsletter one, so the two controllers never read each
        // other's stored credentials; MODE_PRIVATE restricts the file to this app.
        return appContext.getSharedPreferences("SantaMariaScrapbookCredentialPreferences", Context.MODE_PRIVATE);
    }

    @Singleton
    @Scrapbook
    @Provides
    AccountController provideAccountController(@SantaMaria RestAdapter restAdapter, @Scrapbook SharedPreferences preferences, @SantaMariaLanguage Provider<String> languageProvider, @SantaMariaSiteCode String siteCode)
    {
        // The preferences come from provideScrapbookCredentialPreferences through the
        // Scrapbook-qualified binding rather than being opened here.
        final SantaMariaAccountController accountController = new SantaMariaAccountController(AccountType.SCRAPBOOK, restAdapter, siteCode);
        accountController.setCredentialPreferences(preferences);
        accountController.setAcceptLanguageProvider(languageProvider); // provides from device settings
        return accountController;
    }

    @Singleton
    @Provides
    AccountControllerFactory provideAccountControllerRepository(@Newsletter AccountController newsletterAccountController, @Scrapbook AccountController scrapbookAccountController)
    {
        // Both arguments are singletons, so the factory holds the same controller instances that
        // other injection points receive.
        return new SantaMariaAccountControllerFactory(newsletterAccountController, scrapbookAccountController);
    }

    /**
     * Annotation for the Implementation of Santa Maria
     */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SantaMaria
    {
    }

    /**
     * Annotation for the Santa Maria language
     */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SantaMariaLanguage
    {
    }

    /**
     * Annotation for the Santa Maria site code
     */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SantaMariaSiteCode
    {
    }

    /**
     * Annotation for the 'Newsletter'
     */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Newsletter
    {
    }

    /**
     * Annotation for the 'Scrapbook'
     */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Scrapbook
    {
    }
}
