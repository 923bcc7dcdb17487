/*
 * Dagger binding that builds the singleton SelectedSaveableFragment: attach asks the linker for
 * the Bus and ColourDataRepository bindings, getDependencies reports both, and get passes their
 * instances to the constructor. attach must run before get, because the two binding fields stay
 * null until then.
 */
package com.norsazo.cooper.saveditems;

import com.norsazo.colour.ColourDataRepository;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SelectedSaveableFragment$$InjectAdapter extends Binding<SelectedSaveableFragment> {
  private Binding<Bus> bus;
  private Binding<ColourDataRepository> colourRepo;

  public SelectedSaveableFragment$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a singleton flag of true, and
    // the class that requires the binding.
    super("com.norsazo.cooper.saveditems.SelectedSaveableFragment",
        "members/com.norsazo.cooper.saveditems.SelectedSaveableFragment", true,
        SelectedSaveableFragment.class);
  }

  @Override public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus",
        SelectedSaveableFragment.class, getClass().getClassLoader());
    colourRepo = (Binding<ColourDataRepository>) linker.requestBinding("com.norsazo.colour.ColourDataRepository",
        SelectedSaveableFragment.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bus);
    getBindings.add(colourRepo);
  }

  @Override public SelectedSaveableFragment get() {
    SelectedSaveableFragment result = new SelectedSaveableFragment(bus.get(), colourRepo.get());
    return result;
  }
}
