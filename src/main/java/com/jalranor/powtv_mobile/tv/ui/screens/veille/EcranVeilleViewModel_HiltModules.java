/*
 * Puts EcranVeilleViewModel into two Dagger maps that share one key, the view model's class.
 * KeyModule adds the constant true, which marks the class as present, and BindsModule maps the
 * same key to the view model itself, typed as ViewModel. Because the key is a LazyClassKey, the
 * map keys entries by class name rather than by a loaded Class.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class EcranVeilleViewModel_HiltModules {
  private EcranVeilleViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(EcranVeilleViewModel.class)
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
    @LazyClassKey(EcranVeilleViewModel.class)
    public abstract ViewModel binds(EcranVeilleViewModel viewModel);
  }
}
