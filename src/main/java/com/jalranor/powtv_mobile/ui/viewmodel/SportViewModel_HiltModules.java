/*
 * Registers SportViewModel through two Dagger modules that both key on SportViewModel.class: one
 * binds it into the map of ViewModel objects, and the other puts true into a boolean map under the
 * same key.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SportViewModel_HiltModules {
  private SportViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SportViewModel.class)
    public abstract ViewModel binds(SportViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SportViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
