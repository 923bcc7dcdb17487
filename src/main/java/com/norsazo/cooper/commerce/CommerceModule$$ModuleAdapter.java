/*
 * Hands CommerceModule's five @Provides methods to a Dagger 1 graph as ProvidesBindings found by
 * the key strings below. For each binding the linker calls attach to look up the bindings of the
 * method's parameters, getDependencies to report them for the graph's checks, and get to call the
 * module method with their values. attach must come before get: it alone sets the dependency
 * fields, so get on an unattached binding would dereference null.
 */
package com.norsazo.cooper.commerce;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.commerce.account.AccountController;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.product.ProductRepository;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.text.NumberFormat;
import java.util.Set;

import retrofit.RestAdapter;
import retrofit.client.Client;

/**
 * Adapter for CommerceModule (Dagger 1 loads no module without one). Each binding key is the
 * qualifier's binary name and the provided type.
 */
public final class CommerceModule$$ModuleAdapter extends ModuleAdapter<CommerceModule> {
  /**
   * All three are empty: no injects entry points, static injections or included modules, so the
   * types the methods take but this module does not provide (Client, ProductRepository, Bus,
   * NumberFormat, CookieJar, ColourDataRepository, SkuService) have to come from other modules in
   * the graph.
   */
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  /**
   * Example: Account is nested in CommerceModule, hence the $ in its binary name, followed by
   * empty parentheses and a slash before the type; a request for plain retrofit.RestAdapter uses
   * another key and never reaches this binding.
   */
  private static final String ACCOUNT_REST_ADAPTER = "@com.norsazo.cooper.commerce.CommerceModule$Account()/retrofit.RestAdapter";
  /**
   * Unqualified keys are just the type's fully qualified name, so moving or renaming one of these
   * classes also needs its string changed here.
   */
  private static final String URI_FACTORY = "com.norsazo.cooper.commerce.UriFactory";
  private static final String ACCOUNT_CONTROLLER = "com.norsazo.cooper.commerce.account.AccountController";
  private static final String LOCAL_BASKET = "com.norsazo.cooper.commerce.LocalBasketRepository";
  private static final String ONLINE_BASKET = "com.norsazo.cooper.commerce.OnlineBasketController";
  private static final String MODULE = "com.norsazo.cooper.commerce.CommerceModule";

