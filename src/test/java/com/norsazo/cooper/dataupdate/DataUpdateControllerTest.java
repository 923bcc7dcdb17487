/*
 * Builds a DataUpdateController from real repositories over the app's bundled JSON assets, with a
 * WebClient that requests from StubServer, and runs whole updates end to end. Each run starts the
 * controller, then pumps the main looper until the bus delivers the finished event. It returns the
 * section names of the progress events seen before that event. The version loader decides where
 * the version list comes from: a bare file name, a URL template or a manifest. Repositories and
 * the version store last for a whole test, so later runs see the versions and data stored by
 * earlier ones.
 */
package com.norsazo.cooper.dataupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norsazo.base.JsonFileAccess;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.AndroidAssetsAccessor;
import com.norsazo.cooper.infrastructure.JsonClient;
import com.norsazo.cooper.infrastructure.JsonProductFilterRepository;
import com.norsazo.cooper.infrastructure.JsonProductRepository;
import com.norsazo.cooper.infrastructure.MainThreadBus;
import com.norsazo.cooper.infrastructure.ProductParserDecoWS;
import com.norsazo.cooper.infrastructure.ProductsDatabase;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.video.VimeoVideoRepository;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import stubs.StubServer;

/**
 * The data update through the controllers, joined as InfrastructureModule joins them: the bundled
 * data, then the stand-in web data service, and the failures that must still finish.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateControllerTest {
    /**
     * The loaders receive these languages to build their version file names and URLs.
     */
    private static final List<String> LANGUAGES = ImmutableList.of("en");

    private Application app;
    private WebClient webClient;
    private MainThreadBus bus;
    private ColourDataRepository colours;
    private ProductRepository products;
    private DataVersionRepository versions;
    private VimeoVideoRepository videos;
    /**
     * Holds what the subscribers receive, in delivery order: section names from progress events
     * and the finished event itself.
     */
    private final List<Object> events = Lists.newArrayList();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The bus posts every event to the main looper, so events reach the subscribers only when
        // run idles that looper.
        final Handler main = new Handler(Looper.getMainLooper());
        bus = new MainThreadBus(new Executor() {
            @Override
            public void execute(Runnable command) {
                main.post(command);
            }
        });
        // The client gets its own pool of two threads and, from the supplier, a fresh HTTP client
        // created with the name given.
        webClient = new WebClient(Executors.newFixedThreadPool(2), () -> AndroidHttpClient.newInstance("Cooper"),
                new JsonClient(app.getAssets()), new CookieJar(app));
        JsonFileAccess json = new JsonFileAccess(new AndroidAssetsAccessor(app, "json/"));
        colours = new ColourDataRepository(json);
        // Reads the same JSON assets but keeps products in a ProductsDatabase, with the language
        // fixed to English.
        products = new JsonProductRepository(json, new ProductsDatabase(app), () -> "en");
        // Versions are kept in the shared preferences named DataVersions, the same store the last
        // test reads directly.
        versions = new DataVersionRepository(app.getSharedPreferences("DataVersions", Context.MODE_PRIVATE));
        videos = new VimeoVideoRepository(PreferenceManager.getDefaultSharedPreferences(app), app.getResources());
        // Registering this instance lets the two @Subscribe methods below receive events.
        bus.register(this);
    }

    @Subscribe
    public void finished(DataUpdateController.DataUpdateFinishedEvent event) {
        events.add(event);
    }

    /**
     * Only the section name is kept, so the lists the tests compare are plain strings.
     */
    @Subscribe
    public void progress(DataUpdateController.DataUpdateProgressEvent event) {
        events.add(event.section);
    }

    /**
     * The two filter repositories read different asset names through the same JSON access.
     * Everything else is shared from setUp, so every controller built here writes into the same
     * repositories and version store.
     */
    private DataUpdateController controller(DataVersionLoader loader) {
        JsonFileAccess json = new JsonFileAccess(new AndroidAssetsAccessor(app, "json/"));
        return new DataUpdateController(loader, colours, products,
                new JsonProductFilterRepository(json, () -> "en", "product_filters"),
                new JsonProductFilterRepository(json, () -> "en", "surface_wizard_data"),
                versions, bus, webClient, new ProductParserDecoWS(), videos);
    }

    /**
     * Names each version file after the language with no host, for example version_control-en.json
     * for en, and leaves it to the WebClient to resolve.
     */
    private DataUpdateController local() {
        return controller(new DecoWSVersionLoader(LANGUAGES, language -> "version_control-" + language + ".json", webClient));
    }

    /**
     * Replaces {lang} in the template with each language, so a template ending
     * version_control-{lang}.json asks for version_control-en.json.
     */
    private DataUpdateController web(String template) {
        return controller(new DecoWSVersionLoader(LANGUAGES, language -> template.replace("{lang}", language), webClient));
    }

    /** Runs the update, answering the main thread's queue, until the controller says it finished. */
    private List<Object> run(DataUpdateController controller) throws InterruptedException {
        // Cleared so that events from one run do not count in the next.
        events.clear();
        controller.startUpdatingData();
        // A 20-second limit; past it the test fails and reports the events seen so far.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the bus events posted to the main looper, the only way they reach the
            // subscribers.
            shadowOf(Looper.getMainLooper()).idle();
            if (!events.isEmpty() && events.get(events.size() - 1) instanceof DataUpdateController.DataUpdateFinishedEvent) {
                // The finished event must come from this controller and not from one started by an
                // earlier run.
                assertTrue(((DataUpdateController.DataUpdateFinishedEvent) events.get(events.size() - 1)).sender == controller);
                // The finished event is dropped, so only the progress sections are returned, in
                // arrival order.
                return Lists.newArrayList(events.subList(0, events.size() - 1));
            }
            // A short sleep gives the worker threads time to progress between idles.
            Thread.sleep(10);
        }
        throw new AssertionError("The update didn't finish: " + events);
    }

    private String productName(String code) {
        // Loads only the name attribute of a product expected to exist.
        return products.getProductByCode(code, EnumSet.of(Product.Attribute.PRODUCT_NAME)).getAttributeValue(Product.Attribute.PRODUCT_NAME);
    }

    @Test
    public void loadsTheBundledDataThenUpdatesFromTheWeb() throws Exception {
        // The first run over bundled data loads every section, once each, in this order.
        assertEquals(ImmutableList.of("Colours", "ColourSchemes", "Collections", "Products", "ProductCategories",
                "ProductAvailability", "ProductFilters", "SurfaceWizard", "Videos"), run(local()));
        assertEquals(20, colours.getColours().size());
        assertEquals("Matt Emulsion", productName("P100"));
        assertEquals(2, videos.getVideoIds().size());

        // The version-control URL template kept in the app's resources.
        String template = app.getString(R.string.versionControlURLTemplate);
        // Only sections with newer web versions load: colours go from 20 to 22, P100 is renamed,
        // P400 is added and put in the interior category, and videos go from 2 to 3.
        assertEquals(ImmutableList.of("Colours", "Products", "ProductCategories", "ProductAvailability", "Videos"), run(web(template)));
        assertEquals(22, colours.getColours().size());
        assertEquals("Matt Emulsion Plus", productName("P100"));
        assertNotNull(products.getProductByCode("P400", EnumSet.of(Product.Attribute.PRODUCT_NAME)));
        assertTrue(products.getCategoryById("interior").getProductCodes().contains("P400"));
        assertEquals(3, videos.getVideoIds().size());

        // the bundled versions are older now: nothing to load, and the web data stays
        assertEquals(ImmutableList.of(), run(local()));
        assertEquals(ImmutableList.of(), run(web(template)));
        // A new ColourDataRepository over the same assets also sees 22 colours, so the web data
        // was stored where the repository reads from and not only in memory.
        assertEquals(22, new ColourDataRepository(new JsonFileAccess(new AndroidAssetsAccessor(app, "json/"))).getColours().size());
    }

    @Test
    public void updatesFromAManifest() throws Exception {
        // HomeScreen.publish places files that the server then serves under /data/, where the
        // manifest URI below points; the manifest has a single Videos entry at version 3 with a
        // checksum.
        HomeScreen.publish("wafa/manifest.json", "{\"Timestamp\":\"2024-05-01 10:00:00\",\"CurrentContent\":["
                + "{\"EntityName\":\"Videos\",\"ContentInstanceUniqueName\":\"videos-en.json\",\"Language\":\"en\",\"Version\":3,\"CheckSum\":\"ab12\"}]}");
        HomeScreen.publish("wafa/videos-en.json", "[\"111\",\"222\",\"333\",\"444\"]");
        Uri manifest = Uri.parse("http://localhost:" + StubServer.PORT + "/data/wafa/manifest.json");

        // One manifest entry gives one section; a second run with the same manifest loads nothing,
        // because that version is now stored.
        assertEquals(ImmutableList.of("Videos"), run(controller(new WafaVersionLoader(LANGUAGES, manifest, webClient))));
        assertEquals(ImmutableList.of("111", "222", "333", "444"), videos.getVideoIds());
        assertEquals(ImmutableList.of(), run(controller(new WafaVersionLoader(LANGUAGES, manifest, webClient))));
    }

    @Test
    public void finishesWhenTheServiceFailsAndKeepsTheData() throws Exception {
        // Starts from the bundled data: 20 colours and 2 videos.
        run(local());
        // An HTML page stands where the version list is expected, so it cannot be parsed as one.
        HomeScreen.publish("broken/version_control-en.json", "<html>Service unavailable</html>");
        // Two entities at version 9: colours point to truncated JSON and videos point to a file
        // that is never published.
        HomeScreen.publish("broken/entities-en.json", "[{\"Key\":\"Colours\",\"ServiceUrl\":\"http://localhost:18089/data/broken/colours.json\",\"Version\":\"9\"},"
                + "{\"Key\":\"Videos\",\"ServiceUrl\":\"http://localhost:18089/data/broken/none.json\",\"Version\":\"9\"}]");
        HomeScreen.publish("broken/colours.json", "{\"colours\":[{\"id\":1,");
        // A free port is taken and released when the socket closes, so requests to it find nothing
        // listening.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String data = "http://localhost:" + StubServer.PORT + "/data/";

        // Three ways for the version list itself to fail (refused connection, missing file, HTML
        // page); each run must still finish, and none reports a section.
        for (String template : new String[] {"http://localhost:" + closedPort + "/version_control-{lang}.json",
                data + "missing/version_control-{lang}.json", data + "broken/version_control-{lang}.json"}) {
            assertEquals(template, ImmutableList.of(), run(web(template)));
        }
        // bad JSON and a missing file: both sections tried, neither stored nor recorded
        assertEquals(ImmutableList.of("Colours", "Videos"), run(web(data + "broken/entities-{lang}.json")));
        assertEquals(20, colours.getColours().size());
        assertEquals(2, videos.getVideoIds().size());
        // Reads the stored key directly; it must not hold the failed section's version 9.
        assertFalse(app.getSharedPreferences("DataVersions", Context.MODE_PRIVATE).getString("Colours-en-Version", "").equals("9"));
    }
}
