/*
 * Asks the loader for the current version of every entity in every language, keeps the ones the
 * version store marks as outdated, and fetches them through the web client strictly one at a time.
 * Each fetch's callback starts the next fetch, so the iterator and the run's finished flag are
 * shared along the whole chain. store() sends each response to the repository that matches its
 * entity name, and only then is the version recorded. Progress and finished events go out on the
 * main-thread bus.
 */
package com.norsazo.cooper.dataupdate;

import android.util.Log;

import com.norsazo.base.ProductFiltersRepository;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.infrastructure.JsonParsing;
import com.norsazo.cooper.infrastructure.MainThreadBus;
import com.norsazo.cooper.infrastructure.ProductAvailabilityParser;
import com.norsazo.cooper.infrastructure.ProductCategoryParser;
import com.norsazo.cooper.infrastructure.network.http.DefaultJsonResponseHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.video.VimeoVideoRepository;
import com.norsazo.product.Product;
import com.norsazo.product.ProductParser;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Brings the stored data up to the versions that its loader finds: fetches each outdated entity in
 * each language, one after the other, hands it to its store and records its version. Posts a
 * DataUpdateProgressEvent as each entity starts and, whatever happens, one DataUpdateFinishedEvent
 * at the end. An entity that fails keeps its old data and version, and is tried again next time.
 */
public class DataUpdateController {
    private static final String TAG = DataUpdateController.class.getSimpleName();

    /**
     * These names are the keys looked up in the loader's map and the cases switched on in store(),
     * so a new entity needs an entry in both places and in ENTITIES.
     */
    public static final String COLOURS = "Colours";
    public static final String COLOUR_SCHEMES = "ColourSchemes";
    public static final String COLLECTIONS = "Collections";
    public static final String PRODUCTS = "Products";
    public static final String PRODUCT_CATEGORIES = "ProductCategories";
    public static final String PRODUCT_AVAILABILITY = "ProductAvailability";
    public static final String PRODUCT_FILTERS = "ProductFilters";
    public static final String SURFACE_WIZARD = "SurfaceWizard";
    public static final String VIDEOS = "Videos";

    /** The order of the update: products before the categories and availability that name them. */
    private static final List<String> ENTITIES = ImmutableList.of(COLOURS, COLOUR_SCHEMES, COLLECTIONS,
            PRODUCTS, PRODUCT_CATEGORIES, PRODUCT_AVAILABILITY, PRODUCT_FILTERS, SURFACE_WIZARD, VIDEOS);

    private final DataVersionLoader loader;
    private final ColourDataRepository colourDataRepository;
    private final ProductRepository productRepository;
    /**
     * Both filter stores use the same repository type, and store() picks one by entity name:
     * PRODUCT_FILTERS goes to this one and SURFACE_WIZARD to the next.
     */
    private final ProductFiltersRepository productWizardRepository;
    private final ProductFiltersRepository surfaceWizardRepository;
    private final DataVersionRepository dataVersionRepository;
    private final MainThreadBus bus;
    private final WebClient webClient;
    private final ProductParser productParser;
    private final VimeoVideoRepository vimeoVideoRepository;

    public DataUpdateController(DataVersionLoader loader, ColourDataRepository colourDataRepository,
                                ProductRepository productRepository, ProductFiltersRepository productWizardRepository,
                                ProductFiltersRepository surfaceWizardRepository, DataVersionRepository dataVersionRepository,
                                MainThreadBus bus, WebClient webClient, ProductParser productParser,
                                VimeoVideoRepository vimeoVideoRepository) {
        this.loader = loader;
        this.colourDataRepository = colourDataRepository;
        this.productRepository = productRepository;
        this.productWizardRepository = productWizardRepository;
        this.surfaceWizardRepository = surfaceWizardRepository;
        this.dataVersionRepository = dataVersionRepository;
        this.bus = bus;
        this.webClient = webClient;
        this.productParser = productParser;
        this.vimeoVideoRepository = vimeoVideoRepository;
    }

    /** Posted when an update run ends, successful or not; sender is the controller. */
    public static class DataUpdateFinishedEvent {
        public final DataUpdateController sender;

        public DataUpdateFinishedEvent(DataUpdateController sender) {
            this.sender = sender;
        }
    }

    /** Posted when the update of a section (an entity name) starts. */
    public static class DataUpdateProgressEvent {
        public final String section;

        public DataUpdateProgressEvent(String section) {
            this.section = section;
        }
    }

