/*
 * Builds the app's object graph for Dagger 1. Each @Provides method turns the held Context and its
 * string and array resources into a service, database, executor, network client or setting that
 * other classes receive by injection. Several choices are made from configuration resources when
 * the provider runs, such as which stockist locator, product parser, data version loader, session
 * handler and barcode service is handed out, and which conversion trackers join the shared tracker
 * set. Methods marked @Singleton run once per graph and their result is shared. The others run on
 * every injection. The network stack is chained: OkHttpClient, then Retrofit Client, then the
 * store locator RestAdapter with its fixed endpoint.
 */
package com.norsazo.cooper.infrastructure;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.norsazo.base.ConfigurationLanguage;
import com.norsazo.base.FileSystemAccess;
import com.norsazo.base.JsonFileAccess;
import com.norsazo.base.ProductFiltersRepository;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.ConversionTracker;
import com.norsazo.cooper.InterfaceStyle;
import com.norsazo.cooper.R;
import com.norsazo.cooper.barcode.ProductBarcodeService;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.base.ProductFilters;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.commerce.WebKitCookieHandler;
import com.norsazo.cooper.connect.SocialEngagement;
import com.norsazo.cooper.connect.SocialInteractions;
import com.norsazo.cooper.conversion.FacebookConversionTracker;
import com.norsazo.cooper.conversion.InstallTrackerConversionTracker;
import com.norsazo.cooper.conversion.MATConversionTracker;
import com.norsazo.cooper.dataupdate.DataUpdateController;
import com.norsazo.cooper.dataupdate.DataVersionLoader;
import com.norsazo.cooper.dataupdate.DataVersionRepository;
import com.norsazo.cooper.dataupdate.DecoWSVersionLoader;
import com.norsazo.cooper.dataupdate.Local;
import com.norsazo.cooper.dataupdate.WafaVersionLoader;
import com.norsazo.cooper.dataupdate.Web;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.cooper.infrastructure.network.SessionHandler;
import com.norsazo.cooper.infrastructure.network.SessionManager;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.infrastructure.ordertesters.PriceRepository;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsDB;
import com.norsazo.cooper.ordertesters.ShoppingBasket;
import com.norsazo.cooper.paintcalculator.PaintCalculator;
import com.norsazo.cooper.project.persistence.ProjectsDb;
import com.norsazo.cooper.project.persistence.SurfacesDb;
import com.norsazo.cooper.stockist.ProductRangeSpinnerAdapter;
import com.norsazo.cooper.stockist.StockistLocatorService;
import com.norsazo.cooper.stockist.StockistLocatorServiceDecoWS;
import com.norsazo.cooper.stockist.StockistLocatorServiceDuluxDDC;
import com.norsazo.cooper.stockist.StockistLocatorServiceDuluxUK;
import com.norsazo.cooper.video.VimeoVideoRepository;
import com.norsazo.product.ProductParser;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;
import com.fendador.bluetooth.capsuredevice.CapsureBluetoothDevice;

import dagger.Lazy;
import dagger.Provides;

import java.io.File;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Qualifier;
import javax.inject.Singleton;

import retrofit.Endpoint;
import retrofit.Endpoints;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;

/**
 * library = true tells Dagger 1 not to report providers that no injection site in the graph uses.
 */
@dagger.Module(library = true)
public class InfrastructureModule {
	
	/**
	 * Log tag, used when the package info lookup fails.
	 */
	private static final String TAG = InfrastructureModule.class.getSimpleName();
	/**
	 * Byte limit for the HTTP response cache built in createOkHttpClient: 50 × 1024 × 1024 =
	 * 52,428,800 bytes.
	 */
	private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50 MiB

	/**
	 * Every provider reads resources, files, preferences and system services through this Context,
	 * so the module keeps it for as long as the graph lives.
	 */
	private final Context appContext;

	public InfrastructureModule(Context appContext) {
		this.appContext = appContext;
	}

	@Provides @Named("PackageName") String providePackageName() {
		return appContext.getPackageName();
	}

	@Provides @Named("ExternalCacheDir") File provideExternalCacheDir() {
		return appContext.getExternalCacheDir();
	}

	@Provides Resources provideResources() {
		return appContext.getResources();
	}

	@Provides FileSystemAccess provideFileSystem() {
		// Not a singleton, so every injection gets its own accessor. Each one is rooted at the
		// "json/" folder of the APK assets.
		return new AndroidAssetsAccessor(this.appContext, "json/");
	}

	/**
	 * Uses the device language only if the data ships a localization for it, and otherwise falls
	 * back to the first entry of the dataLocalizations array. For example, a device set to "fr"
	 * with data for ["en", "de"] gets "en". The array must hold at least one entry, because get(0)
	 * on an empty list throws IndexOutOfBoundsException.
	 */
	@Provides @ConfigurationLanguage String provideConfigurationLanguage() {
		String current = this.appContext.getResources().getConfiguration().locale.getLanguage();
		List<String> allValues = this.dataLocalizations();
		if  (allValues.contains(current)) {
			return current;
		} else {
			return allValues.get(0);
		}
	}

