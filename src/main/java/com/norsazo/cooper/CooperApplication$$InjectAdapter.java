/*
 * Injects the four dependency fields of CooperApplication from the object graph. attach asks the
 * linker for a binding per field plus the member binding of MultiDexApplication, getDependencies
 * reports all of them, and injectMembers fills the fields from those bindings. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package com.norsazo.cooper;

import androidx.multidex.MultiDexApplication;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.infrastructure.NetworkReceiver;
import com.norsazo.cooper.video.VimeoVideoRepository;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of CooperApplication.
 */
public final class CooperApplication$$InjectAdapter extends Binding<CooperApplication> {
    private Binding<NetworkReceiver> networkReceiver;
    private Binding<Bus> bus;
    private Binding<ColourDataRepository> colourData;
    private Binding<VimeoVideoRepository> vimeoVideoRepository;
    private Binding<MultiDexApplication> supertype;

    public CooperApplication$$InjectAdapter() {
        // The plain key is for providing instances and the "members/" key is for injecting into an
        // existing one. The false marks the binding as not a singleton.
        super("com.norsazo.cooper.CooperApplication", "members/com.norsazo.cooper.CooperApplication", false, CooperApplication.class);
    }

    @Override
    public void attach(Linker linker) {
        networkReceiver = (Binding<NetworkReceiver>) linker.requestBinding("com.norsazo.cooper.infrastructure.NetworkReceiver", CooperApplication.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CooperApplication.class, getClass().getClassLoader());
        colourData = (Binding<ColourDataRepository>) linker.requestBinding("com.norsazo.colour.ColourDataRepository", CooperApplication.class, getClass().getClassLoader());
        vimeoVideoRepository = (Binding<VimeoVideoRepository>) linker.requestBinding("com.norsazo.cooper.video.VimeoVideoRepository", CooperApplication.class, getClass().getClassLoader());
        // Asks for the superclass member binding so that fields declared above CooperApplication
        // are injected as well.
        supertype = (Binding<MultiDexApplication>) linker.requestBinding("members/androidx.multidex.MultiDexApplication", CooperApplication.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into the member-injection set and none into the get set, because they are
        // used only to fill fields.
        injectMembersBindings.add(networkReceiver);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(colourData);
        injectMembersBindings.add(vimeoVideoRepository);
        injectMembersBindings.add(supertype);
    }

    @Override
    public CooperApplication get() {
        // Constructs through the no-argument constructor and then injects, so a fully wired
        // instance is returned.
        CooperApplication result = new CooperApplication();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CooperApplication object) {
        object.networkReceiver = networkReceiver.get();
        object.bus = bus.get();
        object.colourData = colourData.get();
        object.vimeoVideoRepository = vimeoVideoRepository.get();
        // The superclass members are injected after this class's own fields.
        supertype.injectMembers(object);
    }
}
