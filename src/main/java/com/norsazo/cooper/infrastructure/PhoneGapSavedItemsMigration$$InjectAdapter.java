/*
 * Dagger 1 binding that builds a PhoneGapSavedItemsMigration from three dependencies resolved by
 * key. The linker calls attach to look each dependency up, getDependencies to report them for
 * graph checking, and get to construct; get works only after attach has filled the fields.
 */
package com.norsazo.cooper.infrastructure;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.io.File;
import java.util.Set;

/**
 * A {@code Binder} of {@code PhoneGapSavedItemsMigration}. Written out because the reflective
 * binding would key the @Named file by the JVM's annotation text, which differs from the module's
 * key "@javax.inject.Named(value=LegacySavedItemsDatabase)".
 */
@SuppressWarnings({"unchecked", "unused"})
public final class PhoneGapSavedItemsMigration$$InjectAdapter extends Binding<PhoneGapSavedItemsMigration> {

    private Binding<File> legacyDatabase;
    private Binding<SavedItemsRepository> savedItems;
    private Binding<ColourDataRepository> colours;

    public PhoneGapSavedItemsMigration$$InjectAdapter() {
        // The false flag marks the binding as not singleton, so each get builds a new migration.
        super("com.norsazo.cooper.infrastructure.PhoneGapSavedItemsMigration",
                "members/com.norsazo.cooper.infrastructure.PhoneGapSavedItemsMigration", false, PhoneGapSavedItemsMigration.class);
    }

    @Override
    public void attach(Linker linker) {
        // The key must equal the module's provide key character for character, or the linker finds
        // no binding for it.
        legacyDatabase = (Binding<File>) linker.requestBinding(
                "@javax.inject.Named(value=LegacySavedItemsDatabase)/java.io.File", PhoneGapSavedItemsMigration.class, getClass().getClassLoader());
        savedItems = (Binding<SavedItemsRepository>) linker.requestBinding(
                "com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository", PhoneGapSavedItemsMigration.class, getClass().getClassLoader());
        colours = (Binding<ColourDataRepository>) linker.requestBinding(
                "com.norsazo.colour.ColourDataRepository", PhoneGapSavedItemsMigration.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go in the provision set and none in the members set, as the migration takes
        // everything through its constructor.
        getBindings.add(legacyDatabase);
        getBindings.add(savedItems);
        getBindings.add(colours);
    }

    @Override
    public PhoneGapSavedItemsMigration get() {
        // Arguments follow the constructor's order: legacy database file, saved items, colours.
        return new PhoneGapSavedItemsMigration(legacyDatabase.get(), savedItems.get(), colours.get());
    }
}
