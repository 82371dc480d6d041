/*
 * Adds two Dagger map entries keyed lazily by ProfileSelectionViewModel's class: KeyModule maps
 * the key to true, and BindsModule maps it to the injected ProfileSelectionViewModel upcast to
 * ViewModel.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Holder for the modules that register ProfileSelectionViewModel under its class key. It is never
 * instantiated.
 */
public final class ProfileSelectionViewModel_HiltModules {
  private ProfileSelectionViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always returns true; the entry only marks the class key as present, nothing else.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ProfileSelectionViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ProfileSelectionViewModel.class)
    public abstract ViewModel binds(ProfileSelectionViewModel viewModel);
  }
}
