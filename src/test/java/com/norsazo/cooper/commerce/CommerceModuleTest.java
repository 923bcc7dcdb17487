/*
 * Wires the shop's account, basket, SKU and online-basket objects by hand through CommerceModule's
 * providers. They are backed by products parsed from the bundled JSON assets and by an in-process
 * StubServer. The tests check login and logout, SKU listing, pushing the local basket online and
 * reading it back, and refreshing local prices. Callbacks and bus events arrive through the main
 * looper, so every wait goes through await, which keeps idling that looper until a result has been
 * stored. The shop helper opens a separate HTTP session to read and change the online basket as
 * the web checkout would.
 */
package com.norsazo.cooper.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.account.errors.AccountError;
import com.norsazo.cooper.account.errors.ServerSpecifiedError;
import com.norsazo.cooper.commerce.account.AccountController;
import com.norsazo.cooper.commerce.account.UserAccount;
import com.norsazo.cooper.infrastructure.AndroidAssetsAccessor;
import com.norsazo.cooper.infrastructure.JsonProductRepository;
import com.norsazo.cooper.infrastructure.MainThreadBus;
import com.norsazo.cooper.infrastructure.ProductParserDecoWS;
import com.norsazo.cooper.infrastructure.ProductsDatabase;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.product.Product;
import com.norsazo.product.ProductSku;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import stubs.StubServer;

/**
 * The shop, joined as CommerceModule and InfrastructureModule join it, against the stand-in shop
 * service; the test's own calls play the web checkout.
 */
@RunWith(RobolectricTestRunner.class)
public class CommerceModuleTest {

    /**
     * Base URL of the stub shop, on the port StubServer listens on.
     */
    private static final String SHOP = "http://localhost:" + StubServer.PORT + "/shop";
    /**
     * Marker stored when an operation ends without a value of its own.
     */
    private static final Object DONE = new Object();

    private ColourDataRepository colours;
    private JsonProductRepository products;
    private AccountController account;
    private LocalBasketRepository basket;
    private SkuService skuService;
    private OnlineBasketController onlineBasket;
    /**
     * Bus that posts through the main-thread Handler, so subscribers only run when the main looper
     * is idled.
     */
    private MainThreadBus bus;

    @Before
    public void setUp() throws Exception {
        // Started before any adapter is built, so the requests made in each test reach it.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Handler main = new Handler(Looper.getMainLooper());
        bus = new MainThreadBus(main::post);
        JsonFileAccess json = new JsonFileAccess(new AndroidAssetsAccessor(app, "json/"));
        colours = new ColourDataRepository(json);
        // The language supplier always answers en, matching the en products inserted just below.
        products = new JsonProductRepository(json, new ProductsDatabase(app), () -> "en");
        // Every product in the English asset file is stored before the basket repository and
        // online basket look products up.
        for (Product product : new ProductParserDecoWS().readProductsArray(json.openJsonReader("products-en.json"))) {
            products.insertOrUpdateProduct("en", product);
        }
        // UK locale with GBP, so totals format with a pound sign, e.g. £69.96.
        NumberFormat currency = NumberFormat.getCurrencyInstance(Locale.UK);
        currency.setCurrency(Currency.getInstance("GBP"));

        CommerceModule module = new CommerceModule(app);
        OkHttpClient client = new OkHttpClient();
        client.setCookieHandler(new WebKitCookieHandler());
        RestAdapter restAdapter = module.provideRestAdapter(new OkClient(client));
        UriFactory uriFactory = module.provideUriFactory();
        account = module.provideAccountController(restAdapter, uriFactory);
        basket = module.provideLocalBasketRepository(products, bus, currency);
        // The same rest adapter backs the SKU service, which the online basket controller is given
        // as well.
        skuService = new SkuService(restAdapter);
        onlineBasket = module.provideOnlineBasketController(account, basket, uriFactory, restAdapter, new CookieJar(app),
                products, colours, skuService, bus);
    }