	/**
	 * Only builds the path inside the private "database" app directory. getDir creates that
	 * directory if it is absent, but nothing here creates the inner folder or the file, so callers
	 * must check whether the file exists.
	 */
	@Provides @Named("LegacySavedItemsDatabase") File provideLegacySavedItemsDatabaseFile() {
		File parentDir = this.appContext.getDir("database", Context.MODE_PRIVATE);
		File dbDir = new File(parentDir, "file__0");
		File dbFile = new File(dbDir, "0000000000000001.db");
		return dbFile;
	}

	@Provides @Singleton
	MainThreadBus provideMainThreadBus(@Threading.MainThread Executor executor) {
		return new MainThreadBus(executor);
	}

	@Threading.Courbet @Provides @Singleton
	Executor provideCourbetExecutor() {
		BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(1);
		ThreadPoolExecutor.DiscardOldestPolicy handler = new ThreadPoolExecutor.DiscardOldestPolicy();
		return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, workQueue, handler);
	}

	@Threading.Network @Provides @Singleton
	Executor provideNetworkExecutor() {
		// Two fixed threads shared by network work. The pool's threads stay alive, so further
		// tasks queue without limit once both threads are busy.
		return Executors.newFixedThreadPool(2);
	}

	@Threading.MainThread @Provides @Singleton
	Executor provideMainThreadExecutor() {
		final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
		return new Executor() {
			@Override
			public void execute(Runnable command) {
				mainThreadHandler.post(command);
			}
		};
	}

	@Provides AssetManager provideAssetManager() {
		return this.appContext.getAssets();
	}
	
	@Provides PackageInfo providePackageInfo() {
		// If the lookup fails, the method logs through Log.wtf and returns null, so any class that
		// injects PackageInfo must cope with null.
		PackageManager pm = this.appContext.getPackageManager();
		try {
			return pm.getPackageInfo(this.appContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.wtf(TAG, "Couldn't find package info for this app");
			return null;
		} 
	}

	@Provides DisplayMetrics provideDisplayMetrics() {
		return appContext.getResources().getDisplayMetrics();
	}

	@Provides @Singleton SavedItemsDB provideSavedItemsDB() {
		return new SavedItemsDB(this.appContext);
	}

	/**
	 * The projects database is built with the singleton surfaces database, so both share one
	 * SurfacesDb instance.
	 */
	@Provides @Singleton ProjectsDb provideProjectDB(SurfacesDb surfacesDb) {
		return new ProjectsDb(this.appContext, surfacesDb);
	}

	@Provides @Singleton SurfacesDb provideSurfaceDB() {
		return new SurfacesDb(this.appContext);
	}

	@Provides @Singleton ProductsDatabase provideProductsDatabase() {
		return new ProductsDatabase(this.appContext);
	}

	/**
	 * Not a singleton, so every injection builds a new SocialInteractions around the given
	 * engagement and localization objects.
	 */
	@Provides SocialInteractions provideSocialInteractions(SocialEngagement socialEngagement, DataLocalization dataLocalization) {
		return new SocialInteractions(appContext, socialEngagement, dataLocalization);
	}

	@Provides @Singleton ProductRepository provideProductRepository(
			JsonFileAccess jsonFileAccess,
			ProductsDatabase productsDatabase,
			@ConfigurationLanguage Provider<String> localizationProvider) {
		return new JsonProductRepository(jsonFileAccess, productsDatabase, localizationProvider);
	}

	@Provides @Singleton @ProductFilters.SurfaceWizard ProductFiltersRepository provideSurfaceWizardRepository(
			JsonFileAccess jsonFileAccess,
			@ConfigurationLanguage Provider<String> localizationProvider) {
		// The surface wizard and product wizard repositories are the same class, told apart only
		// by the data name passed in and by their qualifier annotations.
		return new JsonProductFilterRepository(jsonFileAccess, localizationProvider, "surface_wizard_data");
	}

	@Provides @Singleton @ProductFilters.ProductWizard ProductFiltersRepository provideProductWizardRepository(
			JsonFileAccess jsonFileAccess,
			@ConfigurationLanguage Provider<String> localizationProvider) {
		return new JsonProductFilterRepository(jsonFileAccess, localizationProvider, "product_filters");
	}

	@Provides @Singleton ProductMappingRepository provideProductMappingTable(JsonFileAccess jsonFileAccess) {
		return new ProductMappingRepository(jsonFileAccess, "product_mapping");
	}

	@Provides LocationManager provideLocationManager() {
		return (LocationManager) this.appContext.getSystemService(Context.LOCATION_SERVICE);
	}

	@Provides Geocoder provideGeocoder() {
		return new Geocoder(this.appContext);
	}

	@Provides StockistLocatorService provideStockistLocatorService(
			MainThreadBus bus,
			WebClient webClient,
			@StoreLocator RestAdapter storeLocatorRestAdapter,
			GeocodeService geocodeService,
			@ConfigurationLanguage String configurationLanguage
	){
		// The type is lower-cased with Locale.US, so the configured value matches the cases below
		// regardless of letter case and of the device locale. All three resources are read before
		// the switch, even though the URL and product range are used only by some branches.
		String type = this.appContext.getString(R.string.stockistLocatorServiceType).toLowerCase(Locale.US);
		String url = this.appContext.getString(R.string.stockistLocatorServiceURL);
		String productRange = this.appContext.getString(R.string.allStoresProductRange);
		switch (type) {
			case "dulux-uk": 
				return new StockistLocatorServiceDuluxUK(bus, webClient, geocodeService, url);
			case "dulux-ddc":
				return new StockistLocatorServiceDuluxDDC(bus, geocodeService, storeLocatorRestAdapter);
			// Only this branch needs the country list, taken from the geocodeCountries array in
			// its resource order.
			case "deco-ws":
				String[] localizationsWithCountries = this.appContext.getResources().getStringArray(R.array.geocodeCountries);
				List<String> countryCodes = Arrays.asList(localizationsWithCountries);
				return new StockistLocatorServiceDecoWS(bus, webClient, geocodeService, countryCodes, url, productRange, configurationLanguage);
			// Any other value, including a blank one, stops the app at the first injection,
			// because AssertionError is not caught here. The stockist provider is not a singleton,
			// so the check runs on every injection.
			default:
				throw new AssertionError("Stockist locator service type (key \"stockistLocatorServiceType\" in configuration.xml) does not have a valid value (either deco-ws, dulux-uk or dulux-ddc)");
		}
	}
	
	@Provides ProductParser provideProductParser(){
		// The format string is compared exactly and case-sensitively against two values. Any other
		// value, including an unset one, selects the third parser.
		if(this.appContext.getString(R.string.productDataFormat).equals("dulux-uk"))
			return new ProductParserDuluxUK();
		else if(this.appContext.getString(R.string.productDataFormat).equals("dulux-uk-ddc"))
			return new ProductParserDuluxDDC();
		else
			return new ProductParserDecoWS();
	}

	/**
	 * The order comes from the resource array. Its first entry is the fallback language in
	 * provideConfigurationLanguage, and the whole list is passed to both data version loaders.
	 */
	List<String> dataLocalizations() {
		String[] array = this.appContext.getResources().getStringArray(R.array.dataLocalizations);
		return Arrays.asList(array);
	}

	@Web @Provides DecoWSVersionLoader.Configuration provideWebDataLoaderConfiguration() {
		return new DecoWSVersionLoader.Configuration() {
			@Override
			public String getVersionControlURLForLanguage(String localization) {
				String template = appContext.getString(R.string.versionControlURLTemplate);
				if  (localization.equals("zh-Hant")) localization = "zf";
				return template.replace("{lang}", localization);
			}
		};
	}

	@Web @Provides DataVersionLoader provideWebDataVersionLoader(@Web DecoWSVersionLoader.Configuration webConfiguration, WebClient webClient) {
		// A non-blank manifest URL selects the manifest-based loader. A blank or whitespace-only
		// value falls back to the per-language version control loader with the web URL template.
		String remoteData = this.appContext.getString(R.string.wafaDataManifestURL);
		if (remoteData != null && remoteData.trim().length() > 0) {
			Uri url = Uri.parse(remoteData);
			return new WafaVersionLoader(dataLocalizations(), url, webClient);
		} else {
			return new DecoWSVersionLoader(dataLocalizations(), webConfiguration, webClient);
		}
	}

	@Web @Provides DataUpdateController provideWebUpdateController(
			@Web DataVersionLoader webDataLoader,
			ColourDataRepository colourDataRepository,
			ProductRepository productRepository,
			@ProductFilters.ProductWizard ProductFiltersRepository productWizardRepository,
			@ProductFilters.SurfaceWizard ProductFiltersRepository surfaceWizardRepository,
			DataVersionRepository dataVersionRepository,
			MainThreadBus mainThreadBus,
			WebClient webClient,
			ProductParser productParser,
			VimeoVideoRepository vimeoVideoRepository) {
		// Identical to the local controller except for the loader, so the @Web and @Local
		// qualifiers decide whether updates come from remote or bundled data.
		return new DataUpdateController(webDataLoader, colourDataRepository, productRepository, productWizardRepository, surfaceWizardRepository,
				dataVersionRepository, mainThreadBus, webClient, productParser, vimeoVideoRepository);
	}

	@Local @Provides DecoWSVersionLoader.Configuration provideLocalDataLoaderConfiguration() {
		return new DecoWSVersionLoader.Configuration() {
			@Override
			public String getVersionControlURLForLanguage(String localization) {
				// This file-name template does not rewrite "zh-Hant", unlike the web template. For
				// example, "en" gives "version_control-en.json".
				String template = "version_control-{lang}.json";
				return template.replace("{lang}", localization);
			}
		};
	}

	@Local @Provides DataVersionLoader provideLocalDataVersionLoader(@Local DecoWSVersionLoader.Configuration localConfiguration, WebClient webClient) {
		// Mirrors the web loader choice, so local and remote data always use the same loader kind.
		String remoteData = this.appContext.getString(R.string.wafaDataManifestURL);
		if (remoteData != null && remoteData.trim().length() > 0) {
			Uri remoteUrl = Uri.parse(remoteData);
			// Only the last path segment of the remote manifest URL is kept, as a relative Uri.
			// The loader therefore looks for a bundled file with the same name. For example, a
			// manifest URL ending in "/data/manifest.json" becomes "manifest.json".
			Uri localUrl = Uri.parse(remoteUrl.getLastPathSegment());
			return new WafaVersionLoader(dataLocalizations(), localUrl, webClient);
		} else {
			return new DecoWSVersionLoader(dataLocalizations(), localConfiguration, webClient);
		}
	}

	@Local @Provides DataUpdateController provideLocalUpdateController(
			@Local DataVersionLoader localDataLoader,
			ColourDataRepository colourDataRepository,
			ProductRepository productRepository,
			@ProductFilters.ProductWizard ProductFiltersRepository productWizardRepository,
			@ProductFilters.SurfaceWizard ProductFiltersRepository surfaceWizardRepository,
			DataVersionRepository dataVersionRepository,
			MainThreadBus mainThreadBus,
			WebClient webClient,
			ProductParser productParser,
			VimeoVideoRepository vimeoVideoRepository) {
		return new DataUpdateController(localDataLoader, colourDataRepository, productRepository, productWizardRepository,
				surfaceWizardRepository, dataVersionRepository, mainThreadBus, webClient, productParser, vimeoVideoRepository);
	}

	@Provides @Singleton CookieJar provideCookieJar() {
		return new CookieJar(this.appContext);
	}

	@Provides AndroidHttpClient provideAndroidHttpClient() {
		// Not a singleton, so each injection creates a separate client with this user agent, and
		// the class that receives it owns it.
		return AndroidHttpClient.newInstance("Cooper");
	}
	
	@Provides @Named("Default") SharedPreferences provideDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this.appContext);
	}
	
	/**
	 * Holds the stored data version entries. The MAT tracker provider scans its keys to learn
	 * whether product data has been stored.
	 */
	@Provides @Named("DataVersions") SharedPreferences provideDataVersionsSharedPreferences() {
		return this.appContext.getSharedPreferences("DataVersions", Context.MODE_PRIVATE);
	}
	
	@Provides NumberFormat provideCurrencyFormatter() {
		// Number style and symbol placement follow the device's default locale, but the currency
		// is always fixed to GBP. A new formatter is built for every injection.
		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		formatter.setCurrency(Currency.getInstance("GBP"));
		return formatter;
	}

	@Provides @Singleton ShoppingBasket provideShoppingBasket(PriceRepository priceRepository, NumberFormat currencyFormatter, ColourDataRepository colourDataRepository) {
		// Each deliveryOptions entry is a "|"-separated string. The escape is needed because split
		// takes a regular expression, in which a bare "|" would split between every character.
		// Fields go in order to CODE, NAME and CAPPED. For example, "A|B|C" gives CODE=A, NAME=B,
		// CAPPED=C. Fields after the third are ignored, and an entry with fewer than three fields
		// throws ArrayIndexOutOfBoundsException.
		ArrayList<HashMap<ShoppingBasket.DeliveryOptionKey,String>> deliveryOptions = Lists.newArrayList();
		String[] deliveryOptionCsvsArray = this.appContext.getResources().getStringArray(R.array.deliveryOptions);
		for (String deliveryOptionCsv : deliveryOptionCsvsArray) {
			String[] deliveryOptionComponentsArray = deliveryOptionCsv.split("\\|");
			HashMap<ShoppingBasket.DeliveryOptionKey, String> deliveryOptionMap = Maps.newHashMap();
			deliveryOptionMap.put(ShoppingBasket.DeliveryOptionKey.CODE, deliveryOptionComponentsArray[0]);
			deliveryOptionMap.put(ShoppingBasket.DeliveryOptionKey.NAME, deliveryOptionComponentsArray[1]);
			deliveryOptionMap.put(ShoppingBasket.DeliveryOptionKey.CAPPED, deliveryOptionComponentsArray[2]);
			deliveryOptions.add(deliveryOptionMap);
		}
		// The basket receives its own private "ShoppingBasket" preferences file. As a singleton,
		// every screen shares the same basket instance.
		return new ShoppingBasket(
				priceRepository,
				this.appContext.getString(R.string.alert_message_delivery_info),
				currencyFormatter,
				deliveryOptions,
				this.appContext.getSharedPreferences("ShoppingBasket", Context.MODE_PRIVATE),
				colourDataRepository
		);
	}
	@Provides PaintCalculator.UnitType provideUnitType(){
		// Metric is the default. Only the value "imperial", in any letter case, switches to
		// imperial units.
		PaintCalculator.UnitType unitType = PaintCalculator.UnitType.METRIC;
		String measurementUnits = this.appContext.getResources().getString(R.string.paintCalculatorMeasurementUnits);
		if (measurementUnits.equalsIgnoreCase("imperial"))
			unitType = PaintCalculator.UnitType.IMPERIAL;
		return unitType;
	}
	
	@Provides @Singleton PaintCalculator providePaintCalculator(PaintCalculator.UnitType units) {
		// Both values must parse as doubles. Otherwise Double.parseDouble throws
		// NumberFormatException the first time the singleton is requested.
		String coverageRate = this.appContext.getResources().getString(R.string.paintCalculatorCoverageRate);
		String volumeQuantityFactor = this.appContext.getResources().getString(R.string.paintCalculatorVolumeQuantityFactor);
		return new PaintCalculator(units, Double.parseDouble(coverageRate), Double.parseDouble(volumeQuantityFactor));
	}
	
	@Provides @Singleton ProductRangeSpinnerAdapter.Factory provideProductRangeSpinnerAdapterFactory(DataLocalization dataLocalization) {
		String[] productRanges = this.appContext.getResources().getStringArray(R.array.storeLocatorProductRanges);
		return new ProductRangeSpinnerAdapter.Factory(dataLocalization, productRanges);
	}
	
	@Provides @Named("NewsFeedURL") URL provideNewsFeedURL() {
		try {
			// A malformed configured URL is rethrown unchecked, so it fails at injection and is
			// not returned as null.
			return new URL(this.appContext.getString(R.string.newsFeedURL));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Provides @Named("VideoFeedURL") String provideVideoFeedURL() {
		return this.appContext.getString(R.string.videoFeedURL);
	}
	
	@Provides @Named("BarcodeServiceURLTemplate") String provideBarcodeServiceURLTemplate() {
		return this.appContext.getString(R.string.barcodeServiceURL);
	}

	@Provides @Singleton SessionHandler provideSessionManager(@Threading.MainThread Executor executor, WebClient webClient) {
		// A real session manager for the configured domain is built only when login is supported.
		// Otherwise the shared SessionManager.NULL handler is returned, so callers never get null.
		if (this.isLoginSupported(this.appContext)) {
			String domain = this.appContext.getString(R.string.serviceBaseDomain);
			return new SessionManager(domain, this.appContext, executor, webClient);
		} else {
			return SessionManager.NULL;
		}
	}

	private boolean isLoginSupported(Context context) {
		// Login counts as supported exactly when the tab order array contains the entry
		// "PROJECTS", matched case-sensitively.
		List<String> menuOrder = Arrays.asList(context.getResources().getStringArray(R.array.globalTabOrder));
		if (menuOrder.contains("PROJECTS")) {
			return true;
		} else {
			return false;
		}
	}
	
	@Provides InterfaceStyle provideInterfaceStyle() {
		return InterfaceStyle.from(this.appContext);
	}
	
	@Provides ProductBarcodeService provideBarcodeService(
			Provider<WebserviceProductBarcodeService> webserviceProductBarcodeService,
			Provider<LocalProductBarcodeService> localProductBarcodeService,
			@Named("BarcodeServiceURLTemplate") String urlTemplate
			) {
		// The value "product-feed", in any letter case, selects the local lookup. Any other value,
		// taken as the web service URL template, selects the web service.
		if (urlTemplate.equalsIgnoreCase("product-feed")) {
			return localProductBarcodeService.get();
		} else {
			return webserviceProductBarcodeService.get();
		}
	}
	
	/**
	 * One shared instance for the whole graph, so every class that injects the device talks to the
	 * same connection object.
	 */
	@Provides @Singleton CapsureBluetoothDevice provideCapsureBluetoothDevice() {
		return new CapsureBluetoothDevice();
	}

	@Provides @Named("productCodeMap") ImmutableMap<String, String> provideProductCodeMap() {
		// Two specific package names each get a fixed table of code strings mapped to identifier
		// strings. Every other package gets an empty map.
		if  (this.appContext.getPackageName().equals("com.norsazo.letscolourGliddenEN")){
			// ImmutableMap.Builder.build throws IllegalArgumentException if any key is repeated,
			// so each code must appear only once.
			return new ImmutableMap.Builder<String, String>()
				.put("72XXG", "632b2803-13d7-4cb3-8253-9f9b010dfb0d")
				.put("PF70XXN", "3ce3bc24-e9f3-48ed-85f0-9f7500e25239")
				.put("SP29XX", "ee2ea745-0963-4046-9bf0-9f9501016423")
				.put("SPN40XX", "dc57fbd7-8bfc-4e9f-bfed-9f9600972845")
				.put("CLN30XX", "0433ab06-0399-4c5a-ab5d-9f95010693ec")
				.put("GLN90XX", "2eb9a5ee-fdb7-46f1-90a2-9f7500f9d2e2")
				.put("1250", "d222474f-2f69-4f4b-996f-9f7500b2be1e")
				.put("SP39XX", "df3f1e76-8846-4a6b-bb99-9f9501039da2")
				.put("MSL71XX", "53f712ed-c2b1-4835-9b69-9f75010643d6")
				.put("2250", "ecfeba57-f569-445a-ae87-9f6b00bf676e")
				.put("DX50XXN", "ed64f049-7e73-41ba-bf91-9f95010a36cd")
				.put("94XXG", "d08bac86-7a6b-4ca6-9480-9f9b010b39eb")
				.put("74XXG", "a0d6b865-da82-4b36-963f-9f9b00fd27da")
				.put("AF1270N", "bb73e076-e0b6-4a17-b119-9f7500b4ce69")
				.put("SP36XX", "e13a1ca2-7357-4e17-85a8-9f95010009f4")
				.put("SP11XX", "fafbc99c-9a59-41d4-b3aa-9f9600a2b33e")
				.put("90XXG", "513a8b50-9b06-4279-becf-9f9b0110397e")
				.put("SPN50XX", "0da8db04-94a6-4d5c-8373-9f9600e86db6")
				.put("GL1050", "484a97f0-9315-433f-9bb1-9f7500bbf68e")
				.put("GC1070", "7863c7ba-9ed8-4680-9211-9f7500b67aad")
				.put("1452", "120edb76-ce09-43be-bfdb-9f6b00cfb446")
				.put("GLD30XX", "36425cc9-66b7-4548-9bcc-9fb401054bcc")
				.put("SPN60XX", "65d25ca1-3063-450b-949c-9f9600e5ebe9")
				.put("DX60XXN", "54910aa9-b200-4fac-a2ef-9f9500eee5bb")
				.put("DX40XXN", "2b7b2bf7-e791-45c7-ac0e-9f96009e285b")
				.put("SPN70XX", "198de526-1df0-4421-86fb-9f96008abbbd")
				.put("GL2251-0110", "f236c241-484f-4dbd-97fe-9f6b00bbb774")
				.put("GCN3070", "fd7893fa-3cf3-48d1-8bcd-9f7500b8352f")
				.put("GLD10XX", "6d8254af-d38f-4e67-8bd6-9fb401038324")
				.put("GL3250", "3eb6b5ef-250f-42ec-a8b4-9f7500dd119a")
				.put("GL69XX", "b5549504-b42a-4792-b8fe-9f7500ea0086")
				.put("1030U", "6156973c-77b5-4f8d-8ad2-9f9b0114e644")
				.put("MSL7500", "46ed6b5d-af70-4b03-8486-9f75010c2f51")
				.put("AF30XXN", "b442fb38-87c5-44c5-bd7a-9f7500aba045")
				.put("PF80XX", "ca013c9c-31cf-43df-b8da-9f7500e46b8f")
				.put("AF14XXN", "b616ea7c-13a6-4bfd-bda5-9f7500aa0e19")
				.put("GL68XX", "77a25787-ff79-4cf5-b5a2-9f7500e83ef3")
				.put("CLN20XX", "313dd24c-804a-4b03-afbc-9f9500f3c425")
				.put("920", "dcb3dcc1-4e0e-4241-ba80-9f7500dfd5e1")
				.put("MSL7300", "f1ffcb38-075c-4ec2-aa67-9f75010a8180")
				.put("92XXG", "b8649f20-872b-468b-aa1c-9f9b0106540d")
				.put("GLD20XX", "9d5ed8c3-6105-42b9-acbe-9fb401015e3c")
				.put("SPN30XX", "e049a409-14c0-41d6-93f8-9f9600e41318")
				.put("GT 4011", "3558c0ac-fea1-443f-a69c-9f9600ad14fd")
				.put("2071T", "950df26b-3cc4-42fa-b37c-9f9b0119224a")
				.put("SV37XX", "4074a8e5-c3a9-4bdc-8ee6-9f9600a03016")
				.put("MSL7200", "3fc54f7e-97a2-4033-a747-9f7501078275")
				.put("70XXG", "8f68e6a6-7666-4c77-b183-9f9b00fa67e9")
				.put("31XXF", "860d0868-d1f1-465b-87dd-9f9500f613d0")
				.put("SPN10XX", "7323b2cc-379a-48f9-a583-9f9600930d5e")
				.put("GL64XX", "2d60cdd7-d718-4a7a-b438-9f7500f8867e")
				.put("1251", "6b1b64a1-4454-4faa-96fa-9f6b00e7520a")
				.put("SV48XX", "88a01f02-5ab9-4672-a227-9f9500fd5e0e")
				.put("GL30X", "4d764845-f023-490f-827f-9f7500ff184f")
				.put("SV34XX", "6581cd3a-3295-4d27-b4ad-9f9600a65e40")
				.put("SPN20XX", "b74149fe-b3a4-4b3b-ba68-9f9600e24006")
				.put("GL62XX", "ce5df347-2d08-455c-a3ba-9f7500f50c30")
				.put("GL61XX", "61c650ab-386a-4163-a424-9f7500e63269")
				.put("AF12XXN", "812c5f4f-b6ea-4e27-a48a-9f7500a87f92")
				.put("GL3210-200", "1b51a619-116c-4d19-9c3c-9f7500c007b4")
				.put("1456", "51ac1b68-deed-46fb-ade5-9f6b00ce7cdd")
				.put("GL71XX", "4510edea-c622-4b2c-a8f9-9f7500ebb015")
				.put("GL60XX", "d9ac77aa-5ca8-4dfa-a11e-9f7500f2a22c")
				.put("SPN80XX", "fa0c8e96-48da-4381-ad52-9f9600952bba")
				.put("SV3470", "215972bc-fef1-4aef-9ef5-9f9600a9fe4f")
				.put("AF33XXN", "85d6c033-9085-44cd-8e1b-9f7500ad188c")
				.put("2456", "b5b0abeb-10d0-4cef-a36c-9f6b00c12111")
				.build();
		} else if (this.appContext.getPackageName().equals("com.norsazo.letscolourCoralPT")) {
			// Same shape as the table above, keyed by this package's own codes.
			return new ImmutableMap.Builder<String, String>()
				.put("DCF", "8be20a90-cfd4-46c8-b441-a0b000e31c4a")
				.put("DCS", "0336997e-b605-42a0-b62f-a0b000e8ef9c")
				.put("DAA", "6002653a-abe5-48e1-8507-a0b000ea2cf3")
				.put("SL", "745e01c4-7ee5-4d59-ba0d-a0b000eb8ac6")
				.put("BP", "d138205d-0007-4fc2-b9ea-a0bd00c74b39")
				.put("RM", "70e5b35d-12f9-4ce4-8aea-a0b000ec1d13")
				.put("SC", "12ef8139-4819-4182-bd54-a0b000ed16d0")
				.put("TR", "c2ece312-04cb-4327-8d0e-a0b000ee4133")
				.put("TE", "19f5b1e2-56d6-4ab4-9301-a0b000eec266")
				.put("TD", "0cb28015-4b43-4dbf-a46a-a0b000efa516")
				.put("CTAB", "e2618bfa-f808-4d1f-b2b1-a0b000f01f0d")
				.put("CTA", "91ee53f7-17f6-4760-804a-a0b000f08f89")
				.put("CZOB", "b7312e39-a7c6-4abb-b61f-a0b000f101eb")
				.put("CZOA", "d448aefd-9ed7-4138-967e-a0b000f1681c")
				.build();
		} else {
			// Callers can rely on getting a map, never null, and must handle it having no entries.
			return ImmutableMap.of();
		}
	}

	/**
	 * SET_VALUES contributions are merged into a single Set<ConversionTracker>. Returning an empty
	 * set keeps an unconfigured tracker out of that set. The value is trimmed, so a
	 * whitespace-only id counts as unset.
	 */
	@Provides(type = Provides.Type.SET_VALUES) @Singleton Set<ConversionTracker> provideFacebookConversionTracker() {
		String token = this.appContext.getString(R.string.facebookAppId).trim();
		if (token.length() > 0) {
			try {
				return ImmutableSet.<ConversionTracker>of(new FacebookConversionTracker(token));
			}
			catch (NoClassDefFoundError e) {
				throw new RuntimeException("The FacebookSDK classes couldn't be found. This probably means the facebookAppId is set in the configuration, but the FacebookSDK project isn't included in the localisation's referenced Android libraries.", e);
			}
		} else {
			return ImmutableSet.<ConversionTracker>of();
		}
	}

	@Provides(type = Provides.Type.SET_VALUES) @Singleton Set<ConversionTracker> provideMATConversionTracker(
		@Threading.Network Lazy<Executor> networkExecutor,
		@Named("DataVersions") Lazy<SharedPreferences> dataVersions
	) {
		String advertiserId = this.appContext.getString(R.string.MATAdvertiserId).trim();
		String conversionKey = this.appContext.getString(R.string.MATConversionKey).trim();
		// The tracker is added only when the advertiser id and the conversion key are both
		// non-blank. If either one is missing, the result is an empty set.
		if (advertiserId.length() > 0 && conversionKey.length() > 0) {
			try {
				boolean hasProductData = false;
				// The flag becomes true if any stored key starts with "Products-", even when other
				// keys do not match. An empty preferences file leaves it false.
				for (String key : dataVersions.get().getAll().keySet()) {
					// The product data's versions are kept per language, as "Products-<lang>-Version".
					hasProductData |= key.startsWith("Products-");
				}
				return ImmutableSet.<ConversionTracker>of(new MATConversionTracker(networkExecutor.get(), hasProductData, advertiserId, conversionKey));
			}
			catch (NoClassDefFoundError e) {
				throw new RuntimeException("The MobileAppTracker classes couldn't be found. This probably means the MATAdvertiserId is set in the configuration, but the MobileAppTracker project isn't included in the localisation's referenced Android libraries.", e);
			}
		} else {
			return ImmutableSet.<ConversionTracker>of();
		}
	}

	@Provides(type = Provides.Type.SET_VALUES) @Singleton Set<ConversionTracker> provideInstallTrackerConversionTracker() {
		String appKey = this.appContext.getString(R.string.installTrackerAppKey).trim();
		// Follows the same pattern as the other trackers: a non-blank key adds one tracker, a
		// blank key adds nothing, and a missing library becomes a descriptive RuntimeException.
		if (appKey.length() > 0) {
			try {
				return ImmutableSet.<ConversionTracker>of(new InstallTrackerConversionTracker(appKey));
			}
			catch (NoClassDefFoundError e) {
				throw new RuntimeException("The InstallTracker classes couldn't be found. This probably means the InstallTrackerAppKey is set in the configuration, but the InstallTracker jar isn't included in the localisation's referenced Android libraries.", e);
			}
		} else {
			return ImmutableSet.<ConversionTracker>of();
		}
	}

	@Provides @Named("StockistLocatorServiceURL") String provideStockistLocatorServiceURL() {
		// Trimmed, because the endpoint provider uses this value directly as the URL authority.
		return this.appContext.getString(R.string.stockistLocatorServiceURL).trim();
	}

    /**
     * Qualifier that separates the store locator Endpoint and RestAdapter from any other bindings
     * of those types. Runtime retention lets the injector read it.
     */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface StoreLocator {
    }

    @Provides @Singleton @StoreLocator Endpoint provideStockistLocatorServiceEndpoint(@Named("StockistLocatorServiceURL") String host) {
		// The value is treated as a bare host. The built URL is that host behind the https scheme,
		// with no path, so a configured value that already has a scheme or a path is not valid
		// here.
		String url = new Uri.Builder().scheme("https").authority(host).build().toString();
		return Endpoints.newFixedEndpoint(url);
    }

    /**
     * Static, and takes the Context as a parameter, so it does not depend on a module instance.
     * The cache lives in an "http" folder under the app's internal cache directory and is capped
     * at DISK_CACHE_SIZE. No cookie handler is set here.
     */
    static OkHttpClient createOkHttpClient(Context appContext) {
		OkHttpClient client = new OkHttpClient();

		File cacheDir = new File(appContext.getCacheDir(), "http");
		Cache cache = new Cache(cacheDir, DISK_CACHE_SIZE);
		client.setCache(cache);

		return client;
	}

    @Provides @Singleton OkHttpClient provideOkHttpClient(WebKitCookieHandler webKitCookieHandler) {
    	OkHttpClient client = createOkHttpClient(this.appContext);
	    // Adds the cookie handler to the cached client, so requests through this singleton send
	    // and store cookies via WebKitCookieHandler.
	    client.setCookieHandler(webKitCookieHandler);
    	return client;
    }

	@Provides @Singleton Client provideClient(OkHttpClient client) {
		// Wraps the single OkHttpClient so that Retrofit's requests share its cache and cookie
		// handler.
		return new OkClient(client);
	}

	/**
	 * Combines the shared client with the fixed https endpoint. This is the RestAdapter given to
	 * one of the stockist locator implementations.
	 */
	@Provides @Singleton @StoreLocator RestAdapter provideStoreLocatorRestAdapter(Client client, @StoreLocator Endpoint endpoint) {
		return new RestAdapter.Builder()
				.setClient(client)
				.setEndpoint(endpoint)
				.build();
	}

	/**
	 * Hands out the same singleton MainThreadBus wherever a plain Bus is injected, so both types
	 * post to one bus.
	 */
	@Provides Bus provideBus(MainThreadBus bus) {
		return bus;
	}
}
