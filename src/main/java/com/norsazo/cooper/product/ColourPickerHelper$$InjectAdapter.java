/*
 * Supplies ColourPickerHelper instances to Dagger's object graph. attach asks the Linker for the
 * three constructor dependencies by key string, getDependencies reports them so the graph can link
 * and validate them, and get builds a helper from their current values. attach must run before get
 * or getDependencies, because until then the binding fields are null.
 */
package com.norsazo.cooper.product;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.colour.collection.CollectionsRepository;
import com.norsazo.product.ProductRepository;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger InjectAdapter.
 */
public final class ColourPickerHelper$$InjectAdapter extends Binding<ColourPickerHelper> {
  private Binding<ProductRepository> productRepository;
  private Binding<ColourDataRepository> colourRepository;
  private Binding<Lazy<CollectionsRepository>> collectionsRepository;

  public ColourPickerHelper$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, and get builds a new helper on every
    // call.
    super("com.norsazo.cooper.product.ColourPickerHelper", "members/com.norsazo.cooper.product.ColourPickerHelper", false, ColourPickerHelper.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    productRepository = (Binding<ProductRepository>) linker.requestBinding("com.norsazo.product.ProductRepository", ColourPickerHelper.class, getClass().getClassLoader());
    colourRepository = (Binding<ColourDataRepository>) linker.requestBinding("com.norsazo.colour.ColourDataRepository", ColourPickerHelper.class, getClass().getClassLoader());
    // The key wraps the repository in dagger.Lazy, so the helper receives a deferred handle rather
    // than a built CollectionsRepository.
    collectionsRepository = (Binding<Lazy<CollectionsRepository>>) linker.requestBinding("dagger.Lazy<com.norsazo.colour.collection.CollectionsRepository>", ColourPickerHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled; injectMembersBindings stays empty because the helper gets
    // everything through its constructor.
    getBindings.add(productRepository);
    getBindings.add(colourRepository);
    getBindings.add(collectionsRepository);
  }

  @Override
  public ColourPickerHelper get() {
    // Argument order must match the constructor's parameter order.
    return new ColourPickerHelper(productRepository.get(), colourRepository.get(), collectionsRepository.get());
  }

}
