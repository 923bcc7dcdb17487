package com.norsazo.cooper.dataupdate;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code DataVersionRepository}. Written out because the reflective binding
 * would key the @Named preferences by the JVM's annotation text, which differs from the module's
 * key "@javax.inject.Named(value=DataVersions)".
 */
@SuppressWarnings({"unchecked", "unused"})
public final class DataVersionRepository$$InjectAdapter extends Binding<DataVersionRepository> {

    private Binding<android.content.SharedPreferences> sharedPreferences;

    public DataVersionRepository$$InjectAdapter() {
        // The provide key, the members key, false for no singleton (so each get() builds a new
        // repository), and the class that requires it.
        super("com.norsazo.cooper.dataupdate.DataVersionRepository", "members/com.norsazo.cooper.dataupdate.DataVersionRepository", false, DataVersionRepository.class);
    }

    @Override
    public void attach(Linker linker) {
        // This key must equal the module's key string exactly, or linking finds no binding.
        sharedPreferences = (Binding<android.content.SharedPreferences>) linker.requestBinding(
                "@javax.inject.Named(value=DataVersions)/android.content.SharedPreferences", DataVersionRepository.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listing the preferences lets the graph check they are bound before get() runs.
        getBindings.add(sharedPreferences);
    }

    @Override
    public DataVersionRepository get() {
        // Only constructor injection; no members are injected afterwards.
        return new DataVersionRepository(sharedPreferences.get());
    }
}