  /**
   * The fourth argument, overrides, is false, so another module binding one of these keys clashes
   * with it instead of replacing it.
   */
  public CommerceModule$$ModuleAdapter() {
    // complete = false and library = true, as the module declares.
    super(CommerceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  /**
   * Every binding keeps the module instance the graph passes here, so all five provider calls use
   * the same CommerceModule and its Context.
   */
  @Override
  public void getBindings(BindingsGroup map, CommerceModule module) {
    map.contributeProvidesBinding(ACCOUNT_REST_ADAPTER, new ProvideRestAdapterProvidesAdapter(module));
    map.contributeProvidesBinding(URI_FACTORY, new ProvideUriFactoryProvidesAdapter(module));
    map.contributeProvidesBinding(ACCOUNT_CONTROLLER, new ProvideAccountControllerProvidesAdapter(module));
    map.contributeProvidesBinding(LOCAL_BASKET, new ProvideLocalBasketRepositoryProvidesAdapter(module));
    map.contributeProvidesBinding(ONLINE_BASKET, new ProvideOnlineBasketControllerProvidesAdapter(module));
  }

  public static final class ProvideRestAdapterProvidesAdapter extends ProvidesBinding<RestAdapter> {
    private final CommerceModule module;
    private Binding<Client> client;

    public ProvideRestAdapterProvidesAdapter(CommerceModule module) {
      // true marks the binding singleton, matching @Singleton on the method, so the graph caches
      // the first get() and builds one RestAdapter; the last two arguments name the module class
      // and method the binding calls.
      super(ACCOUNT_REST_ADAPTER, true, MODULE, "provideRestAdapter");
      this.module = module;
      // As for the module, a library binding is not reported when nothing in the graph uses it.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Client is requested unqualified and has no provider in this module, so the HTTP client
      // bound elsewhere is the one the shop's RestAdapter sends through.
      client = (Binding<Client>) linker.requestBinding("retrofit.client.Client", CommerceModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists exactly what attach fetched; a binding left out here would escape the graph's
      // dependency checks while get still uses it.
      getBindings.add(client);
    }

    @Override
    public RestAdapter get() {
      return module.provideRestAdapter(client.get());
    }
  }

  public static final class ProvideUriFactoryProvidesAdapter extends ProvidesBinding<UriFactory> {
    private final CommerceModule module;

    public ProvideUriFactoryProvidesAdapter(CommerceModule module) {
      super(URI_FACTORY, true, MODULE, "provideUriFactory");
      this.module = module;
      setLibrary(true);
    }

    /**
     * No attach or getDependencies: provideUriFactory takes no parameters, so the base class's
     * versions, which request nothing, suffice.
     */
    @Override
    public UriFactory get() {
      return module.provideUriFactory();
    }
  }

  public static final class ProvideAccountControllerProvidesAdapter extends ProvidesBinding<AccountController> {
    private final CommerceModule module;
    private Binding<RestAdapter> restAdapter;
    private Binding<UriFactory> uriFactory;

    public ProvideAccountControllerProvidesAdapter(CommerceModule module) {
      super(ACCOUNT_CONTROLLER, true, MODULE, "provideAccountController");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // The qualified key gives the account controller the module's own account RestAdapter, not
      // some unqualified RestAdapter bound elsewhere.
      restAdapter = (Binding<RestAdapter>) linker.requestBinding(ACCOUNT_REST_ADAPTER, CommerceModule.class, getClass().getClassLoader());
      uriFactory = (Binding<UriFactory>) linker.requestBinding(URI_FACTORY, CommerceModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(restAdapter);
      getBindings.add(uriFactory);
    }

    @Override
    public AccountController get() {
      return module.provideAccountController(restAdapter.get(), uriFactory.get());
    }
  }

  public static final class ProvideLocalBasketRepositoryProvidesAdapter extends ProvidesBinding<LocalBasketRepository> {
    private final CommerceModule module;
    private Binding<ProductRepository> productRepository;
    private Binding<Bus> bus;
    private Binding<NumberFormat> currencyFormatter;

    public ProvideLocalBasketRepositoryProvidesAdapter(CommerceModule module) {
      super(LOCAL_BASKET, true, MODULE, "provideLocalBasketRepository");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      productRepository = (Binding<ProductRepository>) linker.requestBinding("com.norsazo.product.ProductRepository", CommerceModule.class, getClass().getClassLoader());
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CommerceModule.class, getClass().getClassLoader());
      currencyFormatter = (Binding<NumberFormat>) linker.requestBinding("java.text.NumberFormat", CommerceModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(productRepository);
      getBindings.add(bus);
      getBindings.add(currencyFormatter);
    }

    @Override
    public LocalBasketRepository get() {
      return module.provideLocalBasketRepository(productRepository.get(), bus.get(), currencyFormatter.get());
    }
  }

  public static final class ProvideOnlineBasketControllerProvidesAdapter extends ProvidesBinding<OnlineBasketController> {
    private final CommerceModule module;
    private Binding<AccountController> accountController;
    private Binding<LocalBasketRepository> localBasketRepository;
    private Binding<UriFactory> uriFactory;
    private Binding<RestAdapter> restAdapter;
    private Binding<CookieJar> cookieJar;
    private Binding<ProductRepository> productRepository;
    private Binding<ColourDataRepository> colourRepository;
    private Binding<SkuService> skuService;
    private Binding<Bus> bus;

    public ProvideOnlineBasketControllerProvidesAdapter(CommerceModule module) {
      super(ONLINE_BASKET, true, MODULE, "provideOnlineBasketController");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // One request per parameter of provideOnlineBasketController; four keys are this module's
      // own constants, so the controller shares the singleton account controller, local basket,
      // URI factory and account RestAdapter with the other bindings.
      accountController = (Binding<AccountController>) linker.requestBinding(ACCOUNT_CONTROLLER, CommerceModule.class, getClass().getClassLoader());
      localBasketRepository = (Binding<LocalBasketRepository>) linker.requestBinding(LOCAL_BASKET, CommerceModule.class, getClass().getClassLoader());
      uriFactory = (Binding<UriFactory>) linker.requestBinding(URI_FACTORY, CommerceModule.class, getClass().getClassLoader());
      restAdapter = (Binding<RestAdapter>) linker.requestBinding(ACCOUNT_REST_ADAPTER, CommerceModule.class, getClass().getClassLoader());
      cookieJar = (Binding<CookieJar>) linker.requestBinding("com.norsazo.cooper.infrastructure.network.CookieJar", CommerceModule.class, getClass().getClassLoader());
      productRepository = (Binding<ProductRepository>) linker.requestBinding("com.norsazo.product.ProductRepository", CommerceModule.class, getClass().getClassLoader());
      colourRepository = (Binding<ColourDataRepository>) linker.requestBinding("com.norsazo.colour.ColourDataRepository", CommerceModule.class, getClass().getClassLoader());
      skuService = (Binding<SkuService>) linker.requestBinding("com.norsazo.cooper.commerce.SkuService", CommerceModule.class, getClass().getClassLoader());
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CommerceModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Must stay in step with attach: each of the nine bindings requested there is added here
      // once.
      getBindings.add(accountController);
      getBindings.add(localBasketRepository);
      getBindings.add(uriFactory);
      getBindings.add(restAdapter);
      getBindings.add(cookieJar);
      getBindings.add(productRepository);
      getBindings.add(colourRepository);
      getBindings.add(skuService);
      getBindings.add(bus);
    }

    @Override
    public OnlineBasketController get() {
      // Arguments follow the provider method's parameter order; each get() on a singleton
      // dependency returns its one cached instance.
      return module.provideOnlineBasketController(accountController.get(), localBasketRepository.get(), uriFactory.get(),
          restAdapter.get(), cookieJar.get(), productRepository.get(), colourRepository.get(), skuService.get(), bus.get());
    }
  }
}
