/*
 * Dagger binding for StockistPreferences. attach looks up the Default-named SharedPreferences
 * binding and the Resources binding by their string keys, and getDependencies reports both. get
 * builds a new instance from them on each call, because the false passed to super marks this
 * binding as not a singleton.
 */
package com.norsazo.cooper.stockist;

import android.content.SharedPreferences;
import android.content.res.Resources;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code StockistPreferences}. Written out because the reflective binding would
 * key the @Named preferences by the JVM's annotation text, which differs from the module's key
 * "@javax.inject.Named(value=Default)".
 */
@SuppressWarnings({"unchecked", "unused"})
public final class StockistPreferences$$InjectAdapter extends Binding<StockistPreferences> {

    private Binding<SharedPreferences> preferences;
    private Binding<Resources> resources;

    public StockistPreferences$$InjectAdapter() {
        super("com.norsazo.cooper.stockist.StockistPreferences", "members/com.norsazo.cooper.stockist.StockistPreferences", false, StockistPreferences.class);
    }

    @Override
    public void attach(Linker linker) {
        // The linker resolves this binding by this exact string, so the key must match the
        // module's provider key character for character.
        preferences = (Binding<SharedPreferences>) linker.requestBinding(
                "@javax.inject.Named(value=Default)/android.content.SharedPreferences", StockistPreferences.class, getClass().getClassLoader());
        resources = (Binding<Resources>) linker.requestBinding(
                "android.content.res.Resources", StockistPreferences.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(preferences);
        getBindings.add(resources);
    }

    @Override
    public StockistPreferences get() {
        // attach must run before get, or both fields are still null.
        return new StockistPreferences(preferences.get(), resources.get());
    }
}
