/*
 * Supplies Dagger with the boolean map value from KeyModule.provide. get boxes the result of
 * provide, which simply delegates to the module. create returns one shared instance, which the
 * holder class builds on its first access.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille;

import dagger.internal.Factory;

public final class EcranVeilleViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EcranVeilleViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EcranVeilleViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final EcranVeilleViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EcranVeilleViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
