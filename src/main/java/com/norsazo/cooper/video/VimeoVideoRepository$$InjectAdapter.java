package com.norsazo.cooper.video;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of the singleton {@code VimeoVideoRepository}. Written out because the
 * reflective binding would key the @Named preferences by the JVM's annotation text, which differs
 * from the module's key "@javax.inject.Named(value=Default)".
 */
@SuppressWarnings({"unchecked", "unused"})
public final class VimeoVideoRepository$$InjectAdapter extends Binding<VimeoVideoRepository> {

    private Binding<android.content.SharedPreferences> sharedPreferences;
    private Binding<android.content.res.Resources> resources;

    public VimeoVideoRepository$$InjectAdapter() {
        // true makes this a singleton: the linker keeps the first instance get() builds and hands
        // out that one from then on.
        super("com.norsazo.cooper.video.VimeoVideoRepository", "members/com.norsazo.cooper.video.VimeoVideoRepository", true, VimeoVideoRepository.class);
    }

    @Override
    public void attach(Linker linker) {
        // The key text must equal the module's key for the Default preferences exactly, or linking
        // fails.
        sharedPreferences = (Binding<android.content.SharedPreferences>) linker.requestBinding(
                "@javax.inject.Named(value=Default)/android.content.SharedPreferences", VimeoVideoRepository.class, getClass().getClassLoader());
        resources = (Binding<android.content.res.Resources>) linker.requestBinding(
                "android.content.res.Resources", VimeoVideoRepository.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(sharedPreferences);
        getBindings.add(resources);
    }

    @Override
    public VimeoVideoRepository get() {
        // Argument order follows the VimeoVideoRepository constructor: preferences, then
        // resources.
        return new VimeoVideoRepository(sharedPreferences.get(), resources.get());
    }
}
