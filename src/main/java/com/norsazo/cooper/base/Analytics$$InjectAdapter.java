package com.norsazo.cooper.base;

import android.content.SharedPreferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that creates Analytics through its constructor, taking the key string and
 * SharedPreferences from the graph.
 */
public final class Analytics$$InjectAdapter extends Binding<Analytics> {
  private Binding<String> usageStatsKey;
  private Binding<android.content.SharedPreferences> prefs;

  public Analytics$$InjectAdapter() {
    super("com.norsazo.cooper.base.Analytics", "members/com.norsazo.cooper.base.Analytics", false, Analytics.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key is requested as a plain, unqualified String binding, so whichever String the graph
    // supplies is used.
    usageStatsKey = (Binding<String>) linker.requestBinding("java.lang.String", Analytics.class, getClass().getClassLoader());
    prefs = (Binding<android.content.SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", Analytics.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather a complete list of the dependent bindings/providers
   * that this binding/provider relies upon.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings count as get-dependencies, because they are read only when constructing the
    // object.
    getBindings.add(usageStatsKey);
    getBindings.add(prefs);
  }

  @SuppressWarnings("override")
  @Override
  public Analytics get() {
    // Each call constructs a new instance, which registers another preference listener.
    return new Analytics(usageStatsKey.get(), prefs.get());
  }
}
