/*
 * Registers SantaMariaModule's nine provider methods with Dagger 1's object graph, each as a
 * ProvidesBinding keyed by a qualifier-and-type string. getBindings hands one adapter per key to
 * the BindingsGroup. At link time each adapter with dependencies uses attach to request the keys
 * its provider method takes, getDependencies reports them, and get calls the module method with
 * their current values. Values flow from endpoint and interceptor into the RestAdapter, from that
 * plus site code, preferences and language into the two AccountController bindings, and from both
 * controllers into the AccountControllerFactory.
 */
package com.norsazo.cooper.santamaria;

import android.content.SharedPreferences;

import com.norsazo.cooper.account.AccountController;
import com.norsazo.cooper.account.AccountControllerFactory;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public final class SantaMariaModule$$ModuleAdapter extends ModuleAdapter<SantaMariaModule> {
  /**
   * No entry points, static injections or included modules are declared, so all three arrays stay
   * empty.
   */
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public SantaMariaModule$$ModuleAdapter() {
    // After the arrays come overrides=false, complete=false and library=true, matching the @Module
    // attributes on SantaMariaModule.
    super(SantaMariaModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override
  public void getBindings(BindingsGroup map, SantaMariaModule module) {
    // Each key is '@', the qualifier annotation's name with '()', a slash, then the bound type;
    // the unqualified factory on the last line uses the plain type name. The two AccountController
    // keys differ only in qualifier, Newsletter versus Scrapbook, and map to different adapters.
    map.contributeProvidesBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMaria()/retrofit.Endpoint", new ProvideAccountEndpointProvidesAdapter(module));
    map.contributeProvidesBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMaria()/retrofit.RequestInterceptor", new ProvideRequestInterceptorProvidesAdapter(module));
    map.contributeProvidesBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMaria()/retrofit.RestAdapter", new ProvideRestAdapterProvidesAdapter(module));
    map.contributeProvidesBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$Newsletter()/com.norsazo.cooper.account.AccountController", new ProvideAccountControllerProvidesAdapter(module));
    map.contributeProvidesBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$Scrapbook()/android.content.SharedPreferences", new ProvideScrapbookCredentialPreferencesProvidesAdapter(module));
    map.contributeProvidesBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMariaLanguage()/java.lang.String", new ProvideSantaMariaLanguageProvidesAdapter(module));
    map.contributeProvidesBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMariaSiteCode()/java.lang.String", new ProvideSiteCodeProvidesAdapter(module));
    map.contributeProvidesBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$Scrapbook()/com.norsazo.cooper.account.AccountController", new ProvideAccountControllerProvidesAdapter2(module));
    map.contributeProvidesBinding("com.norsazo.cooper.account.AccountControllerFactory", new ProvideAccountControllerRepositoryProvidesAdapter(module));
  }

  /**
   * Provides bindings to singletons.
   */
  public static final class ProvideAccountControllerRepositoryProvidesAdapter extends ProvidesBinding<AccountControllerFactory> {
    /**
     * Module instance whose provider method get delegates to; getBindings passes the same instance
     * to every adapter.
     */
    private final SantaMariaModule module;
    /**
     * Both controller bindings stay null until attach runs, so getDependencies and get rely on
     * linking having happened first.
     */
    private Binding<AccountController> newsletterAccountController;
    private Binding<AccountController> scrapbookAccountController;

    public ProvideAccountControllerRepositoryProvidesAdapter(SantaMariaModule module) {
      // The second argument, true, makes the binding a singleton, matching @Singleton on
      // provideAccountControllerRepository; the last two arguments name the provider method.
      super("com.norsazo.cooper.account.AccountControllerFactory", true, "com.norsazo.cooper.santamaria.SantaMariaModule", "provideAccountControllerRepository");
      this.module = module;
      // As a library binding it is not reported as unused when nothing in the graph requests it.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // These keys must equal the strings contributed in getBindings character for character, or
      // the Linker cannot resolve the request.
      newsletterAccountController = (Binding<AccountController>) linker.requestBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$Newsletter()/com.norsazo.cooper.account.AccountController", SantaMariaModule.class, getClass().getClassLoader());
      scrapbookAccountController = (Binding<AccountController>) linker.requestBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$Scrapbook()/com.norsazo.cooper.account.AccountController", SantaMariaModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting both bindings lets graph validation see the factory's dependency edges.
      getBindings.add(newsletterAccountController);
      getBindings.add(scrapbookAccountController);
    }

    @Override
    public AccountControllerFactory get() {
      // Both controller bindings are singletons, so every call passes the same two controller
      // instances to the module.
      return module.provideAccountControllerRepository(newsletterAccountController.get(), scrapbookAccountController.get());
    }
  }
  /**
   * Binds the Scrapbook controller to the four-argument provideAccountController overload; it
   * shares that method name with the Newsletter adapter, and the differing arguments select the
   * overload.
   */
  public static final class ProvideAccountControllerProvidesAdapter2 extends ProvidesBinding<AccountController> {
    private final SantaMariaModule module;
    private Binding<RestAdapter> restAdapter;
    private Binding<SharedPreferences> credentialPreferences;
    /**
     * Bound as Provider<String> rather than String, so the controller gets a handle it can call
     * later; the language binding is not a singleton, so each call re-runs
     * provideSantaMariaLanguage.
     */
    private Binding<Provider<String>> languageProvider;
    private Binding<String> siteCode;

    public ProvideAccountControllerProvidesAdapter2(SantaMariaModule module) {
      // true: the Scrapbook controller is a singleton, matching @Singleton on the four-argument
      // overload.
      super("@com.norsazo.cooper.santamaria.SantaMariaModule$Scrapbook()/com.norsazo.cooper.account.AccountController", true, "com.norsazo.cooper.santamaria.SantaMariaModule", "provideAccountController");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      restAdapter = (Binding<RestAdapter>) linker.requestBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMaria()/retrofit.RestAdapter", SantaMariaModule.class, getClass().getClassLoader());
      credentialPreferences = (Binding<SharedPreferences>) linker.requestBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$Scrapbook()/android.content.SharedPreferences", SantaMariaModule.class, getClass().getClassLoader());
      // Requesting the Provider-wrapped key makes the Linker hand out the plain language binding
      // lazily instead of one value fixed at injection time.
      languageProvider = (Binding<Provider<String>>) linker.requestBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMariaLanguage()/javax.inject.Provider<java.lang.String>", SantaMariaModule.class, getClass().getClassLoader());
      siteCode = (Binding<String>) linker.requestBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMariaSiteCode()/java.lang.String", SantaMariaModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(restAdapter);
      getBindings.add(credentialPreferences);
      getBindings.add(languageProvider);
      getBindings.add(siteCode);
    }

    @Override
    public AccountController get() {
      // Argument order must match the overload's parameters: adapter, preferences, language
      // provider, site code.
      return module.provideAccountController(restAdapter.get(), credentialPreferences.get(), languageProvider.get(), siteCode.get());
    }
  }
  /**
   * Not a singleton (second super argument false), so each get reads the site code string resource
   * again.
   */
  public static final class ProvideSiteCodeProvidesAdapter extends ProvidesBinding<String> {
    private final SantaMariaModule module;

    public ProvideSiteCodeProvidesAdapter(SantaMariaModule module) {
      super("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMariaSiteCode()/java.lang.String", false, "com.norsazo.cooper.santamaria.SantaMariaModule", "provideSiteCode");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public String get() {
      return module.provideSiteCode();
    }
  }
  /**
   * Also not a singleton: each get recomputes the language from the device locale at that moment.
   */
  public static final class ProvideSantaMariaLanguageProvidesAdapter extends ProvidesBinding<String> {
    private final SantaMariaModule module;

    public ProvideSantaMariaLanguageProvidesAdapter(SantaMariaModule module) {
      super("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMariaLanguage()/java.lang.String", false, "com.norsazo.cooper.santamaria.SantaMariaModule", "provideSantaMariaLanguage");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public String get() {
      return module.provideSantaMariaLanguage();
    }
  }
  /**
   * Not a singleton; every request for the Scrapbook preferences calls
   * provideScrapbookCredentialPreferences again.
   */
  public static final class ProvideScrapbookCredentialPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> {
    private final SantaMariaModule module;

    public ProvideScrapbookCredentialPreferencesProvidesAdapter(SantaMariaModule module) {
      super("@com.norsazo.cooper.santamaria.SantaMariaModule$Scrapbook()/android.content.SharedPreferences", false, "com.norsazo.cooper.santamaria.SantaMariaModule", "provideScrapbookCredentialPreferences");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public SharedPreferences get() {
      return module.provideScrapbookCredentialPreferences();
    }
  }
  /**
   * Newsletter controller binding; it needs only the RestAdapter and site code because the
   * two-argument overload obtains its preferences and language source inside the module itself.
   */
  public static final class ProvideAccountControllerProvidesAdapter extends ProvidesBinding<AccountController> {
    private final SantaMariaModule module;
    private Binding<RestAdapter> restAdapter;
    private Binding<String> siteCode;

    public ProvideAccountControllerProvidesAdapter(SantaMariaModule module) {
      super("@com.norsazo.cooper.santamaria.SantaMariaModule$Newsletter()/com.norsazo.cooper.account.AccountController", true, "com.norsazo.cooper.santamaria.SantaMariaModule", "provideAccountController");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      restAdapter = (Binding<RestAdapter>) linker.requestBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMaria()/retrofit.RestAdapter", SantaMariaModule.class, getClass().getClassLoader());
      siteCode = (Binding<String>) linker.requestBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMariaSiteCode()/java.lang.String", SantaMariaModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(restAdapter);
      getBindings.add(siteCode);
    }

    @Override
    public AccountController get() {
      // Two arguments select the Newsletter overload rather than the four-argument Scrapbook one.
      return module.provideAccountController(restAdapter.get(), siteCode.get());
    }
  }
  /**
   * Singleton RestAdapter, so both controller bindings receive the same adapter instance.
   */
  public static final class ProvideRestAdapterProvidesAdapter extends ProvidesBinding<RestAdapter> {
    private final SantaMariaModule module;
    private Binding<Endpoint> endpoint;
    private Binding<RequestInterceptor> requestInterceptor;

    public ProvideRestAdapterProvidesAdapter(SantaMariaModule module) {
      super("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMaria()/retrofit.RestAdapter", true, "com.norsazo.cooper.santamaria.SantaMariaModule", "provideRestAdapter");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      endpoint = (Binding<Endpoint>) linker.requestBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMaria()/retrofit.Endpoint", SantaMariaModule.class, getClass().getClassLoader());
      // Endpoint and interceptor are both SantaMaria-qualified; an unqualified key would not match
      // what getBindings contributed.
      requestInterceptor = (Binding<RequestInterceptor>) linker.requestBinding("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMaria()/retrofit.RequestInterceptor", SantaMariaModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(endpoint);
      getBindings.add(requestInterceptor);
    }

    @Override
    public RestAdapter get() {
      // Endpoint and interceptor are singletons, so the module builds the adapter from the same
      // pair each time.
      return module.provideRestAdapter(endpoint.get(), requestInterceptor.get());
    }
  }
  public static final class ProvideRequestInterceptorProvidesAdapter extends ProvidesBinding<RequestInterceptor> {
    private final SantaMariaModule module;

    public ProvideRequestInterceptorProvidesAdapter(SantaMariaModule module) {
      // Singleton: one interceptor object, though it still reads the key on each request.
      super("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMaria()/retrofit.RequestInterceptor", true, "com.norsazo.cooper.santamaria.SantaMariaModule", "provideRequestInterceptor");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public RequestInterceptor get() {
      return module.provideRequestInterceptor();
    }
  }
  public static final class ProvideAccountEndpointProvidesAdapter extends ProvidesBinding<Endpoint> {
    private final SantaMariaModule module;

    public ProvideAccountEndpointProvidesAdapter(SantaMariaModule module) {
      // Singleton, so the base URL resource is read only for the first value.
      super("@com.norsazo.cooper.santamaria.SantaMariaModule$SantaMaria()/retrofit.Endpoint", true, "com.norsazo.cooper.santamaria.SantaMariaModule", "provideAccountEndpoint");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Endpoint get() {
      return module.provideAccountEndpoint();
    }
  }
}
