package com.norsazo.cooper.infrastructure;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.io.File;
import java.util.Set;

/**
 * A {@code Binder} of {@code SharingService}. Written out because the reflective binding would key
 * the @Named folder by the JVM's annotation text, which differs from the module's key
 * "@javax.inject.Named(value=ExternalCacheDir)".
 */
@SuppressWarnings({"unchecked", "unused"})
public final class SharingService$$InjectAdapter extends Binding<SharingService> {

    private Binding<File> cacheDir;

    public SharingService$$InjectAdapter() {
        // Not a singleton: each get() builds a new SharingService.
        super("com.norsazo.cooper.infrastructure.SharingService", "members/com.norsazo.cooper.infrastructure.SharingService", false, SharingService.class);
    }

    @Override
    public void attach(Linker linker) {
        // The key must match the module's @Named("ExternalCacheDir") provider exactly, or linking
        // fails.
        cacheDir = (Binding<File>) linker.requestBinding(
                "@javax.inject.Named(value=ExternalCacheDir)/java.io.File", SharingService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The only dependency, passed to the constructor.
        getBindings.add(cacheDir);
    }

    @Override
    public SharingService get() {
        return new SharingService(cacheDir.get());
    }
}
