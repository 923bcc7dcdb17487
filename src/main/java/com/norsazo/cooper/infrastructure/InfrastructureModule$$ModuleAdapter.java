/*
 * Registers the Dagger 1 bindings that InfrastructureModule supplies, so an object graph can
 * resolve Android services, executors, event buses, databases, repositories, network clients and
 * data-update controllers by key. getBindings hands the BindingsGroup one adapter per provides
 * method, keyed by a string that puts any qualifier annotation before a slash and the type name
 * after it. When the graph links, the linker calls each adapter's attach to look up the bindings
 * it needs, and getDependencies so validation can walk the graph. Later get calls the matching
 * InfrastructureModule method with the resolved values. The only state the adapters share is the
 * one module instance they all call.
 */
package com.norsazo.cooper.infrastructure;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.http.AndroidHttpClient;
import android.util.DisplayMetrics;

import com.norsazo.base.FileSystemAccess;
import com.norsazo.base.JsonFileAccess;
import com.norsazo.base.ProductFiltersRepository;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.ConversionTracker;
import com.norsazo.cooper.InterfaceStyle;
import com.norsazo.cooper.barcode.ProductBarcodeService;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.commerce.WebKitCookieHandler;
import com.norsazo.cooper.connect.SocialEngagement;
import com.norsazo.cooper.connect.SocialInteractions;
import com.norsazo.cooper.dataupdate.DataUpdateController;
import com.norsazo.cooper.dataupdate.DataVersionLoader;
import com.norsazo.cooper.dataupdate.DataVersionRepository;
import com.norsazo.cooper.dataupdate.DecoWSVersionLoader;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.cooper.infrastructure.network.SessionHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.infrastructure.ordertesters.PriceRepository;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB;
import com.norsazo.cooper.ordertesters.ShoppingBasket;
import com.norsazo.cooper.paintcalculator.PaintCalculator;
import com.norsazo.cooper.project.persistence.ProjectsDb;
import com.norsazo.cooper.project.persistence.SurfacesDb;
import com.norsazo.cooper.stockist.ProductRangeSpinnerAdapter;
import com.norsazo.cooper.stockist.StockistLocatorService;
import com.norsazo.cooper.video.VimeoVideoRepository;
import com.norsazo.product.ProductParser;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.ImmutableMap;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDevice;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;
import dagger.internal.SetBinding;

import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Provider;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.client.Client;

/**
 * Typed on InfrastructureModule. The module object that getBindings receives is the one every
 * nested adapter keeps and calls, so any state inside that module is shared by all the bindings
 * below.
 */
public final class InfrastructureModule$$ModuleAdapter extends ModuleAdapter<InfrastructureModule> {
    /**
     * Empty: this module only contributes bindings. It names no entry-point classes that the graph
     * must be able to inject directly.
     */
    private static final String[] INJECTS = {};
    /**
     * Empty: no static fields are filled when the graph performs static injection.
     */
    private static final Class<?>[] STATIC_INJECTIONS = {};
    /**
     * No modules are included. Keys that are requested here but not contributed, such as
     * WebClient, JsonFileAccess, ColourDataRepository or GeocodeService, must come from another
     * module in the same graph or from an injectable constructor, or linking fails.
     */
    private static final Class<?>[] INCLUDES = {};

    public InfrastructureModule$$ModuleAdapter() {
        // In order after the arrays, the flags are overrides=false, complete=true and
        // library=true. overrides=false means a second non-overriding binding for one of these
        // keys is an error, not a replacement. complete=true asks the graph to check that every
        // requested dependency resolves. library=true keeps bindings that nobody injects from
        // being reported as unused.
        super(InfrastructureModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);

    }

    @Override public void getBindings(BindingsGroup map, InfrastructureModule module) {
        map.contributeProvidesBinding("@javax.inject.Named(value=PackageName)/java.lang.String", new ProvidePackageNameProvidesAdapter(module));
        map.contributeProvidesBinding("@javax.inject.Named(value=ExternalCacheDir)/java.io.File", new ProvideExternalCacheDirProvidesAdapter(module));
        map.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.base.FileSystemAccess", new ProvideFileSystemProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.base.ConfigurationLanguage()/java.lang.String", new ProvideConfigurationLanguageProvidesAdapter(module));
        map.contributeProvidesBinding("@javax.inject.Named(value=LegacySavedItemsDatabase)/java.io.File", new ProvideLegacySavedItemsDatabaseFileProvidesAdapter(module));
        // Bus and MainThreadBus are separate keys. The Bus adapter is fed the MainThreadBus
        // binding, so code injecting either type reaches something built from the same singleton
        // MainThreadBus.
        map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.infrastructure.MainThreadBus", new ProvideMainThreadBusProvidesAdapter(module));
        // These three Executor bindings differ only by their Threading qualifiers. An Executor
        // injected with no qualifier matches none of them.
        map.contributeProvidesBinding("@com.norsazo.cooper.base.Threading$Courbet()/java.util.concurrent.Executor", new ProvideCourbetExecutorProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.cooper.base.Threading$Network()/java.util.concurrent.Executor", new ProvideNetworkExecutorProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.cooper.base.Threading$MainThread()/java.util.concurrent.Executor", new ProvideMainThreadExecutorProvidesAdapter(module));
        map.contributeProvidesBinding("android.content.res.AssetManager", new ProvideAssetManagerProvidesAdapter(module));
        map.contributeProvidesBinding("android.content.pm.PackageInfo", new ProvidePackageInfoProvidesAdapter(module));
        map.contributeProvidesBinding("android.util.DisplayMetrics", new ProvideDisplayMetricsProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB", new ProvideSavedItemsDBProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.project.persistence.ProjectsDb", new ProvideProjectDBProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.project.persistence.SurfacesDb", new ProvideSurfaceDBProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.infrastructure.ProductsDatabase", new ProvideProductsDatabaseProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.connect.SocialInteractions", new ProvideSocialInteractionsProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.product.ProductRepository", new ProvideProductRepositoryProvidesAdapter(module));
        // The two ProductFiltersRepository bindings share one type and are told apart only by the
        // SurfaceWizard and ProductWizard qualifiers in their keys.
        map.contributeProvidesBinding("@com.norsazo.cooper.base.ProductFilters$SurfaceWizard()/com.norsazo.base.ProductFiltersRepository", new ProvideSurfaceWizardRepositoryProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.cooper.base.ProductFilters$ProductWizard()/com.norsazo.base.ProductFiltersRepository", new ProvideProductWizardRepositoryProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.infrastructure.ProductMappingRepository", new ProvideProductMappingTableProvidesAdapter(module));
        map.contributeProvidesBinding("android.location.LocationManager", new ProvideLocationManagerProvidesAdapter(module));
        map.contributeProvidesBinding("android.location.Geocoder", new ProvideGeocoderProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.stockist.StockistLocatorService", new ProvideStockistLocatorServiceProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.product.ProductParser", new ProvideProductParserProvidesAdapter(module));
        // The Web and Local qualifiers build two parallel chains, each running Configuration, then
        // DataVersionLoader, then DataUpdateController. Each stage of a chain requests the
        // previous stage under the same qualifier.
        map.contributeProvidesBinding("@com.norsazo.cooper.dataupdate.Web()/com.norsazo.cooper.dataupdate.DecoWSVersionLoader$Configuration", new ProvideWebDataLoaderConfigurationProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.cooper.dataupdate.Web()/com.norsazo.cooper.dataupdate.DataVersionLoader", new ProvideWebDataVersionLoaderProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.cooper.dataupdate.Web()/com.norsazo.cooper.dataupdate.DataUpdateController", new ProvideWebUpdateControllerProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.cooper.dataupdate.Local()/com.norsazo.cooper.dataupdate.DecoWSVersionLoader$Configuration", new ProvideLocalDataLoaderConfigurationProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.cooper.dataupdate.Local()/com.norsazo.cooper.dataupdate.DataVersionLoader", new ProvideLocalDataVersionLoaderProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.cooper.dataupdate.Local()/com.norsazo.cooper.dataupdate.DataUpdateController", new ProvideLocalUpdateControllerProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.infrastructure.network.CookieJar", new ProvideCookieJarProvidesAdapter(module));
        map.contributeProvidesBinding("android.net.http.AndroidHttpClient", new ProvideAndroidHttpClientProvidesAdapter(module));
        // Two SharedPreferences bindings are separated only by their Named values Default and
        // DataVersions. The MAT conversion tracker asks for a lazy handle on the DataVersions one.
        map.contributeProvidesBinding("@javax.inject.Named(value=Default)/android.content.SharedPreferences", new ProvideDefaultSharedPreferencesProvidesAdapter(module));
        map.contributeProvidesBinding("@javax.inject.Named(value=DataVersions)/android.content.SharedPreferences", new ProvideDataVersionsSharedPreferencesProvidesAdapter(module));
        map.contributeProvidesBinding("java.text.NumberFormat", new ProvideCurrencyFormatterProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.ordertesters.ShoppingBasket", new ProvideShoppingBasketProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.paintcalculator.PaintCalculator$UnitType", new ProvideUnitTypeProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.paintcalculator.PaintCalculator", new ProvidePaintCalculatorProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.stockist.ProductRangeSpinnerAdapter$Factory", new ProvideProductRangeSpinnerAdapterFactoryProvidesAdapter(module));
        map.contributeProvidesBinding("@javax.inject.Named(value=NewsFeedURL)/java.net.URL", new ProvideNewsFeedURLProvidesAdapter(module));
        map.contributeProvidesBinding("@javax.inject.Named(value=VideoFeedURL)/java.lang.String", new ProvideVideoFeedURLProvidesAdapter(module));
        map.contributeProvidesBinding("@javax.inject.Named(value=BarcodeServiceURLTemplate)/java.lang.String", new ProvideBarcodeServiceURLTemplateProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.infrastructure.network.SessionHandler", new ProvideSessionManagerProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.InterfaceStyle", new ProvideInterfaceStyleProvidesAdapter(module));
        map.contributeProvidesBinding("com.norsazo.cooper.barcode.ProductBarcodeService", new ProvideBarcodeServiceProvidesAdapter(module));
        map.contributeProvidesBinding("com.fendador.bluetooth.capsuredevice.CapsureBluetoothDevice", new ProvideCapsureBluetoothDeviceProvidesAdapter(module));
        map.contributeProvidesBinding("@javax.inject.Named(value=productCodeMap)/com.google.common.collect.ImmutableMap<java.lang.String, java.lang.String>", new ProvideProductCodeMapProvidesAdapter(module));
        // All three contributions use one key. contributeProvidesBinding would treat that as a
        // clash, but SetBinding.add merges them into one set binding, so an injected
        // Set<ConversionTracker> holds the elements every contributor returns. If the providers
        // return {a}, {b, c} and {}, the injected set has three elements.
        SetBinding.add(map, "java.util.Set<com.norsazo.cooper.ConversionTracker>", new ProvideFacebookConversionTrackerProvidesAdapter(module));
        SetBinding.add(map, "java.util.Set<com.norsazo.cooper.ConversionTracker>", new ProvideMATConversionTrackerProvidesAdapter(module));
        SetBinding.add(map, "java.util.Set<com.norsazo.cooper.ConversionTracker>", new ProvideInstallTrackerConversionTrackerProvidesAdapter(module));
        // The store-locator chain runs from the URL string to the StoreLocator Endpoint, then to a
        // RestAdapter built from that endpoint and the Client wrapping OkHttpClient.
        // StockistLocatorService consumes the result.
        map.contributeProvidesBinding("@javax.inject.Named(value=StockistLocatorServiceURL)/java.lang.String", new ProvideStockistLocatorServiceURLProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.cooper.infrastructure.InfrastructureModule$StoreLocator()/retrofit.Endpoint", new ProvideStockistLocatorServiceEndpointProvidesAdapter(module));
        map.contributeProvidesBinding("com.squareup.okhttp.OkHttpClient", new ProvideOkHttpClientProvidesAdapter(module));
        map.contributeProvidesBinding("retrofit.client.Client", new ProvideClientProvidesAdapter(module));
        map.contributeProvidesBinding("@com.norsazo.cooper.infrastructure.InfrastructureModule$StoreLocator()/retrofit.RestAdapter", new ProvideStoreLocatorRestAdapterProvidesAdapter(module));
    }

