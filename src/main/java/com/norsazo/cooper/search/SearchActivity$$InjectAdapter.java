/*
 * Dagger 1 binding that injects SearchActivity's fields. attach resolves one binding per
 * dependency by key, and getDependencies reports them all as member-injection dependencies for
 * graph checks. injectMembers assigns each field and then injects BaseActivity's members. attach
 * must run before injectMembers, because the binding fields stay null until the linker fills them.
 */
package com.norsazo.cooper.search;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.List;
import java.util.Set;

/**
 * A binding of members/com.norsazo.cooper.search.SearchActivity. Written out because the
 * reflective binding would key the @Named product attributes by the JVM's annotation text, which
 * differs from the module's key "@javax.inject.Named(value=SearchableProductAttributes)".
 */
@SuppressWarnings("unchecked")
public final class SearchActivity$$InjectAdapter extends Binding<SearchActivity> {

    private Binding<ColourDataRepository> colourRepo;
    private Binding<ProductRepository> productRepo;
    private Binding<SearchDataSource> searchDataSource;
    private Binding<DataLocalization> dataLocalization;
    private Binding<Bus> bus;
    private Binding<List<Product.Attribute>> searchableProductAttributes;
    private Binding<BaseActivity> supertype;

    public SearchActivity$$InjectAdapter() {
        // The provide key is null, so this binding only injects members and cannot construct a
        // SearchActivity; false means not a singleton.
        super(null, "members/com.norsazo.cooper.search.SearchActivity", false, SearchActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        ClassLoader loader = getClass().getClassLoader();
        colourRepo = (Binding<ColourDataRepository>) linker.requestBinding("com.norsazo.colour.ColourDataRepository", SearchActivity.class, loader);
        productRepo = (Binding<ProductRepository>) linker.requestBinding("com.norsazo.product.ProductRepository", SearchActivity.class, loader);
        searchDataSource = (Binding<SearchDataSource>) linker.requestBinding("com.norsazo.cooper.search.SearchDataSource", SearchActivity.class, loader);
        dataLocalization = (Binding<DataLocalization>) linker.requestBinding("com.norsazo.cooper.base.DataLocalization", SearchActivity.class, loader);
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SearchActivity.class, loader);
        // The key joins the qualifier text and the generic type with '/'. It must equal, character
        // for character, the key the providing module registers, or linking reports a missing
        // binding.
        searchableProductAttributes = (Binding<List<Product.Attribute>>) linker.requestBinding(
                "@javax.inject.Named(value=SearchableProductAttributes)/java.util.List<com.norsazo.product.Product$Attribute>",
                SearchActivity.class, loader);
        // mustHaveInjections is false here, so BaseActivity is accepted even if it has no injected
        // fields of its own.
        supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.norsazo.cooper.base.BaseActivity", SearchActivity.class, loader, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency is a member-injection one; the get set stays empty because nothing is
        // constructed.
        injectMembersBindings.add(colourRepo);
        injectMembersBindings.add(productRepo);
        injectMembersBindings.add(searchDataSource);
        injectMembersBindings.add(dataLocalization);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(searchableProductAttributes);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SearchActivity object) {
        object.colourRepo = colourRepo.get();
        object.productRepo = productRepo.get();
        object.searchDataSource = searchDataSource.get();
        object.dataLocalization = dataLocalization.get();
        object.bus = bus.get();
        object.searchableProductAttributes = searchableProductAttributes.get();
        // Superclass members are injected after this class's own fields.
        supertype.injectMembers(object);
    }
}
