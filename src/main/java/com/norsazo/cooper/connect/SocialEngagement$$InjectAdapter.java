/*
 * Supplies SocialEngagement instances to a Dagger object graph. attach asks the linker for the
 * Resources binding, getDependencies reports that binding so the graph can check it, and get
 * builds a SocialEngagement from the resolved Resources. attach must run before get, because the
 * resources field stays null until then.
 */
package com.norsazo.cooper.connect;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code com.norsazo.cooper.connect.SocialEngagement}.
 */
@SuppressWarnings({"unchecked","unused"})
public final class SocialEngagement$$InjectAdapter extends Binding<com.norsazo.cooper.connect.SocialEngagement>
{

  public SocialEngagement$$InjectAdapter()
  {
    // The false argument is the singleton flag, so this binding caches nothing itself and each get
    // call builds a new instance.
    super("com.norsazo.cooper.connect.SocialEngagement", "members/com.norsazo.cooper.connect.SocialEngagement", false, com.norsazo.cooper.connect.SocialEngagement.class);
  }

  private Binding<android.content.res.Resources> resources;

  /**
   * Used internally to link bindings/provides together.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
  {
    resources = (Binding<android.content.res.Resources>) linker.requestBinding("android.content.res.Resources", com.norsazo.cooper.connect.SocialEngagement.class, getClass().getClassLoader());
  }

  /**
   * Retrieve the transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(resources);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public com.norsazo.cooper.connect.SocialEngagement get()
  {
    return new com.norsazo.cooper.connect.SocialEngagement(resources.get());
  }

}