    /**
     * Singleton: the second super argument is true, so the graph caches the result and
     * provideStoreLocatorRestAdapter runs at most once per graph. Because the Client and the
     * StoreLocator Endpoint bindings are singletons too, later RestAdapter requests never rebuild
     * the HTTP stack.
     */
    public static final class ProvideStoreLocatorRestAdapterProvidesAdapter extends ProvidesBinding<RestAdapter> {
        private final InfrastructureModule module;
        /**
         * Assigned in attach, so this field is null until linking has run. Calling get before
         * linking would throw a NullPointerException.
         */
        private Binding<Client> client;
        private Binding<Endpoint> endpoint;

        public ProvideStoreLocatorRestAdapterProvidesAdapter(InfrastructureModule module) {
            // The four super arguments are the binding key, the singleton flag, the module class
            // name and the provides method name. The last two identify where the binding came from
            // in graph diagnostics.
            super("@com.norsazo.cooper.infrastructure.InfrastructureModule$StoreLocator()/retrofit.RestAdapter", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideStoreLocatorRestAdapter");
            this.module = module;
            // Marks the binding as library, so validation does not complain when no injection
            // point in the graph asks for it.
            setLibrary(true);
        }

        /**
         * Requests the unqualified retrofit Client and the StoreLocator-qualified Endpoint. The
         * class loader argument lets the linker load the classes a key names when it has to build
         * a binding for a type that has no provides method.
         */
        @Override
        public void attach(Linker linker) {
            client = (Binding<Client>) linker.requestBinding("retrofit.client.Client", InfrastructureModule.class, getClass().getClassLoader());
            endpoint = (Binding<Endpoint>) linker.requestBinding("@com.norsazo.cooper.infrastructure.InfrastructureModule$StoreLocator()/retrofit.Endpoint", InfrastructureModule.class, getClass().getClassLoader());
        }

        /**
         * Reporting both bindings lets graph validation detect cycles and unmet links through this
         * adapter. No members-injection dependencies are added, since the module method receives
         * plain values.
         */
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(client);
            getBindings.add(endpoint);
        }

        /**
         * Both arguments are read at call time. With the singleton wrapper, that happens only the
         * first time the RestAdapter is needed.
         */
        @Override
        public RestAdapter get() {
            return module.provideStoreLocatorRestAdapter(client.get(), endpoint.get());
        }
    }

    /**
     * Singleton retrofit Client built around the singleton OkHttpClient. The StoreLocator
     * RestAdapter then shares one client and its connection state.
     */
    public static final class ProvideClientProvidesAdapter extends ProvidesBinding<Client> {
        private final InfrastructureModule module;
        /**
         * Holds the OkHttpClient binding that provideClient wraps.
         */
        private Binding<OkHttpClient> client;

        public ProvideClientProvidesAdapter(InfrastructureModule module) {
            super("retrofit.client.Client", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideClient");
            this.module = module;
            setLibrary(true);
        }

        /**
         * Resolves the OkHttpClient key contributed by this same module.
         */
        @Override
        public void attach(Linker linker) {
            client = (Binding<OkHttpClient>) linker.requestBinding("com.squareup.okhttp.OkHttpClient", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(client);
        }

        /**
         * Called through the singleton wrapper, so the module method runs once and the wrapped
         * OkHttpClient is the shared instance.
         */
        @Override
        public Client get() {
            return module.provideClient(client.get());
        }
    }

    /**
     * Singleton OkHttpClient whose only input is a WebKitCookieHandler. That handler is not
     * contributed here, so another module or an injectable constructor must supply it.
     */
    public static final class ProvideOkHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> {
        private final InfrastructureModule module;
        private Binding<WebKitCookieHandler> cookieHandler;

        public ProvideOkHttpClientProvidesAdapter(InfrastructureModule module) {
            super("com.squareup.okhttp.OkHttpClient", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideOkHttpClient");
            this.module = module;
            setLibrary(true);
        }

        /**
         * The WebKitCookieHandler key has no qualifier, so any unqualified binding of that type in
         * the graph satisfies it.
         */
        @Override
        public void attach(Linker linker) {
            cookieHandler = (Binding<WebKitCookieHandler>) linker.requestBinding("com.norsazo.cooper.commerce.WebKitCookieHandler", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(cookieHandler);
        }

        /**
         * The cookie handler is fetched once, when the singleton client is first built. It is not
         * looked up again for later requests.
         */
        @Override
        public OkHttpClient get() {
            return module.provideOkHttpClient(cookieHandler.get());
        }
    }

    /**
     * Singleton Endpoint built from the unscoped StockistLocatorServiceURL string. The URL is read
     * only when the endpoint is first created, so any later value of
     * provideStockistLocatorServiceURL does not reach the RestAdapter through this chain.
     */
    public static final class ProvideStockistLocatorServiceEndpointProvidesAdapter extends ProvidesBinding<Endpoint> {
        private final InfrastructureModule module;
        /**
         * The Named StockistLocatorServiceURL string binding, filled in attach.
         */
        private Binding<String> stockistLocatorServiceURL;

        public ProvideStockistLocatorServiceEndpointProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.infrastructure.InfrastructureModule$StoreLocator()/retrofit.Endpoint", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideStockistLocatorServiceEndpoint");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            stockistLocatorServiceURL = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=StockistLocatorServiceURL)/java.lang.String", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(stockistLocatorServiceURL);
        }

        /**
         * Passes the URL string to the module method, which turns it into the retrofit Endpoint.
         */
        @Override
        public Endpoint get() {
            return module.provideStockistLocatorServiceEndpoint(stockistLocatorServiceURL.get());
        }
    }

