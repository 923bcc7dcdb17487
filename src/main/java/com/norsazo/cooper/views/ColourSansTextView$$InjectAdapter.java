/*
 * Dagger members-injection binding for ColourSansTextView. attach asks the linker for the
 * TypefaceRepository binding and for the members binding of the AppCompatTextView superclass.
 * getDependencies reports both as injection dependencies, and injectMembers fills the view's field
 * and then runs the superclass injection on the same object. attach must run before injectMembers,
 * since both binding fields stay null until then.
 */
package com.norsazo.cooper.views;

import androidx.appcompat.widget.AppCompatTextView;

import com.norsazo.cooper.infrastructure.TypefaceRepository;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding of members/com.norsazo.cooper.views.ColourSansTextView class.
 */
public final class ColourSansTextView$$InjectAdapter extends Binding<ColourSansTextView> {

    private Binding<TypefaceRepository> typefaceRepository;
    private Binding<AppCompatTextView> supertype;

    public ColourSansTextView$$InjectAdapter() {
        // The binding has no provide key, only a members key, and is not a singleton.
        super(null, "members/com.norsazo.cooper.views.ColourSansTextView", false, ColourSansTextView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        typefaceRepository = (Binding<TypefaceRepository>) linker.requestBinding("com.norsazo.cooper.infrastructure.TypefaceRepository", ColourSansTextView.class, getClass().getClassLoader());
        // Superclass injection is resolved separately so inherited injected members are filled by
        // their own binding.
        supertype = (Binding<AppCompatTextView>) linker.requestBinding("members/androidx.appcompat.widget.AppCompatTextView", ColourSansTextView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(typefaceRepository);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ColourSansTextView object) {
        // The field is set straight from the resolved binding, which needs it to be non-private.
        object.typefaceRepository = typefaceRepository.get();
        supertype.injectMembers(object);
    }

}