    /**
     * Polls for up to 20 seconds, idling the main looper before each check and sleeping 10 ms
     * between checks. It returns the first non-null value and fails with no answer once time runs
     * out; values set from other threads are also seen on the next check.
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

    private Object logIn(String username, String password) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        account.logInWithCredentials(username, password, new AccountController.LogInHandler() {
            @Override
            public void onPreLogIn(boolean loggingIn) {
            }

            @Override
            public void onFinish(UserAccount user, AccountError error) {
                // The result is the error when there is one, otherwise the user account.
                result.set(error != null ? error : user);
            }
        });
        return await(result);
    }

    private Object skus(String productCode) throws InterruptedException {
        Map<String, ProductSku> skus = new HashMap<>();
        AtomicReference<Object> result = new AtomicReference<>();
        // Each emitted batch is merged into one map; an error is stored as the result, and
        // completion stores the merged map, so callers get either a Throwable or a Map.
        skuService.getSkus(productCode).subscribe(skus::putAll, result::set, () -> result.set(skus));
        return await(result);
    }

    /** What the online basket reports: its error, or DONE once the basket is filled. */
    private AtomicReference<Object> listen() {
        AtomicReference<Object> result = new AtomicReference<>();
        onlineBasket.setListener(new OnlineBasketController.OnlineBasketControllerListener() {
            @Override
            public void onFailWithError(OnlineBasketController controller, AccountError error) {
                result.set(error);
            }

            @Override
            public void onFinishAddingProductsToBasket(OnlineBasketController controller) {
                result.set(DONE);
            }
        });
        return result;
    }

    private static ProductSku sku(ProductSku from, int colourId, int quantity) {
        // Copies a SKU with a new colour id and quantity, keeping its codes, name, pack size,
        // colour group and prices.
        return new ProductSku.Builder(from.getProductCode(), from.getSkuId(), colourId, from.getSkuName(), quantity, 0)
                .packSize(from.getPackSize()).colourGroup(from.getColourGroup())
                .priceExcVat(from.getPriceExcVat()).priceIncVat(from.getPriceIncVat()).build();
    }

