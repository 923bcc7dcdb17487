/*
 * Builds the account controllers through SantaMariaModule's provider methods against StubServer.
 * Registration, log-in, log-out and the scrapbook are then driven through their callbacks. Each
 * asynchronous call writes its outcome into an AtomicReference, with SUCCESS standing for a null
 * error, and await idles the main looper until that reference is set. The scrapbook test first
 * fills a product database from the bundled JSON, so scrapbook entries can be matched to a product
 * and a colour.
 */
package com.norsazo.cooper.santamaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.account.AccountController;
import com.norsazo.cooper.account.AccountController.AccountField;
import com.norsazo.cooper.account.AccountControllerFactory;
import com.norsazo.cooper.account.AccountType;
import com.norsazo.cooper.account.FormData;
import com.norsazo.cooper.account.errors.AccountError;
import com.norsazo.cooper.account.errors.RegistrationEntitiesError;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.AndroidAssetsAccessor;
import com.norsazo.cooper.infrastructure.JsonProductRepository;
import com.norsazo.cooper.infrastructure.ProductParserDecoWS;
import com.norsazo.cooper.infrastructure.ProductsDatabase;
import com.norsazo.cooper.scrapbook.ScrapbookCredentialsError;
import com.norsazo.cooper.scrapbook.ScrapbookDataController;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.RestAdapter;
import stubs.StubServer;