    /**
     * Unscoped: each injection calls provideStockistLocatorServiceURL again. With no dependencies,
     * it keeps the base attach and getDependencies, which add nothing.
     */
    public static final class ProvideStockistLocatorServiceURLProvidesAdapter extends ProvidesBinding<String> {
        private final InfrastructureModule module;

        public ProvideStockistLocatorServiceURLProvidesAdapter(InfrastructureModule module) {
            super("@javax.inject.Named(value=StockistLocatorServiceURL)/java.lang.String", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideStockistLocatorServiceURL");
            this.module = module;
            setLibrary(true);
        }

        /**
         * No cached value is kept here. The module method decides whether a fresh string is built
         * on each call.
         */
        @Override
        public String get() {
            return module.provideStockistLocatorServiceURL();
        }
    }

    /**
     * One of the three contributors to the ConversionTracker set. Being singleton, its own set is
     * computed once and then reused whenever the merged set is assembled.
     */
    public static final class ProvideInstallTrackerConversionTrackerProvidesAdapter extends ProvidesBinding<Set<ConversionTracker>> {
        private final InfrastructureModule module;

        public ProvideInstallTrackerConversionTrackerProvidesAdapter(InfrastructureModule module) {
            super("java.util.Set<com.norsazo.cooper.ConversionTracker>", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideInstallTrackerConversionTracker");
            this.module = module;
            setLibrary(true);
        }

        /**
         * Returns a whole set, not a single tracker. Its elements are added alongside those from
         * the Facebook and MAT contributors.
         */
        @Override
        public Set<ConversionTracker> get() {
            return module.provideInstallTrackerConversionTracker();
        }
    }

    /**
     * Singleton contributor to the ConversionTracker set that depends on Lazy handles, not direct
     * values. The Network executor and the DataVersions preferences are therefore resolved only
     * when the tracker first calls Lazy.get, not when the set is built.
     */
    public static final class ProvideMATConversionTrackerProvidesAdapter extends ProvidesBinding<Set<ConversionTracker>> {
        private final InfrastructureModule module;
        /**
         * A Lazy over the Network-qualified executor. Because that executor binding is a
         * singleton, the Lazy yields the same instance other Network users get.
         */
        private Binding<Lazy<Executor>> executor;
        /**
         * A Lazy over the DataVersions SharedPreferences, the same named binding registered in
         * getBindings for data-version state.
         */
        private Binding<Lazy<SharedPreferences>> preferences;

        public ProvideMATConversionTrackerProvidesAdapter(InfrastructureModule module) {
            super("java.util.Set<com.norsazo.cooper.ConversionTracker>", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideMATConversionTracker");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            // For Lazy dependencies, the qualifier stays before the slash and only the type part
            // is wrapped in dagger.Lazy. Putting the Lazy around the whole key would not match.
            executor = (Binding<Lazy<Executor>>) linker.requestBinding("@com.norsazo.cooper.base.Threading$Network()/dagger.Lazy<java.util.concurrent.Executor>", InfrastructureModule.class, getClass().getClassLoader());
            preferences = (Binding<Lazy<SharedPreferences>>) linker.requestBinding("@javax.inject.Named(value=DataVersions)/dagger.Lazy<android.content.SharedPreferences>", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(executor);
            getBindings.add(preferences);
        }

        /**
         * Both Lazy objects are passed unopened. Nothing is created for the executor or the
         * preferences by this call alone.
         */
        @Override
        public Set<ConversionTracker> get() {
            return module.provideMATConversionTracker(executor.get(), preferences.get());
        }
    }

    /**
     * Dependency-free singleton contributor to the ConversionTracker set. Its elements are merged
     * with the MAT and install-tracker sets under the shared key.
     */
    public static final class ProvideFacebookConversionTrackerProvidesAdapter extends ProvidesBinding<Set<ConversionTracker>> {
        private final InfrastructureModule module;

        public ProvideFacebookConversionTrackerProvidesAdapter(InfrastructureModule module) {
            super("java.util.Set<com.norsazo.cooper.ConversionTracker>", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideFacebookConversionTracker");
            this.module = module;
            setLibrary(true);
        }

        /**
         * Runs once, because of the singleton flag. The set it returns is what gets merged on
         * every later request for the tracker set.
         */
        @Override
        public Set<ConversionTracker> get() {
            return module.provideFacebookConversionTracker();
        }
    }

    /**
     * Unscoped binding of Guava's ImmutableMap named productCodeMap, so receivers cannot add or
     * remove entries. Each injection calls provideProductCodeMap again.
     */
    public static final class ProvideProductCodeMapProvidesAdapter extends ProvidesBinding<ImmutableMap<String, String>> {
        private final InfrastructureModule module;

        public ProvideProductCodeMapProvidesAdapter(InfrastructureModule module) {
            // The generic type arguments are part of the key. An injection point declaring Map, or
            // a different value type, would not match this binding.
            super("@javax.inject.Named(value=productCodeMap)/com.google.common.collect.ImmutableMap<java.lang.String, java.lang.String>", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideProductCodeMap");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public ImmutableMap<String, String> get() {
            return module.provideProductCodeMap();
        }
    }

    /**
     * Singleton CapsureBluetoothDevice with no dependencies. The graph hands one device object to
     * every class that injects it.
     */
    public static final class ProvideCapsureBluetoothDeviceProvidesAdapter extends ProvidesBinding<CapsureBluetoothDevice> {
        private final InfrastructureModule module;

        public ProvideCapsureBluetoothDeviceProvidesAdapter(InfrastructureModule module) {
            super("com.fendador.bluetooth.capsuredevice.CapsureBluetoothDevice", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideCapsureBluetoothDevice");
            this.module = module;
            setLibrary(true);
        }

        /**
         * Through the singleton wrapper, provideCapsureBluetoothDevice runs at most once per
         * graph.
         */
        @Override
        public CapsureBluetoothDevice get() {
            return module.provideCapsureBluetoothDevice();
        }
    }

    /**
     * Unscoped ProductBarcodeService. It receives Providers for the web-service and local
     * implementations plus the URL template, so provideBarcodeService can build only the
     * implementation it picks; this adapter constructs neither of them itself.
     */
    public static final class ProvideBarcodeServiceProvidesAdapter extends ProvidesBinding<ProductBarcodeService> {
        private final InfrastructureModule module;
        /**
         * Asking for a javax.inject.Provider key makes the linker wrap the
         * WebserviceProductBarcodeService binding. A new lookup happens on each Provider.get, not
         * once during linking.
         */
        private Binding<Provider<WebserviceProductBarcodeService>> webBarcodeService;
        /**
         * The Provider for LocalProductBarcodeService, kept separate so the local implementation
         * is created only if it is used.
         */
        private Binding<Provider<LocalProductBarcodeService>> localBarcodeService;
        private Binding<String> barcodeTemplate;

        public ProvideBarcodeServiceProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.barcode.ProductBarcodeService", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideBarcodeService");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            webBarcodeService = (Binding<Provider<WebserviceProductBarcodeService>>) linker.requestBinding("javax.inject.Provider<com.norsazo.cooper.infrastructure.WebserviceProductBarcodeService>", InfrastructureModule.class, getClass().getClassLoader());
            localBarcodeService = (Binding<Provider<LocalProductBarcodeService>>) linker.requestBinding("javax.inject.Provider<com.norsazo.cooper.infrastructure.LocalProductBarcodeService>", InfrastructureModule.class, getClass().getClassLoader());
            // The Named BarcodeServiceURLTemplate string, contributed by this same module.
            barcodeTemplate = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=BarcodeServiceURLTemplate)/java.lang.String", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(webBarcodeService);
            getBindings.add(localBarcodeService);
            getBindings.add(barcodeTemplate);
        }

        /**
         * Each call passes fresh Provider handles and a newly read template string, because
         * neither this binding nor the template binding is singleton.
         */
        @Override
        public ProductBarcodeService get() {
            return module.provideBarcodeService(webBarcodeService.get(), localBarcodeService.get(), barcodeTemplate.get());
        }
    }

    /**
     * Unscoped InterfaceStyle: each injection calls provideInterfaceStyle again, and no instance
     * is cached by the graph.
     */
    public static final class ProvideInterfaceStyleProvidesAdapter extends ProvidesBinding<InterfaceStyle> {
        private final InfrastructureModule module;

        public ProvideInterfaceStyleProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.InterfaceStyle", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideInterfaceStyle");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public InterfaceStyle get() {
            return module.provideInterfaceStyle();
        }
    }