    /** The test's own call to the shop, in a session of its own. */
    private static String shop(String cookie, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SHOP + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Without a cookie the call is a login, and only the first name=value pair of Set-Cookie
        // is returned for later calls; with a cookie, that cookie is sent and the response body is
        // returned.
        return cookie != null ? body : connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    @Test
    public void logsInToTheShopAccountAndOut() throws Exception {
        Object refused = logIn("trade@example.com", "wrong");
        assertTrue(refused instanceof ServerSpecifiedError);
        assertEquals("The user name or password is not right.", ((ServerSpecifiedError) refused).getLocalisedErrorDescription(null));
        // A refused login leaves no credentials stored.
        assertFalse(account.hasStoredCredentials());

        UserAccount user = (UserAccount) logIn("new@example.com", "decorate2");
        assertEquals("DDC-209917", user.accountNumber);
        // This account's prices aren't live yet, and the message explains it.
        assertFalse(user.pricingLive);
        assertTrue(user.pricingNotLiveMessage.startsWith("Your account prices"));
        assertTrue(account.hasStoredCredentials());

        AtomicReference<Object> loggedOut = new AtomicReference<>();
        account.logOut(() -> loggedOut.set(DONE));
        await(loggedOut);
        assertFalse(account.hasStoredCredentials());
        AtomicReference<Object> failed = listen();
        // Once logged out, reading the online basket back fails, and the listener receives an
        // account error.
        onlineBasket.updateLocalBasket();
        assertTrue(await(failed) instanceof AccountError);
    }

    @Test
    public void listsTheSkusOfAProduct() throws Exception {
        Map<String, ProductSku> skus = (Map<String, ProductSku>) skus("P100");
        assertEquals(3, skus.size());
        assertEquals("Matt Emulsion 5L", skus.get("5083202").getSkuName());
        assertEquals(0, new BigDecimal("42.00").compareTo(skus.get("5083202").getPriceIncVat()));
        assertEquals("Deep", skus.get("5083210").getColourGroup());

        Object error = skus("P999");
        assertTrue(error instanceof ServerSpecifiedError);
        assertEquals("There are no items for product P999.", ((ServerSpecifiedError) error).getLocalisedErrorDescription(null));
    }

    @Test
    public void fillsTheOnlineBasketAndReadsItBack() throws Exception {
        Map<String, ProductSku> matt = (Map<String, ProductSku>) skus("P100");
        ProductSku gloss = ((Map<String, ProductSku>) skus("P200")).get("5091001");
        basket.addBasketItem(sku(matt.get("5083201"), 110, 2));
        basket.addBasketItem(sku(gloss, -1, 1));
        // Three units across two lines: two of the matt in colour 110 and one gloss.
        assertEquals(3, basket.getItemCount());
        assertEquals("£69.96", basket.getFormattedTotal(products));
        assertTrue(logIn("trade@example.com", "decorate1") instanceof UserAccount);

        AtomicReference<Object> added = listen();
        // Sends every local line to the shop for the logged-in account; DONE arrives once all
        // lines are added.
        onlineBasket.addLocalSkusToOnlineBasket();
        assertEquals(DONE, await(added));

        // A separate session for the same account, used to read the online basket directly.
        String checkout = shop(null, "/api/login", "username=trade%40example.com&password=decorate1");
        JsonArray online = JsonParser.parseString(shop(checkout, "/api/basketdata", "")).getAsJsonArray();
        assertEquals(2, online.size());
        // The colour travels as the line's note, by its code, and the quantity comes back as a
        // string.
        assertEquals("90BG 31/337", online.get(0).getAsJsonObject().get("note").getAsString());
        assertEquals("2", online.get(0).getAsJsonObject().get("quantity").getAsString());

        shop(checkout, "/api/clearbasket", "");
        // The online basket is replaced with five units of the matt, so reading it back must
        // rewrite the local basket.
        shop(checkout, "/api/addtobasket?ItemID=5083201&Quantity=5&Note=90BG+31/337", "");
        AtomicReference<Object> changed = new AtomicReference<>();
        bus.register(new Object() {
            @Subscribe
            public void basketChanged(LocalBasketRepository.CommerceBasketChangedContentsEvent event) {
                changed.set(event);
            }
        });
        // Pulls the online basket into the local one; the repository's change event on the bus
        // marks the end.
        onlineBasket.updateLocalBasket();
        await(changed);
        assertEquals(1, basket.getSavedSkus().size());
        assertEquals(5, basket.getItemCount());
        // £127.50 = 5 × 25.50.
        assertEquals("£127.50", basket.getFormattedTotal(products));
    }

    @Test
    public void totalsTheBasketByLineAndBringsPricesUpToDate() throws Exception {
        // Priced at 24.00 including VAT, below what the server reports.
        ProductSku stale = new ProductSku.Builder("P100", "5083201", 110, "Matt Emulsion 2.5L", 2, 0)
                .packSize("2.5L").colourGroup("Pastel").priceExcVat(new BigDecimal("20.00")).priceIncVat(new BigDecimal("24.00")).build();
        basket.addBasketItem(stale);
        // The same SKU and colour merges into the first line, now three units; colour 109 makes a
        // second line.
        basket.addBasketItem(sku(stale, 110, 1));
        basket.addBasketItem(sku(stale, 109, 1));
        assertEquals(2, basket.getSavedSkus().size());
        assertEquals(4, basket.getItemCount());
        // £96.00 = 4 × 24.00.
        assertEquals("£96.00", basket.getFormattedTotal(products));

        AtomicReference<Object> updated = new AtomicReference<>();
        bus.register(new Object() {
            @Subscribe
            public void pricesUpdated(DDCOnlineBasketController.OnlineBasketUpdatedPrices event) {
                updated.set(event);
            }
        });
        // Fetches current prices for the local lines and posts OnlineBasketUpdatedPrices once they
        // are applied.
        onlineBasket.updateLocalPrices();
        await(updated);
        // £102.00 = 4 × 25.50 at the server's price.
        assertEquals("£102.00", basket.getFormattedTotal(products));

        basket.removeBasketItem(sku(stale, 109, 1));
        basket.updateBasketItemQuantity(sku(stale, 110, 3), 1);
        // Only the colour-110 line is left, at one unit: 1 × 25.50.
        assertEquals("£25.50", basket.getFormattedTotal(products));
    }
}