/**
 * Accounts on the stand-in account service, with the controllers as SantaMariaModule makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class SantaMariaAccountControllerTest {

    /**
     * A marker for callbacks that report no error, needed because a null in the AtomicReference
     * means no answer has arrived yet.
     */
    private static final Object SUCCESS = new Object();

    private Application app;
    private SantaMariaModule module;
    private RestAdapter restAdapter;
    private AccountControllerFactory factory;

    @Before
    public void setUp() throws Exception {
        // The server is started before the module builds the endpoint and adapter that point at
        // it.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        module = new SantaMariaModule(app);
        // This one RestAdapter is shared by both account controllers and the scrapbook controller.
        restAdapter = module.provideRestAdapter(module.provideAccountEndpoint(), module.provideRequestInterceptor());
        // The first controller is built with only the site code; the second also gets the
        // credential preferences and the language supplier. getAccountControllerWithType chooses
        // between the two by AccountType.
        factory = module.provideAccountControllerRepository(module.provideAccountController(restAdapter, module.provideSiteCode()),
                module.provideAccountController(restAdapter, module.provideScrapbookCredentialPreferences(),
                        module::provideSantaMariaLanguage, module.provideSiteCode()));
    }

    /**
     * Polls every 10 ms for up to 20 seconds, idling the main looper each time so callbacks posted
     * to it can run. If nothing is set in that time, it throws AssertionError.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (result.get() != null) {
                return result.get();
            }
        }
        throw new AssertionError("no answer");
    }

    /**
     * Fills every registration field. A null password leaves out both password fields, as the
     * newsletter case needs, and terms is stored as "true" or "false".
     */
    private static FormData form(String email, String password, boolean terms) {
        FormData form = new FormData();
        form.put(AccountField.TITLE, "Mr");
        form.put(AccountField.FIRST_NAME, "Tom");
        form.put(AccountField.LAST_NAME, "Reed");
        form.put(AccountField.EMAIL, email);
        form.put(AccountField.CONFIRM_EMAIL, email);
        if (password != null) {
            form.put(AccountField.PASSWORD, password);
            form.put(AccountField.CONFIRM_PASSWORD, password);
        }
        form.put(AccountField.TERMS_CONDITIONS, String.valueOf(terms));
        return form;
    }

    private static Object register(AccountController controller, FormData form) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // The callback maps a null error to SUCCESS, so await can tell a success apart from no
        // answer.
        controller.register(form, error -> result.set(error == null ? SUCCESS : error));
        return await(result);
    }

    private static Object logIn(AccountController controller, String email, String password) throws InterruptedException {
        FormData form = new FormData();
        form.put(AccountField.EMAIL, email);
        form.put(AccountField.PASSWORD, password);
        AtomicReference<Object> result = new AtomicReference<>();
        // onPreLogIn is ignored; only onFinish carries the result.
        controller.logInWithCredentials(form, new AccountController.LogInHandler() {
            @Override
            public void onPreLogIn(boolean loggingIn) {
            }

            @Override
            public void onFinish(AccountError error) {
                result.set(error == null ? SUCCESS : error);
            }
        });
        return await(result);
    }

    private Object scrapbook(ScrapbookDataController scrapbook) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // Holds the item list on success, or the error the callback reports.
        scrapbook.retrieveScrapbookItems((items, error) -> result.set(error == null ? items : error));
        return await(result);
    }

    @Test
    public void registersLogsInReadsTheScrapbookAndLogsOut() throws Exception {
        AccountController account = factory.getAccountControllerWithType(AccountType.SCRAPBOOK);
        JsonFileAccess json = new JsonFileAccess(new AndroidAssetsAccessor(app, "json/"));
        // The language supplier is fixed to English, to match products-en.json loaded below.
        ProductRepository products = new JsonProductRepository(json, new ProductsDatabase(app), () -> "en");
        for (Product product : new ProductParserDecoWS().readProductsArray(json.openJsonReader("products-en.json"))) {
            products.insertOrUpdateProduct("en", product);
        }
        ScrapbookDataController scrapbook = new ScrapbookDataController(new ColourDataRepository(json), products,
                module.provideSantaMariaLanguage(), restAdapter, account, module.provideSiteCode());
        // Before any log-in, reading the scrapbook fails with a credentials error.
        assertTrue(scrapbook(scrapbook) instanceof ScrapbookCredentialsError);

        assertEquals(SUCCESS, register(account, form("tom@example.com", "painted1", true)));
        // Registering also stores credentials, so the new, empty scrapbook can be read without a
        // separate log-in.
        assertTrue(account.hasStoredCredentials());
        assertEquals(0, ((List<?>) scrapbook(scrapbook)).size());
        AtomicReference<Object> loggedOut = new AtomicReference<>();
        account.logOut(() -> loggedOut.set(SUCCESS));
        // logOut reports back through a callback; waiting on it makes sure the credentials are
        // cleared before they are checked.
        await(loggedOut);
        assertFalse(account.hasStoredCredentials());

        // A wrong password gives an AccountError and stores nothing, while the account's right
        // password then succeeds.
        assertTrue(logIn(account, "ann@example.com", "nope") instanceof AccountError);
        assertFalse(account.hasStoredCredentials());
        assertEquals(SUCCESS, logIn(account, "ann@example.com", "scrapbook1"));
        // The cast holds because a read without an error hands back the item list.
        List<ScrapbookDataController.ScrapbookItem> items = (List<ScrapbookDataController.ScrapbookItem>) scrapbook(scrapbook);
        assertEquals(2, items.size());
        // The test does not rely on item order: the product item is whichever one has a product,
        // and the other item is colour-only.
        ScrapbookDataController.ScrapbookItem product = items.get(items.get(0).product != null ? 0 : 1);
        assertEquals("P100", product.product.getProductCode());
        assertEquals("lagoon", product.colour.getName());
        ScrapbookDataController.ScrapbookItem colour = items.get(items.get(0).product != null ? 1 : 0);
        assertNull(colour.product);
        assertEquals("poppy", colour.colour.getName());
    }

    @Test
    public void signsUpForTheNewsletterWithoutAPassword() throws Exception {
        AccountController newsletter = factory.getAccountControllerWithType(AccountType.NEWSLETTER);
        FormData form = form("reader@example.com", null, true);
        // For the newsletter controller, validation passes without any password fields.
        assertEquals(FormData.ValidationResult.State.SUCCESS, newsletter.validateRegistration(form).getState());
        assertEquals(SUCCESS, register(newsletter, form));
        // The newsletter sign-up stores no scrapbook credentials, and logging in as that reader
        // with an empty password fails.
        assertFalse(factory.getAccountControllerWithType(AccountType.SCRAPBOOK).hasStoredCredentials());
        assertTrue(logIn(factory.getAccountControllerWithType(AccountType.SCRAPBOOK), "reader@example.com", "") instanceof AccountError);
    }

    @Test
    public void reportsTheFieldsTheServiceRejects() throws Exception {
        // An existing email, a three-character password and unaccepted terms all come back
        // together in one RegistrationEntitiesError.
        Object error = register(factory.getAccountControllerWithType(AccountType.SCRAPBOOK), form("ann@example.com", "abc", false));
        assertTrue(error instanceof RegistrationEntitiesError);
        ((RegistrationEntitiesError) error).setDataLocalization(new DataLocalization(app.getResources()));
        String description = ((RegistrationEntitiesError) error).getLocalisedErrorDescription(app.getResources());
        assertTrue(description, description.contains("Email:  An account with this email address exists already"));
        assertTrue(description, description.contains("Password:  The password needs at least 6 characters"));
        assertTrue(description, description.contains("Terms and conditions:  Please accept the terms and conditions"));
        // The failed registration leaves no credentials stored.
        assertFalse(factory.getAccountControllerWithType(AccountType.SCRAPBOOK).hasStoredCredentials());
    }
}
