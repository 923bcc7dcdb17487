/*
 * Registers CooperModule's two @Provides methods with Dagger 1's graph: getBindings adds one
 * ProvidesBinding per method, under the key the graph resolves it by. The orderable-items binding
 * must be attached by the linker before get is called, because attach fills the two dependency
 * bindings that get reads. The inject keys are built at construction from the module's own @Module
 * annotation.
 */
package com.norsazo.cooper;

import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.commerce.LocalBasketRepository;
import com.norsazo.cooper.ordertesters.ShoppingBasket;
import com.norsazo.product.Product;

import dagger.Module;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.List;
import java.util.Set;

/**
 * Adapter for CooperModule (Dagger 1 loads no module without one). Its injects are read from the
 * module's annotation, so a class injects itself once it is named there.
 */
public final class CooperModule$$ModuleAdapter extends ModuleAdapter<CooperModule> {
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  /**
   * Keys are the qualifier annotation, a slash, then the type, so this named List binding is kept
   * apart from any unqualified List binding.
   */
  private static final String SEARCHABLE_PRODUCT_ATTRIBUTES = "@javax.inject.Named(value=SearchableProductAttributes)/java.util.List<com.norsazo.product.Product$Attribute>";
  private static final String ORDERABLE_ITEMS = "com.norsazo.cooper.base.BaseActivity$OrderableItemsContainer";
  private static final String MODULE = "com.norsazo.cooper.CooperModule";

  public CooperModule$$ModuleAdapter() {
    // complete = false and library = true, as the module declares.
    super(CooperModule.class, injects(), STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  /**
   * Dagger 1 keys members injection as "members/" plus the class name; for example, HomeActivity
   * gives "members/com.norsazo.cooper.HomeActivity".
   */
  private static String[] injects() {
    Class<?>[] types = CooperModule.class.getAnnotation(Module.class).injects();
    String[] keys = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      keys[i] = "members/" + types[i].getName();
    }
    return keys;
  }

  @Override
  public void getBindings(BindingsGroup map, CooperModule module) {
    map.contributeProvidesBinding(SEARCHABLE_PRODUCT_ATTRIBUTES, new ProvideSearchableProductAttributesProvidesAdapter(module));
    map.contributeProvidesBinding(ORDERABLE_ITEMS, new ProvideOrderableItemsProvidesAdapter(module));
  }

  public static final class ProvideSearchableProductAttributesProvidesAdapter extends ProvidesBinding<List<Product.Attribute>> {
    private final CooperModule module;

    public ProvideSearchableProductAttributesProvidesAdapter(CooperModule module) {
      super(SEARCHABLE_PRODUCT_ATTRIBUTES, false, MODULE, "provideSearchableProductAttributes");
      this.module = module;
      // Matches library = true on the module, so the graph does not report this binding as unused.
      setLibrary(true);
    }

    @Override
    public List<Product.Attribute> get() {
      return module.provideSearchableProductAttributes();
    }
  }

  public static final class ProvideOrderableItemsProvidesAdapter extends ProvidesBinding<BaseActivity.OrderableItemsContainer> {
    private final CooperModule module;
    private Binding<ShoppingBasket> basket;
    private Binding<LocalBasketRepository> shopBasket;

    public ProvideOrderableItemsProvidesAdapter(CooperModule module) {
      super(ORDERABLE_ITEMS, false, MODULE, "provideOrderableItems");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Both bindings are resolved through the linker when the graph links; until attach runs,
      // basket and shopBasket are null and get cannot be used.
      basket = (Binding<ShoppingBasket>) linker.requestBinding("com.norsazo.cooper.ordertesters.ShoppingBasket", CooperModule.class, getClass().getClassLoader());
      shopBasket = (Binding<LocalBasketRepository>) linker.requestBinding("com.norsazo.cooper.commerce.LocalBasketRepository", CooperModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declaring both as dependencies makes the graph validate and link them along with this
      // binding.
      getBindings.add(basket);
      getBindings.add(shopBasket);
    }

    @Override
    public BaseActivity.OrderableItemsContainer get() {
      return module.provideOrderableItems(basket.get(), shopBasket.get());
    }
  }
}