    /**
     * Singleton SessionHandler (provided by provideSessionManager) built from the MainThread
     * executor and a WebClient. Every holder of a SessionHandler shares one instance.
     */
    public static final class ProvideSessionManagerProvidesAdapter extends ProvidesBinding<SessionHandler> {
        private final InfrastructureModule module;
        /**
         * The MainThread-qualified executor, a singleton binding in this module, so the session
         * handler runs work on the same executor the MainThreadBus uses.
         */
        private Binding<Executor> mainThreadExecutor;
        /**
         * WebClient is not contributed here, so it has to resolve elsewhere in the graph.
         */
        private Binding<WebClient> webClient;

        public ProvideSessionManagerProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.infrastructure.network.SessionHandler", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideSessionManager");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            mainThreadExecutor = (Binding<Executor>) linker.requestBinding("@com.norsazo.cooper.base.Threading$MainThread()/java.util.concurrent.Executor", InfrastructureModule.class, getClass().getClassLoader());
            webClient = (Binding<WebClient>) linker.requestBinding("com.norsazo.cooper.infrastructure.network.http.WebClient", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(mainThreadExecutor);
            getBindings.add(webClient);
        }

        /**
         * Runs once under the singleton wrapper. Both arguments are resolved at that moment.
         */
        @Override
        public SessionHandler get() {
            return module.provideSessionManager(mainThreadExecutor.get(), webClient.get());
        }
    }

    /**
     * Unscoped Named string used as the barcode service's URL template. Only the barcode service
     * adapter in this group requests it.
     */
    public static final class ProvideBarcodeServiceURLTemplateProvidesAdapter extends ProvidesBinding<String> {
        private final InfrastructureModule module;

        public ProvideBarcodeServiceURLTemplateProvidesAdapter(InfrastructureModule module) {
            super("@javax.inject.Named(value=BarcodeServiceURLTemplate)/java.lang.String", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideBarcodeServiceURLTemplate");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public String get() {
            return module.provideBarcodeServiceURLTemplate();
        }
    }

    /**
     * Unscoped Named VideoFeedURL string. The news feed URL below is a java.net.URL, so the two
     * feed addresses are bound as different types.
     */
    public static final class ProvideVideoFeedURLProvidesAdapter extends ProvidesBinding<String> {
        private final InfrastructureModule module;

        public ProvideVideoFeedURLProvidesAdapter(InfrastructureModule module) {
            super("@javax.inject.Named(value=VideoFeedURL)/java.lang.String", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideVideoFeedURL");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public String get() {
            return module.provideVideoFeedURL();
        }
    }

    /**
     * Unscoped Named NewsFeedURL bound as java.net.URL. An injection point declaring a String
     * under the same name would not match.
     */
    public static final class ProvideNewsFeedURLProvidesAdapter extends ProvidesBinding<URL> {
        private final InfrastructureModule module;

        public ProvideNewsFeedURLProvidesAdapter(InfrastructureModule module) {
            super("@javax.inject.Named(value=NewsFeedURL)/java.net.URL", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideNewsFeedURL");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public URL get() {
            return module.provideNewsFeedURL();
        }
    }

    /**
     * Singleton ProductRangeSpinnerAdapter.Factory. Inside the key, the nested class appears with
     * a '$' separator, as in Class.getName.
     */
    public static final class ProvideProductRangeSpinnerAdapterFactoryProvidesAdapter extends ProvidesBinding<ProductRangeSpinnerAdapter.Factory> {
        private final InfrastructureModule module;
        /**
         * DataLocalization is not contributed here, so it must resolve elsewhere. The same key
         * also feeds SocialInteractions.
         */
        private Binding<DataLocalization> dataLocalization;

        public ProvideProductRangeSpinnerAdapterFactoryProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.stockist.ProductRangeSpinnerAdapter$Factory", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideProductRangeSpinnerAdapterFactory");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            dataLocalization = (Binding<DataLocalization>) linker.requestBinding("com.norsazo.cooper.base.DataLocalization", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(dataLocalization);
        }

        /**
         * The DataLocalization value is captured once, when the singleton factory is first built.
         */
        @Override
        public ProductRangeSpinnerAdapter.Factory get() {
            return module.provideProductRangeSpinnerAdapterFactory(dataLocalization.get());
        }
    }

    /**
     * Singleton PaintCalculator whose unit type comes from the unscoped UnitType binding. The unit
     * type is read only once, when the calculator is first created.
     */
    public static final class ProvidePaintCalculatorProvidesAdapter extends ProvidesBinding<PaintCalculator> {
        private final InfrastructureModule module;
        private Binding<PaintCalculator.UnitType> unitType;

        public ProvidePaintCalculatorProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.paintcalculator.PaintCalculator", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "providePaintCalculator");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            // The key uses PaintCalculator$UnitType, the binary name of the nested type.
            unitType = (Binding<PaintCalculator.UnitType>) linker.requestBinding("com.norsazo.cooper.paintcalculator.PaintCalculator$UnitType", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(unitType);
        }

        @Override
        public PaintCalculator get() {
            return module.providePaintCalculator(unitType.get());
        }
    }

    /**
     * Unscoped: each injection of PaintCalculator.UnitType calls provideUnitType again. The
     * singleton PaintCalculator keeps whichever value it received when it was built.
     */
    public static final class ProvideUnitTypeProvidesAdapter extends ProvidesBinding<PaintCalculator.UnitType> {
        private final InfrastructureModule module;

        public ProvideUnitTypeProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.paintcalculator.PaintCalculator$UnitType", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideUnitType");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public PaintCalculator.UnitType get() {
            return module.provideUnitType();
        }
    }

    /**
     * Singleton ShoppingBasket assembled from a PriceRepository, the currency NumberFormat and a
     * ColourDataRepository. Only the NumberFormat binding among these is contributed by this
     * module.
     */
    public static final class ProvideShoppingBasketProvidesAdapter extends ProvidesBinding<ShoppingBasket> {
        private final InfrastructureModule module;
        private Binding<PriceRepository> priceRepo;
        /**
         * The unqualified NumberFormat key, bound here to the currency formatter.
         */
        private Binding<NumberFormat> currencyFormatter;
        private Binding<ColourDataRepository> colourRepo;

        public ProvideShoppingBasketProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.ordertesters.ShoppingBasket", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideShoppingBasket");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            priceRepo = (Binding<PriceRepository>) linker.requestBinding("com.norsazo.cooper.infrastructure.ordertesters.PriceRepository", InfrastructureModule.class, getClass().getClassLoader());
            currencyFormatter = (Binding<NumberFormat>) linker.requestBinding("java.text.NumberFormat", InfrastructureModule.class, getClass().getClassLoader());
            colourRepo = (Binding<ColourDataRepository>) linker.requestBinding("com.norsazo.colour.ColourDataRepository", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(priceRepo);
            getBindings.add(currencyFormatter);
            getBindings.add(colourRepo);
        }

        @Override
        public ShoppingBasket get() {
            // Argument order must match provideShoppingBasket's parameters: prices, formatter,
            // colours. Reordering the fields in attach does not change this call.
            return module.provideShoppingBasket(priceRepo.get(), currencyFormatter.get(), colourRepo.get());
        }
    }

    /**
     * The key is the bare java.text.NumberFormat with no qualifier. Every unqualified NumberFormat
     * injection in the graph gets this currency formatter, and each one calls
     * provideCurrencyFormatter again.
     */
    public static final class ProvideCurrencyFormatterProvidesAdapter extends ProvidesBinding<NumberFormat> {
        private final InfrastructureModule module;

        public ProvideCurrencyFormatterProvidesAdapter(InfrastructureModule module) {
            super("java.text.NumberFormat", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideCurrencyFormatter");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public NumberFormat get() {
            return module.provideCurrencyFormatter();
        }
    }

    /**
     * Unscoped DataVersions SharedPreferences. The MAT tracker reaches it through a Lazy, and
     * other injection points can inject it directly under the same name.
     */
    public static final class ProvideDataVersionsSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> {
        private final InfrastructureModule module;

        public ProvideDataVersionsSharedPreferencesProvidesAdapter(InfrastructureModule module) {
            super("@javax.inject.Named(value=DataVersions)/android.content.SharedPreferences", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideDataVersionsSharedPreferences");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public SharedPreferences get() {
            return module.provideDataVersionsSharedPreferences();
        }
    }