    public void startUpdatingData() {
        // One flag is shared by the whole run, so whichever path ends the run posts the finished
        // event.
        final AtomicBoolean finished = new AtomicBoolean();
        loader.loadWebServiceVersions(new DataVersionLoader.Callback<ConcurrentMap<String, ConcurrentMap<String, DataVersionLoader.DataVersion>>>() {
            @Override
            public void finished(ConcurrentMap<String, ConcurrentMap<String, DataVersionLoader.DataVersion>> versions) {
                List<DataVersionLoader.DataVersion> outdated = Lists.newArrayList();
                for (String entity : ENTITIES) {
                    // An entity with no entry in the map is skipped. Map keys that are not in
                    // ENTITIES are never fetched.
                    Map<String, DataVersionLoader.DataVersion> byLanguage = versions.get(entity);
                    if (byLanguage != null) {
                        // Within an entity, the languages follow the map's own iteration order,
                        // which is not sorted.
                        for (DataVersionLoader.DataVersion version : byLanguage.values()) {
                            if (dataVersionRepository.isDataVersionOutdated(version)) {
                                outdated.add(version);
                            }
                        }
                    }
                }
                // With nothing outdated, updateNext finishes at once, so the run posts only the
                // finished event.
                updateNext(outdated.iterator(), finished);
            }

            @Override
            public void failed(Exception e) {
                Log.w(TAG, "Couldn't load the data versions", e);
                // If the versions cannot be loaded, nothing is fetched and no version is recorded;
                // only the finished event is posted.
                finish(finished);
            }
        });
    }

    private void finish(AtomicBoolean finished) {
        // compareAndSet lets only the first caller post, so a run posts the finished event at most
        // once.
        if (finished.compareAndSet(false, true)) {
            bus.post(new DataUpdateFinishedEvent(this));
        }
    }

    private void updateNext(final Iterator<DataVersionLoader.DataVersion> versions, final AtomicBoolean finished) {
        if (!versions.hasNext()) {
            finish(finished);
            return;
        }
        final DataVersionLoader.DataVersion version = versions.next();
        // This flag belongs to this one fetch. If the client calls a handler more than once, or
        // calls both, only the first call moves on, so the chain never forks or skips an entry.
        final AtomicBoolean done = new AtomicBoolean();
        // The progress event is posted before the request, so listeners see the section name while
        // its data is still loading.
        bus.post(new DataUpdateProgressEvent(version.getEntityName()));
        webClient.get(version.getUri(), new DefaultJsonResponseHandler() {
            @Override
            public void handleJsonResponse(JsonReader reader) throws IOException {
                // The data is stored before its version is recorded. If store throws,
                // updateDataVersion is skipped and the entry is still outdated on the next run.
                store(version, reader);
                dataVersionRepository.updateDataVersion(version);
                if (done.compareAndSet(false, true)) {
                    // The next fetch starts from inside this callback. If the client answers on
                    // the caller's thread, as the JSON asset client does, each entry nests one
                    // call deeper.
                    updateNext(versions, finished);
                }
            }

            @Override
            public void handleException(Exception e) {
                // The version is not recorded, so this entity and language are fetched again on
                // the next run, and the chain moves on to the next entry.
                Log.w(TAG, "Couldn't update " + version.getEntityName() + " (" + version.getLanguage() + ")", e);
                if (done.compareAndSet(false, true)) {
                    updateNext(versions, finished);
                }
            }
        });
    }

    private void store(DataVersionLoader.DataVersion version, JsonReader reader) throws IOException {
        String language = version.getLanguage();
        switch (version.getEntityName()) {
            case COLOURS:
                colourDataRepository.updateColours(reader);
                break;
            case COLOUR_SCHEMES:
                colourDataRepository.updateColourSchemes(reader);
                break;
            case COLLECTIONS:
                colourDataRepository.updateCollections(reader);
                break;
            case PRODUCTS:
                // All products are inserted or updated under the version's language first. Then
                // the full parsed list is passed on so the repository can drop stored products
                // that are missing from it. For example, with A, B and C stored and A and C
                // fetched, B is the one dropped.
                List<Product> products = productParser.readProductsArray(reader);
                for (Product product : products) {
                    productRepository.insertOrUpdateProduct(language, product);
                }
                productRepository.removeAllProductsNotIn(products);
                break;
            case PRODUCT_CATEGORIES:
                productRepository.updateProductCategories(language, new ProductCategoryParser().readProductCategories(reader));
                break;
            case PRODUCT_AVAILABILITY:
                // Availability is stored without the language, unlike categories and filters.
                productRepository.updateProductAvailability(new ProductAvailabilityParser().readProductAvailability(reader));
                break;
            case PRODUCT_FILTERS:
                productWizardRepository.updateProductFilters(language, new ProductCategoryParser().readProductCategories(reader));
                break;
            case SURFACE_WIZARD:
                // The surface wizard uses the same category format as the product filters; only
                // the target repository differs.
                surfaceWizardRepository.updateProductFilters(language, new ProductCategoryParser().readProductCategories(reader));
                break;
            case VIDEOS:
                vimeoVideoRepository.storeVideoIds(Arrays.asList(JsonParsing.readStringArray(reader)));
                break;
            default:
                // Any entity name other than the nine constants ends up here instead of being
                // ignored.
                throw new AssertionError(version.getEntityName());
        }
    }
}
