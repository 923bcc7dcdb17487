package com.norsazo.cooper.infrastructure;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code ColourReproductionWarning}. Written out because the reflective binding
 * would key the @Named preferences by the JVM's annotation text, which differs from the module's
 * key "@javax.inject.Named(value=Default)".
 */
@SuppressWarnings({"unchecked", "unused"})
public final class ColourReproductionWarning$$InjectAdapter extends Binding<ColourReproductionWarning> {

    private Binding<android.content.SharedPreferences> preferences;

    public ColourReproductionWarning$$InjectAdapter() {
        // The provide key, the members key, false for no singleton (so each get() builds a new
        // warning), and the class that requires it.
        super("com.norsazo.cooper.infrastructure.ColourReproductionWarning",
                "members/com.norsazo.cooper.infrastructure.ColourReproductionWarning", false,
                ColourReproductionWarning.class);
    }

    @Override
    public void attach(Linker linker) {
        // This key must equal the module's key string exactly, or linking finds no binding.
        preferences = (Binding<android.content.SharedPreferences>) linker.requestBinding(
                "@javax.inject.Named(value=Default)/android.content.SharedPreferences",
                ColourReproductionWarning.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listing the preferences lets the graph check they are bound before get() runs.
        getBindings.add(preferences);
    }

    @Override
    public ColourReproductionWarning get() {
        // Only constructor injection; no members are injected afterwards.
        return new ColourReproductionWarning(preferences.get());
    }
}