    /**
     * Unscoped Default SharedPreferences. The named qualifier is the only thing separating it from
     * the DataVersions binding.
     */
    public static final class ProvideDefaultSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> {
        private final InfrastructureModule module;

        public ProvideDefaultSharedPreferencesProvidesAdapter(InfrastructureModule module) {
            super("@javax.inject.Named(value=Default)/android.content.SharedPreferences", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideDefaultSharedPreferences");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public SharedPreferences get() {
            return module.provideDefaultSharedPreferences();
        }
    }

    /**
     * Unscoped AndroidHttpClient: each injection calls provideAndroidHttpClient, and the graph
     * keeps no reference to the result.
     */
    public static final class ProvideAndroidHttpClientProvidesAdapter extends ProvidesBinding<AndroidHttpClient> {
        private final InfrastructureModule module;

        public ProvideAndroidHttpClientProvidesAdapter(InfrastructureModule module) {
            super("android.net.http.AndroidHttpClient", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideAndroidHttpClient");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public AndroidHttpClient get() {
            return module.provideAndroidHttpClient();
        }
    }

    /**
     * Singleton CookieJar with no dependencies. The graph hands one jar to every class that
     * injects it.
     */
    public static final class ProvideCookieJarProvidesAdapter extends ProvidesBinding<CookieJar> {
        private final InfrastructureModule module;

        public ProvideCookieJarProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.infrastructure.network.CookieJar", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideCookieJar");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public CookieJar get() {
            return module.provideCookieJar();
        }
    }

    /**
     * Unscoped DataUpdateController under the Local qualifier, so each injection builds a new
     * controller. Its ten inputs match the Web controller's except for the version loader.
     * Bindings marked singleton, such as ProductRepository, the two filter repositories and
     * MainThreadBus, are shared between the two controllers.
     */
    public static final class ProvideLocalUpdateControllerProvidesAdapter extends ProvidesBinding<DataUpdateController> {
        private final InfrastructureModule module;
        private Binding<DataVersionLoader> dataVersionLoader;
        private Binding<ColourDataRepository> colourDataRepo;
        private Binding<ProductRepository> productRepository;
        /**
         * This field and the next have the same type and differ only in qualifier, ProductWizard
         * here and SurfaceWizard next. Swapping their keys would hand each wizard the other's
         * filters without any compile error.
         */
        private Binding<ProductFiltersRepository> productFilterRepository;
        private Binding<ProductFiltersRepository> surfaceFilterRepository;
        private Binding<DataVersionRepository> versions;
        /**
         * Requested as MainThreadBus, not as the otto Bus key, so the controller gets the
         * singleton bus directly.
         */
        private Binding<MainThreadBus> bus;
        private Binding<WebClient> webClient;
        private Binding<ProductParser> productParser;
        private Binding<VimeoVideoRepository> vimeoVideoRepository;

        public ProvideLocalUpdateControllerProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.dataupdate.Local()/com.norsazo.cooper.dataupdate.DataUpdateController", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideLocalUpdateController");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            // The Local-qualified loader is the only dependency that separates this adapter from
            // the Web controller adapter.
            dataVersionLoader = (Binding<DataVersionLoader>) linker.requestBinding("@com.norsazo.cooper.dataupdate.Local()/com.norsazo.cooper.dataupdate.DataVersionLoader", InfrastructureModule.class, getClass().getClassLoader());
            colourDataRepo = (Binding<ColourDataRepository>) linker.requestBinding("com.norsazo.colour.ColourDataRepository", InfrastructureModule.class, getClass().getClassLoader());
            productRepository = (Binding<ProductRepository>) linker.requestBinding("com.norsazo.product.ProductRepository", InfrastructureModule.class, getClass().getClassLoader());
            productFilterRepository = (Binding<ProductFiltersRepository>) linker.requestBinding("@com.norsazo.cooper.base.ProductFilters$ProductWizard()/com.norsazo.base.ProductFiltersRepository", InfrastructureModule.class, getClass().getClassLoader());
            surfaceFilterRepository = (Binding<ProductFiltersRepository>) linker.requestBinding("@com.norsazo.cooper.base.ProductFilters$SurfaceWizard()/com.norsazo.base.ProductFiltersRepository", InfrastructureModule.class, getClass().getClassLoader());
            versions = (Binding<DataVersionRepository>) linker.requestBinding("com.norsazo.cooper.dataupdate.DataVersionRepository", InfrastructureModule.class, getClass().getClassLoader());
            bus = (Binding<MainThreadBus>) linker.requestBinding("com.norsazo.cooper.infrastructure.MainThreadBus", InfrastructureModule.class, getClass().getClassLoader());
            webClient = (Binding<WebClient>) linker.requestBinding("com.norsazo.cooper.infrastructure.network.http.WebClient", InfrastructureModule.class, getClass().getClassLoader());
            productParser = (Binding<ProductParser>) linker.requestBinding("com.norsazo.product.ProductParser", InfrastructureModule.class, getClass().getClassLoader());
            vimeoVideoRepository = (Binding<VimeoVideoRepository>) linker.requestBinding("com.norsazo.cooper.video.VimeoVideoRepository", InfrastructureModule.class, getClass().getClassLoader());
        }

        /**
         * All ten bindings are reported, so a missing key anywhere in the list fails validation
         * rather than the first call to get.
         */
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(dataVersionLoader);
            getBindings.add(colourDataRepo);
            getBindings.add(productRepository);
            getBindings.add(productFilterRepository);
            getBindings.add(surfaceFilterRepository);
            getBindings.add(versions);
            getBindings.add(bus);
            getBindings.add(webClient);
            getBindings.add(productParser);
            getBindings.add(vimeoVideoRepository);
        }

        @Override
        public DataUpdateController get() {
            // Arguments follow provideLocalUpdateController's parameter order. Unscoped bindings
            // among them, such as the Local loader, are rebuilt on every call.
            return module.provideLocalUpdateController(dataVersionLoader.get(), colourDataRepo.get(), productRepository.get(), productFilterRepository.get(), surfaceFilterRepository.get(), versions.get(), bus.get(), webClient.get(), productParser.get(), vimeoVideoRepository.get());
        }
    }

    /**
     * Unscoped Local DataVersionLoader built from the Local configuration and a WebClient. Each
     * controller build creates a new loader.
     */
    public static final class ProvideLocalDataVersionLoaderProvidesAdapter extends ProvidesBinding<DataVersionLoader> {
        private final InfrastructureModule module;
        private Binding<DecoWSVersionLoader.Configuration> config;
        private Binding<WebClient> webClient;

        public ProvideLocalDataVersionLoaderProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.dataupdate.Local()/com.norsazo.cooper.dataupdate.DataVersionLoader", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideLocalDataVersionLoader");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            // The Local qualifier on the Configuration key keeps this loader from picking up the
            // Web configuration, although both share the DecoWSVersionLoader.Configuration type.
            config = (Binding<DecoWSVersionLoader.Configuration>) linker.requestBinding("@com.norsazo.cooper.dataupdate.Local()/com.norsazo.cooper.dataupdate.DecoWSVersionLoader$Configuration", InfrastructureModule.class, getClass().getClassLoader());
            webClient = (Binding<WebClient>) linker.requestBinding("com.norsazo.cooper.infrastructure.network.http.WebClient", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(config);
            getBindings.add(webClient);
        }

        /**
         * Because the Configuration binding is unscoped too, provideLocalDataLoaderConfiguration
         * runs on every call as well.
         */
        @Override
        public DataVersionLoader get() {
            return module.provideLocalDataVersionLoader(config.get(), webClient.get());
        }
    }

    /**
     * Unscoped Local configuration for DecoWSVersionLoader with no dependencies. Its only consumer
     * in this group is the Local version loader.
     */
    public static final class ProvideLocalDataLoaderConfigurationProvidesAdapter extends ProvidesBinding<DecoWSVersionLoader.Configuration> {
        private final InfrastructureModule module;

        public ProvideLocalDataLoaderConfigurationProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.dataupdate.Local()/com.norsazo.cooper.dataupdate.DecoWSVersionLoader$Configuration", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideLocalDataLoaderConfiguration");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public DecoWSVersionLoader.Configuration get() {
            return module.provideLocalDataLoaderConfiguration();
        }
    }

    /**
     * Unscoped Web-qualified DataUpdateController. Its structure matches the Local controller
     * adapter apart from the loader key and the module method it calls.
     */
    public static final class ProvideWebUpdateControllerProvidesAdapter extends ProvidesBinding<DataUpdateController> {
        private final InfrastructureModule module;
        private Binding<DataVersionLoader> dataVersionLoader;
        private Binding<ColourDataRepository> colourDataRepo;
        private Binding<ProductRepository> productRepository;
        private Binding<ProductFiltersRepository> productFilterRepository;
        private Binding<ProductFiltersRepository> surfaceFilterRepository;
        private Binding<DataVersionRepository> versions;
        private Binding<MainThreadBus> bus;
        private Binding<WebClient> webClient;
        private Binding<ProductParser> productParser;
        private Binding<VimeoVideoRepository> vimeoVideoRepository;

        public ProvideWebUpdateControllerProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.dataupdate.Web()/com.norsazo.cooper.dataupdate.DataUpdateController", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideWebUpdateController");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            // The Web-qualified DataVersionLoader key. Every other dependency key below matches
            // the Local adapter's.
            dataVersionLoader = (Binding<DataVersionLoader>) linker.requestBinding("@com.norsazo.cooper.dataupdate.Web()/com.norsazo.cooper.dataupdate.DataVersionLoader", InfrastructureModule.class, getClass().getClassLoader());
            colourDataRepo = (Binding<ColourDataRepository>) linker.requestBinding("com.norsazo.colour.ColourDataRepository", InfrastructureModule.class, getClass().getClassLoader());
            productRepository = (Binding<ProductRepository>) linker.requestBinding("com.norsazo.product.ProductRepository", InfrastructureModule.class, getClass().getClassLoader());
            productFilterRepository = (Binding<ProductFiltersRepository>) linker.requestBinding("@com.norsazo.cooper.base.ProductFilters$ProductWizard()/com.norsazo.base.ProductFiltersRepository", InfrastructureModule.class, getClass().getClassLoader());
            surfaceFilterRepository = (Binding<ProductFiltersRepository>) linker.requestBinding("@com.norsazo.cooper.base.ProductFilters$SurfaceWizard()/com.norsazo.base.ProductFiltersRepository", InfrastructureModule.class, getClass().getClassLoader());
            versions = (Binding<DataVersionRepository>) linker.requestBinding("com.norsazo.cooper.dataupdate.DataVersionRepository", InfrastructureModule.class, getClass().getClassLoader());
            bus = (Binding<MainThreadBus>) linker.requestBinding("com.norsazo.cooper.infrastructure.MainThreadBus", InfrastructureModule.class, getClass().getClassLoader());
            webClient = (Binding<WebClient>) linker.requestBinding("com.norsazo.cooper.infrastructure.network.http.WebClient", InfrastructureModule.class, getClass().getClassLoader());
            productParser = (Binding<ProductParser>) linker.requestBinding("com.norsazo.product.ProductParser", InfrastructureModule.class, getClass().getClassLoader());
            vimeoVideoRepository = (Binding<VimeoVideoRepository>) linker.requestBinding("com.norsazo.cooper.video.VimeoVideoRepository", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(dataVersionLoader);
            getBindings.add(colourDataRepo);
            getBindings.add(productRepository);
            getBindings.add(productFilterRepository);
            getBindings.add(surfaceFilterRepository);
            getBindings.add(versions);
            getBindings.add(bus);
            getBindings.add(webClient);
            getBindings.add(productParser);
            getBindings.add(vimeoVideoRepository);
        }

        /**
         * Arguments follow provideWebUpdateController's parameter order. Each call produces a new
         * controller around a new Web loader.
         */
        @Override
        public DataUpdateController get() {
            return module.provideWebUpdateController(dataVersionLoader.get(), colourDataRepo.get(), productRepository.get(), productFilterRepository.get(), surfaceFilterRepository.get(), versions.get(), bus.get(), webClient.get(), productParser.get(), vimeoVideoRepository.get());
        }
    }

    /**
     * Unscoped Web DataVersionLoader. It takes the same WebClient key as the Local loader but the
     * Web-qualified configuration.
     */
    public static final class ProvideWebDataVersionLoaderProvidesAdapter extends ProvidesBinding<DataVersionLoader> {
        private final InfrastructureModule module;
        private Binding<DecoWSVersionLoader.Configuration> config;
        private Binding<WebClient> webClient;

        public ProvideWebDataVersionLoaderProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.dataupdate.Web()/com.norsazo.cooper.dataupdate.DataVersionLoader", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideWebDataVersionLoader");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            // Uses the Web-qualified Configuration key.
            config = (Binding<DecoWSVersionLoader.Configuration>) linker.requestBinding("@com.norsazo.cooper.dataupdate.Web()/com.norsazo.cooper.dataupdate.DecoWSVersionLoader$Configuration", InfrastructureModule.class, getClass().getClassLoader());
            webClient = (Binding<WebClient>) linker.requestBinding("com.norsazo.cooper.infrastructure.network.http.WebClient", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(config);
            getBindings.add(webClient);
        }

        @Override
        public DataVersionLoader get() {
            return module.provideWebDataVersionLoader(config.get(), webClient.get());
        }
    }

    /**
     * Unscoped Web configuration for DecoWSVersionLoader with no dependencies. Each Web loader
     * build calls provideWebDataLoaderConfiguration again.
     */
    public static final class ProvideWebDataLoaderConfigurationProvidesAdapter extends ProvidesBinding<DecoWSVersionLoader.Configuration> {
        private final InfrastructureModule module;

        public ProvideWebDataLoaderConfigurationProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.dataupdate.Web()/com.norsazo.cooper.dataupdate.DecoWSVersionLoader$Configuration", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideWebDataLoaderConfiguration");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public DecoWSVersionLoader.Configuration get() {
            return module.provideWebDataLoaderConfiguration();
        }
    }

    /**
     * Unscoped ProductParser. Both update controllers request it, so each controller receives a
     * separately provided parser.
     */
    public static final class ProvideProductParserProvidesAdapter extends ProvidesBinding<ProductParser> {
        private final InfrastructureModule module;

        public ProvideProductParserProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.product.ProductParser", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideProductParser");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public ProductParser get() {
            return module.provideProductParser();
        }
    }

    /**
     * Unscoped StockistLocatorService built from the bus, a WebClient, the StoreLocator
     * RestAdapter, a GeocodeService and the configuration language. Each injection calls the
     * module method again, but the RestAdapter and bus are shared singletons.
     */
    public static final class ProvideStockistLocatorServiceProvidesAdapter extends ProvidesBinding<StockistLocatorService> {
        private final InfrastructureModule module;
        private Binding<MainThreadBus> bus;
        private Binding<WebClient> webClient;
        private Binding<RestAdapter> restAdapter;
        /**
         * GeocodeService is a separate key from the android.location.Geocoder binding registered
         * in getBindings. This adapter does not use that Geocoder binding.
         */
        private Binding<GeocodeService> geocoder;
        /**
         * Takes the language as a plain String, not a Provider. The value is fixed when the
         * service is built, unlike the Provider held by the repositories.
         */
        private Binding<String> configurationLanguage;

        public ProvideStockistLocatorServiceProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.stockist.StockistLocatorService", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideStockistLocatorService");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            bus = (Binding<MainThreadBus>) linker.requestBinding("com.norsazo.cooper.infrastructure.MainThreadBus", InfrastructureModule.class, getClass().getClassLoader());
            webClient = (Binding<WebClient>) linker.requestBinding("com.norsazo.cooper.infrastructure.network.http.WebClient", InfrastructureModule.class, getClass().getClassLoader());
            // The StoreLocator qualifier has to be kept. An unqualified RestAdapter key matches
            // nothing in this module.
            restAdapter = (Binding<RestAdapter>) linker.requestBinding("@com.norsazo.cooper.infrastructure.InfrastructureModule$StoreLocator()/retrofit.RestAdapter", InfrastructureModule.class, getClass().getClassLoader());
            geocoder = (Binding<GeocodeService>) linker.requestBinding("com.norsazo.cooper.infrastructure.GeocodeService", InfrastructureModule.class, getClass().getClassLoader());
            configurationLanguage = (Binding<String>) linker.requestBinding("@com.norsazo.base.ConfigurationLanguage()/java.lang.String", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(bus);
            getBindings.add(webClient);
            getBindings.add(restAdapter);
            getBindings.add(geocoder);
            getBindings.add(configurationLanguage);
        }

        /**
         * The arguments follow provideStockistLocatorService's parameter order: bus, web client,
         * REST adapter, geocoder, language.
         */
        @Override
        public StockistLocatorService get() {
            return module.provideStockistLocatorService(bus.get(), webClient.get(), restAdapter.get(), geocoder.get(), configurationLanguage.get());
        }
    }

    /**
     * Unscoped android.location.Geocoder: each injection calls provideGeocoder again.
     */
    public static final class ProvideGeocoderProvidesAdapter extends ProvidesBinding<Geocoder> {
        private final InfrastructureModule module;

        public ProvideGeocoderProvidesAdapter(InfrastructureModule module) {
            super("android.location.Geocoder", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideGeocoder");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public Geocoder get() {
            return module.provideGeocoder();
        }
    }

    /**
     * Unscoped LocationManager: the graph keeps no instance and calls provideLocationManager on
     * every request.
     */
    public static final class ProvideLocationManagerProvidesAdapter extends ProvidesBinding<LocationManager> {
        private final InfrastructureModule module;

        public ProvideLocationManagerProvidesAdapter(InfrastructureModule module) {
            super("android.location.LocationManager", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideLocationManager");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public LocationManager get() {
            return module.provideLocationManager();
        }
    }

    /**
     * Singleton ProductMappingRepository, built by provideProductMappingTable from JsonFileAccess.
     * The mapping is created once per graph.
     */
    public static final class ProvideProductMappingTableProvidesAdapter extends ProvidesBinding<ProductMappingRepository> {
        private final InfrastructureModule module;
        private Binding<JsonFileAccess> fileAccess;

        public ProvideProductMappingTableProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.infrastructure.ProductMappingRepository", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideProductMappingTable");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            fileAccess = (Binding<JsonFileAccess>) linker.requestBinding("com.norsazo.base.JsonFileAccess", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(fileAccess);
        }

        /**
         * Runs at most once under the singleton wrapper. JsonFileAccess is resolved at that time.
         */
        @Override
        public ProductMappingRepository get() {
            return module.provideProductMappingTable(fileAccess.get());
        }
    }

    /**
     * Singleton ProductWizard filters repository built from JsonFileAccess and a Provider of the
     * configuration language.
     */
    public static final class ProvideProductWizardRepositoryProvidesAdapter extends ProvidesBinding<ProductFiltersRepository> {
        private final InfrastructureModule module;
        private Binding<JsonFileAccess> fileAccess;
        /**
         * A Provider, not a String, because the ConfigurationLanguage binding is unscoped. Each
         * Provider.get calls provideConfigurationLanguage again. So if that method returns "en"
         * first and "fr" later, this long-lived singleton sees "fr", whereas a plain String
         * injection keeps "en".
         */
        private Binding<Provider<String>> configurationLanguage;

        public ProvideProductWizardRepositoryProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.base.ProductFilters$ProductWizard()/com.norsazo.base.ProductFiltersRepository", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideProductWizardRepository");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            fileAccess = (Binding<JsonFileAccess>) linker.requestBinding("com.norsazo.base.JsonFileAccess", InfrastructureModule.class, getClass().getClassLoader());
            // The qualifier stays before the slash and javax.inject.Provider wraps only the String
            // type.
            configurationLanguage = (Binding<Provider<String>>) linker.requestBinding("@com.norsazo.base.ConfigurationLanguage()/javax.inject.Provider<java.lang.String>", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(fileAccess);
            getBindings.add(configurationLanguage);
        }

        @Override
        public ProductFiltersRepository get() {
            return module.provideProductWizardRepository(fileAccess.get(), configurationLanguage.get());
        }
    }

    /**
     * Singleton SurfaceWizard filters repository. It is wired exactly like the ProductWizard one
     * but calls provideSurfaceWizardRepository, so the two remain separate instances.
     */
    public static final class ProvideSurfaceWizardRepositoryProvidesAdapter extends ProvidesBinding<ProductFiltersRepository> {
        private final InfrastructureModule module;
        private Binding<JsonFileAccess> fileAccess;
        private Binding<Provider<String>> configurationLanguage;

        public ProvideSurfaceWizardRepositoryProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.base.ProductFilters$SurfaceWizard()/com.norsazo.base.ProductFiltersRepository", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideSurfaceWizardRepository");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            fileAccess = (Binding<JsonFileAccess>) linker.requestBinding("com.norsazo.base.JsonFileAccess", InfrastructureModule.class, getClass().getClassLoader());
            configurationLanguage = (Binding<Provider<String>>) linker.requestBinding("@com.norsazo.base.ConfigurationLanguage()/javax.inject.Provider<java.lang.String>", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(fileAccess);
            getBindings.add(configurationLanguage);
        }

        /**
         * Passes the Provider itself, leaving the repository to read the current language whenever
         * it needs one.
         */
        @Override
        public ProductFiltersRepository get() {
            return module.provideSurfaceWizardRepository(fileAccess.get(), configurationLanguage.get());
        }
    }

    /**
     * Singleton ProductRepository backed by JsonFileAccess, the singleton ProductsDatabase and a
     * Provider of the configuration language. Both update controllers share this one repository.
     */
    public static final class ProvideProductRepositoryProvidesAdapter extends ProvidesBinding<ProductRepository> {
        private final InfrastructureModule module;
        private Binding<JsonFileAccess> fileAccess;
        /**
         * ProductsDatabase is a singleton in this module, so the repository and any other holder
         * use the same database object.
         */
        private Binding<ProductsDatabase> productsDatabase;
        private Binding<Provider<String>> configurationLanguage;

        public ProvideProductRepositoryProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.product.ProductRepository", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideProductRepository");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            fileAccess = (Binding<JsonFileAccess>) linker.requestBinding("com.norsazo.base.JsonFileAccess", InfrastructureModule.class, getClass().getClassLoader());
            productsDatabase = (Binding<ProductsDatabase>) linker.requestBinding("com.norsazo.cooper.infrastructure.ProductsDatabase", InfrastructureModule.class, getClass().getClassLoader());
            configurationLanguage = (Binding<Provider<String>>) linker.requestBinding("@com.norsazo.base.ConfigurationLanguage()/javax.inject.Provider<java.lang.String>", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(fileAccess);
            getBindings.add(productsDatabase);
            getBindings.add(configurationLanguage);
        }

        /**
         * Argument order: file access, database, language provider, matching
         * provideProductRepository.
         */
        @Override
        public ProductRepository get() {
            return module.provideProductRepository(fileAccess.get(), productsDatabase.get(), configurationLanguage.get());
        }
    }

    /**
     * Unscoped SocialInteractions built from SocialEngagement and DataLocalization, neither of
     * which this module contributes.
     */
    public static final class ProvideSocialInteractionsProvidesAdapter extends ProvidesBinding<SocialInteractions> {
        private final InfrastructureModule module;
        private Binding<SocialEngagement> socialEngagement;
        private Binding<DataLocalization> dataLocalization;

        public ProvideSocialInteractionsProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.connect.SocialInteractions", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideSocialInteractions");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            socialEngagement = (Binding<SocialEngagement>) linker.requestBinding("com.norsazo.cooper.connect.SocialEngagement", InfrastructureModule.class, getClass().getClassLoader());
            dataLocalization = (Binding<DataLocalization>) linker.requestBinding("com.norsazo.cooper.base.DataLocalization", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(socialEngagement);
            getBindings.add(dataLocalization);
        }

        /**
         * Each call resolves both dependencies again and runs provideSocialInteractions anew.
         */
        @Override
        public SocialInteractions get() {
            return module.provideSocialInteractions(socialEngagement.get(), dataLocalization.get());
        }
    }

    /**
     * Singleton ProductsDatabase with no dependencies. The graph keeps one instance, which
     * ProductRepository receives.
     */
    public static final class ProvideProductsDatabaseProvidesAdapter extends ProvidesBinding<ProductsDatabase> {
        private final InfrastructureModule module;

        public ProvideProductsDatabaseProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.infrastructure.ProductsDatabase", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideProductsDatabase");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public ProductsDatabase get() {
            return module.provideProductsDatabase();
        }
    }

    /**
     * Singleton SurfacesDb with no dependencies. The same instance is injected directly and passed
     * into ProjectsDb.
     */
    public static final class ProvideSurfaceDBProvidesAdapter extends ProvidesBinding<SurfacesDb> {
        private final InfrastructureModule module;

        public ProvideSurfaceDBProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.project.persistence.SurfacesDb", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideSurfaceDB");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public SurfacesDb get() {
            return module.provideSurfaceDB();
        }
    }

    /**
     * Singleton ProjectsDb that depends on the singleton SurfacesDb. Projects and surfaces code
     * therefore work against one shared SurfacesDb object.
     */
    public static final class ProvideProjectDBProvidesAdapter extends ProvidesBinding<ProjectsDb> {
        private final InfrastructureModule module;
        private Binding<SurfacesDb> surfacesDb;

        public ProvideProjectDBProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.project.persistence.ProjectsDb", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideProjectDB");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            surfacesDb = (Binding<SurfacesDb>) linker.requestBinding("com.norsazo.cooper.project.persistence.SurfacesDb", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(surfacesDb);
        }

        /**
         * Resolving surfacesDb here can trigger the first construction of the SurfacesDb singleton
         * if nothing has asked for it yet.
         */
        @Override
        public ProjectsDb get() {
            return module.provideProjectDB(surfacesDb.get());
        }
    }

    /**
     * Singleton SavedItemsDB with no graph dependencies. The LegacySavedItemsDatabase File binding
     * is a separate key that this adapter does not request.
     */
    public static final class ProvideSavedItemsDBProvidesAdapter extends ProvidesBinding<SavedItemsDB> {
        private final InfrastructureModule module;

        public ProvideSavedItemsDBProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideSavedItemsDB");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public SavedItemsDB get() {
            return module.provideSavedItemsDB();
        }
    }

    /**
     * Unscoped DisplayMetrics: each injection calls provideDisplayMetrics, so the graph holds no
     * metrics object between requests.
     */
    public static final class ProvideDisplayMetricsProvidesAdapter extends ProvidesBinding<DisplayMetrics> {
        private final InfrastructureModule module;

        public ProvideDisplayMetricsProvidesAdapter(InfrastructureModule module) {
            super("android.util.DisplayMetrics", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideDisplayMetrics");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public DisplayMetrics get() {
            return module.provideDisplayMetrics();
        }
    }

    /**
     * Unscoped PackageInfo: each request calls providePackageInfo again.
     */
    public static final class ProvidePackageInfoProvidesAdapter extends ProvidesBinding<PackageInfo> {
        private final InfrastructureModule module;

        public ProvidePackageInfoProvidesAdapter(InfrastructureModule module) {
            super("android.content.pm.PackageInfo", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "providePackageInfo");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public PackageInfo get() {
            return module.providePackageInfo();
        }
    }

    /**
     * Unscoped AssetManager: each request calls provideAssetManager.
     */
    public static final class ProvideAssetManagerProvidesAdapter extends ProvidesBinding<AssetManager> {
        private final InfrastructureModule module;

        public ProvideAssetManagerProvidesAdapter(InfrastructureModule module) {
            super("android.content.res.AssetManager", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideAssetManager");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public AssetManager get() {
            return module.provideAssetManager();
        }
    }

    /**
     * Singleton MainThread-qualified Executor. MainThreadBus and SessionHandler both request it,
     * so they share one executor instance.
     */
    public static final class ProvideMainThreadExecutorProvidesAdapter extends ProvidesBinding<Executor> {
        private final InfrastructureModule module;

        public ProvideMainThreadExecutorProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.base.Threading$MainThread()/java.util.concurrent.Executor", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideMainThreadExecutor");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public Executor get() {
            return module.provideMainThreadExecutor();
        }
    }

    /**
     * Singleton Network-qualified Executor. The MAT conversion tracker reaches it through a Lazy,
     * so it can be created later than the tracker itself.
     */
    public static final class ProvideNetworkExecutorProvidesAdapter extends ProvidesBinding<Executor> {
        private final InfrastructureModule module;

        public ProvideNetworkExecutorProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.base.Threading$Network()/java.util.concurrent.Executor", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideNetworkExecutor");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public Executor get() {
            return module.provideNetworkExecutor();
        }
    }

    /**
     * Singleton Executor under the Courbet qualifier. No adapter in this group requests it; it is
     * for injection points elsewhere.
     */
    public static final class ProvideCourbetExecutorProvidesAdapter extends ProvidesBinding<Executor> {
        private final InfrastructureModule module;

        public ProvideCourbetExecutorProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.cooper.base.Threading$Courbet()/java.util.concurrent.Executor", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideCourbetExecutor");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public Executor get() {
            return module.provideCourbetExecutor();
        }
    }

    /**
     * Singleton MainThreadBus built from the singleton MainThread executor. Both update
     * controllers and the stockist locator service request it, and the otto Bus binding is derived
     * from it.
     */
    public static final class ProvideMainThreadBusProvidesAdapter extends ProvidesBinding<MainThreadBus> {
        private final InfrastructureModule module;
        private Binding<Executor> mainThreadExecutor;

        public ProvideMainThreadBusProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.cooper.infrastructure.MainThreadBus", true, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideMainThreadBus");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            mainThreadExecutor = (Binding<Executor>) linker.requestBinding("@com.norsazo.cooper.base.Threading$MainThread()/java.util.concurrent.Executor", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(mainThreadExecutor);
        }

        /**
         * Runs once per graph under the singleton wrapper. Every later holder receives this same
         * bus.
         */
        @Override
        public MainThreadBus get() {
            return module.provideMainThreadBus(mainThreadExecutor.get());
        }
    }

    /**
     * Unscoped otto Bus derived from the singleton MainThreadBus. Each Bus injection calls
     * provideBus again, always with the same MainThreadBus instance.
     */
    public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> {
        private final InfrastructureModule module;
        private Binding<MainThreadBus> bus;

        public ProvideBusProvidesAdapter(InfrastructureModule module) {
            super("com.squareup.otto.Bus", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideBus");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public void attach(Linker linker) {
            bus = (Binding<MainThreadBus>) linker.requestBinding("com.norsazo.cooper.infrastructure.MainThreadBus", InfrastructureModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> rawMembersBindings) {
            getBindings.add(bus);
        }

        /**
         * The bus argument comes from the singleton binding, so repeated calls never create a
         * second MainThreadBus.
         */
        @Override
        public Bus get() {
            return module.provideBus(bus.get());
        }
    }

    /**
     * Unscoped Named File for LegacySavedItemsDatabase. Each injection calls
     * provideLegacySavedItemsDatabaseFile again.
     */
    public static final class ProvideLegacySavedItemsDatabaseFileProvidesAdapter extends ProvidesBinding<File> {
        private final InfrastructureModule module;

        public ProvideLegacySavedItemsDatabaseFileProvidesAdapter(InfrastructureModule module) {
            super("@javax.inject.Named(value=LegacySavedItemsDatabase)/java.io.File", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideLegacySavedItemsDatabaseFile");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public File get() {
            return module.provideLegacySavedItemsDatabaseFile();
        }
    }

    /**
     * Unscoped ConfigurationLanguage string. It is injected directly, as into
     * StockistLocatorService, and also through the Provider<String> key requested by the three
     * repositories, where each Provider.get calls this method again.
     */
    public static final class ProvideConfigurationLanguageProvidesAdapter extends ProvidesBinding<String> {
        private final InfrastructureModule module;

        public ProvideConfigurationLanguageProvidesAdapter(InfrastructureModule module) {
            super("@com.norsazo.base.ConfigurationLanguage()/java.lang.String", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideConfigurationLanguage");
            this.module = module;
            setLibrary(true);
        }

        /**
         * Nothing is cached here. Each request reflects whatever provideConfigurationLanguage
         * returns at that moment.
         */
        @Override
        public String get() {
            return module.provideConfigurationLanguage();
        }
    }

    /**
     * Unscoped FileSystemAccess: each injection calls provideFileSystem.
     */
    public static final class ProvideFileSystemProvidesAdapter extends ProvidesBinding<FileSystemAccess> {
        private final InfrastructureModule module;

        public ProvideFileSystemProvidesAdapter(InfrastructureModule module) {
            super("com.norsazo.base.FileSystemAccess", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideFileSystem");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public FileSystemAccess get() {
            return module.provideFileSystem();
        }
    }

    /**
     * Unscoped Resources: each injection calls provideResources.
     */
    public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> {
        private final InfrastructureModule module;

        public ProvideResourcesProvidesAdapter(InfrastructureModule module) {
            super("android.content.res.Resources", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideResources");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public Resources get() {
            return module.provideResources();
        }
    }

    /**
     * Unscoped Named ExternalCacheDir File. It has the same type as the LegacySavedItemsDatabase
     * binding and is told apart only by its name.
     */
    public static final class ProvideExternalCacheDirProvidesAdapter extends ProvidesBinding<File> {
        private final InfrastructureModule module;

        public ProvideExternalCacheDirProvidesAdapter(InfrastructureModule module) {
            super("@javax.inject.Named(value=ExternalCacheDir)/java.io.File", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "provideExternalCacheDir");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public File get() {
            return module.provideExternalCacheDir();
        }
    }

    /**
     * Unscoped Named PackageName string. It shares the String type with the URL and language
     * bindings, and only its qualifier keeps it from matching them.
     */
    public static final class ProvidePackageNameProvidesAdapter extends ProvidesBinding<String> {
        private final InfrastructureModule module;

        public ProvidePackageNameProvidesAdapter(InfrastructureModule module) {
            super("@javax.inject.Named(value=PackageName)/java.lang.String", false, "com.norsazo.cooper.infrastructure.InfrastructureModule", "providePackageName");
            this.module = module;
            setLibrary(true);
        }

        @Override
        public String get() {
            return module.providePackageName();
        }
    }
}
